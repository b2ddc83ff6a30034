/*
 * Shows the user's contacts as an expandable list built from four server lists: friends, joined
 * groups, friend invitations and group invitations. reload() cancels and re-issues one request per
 * list, and onCallFinished hands each successful response to a parse task that rewrites the local
 * database off the main thread. Each parse task then sets that list's bit in mCompleteFlag, and
 * also in mHasDataFlag when the list was non-empty. createAdapter rebuilds the list only once all
 * four completion bits are set, and reapplies each section's stored expand state. Long-press and
 * tap actions start talk rooms, friend requests, blocks, dialogs or activities, and closing an
 * approval dialog refetches the affected pair of lists.
 */
package us.fc2.talk.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.AddFriendsActivity;
import us.fc2.talk.ApiCaller;
import us.fc2.talk.ErrorHandler;
import us.fc2.talk.Fc2Talk;
import us.fc2.talk.GroupDetailActivity;
import us.fc2.talk.NotificationCreator;
import us.fc2.talk.R;
import us.fc2.talk.TalkRoomActivity;
import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.Request;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.AbstractGroup;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.FriendInvitation;
import us.fc2.talk.data.Group;
import us.fc2.talk.data.GroupInvitation;
import us.fc2.talk.data.InvitationDatabase;
import us.fc2.talk.data.ListableItem;
import us.fc2.talk.data.MyFriendGroup;
import us.fc2.talk.data.MyFriendInvitationGroup;
import us.fc2.talk.data.MyGroupInvitationGroup;
import us.fc2.talk.data.MyJoinedGroup;
import us.fc2.talk.data.MyProfileGroup;
import us.fc2.talk.data.TalkDatabase;
import us.fc2.talk.view.ContactExpandableListAdapter;
import us.fc2.talk.view.DialogDismissedListener;
import us.fc2.util.Logger;
import us.fc2.util.Reloadable;

/**
 * 連絡先リスト表示用のフラグメントです。
 * 
 * このフラグメントクラスのメソッドは全てメインスレッド上で実行してください。
 */
public class ContactsListFragment extends SherlockFragment implements Reloadable, RequestCallback, ExpandableListView.OnChildClickListener, DialogDismissedListener {
	/**
	 * Cached by newInstance, so every call after the first returns this same fragment.
	 */
	private static ContactsListFragment sFragment;
	/**
	 * Pending request per request code, kept so reload() can cancel one still running; an entry is
	 * set to null once its answer or error arrives.
	 */
	private SparseArray<Request> mRequestMap = new SparseArray<Request>();
	/**
	 * Bits of the lists whose handling has finished in this cycle, whether it succeeded or failed;
	 * createAdapter waits until all four ADAPTER_CHECK bits are present.
	 */
	private int mCompleteFlag = 0;
	/**
	 * Bits of the lists that returned at least one entry; createAdapter uses them to decide which
	 * sections appear.
	 */
	private int mHasDataFlag = 0;
	/**
	 * Counts reloads; a parse task started before the latest reload leaves both flag sets alone.
	 */
	private int mReloadCount = 0;
	/**
	 * Lets only the first error after a reload or a user action open a dialog; onException clears
	 * it, so a burst of failing requests shows a single dialog.
	 */
	private boolean mNeedShowError = true;
	private BroadcastReceiver mUpdateReceiver;
	private ContactExpandableListAdapter mExpandableAdapter;

	private static final String TAG_DIALOG = "dialog";

	/**
	 * Each list flag is a distinct single bit and also serves as that list's request code, so
	 * onCallFinished can OR a requestCode straight into the masks, e.g. FLAG_FRIENDS | FLAG_GROUP
	 * = 0x0A.
	 */
	private static final int FLAG_FRIENDS = 0x0002;
	private static final int FLAG_GROUP = 0x0008;
	private static final int FLAG_FRIEND_INVITATION = 0x0004;
	private static final int FLAG_GROUP_INVITATION = 0x0010;

	private ListableItem mSelectedItem;
	private ApiCaller mApiCaller;
	
	/**
	 * These action codes use bits outside ADAPTER_CHECK, so OR-ing one into mCompleteFlag on error
	 * never counts as a finished list.
	 */
	private static final int REQUEST_BLOCK_USER = 0x2000;
	private static final int REQUEST_CREATE_TALK_ROOM = 0x4000;
	private static final int REQUEST_SEND_REQUEST = 0x8000;
	
