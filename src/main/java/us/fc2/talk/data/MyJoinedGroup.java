/*
 * Builds the list section of groups the user has joined. The constructor copies the current group
 * list from Fc2Talk.talk once, and the title, child list and child count all read that copy, so
 * later changes to the source list are not reflected.
 */
package us.fc2.talk.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;

/**
 * 参加中グループ(自分の所属しているグループ)を扱うクラス
 */
public class MyJoinedGroup implements AbstractGroup<ListableItem>{

    private Context     mContext;
    private List<ListableItem> mJoinedGroupList;

    public MyJoinedGroup( Context context ) {
        mContext = context;
        mJoinedGroupList = new ArrayList<ListableItem>();
        // A null result from getTalkGroup leaves the list empty, so the title gets no count and
        // getChildCount returns 0.
        List<Group> groups = Fc2Talk.talk.getTalkGroup();
        if( groups != null ) {
            for ( Group g : groups ) {
                mJoinedGroupList.add(g);
            }
        }
    }

    @Override
    public int getId() {
        return 6;
    }

    @Override
    public String getTitle() {
        if( mContext != null ) {
            StringBuilder sb = new StringBuilder(mContext.getString(R.string.my_group));
            int size = mJoinedGroupList.size();
            // With three joined groups the title is the my_group string followed by " (3)"; with
            // none, the bare string is returned.
            if ( mJoinedGroupList != null && size > 0 ) {
                sb.append(" (").append(size).append(")");
            }
            return sb.toString();
        }
        return null;
    }

    @Override
    public List<ListableItem> getChildList() {
        return mJoinedGroupList;
    }

    @Override
    public int getChildCount() {
        return mJoinedGroupList == null ? 0 : mJoinedGroupList.size();
    }

    @Override
    public int getExpandStateKeyId() {
        return R.string.pref_key_contactlist_open_group;
    }

}
