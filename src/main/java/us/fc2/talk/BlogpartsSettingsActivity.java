/*
 * Shows the blog parts settings and keeps them in step with the server through ApiCaller, with the
 * screen bound to the shared preferences file named account. onCreate starts a fetch and shows the
 * progress view. When onCallFinished receives that first result, it stores the data in
 * Fc2Talk.account, inflates and fills the preference screen, and may open a tutorial dialog. Later
 * edits reach onSharedPreferenceChanged, which either registers a new URL or sends the one changed
 * field. Register and delete responses restart the activity so the screen is rebuilt for the new
 * registration state; every other outcome returns the view to normal mode.
 */
package us.fc2.talk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.net.Servers;
import us.fc2.talk.api.v1.Request;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.talk.view.CountableEditTextPreference;
import us.fc2.util.Logger;
import us.fc2.util.UrlValidater;

/**
 * ブログパーツの設定を表示する画面
 */
public class BlogpartsSettingsActivity
extends SherlockPreferenceActivity
implements Preference.OnPreferenceClickListener,
SharedPreferences.OnSharedPreferenceChangeListener, RequestCallback {

	// リクエストコード
	private static final int REQUEST_REGISTER_SETTING = 0x0;	///< 設定登録
	/**
	 * Each code goes out with its ApiCaller call and comes back to onCallFinished or onException,
	 * which switch on it, so the codes must stay distinct.
	 */
	private static final int REQUEST_SEND_SETTING = 0x1;	///< 設定送信
	private static final int REQUEST_FIRST_GET_SETTING = 0x2;	///< 設定取得
	private static final int REQUEST_DELETE_SETTING = 0x3;	///< 設定削除

	// 画面要素
	private static enum SettingElements {
		/**
		 * Each constant holds a string resource id whose text is a preference key.
		 * initializePreferences calls findPreference for every constant and uses the result
		 * without a null check, so each key must exist in the blogparts_settings XML.
		 */
		URL(R.string.pref_key_blogparts_url),
		SUSPEND(R.string.pref_key_blogparts_suspend),
		ZOOM_LEVEL(R.string.pref_key_blogparts_zoom_level),
		COMMENT(R.string.pref_key_blogparts_comment),
		TAG(R.string.pref_key_blogparts_tag),
		TAG_EXPLAIN(R.string.pref_key_blogparts_tag_explain),
		HELP(R.string.pref_key_blogparts_help);

		private SettingElements(int keyIndex) {
			mKeyId = keyIndex;
		}

		public int keyId() {
			return mKeyId;
		}
		private int mKeyId;

		/**
		 * 未登録時にも表示させるかどうか
		 * @return 未登録時にも表示させるならtrue
		 */
		public boolean isEnableNotRegistered() {
			// Before registration only URL and HELP stay on screen; initializePreferences removes
			// every other element.
			switch (this) {
				case URL:
				case HELP:
					return true;
				default:
					return false;
			}
		}

		/**
		 * 押下可能かどうか
		 * @return 押下可能ならtrue
		 */
		public boolean isEnable() {
			// TAG_EXPLAIN stays visible but disabled, so it reads as text and cannot be pressed.
			switch (this) {
				case TAG_EXPLAIN:
					return false;
				default:
					return true;
			}
		}
	}

	/**
	 * Sent as the talk_api header value when showTutorialDialog loads the help page.
	 */
	private static final int API_VERSION = 2;

	// タグの使用用途
	private static final int TAG_USE_TYPE_COPY = 0x0;	///< タグのコピー
	/**
	 * These match the item positions in showTagManageDialog's list: copy is first (0) and mail is
	 * second (1).
	 */
	private static final int TAG_USE_TYPE_MAIL = 0x1;	///< タグのメール送信

	/**
	 * Request code for the map screen, matched in onActivityResult.
	 */
	private static final int ACTIVITY_MAP = 1;

	// 表示制御
	private static final int VIEW_MODE_REQUESTING = 0x1;	///< 要求中
	/**
	 * The two modes accepted by switchViews; any other value is ignored there.
	 */
	private static final int VIEW_MODE_NORMAL = 0x0;	///< 通常状態

	// 要求中に表示するプログレス
	private View mProgress;

	// APIコール実行者
	private ApiCaller mApiCaller = null;

	/**
	 * Set in initializePreferences from whether the stored URL passes the validator. It decides
	 * whether a URL edit registers or updates, whether the delete footer appears and what
	 * applyParameterToUI shows.
	 */
	private boolean mRegistered = false;

	/**
	 * The same validator checks URLs here and is attached to the URL preference, so both apply one
	 * rule.
	 */
	private static UrlValidater sUrlValidater = new UrlValidater();

	/**
	 * Set by switchViews while a request is in flight, so that onBackPressed ignores Back until
	 * the response or error arrives.
	 */
	private boolean mBackCancel = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preference list starts empty; its items are added only after the first fetch
		// returns, in initializePreferences.
		setContentView(R.layout.common_list);
		// This has to run before addPreferencesFromResource so that every inflated preference
		// binds to the file named account instead of the default preferences.
		getPreferenceManager().setSharedPreferencesName("account");

		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.blogparts_setting);
		ab.setIcon(R.drawable.splash_logo_small);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		// グルグルの表示/非表示設定
		mProgress = findViewById(R.id.progress_layout);
		// Hidden until switchViews enters requesting mode, which happens right after the first
		// fetch is issued.
		mProgress.setVisibility(View.GONE);

		// ポスト送信するためのApiCaller
		mApiCaller = new ApiCaller(Fc2Talk.account);

		// 設定取得の実行
		mApiCaller.getBlogpartsSetting(REQUEST_FIRST_GET_SETTING, this);
		// ぐるぐるにする
		switchViews(VIEW_MODE_REQUESTING);
	}

	/**
	 * 引数のグループ内にあるkeyを持つpreferenceを取り除く。
	 * @param pg
	 * @param key 取り除きたいpreferenceのkey
	 * @return 取り除けた場合はtrue
	 */
	private boolean removePreference(PreferenceGroup pg, String key) {
		// A null key cannot match, so the method returns false without searching.
		if (key == null) {
			return false;
		}

		// Searches depth first and stops at the first match, so a duplicate key elsewhere stays in
		// place.
		for (int i = 0, l = pg.getPreferenceCount(); i < l; i++) {
			Preference child = pg.getPreference(i);
			if (key.equals(child.getKey())) {
				pg.removePreference(child);
				return true;
			} else if (child instanceof PreferenceGroup) {
				PreferenceGroup childGroup = (PreferenceGroup)child;
				if (removePreference((PreferenceGroup)child, key)) {
					// A nested group left empty by the removal is removed from its parent too, so
					// no empty category header remains.
					if (childGroup.getPreferenceCount() == 0) {
						pg.removePreference(child);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Logger.w("+ onSharedPreferenceChanged(SharedPreferences, String)");

		// A URL edit acts only when the stored value validates. Before registration, a valid URL
		// registers a new setting with zoom level 13. After registration, it is sent as an update.
		// An invalid URL only resets the title to the unregistered text and sends nothing.
		if(key.equals(getString(SettingElements.URL.keyId()))) {
			String value = Fc2Talk.account.getBlogpartsUrl(getString(R.string.no_value));
			if(sUrlValidater.isValid(value)) {
				findPreference(key).setTitle(value);
				if(!mRegistered) {
					int defaultZoomLevel = 13;
					mApiCaller.registerBlogpartsSetting(REQUEST_REGISTER_SETTING, this, value, defaultZoomLevel, true, false);
				} else {
					sendBlogpartsSetting(key);
				}
			} else {
				String notRegistered = getString(R.string.blogparts_url_default);
				findPreference(key).setTitle(notRegistered);
			}
		} else {
			// Keys that are not sendable fields, such as TAG or HELP, end in sendBlogpartsSetting
			// without any request.
			sendBlogpartsSetting(key);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean onPreferenceClick(Preference preference) {
		// Only TAG, ZOOM_LEVEL and HELP act on a click. Edits to URL, SUSPEND and COMMENT arrive
		// later through onSharedPreferenceChanged.
		final String key = preference.getKey();

		if (key.equals(getString(SettingElements.TAG.keyId()))) {
			showTagManageDialog();
		} else if (key.equals(getString(SettingElements.ZOOM_LEVEL.keyId()))) {
			startMapView();
		} else if (key.equals(getString(SettingElements.HELP.keyId()))) {
			startHelpView();
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Until the first fetch completes there is no preference screen, so nothing is registered
		// here; initializePreferences registers the listener itself.
		if (getPreferenceScreen() != null) {
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (getPreferenceScreen() != null) {
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// 来所アクセス計測IDの送信
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// 離所アクセス計測IDの送信
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		// ホームボタン
		case android.R.id.home:
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// ブログパーツ設定マップ画面
		case ACTIVITY_MAP:
			// 設定変更時
			if (resultCode == RESULT_OK) {
				// Falls back to 13 when the extra is absent. Rounding turns 12.6 into 13 and 12.4
				// into 12 before the value is stored and sent.
				float zoomLevel = data.getFloatExtra("zoom_level", 13);
				int zoomLevelRounded = Math.round(zoomLevel);
				Fc2Talk.account.setBlogpartsZoomLevel(zoomLevelRounded);

				// ズームレベルを更新
				String key = getString(SettingElements.ZOOM_LEVEL.keyId());
				sendBlogpartsSetting(key);
			}

			// 設定変更なし
			break;

		default:
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onCallFinished(int requestCode, Response response) {
		Logger.i("+ onCallFinished(int, Response)");

		// A null response is handled as a failure with no exception, which shows the generic
		// critical error.
		if (response == null) {
			onException(requestCode, null);
			return;
		}

		Logger.d(response.toString());

		// PreferenceChangeListenerを阻害
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null) {
			// Preference writes made while handling the response are not delivered to
			// onSharedPreferenceChanged, so they cannot start another request.
			preferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		boolean isChangedRegisterState = false;
		switch (requestCode) {
			// 設定登録
			case REQUEST_REGISTER_SETTING:
				storeBlogparts(response);
				isChangedRegisterState = true;
				break;
			// 設定送信の場合は表示に反映されるのみ
			case REQUEST_SEND_SETTING:
				applyParameterToUI();
				break;
			// 初回の設定取得＆設定格納
			case REQUEST_FIRST_GET_SETTING:
				// The order matters. storeBlogparts must fill the account before
				// initializePreferences derives mRegistered from the stored URL, and
				// applyParameterToUI needs both the preferences and that flag.
				storeBlogparts(response);
				// preference更新
				initializePreferences();
				applyParameterToUI();
				if (!Fc2Talk.account.isBlogpartsTutorialFinished()) {
					showTutorialDialog();
				}
				break;
			case REQUEST_DELETE_SETTING:
				isChangedRegisterState = true;
				// A successful delete clears the local copy; the restart below then shows the
				// unregistered screen.
				Fc2Talk.account.clearBlogpartsSetting();
				break;
			default:
				Logger.e("Invalid REQUEST CODE: " + requestCode);
				break;
		}

		// PreferenceChangeListenerを復旧
		if (preferenceScreen != null) {
			preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		// Register and delete change which elements exist and whether the footer is shown, so the
		// screen is rebuilt rather than patched.
		if (isChangedRegisterState) {
			// 登録状態が変化した場合は登録ボタンの表示が変わるので画面を最初からスタートさせる
			finish();
			startActivity(new Intent(BlogpartsSettingsActivity.this, BlogpartsSettingsActivity.class));
		} else {
			// 再表示
			switchViews(VIEW_MODE_NORMAL);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onException(int requestCode, Response response) {
		Logger.e("onException()");
		// Skipped once the activity is finishing, for example after a restart has already begun.
		if(!isFinishing()) {
			if(requestCode == REQUEST_REGISTER_SETTING) {
				// A failed registration clears the local settings so they do not hold a setting
				// the server never created.
				Fc2Talk.account.clearBlogpartsSetting();
			}
			String message;
			// Without an exception to describe, the generic critical message is used; otherwise
			// ErrorHandler builds the text.
			if(response == null || response.getException() == null) {
				message = getString(R.string.error_critical);
			} else {
				message = ErrorHandler.getDialogMessage(this, response.getException());
			}
			showErrorDialog(message);
			switchViews(VIEW_MODE_NORMAL);
		}
	}

	/**
	 * バックボタン押下時の動作
	 */
	@Override
	public void onBackPressed() {
		// グルグル中はバックキャンセルする
		if(!mBackCancel) {
			super.onBackPressed();
		}
	}

	/**
	 * 設定画面の項目を初期化する。
	 */
	private void initializePreferences() {
		// Runs only from the first-fetch response; register and delete restart the activity
		// instead of calling it again, so the XML is never added twice.
		addPreferencesFromResource(R.xml.blogparts_settings);

		String notRegistered = getString(R.string.blogparts_url_default);
		String urlKey = getString(SettingElements.URL.keyId());
		Preference urlPreference = findPreference(urlKey);
		((CountableEditTextPreference) urlPreference).setValidater(sUrlValidater);

		// 登録されたことがあるなら変更で済むがなければ登録なので削除
		String url = Fc2Talk.account.getBlogpartsUrl(notRegistered);
		// The no-value fallback is passed so a missing URL is treated as unregistered when it
		// fails validation.
		mRegistered = sUrlValidater.isValid(url);

		// The delete button is offered only for an existing registration and is added as a list
		// footer, not as a preference.
		if(mRegistered) {
			Context context = Fc2Talk.account.getContext();
			LayoutInflater inflater =
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ListView list = (ListView)findViewById(android.R.id.list);
			View footerView = inflater.inflate(R.layout.blogparts_setting_footer, null);
			Button button = (Button)footerView.findViewById(R.id.btn_blogparts_remove);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDeleteConfirmDialog();
				}
			});
			list.addFooterView(footerView);
		}
		// The click listener is set on every element before unregistered ones are removed, so
		// those that remain respond.
		for(SettingElements ie : SettingElements.values()) {
			String key = getString(ie.keyId());
			Preference preference = findPreference(key);
			preference.setOnPreferenceClickListener(this);
			if(mRegistered || ie.isEnableNotRegistered()) {
				preference.setEnabled(ie.isEnable());
			} else {
				removePreference(getPreferenceScreen(), key);
			}
		}
		// Done here because onResume ran before the screen existed and registered nothing.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * ヘルプを表示する
	 */
	private void startHelpView() {
		// WebViewActivityで呼び出す
		int titleId = R.string.blogparts_help_about;
		Uri uri = getHelpUri();
		Intent intent = new Intent(BlogpartsSettingsActivity.this, WebViewActivity.class);
		intent.setData(uri);
		intent.putExtra("extra_title", titleId);
		intent.putExtra("no_reload", true);
		startActivity(intent);
	}

	/**
	 * 地図上の画面を表示する
	 */
	private void startMapView() {
		// Opens the map at the stored zoom level, or 13 if none is stored; the result comes back
		// to onActivityResult.
		int defaultZoomLevel = 13;
		int zoomLevel = Fc2Talk.account.getBlogpartsZoomLevel(defaultZoomLevel);
		Intent intent = new Intent(BlogpartsSettingsActivity.this, BlogpartsLocationMapActivity.class);
		intent.putExtra("area_key", "");
		intent.putExtra("zoom_level", (float) zoomLevel);
		startActivityForResult(intent, ACTIVITY_MAP);
	}

	/**
	 * ブログパーツ設定の削除
	 */
	private void deleteSetting() {
		Logger.d("deleteSetting()");

		// Deletion needs a registered key; when the screen is unregistered, the confirm does
		// nothing.
		if(mRegistered) {
			String blogpartsKey = Fc2Talk.account.getBlogpartsKey();
			mApiCaller.deleteBlogpartsSetting(REQUEST_DELETE_SETTING, this, blogpartsKey);
			switchViews(VIEW_MODE_REQUESTING);
		}
	}

	/**
	 * エラーダイアログ表示
	 *
	 * @param message
	 */
	private void showErrorDialog(String message) {
		// Errors appear as a short toast; a null message shows nothing.
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 削除確認ダイアログ表示
	 */
	private void showDeleteConfirmDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
				getString(R.string.blogparts_setting_remove_dlg_title)).setMessage(
				getString(R.string.blogparts_setting_remove_dlg_confirm)).setPositiveButton(
				R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,int id) {
						Logger.d("onClick");
						deleteSetting();
					}
				}).setNegativeButton(R.string.no, null).create();
		dialog.setOwnerActivity(this);
		dialog.show();
	}

	/**
	 * タグ管理ダイアログ画面を表示する。
	 */
	private void showTagManageDialog() {
		// 選択肢
		String[] items = {getString(R.string.copy), getString(R.string.send_mail)};

		AlertDialog dialog = new AlertDialog.Builder(this)
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent sendIntent;
				String notFound = getString(R.string.no_value);
				// The no_value text stands in when no tag is stored, so copy and mail still have
				// something to use.
				String blogpartsTag = Fc2Talk.account.getBlogpartsScriptTag(notFound);
				switch (which) {
				case TAG_USE_TYPE_COPY:
					Context context = Fc2Talk.account.getContext();
					ClipboardManager clipBoard =
							(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipBoard.setText(blogpartsTag);
					// 完了したのでメッセージだす
					String body = getString(R.string.blogparts_setting_tag_copy_done);
					Toast.makeText(context, body, Toast.LENGTH_SHORT).show();
					break;
				case TAG_USE_TYPE_MAIL:
					try {
						// The message/rfc822 type limits the chooser to mail-capable handlers. If
						// none exists, the exception is only printed.
						sendIntent  = new Intent(Intent.ACTION_SEND);
						sendIntent .setType("message/rfc822");
						sendIntent .putExtra(Intent.EXTRA_TEXT, blogpartsTag);

						startActivity(Intent.createChooser(sendIntent, ""));
					} catch(ActivityNotFoundException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}).create();

		dialog.setOwnerActivity(this);
		dialog.show();
	}

	/**
	 * 引数で指定されたモードに応じて表示を変更する。
	 *
	 * @param mode
	 */
	private void switchViews(int mode) {
		// Disabling the list blocks further edits while a request is pending, and mBackCancel
		// blocks Back.
		View list = findViewById(android.R.id.list);
		switch (mode) {
		case VIEW_MODE_REQUESTING:
			list.setEnabled(false);
			mProgress.setVisibility(View.VISIBLE);
			mBackCancel = true;
			break;
		case VIEW_MODE_NORMAL:
			list.setEnabled(true);
			mProgress.setVisibility(View.GONE);
			mBackCancel = false;
			break;
		default:
			break;
		}
	}

	/**
	 * ブログパーツの設定を画面に反映する。
	 */
	private void applyParameterToUI() {
		// Called only from onCallFinished while the change listener is unregistered, so setChecked
		// persisting a value does not start another send.
		String notRegistered = getString(R.string.blogparts_url_default);
		String urlKey = getString(SettingElements.URL.keyId());
		Preference urlPreference = findPreference(urlKey);

		if(mRegistered) {
			// URL
			String url = Fc2Talk.account.getBlogpartsUrl(notRegistered);
			urlPreference.setTitle(url);

			// サービス停止
			String suspendKey = getString(SettingElements.SUSPEND.keyId());
			CheckBoxPreference suspendPreference =
					(CheckBoxPreference)findPreference(suspendKey);
			boolean disable = Fc2Talk.account.isBlogpartsDisable();
			suspendPreference.setChecked(disable);

			// ステータス表示
			String showStatusKey = getString(SettingElements.COMMENT.keyId());
			CheckBoxPreference showStatusPreference =
					(CheckBoxPreference)findPreference(showStatusKey);
			boolean showStatus = Fc2Talk.account.getBlogpartsShowStatus();
			showStatusPreference.setChecked(showStatus);

			// ズームレベル
			String zoomKey = getString(SettingElements.ZOOM_LEVEL.keyId());
			Preference zoomPreference = findPreference(zoomKey);

			int defaultZoomLevel = 13;
			int zoomLevel = Fc2Talk.account.getBlogpartsZoomLevel(defaultZoomLevel);
			// The label is followed by the number, for example the zoom label then 13.
			String zoomSummary = getString(R.string.blogparts_area_zoom_level) + zoomLevel;
			zoomPreference.setSummary(zoomSummary);

			// TAG
			String tagKey = getString(SettingElements.TAG.keyId());
			Preference tagPreference = findPreference(tagKey);
			tagPreference.setTitle(Fc2Talk.account.getBlogpartsScriptTag(notRegistered));
		} else {
			urlPreference.setTitle(notRegistered);
		}
	}

	/**
	 * ブログパーツ設定をUpdate
	 */
	private void sendBlogpartsSetting(String key) {
		// Finds the element whose resolved key equals the changed key; unknown keys leave elem
		// null and nothing is sent.
		SettingElements elem = null;
		for (SettingElements testElem: SettingElements.values()) {
			if(key.equals(getString(testElem.keyId()))) {
				elem = testElem;
				break;
			}
		}

		if (elem != null) {
			Bundle params = new Bundle();

			String blogpartsKey = Fc2Talk.account.getBlogpartsKey();
			params.putString("key", blogpartsKey);

			switch (elem) {
				case URL:
					// An empty fallback is sent as siteUrl when no URL is stored.
					String url = Fc2Talk.account.getBlogpartsUrl("");
					params.putString("siteUrl", url);
					break;
				case SUSPEND:
					params.putInt("disabled",
							Fc2Talk.account.isBlogpartsDisable() ? 1 : 0);
					break;
				case ZOOM_LEVEL:
					int defaultZoomLevel = 13;
					int zoomLevel = Fc2Talk.account.getBlogpartsZoomLevel(defaultZoomLevel);
					params.putInt("zoom", zoomLevel);
					break;
				case COMMENT:
					params.putInt("showStatus",
							Fc2Talk.account.getBlogpartsShowStatus() ? 1: 0);
					break;
				default:
					break;
			}

			// key以外の項目がある場合のみ送信する
			if (params.size() > 1) {
				mApiCaller.updateBlogpartsSetting(REQUEST_SEND_SETTING, this, params);
			}
		}
	}

	/**
	 * 初期設定完了を促すダイアログ画面を表示する
	 */
	private void showTutorialDialog() {
		try {
			Uri uri = getHelpUri();
			WebView webView = new WebView(this);
			Account account = Fc2Talk.account;
			Bundle headerParams = new Bundle();
			headerParams.putString("secret_token", account.getSecretToken());
			headerParams.putString("talk_uuid", account.getUuid());
			headerParams.putString("talk_api", String.valueOf(API_VERSION));
			headerParams.putString("X-Talk-Device-Info", ApiCaller.getDeviceInfo(account));
			// The page is loaded with the same account headers the API requests build, so the help
			// server can identify the user.
			Map<String, String> httpHeaders = Request.createHeaders(headerParams, null);
			webView.loadUrl(uri.toString(), httpHeaders);
			// The dialog cannot be cancelled. The tutorial counts as finished only after OK, so it
			// reappears on the next first fetch until then.
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.blogparts_help_about))
					.setView(webView)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Fc2Talk.account.setBlogpartsTutorialFinished(true);
						}
					}).create();
			dialog.setOwnerActivity(this);
			dialog.show();
		} catch (IllegalStateException e) {
		} catch (WindowManager.BadTokenException e) {
		}
	}

	/**
	 * WebViewで開くヘルプ画面のURIを返す。
	 *
	 * @return ヘルプURIを返す
	 */
	private Uri getHelpUri() {
		int urlId = R.string.blogparts_web_help_url;
		return Servers.getApiUri(getString(urlId));
	}

	/**
	 * リクエストの結果、受け取ったブログパーツ設定をストアする
	 *
	 * @param response
	 * @return 設定データの数
	 */
	private int storeBlogparts(Response response) {
		// Only the first element of data is read; an empty array stores nothing. The count is
		// returned either way.
		JSONArray dataArray = response.getJsonArray("data");
		int dataNum = dataArray.length();

		int dataIndex = 0;
		if (dataNum > dataIndex) {
			try {
				// json取り出し
				Account account = Fc2Talk.account;
				JSONObject data = dataArray.getJSONObject(dataIndex);
				String blogpartsKey = response.getStringValue(data, "key");
				String siteUrl = response.getStringValue(data, "siteUrl");
				int zoomLevel = response.getIntegerValue(data, "zoom");
				int isDisable = response.getIntegerValue(data, "disabled");
				int showStatus = response.getIntegerValue(data, "showStatus");
				String scriptTag = response.getStringValue(data, "tag");

				// 設定を格納する
				if (blogpartsKey != null) {
					account.setBlogpartsKey(blogpartsKey);
				}
				if (siteUrl != null) {
					account.setBlogpartsUrl(siteUrl);
				}
				// A field read as -1 or null is skipped and its stored value is left unchanged. 0
				// and 1 flags become false and true.
				if (zoomLevel != -1) {
					account.setBlogpartsZoomLevel(zoomLevel);
				}
				if (isDisable != -1) {
					account.setBlogpartsDisable(isDisable != 0);
				}
				if (showStatus != -1) {
					account.setBlogpartsShowStatus(showStatus != 0);
				}
				if (scriptTag != null) {
					account.setBlogpartsScriptTag(scriptTag);
				}
			} catch (JSONException e) {
				// All values are read before any is stored, so a JSONException from getJSONObject
				// leaves the account untouched.
				e.printStackTrace();
			}
		}

		return dataNum;
	}
}
