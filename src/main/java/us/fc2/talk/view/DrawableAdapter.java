/*
 * Fills list rows from maps that hold resource ids: a drawable id under "icon" and a string id
 * under "label". Rows are inflated from the layout given to the constructor, which must contain
 * R.id.label and R.id.icon. Each row's holder is cached in its view tag so recycled rows skip the
 * view lookups.
 */
package us.fc2.talk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import us.fc2.talk.R;

public class DrawableAdapter extends BaseAdapter {
	public static final String KEY_ICON_ID = "icon";
	public static final String KEY_LABEL_ID = "label";
	/**
	 * A map may hold either key or both. A missing key leaves that view as the layout or a
	 * recycled row last set it.
	 */
	private List<Map<String, Integer>> mBitmapList;
	private int mLayoutId;
	private LayoutInflater mInflater;

	public DrawableAdapter(Context context, List<Map<String, Integer>> list, int res) {
		mBitmapList = list;
		mLayoutId = res;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mBitmapList == null ? 0 : mBitmapList.size();
	}

	@Override
	public Object getItem(int position) {
		return mBitmapList == null || mBitmapList.size() <= position ? null : mBitmapList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder = null;
        if (convertView == null) {
			view = mInflater.inflate(mLayoutId, null);

			viewHolder = new ViewHolder();
			viewHolder.labelView = (TextView) view.findViewById(R.id.label);
			viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

        // A position past the end returns the row unbound instead of throwing.
        if (mBitmapList.size() <= position) {
        	return view;
        }

		Map<String, Integer> item = mBitmapList.get(position);

		if (item.containsKey(KEY_ICON_ID)) {
			viewHolder.iconView.setImageResource(item.get(KEY_ICON_ID));
		}
		if (item.containsKey(KEY_LABEL_ID)) {
			// The Integer unboxes to int, so setText(int) treats it as a string resource id rather
			// than a number to print.
			viewHolder.labelView.setText(item.get(KEY_LABEL_ID));
		}

		return view;
	}

	static class ViewHolder {
		TextView labelView;
		ImageView iconView;
	}
}
