/*
 * Backs an expandable list whose groups are AbstractGroup entries and whose children are
 * ListableItem rows showing a title, a summary and an icon. Icons load through a Volley
 * ImageLoader on this adapter's own queue. Pending loads are tracked per ImageView, so a rebind
 * can cancel the earlier load, and loads for views no longer attached to a window are cancelled on
 * each child bind. Whether a group is expanded is read from and written to preferences through
 * PreferenceProvider, keyed by each group's resource id.
 */
package us.fc2.talk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.data.AbstractGroup;
import us.fc2.talk.data.ListableItem;
import us.fc2.util.PreferenceProvider;

public class ContactExpandableListAdapter extends BaseExpandableListAdapter {
    private List<AbstractGroup<ListableItem>> mParentList;
    private LayoutInflater mInflater;
    private PreferenceProvider mPreferenceProvider= null;
    private Context mContext;
    private RequestQueue mQueue;
    private ImageLoader mImageLoader;
    /**
     * Maps an icon view to its in-flight load. An entry is removed when its view has detached from
     * its window, or when a row shows a fallback icon instead of loading one.
     */
    private HashMap<ImageView, ImageLoader.ImageContainer> mImageRequest;

    public ContactExpandableListAdapter(Context context,
            List<AbstractGroup<ListableItem>> parent) {
        mParentList = parent;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mQueue = Volley.newRequestQueue(mContext);
        mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);
        mImageRequest = new HashMap<ImageView, ImageLoader.ImageContainer>();
        mPreferenceProvider = new PreferenceProvider(mContext);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<ListableItem> childList = mParentList.get(groupPosition).getChildList();
        return childList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mParentList.get(groupPosition).getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        List<ListableItem> childList = mParentList.get(groupPosition).getChildList();
        // Each call inflates a new contact_row, and convertView is not used.
        View child = mInflater.inflate(R.layout.contact_row, null);

        ListableItem item = childList.get(childPosition);

        String userName = item.getTitle(mContext);
        TextView tv = (TextView) child.findViewById(R.id.text_name);
        tv.setText(userName);

		// Get status comment.
		String statusComment = item.getSummary(mContext);
		TextView statusView = (TextView)child.findViewById(R.id.text_status);
		// A null summary, an empty one or the literal "null" is cleared and hidden.
		if (statusComment == null
				|| statusComment.length() < 1
				|| "null".equals(statusComment)) {
			statusView.setText("");
			statusView.setVisibility(View.GONE);
		} else {
			// Set status comment.
			statusView.setText(statusComment);
			statusView.setVisibility(View.VISIBLE);
		}

        ImageView iconView = (ImageView) child.findViewById(R.id.image_icon);
        // Runs on every child bind. Entries whose icon view has no window token, meaning it is not
        // attached to a window, have their load cancelled and are dropped from the map.
        releaseDetachedRequests();
        // Cancels any earlier load still registered for this same icon view before a new one is
        // started.
        ImageLoader.ImageContainer request = mImageRequest.get(iconView);
        if (request != null) {
            request.cancelRequest();
        }

        String imageUrl = item.getIconUrl(mContext);
        if (imageUrl != null &&
        		imageUrl.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
    		// Types 10 and 13 use the group placeholder while loading and on error, and 11 and 12
    		// use the contact one. Any other type keeps the contact placeholder set here.
    		int defaultId = R.drawable.ic_contact_picture;
			// 10 and 13 are group items, 11 and 12 are user items
			switch (item.getType()) {
			case 10:
			case 13:
				defaultId = R.drawable.ic_group_picture;
				break;
			case 11:
			case 12:
				defaultId = R.drawable.ic_contact_picture;
				break;
			}
    		ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                                  iconView, defaultId,
                                  defaultId);
            // The container is stored so that a later bind or the detached-view cleanup can cancel
            // it.
            mImageRequest.put(iconView, mImageLoader.get(imageUrl, listener));
        } else {
			// With an unusable URL the icon comes from the item type. For any type other than 10
			// to 13, the icon view keeps whatever image the layout gave it.
			switch (item.getType()) {
			case 10:
			case 13:
	            iconView.setImageResource(R.drawable.ic_group_picture);
	            break;
			case 11:
			case 12:
	            iconView.setImageResource(R.drawable.ic_contact_picture);
	            break;
			}
            // No load is pending for this view any more, so its entry is dropped.
            mImageRequest.remove(iconView);
        }

        return child;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mParentList.get(groupPosition).getChildCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mParentList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mParentList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mParentList.get(groupPosition).getId();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        // Group rows show only the group title.
        View group = mInflater.inflate(R.layout.simple_expandable_list_item_1, null);

        TextView tv = (TextView) group.findViewById(R.id.text1);
        String title = mParentList.get(groupPosition).getTitle();
        tv.setText(title);

        return group;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void resumeLoading() {
        mQueue.start();
    }

    /**
     * Walks the entries with an explicit Iterator because it.remove is the way to delete entries
     * while iterating without a ConcurrentModificationException.
     */
    private void releaseDetachedRequests() {
        Iterator<Map.Entry<ImageView, ImageLoader.ImageContainer>> it =
                mImageRequest.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ImageView, ImageLoader.ImageContainer> entry = it.next();
            if (entry.getKey().getWindowToken() == null) {
                entry.getValue().cancelRequest();
                it.remove();
            }
        }
    }

    public void pauseLoading() {
        mQueue.stop();
    }

    /**
     * Defaults to expanded. A group whose key id is -1 always reports true, and the others read
     * the stored boolean, which is true when nothing has been stored yet.
     */
    public boolean isGroupExpand(int groupPosition) {
        AbstractGroup<ListableItem> group = mParentList.get(groupPosition);
        boolean isExpand = true;
        int preferenceResId = group.getExpandStateKeyId();
        // -1 means the group has no stored expand state
        if (preferenceResId != -1) {
            isExpand = mPreferenceProvider.readBoolean(preferenceResId, true);
        }
        return isExpand;
    }

    /**
     * Counterpart of isGroupExpand. Groups with key id -1 are not saved, so they always come back
     * expanded.
     */
    public void storeGroupExpandState(int groupPosition, boolean isExpanded) {
        AbstractGroup<ListableItem> group = mParentList.get(groupPosition);
        int preferenceResId = group.getExpandStateKeyId();
        if (preferenceResId != -1) {
            mPreferenceProvider.writeBoolean(preferenceResId, isExpanded);
        }
    }
}
