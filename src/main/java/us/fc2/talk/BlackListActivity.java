/*
 * Shows one of three contact lists (blocked, hidden or rejected) and lets the user undo an entry
 * by tapping it and confirming. onCreate picks a ListStrategy from an intent integer, and the
 * activity forwards resume, item clicks and API replies to it. Blocked and rejected lists are
 * fetched through ApiCaller on every resume. The reply reaches onCallFinished, an AsyncTask parses
 * it, and createAdapter rebuilds the ListView. The hidden list is read from the local database
 * with no request. Strategies share mAdapter, mTempListPos and the parallel
 * mRejectList/mRequestIdList with the activity.
 */
package us.fc2.talk;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.TalkDatabase;
import us.fc2.talk.view.ContactAdapter;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;

public class BlackListActivity extends SherlockFragmentActivity implements RequestCallback, AdapterView.OnItemClickListener {

	/**
	 * Display states applied by switchViews: list only, list under a progress bar, or the
	 * empty-list text alone.
	 */
	private static final int VIEW_MODE_NORMAL = 0;
	private static final int VIEW_MODE_REQUESTING = 1;
	private static final int VIEW_MODE_EMPTY = 2;

	/**
	 * Request codes are handed to ApiCaller and come back in onCallFinished. Codes 1–2 are handled
	 * by BlockListStrategy and 3–4 by RejectListStrategy.
	 */
	private static final int REQUEST_GET_BLOCK_LIST = 1;
	private static final int REQUEST_UNBLOCK_CONTACT = 2;
	private static final int REQUEST_GET_DENIED_LIST = 3;
	private static final int REQUEST_ACCEPT_CONTACT = 4;

	public static final String EXTRA_LIST_TYPE = "list_type";
	public static final int LIST_TYPE_BLOCK = 0;
	public static final int LIST_TYPE_HIDDEN = 1;
	public static final int LIST_TYPE_REJECT = 2;

	private ApiCaller mApiCaller;

	private ProgressBar mProgressBar;
	private ListView mListView;
	private ContactAdapter mAdapter;

	/**
	 * Set when the user confirms a dialog and read when the server reply arrives, to find the
	 * contact again in mAdapter. A second confirm before the first reply overwrites it.
	 */
	private int mTempListPos = 0;
	/**
	 * Parallel lists: the request id at index i belongs to the contact at index i. They are
	 * replaced together after parsing and shrunk at the same index on accept.
	 */
	private List<Contact> mRejectList;
	private List<String> mRequestIdList;

	private ListStrategy mStrategy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i("# onCreate(Bundle)");

		setContentView(R.layout.common_list);

		ActionBar ab = getSupportActionBar();
		ab.setIcon(R.drawable.splash_logo_small);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		// A missing extra gives -1, and -1 or any other value matching neither the block nor the
		// hidden integer falls through to the reject list.
		int type = intent.getIntExtra(getString(R.string.extra_blacklist_type), -1);
		Logger.d("  type : " + type);

		Resources res = getResources();
		if (type == res.getInteger(R.integer.blacklist_type_block)) {
			ab.setTitle(R.string.pref_title_friend_block);
			mStrategy = new BlockListStrategy();
		} else if (type == res.getInteger(R.integer.blacklist_type_hidden)) {
			ab.setTitle(R.string.pref_title_friend_not_disp);
			mStrategy = new HiddenListStrategy();
		} else {
			ab.setTitle(R.string.pref_title_friend_reject);
			mStrategy = new RejectListStrategy();
		}

		mApiCaller = new ApiCaller(Fc2Talk.account);

		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d("# onResume()");

