/*
 * Shows one chat group's icon, name, member count and member list, and lets the user open the
 * group's talk room, invite members or leave the group. Each onResume puts the screen into
 * requesting mode and asks the server for the group details. onCallFinished hands that response to
 * GroupParseTask, which writes the group and its members to the local database off the UI thread.
 * Its onPostExecute then reads them back to fill the header and the list. Inviting runs through a
 * user picker whose result sends an add-members request, and leaving sends a drop-out request
 * whose response deletes the local group data.
 */
package us.fc2.talk;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.Group;
import us.fc2.talk.data.TalkDatabase;
import us.fc2.talk.fragments.UserDataDialogFragment;
import us.fc2.talk.view.ContactAdapter;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;

public class GroupDetailActivity extends SherlockFragmentActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener, RequestCallback {

	/**
	 * Holds the class name of the launching activity; when it equals TalkRoomActivity's name,
	 * leaving the group goes back to BaseContentActivity instead of only finishing.
	 */
	public static final String EXTRA_CALLER_NAME		= "caller";
	/**
	 * Required: without this extra onCreate finishes at once.
	 */
	public static final String EXTRA_GROUP_ID			= "group_id";

	/**
	 * onActivityResult and onCallFinished both dispatch on these codes; only REQUEST_USER_PICKER
	 * goes through startActivityForResult, the rest are ApiCaller request codes.
	 */
	private static final int REQUEST_USER_PICKER		= 0;
	private static final int REQUEST_GET_GROUP_DETAILS	= 1;
	private static final int REQUEST_ADD_GROUP_MEMBER	= 3;
	private static final int REQUEST_DROP_OUT_GROUP		= 4;

	/**
	 * Modes for switchViews, which sets which views are shown or enabled.
	 */
	private static final int VIEW_MODE_NORMAL			= 0;
	private static final int VIEW_MODE_REQUESTING		= 1;
	private static final int VIEW_MODE_EMPTY			= 2;

	private RequestQueue mQueue;
	private ContactAdapter mAdapter;
	private ImageLoader mImageLoader;
	private Group mGroup;
	private String mGroupId;
	private String mCallerName			= "";

