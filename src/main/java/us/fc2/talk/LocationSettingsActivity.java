/*
 * Shows and edits the account's location settings and keeps them in step with a server. On create
 * it requests the current geo settings and disables the list behind a progress bar until
 * onCallFinished or onException restores it. Each preference change goes through
 * onSharedPreferenceChanged, which builds a server parameter bundle with setSummaryFromPreferences
 * and uploads it. Server replies are stored through writeMyDataFromServer with the change listener
 * detached. The manual-upload preference sends the last known position once, checked against the
 * account's rejected areas.
 */
package us.fc2.talk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.model.LatLng;

import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.RejectedArea;
import us.fc2.util.Logger;

public class LocationSettingsActivity extends SherlockPreferenceActivity implements
        Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener, RequestCallback {
    /**
     * View states for switchViews: normal enables the list and hides the progress bar, and
     * requesting does the reverse.
     */
    private static final int VIEW_MODE_NORMAL = 0;
    private static final int VIEW_MODE_REQUESTING = 1;
    
    /**
     * Request codes passed to ApiCaller and handed back to onCallFinished and onException to tell
     * replies apart. Codes 3 and 4 both come from startSendLocation, and only code 3 also stamps
     * the last location update time.
     */
    private static final int REQUEST_GET_GEO_SETTINGS = 1;
    private static final int REQUEST_UPLOAD_GEO_SETTINGS = 2;
    private static final int REQUEST_SEND_CURRENT_POS = 3;
    private static final int REQUEST_SEND_ONLY_TRUE_CURRENT_POS = 4;

    /**
     * Keys whose clicks onPreferenceClick handles; onCreate attaches this activity as the click
     * listener to each of them.
     */
    private static int[] sClickablePrefIds = {
        R.string.pref_key_manual_location_upload,
        R.string.pref_key_map_privacy_policy_for_friend
    };

    /**
     * Maps preference key resource ids to the server parameter names used in the upload bundle, so
     * only these three preferences are ever sent. SparseArray keeps its keys sorted by id, so
     * iteration follows the resource id values, not the order of the put calls.
     */
    private static SparseArray<String> sParamMap = new SparseArray<String>();
    static {
        sParamMap.put(R.string.pref_key_auto_location_upload,   "gpsAuto");
        sParamMap.put(R.string.pref_key_map_privacy_policy,      "mapPolicy");
        sParamMap.put(R.string.pref_key_gps_accuracy,  "gpsAcc");
    }

    private ApiCaller mApiCaller;
    private boolean mListening;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("# onCreate(Bundle)");
        super.onCreate(savedInstanceState);
        
        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // the file named account rather than the default preferences.
        getPreferenceManager().setSharedPreferencesName("account");
        addPreferencesFromResource(R.xml.location_settings);
        setContentView(R.layout.location_settings);
        
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.location_settings);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        for (int id : sClickablePrefIds) {
            findPreference(getString(id)).setOnPreferenceClickListener(this);
        }

        mApiCaller = new ApiCaller(Fc2Talk.account);
        // The reply arrives in onCallFinished under REQUEST_GET_GEO_SETTINGS, which stores the
        // server values and re-enables the list.
        mApiCaller.getGeosetting(REQUEST_GET_GEO_SETTINGS, this);

        // 取得中は、リストビューを無効にする
        switchViews(VIEW_MODE_REQUESTING);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        Logger.d("# onResume()");
        super.onResume();

        // Refreshed on each resume because changes made while paused reached no registered
        // listener.
        setPrivacyPolicyForFrendEnabled();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // Read by writeMyDataFromServer so that it re-registers the listener only between onResume
        // and onPause.
        mListening = true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before unregistering, so a server reply arriving after pause does not
        // re-register the listener in writeMyDataFromServer.
        mListening = false;
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with reportActivityStop in onStop so analytics sees one visible session per start
        // and stop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation just finishes this activity, and other items fall through to the
        // superclass.
        boolean ret = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;

        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Stays false for any key outside sClickablePrefIds, so only those two keys are reported
        // as handled.
        boolean ret = false;
        
        if (preference != null) {
            String clickKey = preference.getKey();
            
            if (clickKey.equals(getString(R.string.pref_key_manual_location_upload))) {
                // On success the preference is disabled until the send reply comes back, which
                // blocks duplicate sends. False means there was no location; the preference then
                // stays enabled.
                if (startSendLocation()) {
                    Toast.makeText(this, R.string.info_start_send_location, Toast.LENGTH_LONG).show();
                    preference.setEnabled(false);
                } else {
                    Toast.makeText(this, R.string.error_send_location, Toast.LENGTH_LONG).show();
                }
                ret = true;
            }

            else if (clickKey.equals(getString(R.string.pref_key_map_privacy_policy_for_friend))) {
                startMapPrivacyCustomizerActivity();
                ret = true;
            }
        }
        
        return ret;
    }

    /**
     * onSharedPreferenceChanged() called implicitly when a preference is changed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        Logger.i("+ onSharedPreferenceChanged(SharedPreferences, String)");
        // Set summary to be the user-description for the selected value
        Bundle data = setSummaryFromPreferences(key); // update server of setting data in preferences asynchronously
        // With a key, setSummaryFromPreferences returns at most one entry, and none for a key
        // outside sParamMap, so unrelated preferences are not uploaded. Example: switching auto
        // upload on yields gpsAuto with the value 1.
        if (data.size() > 0) {
            mApiCaller.updateGeosetting(REQUEST_UPLOAD_GEO_SETTINGS, this, data);
        }

        // Privacy or auto-upload changes are broadcast to LocationUploadReceiver, which arms or
        // cancels the periodic fixes, and the friend-policy entry is enabled or disabled to match.
        if (key.equals(getString(R.string.pref_key_map_privacy_policy))
                || key.equals(getString(R.string.pref_key_auto_location_upload))) {
            // ブロードキャストを送信する
            Intent intent = new Intent(LocationUploadReceiver.ACTION_LOCATION_UPDATE);
            sendBroadcast(intent);
            setPrivacyPolicyForFrendEnabled();
        }
        else if (key.equals(getString(R.string.pref_key_gps_accuracy))) {
            // An accuracy change starts a one-shot fix at once, but only while auto upload is on;
            // otherwise nothing is started.
            if(Fc2Talk.account.getGpsAuto()){
                Intent intent = new Intent(this, LocationUpdateService.class);
                startService(intent); //gpsAcc変更時、即時アップさせる
                
            }
            
        }
    }

    @Override
    public void onCallFinished(int requestCode, Response response) {
        Logger.i("+ onCallFinished(int, Response)");
        // A null reply is handled as a failure, which shows the generic error text and restores
        // the views.
        if (response == null) {
            onException(requestCode, null);
        } else {
            Logger.d(response.toString());
            switch (requestCode) {
            case REQUEST_GET_GEO_SETTINGS:
            case REQUEST_UPLOAD_GEO_SETTINGS:
                // Both the initial fetch and an upload reply overwrite the local settings with the
                // server's values, then refresh every summary by passing null.
                writeMyDataFromServer(response);
                //set summary of map privacy policy
                setSummaryFromPreferences(null);
                break;
            case REQUEST_SEND_CURRENT_POS:
            case REQUEST_SEND_ONLY_TRUE_CURRENT_POS:
                // Any status other than OK counts as failure. A successful send stamps the
                // true-location time, which the receiver's connectivity branch compares against a
                // fifteen minute window.
                if (response.getStatus().equals("OK")) {
                    Fc2Talk.account.setLastTrueLocationUpdate(System.currentTimeMillis());
                    if (requestCode == REQUEST_SEND_CURRENT_POS) {
                        Fc2Talk.account.setLastLocationUpdate(System.currentTimeMillis());
                    }
                    Toast.makeText(this, R.string.info_sent_location, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_send_location, Toast.LENGTH_LONG).show();
                }
                //Enable manual location upload
                findPreference(getString(R.string.pref_key_manual_location_upload))
                        .setEnabled(true);
                break;
            default:
                break;
            }
            // Runs for every non-null reply, including unknown request codes.
            switchViews(VIEW_MODE_NORMAL);
        }
    }

    @Override
    public void onException(int requestCode, Response response) {
        Logger.e("onException()");

        // Skipped while the activity is finishing, so no toast or view change is made on a closing
        // screen.
        if (!isFinishing()) {
            switch (requestCode) { // reset states
            case REQUEST_SEND_CURRENT_POS:
            case REQUEST_SEND_ONLY_TRUE_CURRENT_POS:
                //Enable manual location upload
                findPreference(getString(R.string.pref_key_manual_location_upload))
                        .setEnabled(true);
                break;
            }

            String message;
            // Uses the exception carried by the response when there is one; a null response, as
            // passed from onCallFinished, falls back to the generic critical error text.
            if (response != null && response.getException() != null) {
                message = ErrorHandler.getDialogMessage(this, response.getException());
            } else {
                message = getString(R.string.error_critical);
            }
            showErrorDialog(message);

            switchViews(VIEW_MODE_NORMAL);
        }
    }

    /**
     * A mode other than the two constants leaves both views unchanged.
     */
    private void switchViews(int mode) {
        View list = findViewById(android.R.id.list);
        View progress = findViewById(R.id.progress_bar);

        switch (mode) {
            case VIEW_MODE_NORMAL:
                list.setEnabled(true);
                progress.setVisibility(View.INVISIBLE);
                break;
            case VIEW_MODE_REQUESTING:
                list.setEnabled(false);
                progress.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setPrivacyPolicyForFrendEnabled() {
        @SuppressWarnings("deprecation")
        ListPreference mapPrivacyPref = (ListPreference)findPreference(
                getString(R.string.pref_key_map_privacy_policy));
        String value = mapPrivacyPref.getValue();
        @SuppressWarnings("deprecation")
        Preference prefFriend = findPreference(getString(R.string.pref_key_map_privacy_policy_for_friend));
        // Enabled only when the map privacy value equals select; any other value, or none,
        // disables the friend-specific entry.
        prefFriend.setEnabled("select".equals(value));
    }

    /**
     * Set summary values for preference and data for server.
     */
    private Bundle setSummaryFromPreferences(String refreshKey) {
        // A null refreshKey reads every mapped preference and returns the full bundle; a key
        // processes only that key's entry and stops the loop after it. Auto upload is sent as 1 or
        // 0, the other two as their stored strings or the no_value text when unset.
        Logger.d("setSummaryFromPreferences(" + refreshKey + ") called");
        @SuppressWarnings("deprecation")
        SharedPreferences sharedPreferences
                = getPreferenceScreen().getSharedPreferences();
        Resources resources = getResources();
        String[] privacyStrings = resources.getStringArray(R.array.privacy_policy_full);
        String[] privacyValues = resources.getStringArray(R.array.privacy_policy_full_values);
        String notFound = getString(R.string.no_value);
        // A length mismatch is only logged, and the method carries on.
        if (privacyStrings.length != privacyValues.length) {
            Logger.e("string elements num wrong. : " + privacyStrings.length + " , " + privacyValues.length);
        }
        Bundle params = new Bundle();
        int count = sParamMap.size();

        for (int i = 0; i < count; i++) {
            int id = sParamMap.keyAt(i);
            String key = getString(id);
            if (refreshKey != null && !refreshKey.equals(key)) {
                continue;
            }
            String saveValue = null;
            if (id == R.string.pref_key_auto_location_upload) {
                boolean value = sharedPreferences.getBoolean(key, false);
                saveValue = value ? "1" : "0";
            } else {
                String value = sharedPreferences.getString(key, notFound);
                saveValue = value;
                if (id == R.string.pref_key_map_privacy_policy) {
                    // Maps the stored value to its display string by position. Example: a value
                    // equal to privacyValues[2] shows privacyStrings[2]; with no match the raw
                    // value is shown. The loop does not break, so a duplicated value takes the
                    // last match.
                    for (int j = 0; j < privacyValues.length; j++) {
                        if (privacyValues[j].equals(value)) {
                            value = privacyStrings[j];
                        }
                    }
                    // Only the privacy policy gets a summary here; the other two keys only feed
                    // the bundle.
                    findPreference(key).setSummary(value);
                }
            }

            if(saveValue!=null){
                params.putString(sParamMap.get(id), saveValue);
            }
            
            if (refreshKey != null) {
                break;
            }
        }
        
        return params;
    }

    private void startMapPrivacyCustomizerActivity() {
        Intent intent = new Intent(this, MapPrivacyCustomizerActivity.class);
        startActivity(intent);
    }
    
    private void writeMyDataFromServer(Response response) {
        Logger.d("writeMyDataFromServer() Start");
        @SuppressWarnings("deprecation")
        SharedPreferences sharedPreferences =
                getPreferenceScreen().getSharedPreferences();
        // Detached while storing server values, so any preference writes made by storeGeosetting
        // do not reach onSharedPreferenceChanged and start another upload.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        
        Fc2Talk.account.storeGeosetting(response);
        
        // After onPause the listener stays detached, and onResume attaches it again.
        if (mListening) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
        Logger.d("writeMyDataFromServer() End");
    }
    
    private void showErrorDialog(String message) {
        // A null message is dropped without any toast.
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when a position is sent. If the true position or the offset position fails
     * isLocationSafe against the rejected areas, only the true position is sent.
     */
    private boolean startSendLocation() {
        boolean sent = false;
        // Newest cached fix from three providers, or null, in which case nothing is sent and false
        // is returned.
        Location location = LocationUploadReceiver.getLastKnownLocation(this);
        if (location != null) {
            // Set as soon as a fix exists, so every branch below returns true.
            sent = true;
            LatLng truePos = new LatLng(location.getLatitude(), location.getLongitude());
            RejectedArea[] rejectedAreasList = Fc2Talk.account.getGpsRejectArea();                                            
            // マップのプライバシー設定外にいるか判定する
            if (!LocationUploadService.isLocationSafe(truePos, rejectedAreasList)) {
                mApiCaller.sendMyCurrentTrueLocation(REQUEST_SEND_ONLY_TRUE_CURRENT_POS, this, truePos);
            }
            else {
                // The accuracy setting is stored as a string and parsed here; a non-numeric value
                // throws NumberFormatException.
                int acc = Integer.parseInt(Fc2Talk.account.getGpsAccuracy());
                LatLng pos = LocationUploadService.getFoolLocation(this, truePos, acc);
                if (!LocationUploadService.isLocationSafe(pos, rejectedAreasList)) {
                    mApiCaller.sendMyCurrentTrueLocation(REQUEST_SEND_ONLY_TRUE_CURRENT_POS, this, truePos);

                } else {
                    // Only this branch sends both the true position and the one from
                    // getFoolLocation, under REQUEST_SEND_CURRENT_POS.
                    mApiCaller.sendMyCurrentLocation(REQUEST_SEND_CURRENT_POS, this, truePos, pos);
                    sent = true;
                }
            }
        }
        return sent;
    }
}
