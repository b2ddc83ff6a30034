/*
 * Builds the group-invitation section from a snapshot of the non-rejected group invitations, taken
 * from the shared invitation database at construction. The title shows the count in parentheses
 * when it is nonzero, and the children and count come from the same snapshot.
 */
package us.fc2.talk.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;

public class MyGroupInvitationGroup implements AbstractGroup<ListableItem> {
	private List<ListableItem> mInvitationList;
	private Context mContext;

	public MyGroupInvitationGroup(Context context) {
		mContext = context;
		mInvitationList = new ArrayList<ListableItem>();
		// The query behind this call already leaves out rows with is_rejected = 1, so rejected
		// group invitations are not listed.
		List<GroupInvitation> list = Fc2Talk.invitation.getGroupInvitations();
		if (list != null) {
			for (GroupInvitation invitation : list) {
				mInvitationList.add(invitation);
			}
		}
	}

	@Override
	public int getId() {
		// Returns 2, the same value the friend-invitation section returns.
		return 2;
	}

	@Override
	public String getTitle() {
		String title = null;
		if (mContext != null) {
			// Four invitations give the localized label followed by " (4)", and none gives the
			// bare label. Without a context the title is null.
			StringBuilder sb = new StringBuilder(mContext.getString(R.string.group_invitation));
			int size = mInvitationList.size();
			if (mInvitationList != null && size > 0) {
				sb.append(" (").append(size).append(")");
			}
			title = sb.toString();
		}
		return title;
	}

	@Override
	public List<ListableItem> getChildList() {
		return mInvitationList;
	}

	@Override
	public int getChildCount() {
		return mInvitationList == null ? 0 : mInvitationList.size();
	}

	@Override
	public int getExpandStateKeyId() {
		return R.string.pref_key_contactlist_open_request_group;
	}
}
