/*
 * Loads a start URI from the intent into a WebView, sending account credentials and device details
 * as request headers. onCreate sets up the action bar and WebView, installs the view and chrome
 * clients, and calls request(); the reload menu item calls request() again to fetch the start URI
 * with freshly built headers. The view client toggles the progress bar, hands some links to an
 * outside app, and closes the screen on load errors or HTTP auth challenges. The chrome client
 * turns JavaScript alert and confirm calls into dialogs and declines prompt. Subclasses can swap
 * either client through the protected factory methods.
 */
package us.fc2.talk;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.fc2.talk.api.v1.Request;
import us.fc2.talk.data.Account;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;

public class WebViewActivity extends SherlockFragmentActivity {
	public static final String EXTRA_TITLE     = "extra_title";
	public static final String EXTRA_NO_RELOAD = "no_reload";
	protected static final String WEBVIEW_DIALOG = "dialog";

	/**
	 * Links that start with this prefix are opened outside the app with the prefix removed.
	 */
	private static final String OuterBrowserScheme = "out.";
	/**
	 * Help-site URLs matching this pattern, over http or https, are also opened outside the app.
	 */
	private static final Pattern OuterBrowserURL = Pattern.compile("^https?://help\\.fc2(?:cn)?\\.com/");
	/**
	 * Sent as the talk_api value.
	 */
	private static final int API_VERSION = 2;

	private WebView mWebView;
	private ProgressBar mProgress;
	/**
	 * Kept so request() always reloads the original page, not whichever page is currently shown.
	 */
	private Uri startUri;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_web);

		Intent intent = getIntent();

		ActionBar ab = getSupportActionBar();

		// A string resource id. A value of 0, which is also the default when the extra is missing,
		// leaves the default title.
		int titleId = intent.getIntExtra(EXTRA_TITLE, 0);
		if (titleId > 0) {
			ab.setTitle(titleId);
		}
		ab.setIcon(R.drawable.splash_logo_small);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		mWebView  = (WebView) findViewById(R.id.web);

		startUri = intent.getData();
		// Without a data URI there is nothing to load; returning here also skips the WebView
		// setup.
		if (startUri == null) {
			Logger.e("no start uri found.");
			finish();
			return;
		}

		// Webview Settings.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setAppCacheEnabled(false);
		webSettings.setDefaultTextEncodingName("UTF-8");
		mWebView.setWebViewClient(createWebViewClient());
		mWebView.setWebChromeClient(createWebChromeClient());

		request();
	}

	/**
	 * Reads the shared account on every call, so a reload picks up the current token and uuid.
	 */
	private void request() {
		Account account = Fc2Talk.account;

		Bundle params = new Bundle();
		params.putString("secret_token", account.getSecretToken());
		params.putString("talk_uuid", account.getUuid());
		params.putString("talk_api", Integer.toString(API_VERSION));
		params.putString("X-Talk-Device-Info", ApiCaller.getDeviceInfo(account));
		Map<String, String> httpHeaders = Request.createHeaders(params, null);

		mWebView.loadUrl(startUri.toString(), httpHeaders);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.webview, menu);

		// Callers pass EXTRA_NO_RELOAD as true to hide the reload item.
		if (getIntent().getBooleanExtra(EXTRA_NO_RELOAD, false)) {
			menu.findItem(R.id.menu_reload).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_reload:
			// Loads the start URI again with new headers, so the original page returns even after
			// in-page navigation.
			request();
			break;
		default:
			done = false;
			break;
		}
		return done ? done : super.onOptionsItemSelected(item);
	}

	private void errorDisp(int id) {
		Toast toast = Toast.makeText(this, id, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onBackPressed() {
		// Closes the screen directly instead of stepping back through the WebView's page history.
		finish();
	}

	protected WebView getWebView() {
		return mWebView;
	}

	protected ProgressBar getProgressBar() {
		return mProgress;
	}

	/**
	 * Hooks that let subclasses supply their own clients; onCreate installs whatever these return.
	 */
	protected WebViewClient createWebViewClient() {
		return new InternalWebViewClient();
	}

	protected WebChromeClient createWebChromeClient() {
		return new InternalWebChromeClient();
	}

	protected class InternalWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgress.setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Load the URL with 'out.' scheme on browser.
			if (url != null && url.startsWith(OuterBrowserScheme)) {
				String url2 = url.substring(OuterBrowserScheme.length());
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
				startActivity(intent);
				return true;
			}

			// Native Browser で開くパターン.
			Matcher matcher = OuterBrowserURL.matcher(url);
			// With the ^ anchor, find() only matches at the start of the URL. Any other URL
			// returns false and loads inside the WebView.
			if (matcher.find()) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}

			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// Any reported load error shows a generic message and closes the screen.
			errorDisp(R.string.error_common_unknown);
			finish();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// After super handles the challenge, the screen reports a critical error and closes;
			// HTTP authentication is not carried on here.
			super.onReceivedHttpAuthRequest(view, handler, host, realm);

			errorDisp(R.string.error_critical);
			finish();
			return;
		}
	}

	protected class InternalWebChromeClient extends WebChromeClient {

		/**
		 * Whether the pending confirm dialog ends as a cancel. It is set to true before each
		 * dialog and cleared only by that dialog's OK button.
		 */
		private boolean mCancel;

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Returning true tells the WebView that this code handles the alert; the script waits
			// until result.confirm() runs in the dismiss listener. Newlines become <br> in the
			// text handed to the dialog.
			String msg = message != null ? message : "";
			AlertDialogFragment dlg = AlertDialogFragment.newInstance(
					null,
					msg.replace("\n", "<br>"), Gravity.NO_GRAVITY);
			dlg.setPositiveButton(android.R.string.ok, null);
			dlg.setDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					result.confirm();
				}
			});
			dlg.setCanceledOnTouchOutside(false);
			dlg.setOnPauseDismiss(true);
			dlg.show(getSupportFragmentManager(), WEBVIEW_DIALOG);
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			String msg = message != null ? message : "";
			// Defaults to cancel, so any close other than the OK button answers the script's
			// confirm() with false.
			mCancel = true;
			final AlertDialogFragment dlg = AlertDialogFragment.newInstance(
					null,
					msg.replace("\n", "<br>"), Gravity.NO_GRAVITY);
			dlg.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCancel = false;
				}
			});
			dlg.setNegativeButton(R.string.cancel, null);
			dlg.setDismissListener(
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (mCancel) {
								result.cancel();
							}
							else {
								result.confirm();
							}
						}
					}
			);
			dlg.setCanceledOnTouchOutside(false);
			dlg.setOnPauseDismiss(true);
			dlg.show(getSupportFragmentManager(), WEBVIEW_DIALOG);

			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			// prompt() is declined: a toast is shown and cancel() answers the script at once.
			Toast toast = Toast.makeText(WebViewActivity.this, "Not support for prompt()", Toast.LENGTH_LONG);
			toast.show();
			result.cancel();
			return true;
		}
	}
}
