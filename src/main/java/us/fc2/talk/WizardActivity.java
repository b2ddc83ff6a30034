/*
 * Runs a multi-step profile setup wizard that shows one AbsWizardFragment at a time and collects
 * each step's values into a shared Bundle, mInputParams. The Next button validates the current
 * step, optionally waits for a remote check, stores the values and advances; past the last step it
 * shows a terms-of-service dialog. Accepting the terms starts a chain of ApiCaller requests whose
 * results arrive in onCallFinished, each handler issuing the next request. The chain updates the
 * profile, converts a temporary account if one exists, and uploads the geo settings. It then
 * reloads the profile and geo settings and opens BaseContentActivity. Step position and collected
 * values survive recreation through the saved instance state.
 */
package us.fc2.talk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.talk.fragments.AbsWizardFragment;
import us.fc2.talk.fragments.TermOfServiceDialogFragment;
import us.fc2.talk.fragments.UserBirthdayFragment;
import us.fc2.talk.fragments.UserFc2IDWarningFragment;
import us.fc2.talk.fragments.UserIconFragment;
import us.fc2.talk.fragments.UserNameFragment;
import us.fc2.talk.fragments.UserPrivacyFragment;
import us.fc2.talk.fragments.UserSexFragment;
import us.fc2.talk.view.SimpleIndicatorView;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.FragmentFinishListener;
import us.fc2.util.Logger;

public class WizardActivity extends SherlockFragmentActivity implements View.OnClickListener, RequestCallback {
	/** アクティビティに渡す戻るボタンをおしたら戻るかのフラグ */
	public static final String ARG_CAN_GO_BACK = "can_go_back";

	private static final String FRAGMENT_DIALOG = "dialog";
	private static final String FRAGMENT_ERROR_DIALOG = "error_dialog";

	/** ユーザ名のキー名 */
	public static final String KEY_NAME = "uName";
	/** 性別のキー名 */
	public static final String KEY_SEX = "gen";
	/** 性別の公開設定のキー名 */
	public static final String KEY_SEX_PRIVACY = "genDisp";
	/** 誕生日のキー名 */
	public static final String KEY_BIRTHDAY = "bDay";
	/** 誕生日の公開設定のキー名 */
	public static final String KEY_BIRTHDAY_DISP = "bDayDisp";
	/** 年齢の公開設定のキー名 */
	public static final String KEY_AGE_DISP = "ageDisp";
	/** 画像ファイルパスのキー名 */
	public static final String KEY_IMAGE_URI = "thm";
	/** マップ共有設定のキー名 */
	public static final String KEY_MAP_PRIVACY_POLICY = "mapPolicy";
	/** GPS精度設定のキー名 */
	public static final String KEY_GPS_ACCURACY = "gpsAcc";

	/** GPS精度の選択肢の値 */
	public static String[] GpsAccuracy;

	/** 公開設定(性別,メールアドレス,誕生日) */
	public static final String[] Privacies = {"all", "friend", "none"};

	/** マップ共有設定 */
	public static final String MapPrivacies[] = {"all", "friend", "select", "none"};

	private static final String SAVE_FRAGMENT_POSITION = "fragment_position";
	private static final String SAVE_INPUT_PARAMS = "input_params";

	private static final int REQUEST_UPDATE_PROFILE = 1;
	private static final int REQUEST_CONV_TEMP_ACCOUNT = 2;
	/** マップ共有設定 */
	private static final int REQUEST_UPDATE_GEOSETTING = 3;
	private static final int REQUEST_GET_MY_PROFILE = 4;
	private static final int REQUEST_GET_GEO_SETTING = 5;


	/**
	 * Holds only the enabled steps, and each entry's position equals its index here, which
	 * showFragments relies on.
	 */
	private List<FragmentInfo> mFragments = new ArrayList<FragmentInfo>();
	/**
	 * The step currently shown; stays null until the first showFragments call.
	 */
	private FragmentInfo mFragmentInfo;
	/**
	 * Accumulates every stored step's values by key; uploadProfile and uploadGeoSetting read their
	 * request parameters from it.
	 */
	private Bundle mInputParams = new Bundle();
	private boolean mCanGoBack = false;

