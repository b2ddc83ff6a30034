/*
 * Binds a list of Contact objects to list rows that show a thumbnail, the user name, a status
 * line, an optional contact-type icon and a sex indicator. Thumbnails load through a Volley
 * ImageLoader that runs on this adapter's own request queue and a shared application cache. The
 * view mode decides whether the status line holds the status comment or a short time since the
 * last check-in. Every row holder created is kept, so that cancelRequestAll can cancel all pending
 * image loads, and pauseLoading and resumeLoading stop and start the queue.
 */
package us.fc2.talk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.fc2.util.shortTime.ShortTimeAgo;

import java.util.ArrayList;
import java.util.List;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.data.Contact;

public class ContactAdapter extends BaseAdapter {
	/**
	 * Values for setViewMode. Any value other than VIEW_MODE_LAST_CHECK_IN takes the
	 * status-comment branch in getView, and only VIEW_MODE_STATUS_COMMENT_WITH_TYPE_ICON also
	 * shows the contact-type icon.
	 */
	public static final int VIEW_MODE_STATUS_COMMENT = 0;
	public static final int VIEW_MODE_STATUS_COMMENT_WITH_TYPE_ICON = 1;
	public static final int VIEW_MODE_LAST_CHECK_IN = 2;
	private int mViewMode = VIEW_MODE_STATUS_COMMENT;
	private boolean mViewSex = true;
	/**
	 * Decoded once per adapter and reused for every row whose thumbnail URL is missing or fails
	 * the URL pattern.
	 */
	private Bitmap mDefaultImage;
	private Context mContext;
	private List<Contact> mContactList;
	private int mLayoutId;
	private LayoutInflater mInflator;
    /**
     * Each adapter creates its own Volley queue, so pauseLoading and resumeLoading affect only
     * this adapter's image requests.
     */
    private RequestQueue mQueue;
    private ImageLoader mImageLoader;

	public ContactAdapter(Context context) {
		this(context, new ArrayList<Contact>());
	}

	public ContactAdapter(Context context, List<Contact> contactList) {
		this(context, contactList, R.layout.contact_row);
	}

