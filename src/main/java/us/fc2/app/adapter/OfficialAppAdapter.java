/*
 * Backs a list or grid of OfficialApp rows. Callers fill the in-memory list with addApp or
 * addApps, or empty it with clear, and getView binds each entry to a recycled row showing an icon,
 * title, version and summary. Icons load through a Volley ImageLoader built from the caller's
 * request queue and bitmap cache. Each icon view keeps its pending ImageContainer as its tag, so a
 * recycled row can cancel the old load before starting a new one. The list methods do not notify
 * observers, so callers call notifyDataSetChanged after changing the list.
 */
package us.fc2.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import java.util.ArrayList;
import java.util.List;

import us.fc2.app.model.OfficialApp;
import us.fc2.talk.R;
import us.fc2.util.BitmapCache;

public class OfficialAppAdapter extends BaseAdapter {

    private static final String LOG_TAG = "OfficialAppAdapter";

    // View holder class.
    static class ViewHolder {
        /**
         * Child views of one row, kept as the row's tag so findViewById runs only when a row is
         * first inflated.
         */
        ImageView iconView;
        TextView titleView;
        TextView versionView;
        TextView summaryView;
    }

    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private List<OfficialApp> mAppList;
    private Context mContext;

    public OfficialAppAdapter(Context context, RequestQueue requestQueue, BitmapCache bitmapCache) {
        mAppList = new ArrayList<OfficialApp>();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = new ImageLoader(requestQueue, bitmapCache);
        mContext = context;
    }

    public void addApp(OfficialApp officialApp) {
        mAppList.add(officialApp);
    }

    public void addApps(List<OfficialApp> apps) {
        mAppList.addAll(apps);
    }

    public void clear() {
        mAppList.clear();
    }

    @Override
    public int getCount() {
        return mAppList == null ? 0 : mAppList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppList == null ? null : mAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so click handlers must use the position, as the grid fragment
        // does through getItem.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.official_app_row, null);

            holder.iconView = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.text_title);
            holder.versionView = (TextView) convertView.findViewById(R.id.text_version);
            holder.summaryView = (TextView) convertView.findViewById(R.id.text_summary);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position must lie in 0 to getCount() - 1, which the hosting AdapterView guarantees.
        OfficialApp app = mAppList.get(position);

        // 表示されているアイコンが通信中なら、キャンセルする.
        ImageContainer oldContainer = (ImageContainer) holder.iconView.getTag();
        // A recycled row may still be loading the icon of the app it showed before; cancelling
        // stops that late bitmap from landing on the row now bound to another app.
        if (oldContainer != null) {
            Log.d(LOG_TAG, "  cancel request");
            oldContainer.cancelRequest();
        }

        // アイコン画像のURLが変更されている可能性もあるので、常にリクエストを確認.
        ImageListener listener = ImageLoader.getImageListener(holder.iconView, android.R.color.darker_gray, android.R.drawable.dark_header);
        // The listener shows darker_gray while loading and dark_header on failure; get returns at
        // once and delivers a cached bitmap immediately when the cache has one.
        ImageContainer container = mImageLoader.get(app.getIconUrl(), listener);
        // Stored so the next bind of this row can cancel the request.
        holder.iconView.setTag(container);

        holder.titleView.setText(app.getAppName());
        holder.versionView.setText(mContext.getString(R.string.official_app_version_format, app.getVersionName()));
        holder.titleView.setSelected(true);
        holder.summaryView.setText(app.getDescroption());

        return convertView;
    }

}
