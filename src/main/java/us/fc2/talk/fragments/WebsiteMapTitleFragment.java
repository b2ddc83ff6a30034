/*
 * Wizard step that takes a website title in a text field, checks it with the account name rules
 * and returns it to the host activity. The field is pre-filled from the KEY_TITLE argument. The
 * text is read only while the view exists, and a valid title is sent as an intent tagged
 * "WebsiteTitle".
 */
package us.fc2.talk.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;

import us.fc2.talk.R;
import us.fc2.talk.data.Account;
import us.fc2.util.FragmentFinishListener;
import us.fc2.util.WebsiteMapWizardStep;

public class WebsiteMapTitleFragment extends SherlockFragment implements WebsiteMapWizardStep {

	public static final String TAG_FRAGMENT = "WebsiteTitle";

	public static final String KEY_TAG = "Tag";
	public static final String KEY_TITLE = "title";

	/** タイトル  */
    private EditText mInputView;

	@Override
	public View onCreateView(LayoutInflater	inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() is used without a null check just below, so this fragment must be created
		// with an arguments bundle.
		View parent =  inflater.inflate(R.layout.websitemap_wizard_title, null);

		mInputView = ((EditText) parent.findViewById(R.id.field_name));
		String title = getArguments().getString(KEY_TITLE);
		if (title != null) {
			mInputView.setText(title);
		}

		return parent;
	}

	@Override
	public void onPause() {
		// Clears any validation error and closes the soft keyboard when the step leaves the
		// screen; skipped if the view is already gone.
		super.onPause();

		View parent = getView();
		if(parent != null){
			mInputView.setError(null);

			InputMethodManager imm =
			            (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null) {
				imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
			}

		}
	}

	@Override
	public boolean isValidInput() {
		String name = getTextValue();
		// Validation is delegated to Account.isValidName; getTextValue gives null when there is no
		// view.
		return Account.isValidName(name);
	}

	@Override
	public void onCompleteInput() {
		Intent intent = new Intent();
		// The tag lets the host tell which wizard step produced this result.
		intent.putExtra(KEY_TAG, TAG_FRAGMENT);
		intent.putExtra(KEY_TITLE, getTextValue());
		FragmentFinishListener listener = (FragmentFinishListener) getSherlockActivity();
		listener.onFragmentFinish(FragmentFinishListener.Result.OK, intent);
	}

	@Override
	public void onInvalidInput() {
		View parent = getView();
		if(parent != null){
			// Shows the account-name error message for the current text on the field and focuses
			// it so the user can correct it.
			EditText et = ((EditText)parent.findViewById(R.id.field_name));
			String name = getTextValue();
			et.setError(Account.getNameErrorMessage(getActivity(), name));
			et.requestFocus();
		}
	}


	/**
	 * 入力値を取得する。
	 * @return 入力値
	 */
	private String getTextValue() {
		View parent = getView();
		// Reads the text only while the view exists; returns null otherwise.
		return parent != null ? mInputView.getText().toString() : null;
	}
}
