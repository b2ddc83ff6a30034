/*
 * Report form that sends a complaint about a user or about a website, chosen by EXTRA_MODE.
 * onCreate builds an InappropriateTarget for the mode and fills the reason spinner, and it closes
 * if the target can't be found in the app's contact and website data. Pressing send builds one
 * text from the chosen reason, or the typed text when the reason is "other", and adds device and
 * app info, the target's details, the account, the local time and any extra text. It then hands
 * that text to the target, which sends it through ApiCaller with this activity as the
 * RequestCallback. The callbacks either show a toast and close, or re-enable the form and show an
 * error dialog.
 */
package us.fc2.talk;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.WebsiteOnMap;
import us.fc2.util.Logger;
import us.fc2.util.form.FormUtils;

public class InappropriateFormActivity
extends SherlockFragmentActivity
implements AdapterView.OnItemSelectedListener, View.OnClickListener, RequestCallback {

	/**
	 * Intent extras read by this activity; EXTRA_MODE takes MODE_USER or MODE_WEBSITE.
	 */
	public static final String EXTRA_MODE = "mode"; // user or website form
	public static final String EXTRA_USER_ID = "user_id"; // user_id
	public static final String EXTRA_WEBSITE_ID = "website_id"; // website_id
	public static final String EXTRA_TEXT = "extra_text"; // extra text

	public static final int MODE_USER = 0;
	public static final int MODE_WEBSITE = 1;

	private static final String BR = "\n";

	/**
	 * One instance is shared by all instances of this activity, and SimpleDateFormat is not
	 * thread-safe, so formatting runs under a lock on it; times carry a time-zone suffix.
	 */
	private static final SimpleDateFormat DATE_FORMAT =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.JAPAN);

	private int mMode;
	private Spinner mSpinner;
	/**
	 * Set in onCreate from the mode and used by both the validity check and the send path.
	 */
	private InappropriateTarget mTarget = null;


	/*-----------------------------------------------------------------------*
	 * Override methods
	 *-----------------------------------------------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.i("# onCreate(Bundle)");
		setContentView(R.layout.inappropriate_form);

		getSupportActionBar().setIcon(R.drawable.splash_logo_small);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		TextView textTitle = (TextView) findViewById(R.id.text_title);
		mSpinner = (Spinner) findViewById(R.id.spinner_reason);
		mSpinner.setOnItemSelectedListener(this);

		// A missing mode extra means a user report.
		mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_USER);

		switch (mMode) {
		case MODE_USER:
			String userId = getIntent().getStringExtra(EXTRA_USER_ID);
			mTarget = new InappropriateTargetUser(userId);
			setTitle(R.string.irrelevance_user);

			textTitle.setText(getString(R.string.info_inappropriate_form));
			mSpinner.setAdapter(new ArrayAdapter<String>(
					this, R.layout.simple_spinner_dropdown_item,
					getResources().getStringArray(R.array.inappropriate_user_reason_entries)));
			break;

		case MODE_WEBSITE:
			String websiteId = getIntent().getStringExtra(EXTRA_WEBSITE_ID);
			mTarget = new InappropriateTargetWebsite(websiteId);
			setTitle(R.string.irrelevance_website);

			textTitle.setText(getString(R.string.info_inappropriate_website_form));

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					this, R.layout.simple_spinner_dropdown_item,
					getResources().getStringArray(R.array.inappropriate_website_reason_entries));
			mSpinner.setAdapter(adapter);

			// preselect a preset reason
			int position = adapter.getPosition(getString(R.string.preset_inappropriate_form_5));
			// Preselects the preset reason by looking up its text among the adapter's entries.
			mSpinner.setSelection(position);

			break;

		default:
			break;
		}

		// An unresolved user or website closes the form before the send button gets its listener,
		// so send can't run without a target.
		if (mTarget.isValidTarget() == false) {
			finish();
		}
		else {
			findViewById(R.id.btn_send).setOnClickListener(this);
		}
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;

			default:
				break;
			}
		return (result) ? result : super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Shows the free-text field only while the selected entry's text equals the "other"
		// string; the test compares displayed text, not position.
		String other = getString(R.string.other);
		String selected = ((TextView) view).getText().toString();

		if (other.equals(selected)) {
			findViewById(R.id.field_other).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.field_other).setVisibility(View.GONE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing.
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_send) {
			// テンプレの選択値がその他か判定する
			StringBuilder sb = new StringBuilder();
			// The report starts with the spinner position and the reason, e.g. position 3 gives "3
			// : " followed by the entry text or the typed reason.
			sb.append(mSpinner.getSelectedItemPosition()).append(" : ");
			String other = getString(R.string.other);
			String selected = ((TextView) mSpinner.getSelectedView()).getText().toString();
			if (other.equals(selected)) {
				EditText field = (EditText) findViewById(R.id.field_other);
				String reason = field.getText().toString();
				// An empty typed reason marks the field with an error and returns before the
				// progress bar shows or anything is sent.
				if (isValidReason(reason)) {
					sb.append(field.getText().toString());
				}
				else {
					field.setError(getString(R.string.dlg_title_error_input));
					field.requestFocus();
					return;
				}
			}
			else {
				sb.append(selected);
			}

			// 通報前にキーボードを閉じる
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is closed before the form is disabled for sending.
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

			// 送信開始
			showProgressBar(true);

			// 機種やOSに関するデバイス情報
			sb.append(BR).append(BR);
			// Sections follow in a fixed order (device, application, target, account, local time,
			// extra text), each with a label line and separated by blank lines.
			sb.append("Device info : ").append(BR);
			sb.append(FormUtils.getDeviceInfo());

			// アプリの情報
			sb.append(BR).append(BR);
			sb.append("Application info : ").append(BR);
			sb.append(FormUtils.getAppInfo(getApplicationContext()));

			// ターゲット(website or user)の情報を付加
			sb.append(BR).append(BR);
			// The target appends its own labelled block and trailing blank line, so the account
			// label follows directly.
			mTarget.appendTargetInfo(sb);

			// アカウント情報を付加
			sb.append("Account : ").append(BR);
			sb.append(Fc2Talk.account.toString());

			// Local time
			sb.append(BR).append(BR);
			synchronized (DATE_FORMAT) {
				sb.append("Local time : ").append(BR).append(DATE_FORMAT.format(new Date()));
			}

			// Extra text
			sb.append(BR).append(BR);
			// The blank lines above are appended even when there is no extra text, so the report
			// then ends with two newlines.
			String extraText = getIntent().getStringExtra(EXTRA_TEXT);
			if (extraText != null) {
				sb.append("Additional text : ").append(BR).append(extraText);
			}

			// The send is asynchronous; the result arrives through onCallFinished or onException
			// on this activity.
			report(sb.toString());
		}
	}

	/*-----------------------------------------------------------------------*
	 * Private methods
	 *-----------------------------------------------------------------------*/
	private boolean isValidReason(String reason) {
		// Any non-empty text passes, including whitespace alone.
		return (reason != null && 1 <= reason.length());
	}

	/***
	 * 対象(ユーザーorウェブサイト)を通報する
	 */
	private void report(String infoText) {
		Logger.d("report string test");
		mTarget.reportTarget(this, infoText);
	}

	private void showProgressBar(boolean show) {
		View progressBar = findViewById(R.id.progress_bar);
		// While sending, the spinner, send button and free-text field are disabled so the report
		// can't be edited or sent twice; passing false enables them again.
		mSpinner.setEnabled(show == false);
		findViewById(R.id.btn_send).setEnabled(show == false);
		findViewById(R.id.field_other).setEnabled(show == false);
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
		}
		else {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCallFinished(int requestId, Response response) {
		// A missing response or a status other than "OK" becomes an exception with the same
		// request id and code 1100 and takes the same error path.
		if (response == null || response.getStatus().equals("OK") == false) {
			Fc2TalkException e = new Fc2TalkException(requestId, "response is null", 1100);
			onException(e);
		}
		else {
			// An OK status can still carry an exception, which is checked before the send counts
			// as done.
			if (response.getException() != null) {
				onException(response.getException());
			}
			else {
				Toast.makeText(this, R.string.send_complete, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	public void onException(int requestId, Response response) {
		onException(response.getException());
	}

	public void onException(Exception e) {
		// Re-enables the form so the user can retry after the error dialog.
		showProgressBar(false);
		ErrorHandler.getInstance().showErrorDialog(this, e);
	}

	/*-----------------------------------------------------------------------*
	 * Private Inner class
	 *-----------------------------------------------------------------------*/
	private interface InappropriateTarget {

		/***
		 * ターゲットが有効かを判定する
		 * @return 有効か否か
		 */
		abstract boolean isValidTarget();

		/***
		 * ターゲット自身が通報を行う
		 */
		abstract void reportTarget(RequestCallback callback, String reason);

		/***
		 * ターゲットの情報をsbに追加する
		 */
		abstract void appendTargetInfo(StringBuilder sb);
	}

	/***
	 * ウェブサイトを通報する場合に使用する
	 */
	private class InappropriateTargetWebsite implements InappropriateTarget {

		/**
		 * Looked up by id in the app's talk data; mContact is the site's owner, found only when
		 * the website has owner info.
		 */
		private WebsiteOnMap mWebsite = null;
		private Contact mContact = null;

		public InappropriateTargetWebsite(String websiteId) {
			if (websiteId != null) {
				mWebsite = Fc2Talk.talk.getWebsiteById(websiteId);

				if (mWebsite != null && mWebsite.hasOwnerInfo()) {
					String userId = Integer.toString(mWebsite.getOwnerUserId());
					mContact = Fc2Talk.talk.getContactByUserId(userId);
				}
			}
		}

		@Override
		public void appendTargetInfo(StringBuilder sb) {
			sb.append("Website : ").append(BR);
			// Both fields are used without null checks, relying on isValidTarget having passed in
			// onCreate.
			sb.append(mWebsite.toString());
			sb.append(BR).append(BR);

			sb.append("Owner Contact : ").append(BR);
			sb.append(mContact.toString());
			sb.append(BR).append(BR);
		}

		@Override
		public void reportTarget(RequestCallback callback, String reason) {
			ApiCaller caller = new ApiCaller(Fc2Talk.account);
			// A website report goes out as a user report against the site's owner contact, with
			// request id 0.
			caller.reportInappropriateUser(0, callback, mContact, reason);
		}

		@Override
		public boolean isValidTarget() {
			return (mWebsite != null && mContact != null);
		}

	}

	/***
	 * ユーザーを通報する場合に使用する
	 */
	private class InappropriateTargetUser implements InappropriateTarget {

		private Contact mContact = null;

		public InappropriateTargetUser(String userId) {
			// The id comes from the intent's EXTRA_USER_ID, the same extra onCreate passes to this
			// constructor.
			String contactId = getIntent().getStringExtra(EXTRA_USER_ID);
			if (contactId != null) {
				mContact = Fc2Talk.talk.getContactByUserId(contactId);
			}
		}

		@Override
		public void appendTargetInfo(StringBuilder sb) {
			sb.append("Contact : ").append(BR);
			sb.append(mContact.toString());
			sb.append(BR).append(BR);
		}

		@Override
		public void reportTarget(RequestCallback callback, String reason) {
			ApiCaller caller = new ApiCaller(Fc2Talk.account);
			caller.reportInappropriateUser(0, callback, mContact, reason);
		}

		@Override
		public boolean isValidTarget() {
			// Valid only when the id matched a known contact.
			return mContact != null;
		}
	}

}