	/**
	 * Each button listed here is routed to onClick by the loop in onCreate.
	 */
	private static int[] sActionIds		= new int[] {
		R.id.btn_group_talk,
		R.id.btn_invite_members
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("# onCreate(Bundle)");

		setContentView(R.layout.group_details);
		ActionBar ab = getSupportActionBar();
		ab.setIcon(R.drawable.splash_logo_small);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		if ( extras != null && extras.containsKey(EXTRA_GROUP_ID) ) {
			mGroupId = extras.getString(EXTRA_GROUP_ID);
			if ( extras.containsKey(EXTRA_CALLER_NAME) ) {
				mCallerName = extras.getString(EXTRA_CALLER_NAME);
			}
			Logger.d("  group id : " + mGroupId);
		} else {
			Logger.e("  GroupDetailActivity abort. do not contains '" + EXTRA_GROUP_ID + "'");
			// Returning here skips the listener and request-queue setup.
			finish();
			return;
		}
		for ( int id : sActionIds ) {
			findViewById(id).setOnClickListener(this);
		}

		// The queue serves only the group icon download through mImageLoader, which uses the
		// shared Fc2Talk.cache.
		mQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);
	}


	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The details are fetched again on every resume, so the screen is refreshed after
		// returning from the picker or the talk room.
		switchViews(VIEW_MODE_REQUESTING);
		ApiCaller caller = new ApiCaller(Fc2Talk.account);
		caller.getGroupDetails(REQUEST_GET_GROUP_DETAILS, this, mGroupId);
		// Restarts the queue stopped in onPause; mAdapter stays null until the first details
		// response has been parsed.
		if ( mQueue != null ) { mQueue.start(); }
		if ( mAdapter != null ) { mAdapter.resumeLoading(); }
	}


	@Override
	protected void onPause() {
		super.onPause();
		if ( mQueue != null ) { mQueue.stop(); }
		if ( mAdapter != null ) { mAdapter.pauseLoading(); }
	}


	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker brings no ids, so nothing is sent.
		if ( resultCode != RESULT_OK ) { return; }

		switch ( requestCode ) {
		case REQUEST_USER_PICKER:
			// A null or empty picked_users array sends no request.
			String[] addIds = data.getStringArrayExtra("picked_users");
			if ( addIds == null || addIds.length == 0 ) { return; }

			ApiCaller caller = new ApiCaller(Fc2Talk.account);
			caller.addGroupMembers(REQUEST_ADD_GROUP_MEMBER, this, mGroupId, addIds);
		}
	}


	// Menu -------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(getApplicationContext()).inflate(R.menu.group_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		if ( itemId == android.R.id.home ) {
			// アップボタン
			finish();
			handled = true;
		} else {
			// Leaving only starts the request here; the result of super still decides the return
			// value.
			if ( itemId == R.id.menu_drop_out ) {
				dropOutGroup();
			}
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if ( id == R.id.btn_group_talk ) {
			startTalkRoomActivity();
		} else if ( id == R.id.btn_invite_members ) {
			startUserPickerActivity();
		}
	}


	// AdapterView.OnItemClickListener ----------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked row's contact opens a user dialog keyed by its user id; a null contact or
		// dialog does nothing.
		Contact contact = (Contact)mAdapter.getItem(position);
		if ( contact != null ) {
			UserDataDialogFragment uddf = UserDataDialogFragment.newInstance(contact.getUserId());
			if ( uddf != null ) {
				uddf.show(getSupportFragmentManager(), "user");
			}
		}

	}


	// RequestCallback --------------------------------------------------------
	@Override
	public void onCallFinished(int requestCode, Response response) {
		// A null response becomes an Fc2TalkException with code 1100, so it goes through the same
		// error path that resets the view mode.
		if ( response == null ) {
			onException(new Fc2TalkException(requestCode, "  response is null", 1100));
			return;
		}
		// The exception and "OK" status checks run only for version 1 responses; other versions go
		// straight to the dispatch below.
		if ( response.getRequestVersion() == 1 ) {
			if ( response.getException() != null ) {
				onException(requestCode, response);
				return;
			}
			if ( ! response.getStatus().equals("OK") ) {
				onException(new Fc2TalkException(requestCode,
						"  response is not 'OK'", 1101));
				return;
			}
		}
		Logger.d(response.toString());

		switch ( requestCode ) {
		case REQUEST_GET_GROUP_DETAILS:
			// onResume()時に呼ばれる
			GroupParseTask task = new GroupParseTask();
			task.execute(response);
			break;
		case REQUEST_ADD_GROUP_MEMBER:
			// membersNg lists users who could not be invited; if it is absent or empty, every
			// invite counts as a success.
			JSONArray memberNg = response.getJsonArray("membersNg");
			if ( memberNg == null || memberNg.length() <= 0 ) {
				Toast.makeText(this, R.string.info_group_invite, Toast.LENGTH_LONG).show();
				break;
			}
			StringBuilder message = new StringBuilder();
			message.append(getResources().getString(R.string.error_cannot_invite_group));
			int index = -1;
			// The message is built as HTML-style markup, so each newline is swapped for a tag:
			// "A\nB" becomes "A<br>B".
			while ( (index = message.indexOf("\n")) >= 0 ) {
				message.replace(index, index + 1, "<br>");
			}
			message.append("<ul>");
			JSONObject jo;
			// Each failed user's uName becomes one list item; an entry that fails to parse is
			// logged and the loop goes on.
			for ( int i = 0, len = memberNg.length(); i < len; i++ ) {
				try {
					message.append("<li>");
					jo = (JSONObject)memberNg.get(i);
					message.append(jo.getString("uName"));
					message.append("</li>");
				} catch (JSONException e) {
					e.printStackTrace();
					Logger.e(memberNg.toString());
				}
			}
			message.append("</ul>");
			AlertDialogFragment adf = AlertDialogFragment.newInstance(
					null, message.toString(), android.R.drawable.ic_dialog_alert);
			adf.setPositiveButton(android.R.string.ok, null)
			   .setOnPauseDismiss(true)
			   .show(getSupportFragmentManager(), "dialog");
			break;
		case REQUEST_DROP_OUT_GROUP:
			// mGroup is set by showGroupDetails after a details response, and may still be unset.
			Group group = (mGroup != null) ? mGroup : Fc2Talk.talk.getGroupByGroupId(mGroupId);
			// If the group is found neither in memory nor in the database, the toast shows an
			// empty name.
			String name = (group != null) ? group.getGroupName() : "";
			String info = String.format(getString(R.string.info_drop_out_group), name);
			Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
			// トークデータを削除
			Fc2Talk.talk.deleteGroups("group_id = ?", new String[] { mGroupId });
			// 呼び出し元が TalkRoomActivityの場合、トップページを表示
			if ( ! TextUtils.isEmpty(mCallerName) &&
					mCallerName.equals(TalkRoomActivity.class.getName()) ) {
				// FLAG_ACTIVITY_CLEAR_TOP finishes the activities stacked above an existing
				// BaseContentActivity, including the talk room of the group just left.
				Intent intent = new Intent(this, BaseContentActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				// それ以外の場合はこのActivityを終わる
				finish();
			}
		}
	}


	@Override
	public void onException(int responseCode, Response response) {
		// Passes on the exception carried in the response.
		onException(response.getException());
	}


	/**
	 * Returns to normal mode so the progress bar hides and the buttons work again; the dialog is
	 * skipped while the activity is finishing.
	 */
	public void onException(Exception ex) {
		switchViews(VIEW_MODE_NORMAL);
		if ( ! isFinishing() ) {
			ErrorHandler.getInstance().showErrorDialog(this, ex, true);
		}
	}


	// ------------------------------------------------------------------------
	private void showGroupDetails() {
		// Reads the group from the local database, where GroupParseTask has stored it, not from
		// the response itself.
		if ( mGroupId == null ) { return; }

		mGroup = Fc2Talk.talk.getGroupByGroupId(mGroupId);
		if ( mGroup == null ) {
			Logger.e("  group data not found. " + mGroupId);
			return;
		}
		// ------------------------------------
		String url = mGroup.getGroupIconUrl();
		if ( url != null && url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$") ) {
			ImageView image = (ImageView)findViewById(R.id.image_group_icon);
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(image,
					R.drawable.ic_group_picture, R.drawable.ic_group_picture);
			mImageLoader.get(url, listener);
		}
		// ------------------------------------
		String groupName = mGroup.getGroupName();
		if ( groupName != null ) {
			ActionBar ab = getSupportActionBar();
			ab.setTitle(groupName);
		}
		// ------------------------------------
		int size = mGroup.getMemberIds().size();
		TextView memberView = (TextView)findViewById(R.id.text_member_label);
		// The text is the member label, a space and the count, so three member ids give "<label>
		// 3".
		String member = getString(R.string.member) + " " + size;
		memberView.setText(member);
	}


	/**
	 * REQUESTING disables the list but leaves it visible; EMPTY keeps invite enabled so members
	 * can still be added to a group whose list is empty.
	 */
	private void switchViews(int mode) {
		View list = findViewById(R.id.list);
		View progress = findViewById(R.id.progress_bar);
		View talk = findViewById(R.id.btn_group_talk);
		View invite = findViewById(R.id.btn_invite_members);
		View empty = findViewById(R.id.text_empty);

		switch ( mode ) {
		case VIEW_MODE_NORMAL:
			list.setEnabled(true);
			list.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
			talk.setEnabled(true);
			invite.setEnabled(true);
			empty.setVisibility(View.INVISIBLE);
			break;
		case VIEW_MODE_REQUESTING:
			list.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			talk.setEnabled(false);
			invite.setEnabled(false);
			empty.setVisibility(View.INVISIBLE);
			break;
		case VIEW_MODE_EMPTY:
			list.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.INVISIBLE);
			talk.setEnabled(false);
			invite.setEnabled(true);
			empty.setVisibility(View.VISIBLE);
			break;
		}
	}


	/**
	 * The user's own id is turned into a contact from the account, and other ids are looked up in
	 * the contacts table. Ids with no stored contact are skipped, so the list can be shorter than
	 * the count in the header.
	 */
	private void createMemberAdapter() {
		if ( mGroup == null ) { return; }

		List<Contact> memberList = new ArrayList<Contact>();
		Set<String> members = mGroup.getMemberIds();
		Account account = Fc2Talk.account;
		for ( String memberId : members ) {
			if ( memberId.equals(account.getUserId()) ) {
				memberList.add(Contact.fromAccount(account));
			} else {
				Contact contact = Fc2Talk.talk.getContactByUserId(memberId);
				if ( contact != null ) {
					memberList.add(contact);
				}
			}
		}
		if ( memberList.size() > 0 ) {
			switchViews(VIEW_MODE_NORMAL);
		} else {
			switchViews(VIEW_MODE_EMPTY);
		}
		// A new adapter replaces any earlier one on every refresh.
		mAdapter = new ContactAdapter(getApplicationContext(), memberList);
		ListView list = (ListView)findViewById(R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
	}


	private void startTalkRoomActivity() {
		Intent intent = new Intent(getApplicationContext(), TalkRoomActivity.class);
		// The group id doubles as the talk room id.
		intent.putExtra("room_id", mGroupId);
		startActivity(intent);
	}


	private void startUserPickerActivity() {
		// Ignored until a details response has loaded the group.
		if ( mGroup == null ) { return; }

		Set<String> memberSet = mGroup.getMemberIds();
		// Current members are passed as except_users for the picker.
		String[] exceptIds = memberSet.toArray(new String[0]);
		Intent intent = new Intent(getApplicationContext(), UserPickerActivity.class);
		intent.putExtra("except_users", exceptIds);
		intent.putExtra("title", getString(R.string.invite_members));
		startActivityForResult(intent, REQUEST_USER_PICKER);
	}


	private void dropOutGroup() {
		ApiCaller caller = new ApiCaller(Fc2Talk.account);
		caller.dropOutTalkRoom(REQUEST_DROP_OUT_GROUP, this, mGroupId);
		// The view stays in requesting mode until onCallFinished or onException changes it.
		switchViews(VIEW_MODE_REQUESTING);
	}


	// ------------------------------------------------------------------------
	class GroupParseTask extends AsyncTask<Response, Integer, Group> {

		/**
		 * Reuses the stored group for gId or creates one, applies the response fields, then
		 * upserts each member contact before saving the group. A JSONException yields null, but
		 * contacts written before the failure stay in the database.
		 */
		@Override
		protected Group doInBackground(Response... params) {
			Group ret = null;
			if ( params != null && params.length >= 1 ) {
				TalkDatabase db = Fc2Talk.talk;
				try {
					JSONObject groupObject = params[0].getResponseJson();
					String groupId = groupObject.getString("gId");
					ret = db.getGroupByGroupId(groupId);
					if ( ret == null ) {
						ret = new Group();
						ret.setGroupId(groupId);
					}
					ret.attachParams(groupObject);
					// メンバーを保存
					JSONArray members = groupObject.getJSONArray("members");
					JSONObject contactObject;
					Contact contact;
					for ( int j = 0, jl = members.length(); j < jl; j++ ) {
						contactObject = members.getJSONObject(j);
						String contactId = contactObject.getString("uId");
						contact = db.getContactByUserId(contactId);
						if ( contact == null ) { contact = new Contact(); }
						contact.attachParams(contactObject, 2);
						db.insertOrUpdate(contact);
					}
					db.insertGroup(ret);
				} catch (JSONException e) {
					e.printStackTrace();
					ret = null;
				}
			}
			return ret;
		}


		/**
		 * Ignores the result and rereads the database; if the group is not stored there, both
		 * calls return early and the views keep their current mode.
		 */
		@Override
		protected void onPostExecute(Group result) {
			showGroupDetails();
			createMemberAdapter();
		}
	}

}
