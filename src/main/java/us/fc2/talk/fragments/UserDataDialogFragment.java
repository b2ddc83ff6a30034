/*
 * Dialog that shows one user's icon, name, status, last location time and sex, plus action buttons
 * chosen by a bit mask. The user is either the signed-in account (id "me") or a contact. The
 * factories put the user id and the mask into the arguments Bundle. onCreateDialog reads them,
 * hides each control whose bit is clear, fills the views from Account or the contact list, and
 * builds a Volley queue for the icon. Start-talk and friend-request presses go through ApiCaller
 * with this fragment as the callback, and the buttons stay disabled until onCallFinished or
 * onException restores them. Each pause cancels the pending request and stops the queue, resume
 * restarts the queue, and the profile buttons open an activity and close the dialog.
 */
package us.fc2.talk.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.fc2.util.shortTime.ShortTimeAgo;

import us.fc2.talk.ApiCaller;
import us.fc2.talk.ErrorHandler;
import us.fc2.talk.Fc2Talk;
import us.fc2.talk.MyProfileActivity;
import us.fc2.talk.R;
import us.fc2.talk.TalkRoomActivity;
import us.fc2.talk.UserDetailActivity;
import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.Request;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.Group;
import us.fc2.util.Logger;

/**
 * ユーザーのデータを表示するDialogFragment。
 */
