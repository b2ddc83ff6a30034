package us.fc2.talk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import us.fc2.talk.data.Account;
import us.fc2.talk.fragments.AppSettingsFragment;
import us.fc2.talk.fragments.ContactsListFragment;
import us.fc2.talk.fragments.TalkIdArrivalDialogFragment;
import us.fc2.talk.fragments.TalkRoomListFragment;
import us.fc2.talk.fragments.UserMapFragment2;
import us.fc2.util.FragmentFinishListener;
import us.fc2.util.Logger;
import us.fc2.util.Reloadable;

/**
 * The main screen: action bar tabs for the talk rooms, the contacts, the map and the settings.
 * Each tab's fragment is added on its first selection and then only shown or hidden, so the map
 * keeps its state. It also handles the deep-link extras forwarded by the splash screen, registers
 * for GCM and shows the talk ID prompt once per launch while the account has no talk ID.
 */
public class BaseContentActivity extends SherlockFragmentActivity implements
        ActionBar.TabListener, GCMRegistrar.GCMRegistrationListener, FragmentFinishListener {

    private static final String EXTRA_COMMAND = "command";
    private static final String COMMAND_TALK_ROOM = "talkroom";
    private static final String COMMAND_CURRENT_TAB = "current_tab";
    private static final String EXTRA_GROUP_ID = "gid";
    private static final String EXTRA_CURRENT_TAB = "current_tab";

    private static final String KEY_SELECTED_TAB = "selected_tab";
    private static final String TAG_TALK_ID_DIALOG = "talkid_arrival";

    /** Tab tags, in tab order. UserMapFragment2 looks itself up by the "map" tag. */
    private static final String[] TAB_TAGS = { "talk", "contact", "map", "settings" };
    private static final int[] TAB_LABELS = {
        R.string.tab_talk, R.string.tab_contact, R.string.tab_map, R.string.tab_settings
    };

    private final Fragment[] mFragments = new Fragment[TAB_TAGS.length];

    /** True until the map has moved its camera to the first location fix. */
    private boolean mFirstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate() for the fragments' progress spinner.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_fragment);
        setSupportProgressBarIndeterminateVisibility(false);

        // Fragments restored after recreation are already in the manager.
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < TAB_TAGS.length; i++) {
            mFragments[i] = fm.findFragmentByTag(TAB_TAGS[i]);
        }

        ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < TAB_TAGS.length; i++) {
            ab.addTab(ab.newTab().setText(TAB_LABELS[i]).setTag(TAB_TAGS[i]).setTabListener(this));
        }

        if (savedInstanceState != null) {
            ab.setSelectedNavigationItem(savedInstanceState.getInt(KEY_SELECTED_TAB, 0));
        } else {
            handleCommand(getIntent());
            showTalkIdArrivalDialog();
        }

        if (GCMRegistrar.checkPlayServices(this) && !GCMRegistrar.isRegistered(this)) {
            GCMRegistrar.register(getApplicationContext(), this, getString(R.string.gcm_sender_id));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleCommand(intent);
        reloadCurrentTab();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_TAB, getSupportActionBar().getSelectedNavigationIndex());
    }

    /**
     * Ends the main screen, and with it the app. Called when the account is gone or the app
     * cannot run.
     */
    public void finishMyApplication() {
        Logger.i("+ finishMyApplication()");
        finish();
    }

    /**
     * True until {@link #setFirstTimeDisable()} is called on this instance.
     */
    public boolean isFirstTime() {
        return mFirstTime;
    }

    public void setFirstTimeDisable() {
        mFirstTime = false;
    }

    /**
     * "talkroom" opens the room given by "gid"; "current_tab" selects the tab named by
     * "current_tab" (e.g. "contact").
     */
    private void handleCommand(Intent intent) {
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (COMMAND_TALK_ROOM.equals(command)) {
            String groupId = intent.getStringExtra(EXTRA_GROUP_ID);
            if (groupId != null) {
                Intent talk = new Intent(this, TalkRoomActivity.class);
                talk.putExtra("room_id", groupId);
                startActivity(talk);
            }
        } else if (COMMAND_CURRENT_TAB.equals(command)) {
            String tag = intent.getStringExtra(EXTRA_CURRENT_TAB);
            for (int i = 0; i < TAB_TAGS.length; i++) {
                if (TAB_TAGS[i].equals(tag)) {
                    getSupportActionBar().setSelectedNavigationItem(i);
                }
            }
        }
    }

    private void showTalkIdArrivalDialog() {
        Account account = Fc2Talk.account;
        if (!account.hasTalkId() && !account.isAgreeTalkIdArrivalDialog()) {
            TalkIdArrivalDialogFragment dialog = TalkIdArrivalDialogFragment.newInstance();
            dialog.setFragmentFinishListener(this);
            dialog.show(getSupportFragmentManager(), TAG_TALK_ID_DIALOG);
        }
    }

    /**
     * OK and "try now" (the dialog itself opens the talk ID settings) both end the prompt for
     * good. CANCELED, which the dialog sends on a pause before any answer, leaves it due next
     * launch.
     */
    @Override
    public void onFragmentFinish(Result result, Intent intent) {
        if (result == Result.OK && intent != null) {
            int answer = intent.getIntExtra(TalkIdArrivalDialogFragment.RESULT_TAG,
                    TalkIdArrivalDialogFragment.RESULT_CANCEL);
            if (answer == TalkIdArrivalDialogFragment.RESULT_OK
                    || answer == TalkIdArrivalDialogFragment.RESULT_TRY_NOW) {
                Fc2Talk.account.setAgreeTalkIdArrivalDialog(true);
            }
        }
    }

    private void reloadCurrentTab() {
        int index = getSupportActionBar().getSelectedNavigationIndex();
        if (index >= 0) {
            Fragment f = mFragments[index];
            if (f instanceof Reloadable && f.isResumed()) {
                ((Reloadable) f).reload();
            }
        }
    }

    private Fragment createFragment(int index) {
        switch (index) {
        case 0:
            return new TalkRoomListFragment();
        case 1:
            // The shared instance may still be added to an older main screen (CLEAR_TOP makes a
            // new one before the old one is destroyed); a fragment cannot sit in two managers.
            Fragment contacts = ContactsListFragment.newInstance();
            return contacts.isAdded() ? new ContactsListFragment() : contacts;
        case 2:
            return new UserMapFragment2();
        default:
            return new AppSettingsFragment();
        }
    }

    // ActionBar.TabListener ---------------------------------------------------
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        int index = tab.getPosition();
        if (mFragments[index] == null) {
            mFragments[index] = createFragment(index);
            ft.add(R.id.container_body, mFragments[index], TAB_TAGS[index]);
        } else {
            ft.show(mFragments[index]);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        Fragment f = mFragments[tab.getPosition()];
        if (f != null) {
            ft.hide(f);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        reloadCurrentTab();
    }

    // GCMRegistrar.GCMRegistrationListener -----------------------------------
    @Override
    public void onRegist(String registeredID) {
        Logger.d("  GCM registered : " + registeredID);
    }

    @Override
    public void onError(Exception e) {
        Logger.e("  GCM registration failed", e);
    }
}