	private ApiCaller mCaller = null;
	private ImageButton mBackButton = null;
	private ImageButton mNextButton = null;
	private SimpleIndicatorView mIndicatorView;


	private static int[] sActionIds = {
		R.id.btn_next,
		R.id.btn_prev
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCanGoBack = getIntent().getBooleanExtra(ARG_CAN_GO_BACK, true);

		setContentView(R.layout.login_wizard);

		// action bar
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.profile_settings);
		actionBar.setIcon(R.drawable.splash_logo_small);
		actionBar.setHomeButtonEnabled(true);
		if (mCanGoBack)
			actionBar.setDisplayHomeAsUpEnabled(true);

		mNextButton = (ImageButton) findViewById(R.id.btn_next);
		mBackButton = (ImageButton) findViewById(R.id.btn_prev);

		// Assigned here so the static array is ready before any step fragment is created and
		// shown.
		WizardActivity.GpsAccuracy = this.getResources().getStringArray(R.array.gps_accuracy_entry_values);

		for (int actionId: sActionIds) {
			findViewById(actionId).setOnClickListener(this);
		}

		// fragment初期化
		initFragmentInfo();

		mIndicatorView = (SimpleIndicatorView)findViewById(R.id.text_indicator);
		mIndicatorView.setMaxProgress(mFragments.size());

		if (!mCanGoBack)
			mBackButton.setVisibility(View.INVISIBLE);
		else
			mBackButton.setVisibility(View.VISIBLE);

