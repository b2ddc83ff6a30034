/*
 * Builds the points screen from a preference XML and sends each row listed in a static table to
 * one click handler, which opens either the Google purchase activity or a web view with a URL and
 * title taken from the table. Some rows are removed when the strayCat flag is set or the account
 * has no fc2id. Each resume asks the server for the user's profile. The reply is stored in the
 * shared account and its point balance is shown, and a failed request shows a toast. A progress
 * bar stays visible from the request until one of the two callbacks runs.
 */
package us.fc2.talk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.NumberFormat;

import us.fc2.net.Servers;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.util.Logger;

public class PurchaseSettingsActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener, RequestCallback {

    private static final int REQUEST_GET_MY_DATA = 1000;
    /**
     * Maps preference-key resource ids to click actions. A null value opens the Google purchase
     * activity. Two or more ints are a URL resource and a title resource, and a third element sets
     * no_reload on the web view. A one-element array makes the click return false, so the
     * preference gets its default handling.
     */
    private static SparseArray<int[]> sUrlIdMap = new SparseArray<int[]>();
    private static int[] sDisableOnStrayCat;
    private static int[] sDisableOnNoFc2Id;
    private View mProgress;
    private TextView mTextPoint;
    private ApiCaller mApiCaller;
    
    static {
        sUrlIdMap.put(R.string.pref_key_purchase_from_google, null);
        sUrlIdMap.put(R.string.pref_key_purchase_from_fc2point, new int[] {
                R.string.url_purchase_from_fc2point, R.string.pref_title_purchase_from_fc2point });
        sUrlIdMap.put(R.string.pref_key_purchase_from_gain_point, new int[] {
                R.string.url_purchase_from_gain_point, R.string.pref_title_purchase_from_gain_point });
        sUrlIdMap.put(R.string.pref_key_transfer_from_gain_point, new int[] {
                R.string.url_transfer_from_gain_point, R.string.pref_title_transfer_from_gain_point });
        sUrlIdMap.put(R.string.pref_key_talk_point_history, new int[] {
                R.string.url_talk_point_history, R.string.pref_title_talk_point_history });
        sUrlIdMap.put(R.string.pref_key_gain_point_history, new int[] {
                R.string.url_gain_point_history, R.string.pref_title_gain_point_history });
        sUrlIdMap.put(R.string.pref_key_point_tag_settings, new int[] { 0 });
        sUrlIdMap.put(R.string.pref_key_about_point, new int[] {
                R.string.url_about_point, R.string.about_point, 1 });
        sDisableOnStrayCat = new int[] {
                R.string.pref_key_purchase_from_google,
        };
        sDisableOnNoFc2Id = new int[] {
                R.string.pref_key_purchase_from_fc2point,
                R.string.pref_key_transfer_from_gain_point,
        };
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.purchase_settings);
        setContentView(R.layout.purchase_settings);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.point_settings);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // Every key in the table must exist in the XML, because the findPreference result is used
        // without a null check. Listeners are set before rows are removed below, so removed rows
        // simply keep an unused listener.
        int l = sUrlIdMap.size();
        int key;
        for (int i = 0; i < l; i++) {
            key = sUrlIdMap.keyAt(i);
            findPreference(getString(key)).setOnPreferenceClickListener(this);
        }
        
        // The strayCat flag removes the Google purchase row.
        if (Fc2Talk.strayCat) {
            for (int pref : sDisableOnStrayCat) {
                removePreference(getPreferenceScreen(), getString(pref));
            }
        }

        // Without an fc2id, the rows for buying with FC2 points and for transferring gain points
        // are removed.
        if (Fc2Talk.account.getFc2id() == null) {
            for (int pref : sDisableOnNoFc2Id) {
                removePreference(getPreferenceScreen(), getString(pref));
            }
        }

        ((TextView) findViewById(R.id.txtUnit)).setText(getResources().getString(
                R.string.format_current_point, ""));

        mTextPoint = (TextView) findViewById(R.id.txtPoint);
        mProgress = findViewById(R.id.progress_bar);
        mApiCaller = new ApiCaller(Fc2Talk.account);
        
        // A negative value shows "--" until the first profile reply arrives.
        showPoint(-1);
    }
    
    /**
     * Searches depth-first and removes only the first preference whose key matches, then returns
     * true so callers stop. If a nested removal leaves its group empty, the group is removed too.
     * For example, a category holding only the matched row disappears along with it. A null key or
     * no match returns false.
     */
    private boolean removePreference(PreferenceGroup pg, String key) {
        if (key != null) {
            int l = pg.getPreferenceCount();
            for (int i = 0; i < l; i++) {
                Preference p = pg.getPreference(i);
                if (key.equals(p.getKey())) {
                    pg.removePreference(p);
                    return true;
                } else if (p instanceof PreferenceGroup) {
                    if (removePreference((PreferenceGroup) p, key)) {
                        if (((PreferenceGroup) p).getPreferenceCount() == 0) {
                            pg.removePreference(p);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares the resolved string of each table key with the clicked key. A clicked key that is
     * not in the table still returns true, and only one-element entries return false.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        int l = sUrlIdMap.size();
        String k;
        int[] res;
        Intent intent;
        for (int i = 0; i < l; i++) {
            k = getString(sUrlIdMap.keyAt(i));
            if (k.equals(key)) {
                res = sUrlIdMap.valueAt(i);
                if (res != null) {
                    if (res.length < 2) {
                        return false;
                    }
                    
                    startWebView(res);
                    
                } else {
                    intent = new Intent(this, PurchaseFromGoogleActivity.class);
                    startActivity(intent);
                }
            }
        }

        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        updatePoint();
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
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Called on every resume, so the balance is refetched each time the screen comes back. The
     * progress bar is hidden again in onCallFinished or onException.
     */
    private void updatePoint() {
        mApiCaller.getMyProfile(REQUEST_GET_MY_DATA, this);
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCallFinished(int requestCode, Response response) {
        switch(requestCode) {
        case REQUEST_GET_MY_DATA:
            ((Account) Fc2Talk.account).storeMyProfile(response);
            showPoint((Fc2Talk.account).getPoint());
            mProgress.setVisibility(View.INVISIBLE);
            break;
        }
    }
    
    /**
     * Negative values mean the balance is unknown and are shown as "--". Otherwise the plain
     * number is shown.
     */
    private void showPoint(int point) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setGroupingUsed(true);
        
        mTextPoint.setText(new StringBuilder()
                .append("")
                .append(point < 0 ? "--" : point)
                .toString());
    }

    @Override
    public void onException(int requestCode, Response response) {
        Logger.e("onException()");

        // UI updates are skipped while the activity is finishing.
        if (!isFinishing()) {
            switch(requestCode) {
            case REQUEST_GET_MY_DATA:
                showErrorDialog(R.string.error_server_error);
                break;
            }
            mProgress.setVisibility(View.INVISIBLE);
        }
    }
    
    private void showErrorDialog(int pId) {
        Toast.makeText(this, pId, 1).show();
    }
    
    /**
     * res[0] is resolved to a string and turned into a URI by Servers.getApiUri. res[1] is passed
     * as a resource id int, not as a resolved string. Any array longer than two, such as the
     * about-point entry, adds no_reload.
     */
    private void startWebView(int[] res) {
        Uri uri = Servers.getApiUri(getString(res[0]));
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.setData(uri);
        intent.putExtra("extra_title", res[1]);
        if (res.length > 2) {
            intent.putExtra("no_reload", true);
        }
        startActivity(intent);
    }
}
