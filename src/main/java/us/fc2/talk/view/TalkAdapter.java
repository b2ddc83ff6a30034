/*
 * Adapts a list of chat messages for a ListView and inflates a fresh row for each non-null
 * message. Messages whose user id matches the id given to setMyId use the right-hand layout with a
 * read summary. All others use the left-hand layout with the sender's name and icon. showMessage
 * then fills the body, thumbnail and balloon by message type and loads images through a Volley
 * ImageLoader, whose queue resumeLoading and pauseLoading start and stop. The add and clear
 * methods only change the list, so callers must notify the adapter afterwards.
 */
package us.fc2.talk.view;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.fc2.util.shortTime.ShortTimeAgo;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.ImageViewerActivity;
import us.fc2.talk.R;
import us.fc2.talk.UserDetailActivity;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.ReadCount;
import us.fc2.talk.data.Talk;
import us.fc2.util.GeocoderTask;
import us.fc2.util.GeocoderUtil;
import us.fc2.util.Logger;

public class TalkAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Talk> mTalkList;
    private FragmentActivity mActivity;
    private String mReadedSingle;
    private String mReadedMultiple;
    /**
     * Read state per key: every entry whose ReadCount reports a talk as read adds one to that
     * talk's read count. setReadCountData replaces the whole map, and a null map hides the read
     * label.
     */
    private Map<String, ReadCount> mReadCountData = new HashMap<String, ReadCount>();
    /**
     * Holds up to ten contacts by user id, so repeated rows from the same sender skip the database
     * lookup.
     */
    private LruCache<String, Contact> mCache = new LruCache<String, Contact>(10);

    /** 文字サイズ */
    private int mTextSize;

    private RequestQueue mQueue;
    private ImageLoader mImageLoader;

    // MyId
    private String mMyId;

    /**
     * TalkAdapter
     *
     * @param activity
     */
    public TalkAdapter(FragmentActivity activity) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTalkList = new ArrayList<Talk>();
        mActivity = activity;
        mReadedSingle = activity.getString(R.string.single_read);
        mReadedMultiple = activity.getString(R.string.multiple_read);
        mQueue = Volley.newRequestQueue(mActivity);
        // Images use the shared Fc2Talk.cache as their in-memory cache, with a request queue owned
        // by this adapter.
        mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);
    }

    /**
     * Only appends to the list; the caller must call notifyDataSetChanged for the view to show the
     * new rows.
     */
    public void addMessages(List<Talk> messages) {
        mTalkList.addAll(messages);
    }

    public void addMessage(Talk message) {
        mTalkList.add(message);
    }

    public Talk getMessage(int position) {
        Talk item = (Talk) getItem(position);
        return item;
    }

    public void setMyId(String myId) {
        mMyId = myId;
    }

    public void clear() {
        mTalkList.clear();
    }

    public void setTextSize(int sp) {
        mTextSize = sp;
    }

    public void setReadCountData(Map<String, ReadCount> data) {
        mReadCountData = data;
    }

    @Override
    public int getCount() {
        return (mTalkList == null) ? 0 : mTalkList.size();
    }

    @Override
    public Object getItem(int position) {
        return (mTalkList == null) ? null : mTalkList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The talk id doubles as the row id, so it must parse as a long or this throws
        // NumberFormatException.
        return (mTalkList == null) ? 0 : Long.parseLong(mTalkList.get(position).getTalkId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused: every non-null message inflates a new row, and a null
        // message returns convertView unchanged.
        Talk msg = mTalkList.get(position);
        if (msg != null) {
            boolean myMsg = false;
            final String userId = msg.getUserId();
            // Until setMyId is called mMyId is null, so every message takes the left-hand branch.
            if (userId.equals(mMyId)) {
                myMsg = true;
            }
            Contact c = mCache.get(userId);
            // On a cache miss the contact comes from Fc2Talk.talk; only contacts that are found
            // are cached, so unknown senders are looked up again for each row.
            if (c == null) {
                c = Fc2Talk.talk.getContactByUserId(userId);
                if (userId != null && c != null) {
                    mCache.put(userId, c);
                }
            }
            View v;
            if (myMsg) {
                v = mInflater.inflate(R.layout.message_row_right, null);
                EmoticonTextView messageView = (EmoticonTextView) v.findViewById(R.id.text_body);
                messageView.setEmoticonDatabase(Fc2Talk.emoticons);
                TextView timeView = (TextView) v.findViewById(R.id.text_date_time);
                View thumbFrame = v.findViewById(R.id.image_frame);
                ImageView thumbnail = (ImageView) v.findViewById(R.id.image_body);
                LinearLayout balloon = (LinearLayout) v.findViewById(R.id.container_body);

                String readed = "";
                if (mReadCountData != null) {
                    int readCount = 0;
                    // Counts how many read-state entries have read this talk. With a single entry
                    // the label is the plain single-read string; otherwise the count is formatted
                    // in, e.g. three entries with two readers give mReadedMultiple formatted with
                    // 2. With no reader the label stays empty and only the bracketed time shows.
                    int talkId = Integer.parseInt(msg.getTalkId());
                    Set<String> keys = mReadCountData.keySet();
                    for (String key : keys) {
                        ReadCount rc = mReadCountData.get(key);
                        if (rc.isReaded(talkId)) {
                            readCount++;
                        }
                    }
                    if (readCount > 0) {
                        if (mReadCountData.size() == 1) {
                            readed = mReadedSingle;
                        } else {
                            readed = String.format(mReadedMultiple, readCount);
                        }
                    }
                }

                String ago = ShortTimeAgo.getShortTime(mActivity, msg.getCreateDateMills());
                timeView.setText(readed + " (" + ago + ")");
                showMessage(messageView, thumbnail, thumbFrame, balloon, msg);
                // A text size of zero or less keeps the layout's sizes; otherwise the time is two
                // units smaller than the body, e.g. 16 gives 14.
                if (mTextSize > 0) {
                    messageView.setTextSize(mTextSize);
                    timeView.setTextSize(mTextSize - 2);
                }
                // The slide-in plays once per Talk object: the flag is stored on the message, so
                // rows rebuilt while scrolling appear without animating again.
                if (!msg.isSliped()) {
                    balloon.startAnimation(AnimationUtils.loadAnimation(mActivity,
                            R.anim.fragment_slide_left_enter));
                    msg.setIsSliped(true);
                }
            } else {
                v = mInflater.inflate(R.layout.message_row_left, null);
                ImageView icon = (ImageView) v.findViewById(R.id.image_friend);
                EmoticonTextView messageView = (EmoticonTextView) v.findViewById(R.id.text_body);
                messageView.setEmoticonDatabase(Fc2Talk.emoticons);
                TextView timeView = (TextView) v.findViewById(R.id.text_date_time);
                TextView nameView = (TextView) v.findViewById(R.id.text_name);
                View thumbFrame = v.findViewById(R.id.image_frame);
                ImageView thumbnail = (ImageView) v.findViewById(R.id.image_body);
                LinearLayout balloon = (LinearLayout) v.findViewById(R.id.container_body);

                // Tapping the sender icon opens the user's detail screen with this row's user id.
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.e("+ onClick(View)");
                        Intent intent = new Intent(mActivity, UserDetailActivity.class);
                        intent.putExtra("user_id", userId);
                        mActivity.startActivity(intent);
                    }
                });

                if (c != null) {
                    nameView.setText(c.getUserName());
                    // 画像読み込み
                    String url = c.getIconUrl(mActivity);
                    // Only http, https or ftp URLs made of the listed characters are loaded; any
                    // other value leaves the icon as the layout set it.
                    if (url != null && url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
                        // The contact picture serves both as the placeholder while loading and as
                        // the image on error.
                        ImageLoader.ImageListener il = ImageLoader.getImageListener(
                                icon,
                                R.drawable.ic_contact_picture,
                                R.drawable.ic_contact_picture);
                        mImageLoader.get(url, il);
                    }
                } else {
                    nameView.setText(R.string.no_name);
                }

                timeView.setText(ShortTimeAgo.getShortTime(mActivity, msg.getCreateDateMills()));
                showMessage(messageView, thumbnail, thumbFrame, balloon, msg);
                if (mTextSize > 0) {
                    messageView.setTextSize(mTextSize);
                    timeView.setTextSize(mTextSize - 2);
                }
                if (!msg.isSliped()) {
                    balloon.startAnimation(AnimationUtils.loadAnimation(mActivity,
                            R.anim.fragment_slide_right_enter));
                    msg.setIsSliped(true);
                }
            }
            convertView = v;
        }

        return convertView;
    }

    /**
     * Starts the image request queue again after pauseLoading, so requests queued in the meantime
     * are processed.
     */
    public void resumeLoading() {
        mQueue.start();
    }

    /**
     * Stops dispatching image requests until resumeLoading is called.
     */
    public void pauseLoading() {
        mQueue.stop();
    }

    private void showMessage(EmoticonTextView plane, ImageView thumbnail,
            View thumbFrame, final View balloon, final Talk message) {
        // Date type 0 is text, 1 an image URL in the body and 2 a location; any other value leaves
        // the row's views as inflated and sets no tap action.
        switch (message.getDateType()) {
        case 0: // テキスト
            plane.setVisibility(View.VISIBLE);
            thumbFrame.setVisibility(View.GONE);
            // 文字デコレーション対応
            plane.setSpannedText(message.getBody());
            // Tapping a text balloon copies the message body to the clipboard.
            balloon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyingSelectedText(message);
                }
            });
            break;
        case 1: // 画像
            plane.setVisibility(View.GONE);
            thumbFrame.setVisibility(View.VISIBLE);
            // 画像読み込み
            final String link = message.getBody();
            if (link != null && link.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
                // Zero resource ids mean no placeholder or error image is set on the thumbnail.
                int defaultImageId = 0;
                int errorImageId = 0;
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(thumbnail, defaultImageId,
                        errorImageId);
                int previewSize = mActivity.getResources().getDimensionPixelSize(
                        R.dimen.image_preview_size);
                // The preview dimension caps the decoded bitmap's width and height, while the view
                // itself is sized from the message's stored image width and height, and only when
                // the link passed the URL check.
                mImageLoader.get(link, listener, previewSize, previewSize);
                // プレビューサイズの変更
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
                lp.height = message.getImageHeight();
                lp.width = message.getImageWidth();
                thumbnail.setLayoutParams(lp);
            }
            balloon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPreviewActivity(message);
                }
            });
            break;
        case 2: // 位置情報
            plane.setVisibility(View.VISIBLE);
            thumbFrame.setVisibility(View.GONE);
            String body = message.getBody();
            // An empty body means no address has been stored yet. Coordinates are kept as integers
            // scaled by 1e6, so 35681236 becomes 35.681236 degrees.
            if (body == null || body.isEmpty()) {
                Bundle params = new Bundle();
                params.putDouble("latitude", message.getLatitude() / 1e6);
                params.putDouble("longitude", message.getLongitude() / 1e6);
                // The asynchronous geocoder stores its first address, prefixed with the str_geo
                // text, as the message body and invalidates the list, so the rebuilt row shows it
                // and skips geocoding. On failure nothing is stored, so the next getView for this
                // row starts another lookup.
                GeocoderTask geocoderTask = new GeocoderTask(new GeocoderTask.Callback() {
                    @Override
                    public void onSuccess(List<GeocoderUtil.SearchResult> result) {
                        if (result != null && result.size() > 0) {
                            String str = mActivity.getResources().getString(R.string.str_geo)
                                    + result.get(0).addr();
                            message.setBody(str);
                            Fc2Talk.talk.insertOrUpdate(message);
                            notifyDataSetInvalidated();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                    }
                });
                geocoderTask.execute(params);
                // Meanwhile the row shows the result of GeocoderUtil.getFromLocation for the same
                // point.
                body = GeocoderUtil.getFromLocation(
                        mActivity,
                        new LatLng(message.getLatitude() / 1e6, message.getLongitude() / 1e6));
            }
            plane.setSpannedText(body);
            balloon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMapActivity(message);
                }
            });
            break;
        default:
            break;
        }
    }

    private void startMapActivity(Talk message) {
        // Only location messages open a map; other types are ignored.
        if (message.getDateType() == 2) {
            double lat = message.getLatitude() / 1e6;
            double lng = message.getLongitude()  / 1e6;
            String title = mActivity.getString(R.string.send_location);

            // Builds a URI with the app's geo scheme and lat, lng and title query parameters; if
            // no activity handles it, the exception is only logged.
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(mActivity.getString(R.string.app_scheme_fc2geo));
            builder.appendQueryParameter("lat", String.valueOf(lat));
            builder.appendQueryParameter("lng", String.valueOf(lng));
            builder.appendQueryParameter("title", title);
            Uri mapUri = builder.build();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(mapUri);
            try {
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void startPreviewActivity(Talk message) {
        // Only image messages open the viewer, with the body URL as the intent data.
        if (message.getDateType() == 1) {
            String url = message.getBody();

            Intent intent = new Intent(mActivity, ImageViewerActivity.class);
            intent.setData(Uri.parse(url));
            mActivity.startActivity(intent);
        }
    }

    private void copyingSelectedText(Talk message) {
        // API level 11 introduced android.content.ClipboardManager; older devices use the
        // deprecated android.text version of the same service.
        if (Build.VERSION.SDK_INT >= 11) {
            copyingSelectedTextOver11(message);
        } else {
            copyingSelectedTextUnder11(message);
        }
    }

    @TargetApi(11)
    private void copyingSelectedTextOver11(Talk message) {
        String copyText = message.getBody();
        ClipboardManager clipBoard =
                (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("talk", copyText);
        clipBoard.setPrimaryClip(clip);
        // The confirmation toast includes the copied text through the string's format argument.
        String body = mActivity.getString(R.string.info_copying_complete, copyText);
        Toast.makeText(mActivity, body, Toast.LENGTH_SHORT).show();
    }

    private void copyingSelectedTextUnder11(Talk message) {
        String copyText = message.getBody();
        @SuppressWarnings("deprecation")
        android.text.ClipboardManager clipBoard =
                (android.text.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipBoard.setText(copyText);
        String body = mActivity.getString(R.string.info_copying_complete, copyText);
        Toast.makeText(mActivity, body, Toast.LENGTH_SHORT).show();
    }

    private void sharingSelectedText(Talk message) {
        // Sends the body as plain text through ACTION_SEND; if no activity handles it, the
        // exception is only logged.
        String sharingText = message.getBody();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sharingText);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