		// After recreation, every step up to and including the saved one gets the stored values
		// back, so earlier steps show their entries when the user goes back.
		if (savedInstanceState != null) {
			int pos = savedInstanceState.getInt(SAVE_FRAGMENT_POSITION);
			mInputParams = savedInstanceState.getParcelable(SAVE_INPUT_PARAMS);
			for (int index = 0; index <= pos; index++) {
				final FragmentInfo info = mFragments.get(index);
				info.fragment.restoreValues(mInputParams);
			}
			showFragments(pos);
		} else
			showFragments(0);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Merges the visible step's current values into mInputParams before saving, so partly
		// entered, not yet stored input also survives.
		outState.putInt(SAVE_FRAGMENT_POSITION, mFragmentInfo.position);
		AbsWizardFragment target = mFragmentInfo.fragment;
		Map<String, String> values = target.getValues();
		if (values != null) {
			Set<String> keys = values.keySet();
			for (String k: keys) {
				mInputParams.putString(k, values.get(k));
			}
		}
		outState.putParcelable(SAVE_INPUT_PARAMS, mInputParams);
	}

	/**
	 * Set only between onResume and onPause; toNextFragment checks it before committing a fragment
	 * transaction.
	 */
	private boolean mResumed = false;

	@Override
	public void onResume() {
		super.onResume();
		mResumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		mResumed = false;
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
		boolean ret = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up is consumed even when mCanGoBack is false, so the activity stays open.
				if (mCanGoBack) finish();
				ret = true;
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.btn_next) {
			final AbsWizardFragment target = mFragmentInfo.fragment;
			// An invalid step is not stored and does not advance; the fragment's onInvalid handles
			// feedback.
			if (target.isValid()) {
				if (target.needRequestCheckRemote()) {
					// 入力値をサーバーで確認してから次へ進む
					target.requestCheckRemote(new FragmentFinishListener() {
						@Override
						public void onFragmentFinish(Result result, Intent data) {
							setMode(Mode.ACTIVE);
							if (result == Result.OK) {
								storeFragmentValues(target);
								toNextFragment();
							}
						}
					});
					// Disables both buttons and shows the progress bar while the remote check
					// runs; the callback re-enables them whatever the result, but stores and
					// advances only on OK.
					setMode(Mode.INACTIVE);
				} else {
					storeFragmentValues(target);
					toNextFragment();
				}
			} else {
				target.onInvalid();
			}
		} else if (id == R.id.btn_prev) {
			onBackPressed();
		}
	}

	private void initFragmentInfo() {

		Class<?>[] clazzs = new Class<?>[] {
				UserNameFragment.class,
				UserIconFragment.class,
				UserSexFragment.class,
				UserBirthdayFragment.class,
				UserPrivacyFragment.class,
				UserFc2IDWarningFragment.class
		};
		int index = 0;
		// Disabled steps are skipped without using an index, so positions stay contiguous; for
		// example, if UserIconFragment were disabled, UserSexFragment would get position 1 and the
		// indicator max would be 5.
		for (Class<?> clazz: clazzs) {
			// instantiate
			final AbsWizardFragment fragment = (AbsWizardFragment) Fragment.instantiate(this, clazz.getName(), null);
			if (!fragment.isEnabled(this)) continue; // 無効なフラグメントは排除
			FragmentInfo info = new FragmentInfo();
			info.fragment = fragment;
			info.tag = clazz.getSimpleName();
			info.position = index++;
			mFragments.add(info);
		}
	}

	private enum Mode {
		ACTIVE,
		INACTIVE
	}

	/**
	 * INACTIVE also blocks onBackPressed, which checks mBackButton.isEnabled, so no step change
	 * happens during a pending request.
	 */
	private void setMode(Mode mode) {
		switch (mode) {

			case ACTIVE:
				findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
				mBackButton.setEnabled(true);
				mNextButton.setEnabled(true);
				break;
			case INACTIVE:
				findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
				mBackButton.setEnabled(false);
				mNextButton.setEnabled(false);
				break;
		}
	}

	private static class FragmentInfo {
		private AbsWizardFragment fragment;
		private String tag;
		private int position;
	}

	private void showFragments(int position) {
		showFragments(position, false);
	}

	private void showFragments(int position, boolean anim) {
		FragmentInfo info = mFragments.get(position);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Animation is never requested on the first call, which keeps the null mFragmentInfo from
		// being read; a lower position slides back, an equal or higher one slides forward.
		if (anim) {
			if (position < mFragmentInfo.position)
				ft.setCustomAnimations(R.anim.fade_in, R.anim.fragment_slide_right_exit);
			else
				ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fade_out);
		}
		// Replaces whatever fragment is in the container, and the tag is the class's simple name.
		ft.replace(R.id.container_body, info.fragment, info.tag);
		ft.commit();
		mFragmentInfo = info;

		mIndicatorView.setProgress(mFragmentInfo.position);

		// The back button is hidden only on the first step when going back out of the wizard is
		// not allowed.
		if (!mCanGoBack && mFragmentInfo.position == 0)
			mBackButton.setVisibility(View.INVISIBLE);
		else
			mBackButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// On the first step, Back leaves the activity only when mCanGoBack is true, and otherwise
		// does nothing.
		if (hasPrevFragment()) {
			if (mBackButton.isEnabled()) {
				int index = mFragmentInfo.position - 1;
				showFragments(index, true);

				if (!mCanGoBack && mFragmentInfo.position == 0)
					mBackButton.setVisibility(View.INVISIBLE);
				else
					mBackButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (mCanGoBack)
				finish();
		}
	}

	/**
	 * Later steps overwrite earlier entries that share a key; a null map stores nothing.
	 */
	private void storeFragmentValues(AbsWizardFragment target) {
		Map<String, String> values = target.getValues();
		if (values != null) {
			Set<String> keys = values.keySet();
			for (String k: keys) {
				mInputParams.putString(k, values.get(k));
			}
		}
	}

	private void toNextFragment() {
		// If a remote check completes while paused, the values are already stored but the wizard
		// stays on the current step.
		if (isActivityResumed()) {
			// With six enabled steps, position 5 gives 6 < 6, false, so the terms dialog follows
			// instead of a seventh step.
			if (hasNextFragment()) {
				int index = mFragmentInfo.position + 1;
				showFragments(index, true);
			} else {
				// Buttons stay disabled until the dialog is dismissed on pause, an error is shown,
				// or the upload chain ends in an error or the next activity.
				setMode(Mode.INACTIVE);
				licenceAgreement();
			}
		}
	}

	private void licenceAgreement() {
		if (canShowDialog()) {
			final Handler handler = new Handler();

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Removes any earlier terms dialog in the same transaction so only one is shown under
			// FRAGMENT_DIALOG.
			Fragment prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			// dialog表示
			TermOfServiceDialogFragment newdlg = TermOfServiceDialogFragment.newInstance(new TermOfServiceDialogFragment.OnClickButtonListener() {
				// These flags stop onPause from dismissing the dialog and re-enabling the buttons
				// once the user has agreed or an error path has taken over.
				private boolean mIsAgree = false;
				private boolean mIsError = false;

				@Override
				public void onPause(FragmentActivity activity) {
					if (!mIsAgree) {
						if (!mIsError) {
							TermOfServiceDialogFragment pdlg = (TermOfServiceDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG);
							if (pdlg != null) {
								pdlg.dismiss();
							}
							setMode(Mode.ACTIVE);
						}
					}
				}

				@Override
				public void onClickButton(FragmentActivity activity) {
					mIsAgree = true;

					Fc2Talk.account.setLicenceAgreementVersion(2);
					((WizardActivity) activity).uploadProfile();
					Logger.v("push button");
				}

				@Override
				public void onError(FragmentActivity activity) {
					mIsError = true;

					// Posts to the handler created in licenceAgreement, so the error dialog and
					// button reset run on that thread's looper after the callback returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							ErrorHandler.getInstance().showErrorDialog(WizardActivity.this, new Fc2TalkException(0, "", 1001), false);
							setMode(Mode.ACTIVE);
						}
					});
				}
			});
			newdlg.show(ft, FRAGMENT_DIALOG);
		}
	}

	private void uploadProfile() {
		Account account = Fc2Talk.account;

		// Creates the ApiCaller that convTempAccount, uploadGeoSetting and the later requests
		// reuse, so the chain must start here.
		mCaller = new ApiCaller(account);
		Bundle params = new Bundle();
		params.putString(KEY_NAME, mInputParams.getString(KEY_NAME));
		params.putString(KEY_SEX, mInputParams.getString(KEY_SEX));
		params.putString(KEY_SEX_PRIVACY, mInputParams.getString(KEY_SEX_PRIVACY));
		params.putString(KEY_BIRTHDAY, mInputParams.getString(KEY_BIRTHDAY));
		params.putString(KEY_BIRTHDAY_DISP, mInputParams.getString(KEY_BIRTHDAY_DISP));
		params.putString(KEY_AGE_DISP, mInputParams.getString(KEY_AGE_DISP));
		String imagePath = mInputParams.getString(KEY_IMAGE_URI);
		// Only a string starting with "file:" is attached, parsed as a Uri; a null or any other
		// value sends no image.
		if (imagePath != null && imagePath.startsWith("file:"))
			params.putParcelable(KEY_IMAGE_URI, Uri.parse(imagePath));
		mCaller.updateProfile(REQUEST_UPDATE_PROFILE, this, params);
	}

	private void convTempAccount() {
		mCaller.convTempAccount(REQUEST_CONV_TEMP_ACCOUNT, this);
	}

	private void uploadGeoSetting() {
		Bundle params = new Bundle();
		// These literal keys hold the same strings as KEY_MAP_PRIVACY_POLICY and KEY_GPS_ACCURACY.
		params.putString("mapPolicy", mInputParams.getString(KEY_MAP_PRIVACY_POLICY));
		params.putString("gpsAcc", mInputParams.getString(KEY_GPS_ACCURACY));
		mCaller.updateGeosetting(REQUEST_UPDATE_GEOSETTING, this, params);
	}

	private void nextActivity() {
		// Forwards this activity's own extras to the next screen; CLEAR_TOP and the splash
		// force-finish flag keep earlier screens from being returned to.
		Bundle args = getIntent().getExtras();
		Intent intent = new Intent(this, BaseContentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (args != null)
			intent.putExtras(args);
		startActivity(intent);
		SplashLogoActivity.setForceFinishFlag(true);
		finish();
	}

	private boolean hasNextFragment() {
		return mFragmentInfo.position + 1 < mFragments.size();
	}

	private boolean hasPrevFragment() {
		return mFragmentInfo.position > 0;
	}

	@Override
	public void onCallFinished(int commandId, Response response) {
		final Account account = Fc2Talk.account;
		switch (commandId) {
			case REQUEST_UPDATE_PROFILE:
				// 仮アカウントが存在する
				if (account.getTempUuid() != null) {
					// 仮アカウントを本登録ユーザに変更する
					convTempAccount();
					break;
				}
				uploadGeoSetting();
				break;
			case REQUEST_CONV_TEMP_ACCOUNT: {
				String uId = response.getStringValue("uId");
				String uUuid = response.getStringValue("uUuid");
				String secretTkn = response.getStringValue("secretTkn");
				// All three values must be non-null and non-empty before the account is updated.
				// Otherwise the error dialog is shown, the temp IDs are kept and the chain stops.
				if (uId != null && uId.length() > 0 && uUuid != null && uUuid.length() > 0 && secretTkn != null && secretTkn.length() > 0) {
					account.setUserId(uId);
					account.setUuid(uUuid);
					account.setSecretToken(secretTkn);
				} else {
					onException(new Fc2TalkException(2, "Not enough response message"));
					break;
				}
				// 仮Tempデータを消す
				account.clearTempId();
				account.clearTempUuid();
				uploadGeoSetting();
				break;
			}

			case REQUEST_UPDATE_GEOSETTING:
				mCaller.getMyProfile(REQUEST_GET_MY_PROFILE, this);
				break;

			case REQUEST_GET_MY_PROFILE: {
				account.storeMyProfile(response);
				mCaller.getGeosetting(REQUEST_GET_GEO_SETTING, this);
				break;
			}

			case REQUEST_GET_GEO_SETTING:
				account.storeGeosetting(response);

				// Login is marked as not required here, and the location service starts only when
				// the stored geo setting has GPS auto enabled.
				GCMRegistrar.unregister(this);
				account.setLoginNotRequired(true);

				if (account.getGpsAuto()) {
					// 位置情報関連の処理(service 呼び出し)
					Intent intent = new Intent(this, LocationUpdateService.class);
					startService(intent);
				}
				nextActivity();

				break;
		}
	}

	@Override
	public void onException(int commandId, Response response) {
		onException(response.getException());
	}

	/**
	 * Re-enables the buttons so the user can retry, and shows a server-error message for
	 * Fc2TalkException and an unknown-host message for any other exception.
	 */
	public void onException(Exception e) {

		if (canShowDialog()) {
			// エラーダイアログ
			int title = R.string.error;
			int message;
			int iconId = android.R.drawable.ic_dialog_alert;

			setMode(Mode.ACTIVE);

			if (e instanceof Fc2TalkException) {
				message = R.string.error_server_error;
			} else {
				message = R.string.error_unknown_host;
			}
			AlertDialogFragment dlg = AlertDialogFragment.newInstance(this, title, message, iconId)
					.setPositiveButton(android.R.string.ok, null)
					.setOnPauseDismiss(true);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_ERROR_DIALOG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			ft.add(dlg, FRAGMENT_ERROR_DIALOG);
			// Committing with state loss allowed lets the dialog be added even after the state has
			// been saved, instead of throwing.
			ft.commitAllowingStateLoss();
		}

	}

	@SuppressLint("NewApi")
	public boolean canShowDialog() {
		boolean ret = true;
		// isDestroyed exists only from JELLY_BEAN_MR1, so older versions check isFinishing alone.
		if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
			if (isFinishing() || isDestroyed())
				ret = false;
		} else {
			if (isFinishing())
				ret = false;
		}
		return ret;
	}

	private boolean isActivityResumed() {
		return mResumed;
	}
}