public class UserDataDialogFragment extends SherlockDialogFragment
implements View.OnClickListener, RequestCallback {
	// 通常状態(ボタン有効、プログレス非表示)
	private static final int VIEW_MODE_NORMAL = 0;
	// リクエスト中(ボタン無効、プログレス表示)
	private static final int VIEW_MODE_REQUESTING = 1;

	// req type
	private static final int REQUEST_CREATE_TALK_ROOM = 1;
	/**
	 * Request codes go through ApiCaller and come back in onCallFinished, where they select the
	 * response handler.
	 */
	private static final int REQUEST_SEND_FRIEND_REQUEST = 2;

	// 可視判定用のフラグ。インスタンス生成時に、KEY_VISIBLEの値と対応して参照する。
	public static final int FLAG_FRIEND_REQUEST = 1;
	/**
	 * Each flag is 1 shifted left by the index of its view in sActionIds. For example, a mask of
	 * 42 (2 + 8 + 32) shows the start-talk button, the profile button and the sex image.
	 */
	public static final int FLAG_START_TALK = 2;
	public static final int FLAG_CURRENT_LOCATION = 4;
	public static final int FLAG_SHOW_PROFILE = 8;
	public static final int FLAG_SHOW_MY_PROFILE = 16;
	public static final int FLAG_SEX_INDICATOR = 32;

	// コンテンツを特定するのに必要な値のKey
	public static final String KEY_USER_ID = "user_id";
	// コントロールの可視設定に用いるKey
	public static final String KEY_VISIBLE = "visibility";

	/**
	 * Placeholder id for the signed-in user; that profile is read from Fc2Talk.account instead of
	 * the contact list.
	 */
	public static final String MY_USER_ID = "me";
	// 並び順は可視フラグのビット位置に対応する
	private static int[] sActionIds = {
			R.id.btn_friend_request,
			R.id.btn_start_talk,
			R.id.btn_to_current_location,
			R.id.btn_show_profile,
			R.id.btn_show_my_profile,
			R.id.image_sex
	};

	// 可視相関値
	private int mVisibleFlags = 0x00000000;

	/**
	 * The Volley queue and image loader are built for each dialog in onCreateDialog, and the
	 * loader uses Fc2Talk.cache.
	 */
	private RequestQueue mQueue;
	private ImageLoader mImageLoader;
	private View mParentView;
	private ApiCaller mApiCaller;
	/**
	 * Pending API call, kept so onPause can cancel it; it is null when nothing is in flight.
	 */
	private Request mApiRequest;

	// コンストラクタを利用しないnewInstanceメソッド群

	/**
	 * 自ユーザーのダイアログを得る。
	 * 
	 * @return プロフィールの自プロフィールコントロールに対するDialog。
	 */
	public static UserDataDialogFragment newInstance() {
		// A mask of 16 shows only the my-profile button.
		return newInstance(MY_USER_ID, FLAG_SHOW_MY_PROFILE);
	}

	/**
	 * 指定したユーザーIDのDialogFragmentを得る。
	 * 
	 * @param userId ユーザーID。
	 * @return 指定ID・自IDに対するUserDataDialog。
	 */
	public static UserDataDialogFragment newInstance(String userId) {
		// 自分のユーザーIDの場合は"me"を渡す

		return userId.equals(Fc2Talk.account.getUserId())?
				newInstance(MY_USER_ID, 0) : newInstance(userId, 0);
	}

	/**
	 * 指定したユーザーIDとコンテンツの可視指定でDialogFragmentを得る。
	 * 
	 * @param userId ユーザーID。
	 * @param visibilityFlags コンテンツの可視指定。
	 * @return 指定ID・自IDに対するUserDataDialog。
	 */
	public static UserDataDialogFragment newInstance(String userId, int visibilityFlags) {
		// 可視指定が無い場合はユーザー種別から決める
		if (visibilityFlags == 0) {
			// A mask of 0 means the mask is derived from the user type.
			visibilityFlags = getVisibleFlagsForUserType(userId);
		}
		Logger.i("Visible flag = " + visibilityFlags);

		UserDataDialogFragment dialog = new UserDataDialogFragment();
		Bundle args = new Bundle();
		args.putString(KEY_USER_ID, userId);
		args.putInt(KEY_VISIBLE, visibilityFlags);

		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * 自ユーザーか否かで、新規インスタンス化に使用する可視指定値を得る。
	 * 
	 * @param userId ユーザーID。
	 * @return コンテンツの可視指定値。
	 */
	public static int getVisibleFlagsForUserType(String userId) {
		int visibilityFlags = 0;
		if (userId.equals(MY_USER_ID)) {
			visibilityFlags |= FLAG_SHOW_MY_PROFILE;
		} else {
			// Other users get start talk, profile and the sex indicator, a mask of 42. A known
			// contact that is not a friend also gets the friend request button, making 43. An
			// unknown contact keeps isFriend true, so it gets no friend request button.
			visibilityFlags |= FLAG_START_TALK|FLAG_SHOW_PROFILE|FLAG_SEX_INDICATOR;
			boolean isFriend = true;
			Contact contact = getContact(userId);
			if (contact != null) {
				isFriend = contact.isFriend();
				if (!isFriend) {
					visibilityFlags |= FLAG_FRIEND_REQUEST;
				}
			}
		}
		return visibilityFlags;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Logger.d("UserDataDialogFragment : onCreateDialog.");
		Bundle args = getArguments();
		mVisibleFlags = args.getInt(KEY_VISIBLE);
		mQueue = Volley.newRequestQueue(getActivity());
		mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mParentView = inflater.inflate(R.layout.user_data_dialog, null);

		int length = sActionIds.length;
		View view;
		for (int i = 0; i < length; i++) {
			int id = sActionIds[i];
			view = mParentView.findViewById(id);
			view.setOnClickListener(this);
			// Bit i of the mask decides the view at index i. For example, with mask 43 bit 0 is
			// set, so the friend request button shows. Every view gets the click listener, even
			// when it is hidden.
			if (((mVisibleFlags >> i) & 1) == 1) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
		Logger.d("UserDataDialog Visible Flag : " + mVisibleFlags);

		// The name and the status can scroll inside their own views.
		int[] scrollViewIds = {
			R.id.text_user_name,
			R.id.text_status
		};
		for (int id : scrollViewIds) {
			TextView textView = (TextView) mParentView.findViewById(id);
			textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		}

		AlertDialog.Builder builder
			= new AlertDialog.Builder(getSherlockActivity());
		builder.setView(mParentView);
		Logger.d("UserDataDialogFragment : show user data");
		// Can dismiss the dialog when the contact is not found.
		showUserData();

		mApiCaller = new ApiCaller(Fc2Talk.account);
		Dialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(true);
		return dlg;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mQueue != null) {
			mQueue.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mQueue != null) {
			mQueue.stop();
		}
		// A request still in flight is cancelled and the buttons are enabled again, so the dialog
		// is not left in the requesting state.
		if (mApiRequest != null) {
			mApiRequest.cancel();
			switchViews(VIEW_MODE_NORMAL);
		}
	}

	/**
	 * ユーザーデータを表示する。
	 */
	private void showUserData() {
		if (mParentView != null) {
			// View
			NetworkImageView iconView = (NetworkImageView) mParentView.findViewById(R.id.image_user_icon);
			TextView nameView = (TextView) mParentView.findViewById(R.id.text_user_name);
			TextView statusView = (TextView) mParentView.findViewById(R.id.text_status);
			TextView checkInView = (TextView) mParentView.findViewById(R.id.text_last_check_in);
			ImageView clockView = (ImageView) mParentView.findViewById(R.id.image_clock);
			ImageView sexView = (ImageView) mParentView.findViewById(R.id.image_sex);

			// Data
			String iconUrl;
			String userName;
			String statusComment;
			String checkIn = null;

			String userId = getArguments().getString(KEY_USER_ID);
			if (userId.equals(MY_USER_ID)) {
				Account a = Fc2Talk.account;
				iconUrl = a.getIconUrl();
				userName = a.getName();
				statusComment = a.getStatus();
			} else {
				Contact contact = getContact(userId);
				// Other users come only from the contact list, so an id missing from it closes the
				// dialog.
				if (contact == null) {
					dismiss();
					return;
				}
				iconUrl = contact.getThumbnailUrl();
				userName = contact.getUserName();
				statusComment = contact.getStatusComment();
				long time = contact.getLocationUpdateTime();
				// A zero update time counts as no known location, and the check-in row stays
				// hidden.
				if (time != 0) {
					checkIn = ShortTimeAgo.getShortTime(getActivity(), time);
				}
				int indicator;
				// Sex code 1 maps to the male indicator, 2 to the female one, and any other value
				// to the private one.
				switch (contact.getSex()) {
				case 1: // 男性
					indicator = R.drawable.indicator_male;
					break;
				case 2: // 女性
					indicator = R.drawable.indicator_female;
					break;
				default:
					indicator = R.drawable.indicator_private;
					break;
				}
				sexView.setImageResource(indicator);
				sexView.bringToFront();
			}

			Logger.d("UserDataDialog Contact : "
					+ userId + ", " + userName);

			// show icon and name
			iconView.setDefaultImageResId(R.drawable.ic_contact_picture);
			iconView.setErrorImageResId(R.drawable.ic_contact_picture);
			// Only http, https or ftp URLs made of the listed characters are loaded; otherwise the
			// default picture set above stays.
			if (iconUrl != null &&
					iconUrl.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
				iconView.setImageUrl(iconUrl, mImageLoader);
			}
			nameView.setText(userName);
			// The status is hidden when it is null, empty or the literal text "null".
			if (statusComment != null && statusComment.length() >= 1 && !"null".equals(statusComment) ) {
				statusView.setVisibility(View.VISIBLE);
				statusView.setText(statusComment);
			} else {
				statusView.setVisibility(View.GONE);
			}

			if (checkIn != null) {
				checkInView.setText(checkIn);
				checkInView.setVisibility(View.VISIBLE);
				clockView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the row's space in the layout.
				checkInView.setVisibility(View.INVISIBLE);
				clockView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 指定したIDの{@link Contact}を取得する。
	 * 
	 * @param userId ユーザーID。
	 * @return Contactインスタンス。なければnull。
	 */
	private static Contact getContact(String userId) {
		Contact contact = Fc2Talk.talk.getContactByUserId(userId);
		return contact;
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive while the fragment is not added are ignored.
		if (isAdded()) {
			int id = v.getId();
			Logger.d("+ onClick(View) : id = "
					+ getResources().getResourceEntryName(id));
			Intent intent = null;
			String userId = getArguments().getString(KEY_USER_ID);

			// 押されたコントロールごとの処理
			if (id == R.id.btn_start_talk) {
				// The response arrives in onCallFinished with this request code, and the buttons
				// stay disabled until then.
				mApiRequest = mApiCaller.createTalkRoom(
						REQUEST_CREATE_TALK_ROOM,
						this, userId, true);
				switchViews(VIEW_MODE_REQUESTING);
			} else if (id == R.id.btn_friend_request) {
				mApiRequest = mApiCaller.sendFriendRequest(
						REQUEST_SEND_FRIEND_REQUEST,
						this, userId);
				switchViews(VIEW_MODE_REQUESTING);
			} else if (id == R.id.btn_to_current_location) {
				// Opens the location view without closing this dialog.
				toCurrentLocation();
			} else if (id == R.id.btn_show_profile) {
				intent = new Intent(getActivity(), UserDetailActivity.class);
				intent.putExtra("user_id", userId);
			} else if (id == R.id.btn_show_my_profile) {
				intent = new Intent(getActivity(), MyProfileActivity.class);
			}
			// Only the two profile buttons set an intent, so only they close the dialog here.
			if (intent != null) {
				startActivity(intent);
				dismiss();
			}
		}
	}

	/**
	 * コントロールの状態を切り替える。
	 * 
	 * @param mode 状態。
	 */
	private void switchViews(int mode) {
		if (mParentView != null) {
			View btnRequest = mParentView.findViewById(R.id.btn_friend_request);
			View btnTalk = mParentView.findViewById(R.id.btn_start_talk);
			View btnLocation = mParentView.findViewById(R.id.btn_to_current_location);
			View btnProfile = mParentView.findViewById(R.id.btn_show_profile);
			View progress = mParentView.findViewById(R.id.progress_bar);

			// Four buttons are toggled here; the my-profile button and the sex image keep their
			// state.
			switch (mode) {
			case VIEW_MODE_NORMAL:
				btnRequest.setEnabled(true);
				btnTalk.setEnabled(true);
				btnLocation.setEnabled(true);
				btnProfile.setEnabled(true);
				progress.setVisibility(View.INVISIBLE);
				break;
			case VIEW_MODE_REQUESTING:
				btnRequest.setEnabled(false);
				btnTalk.setEnabled(false);
				btnLocation.setEnabled(false);
				btnProfile.setEnabled(false);
				progress.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * アプリ独自のURI Schemeを使ったIntentで現在地(緯度/経度)を表示する。
	 */
	private void toCurrentLocation() {
		String userId = getArguments().getString(KEY_USER_ID);
		Contact contact = getContact(userId);
		if (contact != null) {
			// 緯度/経度の取得
			double latitude = contact.getLatitudeE6() / 1E6;
			// Coordinates are stored as millionths of a degree; for example, 35681236 becomes
			// 35.681236.
			double longitude = contact.getLongitudeE6() / 1E6;
			String name = contact.getUserName();

			// インテント作成
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Builds a URI with the app's own scheme, taken from string resources, and adds lat,
			// lng and title query parameters. Any activity that handles ACTION_VIEW for that
			// scheme can open it.
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(getString(R.string.app_scheme_fc2geo));
			builder.appendQueryParameter("lat",String.valueOf(latitude));
			builder.appendQueryParameter("lng", String.valueOf(longitude));
			builder.appendQueryParameter("title", name);
			Uri uri = builder.build();
			Logger.i("uri : " + uri.toString());
			intent.setData(uri);

			startActivity(intent);
		} else {
			Toast.makeText(getActivity(), R.string.error_do_not_refer_location, 
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCallFinished(int requestCode, Response response) {
		// The buttons are enabled again and the pending request is cleared before any branch runs,
		// error branches included.
		switchViews(VIEW_MODE_NORMAL);
		mApiRequest = null;
		// A null response becomes an Fc2TalkException with this request code and is passed to
		// onException.
		if (response == null) {
			onException(new Fc2TalkException(requestCode,
					"response is null", 1100));
		} else {
			Logger.d("  response : " + response.toString());
			switch (requestCode) {
			case REQUEST_CREATE_TALK_ROOM:
				// The room opens only while the fragment is attached and resumed; otherwise the
				// response is dropped.
				if (getActivity() != null && isResumed()) {
					if (response.getException() != null) {
						onException(requestCode, response);
					} else {
						// The room is parsed from the response JSON and stored locally before
						// TalkRoomActivity opens with its group id.
						Group room = new Group(response.getResponseJson(), false);

						Fc2Talk.talk.insertGroup(room);
						Intent intent = new Intent(
								getActivity(), TalkRoomActivity.class);
						intent.putExtra("room_id",
								room.getGroupId());
						startActivity(intent);
						dismiss();
					}
				}
				break;
			case REQUEST_SEND_FRIEND_REQUEST:
				// Any status other than OK is reported through onException.
				if (response.getStatus().equals("OK")) {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), R.string.info_send_succeed_friend_request,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					onException(new Fc2TalkException(
							requestCode, "response status is not OK.",
							1101));
				}
				break;
			}
		}
	}

	@Override
	public void onException(int requestCode, Response response) {
		// Passes on the exception carried by the response.
		onException(response.getException());
	}

	public void onException(Exception e) {
		// The error dialog needs an activity; without one, only the view state is reset.
		if (getActivity() != null) {
			ErrorHandler.getInstance().showErrorDialog(this, e);
		}
		switchViews(VIEW_MODE_NORMAL);
		mApiRequest = null;
	}
}
