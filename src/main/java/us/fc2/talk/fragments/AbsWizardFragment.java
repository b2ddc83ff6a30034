/*
 * Base class for wizard steps. When a step starts, it reports an analytics screen view named after
 * the concrete subclass. Subclasses supply enablement, validation, failure handling, value
 * collection and value restore through the abstract methods. The remote check is opt-in: by
 * default no check is needed, and a request for one does nothing, so its listener is never called.
 */
package us.fc2.talk.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.WizardActivity;
import us.fc2.util.FragmentFinishListener;

public abstract class AbsWizardFragment extends SherlockFragment {

	public boolean  needRequestCheckRemote(){	return false;	}
	public void requestCheckRemote( FragmentFinishListener _listener ){	/* none */	}

	@Override
    public void onStart() {
        super.onStart();

        // Google Analytics
        Tracker tracker = Fc2Talk.getTracker ( Fc2Talk.TrackerName.APP_TRACKER );
        // The screen name is the subclass's canonical name, so each wizard step is reported as its
        // own screen.
        tracker.setScreenName(getClass().getCanonicalName());
        tracker.send( new HitBuilders.AppViewBuilder ().build() );
    }

	/**
	 * @return true, if fragment is enabled
	 */
	abstract public boolean isEnabled(WizardActivity _activity);
	abstract public boolean isValid();
	abstract public void onInvalid();
	abstract public Map<String, String> getValues();
	abstract public void restoreValues(Bundle _bundle);

}