	/**
	 * 0x02 | 0x08 | 0x04 | 0x10 = 0x1E: every list must be finished before the adapter is built.
	 */
	private static final int ADAPTER_CHECK = FLAG_FRIENDS | FLAG_GROUP | FLAG_FRIEND_INVITATION | FLAG_GROUP_INVITATION;
	
	public static ContactsListFragment newInstance() {
		if (sFragment == null) {
			sFragment = new ContactsListFragment();
		}
		return sFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("+ onCreate(Bundle)");
		
		// Reloads on the package's ".action.REQUEST" broadcast; it is registered only between
		// onResume and onPause.
		mUpdateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				ContactsListFragment.this.reload();
				// hide the invitation notifications
				NotificationCreator.hideNotification(ContactsListFragment.this.getActivity(), 11);
				NotificationCreator.hideNotification(ContactsListFragment.this.getActivity(), 10);
			}
			
		};
	}

	/**
	 * Zeroes both masks and bumps mReloadCount so parse tasks from earlier cycles drop their
	 * results. It saves the expand state while the old adapter still exists, re-arms the error
	 * dialog, and requests all four lists behind the progress bar.
	 */
	@Override
	public void reload() {
		mCompleteFlag = 0;
		mHasDataFlag = 0;
		mReloadCount++;
		storeListExpandState();
		mNeedShowError = true;
		
		final int [] requestTypes = {FLAG_FRIENDS, FLAG_GROUP, FLAG_FRIEND_INVITATION, FLAG_GROUP_INVITATION};
		for (int requestType : requestTypes) {
			requestListElement(requestType);
		}
		showRequestingViews(true);
	}

	/**
	 * Cancels any request still pending for this key, so each list has at most one request in
	 * flight per cycle. The key is passed as the request code so onCallFinished can tell the
	 * answers apart; an unknown key issues nothing and stores nothing.
	 */
	private void requestListElement(int requestKey) {
		Request req = mRequestMap.get(requestKey);
		if (req != null) {
			req.cancel();
			mRequestMap.put(requestKey, null);
		}
		
		Request request = null;
		
		switch(requestKey) {
		case FLAG_FRIENDS:
			request = mApiCaller.getFriendList(requestKey, this);
			break;
		case FLAG_FRIEND_INVITATION:
			request = mApiCaller.getFriendInvitationList(requestKey, this);
			break;
		case FLAG_GROUP:
			request = mApiCaller.getGroupList(requestKey, this);
			break;
		case FLAG_GROUP_INVITATION:
			request = mApiCaller.getGroupInvitationList(requestKey, this);
			break;
		}
		
		if (request != null) {
			mRequestMap.put(requestKey, request);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		reload();
		
		Tracker tracker = Fc2Talk.getTracker(Fc2Talk.TrackerName.APP_TRACKER);
		tracker.setScreenName(getClass().getCanonicalName());
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onResume() {
		super.onResume();
		// hide the invitation notifications
		NotificationCreator.hideNotification(getActivity(), 11);
		NotificationCreator.hideNotification(getActivity(), 10);
		
		IntentFilter filter = new IntentFilter(getActivity().getPackageName() + ".action.REQUEST");
		getActivity().registerReceiver(mUpdateReceiver, filter);
		if (mExpandableAdapter != null) {
			mExpandableAdapter.resumeLoading();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Balances the registerReceiver in onResume; the expand state is saved here too so it
		// survives until the next rebuild.
		getActivity().unregisterReceiver(mUpdateReceiver);
		storeListExpandState();
		if (mExpandableAdapter != null) {
			mExpandableAdapter.pauseLoading();
		}
	}
	
	/**
	 * Copies each section's current expanded or collapsed state from the list view into the
	 * adapter; createAdapter later reads it back through isGroupExpand. It does nothing before the
	 * first adapter exists.
	 */
	private void storeListExpandState() {
		if (mExpandableAdapter != null) {
			final ExpandableListView listView = (ExpandableListView)getView().findViewById(R.id.expandable_list);
			final int count = mExpandableAdapter.getGroupCount();
			for (int i=0; i<count; i++) {
				mExpandableAdapter.storeGroupExpandState(i, listView.isGroupExpanded(i));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d("+ onCreateView(LayoutInflater, ViewGroup, Bundle)");
		View parent = inflater.inflate(R.layout.common_expandable_list, null);
		// Long-pressing a row now goes through onCreateContextMenu.
		registerForContextMenu(parent.findViewById(R.id.expandable_list));
		mApiCaller = new ApiCaller(Fc2Talk.account);
		
		setHasOptionsMenu(true);
		return parent;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The add-friend item opens AddFriendsActivity, yet still falls through to super for the
		// return value.
		if (item.getItemId() == R.id.menu_add_friend) {
			startAddFriendsActivity();
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Logger.d("onCreateContextMenu() called");
		final ExpandableListView.ExpandableListContextMenuInfo expandableInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		final ExpandableListView listView = (ExpandableListView)v;
		final int groupPosition = ExpandableListView.getPackedPositionGroup(expandableInfo.packedPosition);
		final int childPosition = ExpandableListView.getPackedPositionChild(expandableInfo.packedPosition);
		
		if (childPosition >= 0) {
			long groupId = mExpandableAdapter.getGroupId(groupPosition);
			android.view.MenuInflater inflater = getActivity().getMenuInflater();
			// friends group
			if (groupId == 1L) {
				inflater.inflate(R.menu.contact_list_context, menu);
				menu.findItem(R.id.menu_friend_request).setVisible(false);
			}
			// Reset first so a child that is not a ListableItem leaves no stale selection from an
			// earlier long-press.
			mSelectedItem = null;
			
			final Object o = listView.getExpandableListAdapter().getChild(groupPosition, childPosition);
			if (o instanceof ListableItem) {
				mSelectedItem = (ListableItem)o;
			}
			
			if (mSelectedItem != null) {
				menu.setHeaderTitle(mSelectedItem.getTitle(getActivity()));
			}
			
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		Logger.d("onContextItemSelected(" + item.toString() + ") called");
		final int itemId = item.getItemId();

		Contact c = null;

		// 11: contact item
		if (mSelectedItem != null && mSelectedItem.getType() == 11) {
			c = (Contact)mSelectedItem;
		}
		
		mNeedShowError = true;

		if (c != null) {
			if (itemId == R.id.menu_talk) {
				mApiCaller.createTalkRoom(REQUEST_CREATE_TALK_ROOM, this, c.getUserId(), false);
				showRequestingViews(true);
			} else if (itemId == R.id.menu_friend_request) {
				mApiCaller.sendFriendRequest(REQUEST_SEND_REQUEST, this, c.getUserId());
				showRequestingViews(true);
			} else if (itemId == R.id.menu_block) {
				mApiCaller.setBlockUser(REQUEST_BLOCK_USER, this, c.getUserId(), true);
				showRequestingViews(true);
				// The local blocked flag is set immediately, without waiting for the server's
				// answer.
				Fc2Talk.talk.setBlocked(c.getUserId(), true);
			} else if (itemId == R.id.menu_hidden) {
				// Hiding is local only; the rebuild shows the change right away, but only if all
				// four lists have finished.
				Fc2Talk.talk.setHiddenFlag(c.getUserId(), true);
				createAdapter();
			}
		}
		
		return true;
	}

	@Override
	public void onCallFinished(int requestCode, Response response) {
		Logger.d("[" + requestCode + "] response : " + response.toString());
		mRequestMap.put(requestCode, null);
		
		if (requestCode == REQUEST_CREATE_TALK_ROOM) {
			if (response != null && response.getException() == null) {
				Group group = new Group(response.getResponseJson());
				TalkDatabase db = Fc2Talk.talk;
				db.insertGroup(group);
				
				Intent intent = new Intent(getActivity(), TalkRoomActivity.class);
				intent.putExtra("room_id", group.getGroupId());
				startActivity(intent);
			} else {
				onException(requestCode, response);
			}
		} else if (response != null && response.getStatus().equals("OK")) {
			switch(requestCode) {
			case FLAG_FRIENDS:
				new FriendsParseTask().execute(response);
				break;
			case FLAG_FRIEND_INVITATION:
				new FriendInvitationParseTask().execute(response);
				break;
			case FLAG_GROUP:
				new GroupParseTask().execute(response);
				break;
			case FLAG_GROUP_INVITATION:
				new GroupInvitationParseTask().execute(response);
				break;
			case REQUEST_SEND_REQUEST:
			case REQUEST_BLOCK_USER:
				showRequestingViews(false);
				createAdapter();
				break;
			}
		} else {
			// Counts the failed list as finished, so a later createAdapter call from another list
			// can still build the adapter without it.
			onException(new Fc2TalkException(requestCode, "  illegal response", 1101));
			mCompleteFlag |= requestCode;
		}
	}

	@Override
	public void onException(int responseCode, Response response) {
		mRequestMap.put(responseCode, null);
		onException(response.getException());
		mCompleteFlag |= responseCode;
		createAdapter();
	}

	public void onException(Exception e) {
		// Always hides the progress bar. It shows a dialog only while attached to an activity and
		// only for the first error since mNeedShowError was last set.
		e.printStackTrace();
		showRequestingViews(false);
		if (getActivity() != null && mNeedShowError) {
			ErrorHandler.getInstance().showErrorDialog(this, e);
		}
		mNeedShowError = false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Logger.d("+ onChildClick(ExpandableListView, View, int, int, long)");
		
		ExpandableListAdapter adapter = parent.getExpandableListAdapter();
		if (adapter instanceof ContactExpandableListAdapter) {
			ContactExpandableListAdapter parentAdapter = (ContactExpandableListAdapter)adapter;
			final long groupType = parentAdapter.getGroupId(groupPosition);
			ListableItem item = (ListableItem)parentAdapter.getChild(groupPosition, childPosition);
			int type = item.getType();
			UserDataDialogFragment uddf = null;
			
			switch(type) {
				// contact
				case 11:
					Contact contact = (Contact)item;
					
					uddf = null;
					
					// 4: my profile group, 1: friends group
					if (groupType == 4L) {
						uddf = UserDataDialogFragment.newInstance();
					} else if (groupType == 1L) {
						uddf = UserDataDialogFragment.newInstance(contact.getUserId(), 0);
					}

					if (uddf != null) {
						openDialog(uddf);
					}
					break;
				// group
				case 10:
					final String groupId = ((Group)item).getGroupId();
					startGroupDetailActivity(groupId);
					break;
				// friend invitation
				case 12:
					FriendInvitation fi = (FriendInvitation)item;
					AskForApprovalDialogFragment friend = AskForApprovalDialogFragment.newInstance(fi.getRequestId(), 1);
					if (friend != null) {
						friend.setDialogDismissedListener(this);
						openDialog(friend);
					}
					break;
				// group invitation
				case 13:
					GroupInvitation gi = (GroupInvitation)item;
					AskForApprovalDialogFragment group = AskForApprovalDialogFragment.newInstance(gi.getRequestId(), 0);
					if (group != null) {
						group.setDialogDismissedListener(this);
						openDialog(group);
					}
					break;
			}
		}

		return true;
	}
	
	private void openDialog(SherlockDialogFragment dlg) {
		// Dismisses any dialog already under TAG_DIALOG so at most one is shown.
		// commitAllowingStateLoss lets the commit go through even after the activity has saved its
		// state.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		SherlockDialogFragment prev = (SherlockDialogFragment) fm.findFragmentByTag(TAG_DIALOG);
		if (prev != null) {
			prev.dismiss();
		}
		ft.addToBackStack(null);
		ft.add(dlg, TAG_DIALOG);
		ft.commitAllowingStateLoss();
	}
	
	private void startGroupDetailActivity(String groupId) {
		Intent intent = new Intent(getActivity(), GroupDetailActivity.class);
		intent.putExtra("group_id", groupId);
		startActivity(intent);
	}
	
	private void startAddFriendsActivity() {
		Intent intent = new Intent(getActivity(), AddFriendsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Swaps the list and the progress bar; INVISIBLE keeps the list's layout space. It is a no-op
	 * once the view is gone.
	 */
	private void showRequestingViews(boolean isRequesting) {
		final View parent = getView();
		if (parent != null) {
			final View list = parent.findViewById(R.id.expandable_list);
			final View progress = parent.findViewById(R.id.progress_bar);
	
			if (isRequesting) {
				list.setVisibility(View.INVISIBLE);
				progress.setVisibility(View.VISIBLE);
			} else {
				list.setVisibility(View.VISIBLE);
				progress.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void createAdapter() {
		// Returns early when there is no view or until every ADAPTER_CHECK bit is set. Sections
		// are ordered friend invitations, group invitations, own profile (always present),
		// friends, joined groups, and a section is left out when its list was empty. For example,
		// mHasDataFlag = 0x0A yields profile, friends and joined groups.
		final View parent = getView();
		if (parent == null) {
			return;
		}
		
		if ((mCompleteFlag & ADAPTER_CHECK) == ADAPTER_CHECK) {
			final Context context = getActivity();
			List<AbstractGroup<ListableItem>> groupList = new ArrayList<AbstractGroup<ListableItem>>();
			
			if ((mHasDataFlag & FLAG_FRIEND_INVITATION) == FLAG_FRIEND_INVITATION) {
				groupList.add(new MyFriendInvitationGroup(context));
			}
			if ((mHasDataFlag & FLAG_GROUP_INVITATION) == FLAG_GROUP_INVITATION) {
				groupList.add(new MyGroupInvitationGroup(context));
			}
			
			groupList.add(new MyProfileGroup(context));
			
			if ((mHasDataFlag & FLAG_FRIENDS) == FLAG_FRIENDS) {
				groupList.add(new MyFriendGroup(context));
			}
			
			if ((mHasDataFlag & FLAG_GROUP) == FLAG_GROUP) {
				groupList.add(new MyJoinedGroup(context));
			}

			if (mExpandableAdapter != null) {
				// Stops the old adapter's loading before it is replaced.
				mExpandableAdapter.pauseLoading();
			}

			mExpandableAdapter = new ContactExpandableListAdapter(getActivity(), groupList);
			
			final ExpandableListView listView = (ExpandableListView)getView().findViewById(R.id.expandable_list);
			listView.setAdapter(mExpandableAdapter);
			listView.setOnChildClickListener(this);
			listView.setItemsCanFocus(true);
			
				
			// Reapplies each section's stored state to the freshly attached adapter.
			final int count = mExpandableAdapter.getGroupCount();
			for (int i=0; i<count; i++) {
				if (mExpandableAdapter.isGroupExpand(i)) {
					listView.expandGroup(i);
				} else {
					listView.collapseGroup(i);
				}
			}
			
			showRequestingViews(false);
		}
	}

	@Override
	public void dialogGotDismissed(byte type, boolean isAccepted) {
		storeListExpandState();
		mNeedShowError = true;
		// 1: friend, 2: group
		if (type == 1) {
			mApiCaller.getFriendList(FLAG_FRIENDS, this);
			mApiCaller.getFriendInvitationList(FLAG_FRIEND_INVITATION, this);
		} else if (type == 2) {
			mApiCaller.getGroupList(FLAG_GROUP, this);
			mApiCaller.getGroupInvitationList(FLAG_GROUP_INVITATION, this);
		}
		showRequestingViews(true);
	}

	/**
	 * Replaces all stored group invitations with the response's "data" array off the main thread.
	 * onPostExecute then updates the masks on the main thread.
	 */
	class GroupInvitationParseTask extends AsyncTask<Response, Integer, Boolean> {
		/**
		 * Reload count when the task was created on the main thread; it is compared in
		 * onPostExecute to drop results from an older cycle.
		 */
		private final int mCycle = mReloadCount;
		private boolean mHasData;

		@Override
		protected Boolean doInBackground(Response... params) {
			if (params == null || params.length == 0) {
				return false;
			}

			JSONArray array = params[0].getJsonArray("data");
			final int length = array.length();

			try {
				InvitationDatabase db = Fc2Talk.invitation;
				// Clearing first ensures invitations absent from the response disappear from the
				// database.
				db.deleteAllGroupInvitations();

				for (int i=0; i<length; i++) {
					GroupInvitation gi = new GroupInvitation(array.getJSONObject(i));
					synchronized (db) {
						db.insertOrUpdate(gi);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			mHasData = length > 0;
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mCycle != mReloadCount) {
				return;
			}
			if (mHasData) {
				mHasDataFlag |= FLAG_GROUP_INVITATION;
			} else {
				// The bit is cleared explicitly because a refresh from dialogGotDismissed does not
				// reset mHasDataFlag.
				mHasDataFlag &= ~FLAG_GROUP_INVITATION;
			}
			mCompleteFlag |= FLAG_GROUP_INVITATION;
			createAdapter();
		}
		
	}

	/**
	 * Works like GroupInvitationParseTask, but for friend invitations and FLAG_FRIEND_INVITATION.
	 */
	class FriendInvitationParseTask extends AsyncTask<Response, Integer, Boolean> {
		private final int mCycle = mReloadCount;
		private boolean mHasData;

		@Override
		protected Boolean doInBackground(Response... params) {
			if (params == null || params.length == 0) {
				return false;
			}

			JSONArray array = params[0].getJsonArray("data");
			final int length = array.length();

			try {
				InvitationDatabase db = Fc2Talk.invitation;
				db.deleteAllFriendInvitations();

				for (int i=0; i<length; i++) {
					FriendInvitation fi = new FriendInvitation(array.getJSONObject(i));
					synchronized (db) {
						db.insertOrUpdate(fi);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			mHasData = length > 0;
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mCycle != mReloadCount) {
				return;
			}
			if (mHasData) {
				mHasDataFlag |= FLAG_FRIEND_INVITATION;
			} else {
				mHasDataFlag &= ~FLAG_FRIEND_INVITATION;
			}
			mCompleteFlag |= FLAG_FRIEND_INVITATION;
			createAdapter();
		}
	}

	/**
	 * Builds one Group per "data" entry, reusing the stored record with the same group_id when
	 * there is one and marking each as not a talk room. It then replaces every stored group with
	 * the list. A JSON error returns false before anything is deleted.
	 */
	class GroupParseTask extends AsyncTask<Response, Integer, Boolean> {
		private final int mCycle = mReloadCount;
		private boolean mHasData;

		@Override
		protected Boolean doInBackground(Response... params) {
			if (params == null || params.length == 0) {
				return false;
			}

			final TalkDatabase db = Fc2Talk.talk;

			try {
				final JSONArray array = params[0].getJsonArray("data");
				final List<Group> list = new ArrayList<Group>();
				final int length = array.length();

				for (int i=0; i<length; i++) {
					final JSONObject o = array.getJSONObject(i);
					final String groupId = o.getString("group_id");
					Group gr = db.getGroupByGroupId(groupId);

					if (gr == null) {
						gr = new Group();
					}
					
					gr.attachParams(o, true);
					gr.setTalkRoom(false);
					list.add(gr);
				}

				// Deletion happens only after the whole array has parsed, so a parse failure
				// leaves the stored groups intact.
				db.deleteGroups(null, null);
				db.insertGroups(list);
				mHasData = length > 0;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mCycle != mReloadCount) {
				return;
			}
			// Only ever sets the bit; it is cleared by reload().
			if (mHasData) {
				mHasDataFlag |= FLAG_GROUP;
			}
			mCompleteFlag |= FLAG_GROUP;
			createAdapter();
		}
	}

	/**
	 * Clears the friend mark on every stored contact, then marks each contact in the response as a
	 * friend. An existing record with the same "id" is updated, otherwise a new one is made.
	 * Contacts missing from the response therefore end up as non-friends.
	 */
	class FriendsParseTask extends AsyncTask<Response, Integer, Boolean> {
		private final int mCycle = mReloadCount;
		private boolean mHasData;

		@Override
		protected Boolean doInBackground(Response... params) {
			if (params == null || params.length == 0) {
				return false;
			}

			final TalkDatabase db = Fc2Talk.talk;
			db.unsetAllFriends();

			try {
				final JSONArray array = params[0].getJsonArray("data");
				final List<Contact> list = new ArrayList<Contact>();
				final int length = array.length();
				for (int i=0; i<length; i++) {
					final JSONObject o = array.getJSONObject(i);
					final String userId = o.getString("id");
					Contact contact = db.getContactByUserId(userId);

					if (contact == null) {
						contact = new Contact(o, 1);
					} else {
						contact.attachParams(o, 1);
					}

					contact.setFriend(true);
					list.add(contact);
				}

				// Set before the database write, from the array length.
				mHasData = length > 0;
				db.insertOrUpdateContacts(list);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// super.onPostExecute is called on both paths; a result from an older reload cycle
			// changes nothing.
			if (mCycle != mReloadCount) {
				super.onPostExecute(result);
				return;
			}
			if (mHasData) {
				mHasDataFlag |= FLAG_FRIENDS;
			}
			mCompleteFlag |= FLAG_FRIENDS;
			createAdapter();
			super.onPostExecute(result);
		}
	}
}
