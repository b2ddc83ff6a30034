/*
 * Wizard step with only a fixed layout and no inputs: isValid always returns true, getValues
 * returns null, and restoreValues and onInvalid do nothing.
 */
package us.fc2.talk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.WizardActivity;

/**
 * WizardActivity内でfc2ID未設定の警告を表示するためのFragment。<br>
 * fc2IDが設定済みの場合、このFragmentは表示されない。
 */
public class UserFc2IDWarningFragment extends AbsWizardFragment {
	@Override
	public View onCreateView(final LayoutInflater inflater, 
			final ViewGroup container, final Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.wizard_user_fc2id_warning, null);

		return parent;
	}

	@Override
	public boolean isValid() {
		// 入力項目がないため常に有効
		return true;
	}

	@Override
	public void onInvalid() {
		// 何もなし
	}

	/**
	 * Callers that collect values from wizard steps have to handle a null map from this step.
	 */
	@Override
	public Map<String, String> getValues() {
		// 値がないためnullを返す
		return null;
	}

	@Override
	public boolean isEnabled(WizardActivity activity) {
		// fc2ID未設定の場合のみ表示する
		return Fc2Talk.account.getFc2id() == null ;
	}

	@Override
	public void restoreValues(Bundle params) {
	}
}
