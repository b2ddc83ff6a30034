/*
 * Wizard step for the user's sex, set with two radio buttons, and who may see it, set with a
 * spinner indexed by WizardActivity.Privacies. onCreateView fills the views from restored values
 * if all three pending fields are set, otherwise from the account. The step is valid only when one
 * radio button is checked, and onInvalid shows a toast otherwise. getValues writes "gen" and
 * "genDisp". restoreValues stores pending values and also applies them at once when the views
 * already exist.
 */
package us.fc2.talk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.WizardActivity;

public class UserSexFragment extends AbsWizardFragment {

    public static final String TAG_FRAGMENT = "UserSexFragment";

    private RadioButton mRadioMale;
    private RadioButton mRadioFemale;
    private Spinner mSpinnerPrivacy;
    /**
     * The pending restored values. Null means nothing waits to be applied. onCreateView clears
     * them after use.
     */
    private Boolean mSexMaleValue;
    private Boolean mSexFemaleValue;
    private Integer mPrivacyValue;

    public UserSexFragment() {
        mSexMaleValue = null;
        mSexFemaleValue = null;
        mPrivacyValue = null;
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

        View v = inflater.inflate(R.layout.wizard_user_sex, null);

        mRadioMale = (RadioButton) v.findViewById(R.id.radio_male);
        mRadioFemale = (RadioButton) v.findViewById(R.id.radio_female);
        mSpinnerPrivacy = (Spinner) v.findViewById(R.id.spinner_privacy);

        // All three values are needed. If the restored privacy matched no entry and no earlier
        // index remains, mPrivacyValue is null and the restored sex is ignored as well, so the
        // account values are used.
        if (mSexMaleValue != null && mSexFemaleValue != null
                && mPrivacyValue != null) {
            mRadioMale.setChecked(mSexMaleValue);
            mRadioFemale.setChecked(mSexFemaleValue);
            mSpinnerPrivacy.setSelection(mPrivacyValue);
            mSexMaleValue = null;
            mSexFemaleValue = null;
            mPrivacyValue = null;
        } else {
            // Only "MALE" or "FEMALE" checks a button. Any other account value leaves both
            // unchecked, which isValid rejects.
            mRadioMale
                    .setChecked("MALE".equals(Fc2Talk.account.getSex()));
            mRadioFemale.setChecked("FEMALE".equals(Fc2Talk.account.getSex()));

            String privacy = Fc2Talk.account.getSexDisp();

            // If the account's display setting matches no entry, the spinner keeps its default
            // position.
            for (int i = 0; i < WizardActivity.Privacies.length; i++) {
                if (WizardActivity.Privacies[i].equals(privacy)) {
                    mSpinnerPrivacy.setSelection(i);
                    break;
                }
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
        // False while the views do not exist yet. Otherwise one of the two buttons must be
        // checked.
        return mRadioMale != null && mRadioFemale != null ? mRadioMale.isChecked() | mRadioFemale
                .isChecked() : false;
    }

    @Override
    public void onInvalid() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.error_sex_not_selected,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see us.fc2.talk.fragments.AbsWizardFragment#getValues()
     */
    @Override
    public Map<String, String> getValues() {
        Map<String, String> map = new HashMap<String, String>();

        // "gen" is left out if neither button is checked. The "FEMALE" check runs second, so it
        // would win if both were checked.
        if (mRadioMale.isChecked()) {
            map.put("gen", "MALE");
        }
        if (mRadioFemale.isChecked()) {
            map.put("gen", "FEMALE");
        }

        // The spinner position maps directly to a Privacies entry, for example position 1 to
        // Privacies[1].
        int pos = mSpinnerPrivacy.getSelectedItemPosition();
        map.put("genDisp", WizardActivity.Privacies[pos]);

        return map;
    }

    /* (non-Javadoc)
     * @see us.fc2.talk.fragments.AbsWizardFragment#restoreValues(android.os.Bundle)
     */
    @Override
    public void restoreValues(Bundle params) {
        // A missing or unknown "gen" gives false for both buttons, not null, so the sex fields are
        // always set after a restore.
        mSexMaleValue = "MALE".equals(params.getString("gen"));
        mSexFemaleValue = "FEMALE".equals(params.getString("gen"));

        String privacy = params.getString("genDisp");
        // If no entry matches, mPrivacyValue keeps its previous value, which may be null.
        for (int i = 0; i < WizardActivity.Privacies.length; i++) {
            if (WizardActivity.Privacies[i].equals(privacy)) {
                mPrivacyValue = i;
                break;
            }
        }
        // When the views already exist the values are applied at once. The pending fields are not
        // cleared here, so a later onCreateView applies them again.
        if (mRadioMale != null && mRadioFemale != null
                && mSpinnerPrivacy != null) {
            mRadioMale.setChecked(mSexMaleValue);
            mRadioFemale.setChecked(mSexFemaleValue);
            if (mPrivacyValue != null) {
                mSpinnerPrivacy.setSelection(mPrivacyValue);
            }

        }

    }
}
