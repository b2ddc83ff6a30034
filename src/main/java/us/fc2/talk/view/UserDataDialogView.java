/*
 * Shows one user's profile card (icon, name, status, last check-in, sex indicator) with a set of
 * action views whose visibility comes from a bit mask. setupView maps the signed-in account's id
 * to "me", derives default flags when given 0, inflates the layout once, then calls applyUserData
 * to fill the views from the Account or from the contact store. Clicks on every action view reach
 * this view, which passes them to the listener stored by setOnClickListener. onResume and onPause
 * start and stop the Volley queue made in the constructor. setViewMode disables four buttons and
 * shows a progress bar while a request runs.
 */
package us.fc2.talk.view;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.fc2.util.shortTime.ShortTimeAgo;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.data.Account;
import us.fc2.talk.data.Contact;
import us.fc2.util.Logger;

public class UserDataDialogView extends FrameLayout implements View.OnClickListener {
	/**
	 * Restarts icon loading on the queue that onPause stopped.
	 */
	public void onResume() {
		if (mQueue != null) {
			mQueue.start();
		}
	}
	public void onPause() {
		if (mQueue != null) {
			mQueue.stop();
		}
	}
	
	public static final String MY_USER_ID = "me";
	/**
	 * Bit i of the mask is read against the i-th Action constant in declaration order. So 0x01 is
	 * the friend request button, 0x02 start talk, 0x04 current location, 0x08 show profile, 0x10
	 * my profile and 0x20 the sex image. These values must stay aligned with that order.
	 */
	public static final int FLAG_FRIEND_REQUEST = 0x01;
	public static final int FLAG_START_TALK = 0x02;
	public static final int FLAG_CURRENT_LOCATION = 0x04;
	public static final int FLAG_SHOW_PROFILE = 0x08;
	public static final int FLAG_SHOW_MY_PROFILE = 0x10;
	public static final int FLAG_SEX_INDICATOR = 0x20;
	
	/**
	 * Declaration order sets each action's bit position in applyUserData, so reordering or
	 * inserting constants shifts which flag shows which view.
	 */
	public enum Action {
		BUTTON_REQUEST_FRIEND(R.id.btn_friend_request),
		BUTTON_START_TALK(R.id.btn_start_talk),
		BUTTON_CURRENT_LOCATION(R.id.btn_to_current_location),
		BUTTON_SHOW_PROFILE(R.id.btn_show_profile),
		BUTTON_SHOW_MY_PROFILE(R.id.btn_show_my_profile),
		IMAGE_SEX(R.id.image_sex),
		;
		public final int id;
		private Action(int id) {
			this.id = id;
		}
	};
	public enum ViewMode {
		NORMAL, REQUESTING,
	};
	
    private ImageLoader mImageLoader;
    private RequestQueue mQueue;
	private View mView;
	private String mUserId;
	private int mVisibleFlags = 0;
	private View.OnClickListener mListener;

