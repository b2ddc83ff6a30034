/*
 * Dialog that lets the user accept or reject a pending friend or group invitation, or open the
 * inviting user's profile. newInstance stores the invitation id and mode in the arguments.
 * onCreateDialog inflates the view, and showParams looks the invitation up in Fc2Talk.invitation
 * to fill the title, summary and icon. The icon is loaded through a Volley queue that is started
 * in onResume and stopped in onPause. Accept and reject send an ApiCaller reply with this fragment
 * as the callback. Only a successful response removes the invitation, dismisses the dialog and
 * tells the DialogDismissedListener which kind was handled and whether it was accepted.
 */
package us.fc2.talk.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import us.fc2.talk.ApiCaller;
import us.fc2.talk.ErrorHandler;
import us.fc2.talk.Fc2Talk;
import us.fc2.talk.GroupDetailActivity;
import us.fc2.talk.R;
import us.fc2.talk.UserDetailActivity;
import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.FriendInvitation;
import us.fc2.talk.data.GroupInvitation;
import us.fc2.talk.data.ListableItem;
import us.fc2.talk.view.DialogDismissedListener;

public class AskForApprovalDialogFragment extends SherlockDialogFragment implements View. OnClickListener, RequestCallback {

	/**
	 * Argument keys written by newInstance and read back in showParams.
	 */
	public static final String KEY_MODE = "mode";
	public static final String KEY_IVITATION_ID  = "id";  // 招待ID
	
	/**
	 * Any mode value other than MODE_FRIEND_INVITATION is treated as a group invitation.
	 */
	public static final int MODE_GROUP_INVITATION = 0;
	public static final int MODE_FRIEND_INVITATION = 1;

	/**
	 * Request codes sent with each reply and matched in onCallFinished to tell an accept from a
	 * reject.
	 */
	private static final int REQUEST_ACCEPT_FRIEND_INVITATION = 0;
	private static final int REQUEST_REJECT_FRIEND_INVITATION = 1;
	private static final int REQUEST_ACCEPT_GROUP_INVITATION = 2;
	private static final int REQUEST_REJECT_GROUP_INVITATION = 3;
	
	/**
	 * Each of these buttons gets this fragment as its click listener, and onClick tells them apart
	 * by view id.
	 */
	private static int[] sActionIds = {
		R.id.btn_positive, 
		R.id.btn_negative, 
		R.id.btn_info
	};
	
	/**
	 * Filled from the arguments by showParams; button clicks and responses read them.
	 */
	private int mMode;
	private String mInvitationId;
	
	private DialogDismissedListener mDialogDismissedListener;
	
	private View mParentView;
	
	/**
	 * Created in onCreateDialog; the null checks in onResume and onPause skip the start or stop
	 * while the queue does not exist.
	 */
	private RequestQueue mQueue;
    private ImageLoader mImageLoader;

    
	public AskForApprovalDialogFragment() {
		//* sub-class must have non-argument constructor
	}
	
	/**
	 * Pass MODE_FRIEND_INVITATION or MODE_GROUP_INVITATION; the values go into the arguments
	 * Bundle so the fragment can be recreated through its no-argument constructor.
	 */
	public static AskForApprovalDialogFragment newInstance(String _invitationId, int _mode) {
		
		AskForApprovalDialogFragment f = new AskForApprovalDialogFragment ();
		Bundle args = new Bundle ();
		args. putString(KEY_IVITATION_ID, _invitationId);
		args. putInt (KEY_MODE, _mode);
		f. setArguments (args);
		
		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The queue and image loader are created before showParams, which uses mImageLoader to
		// fetch the icon.
		mQueue	= Volley.newRequestQueue (getActivity ());
		mImageLoader = new ImageLoader (mQueue, Fc2Talk.cache);

		LayoutInflater inflater = (LayoutInflater) getActivity(). getSystemService(Context. LAYOUT_INFLATER_SERVICE);
		mParentView = inflater. inflate(R.layout.ask_for_dialog, null);

		// set onclick_listener
		for (int actionId : sActionIds) {
			mParentView. findViewById(actionId). setOnClickListener(this);
		}

		AlertDialog. Builder builder = new AlertDialog.Builder(getSherlockActivity());
		// Runs after mParentView is inflated, because it hides the info button and writes text
		// into that view.
		showParams();
		builder. setView(mParentView);
		return builder.create();
	}

	@Override
	public void onResume() {
		
		super.onResume ();
		
		if( mQueue != null )
			mQueue. start ();
	}
	
	@Override
	public void onPause() {

		super.onPause ();
		
		if( mQueue != null )
			mQueue. stop ();
	}
	
	//**************************************************
	//
	// ボタンクリック
	//
	//**************************************************
	@Override
	public void onClick(View v) {
		final int id = v. getId();
		final String label;
		// Accept and reject only send the request; the dialog stays open until onCallFinished sees
		// a successful response.
		if (id == R.id.btn_positive) {
			doPositive();
			label = "Accept";
		} else if (id == R.id.btn_negative) {
			doNegative();
			label = "Reject";
		} else {
			// Opening the profile dismisses the dialog at once and leaves the invitation in place.
			startDetailActivity();
			label = "Profile";
			dismiss();
		}

		// Google Analytics tracker
		final String category = (mMode == MODE_FRIEND_INVITATION)? "Friend Request" : "Group Request";
		// The event category comes from the mode and the label from the button; for example,
		// rejecting a friend request sends Friend Request, Clicked, Reject.
		Tracker tracker = Fc2Talk.getTracker ( Fc2Talk.TrackerName.APP_TRACKER );
		tracker.send( new HitBuilders.EventBuilder( category, "Clicked").setLabel(label).setValue(0).build());

	}
	
