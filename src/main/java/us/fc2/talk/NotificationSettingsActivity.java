/*
 * A preference screen for notification settings that keeps the ringtone entry's summary showing
 * the chosen sound's title. The listener is registered in onResume and removed in onPause, so
 * summaries follow edits only while the screen is in front. onResume also refreshes them once, in
 * case the value changed while the screen was away.
 */
package us.fc2.talk;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import us.fc2.util.Logger;
import us.fc2.util.PreferenceProvider;

public class NotificationSettingsActivity extends SherlockPreferenceActivity implements
SharedPreferences.OnSharedPreferenceChangeListener {
 
    private SharedPreferences mScreenPreference;
 
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.notifications);
        setContentView(R.layout.simple_preferences);
        // Must follow addPreferencesFromResource, because the preference screen only exists after
        // the XML is inflated; the listener registration below uses this store.
        mScreenPreference = getPreferenceScreen().getSharedPreferences();
        // アクションバーの設定
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.notification_settings);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
 
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        mScreenPreference.registerOnSharedPreferenceChangeListener(this);
        // A null key makes showSummaries refresh every summary it handles, not just one changed
        // key.
        showSummaries(null);
    }
 
    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        mScreenPreference.unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }
 
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        showSummaries(key);
    }
    
    @SuppressWarnings("deprecation")
    private void showSummaries(String key) {
        // Only the ringtone key has a dynamic summary; changes to other keys are ignored here.
        if (key == null || key.equals(getString(R.string.pref_key_ringtone))) {
            Context context = getApplicationContext();
            // Reads through the screen's own SharedPreferences so the value matches what the
            // preference just saved.
            PreferenceProvider pref = new PreferenceProvider(context, mScreenPreference);
            String ringtoneUri = pref.readString(R.string.pref_key_ringtone, null);
            String title = null;
            // A missing or empty URI is treated as no sound and labelled as silent.
            if (ringtoneUri == null || "".equals(ringtoneUri)) {
                title = getString(R.string.silent);
            }
            else {
                Logger.d("  ringtone uri : "+ringtoneUri);
                Uri uri = Uri.parse(ringtoneUri);
                Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                // RingtoneManager returns null for a URI it cannot resolve, and that case is also
                // shown as silent.
                if (ringtone != null) {
                    title = ringtone.getTitle(context);
                }
                else {
                    title = getString(R.string.silent);
                }
            }
            findPreference(getString(R.string.pref_key_ringtone)).setSummary(title);
        }
    }
}