	/**
	 * The layout rowId must contain text_name, text_status, image_icon, image_sex and
	 * image_contact_type, because getView looks up all of them and uses them without null checks.
	 */
	public ContactAdapter(Context context, List<Contact> contactList, int rowId) {
		mContext = context;
		mContactList = contactList;
		mLayoutId = rowId;
		mInflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDefaultImage = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_contact_picture);
        mQueue = Volley.newRequestQueue(mContext);
        mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);
        // The field is declared further down the class, but it is assigned here so it exists
        // before any getView call adds to it.
        mViewHolderList = new ArrayList<ViewHolder>();
	}

	public void addContact(Contact contact) {
		mContactList.add(contact);
	}

	public void setViewMode(int mode) {
		mViewMode = mode;
	}

	public void setViewSex(boolean mode) {
		mViewSex = mode;
	}

	/**
	 * Returns null only when no list is set. An out-of-range position throws from List.get.
	 */
	public Contact getContact(int position) {
		if (mContactList == null) {
			return null;
		}
		return mContactList.get(position);
	}

	@Override
	public int getCount() {
		if (mContactList == null) {
			return -1;
		}
		return mContactList.size();
	}

	@Override
	public Object getItem(int position) {
		return getContact(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder = null;
        // A newly inflated row gets a holder stored in its view tag. A recycled row takes its
        // holder back from the tag instead of searching its views again.
        if (convertView == null) {
			view = mInflator.inflate(mLayoutId, null);

			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) view.findViewById(R.id.text_name);
			viewHolder.statusView = (TextView) view.findViewById(R.id.text_status);
			viewHolder.iconView = (ImageView) view.findViewById(R.id.image_icon);
			viewHolder.sexView = (ImageView) view.findViewById(R.id.image_sex);
			viewHolder.contactTypeView = (ImageView) view.findViewById(R.id.image_contact_type);

			view.setTag(viewHolder);

			// Recorded so that cancelRequestAll can reach every holder this adapter has created.
			mViewHolderList.add(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
        // A recycled row may still have a load pending for the contact it showed before.
        // Cancelling it stops that old image from landing in this row's icon.
        if (viewHolder.request != null) {
        	viewHolder.request.cancelRequest();
        }

		Contact contact = getContact(position);

		String imageUrl = contact.getThumbnailUrl();
		if (imageUrl != null && imageUrl.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
			viewHolder.iconView.setTag(imageUrl);
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
	                                  viewHolder.iconView, R.drawable.ic_contact_picture,
	                                  R.drawable.ic_contact_picture);
			// The listener shows ic_contact_picture both while loading and on error. The returned
			// container is kept so that a later rebind or cancelRequestAll can cancel it.
			viewHolder.request = mImageLoader.get(imageUrl, listener);
		} else {
			viewHolder.iconView.setImageBitmap(mDefaultImage);
			// Cleared so that the next rebind of this row has no old container to cancel.
			viewHolder.request = null;
		}

		// User Name
		// Get user name.
		String userName = contact.getUserName();
		// Set user name.
		viewHolder.nameView.setText(userName);

		switch (mViewMode) {
		case VIEW_MODE_LAST_CHECK_IN:
			long lastCheckInTime = contact.getLocationUpdateTime();
			// A location update time of 0 is treated as never checked in, so the status line is
			// hidden instead of showing a relative time.
			if (lastCheckInTime == 0) {
				// hide
				viewHolder.statusView.setVisibility(View.GONE);
				break;
			}
			// Short time ago.
			String shortTimeAgo = ShortTimeAgo.getShortTime(mContext,
					lastCheckInTime);
			viewHolder.statusView.setText(shortTimeAgo);
			// Visibility is set again because a recycled row may have been hidden for a contact
			// with no check-in.
			viewHolder.statusView.setVisibility(View.VISIBLE);
			break;
		default:
			// Get status comment.
			String statusComment = contact.getStatusComment();
			// The literal string "null" is treated like a missing comment, as is an empty string.
			if (statusComment == null
					|| "null".equals(statusComment)
					|| statusComment.length() == 0) {
				// hide
				viewHolder.statusView.setVisibility(View.GONE);
			} else {
				// Set status comment.
				viewHolder.statusView.setText(statusComment);
				viewHolder.statusView.setVisibility(View.VISIBLE);
			}
			// Hidden first in the status-comment modes so that a recycled row never keeps the
			// previous contact's icon. It is shown again only in
			// VIEW_MODE_STATUS_COMMENT_WITH_TYPE_ICON.
			viewHolder.contactTypeView.setVisibility(View.INVISIBLE);
			if (mViewMode == VIEW_MODE_STATUS_COMMENT_WITH_TYPE_ICON) {
				// Friends get the heart icon. Otherwise the circle marks the row whose user id
				// equals the signed-in account's id, and any other contact leaves the icon
				// invisible.
				if (contact.isFriend()) {
					viewHolder.contactTypeView.setImageResource(R.drawable.map_heart);
					viewHolder.contactTypeView.setVisibility(View.VISIBLE);
				} else {
					if (contact.getUserId().equals(Fc2Talk.account.getUserId())) {
						viewHolder.contactTypeView.setImageResource(R.drawable.map_circle);
						viewHolder.contactTypeView.setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		}

		// Get sex.
		if (!mViewSex) {
			viewHolder.sexView.setVisibility(View.INVISIBLE);
		} else {
			// A value of 1 shows male, 2 female and 0 private. Any other value hides the
			// indicator.
			int sex_value = contact.getSex();
			if (sex_value == 1) {
				// male
				viewHolder.sexView.setImageResource(R.drawable.indicator_male);
				viewHolder.sexView.setVisibility(View.VISIBLE);
			} else if (sex_value == 2) {
				// female
				viewHolder.sexView.setImageResource(R.drawable.indicator_female);
				viewHolder.sexView.setVisibility(View.VISIBLE);
			} else if (sex_value == 0) {
				// private
				viewHolder.sexView.setImageResource(R.drawable.indicator_private);
				viewHolder.sexView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.sexView.setVisibility(View.INVISIBLE);
			}
		}

		return view;
	}

	/**
	 * Caches a row's child views together with its pending image load, so rebinding a recycled row
	 * skips the view lookups and can cancel the old load.
	 */
	class ViewHolder {
		TextView nameView;
		TextView statusView;
		ImageView iconView;
		ImageView sexView;
		ImageView contactTypeView;
        ImageLoader.ImageContainer request;
	}

	private List<ViewHolder> mViewHolderList;

	/**
	 * Cancels the pending load of every holder created so far and clears its container, so the
	 * next getView has nothing stale to cancel.
	 */
	public void cancelRequestAll() {
        for (ViewHolder v : mViewHolderList) {
            if (v.request != null) {
                v.request.cancelRequest();
                v.request = null;
            }
        }
    }

    /**
     * Restarts dispatching of the queue that pauseLoading stopped.
     */
    public void resumeLoading() {
        mQueue.start();
   }

	public void pauseLoading() {
	   mQueue.stop();
    }
}
