/*
 * Shows the user's own contact as a list section with exactly one entry, built once in the
 * constructor from Fc2Talk.account through Contact.fromAccount.
 */
package us.fc2.talk.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.util.Logger;

/**
 * My Profile(自分の連絡先)を扱うクラス
 */
public class MyProfileGroup implements AbstractGroup<ListableItem> {

    private Context mContext;
    private List<ListableItem> mMe = new ArrayList<ListableItem>();

    public MyProfileGroup(Context context) {
        Logger.d("+ MyProfileGroup(Context)");
        mContext = context;
        Contact c = Contact.fromAccount(Fc2Talk.account);
        mMe.add(c);
    }

    @Override
    public int getId() {
        return 4;
    }

    @Override
    public String getTitle() {
        // Returns null when the group was built with a null context.
        return (mContext!=null)? mContext.getString( R.string.my_profile ): null;
    }

    @Override
    public List<ListableItem> getChildList() {
        return mMe;
    }

    @Override
    public int getChildCount() {
        // Fixed at 1 to match the single entry added in the constructor; the list itself is not
        // read.
        return 1;
    }

    @Override
    public int getExpandStateKeyId() {
        return R.string.pref_key_contactlist_open_myprofile;
    }

}
