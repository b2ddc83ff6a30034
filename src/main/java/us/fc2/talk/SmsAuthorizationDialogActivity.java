/*
 * Screen where the user enters a phone number for SMS authorization. onCreate preselects the
 * spinner's country from the default locale and pre-fills the field with the device's line number.
 * onClick validates the input and converts it to international form, then sendUserTel sends its
 * country code and national digits through ApiCaller. mIsRequesting and switchViews keep only one
 * request in flight: the flag is set when sending and cleared in onCallFinished or onException. A
 * status of OK stores the number on the account and closes the screen; any other outcome shows an
 * error dialog.
 */
package us.fc2.talk;

import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Locale;

import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;

/**
 * 電話番号による利用認証をリクエストする画面。
 * 端末の国、電話番号に、デバイスから取得できる値が埋め込まれる。
 */
public class SmsAuthorizationDialogActivity extends SherlockFragmentActivity implements
		View.OnClickListener,
		AdapterView.OnItemSelectedListener,
		RequestCallback {

	/**
	 * Request code passed to the API call and matched again in onCallFinished.
	 */
	private static final int REQUEST_SET_PHONE_NUMBER = 0x01;
	private static final int VIEW_MODE_NORMAL = 0;
	private static final int VIEW_MODE_REQUESTING = 1;
	
	/**
	 * Both buttons share onClick, which tells them apart by id.
	 */
	private static final int[] sActionIds = new int[] {
		R.id.btn_positive,
		R.id.btn_negative,
	};
	
	private ApiCaller mApiCaller;
	private boolean mIsRequesting;
	
	/**
	 * International-format number, saved to the account only when the server answers OK.
	 */
	private String mPhoneNumber; // リクエスト中の電話番号

	/**
	 * ユーザーの電話番号を認証のためにサーバーに送る。
	 * リクエスト中の場合は何もしない
	 * @param phoneNumber
	 */
	private void sendUserTel(String phoneNumber) {
		// Blocks a second send while one is pending. switchViews also disables the send button for
		// the same period.
		if(mIsRequesting) {
			Logger.e("mIsRequesting!");
			return;
		}
		mIsRequesting = true;
		
		// Example: +81 90-1234-5678 gives country code 81 and national digits 09012345678.
		int countryPhone = SmsAuthorizationUtils.getCountryCode(phoneNumber);
		String nationalNumber = SmsAuthorizationUtils.getNationalNumber(phoneNumber);
		
		mApiCaller.registrPhoneNumber(REQUEST_SET_PHONE_NUMBER, this, nationalNumber, countryPhone);
		mPhoneNumber = phoneNumber;
		
		switchViews(VIEW_MODE_REQUESTING);
	}
	
	/**
	 * アクティビティの初期化処理
	 * (ボタンのイベントリスナを設定、入力フィールドをデバイス値で埋める)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d("# onCreate(Bundle)");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_authorization_confirm);
		setTitle(R.string.phone_registration);

		// アクションバーの設定
		ActionBar ab = getSupportActionBar();
		ab.setIcon(R.drawable.splash_logo_small);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		// 国の設定
		Spinner countrySpinner = (Spinner) findViewById(R.id.spinner_phone_country);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.country_disp_list, android.R.layout.simple_spinner_item);
		countrySpinner.setAdapter(adapter);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		countrySpinner.setPromptId(R.string.info_phone_country_prompt);
		// Spinner positions index R.array.country_code_alpha2 as well as the display list. Both
		// arrays must therefore list the countries in the same order.
		countrySpinner.setSelection(getTerminalCountryPos());
		countrySpinner.setOnItemSelectedListener(this);
		
		// 電話番号の設定
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(tm != null) {
			EditText editTel = (EditText) findViewById(R.id.field_phone_number);
			editTel.setText(tm.getLine1Number()); // or null
		}
		
		// ボタンのクリックリスナを設定
		for(int id : sActionIds) {
			findViewById(id).setOnClickListener(this);
		}
		
		mApiCaller = new ApiCaller(Fc2Talk.account);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Google Analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Google Analytics
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * 端末により取得された国コードに対応してspinnerの初期選択位置を返す
	 * @return 一致しない場合は0
	 */
	private int getTerminalCountryPos() {
		final String arr[] = getResources().getStringArray(R.array.country_code_alpha2);
    	String country = Locale.getDefault().getCountry();
    	Logger.i("now country : " + country);
    	
		int ret = 0;
		// Compares exact strings. Locale country codes are upper-case, so the array entries must
		// be upper-case too to match.
		for(int i = 0; i < arr.length; i++) {
			if(arr[i].equals(country)) {
				ret = i;
				break;
			}
		}

    	return ret;
    }
    
	/**
	 * 国選択を変更した場合に入力フィールドのエラーを消す
	 */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {

    	Logger.d("onItemSelected( , , " + position + ", " + id + ") called");
    	
    	EditText editTel = (EditText) findViewById(R.id.field_phone_number);
		// Passing null clears the error; the field also regains focus.
		setErrorEditText(editTel, null);
	}

	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	

	//==================================================
	//  選択イベントのハンドラ
	//==================================================
	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		Resources res = getResources();
		Logger.d("onClick(" + res.getResourceEntryName(id) + ") Start");

		// 送信ボタン/キャンセルボタン
		if(id == R.id.btn_positive) {
			
			EditText editTel = (EditText) findViewById(R.id.field_phone_number);
			editTel.setError(null); // reset error
			// All whitespace is removed before validation, so "090 1234 5678" becomes
			// "09012345678".
			String strTel = editTel.getText().toString().replaceAll("\\s", "");

			String isoCountry = getIsoCountryCode(); // 国コードを取得

			if(strTel.length() == 0) {
				// 電話番号を入力するように指示
				setErrorEditText(editTel, getString(R.string.info_phone_authorization_tel_none));
				
			// 日本の番号の場合のみ携帯番号であることを要求する
			} else if(!SmsAuthorizationUtils.isMobileNumber(strTel, isoCountry) && "JP".equals(isoCountry)) {
				setErrorEditText(editTel, getString(R.string.error_not_mobile_phone_number));
				
			} else {
				
				// Example: 09012345678 with JP becomes +81 90-1234-5678. A null result means the
				// library judged the number invalid or found no country code.
				strTel = SmsAuthorizationUtils.getInternationalPhoneNumber(strTel, isoCountry);
				if(strTel == null) {
					Logger.e("data null!");
					setErrorEditText(editTel, getString(R.string.error_invalid_phone_number));
				} else {
					sendUserTel(strTel);
				}
			}
			
		} else if(id == R.id.btn_negative) {
			finish();
		}
		
	}

	//==================================================
	//  オプションメニュー系
	//==================================================
	
	// ActionBarのHomeボタンのタップ処理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
		switch(item.getItemId()) {

		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}

	/**
	 * エラーをフィールドにセットして、そのフィールドにフォーカスする
	 * @param editText
	 * @param errorStr
	 */
	private void setErrorEditText(EditText editText, String errorStr) {
		editText.setError(errorStr);
		editText.requestFocus();
	}
	
	private String getIsoCountryCode() {
		Spinner countrySpinner = (Spinner) findViewById(R.id.spinner_phone_country);
		int sel = countrySpinner.getSelectedItemPosition();
		
		String ret = SmsAuthorizationUtils.getIsoCountryCode(getApplicationContext(), sel);

		return ret;
	}

	/**
	 * VIEW_MODE_REQUESTING disables the send button and shows the progress bar; VIEW_MODE_NORMAL
	 * reverses both. Any other value changes nothing.
	 */
	private void switchViews(int viewMode) {
		View sendButton = findViewById(R.id.btn_positive);
		View progress = findViewById(R.id.progress_bar);
		
		switch(viewMode) {
		case VIEW_MODE_NORMAL:
			sendButton.setEnabled(true);
			progress.setVisibility(View.INVISIBLE);
			break;
		case VIEW_MODE_REQUESTING:
			sendButton.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Shows the same generic failure alert whatever the cause. The alert is dismissed when the
	 * activity pauses.
	 */
	private void showErrorDialog(final Exception e) {
		
		String str = getString(R.string.error_registration_failed);
		AlertDialogFragment adf = AlertDialogFragment.newInstance(
				getString(R.string.error), str, android.R.drawable.ic_dialog_alert);
		
		adf.setPositiveButton(R.string.yes, null);
		adf.setOnPauseDismiss(true);
		adf.show(getSupportFragmentManager(), "exit");
	}
	
	/**
	 * API呼び出し完了時に呼び出される
	 * @param requestCode
	 * @param response
	 */
	@Override
	public void onCallFinished(int requestCode, Response response) {

		Logger.i("onCallFinished() called requestCode = " + requestCode);
		
		// A response that arrives after finish() is dropped without touching the views.
		if(isFinishing()) {
			Logger.e("activity Finished!");
			return;
		}
		
		// 送信呼び出しの終わりなので、送信フラグを解除
		mIsRequesting = false;
		switchViews(VIEW_MODE_NORMAL);
		
		Logger.d(response.toString());
		String status = response.getStatus();

		// 処理成功
		if("OK".equalsIgnoreCase(status)) {
			
			switch(requestCode) {
			
			// Only this request code is handled. An OK for any other code changes nothing beyond
			// re-enabling the button.
			case REQUEST_SET_PHONE_NUMBER:
				// 送信した番号をユーザーデータへ反映
				Fc2Talk.account.setPhoneNumber(mPhoneNumber);
				finish(); // 送信後終了
				break;
			}
		} else {
			
			// エラーメッセージ表示
			Logger.e(response.getMessage());
			showErrorDialog(null);
		}
	}

	/**
	 * API呼び出しに失敗した時に呼び出される
	 * @param requestCode
	 * @param response
	 */
	@Override
	public void onException(int requestCode, Response response) {
		// Unwraps the Response and shares the failure handling of onException(Exception).
		onException(response.getException());
	}
	
	/**
	 * 処理失敗のイベントを受け取ると送信を中断する
	 * @param error
	 */
	public void onException(Exception error) {
		Logger.e("onException() called " + error.getLocalizedMessage(), error);

		// API呼び出し完了なので状態を変更
		mIsRequesting = false;
		switchViews(VIEW_MODE_NORMAL);
		
		showErrorDialog(null);
	}

}
