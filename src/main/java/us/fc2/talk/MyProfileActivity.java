/*
 * Shows the signed-in account's profile as a preference screen backed by the "account" shared
 * preferences, and keeps it in step with the server. onCreate fetches the profile, and
 * onCallFinished merges each reply into mLastMyProfileResponse and stores it with the change
 * listener detached, so loading does not echo back as uploads. Each user edit goes through
 * onSharedPreferenceChanged to sendParams, which uploads one field, or first runs a server text
 * check for name, status and about text. A failed check rewrites the stored profile from the last
 * snapshot. The icon goes from pick to crop to upload, and views stay disabled while any request
 * is pending.
 */
package us.fc2.talk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.talk.view.CountableEditTextPreference;
import us.fc2.util.Logger;
import us.fc2.util.SharedPreferencesListenerBinder;
import us.fc2.util.ThumbnailPick;

public class MyProfileActivity extends SherlockPreferenceActivity implements View.OnClickListener,
SharedPreferences.OnSharedPreferenceChangeListener, RequestCallback {

	/**
	 * Ties each profile preference key resource to its JSON key in requests and responses. A
	 * non-null checkTextType marks the three fields (NAME, STATUS, PROFILE) that need a server
	 * text check before upload.
	 */
	private static enum ParamType{
		NAME(R.string.pref_key_my_name, "uName", ApiCaller.NgWordCheckType.NAME),
		SEX(R.string.pref_key_my_sex, "gen"),
		SEX_DISP(R.string.pref_key_my_sex_disp, "genDisp"),
		BIRTHDAY(R.string.pref_key_birthday, "bDay"),
		BIRTHDAY_DISP(R.string.pref_key_birthday_disp, "bDayDisp"),
		AGE_DISP(R.string.pref_key_age_disp, "ageDisp"),
		STATUS(R.string.pref_key_my_status, "status", ApiCaller.NgWordCheckType.PROFILE),
		PROFILE(R.string.pref_key_my_profile, "about", ApiCaller.NgWordCheckType.PROFILE),
		BLOG_URL(R.string.pref_key_my_fc2_blog_url, "fc2BlogUrl"),
		THM_URL(R.string.pref_key_my_icon_url, "thmUrl"),
		TALKID(R.string.pref_key_my_talkid, "talkId"),
		TALKID_DISP(R.string.pref_key_talkid_disp, "talkIdDisp"),
		POINT_SUM(R.string.pref_key_current_point, "pointSum"),
		PAY_POINT_TAG(R.string.pref_key_point_tag_pay, "payPointTag"),
		GET_POINT_TAG(R.string.pref_key_point_tag_get, "getPointTag");

		/**
		 * prefKeyId is a string resource id, not the key itself; onCreate resolves it with
		 * getString to fill mParamTypeMap.
		 */
		public final int prefKeyId;
		public final String requestKey;
		public final ApiCaller.NgWordCheckType checkTextType;

		private ParamType(final int id, final String key){
			this(id, key, null);
		}

		private ParamType(final int id, final String key, final ApiCaller.NgWordCheckType type){
			prefKeyId = id;
			requestKey = key;
			checkTextType = type;
		}

		public boolean needCheckText(){
			return checkTextType != null;
		}

		/**
		 * False for the icon URL, both talk ID entries and the three point counts, so
		 * setSummaryFromPreferences sets summaries on the other nine of the fifteen types.
		 */
		public boolean needSummary(){
			return (this != THM_URL) && (this != TALKID) && (this != TALKID_DISP)
					&& (this != POINT_SUM) && (this != PAY_POINT_TAG) && (this != GET_POINT_TAG);
		}

		/**
		 * storeResponseImpl reads these three keys with getIntegerValue and defaults them to 0
		 * rather than "" when initializing.
		 */
		public boolean isInteger(){
			return (this == POINT_SUM) || (this == PAY_POINT_TAG) || (this == GET_POINT_TAG);
		}
	}

	/** REQUEST CODE of UPDATE_PROFILE (THM_URL) */
	private static final int REQUEST_UPLOAD_ICON = 1;
	/** REQUEST CODE of UPDATE_PROFILE (OTHER THAN THM_URL) */
	private static final int REQUEST_UPLOAD_MY_PROFILES = 2;
	/** REQUEST CODE of GET_MY_PROFILES */
	private static final int REQUEST_GET_MY_DATA = 3;
	/** REQUEST_CODE of CHECK_USER_INPUT_TEXT */
	private static final int REQUEST_TEXT_CHECK = 4;

	/** Request codes of the activities started for a result */
	private static final int ACTIVITY_REQUEST_PICK_IMAGE = 1;
	private static final int ACTIVITY_REQUEST_CROP_IMAGE = 2;
	private static final int ACTIVITY_REQUEST_PHONE_NUMBER = 3;

	/**
	 * Modes understood by switchViews; any other value leaves the views unchanged.
	 */
	private static final int VIEW_MODE_NORMAL = 0;
	private static final int VIEW_MODE_REQUESTING = 1;

	/**
	 * onCreate registers this activity as click listener on each id, so every id must exist in the
	 * my_profile layout or setOnClickListener fails on a null view.
	 */
	private static int[] sActionIds = new int[]{
		R.id.image_my_icon,
		R.id.btn_regist_talkid,
		R.id.btn_regist_phone_number,
	};

	/**
	 * Each validator wraps an Account check together with its matching error message;
	 * sValidateFields assigns them to preference keys.
	 */
	private static CountableEditTextPreference.Validater sNameValidater = new CountableEditTextPreference.Validater() {

		@Override
		public boolean isValid(final Editable paramEditable) {
			return Account.isValidName(paramEditable.toString());
		}

		@Override
		public String getErrorMessage(final Context paramContext, final Editable paramEditable) {
			return Account.getNameErrorMessage(paramContext, paramEditable.toString());
		}
	};

	private static CountableEditTextPreference.Validater sStrValidater = new CountableEditTextPreference.Validater() {

		@Override
		public boolean isValid(final Editable paramEditable) {
			return Account.isValidProfileStr(paramEditable.toString());
		}

		@Override
		public String getErrorMessage(final Context paramContext, final Editable paramEditable) {
			return Account.getProfileStrErrorMessage(paramContext, paramEditable.toString());
		}
	};

	private static CountableEditTextPreference.Validater sUrlValidater = new CountableEditTextPreference.Validater() {

		@Override
		public boolean isValid(final Editable paramEditable) {
			return Account.isValidUrl(paramEditable.toString());
		}

		@Override
		public String getErrorMessage(final Context paramContext, final Editable paramEditable) {
			return Account.getUrlErrorMessage(paramContext, paramEditable.toString());
		}
	};

	private static SparseArray<CountableEditTextPreference.Validater> sValidateFields;

	static{
		// Keys are string resource ids. onCreate casts each matching preference to
		// CountableEditTextPreference, so all four must be that type in my_profile.xml. Status and
		// about text share one validator.
		sValidateFields = new SparseArray<CountableEditTextPreference.Validater>();
		sValidateFields.put(R.string.pref_key_my_name, sNameValidater);
		sValidateFields.put(R.string.pref_key_my_status, sStrValidater);
		sValidateFields.put(R.string.pref_key_my_profile, sStrValidater);
		sValidateFields.put(R.string.pref_key_my_fc2_blog_url, sUrlValidater);
	}

	private ApiCaller mApiCaller;
	private final Map<String, String> mSexValuesMap = new HashMap<String, String>();
	private final Map<String, String> mPrivacyValuesMap = new HashMap<String, String>();
	private final Map<String, ParamType> mParamTypeMap = new HashMap<String, ParamType>();
	private SharedPreferencesListenerBinder mSharedPreferenceChangeBinder;
	/**
	 * Merged snapshot of the last known server profile, keyed by request keys. A failed text check
	 * restores preferences from it.
	 */
	private Response mLastMyProfileResponse = null;
	/**
	 * Preference key whose edit is pending a text check. Null means the check is done, and
	 * sendParams then uploads directly.
	 */
	private String mCheckPrefKey = null;
	private ImageLoader mImageLoader;
	private RequestQueue mQueue;

	/**
	 * Target file returned when cropping starts; the crop result is read back from it.
	 */
	private File mCropFile;
	/**
	 * Lets writeMyDataFromServer avoid reattaching the listener while the activity is paused.
	 */
	private boolean mResumed = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		Logger.d("# onCreate(Bundle)");

		super.onCreate(savedInstanceState);

		final PreferenceManager pm = getPreferenceManager();
		// Must be set before addPreferencesFromResource so the screen reads and writes the
		// "account" file.
		pm.setSharedPreferencesName("account");
		addPreferencesFromResource(R.xml.my_profile);
		setContentView(R.layout.my_profile);

		final ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.page_title_my_profile);
		ab.setIcon(R.drawable.splash_logo_small);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		mQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);

		// Seeds an empty JSON object so storeResponseImpl has something to write into; the first
		// GET reply then fills in every ParamType key.
		mLastMyProfileResponse = new Response(REQUEST_GET_MY_DATA);
		mLastMyProfileResponse.setResponseJson(new JSONObject().toString());

		for(int id : sActionIds){
			findViewById(id).setOnClickListener(this);
		}

		final Resources r = getResources();
		final String[] sexStrings = r.getStringArray(R.array.user_sex_entries);
		final String[] sexValues = r.getStringArray(R.array.user_sex_values);
		// Value and label arrays are paired by index, and the loop runs over the label array's
		// length, so the value array must be at least as long.
		for(int i = 0, length = sexStrings.length; i < length; i++){
			mSexValuesMap.put(sexValues[i], sexStrings[i]);
		}
		final String[] privacyStrings = r.getStringArray(R.array.privacy_policy_simple);
		final String[] privacyValues = r.getStringArray(R.array.privacy_policy_simple_values);
		for(int i = 0, length = privacyStrings.length; i < length; i++){
			mPrivacyValuesMap.put(privacyValues[i], privacyStrings[i]);
		}

		// Lets sendParams map a changed preference key string back to its ParamType.
		for(ParamType type: ParamType.values()){
			mParamTypeMap.put(getString(type.prefKeyId), type);
		}
		showMyIcon();

		mApiCaller = new ApiCaller(Fc2Talk.account);
		// Views are disabled right away, and only onCallFinished or onException enables them
		// again.
		mApiCaller.getMyProfile(REQUEST_GET_MY_DATA, this);
		switchViews(VIEW_MODE_REQUESTING);

		// 生年月日ダイアログの表示の抑制
		final Preference pref = findPreference(getString(R.string.pref_key_birthday));
		// Returning true consumes the click, so the editor dialog never opens and only the toast
		// appears.
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(final Preference paramPreference) {
				Toast.makeText(MyProfileActivity.this, R.string.error_birthday_cannot_change_any_more, Toast.LENGTH_LONG).show();
				return true;
			}
		});

		// Attaches each validator to the preference named by its key.
		for(int i = 0, length = sValidateFields.size(); i < length; i++){
			final int key = sValidateFields.keyAt(i);
			final CountableEditTextPreference p = (CountableEditTextPreference) findPreference(getString(key));
			p.setValidater(sValidateFields.valueAt(i));
		}

		// Creating the binder does not attach it; onResume binds it and onPause unbinds it.
		mSharedPreferenceChangeBinder = new SharedPreferencesListenerBinder(getPreferenceScreen().getSharedPreferences(), this);
	}

	@Override
	protected void onResume() {

		Logger.d("# onResume()");

		super.onResume();

		mResumed = true;
		mSharedPreferenceChangeBinder.bind();

		// Re-read on every resume, because the talk ID and phone number are changed in the
		// activities started from this screen.
		showTalkID();
		showPhoneNumber();

		// The Volley queue is started and stopped with the activity, so image requests pause while
		// it is in the background.
		if(null != mQueue){
			mQueue.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		mResumed = false;
		mSharedPreferenceChangeBinder.unbind();

		if(null != mQueue){
			mQueue.stop();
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
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		Logger.d("# onActivityResult(int, int, Intent)");

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results and null data are ignored. ACTIVITY_REQUEST_PHONE_NUMBER has no case
		// here, so the phone number view is refreshed only by onResume.
		if(resultCode == RESULT_OK && data != null){
			switch(requestCode){
			case ACTIVITY_REQUEST_PICK_IMAGE:
				// Starts the crop activity and keeps the file it will write, which the crop result
				// needs.
				mCropFile = ThumbnailPick.startCropImage(this, data.getData(), ACTIVITY_REQUEST_CROP_IMAGE);
				break;
			case ACTIVITY_REQUEST_CROP_IMAGE:
				// The cropped image is shown locally at once, before the upload finishes.
				final Uri uploadIconUri = ThumbnailPick.getCropedData(data, mCropFile);
				if(uploadIconUri != null){
					final ImageView iv = (ImageView) findViewById(R.id.image_my_icon);
					iv.setImageURI(uploadIconUri);
					switchViews(VIEW_MODE_REQUESTING);
					uploadIcon(uploadIconUri);
				}
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onClick(final View v) {

		final int id = v.getId();
		Logger.d("onClick(" + getResources().getResourceEntryName(id) + ") called");

		if(id == R.id.image_my_icon){
			ThumbnailPick.startPickImage(this, ACTIVITY_REQUEST_PICK_IMAGE);
		}
		else if(id == R.id.btn_regist_phone_number){
			showPhoneNumberInputWizard();
		}
		else if(id == R.id.btn_regist_talkid){
			showTalkIdInputWizard();
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

		Logger.w("+ onSharedPreferenceChanged(SharedPreferences, String)");

		// 電話番号はここでは送信しない
		if(!key.equals(getString(R.string.pref_key_my_tel))){
			// Marks this key as pending, so sendParams runs a text check for NAME, STATUS and
			// PROFILE and uploads other fields at once. Keys missing from mParamTypeMap still
			// refresh summaries but send nothing.
			mCheckPrefKey = key;
			setSummaryFromPreferences();
			sendParams(key);
		}
	}

	@Override
	public void onCallFinished(final int requestCode, final Response response) {

		Logger.i("+ onCallFinished(int, Response)");

		// A null response is handled as a failure with no exception to report.
		if(response == null){
			onException(requestCode, null);
		}
		else{
			Logger.d(response.toString());
			switch(requestCode){
			case REQUEST_GET_MY_DATA:
			case REQUEST_UPLOAD_ICON:
			case REQUEST_UPLOAD_MY_PROFILES:
				// A GET reply initializes every key, so missing values become 0 or "". An update
				// merges only the keys it returns: an update reply without pointSum keeps the
				// previous pointSum in the snapshot.
				if(requestCode == REQUEST_GET_MY_DATA){
					storeResponseWithInitialize(mLastMyProfileResponse, response);
				}
				else{
					storeResponse(mLastMyProfileResponse, response);
				}
				// Stores the raw reply, not the merged snapshot.
				writeMyDataFromServer(response);
				setSummaryFromPreferences();
				switchViews(VIEW_MODE_NORMAL);
				break;
			case REQUEST_TEXT_CHECK:
				// On "NG" the stored profile is rewritten from the snapshot and summaries revert.
				// The server's reason is then shown, and if it is null no dialog appears.
				final String status = response.getStringValue("status");
				if(status != null && status.equals("NG")){
					final String reason = response.getStringValue("reason");
					if(mLastMyProfileResponse != null){
						writeMyDataFromServer(mLastMyProfileResponse);
						setSummaryFromPreferences();
					}
					showErrorDialog(reason, null);
					switchViews(VIEW_MODE_NORMAL);
				}
				else{
					// mCheckPrefKey is cleared before sendParams so isCompleteCheckText returns
					// true and the value is uploaded instead of checked again. The upload's reply
					// then re-enables the views.
					if(mCheckPrefKey != null){
						String prefKey = mCheckPrefKey;
						mCheckPrefKey = null;
						sendParams(prefKey);
					}
					else{
						// No key is pending, so nothing follows the check and the views are
						// re-enabled here.
						switchViews(VIEW_MODE_NORMAL);
					}
				}
				break;
			default:
				Logger.e("Invalid REQUEST CODE: " + requestCode);
				switchViews(VIEW_MODE_NORMAL);
				break;
			}
		}
	}

	private void uploadIcon(final Uri uri){
		final Bundle params = new Bundle();
		// Only URIs whose scheme starts with "file" are attached as "thm"; other schemes send an
		// update with an empty bundle.
		if(uri != null && uri.getScheme().startsWith("file")){
			params.putParcelable("thm", uri);
		}
		mApiCaller.updateProfile(REQUEST_UPLOAD_ICON, this, params);
	}

	@Override
	public void onException(final int requestCode, final Response response) {

		Logger.e("onException()");

		// Nothing happens while finishing, so no dialog is shown over a closing activity.
		if(!isFinishing()){
			switch(requestCode){
			case REQUEST_UPLOAD_MY_PROFILES:
				showErrorDialog(getString(R.string.error_update_profile), null);
				break;
			// Restores the preferences from the snapshot, as the "NG" path in onCallFinished does.
			case REQUEST_TEXT_CHECK:
				showErrorDialog(response);
				if(mLastMyProfileResponse != null){
					writeMyDataFromServer(mLastMyProfileResponse);
					setSummaryFromPreferences();
				}
				break;
			default:
				showErrorDialog(response);
				break;
			}
			switchViews(VIEW_MODE_NORMAL);
		}
	}

	/**
	 * Disables the list, both buttons and the icon and shows the progress bar while requesting;
	 * the normal mode reverses each of these.
	 */
	private void switchViews(final int mode){
		final View list = findViewById(android.R.id.list);
		final View talkidButton = findViewById(R.id.btn_regist_talkid);
		final View phoneButton = findViewById(R.id.btn_regist_phone_number);
		final View progress = findViewById(R.id.progress_bar);
		final View icon = findViewById(R.id.image_my_icon);

		switch(mode){
		case VIEW_MODE_NORMAL:
			list.setEnabled(true);
			talkidButton.setEnabled(true);
			phoneButton.setEnabled(true);
			icon.setEnabled(true);
			progress.setVisibility(View.INVISIBLE);
			break;
		case VIEW_MODE_REQUESTING:
			list.setEnabled(false);
			talkidButton.setEnabled(false);
			phoneButton.setEnabled(false);
			icon.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void setSummaryFromPreferences(){

		Logger.d("setSummaryFromPreferences() called");

		final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
		final String notFound = getString(R.string.no_value);

		for(ParamType type: ParamType.values()){
			if(type.needSummary()){
				final String key = getString(type.prefKeyId);
				// Missing and empty values both show the no_value string.
				String value = sharedPreferences.getString(key, notFound);
				if(TextUtils.isEmpty(value)){
					value = notFound;
				}
				// Raw values are shown as their labels: SEX through the sex arrays, the three
				// _DISP types through the privacy arrays. Values with no label are shown raw.
				switch(type){
				case SEX:
					final String disp = mSexValuesMap.get(value);
					value = (disp != null) ? disp : value;
					break;
				case SEX_DISP:
				case BIRTHDAY_DISP:
				case AGE_DISP:
					final String disp2 = mPrivacyValuesMap.get(value);
					value = (disp2 != null) ? disp2 : value;
					break;
				}
				findPreference(key).setSummary(value);
			}
		}

	}

	private void sendParams(final String refreshKey){

		// A null key sends nothing. So does a key without a ParamType, and then the views keep
		// their current mode.
		if(refreshKey != null){

			Logger.d("getSendParams(" + refreshKey + ") called");

			final ParamType paramType = mParamTypeMap.get(refreshKey);
			if(paramType != null){
				final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
				final String notFound = getString(R.string.no_value);

				final String value = sharedPreferences.getString(refreshKey, notFound);
				// A check is sent only while a key is pending and the type has a check type.
				// Otherwise the single field is uploaded under its request key.
				if(!isCompleteCheckText() && paramType.needCheckText()){
					mApiCaller.checkUserInputText(REQUEST_TEXT_CHECK, this, paramType.checkTextType, value);
					switchViews(VIEW_MODE_REQUESTING);
				}
				else{
					final Bundle params = new Bundle();
					params.putString(paramType.requestKey, value);
					mApiCaller.updateProfile(REQUEST_UPLOAD_MY_PROFILES, this, params);
					switchViews(VIEW_MODE_REQUESTING);
				}
			}
		}
	}

	private void showMyIcon(){
		final String url = Fc2Talk.account.getIconUrl();
		Logger.d("  url : " + url);
		// Only http, https or ftp URLs that match the pattern are loaded; otherwise the layout's
		// own image stays. The contact picture serves as both placeholder and error image.
		if((url != null)
				&& url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")){
			final ImageView iv = (ImageView) findViewById(R.id.image_my_icon);
			final ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv, R.drawable.ic_contact_picture, R.drawable.ic_contact_picture);
			mImageLoader.get(url, listener);
		}
	}

	private void showTalkID(){
		final View button = findViewById(R.id.btn_regist_talkid);
		final TextView text = (TextView) findViewById(R.id.text_talkid);
		final View label = findViewById(R.id.text_talkid_label);
		// Starts in the unregistered state, then the talk ID decides which of the button or the
		// text and label stays visible.
		button.setVisibility(View.VISIBLE);
		text.setVisibility(View.GONE);
		label.setVisibility(View.GONE);
		final String talkid = Fc2Talk.account.getTalkId();
		if((talkid == null) || talkid.equals("")){
			button.setVisibility(View.VISIBLE);
			text.setVisibility(View.GONE);
			label.setVisibility(View.GONE);
		}
		else{
			button.setVisibility(View.GONE);
			text.setText(talkid);
			text.setVisibility(View.VISIBLE);
			label.setVisibility(View.VISIBLE);
		}
	}

	private void showPhoneNumber(){
		final String phone = Fc2Talk.account.getPhoneNumber();
		final View button = findViewById(R.id.btn_regist_phone_number);
		final TextView text = (TextView) findViewById(R.id.text_phone_number);
		final View label = findViewById(R.id.text_phone_label);
		if((phone == null) || phone.equals("")){
			button.setVisibility(View.VISIBLE);
			text.setVisibility(View.GONE);
			label.setVisibility(View.GONE);
		}
		else{
			button.setVisibility(View.GONE);
			text.setText(phone);
			text.setVisibility(View.VISIBLE);
			label.setVisibility(View.VISIBLE);
		}
	}

	private void writeMyDataFromServer(final Response response){

		Logger.d("writeMyDataFromServer() Start");

		// Storing the profile rewrites preferences, so the change listener is detached first.
		// Otherwise each stored value would come back through onSharedPreferenceChanged and be
		// sent to the server again. It is reattached after the store only while resumed.
		mSharedPreferenceChangeBinder.unbind();

		Fc2Talk.account.storeMyProfile(response);

		if(mResumed){
			mSharedPreferenceChangeBinder.bind();
		}

		Logger.d("writeMyDataFromServer() End");
	}

	private void showTalkIdInputWizard(){

		final Intent intent = new Intent(this, AccountSettingsActivity.class);
		// Started without a result; a new talk ID is shown by showTalkID on the next onResume.
		intent.putExtra("mode", 1);
		startActivity(intent);
	}

	private void showPhoneNumberInputWizard(){
		final Intent intent = new Intent(this, SmsAuthorizationDialogActivity.class);
		// onActivityResult has no case for this request code; the number shows up through
		// showPhoneNumber on resume.
		startActivityForResult(intent, ACTIVITY_REQUEST_PHONE_NUMBER);
	}

	private void showErrorDialog(final String message, final DialogInterface.OnClickListener onClickListener){

		// A null message, such as an "NG" reply without a reason, shows no dialog.
		if(message != null){
			final String title = getString(R.string.dlg_title_error);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title)
			.setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.yes, onClickListener)
			.create()
			.show();
		}

	}

	private void showErrorDialog(final Response response){
		// Passes the response's exception, or null when there is no response, to ErrorHandler.
		ErrorHandler.getInstance().showErrorDialog(this, (response == null) ? null : response.getException(), false);
	}

	private boolean isCompleteCheckText(){
		return mCheckPrefKey == null;
	}

	private void storeResponseWithInitialize(final Response dst, final Response src){
		storeResponseImpl(dst, src, true);
	}

	private void storeResponse(final Response dst, final Response src){
		storeResponseImpl(dst, src, false);
	}

	/**
	 * For each ParamType, copies the value under its request key from src into the JSON returned
	 * by dst.getResponseJson(). When initializing, keys missing from src are set to 0 or "". A
	 * JSONException is logged for that key only, and the loop moves on to the next type.
	 */
	private void storeResponseImpl(final Response dst, final Response src, final boolean initialize){

		final JSONObject dstJson = dst.getResponseJson();

		for(ParamType type: ParamType.values()){
			try{
				if(type.isInteger()){
					if(src.has(type.requestKey)){
						final int value = src.getIntegerValue(type.requestKey);
						dstJson.put(type.requestKey, value);
					}
					else if(initialize){
						dstJson.put(type.requestKey, 0);
					}
				}
				else{
					if(src.has(type.requestKey)){
						final String value = src.getStringValue(type.requestKey);
						dstJson.put(type.requestKey, value);
					}
					else if(initialize){
						dstJson.put(type.requestKey, "");
					}
				}
			}
			catch(JSONException e){
				e.printStackTrace();
				Logger.e("JSONException ! " + type);
			}
		}
	}
}
