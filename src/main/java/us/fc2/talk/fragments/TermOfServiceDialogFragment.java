/*
 * Shows the terms of service in a title-less dialog and reports what happens to an optional
 * OnClickButtonListener. A WebView loads the page from a URL held in string resources. Pressing
 * the agree button calls onClickButton and then dismisses the dialog. A page load error dismisses
 * the dialog and then calls onError, and every pause calls onPause. The button label can be
 * replaced through a string resource id in the arguments Bundle, and the WebView made in
 * onCreateView is torn down in onDestroy.
 */
package us.fc2.talk.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import us.fc2.talk.R;
import us.fc2.util.Logger;

public class TermOfServiceDialogFragment extends SherlockDialogFragment implements
		View.OnClickListener {
	/**
	 * All three callbacks receive the result of this fragment's getActivity().
	 */
	public interface OnClickButtonListener {
		public void onClickButton(FragmentActivity activity);
		public void onPause(FragmentActivity activity);
		public void onError(FragmentActivity activity);
	}
	private static final String BUTTON_STRING_ID = "button_string_id";

	/**
	 * Passes 0 as the label id, which the other factory treats as keeping the layout's own label.
	 */
	public static TermOfServiceDialogFragment newInstance(OnClickButtonListener listener) {
		return newInstance(listener, 0);
	}

	public static TermOfServiceDialogFragment newInstance(OnClickButtonListener listener, int button_str) {
		TermOfServiceDialogFragment flg = new TermOfServiceDialogFragment();
		flg.listener = listener;
		// Only a positive id is stored, so 0 or a negative value leaves the fragment with no
		// arguments and the default label.
		if (button_str > 0) {
			Bundle args = new Bundle();
			args.putInt(BUTTON_STRING_ID, button_str);
			flg.setArguments(args);
		}
		return flg;
	}

	/**
	 * Held only in this field and not in the arguments Bundle, so every callback site checks it
	 * for null first.
	 */
	private OnClickButtonListener listener = null;
	private WebView mWebView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Fc2);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.term_of_service, null);

		mWebView = (WebView) parent.findViewById(R.id.terms_of_service_body);
		WebSettings webSettings=mWebView.getSettings();
		// File access and the application cache are turned off for the loaded page.
		webSettings.setAllowFileAccess(false);
		webSettings.setAppCacheEnabled(false);
		webSettings.setDefaultTextEncodingName("UTF-8");
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				// The dialog is dismissed before onError runs, so the listener sees it already
				// closing.
				dismiss();
				if (listener != null) {
					listener.onError(getActivity());
				}
			}
		});
		mWebView.loadUrl(getString(R.string.url_term_of_service));

		parent.findViewById(R.id.button_agree).setOnClickListener(this);

		Bundle args = getArguments();
		if (args != null) {
			int str_id = args.getInt(BUTTON_STRING_ID);
			if (str_id > 0) {
				((TextView)parent.findViewById(R.id.button_agree)).setText(str_id);
			}
		}

		return parent;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Fires on every pause of the fragment, not only when the user leaves the dialog.
		if (listener != null) {
			listener.onPause(getActivity());
		}
	}
	@Override
	public void onDestroy() {
		Logger.d("onDestroy() called");
		super.onDestroy();
		if (mWebView != null) {
			// The WebView is detached from its parent and its child views are removed before
			// destroy() is called on it.
			ViewGroup parent = (ViewGroup) (mWebView.getParent());
			if (parent != null) {
				parent.removeView(mWebView);
			}
			mWebView.removeAllViews();
			mWebView.destroy();
		}
	}
	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onClickButton(getActivity());
		}
		// The listener runs before dismiss(), while the fragment is still attached.
		dismiss();
	}
}