		// The hidden list is local and built at once, so no progress state is shown. The other
		// lists start a request and show progress until the callback. This runs on every resume,
		// so returning to the screen refetches.
		if (mStrategy instanceof HiddenListStrategy) {
			mStrategy.createAdapter();
		} else {
			mStrategy.doRequest();
			switchViews(VIEW_MODE_REQUESTING);
		}
		// On the first resume of a remote list mAdapter is still null, because createAdapter runs
		// only after the reply.
		if (mAdapter != null) {
			mAdapter.resumeLoading();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAdapter != null) {
			mAdapter.pauseLoading();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mStrategy.onItemClick(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onCallFinished(int requestCode, Response response) {
		Logger.d("+ onCallFinished()");

		// Only version-1 responses are checked here. A status other than "OK" is wrapped as
		// Fc2TalkException 1101 so it takes the same error path as a transport exception.
		if (response.getRequestVersion() == 1) {
			if (response.getException() != null) {
				onException(requestCode, response);
				return;
			}
			if (! response.getStatus().equals("OK")) {
				Fc2TalkException e = new Fc2TalkException(requestCode, "response status is not 'OK'",
						1101);
				response.setException(e);
				onException(requestCode, response);
				return;
			}
		}

		mStrategy.onRequestCallback(requestCode, response);
	}

	/**
	 * After the error dialog, createAdapter leaves the progress state. It shows the database's
	 * blocked contacts, the last parsed reject list, or the empty text.
	 */
	public void onException(int responseCode, Response response) {
		Exception e = response.getException();
		Logger.e(e.getMessage(), e);
		ErrorHandler.getInstance().showErrorDialog(this, e);

		mStrategy.createAdapter();
	}

	/**
	 * The requesting state keeps the old list visible under the progress bar. The empty text is
	 * only set in the empty state.
	 */
	private void switchViews(int mode) {
		TextView tv = (TextView) findViewById(R.id.empty);
		switch (mode) {
		case VIEW_MODE_NORMAL:
			mListView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			tv.setVisibility(View.INVISIBLE);
			break;
		case VIEW_MODE_REQUESTING:
			mListView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			tv.setVisibility(View.INVISIBLE);
			break;
		case VIEW_MODE_EMPTY:
			mListView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			tv.setVisibility(View.VISIBLE);
			tv.setText(R.string.info_list_empty);
			break;
		}
	}

	/**
	 * Per-list behaviour: how to load, how to react to replies, how to build the adapter and what
	 * a tap confirms.
	 */
	interface ListStrategy {
		public void doRequest();
		public void onRequestCallback(int requestCode, Response response);
		public void createAdapter();
		public void onItemClick(int position);
		public void showConfirmDialog(int listPos);
	}

	/**
	 * The server's blocked list is written into the local database by BlockListParser, and the
	 * adapter is always built from the database.
	 */
	class BlockListStrategy implements ListStrategy {

		public void doRequest() {
			Logger.d("+ doRequest");
			mApiCaller.getBlockedList(REQUEST_GET_BLOCK_LIST, BlackListActivity.this);
		}

		public void onRequestCallback(int requestCode, Response response) {
			Logger.d("+ onRequestCallback");
			if (null == response) {
				return;
			}
			switch (requestCode) {
			case REQUEST_GET_BLOCK_LIST:
				new BlockListParser().execute(response);
				break;
			case REQUEST_UNBLOCK_CONTACT:
				// Looks the contact up by the position saved at confirm time. This depends on
				// mAdapter not being rebuilt between the tap and the reply.
				Contact c = (Contact) mAdapter.getItem(mTempListPos);
				// The local flag is cleared only after the server succeeds. Rebuilding from the
				// database then drops the contact from the list.
				Fc2Talk.talk.setBlocked(c.getUserId(), false);
				createAdapter();
				break;
			}
		}

		public void createAdapter() {
			Logger.d("+ createAdapter");
			List<Contact> blockList = Fc2Talk.talk.getBlockedContacts(-1, -1);
			// When the list is empty, mAdapter and the ListView keep their previous adapter and
			// are only hidden.
			if (blockList.isEmpty()) {
				switchViews(VIEW_MODE_EMPTY);
			} else {
				mAdapter = new ContactAdapter(getApplicationContext(), blockList);
				mListView.setAdapter(mAdapter);
				switchViews(VIEW_MODE_NORMAL);
			}
		}

		public void onItemClick(int position) {
			Logger.d("+ onItemClick(" + position + ")");
			showConfirmDialog(position);
		}

		public void showConfirmDialog(final int listPos) {
			// No dialog is shown once the activity is finishing.
			if (BlackListActivity.this.isFinishing()) {
				return;
			}

			Logger.d("+ showConfirmDialog(" + listPos + ")");
			// The contact is read when the dialog opens so its name becomes the title. listPos is
			// captured for the Yes handler.
			final Contact c = (Contact) mAdapter.getItem(listPos);
			String title = c.getUserName();
			String message = getString(R.string.info_unblock_user);
			AlertDialogFragment adf =
					AlertDialogFragment.newInstance(title, message, android.R.drawable.ic_dialog_info);
			adf.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Logger.d("onClick() called");
					mTempListPos = listPos;
					Logger.i("taget id = " + c.getUserId());
					// Sends the unblock request with false and shows progress until onCallFinished
					// delivers REQUEST_UNBLOCK_CONTACT.
					mApiCaller.setBlockUser(REQUEST_UNBLOCK_CONTACT, BlackListActivity.this, c.getUserId(), false);
					switchViews(VIEW_MODE_REQUESTING);
				}});
			adf.setNegativeButton(R.string.no, null);
			adf.setOnPauseDismiss(true);
			adf.show(getSupportFragmentManager(), "tag");
		}

	}

	/**
	 * Works purely on local data and never calls the API, so replies are ignored and doRequest
	 * just builds the adapter.
	 */
	class HiddenListStrategy implements ListStrategy {

		public void doRequest() {
			createAdapter();
		}

		public void onRequestCallback(int requestCode, Response response) {
			// Nothing to do
		}

		public void createAdapter() {
			Logger.d("+ createAdapter");
			List<Contact> hiddenList = Fc2Talk.talk.getHiddenContacts(-1, -1);
			if (hiddenList.isEmpty()) {
				switchViews(VIEW_MODE_EMPTY);
			} else {
				mAdapter = new ContactAdapter(getApplicationContext(), hiddenList);
				mListView.setAdapter(mAdapter);
				switchViews(VIEW_MODE_NORMAL);
			}
		}

		public void onItemClick(int position) {
			showConfirmDialog(position);
		}

		public void showConfirmDialog(final int position) {
			if (BlackListActivity.this.isFinishing()) {
				return;
			}

			String title = getString(R.string.dlg_title_del_confirm);
			String message = getString(R.string.info_show_user);
			AlertDialogFragment adf =
					AlertDialogFragment.newInstance(title, message, android.R.drawable.ic_dialog_info);
			adf.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The contact is looked up when Yes is pressed, using the position captured
					// when the dialog opened.
					Contact c = (Contact) mAdapter.getItem(position);
					// Writes the inverse of the contact's current hidden flag, then rebuilds the
					// list from the database.
					Fc2Talk.talk.setHiddenFlag(c.getUserId(), !c.isHidden());
					createAdapter();
				}});
			adf.setNegativeButton(R.string.no, null);
			adf.setOnPauseDismiss(true);
			adf.show(getSupportFragmentManager(), "tag");
		}

	}

	/**
	 * Rejected contacts are kept only in memory, together with the invitation request ids.
	 * Accepting replies to that invitation by id.
	 */
	class RejectListStrategy implements ListStrategy {

		public void doRequest() {
			Logger.d("+ doRequest");
			mApiCaller.getRejectedList(REQUEST_GET_DENIED_LIST, BlackListActivity.this);
		}

		public void onRequestCallback(int requestCode, Response response) {
			Logger.d("+ onRequestCallback");
			if (null == response) {
				return;
			}

			switch (requestCode) {
			case REQUEST_GET_DENIED_LIST:
				new RejectListParser().execute(response);
				break;
			case REQUEST_ACCEPT_CONTACT:
				// After the server accepts, the contact is marked as a friend locally. The same
				// index is then removed from both lists to keep them aligned: accepting position 2
				// of 5 leaves 4 in each list.
				Contact c = (Contact) mAdapter.getItem(mTempListPos);
				Fc2Talk.talk.setFriend(c.getUserId(), true);
				mRejectList.remove(mTempListPos);
				mRequestIdList.remove(mTempListPos);
				createAdapter();
				break;
			}
		}

		public void createAdapter() {
			Logger.d("+ createAdapter");
			// mRejectList is null until a parse has finished. An error before that, through
			// onException, shows the empty text.
			if ((mRejectList != null) && (! mRejectList.isEmpty())) {
				mAdapter = new ContactAdapter(getApplicationContext(), mRejectList);
				mListView.setAdapter(mAdapter);
				switchViews(VIEW_MODE_NORMAL);
			} else {
				switchViews(VIEW_MODE_EMPTY);
			}
		}

		public void onItemClick(int position) {
			Logger.d("+ onItemClick(" + position + ") called");
			showConfirmDialog(position);
		}

		public void showConfirmDialog(final int listPos) {
			if (BlackListActivity.this.isFinishing()) {
				return;
			}
			String title = getString(R.string.dlg_title_del_confirm);
			String message = getString(R.string.info_assent_again);
			AlertDialogFragment adf =
					AlertDialogFragment.newInstance(title, message, android.R.drawable.ic_dialog_info);
			adf.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Logger.d("onClick() called");
					mTempListPos = listPos;
					// Replies to the invitation using the request id at the tapped index, which
					// matches the contact through the parallel lists.
					mApiCaller.replyFriendInvitation(REQUEST_ACCEPT_CONTACT, BlackListActivity.this,
							mRequestIdList.get(listPos), true);
					switchViews(VIEW_MODE_REQUESTING);
				}});
			adf.setNegativeButton(R.string.no, null);
			adf.setOnPauseDismiss(true);
			adf.show(getSupportFragmentManager(), "tag");
		}

	}

	/**
	 * In the background, each user in the response's "data" array either reuses the database
	 * contact with the same id or gets a new Contact. It is filled from the JSON, marked blocked,
	 * and all of them are saved in one batch. onPostExecute rebuilds the adapter whatever the
	 * result, so a failed parse still leaves the progress state.
	 */
	class BlockListParser extends AsyncTask<Response, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Response... params) {
			if ((null == params) || (params.length < 1)) {
				return false;
			}

			TalkDatabase db = Fc2Talk.talk;
			List<Contact> contacts = new ArrayList<Contact>();
			try {
				JSONArray array = params[0].getJsonArray("data");
				int count = array.length();
				for (int i = 0; i < count; i++) {
					JSONObject user = array.getJSONObject(i);
					String userId = user.getString("id");
					Contact c = db.getContactByUserId(userId);
					if (c == null) {
						c = new Contact();
					}
					c.attachParams(user, 1);
					c.setBlocked(true);
					contacts.add(c);
				}
				// Only reached after the whole array parsed. A JSON error on any element skips the
				// database write entirely.
				db.insertOrUpdateContacts(contacts);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mStrategy.createAdapter();
		}

	}

	/**
	 * Parses into the task's own lists off the UI thread and swaps them into the activity's lists
	 * on the UI thread.
	 */
	class RejectListParser extends AsyncTask<Response, Void, Boolean> {

		private List<Contact> mParsedRejectList;
		private List<String> mParsedRequestIdList;

		@Override
		protected Boolean doInBackground(Response... params) {
			if ((null == params) || (params.length < 1)) {
				return false;
			}
			// New lists are filled here and replace both lists in onPostExecute. A JSON error part
			// way through leaves them partly filled.
			mParsedRejectList = new ArrayList<Contact>();
			mParsedRequestIdList = new ArrayList<String>();
			try {
				JSONArray array = params[0].getJsonArray("data");
				// The lists are already allocated empty here, so a missing "data" array makes
				// onPostExecute install empty lists and show the empty text.
				if (array == null) {
					return false;
				}
				int count = array.length();
				for (int i = 0; i < count; i++) {
					JSONObject data = array.getJSONObject(i);
					Contact c = new Contact(data, 1);
					String requestId = data.getString("request_id");
					mParsedRejectList.add(c);
					mParsedRequestIdList.add(requestId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The parsed lists stay null only when doInBackground got no Response. In that case
			// the previous lists are kept.
			if (mParsedRejectList != null) {
				mRejectList = mParsedRejectList;
				mRequestIdList = mParsedRequestIdList;
			}
			mStrategy.createAdapter();
		}

	}

}
