/*
 * Builds the list section for the user's friends. At construction it copies the friend contacts
 * from the app-wide store, leaving out blocked ones, and then serves that snapshot as the
 * section's children and count. The title adds the count when it is nonzero. Later changes to
 * contacts are not seen until a new instance is made.
 */
package us.fc2.talk.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.util.Logger;

public class MyFriendGroup implements AbstractGroup<ListableItem> {
	private List<ListableItem> mFriendList;
	private Context mContext;

	public MyFriendGroup(Context context) {
		Logger.d("+ MyFriendGroup(Context)");
		mContext = context;
		mFriendList = new ArrayList<ListableItem>();
		List<Contact> list = Fc2Talk.talk.getFriendContacts();
		if (list == null) {
			// A null result from the store is treated as no friends, so the section is empty
			// rather than failing.
			list = new ArrayList<Contact>();
		}
		for (Contact c : list) {
			if (!c.isBlocked()) {
				mFriendList.add(c);
			}
		}
	}

	@Override
	public int getId() {
		return 1;
	}

	@Override
	public String getTitle() {
		String title = null;
		if (mContext != null) {
			// Three unblocked friends give the localized label followed by " (3)", and zero
			// friends give the bare label. Without a context the title is null.
			StringBuilder sb = new StringBuilder(mContext.getString(R.string.my_friends));
			int size = mFriendList.size();
			if (mFriendList != null && size > 0) {
				sb.append(" (").append(size).append(")");
			}
			title = sb.toString();
		}
		return title;
	}

	@Override
	public List<ListableItem> getChildList() {
		Logger.d("+ getChildList()");
		return mFriendList;
	}

	@Override
	public int getChildCount() {
		return mFriendList == null ? 0 : mFriendList.size();
	}

	@Override
	public int getExpandStateKeyId() {
		return R.string.pref_key_contactlist_open_friend;
	}
}
