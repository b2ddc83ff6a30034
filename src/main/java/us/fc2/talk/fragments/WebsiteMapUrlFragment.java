/*
 * Wizard step that takes a site URL in a text field, checks it with a UrlValidater and returns it
 * to the host activity. The field is pre-filled from the KEY_URL argument. When the input is
 * invalid, the validator's error message is shown on the field. A valid URL is sent as an intent
 * tagged "URL".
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
import us.fc2.util.FragmentFinishListener;
import us.fc2.util.UrlValidater;
import us.fc2.util.WebsiteMapWizardStep;

public class WebsiteMapUrlFragment extends SherlockFragment implements WebsiteMapWizardStep {

	public static final String TAG_FRAGMENT = "URL";

	public static final String KEY_TAG = "Tag";
	public static final String KEY_URL = "siteUrl";

	/** サイトURL */
    private EditText mNameView;

    /** URLバリデータ */
    private UrlValidater mValidater;

	/**
	 * The validator is created once per fragment instance and is used both for the validity check
	 * and for the error text.
	 */
	public WebsiteMapUrlFragment(){

		mValidater = new UrlValidater();
	}

	@Override
	public View onCreateView(LayoutInflater	inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent =  inflater.inflate(R.layout.websitemap_wizard_url, null);

		mNameView = ((EditText) parent.findViewById(R.id.field_name));

		// Requires an arguments bundle; a missing siteUrl key only leaves the field empty.
		String url = getArguments().getString(KEY_URL);
		if (url != null) {
			mNameView.setText(url);
		}

		return parent;
	}

	@Override
	public void onPause() {
		// Clears the field error and hides the keyboard when leaving the step, but only while the
		// view still exists.
		super.onPause();

		View parent = getView();
		if(parent != null){
			mNameView.setError(null);

			InputMethodManager imm =
			            (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null) {
				imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
			}

		}
	}

	@Override
	public boolean isValidInput() {
		String text = getTextValue();
		// getTextValue gives null once the view is destroyed, and the validator receives that
		// value as it is.
		return mValidater.isValid(text);
	}

	@Override
	public void onCompleteInput() {
		Intent intent = new Intent();
		intent.putExtra(KEY_TAG, TAG_FRAGMENT);
		// Sends the raw field text under siteUrl, tagged "URL", to the host, which must implement
		// FragmentFinishListener.
		intent.putExtra(KEY_URL, getTextValue());
		FragmentFinishListener listener = (FragmentFinishListener) getSherlockActivity();
		listener.onFragmentFinish(FragmentFinishListener.Result.OK, intent);
	}

	@Override
	public void onInvalidInput() {
		View parent = getView();
		if(parent != null){
			EditText et = ((EditText)parent.findViewById(R.id.field_name));
			String name = getTextValue();
			// The error message comes from the validator for the current text, so it can name the
			// specific problem with the URL.
			et.setError(mValidater.getErrorMessage(getActivity(), name));
			et.requestFocus();
		}
	}


	/**
	 * 入力値を取得する。
	 * @return 入力値
	 */
	private String getTextValue() {
		View parent = getView();
		return parent != null ? mNameView.getText().toString() : null;
	}


}
