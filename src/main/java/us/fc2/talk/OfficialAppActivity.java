/*
 * Hosts the official app grid fragment under an action bar whose home button closes the screen,
 * and reports the activity's start and stop to Google Analytics.
 */
package us.fc2.talk;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import us.fc2.app.fragment.OfficialAppGridFragment;
import us.fc2.util.Logger;

public class OfficialAppActivity extends SherlockFragmentActivity {
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Logger.i("# onCreate(Bundle)");
        setContentView(R.layout.activity_official_app);
 
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.splash_logo_small);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
 
        // Only a first launch adds the fragment; after recreation the fragment manager restores
        // the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new OfficialAppGridFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // The up/home button just finishes, returning to whatever screen launched this one.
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
    protected void onStart() {
		Logger.i("# onStart()");
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
		Logger.i("# onStop()");
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
