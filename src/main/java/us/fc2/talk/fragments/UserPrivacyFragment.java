/*
 * Wizard step choosing who may see the user's location and how precise the GPS position is. Which
 * publicity spinner is used depends on the account. With no map privacy policy, the simple spinner
 * is used, indexed by WizardActivity.Privacies and defaulting to "all". Otherwise the full spinner
 * is used, indexed by WizardActivity.MapPrivacies. mPolicyFull records the choice so getValues
 * maps the selected position through the same array. restoreValues only stores pending values, and
 * the next onCreateView applies them once.
 */
package us.fc2.talk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Map;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.WizardActivity;
import us.fc2.talk.data.Account;

public class UserPrivacyFragment extends AbsWizardFragment {

    /**
     * Simple-spinner value used when nothing has been restored.
     */
    private static final String MAP_PLIVACY_POLICY_DEFAULT = "all";
    public static final String TAG_FRAGMENT = "UserPrivacyFragment";

    private Spinner mSpinnerMapPrivacyPolicy;
    private Spinner mSpinnerMapAccuracy;


    /**
     * Pending values from restoreValues. onCreateView applies them and then clears them.
     */
    private String mMapPrivacyValue;
    private String mGpsAccValue;

    /**
     * Set in onCreateView. It picks which array getValues uses to turn the spinner position into a
     * value.
     */
    private boolean mPolicyFull = false;


    public UserPrivacyFragment() {

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
     * , android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.wizard_user_location, null);

        Account a = Fc2Talk.account;

        String mapPrivacyPolicy = a.getMapPrivacyPolicy();
        String gpsAcc = a.getGpsAccuracy();

        int i;
        if (mapPrivacyPolicy == null) {
            // The account has no policy, so the simple spinner is used.
            mSpinnerMapPrivacyPolicy = (Spinner) v.findViewById(R.id.spinner_location_publicity_simple);

            mPolicyFull = false;

            String simple = MAP_PLIVACY_POLICY_DEFAULT;
            if (mMapPrivacyValue != null) {
                simple = mMapPrivacyValue;
            }

            // If no entry matches, setSelection is never called and the spinner keeps its own
            // default position.
            for (i = 0; i < WizardActivity.Privacies.length; i++) {
                if (WizardActivity.Privacies[i].equals(simple)) {
                    mSpinnerMapPrivacyPolicy.setSelection(i);
                    break;
                }
            }
        } else {
            // The account has a policy, so the full spinner is used. A restored value takes
            // precedence over the account's policy.
            mSpinnerMapPrivacyPolicy = (Spinner) v.findViewById(R.id.spinner_location_publicity_full);

            mPolicyFull = true;

            if (mMapPrivacyValue != null) {
                mapPrivacyPolicy = mMapPrivacyValue;
            }

            for (i = 0; i < WizardActivity.MapPrivacies.length; i++) {
                if (WizardActivity.MapPrivacies[i].equals(mapPrivacyPolicy)) {
                    mSpinnerMapPrivacyPolicy.setSelection(i);
                    break;
                }
            }
        }

        // Only the chosen publicity spinner is made visible here.
        mSpinnerMapPrivacyPolicy.setVisibility(View.VISIBLE);
        mMapPrivacyValue = null;

        // A restored accuracy replaces the account's value and is applied only once.
        if (mGpsAccValue != null) {
            gpsAcc = mGpsAccValue;
            mGpsAccValue = null;
        }

        mSpinnerMapAccuracy = (Spinner) v
                .findViewById(R.id.spinner_gps_accuracy);

        for (i = 0; i < WizardActivity.GpsAccuracy.length; i++) {
            if (WizardActivity.GpsAccuracy[i].equals(gpsAcc)) {
                mSpinnerMapAccuracy.setSelection(i);
                break;
            }
        }

        return v;
    }

    /*
     * (non-Javadoc)
     * 
     * @see us.fc2.talk.fragments.AbsWizardFragment#isEnabled(us.fc2.talk.
     * WizardActivity)
     */
    @Override
    public boolean isEnabled(WizardActivity activity) {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * us.fc2.talk.fragments.AbsWizardFragment#isValid()
     */
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void onInvalid() {
        // 無効データなし
    }

    /*
     * (non-Javadoc)
     * 
     * @see us.fc2.talk.fragments.AbsWizardFragment#getValues()
     */
    @Override
    public Map<String, String> getValues() {
        Map<String, String> map = new HashMap<String, String>();

        // Spinner positions are taken to follow the array order. For example, position 0 on the
        // simple spinner maps to Privacies[0].
        map.put("mapPolicy",
                mPolicyFull ? WizardActivity.MapPrivacies[mSpinnerMapPrivacyPolicy.getSelectedItemPosition()]
                        : WizardActivity.Privacies[mSpinnerMapPrivacyPolicy.getSelectedItemPosition()]);
        map.put("gpsAcc",
                WizardActivity.GpsAccuracy[mSpinnerMapAccuracy.getSelectedItemPosition()]);
        return map;
    }

    /*
     * (non-Javadoc)
     * 
     * @see us.fc2.talk.fragments.AbsWizardFragment#restoreValues(android.os.
     * Bundle)
     */
    @Override
    public void restoreValues(Bundle params) {
        // Stored only. Spinners that already exist are not updated until the next onCreateView.
        mMapPrivacyValue = params.getString("mapPolicy");
        mGpsAccValue = params.getString("gpsAcc");
    }

}