	private void showParams() {
		ListableItem item;
		mMode = getArguments().getInt(KEY_MODE);
		mInvitationId = getArguments().getString(KEY_IVITATION_ID);
	
		if (mMode == MODE_FRIEND_INVITATION) {
			// If the lookup returns null, the title, summary and icon keep what the layout
			// defines.
			item = Fc2Talk. invitation. getFriendInvitation(mInvitationId);
		} else {
			item = Fc2Talk. invitation. getGroupInvitation(mInvitationId);
			// グループ招待では詳細ボタンを非表示
			mParentView. findViewById(R.id.btn_info). setVisibility(View. GONE);
		}
		
		if (item != null) {
			Context context = getActivity ();
			showText(R.id.text_title, item.getTitle (context));
			showText(R.id.text_summary, item.getSummary (context));
			
			ImageView iv = (ImageView)mParentView.findViewById(R.id.image_icon);
			String url = item.getIconUrl (context);
			// Only http, https or ftp URLs are loaded; a null or other URL leaves the image view
			// unchanged, and the contact placeholder is shown while loading and on error.
			if( url == null || ! url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$") ) {
			} else {
				ImageLoader.ImageListener listener = ImageLoader. getImageListener(iv, R.drawable.ic_contact_picture, R.drawable.ic_contact_picture);
		        mImageLoader. get(url, listener);
			}
		}
	}

	//**************************************************
	//
	// 表示関係
	//
	//**************************************************
	private void showText(int id, String text) {
		
		// The literal text "null" is treated as a missing value, so it is never shown.
		if (text == null || "null". equals(text) || mParentView == null) { return; }
		TextView tv = (TextView)mParentView. findViewById(id);
		if (tv != null) {
			tv. setText(text);
		}
	}
	
	//**************************************************
	//
	// invite apiを投げる
	//
	//**************************************************
	private void doPositive() {
		final ApiCaller caller = new ApiCaller(Fc2Talk. account);
		if (mMode == MODE_FRIEND_INVITATION) {
			caller. replyFriendInvitation(REQUEST_ACCEPT_FRIEND_INVITATION, this, mInvitationId, true);
		} else {
			caller. replyGroupInvitation(REQUEST_ACCEPT_GROUP_INVITATION, this, mInvitationId, true);
		}
	}
	
	//**************************************************
	//
	// invite apiを投げる
	//
	//**************************************************
	private void doNegative() {
		final ApiCaller caller = new ApiCaller(Fc2Talk. account);
		if (mMode == MODE_FRIEND_INVITATION) {
			caller. replyFriendInvitation(REQUEST_REJECT_FRIEND_INVITATION, this, mInvitationId, false);
		} else {
			caller. replyGroupInvitation(REQUEST_REJECT_GROUP_INVITATION, this, mInvitationId, false);
		}
	}
	
	private void startDetailActivity() {
		final Intent intent;
		if (mMode == MODE_FRIEND_INVITATION) {
			final FriendInvitation invitation = Fc2Talk.invitation.getFriendInvitation (mInvitationId);
			final String userId = invitation. getUserId();
			intent = new Intent (getActivity (), UserDetailActivity.class);
			intent. putExtra("user_id", userId);
		} else {
			final GroupInvitation invitation = Fc2Talk.invitation.getGroupInvitation (mInvitationId);
			final String groupId = invitation. getGroupId();
			intent = new Intent (getActivity (), GroupDetailActivity.class);
			intent. putExtra("group_id", groupId);
		}
		startActivity (intent);
	}

	//**************************************************
	//
	// 招待メッセージからのレスポンス
	//
	//**************************************************
	@Override
	public void onCallFinished(int requestCode, Response response) {
		
		// A null response, a response carrying an exception, and a status other than OK all go to
		// onException with the dialog left open; the first and third are wrapped in an
		// Fc2TalkException carrying the request code.
		if (response == null) {
			onException (new Fc2TalkException (requestCode, "response is null" , 1100));
			return;
			
		} else if (response. getException () != null) {
			onException (response. getException ());
			return;
			
		} else if (! response. getStatus (). equals("OK")) {
			onException (new Fc2TalkException (requestCode, "response is NG", 1101));
			return;
		}
		
		// The value 1 marks a friend invitation and 2 a group invitation for the listener.
		final byte pattern;
		
		// リストの削除
		if (mMode == MODE_FRIEND_INVITATION) {
			pattern = 1;
			// The local invitation record is removed only after the server has returned OK.
			Fc2Talk. invitation. deleteFriendInvitation (mInvitationId);
		} else {
			pattern = 2;
			Fc2Talk. invitation. deleteGroupInvitation (mInvitationId);
		}
		
		dismiss();
		
		// ヘッダーエリア更新
		switch (requestCode) {
		case REQUEST_ACCEPT_FRIEND_INVITATION:
		case REQUEST_ACCEPT_GROUP_INVITATION:
			// The listener is called without a null check, so setDialogDismissedListener must be
			// called before a successful reply arrives.
			mDialogDismissedListener.dialogGotDismissed (pattern, true);
			break;
		case REQUEST_REJECT_FRIEND_INVITATION:
		case REQUEST_REJECT_GROUP_INVITATION:
			mDialogDismissedListener.dialogGotDismissed (pattern, false);
			break;
		}
	}
	
	@Override
	public void onException(int requestCode, Response response) {
		onException (response.getException ());
	}
	
	public void onException (Exception e) {
		e. printStackTrace();
		// The error dialog needs an attached activity, so an error arriving after the fragment has
		// detached is only printed.
		if( getActivity() != null )
			ErrorHandler.getInstance().showErrorDialog(this, e);
	}

	public void setDialogDismissedListener(DialogDismissedListener _dialogDismissedListener) {
		
		mDialogDismissedListener = _dialogDismissedListener; 
	}
}