	/**
	 * The queue and loader are created before setupView, because applyUserData passes mImageLoader
	 * to the icon view.
	 */
	public UserDataDialogView(Context context, String userId, int visible) {
		super(context);
        mQueue = Volley.newRequestQueue(getContext());
        mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);
		setupView(userId, visible);
	}
	
	UserDataDialogView(Context context) {
		// Shows the signed-in user's own card, with only the my-profile button visible.
		this(context, MY_USER_ID, FLAG_SHOW_MY_PROFILE);
	}
	
	public UserDataDialogView(Context context, String userId) {
		this(context, userId, 0);
	}
	
	/**
	 * "me" gets 0x10. Anyone else gets start talk plus show profile (0x0A), plus friend request
	 * (0x01) when the contact is known and not a friend, giving 0x0B. An unknown contact stays at
	 * 0x0A. The location and sex flags are never set here, so those views stay hidden by default.
	 */
	public int getVisibleFlagsForUserType(String userId) {
		int flag;
		
		flag = 0;
		if (userId.equals(MY_USER_ID)) {
			flag |= FLAG_SHOW_MY_PROFILE;
		} else {
			flag |= FLAG_START_TALK
				| FLAG_SHOW_PROFILE;
			Contact contact = getContact(userId);
			if (contact != null) {
				if (contact.isFriend()) {
					// 友達であれば申請ボタンは出さない
				} else {
					flag |= FLAG_FRIEND_REQUEST;
				}
			}
		}
		
		return flag;
	}
	
	public void setupView(String userId) {
		this.setupView(userId, 0);
	}
	
	public void setupView(String userId, int visibleFlags) {
		// Normalized before flags are derived, so the account's real id and "me" produce the same
		// card.
		if (userId.equals(Fc2Talk.account.getUserId())) {
			userId = MY_USER_ID;
		}
		// Zero means "derive from the user", so callers cannot ask for every action hidden by
		// passing 0.
		if (visibleFlags == 0) {
			visibleFlags = getVisibleFlagsForUserType(userId);
		}
		Logger.i("Visible flag = " + visibleFlags);
		mUserId = userId;
		mVisibleFlags = visibleFlags;
		// レイアウトの選択
		Logger.d("UserDataDialogFragment : onCreateDialog.");
		// The layout is inflated and the click listeners attached only on the first call. Later
		// calls reuse mView and only refresh its contents.
		if (mView == null) {
			LayoutInflater inflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = inflator.inflate(R.layout.user_data_dialog, null);
			addView(mView);
			for (Action action : Action.values()) {
				View view = mView.findViewById(action.id);
				view.setOnClickListener(this);
			}
		}
		final int[] textViewIds = new int[]{R.id.text_user_name, R.id.text_status};
		// Lets long names and status text scroll inside their fixed-size text views.
		for (int id : textViewIds) {
			final TextView textView = (TextView)mView.findViewById(id);
			textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		}
		Logger.d("UserDataDialogFragment : show user data");
		this.applyUserData();
	}
	
	/**
	 * Overridden so the listener is stored, not set on this frame. onClick then forwards clicks
	 * from the inner action views to it.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}
	
	public String getShowUserId() {
		return mUserId;
	}
	
	private void applyUserData() {
		if (mView != null) {
			int i = 0;
			// Visible一括チェック
			for (Action action : Action.values()) {
				final View rep = mView.findViewById(action.id);
				// For example, mask 0x0B (binary 001011) shows friend request, start talk and show
				// profile, and hides current location, my profile and the sex image.
				if ((mVisibleFlags >> i & 0x1) == 0x1) {
					rep.setVisibility(View.VISIBLE);
				} else {
					rep.setVisibility(View.GONE);
				}
				i++;
			}
			Logger.d("UserDataDialog Visible Flag : " + mVisibleFlags);
			final NetworkImageView ivUserIcon = (NetworkImageView)mView.findViewById(R.id.image_user_icon);
			final TextView tvUserName = (TextView)mView.findViewById(R.id.text_user_name);
			final TextView tvStatus = (TextView)mView.findViewById(R.id.text_status);
			final TextView tvCheckIn = (TextView)mView.findViewById(R.id.text_last_check_in);
			final ImageView ivClock = (ImageView)mView.findViewById(R.id.image_clock);
			final ImageView ivSex = (ImageView)mView.findViewById(R.id.image_sex);
			String url;
			String name;
			String status;
			String checkIn = null;
			String userId = mUserId;
			
			// The own-account branch leaves the sex image and check-in unset, so checkIn stays
			// null and the check-in row is hidden below.
			if (userId.equals(MY_USER_ID)) {
				Account me = Fc2Talk.account;
				url = me.getIconUrl();
				name = me.getName();
				status = me.getStatus();
			} else {
				Contact contact = getContact(userId);
				// For an unknown contact, only the button visibility has been applied. Name, icon,
				// status and check-in are cleared.
				if (contact == null) {
					ivUserIcon.setDefaultImageResId(R.drawable.ic_contact_picture);
					ivUserIcon.setImageUrl(null, null);
					tvUserName.setText(null);
					tvStatus.setVisibility(View.GONE);
					tvCheckIn.setVisibility(View.INVISIBLE);
					ivClock.setVisibility(View.INVISIBLE);
					return;
				}
				url = contact.getThumbnailUrl();
				name = contact.getUserName();
				status = contact.getStatusComment();
				long time = contact.getLocationUpdateTime();
				// A zero location update time means no check-in, so checkIn stays null and the
				// check-in text and clock are hidden.
				if (time != 0) {
					checkIn = ShortTimeAgo.getShortTime(getContext(), time);
				}
				
				final int resId;
				// A sex code of 1 shows the male indicator, 2 the female one, and any other value
				// the private one.
				switch (contact.getSex()) {
				case 1: resId = R.drawable.indicator_male; break;
				case 2: resId = R.drawable.indicator_female; break;
				default: resId = R.drawable.indicator_private; break;
				}
				ivSex.setImageResource(resId);
			}
			Logger.d("UserDataDialog Contact : " + userId + ", " + name);
			ivUserIcon.setDefaultImageResId(R.drawable.ic_contact_picture);
			ivUserIcon.setErrorImageResId(R.drawable.ic_contact_picture);
			// A URL that doesn't match the pattern is replaced by null, so the view shows its
			// default contact picture.
			if(url != null && url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")){
				ivUserIcon.setImageUrl(url, mImageLoader);
			}else{
				ivUserIcon.setImageUrl(null, null);
			}
			tvUserName.setText(name);
			// The literal string "null" counts as no status, as do null and empty.
			if (status == null || status.length() < 1 || "null".equals(status)) {
				tvStatus.setVisibility(View.GONE);
			} else {
				tvStatus.setVisibility(View.VISIBLE);
				tvStatus.setText(status);
			}
			if (checkIn != null) {
				tvCheckIn.setText(checkIn);
				tvCheckIn.setVisibility(View.VISIBLE);
				ivClock.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE, not GONE, keeps the space for the check-in row so the layout doesn't
				// shift.
				tvCheckIn.setVisibility(View.INVISIBLE);
				ivClock.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private Contact getContact(String userId) {
		final Contact contact = Fc2Talk.talk.getContactByUserId(userId);
		return contact;
	}

	/**
	 * Only the four request-related buttons are toggled. The my-profile button and the sex image
	 * keep their state in both modes.
	 */
	public void setViewMode(ViewMode mode) {
		if (mView != null) {
			final View btnRequest = mView.findViewById(Action.BUTTON_REQUEST_FRIEND.id);
			final View btnTalk = mView.findViewById(Action.BUTTON_START_TALK.id);
			final View btnLoc = mView.findViewById(Action.BUTTON_CURRENT_LOCATION.id);
			final View btnProf = mView.findViewById(Action.BUTTON_SHOW_PROFILE.id);
			final View progress = mView.findViewById(R.id.progress_bar);
			switch (mode) {
			case NORMAL:
				btnRequest.setEnabled(true);
				btnTalk.setEnabled(true);
				btnLoc.setEnabled(true);
				btnProf.setEnabled(true);
				progress.setVisibility(View.INVISIBLE);
				break;
			case REQUESTING:
				btnRequest.setEnabled(false);
				btnTalk.setEnabled(false);
				btnLoc.setEnabled(false);
				btnProf.setEnabled(false);
				progress.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.onClick(v);
		}
	}
	
}
