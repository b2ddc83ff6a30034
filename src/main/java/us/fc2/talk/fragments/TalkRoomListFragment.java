/*
 * Lists the user's talk rooms from the local TalkDatabase through a cursor-backed TalkRoomAdapter.
 * The list is fetched again from the server on start, on reload and on each update broadcast.
 * Responses are checked in onCallFinished, and a list response is parsed off the main thread by
 * TalkRoomParseTask, which replaces the stored groups, updates member contacts and sets mLoaded.
 * updateAdapter then loads the cursor. A long press offers to open the room or to leave it after
 * confirmation. Leaving asks the server and at once deletes the local group and talk rows.
 * switchViews shows the list, the progress bar or the empty text.
 */
package us.fc2.talk.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.ApiCaller;
import us.fc2.talk.ErrorHandler;
import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.TalkRoomActivity;
import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.Group;
import us.fc2.talk.data.TalkDatabase;
import us.fc2.talk.view.TalkRoomAdapter;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;
import us.fc2.util.Reloadable;

public class TalkRoomListFragment extends SherlockFragment implements
	RequestCallback, Reloadable, AdapterView.OnItemClickListener {

	/** トークルーム一覧取得のリクエストコード */
	private static final int REQUEST_TALK_ROOM_LIST = 1;
	/** トークルーム退出のリクエストコード */
	private static final int REQUEST_DROP_OUT_TALK_ROOM = 3;
	/**
	 * Modes for switchViews: NORMAL shows the list, REQUESTING shows the list with the progress
	 * bar, and EMPTY shows only the empty text.
	 */
	private static final int VIEW_MODE_NORMAL = 0;
	private static final int VIEW_MODE_REQUESTING = 1;
	private static final int VIEW_MODE_EMPTY = 2;

	/**
	 * Stays false until a parse succeeds, and updateAdapter does nothing while it is false.
	 * onCreateView resets it for each new view.
	 */
	private boolean mLoaded = false;

	/** グループリストアダプタ */
	private TalkRoomAdapter mAdapter;

	/** APIを呼び出す */
	private ApiCaller mApiCaller;

	/** 選択されたグループ */
	private Group mSelectedGroup;

	/** 確認ダイアログのコンファーム結果 */
	private boolean mConfirm;

	private BroadcastReceiver mUpdateReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.common_list, null);
		ListView listView = (ListView) parent.findViewById(android.R.id.list);
		registerForContextMenu(listView);
		if (mAdapter != null) {
			// Detaches the cursor from the adapter of an earlier view before a new adapter
			// replaces it.
			mAdapter.changeCursor(null);
		}
		mAdapter = new TalkRoomAdapter(getActivity(), null);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		mLoaded = false;

		// Registered in onResume and unregistered in onPause, so broadcasts are handled only while
		// the fragment is resumed.
		mUpdateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				refreshList();
			}
		};

		return parent;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void reload() {
		refreshList();
	}

	private void refreshList() {
		// A new ApiCaller is made for each fetch. The delete flow in showConfirmDialog also uses
		// this field, so it depends on a refresh having run first.
		mApiCaller = new ApiCaller(Fc2Talk.account);
		mApiCaller.getTalkRoomList(REQUEST_TALK_ROOM_LIST, this);
		// The list stays visible under the progress bar while the request runs.
		switchViews(VIEW_MODE_REQUESTING);
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshList();

		// AutoTracker
		Tracker tracker = Fc2Talk.getTracker(Fc2Talk.TrackerName.APP_TRACKER);
		tracker.setScreenName(getClass().getCanonicalName());
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.resumeLoading();
		}
		// This only shows stored rooms once a parse has set mLoaded.
		updateAdapter();

		IntentFilter filter = new IntentFilter(getActivity().getPackageName()
				+ ".action.UPDATE");
		getActivity().registerReceiver(mUpdateReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAdapter != null) {
			mAdapter.pauseLoading();
		}
		getActivity().unregisterReceiver(mUpdateReceiver);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo adapterinfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Adapter items are group ids. The menu is shown only when the group is found locally, and
		// the group is kept for onContextItemSelected.
		String gid = mAdapter.getItem(adapterinfo.position);
		Group g = Fc2Talk.talk.getGroupByGroupId(gid);
		if (g != null) {
			mSelectedGroup = g;
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.talk_room_list_context, menu);
			menu.setHeaderTitle(mSelectedGroup.getTitle(getActivity()));
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (mSelectedGroup != null) {
			int itemId = item.getItemId();
			String id = mSelectedGroup.getGroupId();
			if (itemId == R.id.menu_talk) {
				startTalk(id);
			} else if (itemId == R.id.menu_delete) {
				showConfirmDialog(id);
			}
		}
		// The item is reported as handled even when no group was selected.
		return true;
	}

	@Override
	public void onCallFinished(int responseCode, Response response) {
		// A null response is turned into an exception with code 1101 and reported.
		if (response == null) {
			onException(new Fc2TalkException(responseCode,
					"response is 'null'", 1101));
		} else {
			Logger.d(response.toString());
			// Only version 1 responses are checked for an exception and an "OK" status, and other
			// versions go straight to dispatch.
			if (response.getRequestVersion() == 1) {
				if (response.getException() != null) {
					onException(responseCode, response);
					return;
				}
				if (!response.getStatus().equals("OK")) {
					response.setException(new Fc2TalkException(responseCode,
							"response status is not 'OK'",
							1101));
					onException(responseCode, response);
					return;
				}
			}
			Logger.d(response.toString());
			switch (responseCode) {
			case REQUEST_TALK_ROOM_LIST:
				TalkRoomParseTask task = new TalkRoomParseTask();
				task.execute(response);
				break;

			case REQUEST_DROP_OUT_TALK_ROOM:
				// After a room is left, the list is reloaded from the database, whose rows were
				// already deleted when Yes was confirmed.
				updateAdapter();

			default:
				break;
			}
		}
	}

	@Override
	public void onException(int responseCode, Response response) {
		onException(response.getException());
	}

	public void onException(Exception ex) {
		// The empty view is shown first, and the error dialog only appears while the fragment is
		// attached.
		switchViews(VIEW_MODE_EMPTY);
		if (getActivity() != null) {
			ErrorHandler handler = ErrorHandler.getInstance();
			handler.showErrorDialog(this, ex);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// The clicked item is the group id used as the room id.
		startTalk(mAdapter.getItem(pos));
	}

	private void startTalk(String groupId) {
		Intent intent = new Intent(getActivity(), TalkRoomActivity.class);
		intent.putExtra("room_id", groupId);
		startActivity(intent);
	}

	private void switchViews(int mode) {
		// getView is null before onCreateView and after the view is destroyed, and then only a log
		// is written.
		View parent = getView();
		if (parent == null) {
			Logger.e("  parent is null");
		} else {
			TextView empty = (TextView) parent.findViewById(R.id.empty);
			View progress = parent.findViewById(R.id.progress_bar);
			View list = parent.findViewById(android.R.id.list);
			switch (mode) {
			case VIEW_MODE_NORMAL:
				list.setVisibility(View.VISIBLE);
				progress.setVisibility(View.INVISIBLE);
				empty.setVisibility(View.INVISIBLE);
				break;
			case VIEW_MODE_REQUESTING:
				list.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
				empty.setVisibility(View.INVISIBLE);
				break;
			case VIEW_MODE_EMPTY:
				list.setVisibility(View.INVISIBLE);
				progress.setVisibility(View.INVISIBLE);
				empty.setVisibility(View.VISIBLE);
				empty.setText(R.string.info_list_empty);
				break;
			}
		}
	}

	// ---------------------------------------------------------
	// 確認ダイアログ
	// ---------------------------------------------------------
	private void showConfirmDialog(final String groupId) {
		if (groupId != null) {
			Group g = Fc2Talk.talk.getGroupByGroupId(groupId);
			if (g != null) {
				String title = g.getTitle(getActivity());
				String msg = getString(R.string.warn_delete_talk_room);
				// Reset before each dialog so that closing without Yes leaves the room in place.
				mConfirm = false;
				AlertDialogFragment adf = AlertDialogFragment.newInstance(title,
						msg, android.R.drawable.ic_dialog_alert);
				adf.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mConfirm = true;
							}
						});
				adf.setDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (mConfirm) {
							// The local rows are deleted right away without waiting for the
							// server, and the server response then triggers updateAdapter.
							switchViews(VIEW_MODE_REQUESTING);
							mApiCaller.dropOutTalkRoom(
									REQUEST_DROP_OUT_TALK_ROOM,
									TalkRoomListFragment.this, groupId);
							// Group, Talkのルーム情報をローカルから消す
							int delete = 0;
							delete = Fc2Talk.talk.deleteGroups("group_id = ?",
									new String[] { groupId });
							Logger.d("  delete group : " + delete);
							delete = Fc2Talk.talk.deleteTalk("group_id = ?",
									new String[] { groupId });
							Logger.d("  delete talk : " + delete);
						}
					}
				});
				adf.setNegativeButton(R.string.no, null);
				// Pauseでダイアログが閉じる
				adf.setOnPauseDismiss(true);
				adf.show(getFragmentManager(), "delete");
			}
		}
	}

	private void updateAdapter() {
		if (mLoaded) {
			TalkDatabase db = Fc2Talk.talk;
			// A fresh cursor of all groups is loaded, and the view then switches to EMPTY or
			// NORMAL depending on its rows.
			mAdapter.changeCursor(db.getAllGroupCursor());
			if (mAdapter.isEmpty()) {
				switchViews(VIEW_MODE_EMPTY);
			} else {
				switchViews(VIEW_MODE_NORMAL);
			}
		}
	}

	class TalkRoomParseTask extends AsyncTask<Response, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Response... params) {
			// A call without a response is treated as a failed parse.
			if (params == null || params.length < 1) {
				return false;
			}

			// Used to leave the current user out of the saved contacts.
			String myId = Fc2Talk.account.getUserId();
			TalkDatabase db = Fc2Talk.talk;
			List<Group> groups = new ArrayList<Group>();
			try {
				JSONArray array = params[0].getJsonArray("groups");
				if (array == null) {
					return false;
				} else {
					// All stored groups are removed first, so rooms missing from the response
					// disappear, while contacts are only inserted or updated, never removed.
					db.deleteGroups(null, null);
					int arrayLength = array.length();
					List<Contact> contacts = new ArrayList<Contact>();
					for (int i = 0; i < arrayLength; i++) {
						JSONObject obj = array.getJSONObject(i);
						Group g = new Group();
						g.attachParams(obj);
						groups.add(g);

						// getJSONArray and getString throw when members or uId is missing, which
						// fails the whole parse.
						JSONArray mArray = obj.getJSONArray("members");
						int length = mArray.length();
						for (int j = 0; j < length; j++) {
							JSONObject mObj = mArray.getJSONObject(j);
							String uid = mObj.getString("uId");
							// 自分以外のメンバーを連絡先として保存する
							if (uid != null && !uid.equals(myId)) {
								// An existing contact is updated from the member JSON, and
								// otherwise a new one is built from it.
								Contact c = db.getContactByUserId(uid);
								if (c == null) {
									c = new Contact(mObj, 2);
								} else {

									c.attachParams(mObj, 2);
								}
								contacts.add(c);
							}
						}
					}
					db.insertGroups(groups);
					db.insertOrUpdateContacts(contacts);
					// Set on the background thread before onPostExecute runs updateAdapter on the
					// main thread.
					mLoaded = true;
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
			// A false result is reported as a JSON parse error, which shows the empty view and an
			// error dialog.
			if (result) {
				updateAdapter();
			} else {
				onException(new JSONException("JSON Parse Error"));
			}
		}

	}
}
