/*
 * Hosts one UserTalkIdFragment and acts as the FragmentFinishListener it reports to, so the
 * fragment decides when registration ends. On an OK result the talk ID carried in the intent is
 * saved to the "account" preferences and RESULT_OK is returned. Otherwise, and whenever the user
 * leaves by home or back, the activity closes as CANCELED.
 */
package us.fc2.talk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import us.fc2.talk.fragments.UserTalkIdFragment;
import us.fc2.util.FragmentFinishListener;
import us.fc2.util.Logger;
import us.fc2.util.PreferenceProvider;

/**
 * トークIDを登録するアクティビティ
 */
public class TalkIdRegisterActivity extends SherlockFragmentActivity implements
        FragmentFinishListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_fragment);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.pref_group_talkid);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // replace, not add, keeps exactly one fragment in the container. After recreation the
        // restored fragment is kept as is.
        FragmentManager manager = getSupportFragmentManager();

        // FragmentTransaction を利用して Fragment を追加
        if (savedInstanceState == null) {
            Logger.d("  create new fragment instance");
            FragmentTransaction t = manager.beginTransaction();
            // Created with no arguments, so the fragment starts with nothing passed in from this
            // activity.
            Fragment f = Fragment.instantiate(this, UserTalkIdFragment.class.getName(), null);
            // The tag lets the fragment be found with findFragmentByTag after recreation.
            t.replace(R.id.container_body, f, "UserTalkIdFragment");
            t.commit();
        }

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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home and back both set CANCELED explicitly, so leaving without finishing
            // registration never reports success.
            setResult(RESULT_CANCELED);
            finish();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // Overrides the default handling, so back always closes the activity instead of first
        // popping any fragment back stack.
        setResult(RESULT_CANCELED);
        finish();
    }

    /*
     * @see us.fc2.util.FragmentFinishListener#onFragmentFinish(us.fc2.util
     * .FragmentFinishListener.Result, android.content.Intent)
     */
    @Override
    public void onFragmentFinish(Result result, Intent intent) {
        // The talk ID is stored only on OK. For OK the fragment must pass a non-null intent with
        // the ID under the "talkid" extra. Any other result closes without writing.
        if (result == Result.OK) {
            // Preferences are opened under the name "account" for each save rather than kept in a
            // field.
            PreferenceProvider p = new PreferenceProvider(getApplication(), "account");
            // getStringExtra returns null when the extra is missing, and that value is written as
            // is.
            p.writeString(R.string.pref_key_my_talkid, intent.getStringExtra("talkid"));
            setResult(RESULT_OK);
        }
        // Finishes on every result; for non-OK results the result set earlier, or the default
        // CANCELED, is returned.
        finish();
    }

}
