/*
 * Runs the launch screen. It fades in the logo, prepares working folders on a background thread,
 * asks for the licence terms when needed, runs a version check and then calls the startup API. The
 * server status from that call is turned into an mNextAction value. A Runnable posted on mHandler
 * polls until both mStartupFinished and mInitializeFinished are true, then calls nextAction(),
 * which either opens the next screen or shows an information panel with up to two buttons. Taps on
 * those buttons arrive in onClick, which starts login, registration, the store or a version-up, or
 * calls nextAction() again. The static mForceFinishFlag is set from outside through
 * setForceFinishFlag and makes a restarted or recreated instance close itself.
 */
package us.fc2.talk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fc2.util.versioncheck.VersionCheck;
import com.fc2.util.versioncheck.VersionCheckCallback;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import us.fc2.net.Servers;
import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.talk.fragments.TermOfServiceDialogFragment;
import us.fc2.talk.fragments.VersionupProgressDialogFragment;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;
import us.fc2.util.PreferenceProvider;

/**
 * スプラッシュロゴ表示 および 起動時処理.
 */
public class SplashLogoActivity extends SherlockFragmentActivity implements RequestCallback, View.OnClickListener,
        VersionCheckCallback {

    /**
     * FC2IDログイン画面のリクエスト
     */
    private static final int ACTIVITY_LOGIN_FC2ID = 1;

    /**
     * 画面遷移までの待ち時間.
     */
    private static final int DELAY_NEXT_ACTIVITY = 0;

    /**
     * フラグメントTag情報 (ダイアログ表示用)
     */
    private static final String FRAGMENT_DIALOG = "dialog";

    /**
     * startup APIのリクエスト
     */
    private static final int REQUEST_STARTUP = 0;

    /**
     * temp/register APIのリクエスト
     */
    private static final int REQUEST_TEMP_REGISTER = 1;

    /**
     * 引き継ぎメッセージ表示のリクエスト
     */
    private static final int REQUEST_TAKEOVER = 2;

    /**
     * 次の処理に必要な情報を保持するキー.
     */
    private static final String KEY_NEXT_ACTION = "key_next_action";

    /**
     * メンテナンス終了日時情報を保持するキー.
     */
    private static final String KEY_MAINTENANCE_END = "key_maintenance_end";

    /**
     * プロフィール設定必要情報を保持するキー.
     */
    private static final String KEY_PROFILE_REQUIRED = "key_profile_required";

    /**
     * 初期化処理が終了済みかを保持するキー.
     */
    private static final String KEY_INITIALIZE_FINISHED = "key_initialize_finished";

    /**
     * 最後に最新バージョンチェックを行った時間が24時間前かを判定する定数.
     */
    private static final long LATEST_UPDATE_CHECK_INTERVAL = 1000L * 60 * 60 * 24;

    /**
     * 強制的にもどるキーをバックキーから押された場合のタイミングを調整.
     * 
     * onCreate(), onNewIntent(), onResume() が交互に呼ばれる場合がある。 onRestart()が呼ばれた場合のみfinish()と同等の処理をする。
     */
    private static boolean mForceFinishFlag = false;

    /**
     * Enum for store next action.
     */
    private enum NextAction {
        /**
         * Set by onCallFinishedStartup, or to ERROR by onException, and acted on by nextAction().
         * The value is saved by its name and read back with valueOf, so renaming a constant makes
         * an older saved state fail to restore.
         */
        MAINTENANCE, APP_INVALID, ID_INVALID, ID_DELETED, LOGOUTED, ACCOUNT_NEW,
        LOGIN_SUGESTED, PROFILE_UPDATE, TAKEOVER, THROUGH, ERROR, EXIT
    }

    /**
     * 起動時のIntent値
     */
    private Intent mStartupIntent;

    /**
     * バージョンチェック結果を保持.
     */
    private int mVersionCheckResult = -1;

    /**
     * バージョンアップ先のURLを保持.
     */
    private String mVersionCheckUrl = null;

    /**
     * アプリ実行に必要な通信処理の完了を示す.
     */
    private boolean mStartupFinished = true;

    /**
     * アプリ実行に必要な初期化処理の終了を示す.
     */
    private boolean mInitializeFinished = false;
    /**
     * 次の処理を保持.
     */
    private NextAction mNextAction = NextAction.EXIT;

    /**
     * エラーの種別.
     */
    private enum ErrorType {
        /**
         * Chosen in onException from the class of the exception. errorAction() gives NETWORK,
         * SERVER and DATA their own messages, while NONE and UNKNOWN both fall back to the
         * server-error message.
         */
        NONE, NETWORK, SERVER, DATA, UNKNOWN
    };

    /**
     * 発生したエラーの種別.
     */
    private ErrorType mErrorType = ErrorType.NONE;

    /**
     * メンテナンス終了日時.
     */
    private Calendar mMaintenanceEnd = null;

    /**
     * 最新版とのチェック結果.
     */
    private boolean mLatestVersion = false;

    /**
     * プロフィール未登録状態を保持.
     */
    private boolean mProfileRequired = false;

    /**
     * スプラッシュ表示時のリクエスト時間 (Google Analytics用)
     */
    private long mRequestStartTime;

    /**
     * ハンドラー
     */
    private Handler mHandler = new Handler();

    /**
     * アプリ起動に必要な初期化処理.
     */
    private Runnable mInitialize = new Runnable() {
        // Runs on a plain Thread started from onCreate. The flag is set as the last step, so the
        // polling Runnable moves on only after the folders and the talk-room preference have been
        // handled.
        @Override
        public void run() {
            // 作業フォルダ作成
            createWorkingDirectories();
            // トークルームIDクリア
            clearTalkRoomId();
            // 初期化処理の終了
            mInitializeFinished = true;
        }
    };

    /**
     * EntriesListActivityへ遷移.
     */
    private Runnable mToEntriesListActivity = new Runnable() {

        // Posted from onResume and removed in onPause, so polling happens only while the screen is
        // in the foreground. The first post has zero delay but runs only after onResume has
        // returned, by which time onResume has already reset mStartupFinished to false for the new
        // request.
        @Override
        public void run() {
            // 通信処理と初期化処理の完了を待つ
            if (mStartupFinished && mInitializeFinished) {
                nextAction();
            } else {
                // Tries again 100 ms later, and keeps doing so until both the network flag and the
                // initialization flag are true.
                mHandler.postDelayed(mToEntriesListActivity, 100);
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these four values are written; onCreate reads back exactly these keys when the
        // activity is recreated. The action is stored as its enum name.
        outState.putString(KEY_NEXT_ACTION, mNextAction.name());
        outState.putSerializable(KEY_MAINTENANCE_END, mMaintenanceEnd);
        outState.putBoolean(KEY_PROFILE_REQUIRED, mProfileRequired);
        outState.putBoolean(KEY_INITIALIZE_FINISHED, mInitializeFinished);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ActionBarを表示させない
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.splash_logo);
        // If the application object reports that it was not created, a storage-full toast is shown
        // and the activity closes. The return skips all remaining setup, including the background
        // initialization.
        if (!Fc2Talk.created) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_storage_is_full), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Logger.d("# onCreate(Bundle)");
        
        View logo = findViewById(R.id.image_logo);
        logo.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.logo_fade_in));

         // Kept so that startNextActivityWithIntentData can pass the launch URI on to the next
         // screen; onNewIntent replaces it when a newer intent arrives.
         mStartupIntent = getIntent();

        Account account = Fc2Talk.account;

        // A non-null bundle means the activity is being recreated. When the force-finish flag is
        // set, the screen closes without restoring anything; otherwise it restores the four saved
        // values.
        if (savedInstanceState != null) {
            // 初期表示時と回転時で処理を変える
            if (mForceFinishFlag) {
                finish();
                return;
            }

            // 復元された場合、保持された情報から判断して続きをさせる
            mNextAction = NextAction.valueOf(savedInstanceState.getString(KEY_NEXT_ACTION));
            // May be null, because mMaintenanceEnd stays null when the server gave no end time.
            mMaintenanceEnd = (Calendar) savedInstanceState.getSerializable(KEY_MAINTENANCE_END);
            mProfileRequired = savedInstanceState.getBoolean(KEY_PROFILE_REQUIRED);
            mInitializeFinished = savedInstanceState.getBoolean(KEY_INITIALIZE_FINISHED);
            // Initialization runs again only if the previous instance had not finished it;
            // otherwise the restored true value lets the poller proceed straight away.
            if (!mInitializeFinished) {
                new Thread(mInitialize).start();
            }

        } else {
            // 初期化処理は別スレッドで非同期に処理
            new Thread(mInitialize).start();

            Intent intent = getIntent();

            Tracker tracker = Fc2Talk.getTracker(Fc2Talk.TrackerName.APP_TRACKER);
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

            // Intentがnullな場合は何もせず次の処理に移る
            if (intent != null) {
                Uri uri = intent.getData();
                // Campaign and referrer values are read only when the launch URI carries a
                // fragment; the query parameters themselves are read from the same URI.
                if (uri != null && uri.getFragment() != null) {
                    // キャンペーン情報を取得
                    if (uri.getQueryParameter("utm_source") != null) {
                        // The campaign parameters attach only to this eventBuilder, which is sent
                        // only in the map-policy event below; without that event they are never
                        // sent.
                        eventBuilder.setCampaignParamsFromUrl(uri.toString());
                    }

                    if (uri.getQueryParameter("referrer") != null) {
                        tracker.setReferrer(uri.getQueryParameter("referrer"));
                    }
                }
            }

            // マップのプライバシーポリシー選択情報を送信
            if (account.getMapPrivacyPolicy() != null) {
                // Sent once per fresh launch. The restore branch skips it, so a rotation does not
                // report it again.
                tracker.send(eventBuilder.setCategory("Map policy").setAction("selected")
                        .setLabel(account.getMapPrivacyPolicy()).build());
            }
        }

        // Clears the flag at the end of every create that did not finish early, so a later
        // onRestart does not close the screen.
        mForceFinishFlag = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clears the flag and replaces the stored intent, so deep-link data from the newest launch
        // is the data forwarded to the next screen.
        mForceFinishFlag = false;
        mStartupIntent = intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The panel is hidden on every resume; it is redrawn when the poller reaches nextAction()
        // or an error is reported.
        findViewById(R.id.container_information).setVisibility(View.GONE);

        if (!isFinishing()) {
            // 次の画面への遷移をPostする
            mHandler.postDelayed(mToEntriesListActivity, DELAY_NEXT_ACTIVITY);
            // A new startup round begins only when the previous one has completed. If a request is
            // still in flight, this resume just resumes polling. Example: on returning from the
            // takeover screen with RESULT_OK, the flag is already true, so the whole check runs
            // again.
            if (mStartupFinished) {
                mStartupFinished = false;
                String userId = Fc2Talk.account.getUserId();
            	int licenceAgreementVersion = Fc2Talk.account.getLicenceAgreementVersion();                
                
                // Only existing users, those with a user id, whose stored agreement version is
                // below 2 see the terms dialog first; users without an id go straight to
                // startup().
                if (userId != null && licenceAgreementVersion < 2) {
                    licenceAgreement();
                } else {
                    startup();                	
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the poll so that nextAction() cannot open a screen or draw a panel while paused.
        mHandler.removeCallbacks(mToEntriesListActivity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Google Analytics用(アクティビティ開始)
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Google Analytics用(アクティビティ終了)
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Finishes only when another screen has set the flag through setForceFinishFlag; the flag
        // is then cleared for the next instance.
        if (mForceFinishFlag) {
            finish();
            mForceFinishFlag = false;
        }
    }

    @Override
    public void onException(int requestCode, Response response) {
        // API failures are reduced to their exception so they share the same error path as local
        // failures.
        onException(response.getException());
    }

    /**
     * エラー表示
     * 
     * @param exception
     *            Exception
     */
    public void onException(Exception exception) {
        // Marks the network work as finished so the poller is released, and sets ERROR so that
        // nextAction() does nothing. The error panel drawn here by errorAction() is then the only
        // result shown. Example: an IllegalArgumentException from the version check is none of the
        // three listed types, so it is UNKNOWN and shows the server-error message.
        exception.printStackTrace();

        // 通信処理は完了（失敗）とする
        mStartupFinished = true;

        mNextAction = NextAction.ERROR;

        if (exception instanceof IOException) {
            mErrorType = ErrorType.NETWORK;
        } else if (exception instanceof Fc2TalkException) {
            mErrorType = ErrorType.SERVER;
        } else if (exception instanceof JSONException) {
            mErrorType = ErrorType.DATA;
        } else {
            mErrorType = ErrorType.UNKNOWN;
        }

        errorAction();
    }

    @Override
    public void onCallFinished(int requestCode, Response response) {
        // Routes each result by the request code that was passed to ApiCaller.
        switch (requestCode) {
        case REQUEST_STARTUP:
            onCallFinishedStartup(response);
            break;

        case REQUEST_TEMP_REGISTER:
            onCallFinishedTempRegister(response);

        default:
            break;
        }
    }
    
    /**
     * startup API終了時の処理
     * 
     * @param response
     *            レスポンス
     */
    private void onCallFinishedStartup(Response response) {
    	// Google Analytics用 
        long requestRapTime = System.currentTimeMillis() - mRequestStartTime;
        // The timing covers the span from the request in onComplete to this callback. It is sent
        // before the response is checked, so failed calls are timed as well.
        Fc2Talk.getTracker(Fc2Talk.TrackerName.APP_TRACKER).send(
                new HitBuilders.TimingBuilder("Network", "User2/startup", requestRapTime).build());

        // The first failing check wins: a missing response, then an exception inside the response,
        // then any HTTP status other than exactly 200. All of them go through onException.
        if (response == null) {
            onException(new Fc2TalkException(0, "Response is null"));
        } else if (response.getException() != null) {
            onException(response.getException());
        } else if (response.getResponseCode() != 200) {
            onException(new Fc2TalkException(0, "Response status is not OK: "
                    + response.getStringValue("error_message")));
        } else {
            Logger.d(response.toString());

            String mServerStatus = response.getStringValue("status");
            String fc2id = response.getStringValue("fc2id");
            long infoLastUpdate = response.getLongValue("infoUnix");
            Account account = Fc2Talk.account;

            // InformationのLastUpdateの設定
            account.setInfoLastUpdate(infoLastUpdate);

            // お知らせ見てなかったらダイアログを表示させる
            if (account.isInfoDisp()) {
                // mStartupFinished stays false while the notice dialog is open, and its dismiss
                // listener sets it. Navigation therefore waits until the user closes the notice.
                showInfo();
            } else {
                mStartupFinished = true;
            }

            // 最新版とのチェック結果(メンテナンス以外のために先に処理)
            // 最新バージョンのチェック間隔は 24時間
            long lastUpdateCheckTime = account.getLatestUpdateCheck();
            // Evaluated only if no check time has been stored (negative) or more than 86,400,000
            // ms (24 hours) have passed. Example: a check 25 hours ago gives 90,000,000 ms, which
            // passes. mLatestVersion becomes true when the version check returned 1 or the server
            // sent latestVersion. Otherwise it keeps its earlier value, which starts false.
            if (lastUpdateCheckTime < 0
                    || (new Date().getTime() - lastUpdateCheckTime) > LATEST_UPDATE_CHECK_INTERVAL) {
                mLatestVersion = (mVersionCheckResult == 1 || response
                        .getStringValue("latestVersion") != null);
            }

            // Maintenance is checked before every other status, so it wins over the version result
            // and the takeover check.
            if ("maintenance".equals(mServerStatus)) {
                mNextAction = NextAction.MAINTENANCE;

                // The end time arrives in seconds, and a negative value means no end time is
                // shown. Multiplying by 1000L does the math in long; an int product would overflow
                // once seconds exceed 2,147,483 (about 2,147,483 × 1000 ≈ int max).
                if (response.getIntegerValue("maintenanceEndUnix") >= 0) {
                    mMaintenanceEnd = Calendar.getInstance();
                    mMaintenanceEnd.setTimeInMillis(response.getIntegerValue("maintenanceEndUnix") * 1000L);
                }

            } else {
                // The order sets priority. An invalid app, from version-check result 3 or the
                // server status, comes first, then a detected old version leading to takeover,
                // then deleted and logged-out accounts. An old version therefore wins over
                // id_deleted.
                if (mVersionCheckResult == 3 || "app_invalid".equals(mServerStatus)) {
                    mNextAction = NextAction.APP_INVALID;
                } else if (((Fc2Talk) getApplication()).lookupOldVersion()) {
                    mNextAction = NextAction.TAKEOVER;
                } else if ("id_deleted".equals(mServerStatus)) {
                    mNextAction = NextAction.ID_DELETED;
                } else if ("logouted".equals(mServerStatus)) {
                    mNextAction = NextAction.LOGOUTED;
                } else {
                    // When this device has an id stored but the server returned none or an empty
                    // one, the local id is cleared. This happens before the remaining statuses are
                    // decided.
                    if (account.getFc2id() != null && (fc2id == null || fc2id.length() == 0)) {
                        // 何か問題があったのでとりあえずログアウト状態にする
                        account.clearFc2id();
                    }

                    if ("id_invalid".equals(mServerStatus)) {
                        mNextAction = NextAction.ID_INVALID;
                    } else if ("profile_required".equals(mServerStatus)) {
                        // プロフィール設定が必要
                        mProfileRequired = true;
                        // Suggests login only when the server returned no id at all (null) and the
                        // account has not opted out of login. An empty string is not null, so it
                        // leads to PROFILE_UPDATE instead.
                        if (fc2id == null && !Fc2Talk.account.getLoginNotRequired()) {
                            mNextAction = NextAction.LOGIN_SUGESTED;
                        } else {
                            mNextAction = NextAction.PROFILE_UPDATE;
                        }
                    } else if ("account_new".equals(mServerStatus)) {
                        // 基本情報の設定が必要
                        mProfileRequired = true;
                        mNextAction = NextAction.ACCOUNT_NEW;
                    } else if ("account_ok".equals(mServerStatus)) {
                        // Same rule as for profile_required: a null server id with login still
                        // required leads to the login suggestion; otherwise every check has
                        // passed.
                        if (fc2id == null && !Fc2Talk.account.getLoginNotRequired()) {
                            mNextAction = NextAction.LOGIN_SUGESTED;
                        } else {
                            /* all check passed */
                            mNextAction = NextAction.THROUGH;
                        }
                    } else {
                        // Any status not listed above is treated as a server error through the
                        // usual error path.
                        onException(new Fc2TalkException(0, "Response status is not OK: "
                                + response.getStringValue("status")));
                    }
                }
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The progress bar's visibility is read before setContentView replaces the views. If it
        // was hidden, no request is running, so the error panel or the current action is drawn
        // again on the new layout. If it was visible, the pending callback will draw the result
        // later.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        int progressVisiblity = progressBar.getVisibility();

        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.splash_logo);

        if (progressVisiblity == View.GONE) {
            if (mNextAction == NextAction.ERROR) {
                errorAction();
            } else {
                nextAction();
            }
        }
    }

    /**
     * アプリケーションが扱うディレクトリを生成する.
     */
    private void createWorkingDirectories() {
        // Nothing is created when external storage is not mounted. Both log lines print the parent
        // folder: for the ".image" folder they print the path ending in "talk".
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdCard = Environment.getExternalStorageDirectory();

            String[] dirs = { "/FC2/talk/.image", "/FC2/talk/downloads" };

            for (String dir : dirs) {
                File f = new File(sdCard, dir);
                if (!f.exists()) {
                    if (f.mkdirs()) {
                        Logger.d("  create directory : " + f.getParent());
                    } else {
                        Logger.e("  cannot create directory : " + f.getParent());
                    }
                }
            }
        }
    }
    
    /**
     * トークルームID(talk_room_id)の保存情報をクリアする.
     */
    private void clearTalkRoomId() {
        PreferenceProvider prefs = new PreferenceProvider(this);
        // Overwrites the stored current-room preference on every launch, so no talk room is
        // carried over from the previous run.
        prefs.writeString(R.string.pref_key_current_talk_room, "");
    }

    /**
     * Removes any fragment already shown under the dialog tag and adds the transaction to the back
     * stack before the terms dialog is shown. The Handler is created here on the main thread, and
     * onError later posts to it.
     */
    private void licenceAgreement() {
        // TOSに同意していなければTOS画面を表示
        final Handler handler = new Handler();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        TermOfServiceDialogFragment.newInstance(new TermOfServiceDialogFragment.OnClickButtonListener() {
            private boolean mIsAgree = false;
            private boolean mIsError = false;

            @Override
            public void onPause(FragmentActivity activity) {
                // Leaving the dialog without agreeing, and without an error, closes the hosting
                // activity, so the app cannot be used until the terms are accepted.
                if (!mIsAgree && !mIsError) {
                    activity.finish();
                }
            }

            @Override
            public void onClickButton(FragmentActivity activity) {
                mIsAgree = true;
                Account account = Fc2Talk.account;
                // Storing version 2 makes the check in onResume (below 2) skip the dialog from now
                // on. startup() then continues the launch that onResume held back.
                account.setLicenceAgreementVersion(2);
                ((SplashLogoActivity) activity).startup();
                Logger.v("push button");
            }

            @Override
            public void onError(FragmentActivity activity) {
                mIsError = true;
                // The error dialog is posted so it is shown after the current callback has
                // returned rather than during it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ErrorHandler.getInstance().showErrorDialog(SplashLogoActivity.this,
                                new Fc2TalkException(0, "", 1001), true);
                    }
                });
            }
        }).show(ft, FRAGMENT_DIALOG);
    }

    /**
     * The startup request is sent only from onComplete. If the VersionCheck constructor throws
     * IllegalArgumentException, no request goes out and the error is shown.
     */
    private void startup() {
        try {
            new VersionCheck(this, this, VersionupProgressDialogFragment.getVersionCheckURL(this));
        } catch (IllegalArgumentException e) {
            onException(e);
        }
    }

    @Override
    public void onComplete(int result, String url, String description) {
        // The result and URL are kept for later: onCallFinishedStartup reads the result, and the
        // version-up button reads the URL.
        mVersionCheckResult = result;
        mVersionCheckUrl = url;
        Logger.d("VersionCheck Result=" + result + ": url=" + url);
        // User2/Startup API 問い合わせ
        ApiCaller caller = new ApiCaller(Fc2Talk.account);
        // Falls back to 0 when the package lookup fails.
        int version = getVersionCode();
        // スプラッシュ表示時からのリクエスト時間計測開始
        mRequestStartTime = System.currentTimeMillis();
        caller.startup(REQUEST_STARTUP, this, version);

        if (findViewById(R.id.progress_bar) != null) {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * エラーのハンドリング.
     */
    private void errorAction() {
        // Every error shows only the quit button, so the user cannot continue from an error.
        switch (mErrorType) {
        case NETWORK:
            showInformation(R.string.error, R.string.error_unknown_host, R.id.btn_quit, 0);
            break;
        case SERVER:
            showInformation(R.string.error, R.string.error_server_error, R.id.btn_quit, 0);
            break;
        case DATA:
            showInformation(R.string.error, R.string.error_illegal_json, R.id.btn_quit, 0);
            break;
        default:
            showInformation(R.string.error, R.string.error_server_error, R.id.btn_quit, 0);
            break;
        }
    }

    /**
     * 次の動作を各状態に合わせて選択.
     */
    private void nextAction() {
        // Only ID_DELETED and LOGOUTED set redo, and they switch to ACCOUNT_NEW, whose case never
        // sets it, so the loop runs at most twice. While mLatestVersion is true, every action
        // except MAINTENANCE, APP_INVALID, ID_INVALID, ERROR and EXIT first shows the "updated"
        // panel. The continue button then clears the flag and calls this method again to carry out
        // the real step.
        boolean redo;
        do {
            // mNextAction の値が変わるので繰り返しを検出.
            redo = false;

            switch (mNextAction) {
            case MAINTENANCE:
                Resources res = getResources();
                String title = res.getString(R.string.in_maintenance);
                StringBuilder message = new StringBuilder(res.getString(R.string.info_maintenance));
                if (mMaintenanceEnd != null) {
                    // The %1$tF %1$tR pattern prints the single Calendar argument twice: once as a
                    // year-month-day date and once as a 24-hour hour:minute time.
                    message.append(res.getString(R.string.maintenance_end_time,
                            String.format("%1$tF %1$tR", mMaintenanceEnd)));
                }

                // The String overload is used because this message is built at run time rather
                // than taken from one resource id.
                showInformation(title, message.toString(), R.id.btn_quit, R.id.btn_support);
                break;

            case APP_INVALID:
                showInformation(R.string.need_upgrade, R.string.info_app_invalid, R.id.btn_quit, R.id.btn_verup);
                break;

            case ID_INVALID:
                showInformation(R.string.frozen_account, R.string.warn_frozen_account, R.id.btn_quit, R.id.btn_support);
                break;

            case ID_DELETED:
            case LOGOUTED:
                // The local account is deleted before either branch. When the "updated" panel is
                // shown, pressing continue re-enters this case, so the deletion runs again before
                // the redo to ACCOUNT_NEW.
                Fc2Talk.account.deleteLocalAccount(this);
                if (mLatestVersion) {
                    showInformation(R.string.updated, R.string.info_app_updated, R.id.btn_continue, R.id.btn_verup);
                } else {
                    // ACCOUNT_NEW 状態に変えて動作を redo.
                    mNextAction = NextAction.ACCOUNT_NEW;
                    redo = true;
                }
                break;

            case ACCOUNT_NEW:
                if (mLatestVersion) {
                    showInformation(R.string.updated, R.string.info_app_updated, R.id.btn_continue, R.id.btn_verup);
                } else {
                    // Passing 0 for both title and message hides both texts, leaving only the
                    // login and create-account buttons.
                    showInformation(0, 0, R.id.btn_login, R.id.btn_create_account);
                }
                break;

            case LOGIN_SUGESTED:
                if (mLatestVersion) {
                    showInformation(R.string.updated, R.string.info_app_updated, R.id.btn_continue, R.id.btn_verup);
                } else {
                    showInformation(0, 0, R.id.btn_login, R.id.btn_nologin);
                }
                break;

            case PROFILE_UPDATE:
                if (mLatestVersion) {
                    showInformation(R.string.updated, R.string.info_app_updated, R.id.btn_continue, R.id.btn_verup);
                } else {
                    // The wizard is opened without finishing this screen, unlike THROUGH below.
                    startNextActivityWithIntentData(WizardActivity.class);
                }
                break;

            case TAKEOVER:
                if (mLatestVersion) {
                    showInformation(R.string.updated, R.string.info_app_updated, R.id.btn_continue, R.id.btn_verup);
                } else {
                    // アカウント引き継ぎ画面を表示
                    Intent unuseIntent = new Intent(this, TakeoverAccountActivity.class);
                    // The result comes back in onActivityResult under REQUEST_TAKEOVER, which
                    // closes this screen unless the result is RESULT_OK.
                    startActivityForResult(unuseIntent, REQUEST_TAKEOVER);
                }
                break;

            case THROUGH:
                if (mLatestVersion) {
                    showInformation(R.string.updated, R.string.info_app_updated, R.id.btn_continue, R.id.btn_verup);
                } else {
                    startNextActivityWithIntentData(BaseContentActivity.class);
                    // The main screen is the normal end of the launch, so this screen closes.
                    finish();
                }
                break;

            case ERROR:
            case EXIT:
                // 何も起こらない
                break;

            default:
                if (mLatestVersion) {
                    showInformation(R.string.updated, R.string.info_app_updated, R.id.btn_continue, R.id.btn_verup);
                } else {
                    finish();
                }
                break;
            }

        } while (redo);
    }

    @Override
    public void onClick(View v) {
        // The buttons handled here are those shown by showInformation, which registers this
        // activity as their listener.
        int id = v.getId();

        if (id == R.id.btn_quit) {
            // 今動いている処理から抜ける
            finish();
        } else if (id == R.id.btn_support) {
            startNextActivity(MailFormActivity.class);
        } else if (id == R.id.btn_verup) {
            if (mVersionCheckUrl != null && mVersionCheckUrl.length() == 0) {
                mVersionCheckUrl = null;
            }
            if (!(Fc2Talk.strayCat && mVersionCheckUrl == null)
                    && (mVersionCheckUrl == null || mVersionCheckUrl.startsWith("market://"))) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                if (mVersionCheckUrl != null && mVersionCheckUrl.startsWith("market://")) {
                    uri = Uri.parse(mVersionCheckUrl);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                    intent.setData(uri);
                    try {
                        startActivity(intent);

                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(this, R.string.error_no_market, Toast.LENGTH_LONG).show();
                    }
                }

                finish();
            } else {
                VersionupProgressDialogFragment.startVersionup(this, mVersionCheckUrl);
            }
        } else if (id == R.id.btn_login) {
            // ログイン処理用Activityに切り替える
            Intent tintent = new Intent(this, LoginOrSignUpActivity.class);
            // The login screen's result codes are handled in onActivityResult under this request
            // code.
            startActivityForResult(tintent, REQUEST_TEMP_REGISTER);
        } else if (id == R.id.btn_create_account) {
            Account account = Fc2Talk.account;
            // When the temporary id, uuid and token are all stored from an earlier registration,
            // the API call is skipped and the wizard opens directly.
            if (account.getTempId() != null && account.getTempUuid() != null && account.getSecretToken() != null) {
                // すでにtemp/registerまでできていた場合はAPIを叩かない
                startNextActivityWithIntentData(WizardActivity.class);
            } else {
                if (findViewById(R.id.progress_bar) != null) {
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                }
                // Disabling the button stops repeated registrations while the call runs;
                // onCallFinishedTempRegister enables it again.
                v.setEnabled(false);
                // ID登録用
                ApiCaller api = new ApiCaller(Fc2Talk.account);
                api.tempRegister(REQUEST_TEMP_REGISTER, this);
            }
        } else if (id == R.id.btn_nologin) {
            // そのまま次の画面に
            startNextActivityWithIntentData(WizardActivity.class);
        } else if (id == R.id.btn_continue) {
            // Stores the current time so the 24-hour window restarts, then clears the flag so that
            // nextAction() performs the pending step instead of showing the "updated" panel again.
            Fc2Talk.account.setLatestUpdateCheck(new Date().getTime());
            mLatestVersion = false;

            // 次の処理へ.
            nextAction();
        }
    }

    /**
     * temp/register API終了時の処理
     * 
     * @param response
     *            レスポンス
     */
    private void onCallFinishedTempRegister(Response response) {
        // tId, tUuid, secretTknを保存
        Account account = Fc2Talk.account;
        // The three values are saved before anything else so that a later tap on create-account
        // can skip this API call.
        account.setTempId(response.getStringValue("tId"));
        account.setTempUuid(response.getStringValue("tUuid"));
        account.setSecretToken(response.getStringValue("secretTkn"));

        // プログレスを隠してボタンを有効に戻す
        if (findViewById(R.id.progress_bar) != null) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
        if (findViewById(R.id.btn_create_account) != null) {
            findViewById(R.id.btn_create_account).setEnabled(true);
        }

        // The wizard opens while this screen stays in the back stack.
        startNextActivityWithIntentData(WizardActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each wizard launched from the login results below receives can_go_back set to false.
        Bundle args = new Bundle();
        args.putBoolean("can_go_back", false);
        switch (requestCode) {

        case REQUEST_TEMP_REGISTER:

            switch (resultCode) {
            // Every successful login result opens the next screen and closes this one. A new
            // account always goes to the wizard.
            case 1: // 新規作成
                Logger.d("logged in new account");
                startNextActivityWithIntentData(WizardActivity.class, args);
                finish();
                break;

            case 2: // 既存アカウント
                Logger.d("logged in existing account");
                // An existing account goes to the wizard only when the startup status required a
                // profile; otherwise the terms are marked accepted and the main screen opens.
                if (mProfileRequired) {
                    startNextActivityWithIntentData(WizardActivity.class, args);
                    finish();
                } else {
                    // 再ログイン時にTOSを出さない
                    Fc2Talk.account.setLicenceAgreementVersion(2);
                    startNextActivityWithIntentData(BaseContentActivity.class);
                    finish();
                }
                break;

            case 3: // 割り当て済みアカウント 誕生日が未登録の場合基本情報入力へ
                Logger.d("Logged in assigned account");
                // An account with no stored birthday is sent to the wizard; otherwise it goes to
                // the main screen like an existing account.
                if (Fc2Talk.account.getBirthday() == null) {
                    startNextActivityWithIntentData(WizardActivity.class, args);
                    finish();
                } else {
                    // 再ログイン時にTOSを出さない
                    Fc2Talk.account.setLicenceAgreementVersion(2);
                    startNextActivityWithIntentData(BaseContentActivity.class);
                    finish();
                }
                break;

            case 8:
                // After a login error only a log line is written, and this screen stays open.
                Logger.e("Error occured in Login process");
                break;
            default:
                break;
            }

            break;

        case REQUEST_TAKEOVER:
            // Any result other than RESULT_OK closes the app. On RESULT_OK this screen stays, and
            // the following onResume starts a new startup round.
            if (resultCode != RESULT_OK) {
                // 戻るボタンが押されていた場合は終了
                finish();
            }
            break;

        default:
            break;
        }
    }

    /**
     * エラーまたはメンテナンス情報を画面に表示させる.
     * 
     * @param title
     *            タイトルとして表示する場合StringID. 表示しない場合は0を渡す
     * @param message
     *            表示メッセージのStringID. 表示しない場合は0を渡す
     * @param button1
     *            ボタンのViewID
     * @param button2
     *            ボタンのViewID
     */
    private void showInformation(int title, int message, int button1, int button2) {
        FrameLayout fl = (FrameLayout) findViewById(R.id.container_information);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View child = inflater.inflate(R.layout.splash_logo_information, null);

        boolean disableAnimation = false;
        // Existing children mean the panel is already showing. It is cleared and shown again
        // without the fade, so redrawing after a configuration change or re-showing it does not
        // animate twice.
        if (fl.getChildCount() > 0) {
            fl.removeAllViews(); // for configuration change
            disableAnimation = true;
        }
        fl.addView(child);
        fl.setVisibility(View.VISIBLE);
        if (!disableAnimation) {
            fl.startAnimation(AnimationUtils.loadAnimation(this, R.anim.logo_fade_in));
        }

        TextView titleView = (TextView) child.findViewById(R.id.text_title);
        // A resource id of 0 hides the view, because only positive ids are shown.
        if (title > 0) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView messageView = (TextView) child.findViewById(R.id.text_content);
        if (message > 0) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        // 異なる種別のボタンは別機能のため利用不可に.
        child.findViewById(R.id.btn_continue).setVisibility(View.GONE);
        child.findViewById(R.id.btn_quit).setVisibility(View.GONE);
        child.findViewById(R.id.btn_support).setVisibility(View.GONE);
        child.findViewById(R.id.btn_verup).setVisibility(View.GONE);
        child.findViewById(R.id.btn_login).setVisibility(View.GONE);
        child.findViewById(R.id.btn_create_account).setVisibility(View.GONE);
        child.findViewById(R.id.btn_nologin).setVisibility(View.GONE);

        // 指定されたボタンを表示
        if (button1 > 0) {
            View button = child.findViewById(button1);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        }

        if (button2 > 0) {
            View button = child.findViewById(button2);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        }

        // Hiding the progress bar also tells onConfigurationChanged that the panel should be
        // redrawn after a rotation.
        if (findViewById(R.id.progress_bar) != null) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the resource-id version, this one adds its view on top of any existing children,
     * always plays the fade, leaves the text views as the layout sets them when a string is null,
     * and explicitly enables the requested buttons.
     */
    private void showInformation(String title, String message, int button1, int button2) {
        FrameLayout fl = (FrameLayout) findViewById(R.id.container_information);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View child = inflater.inflate(R.layout.splash_logo_information, null);

        fl.addView(child);
        fl.setVisibility(View.VISIBLE);
        fl.startAnimation(AnimationUtils.loadAnimation(this, R.anim.logo_fade_in));

        if (title != null) {
            TextView titleView = (TextView) child.findViewById(R.id.text_title);
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        if (message != null) {
            TextView messageView = (TextView) child.findViewById(R.id.text_content);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }

        // 指定されたボタンを表示
        if (button1 > 0) {
            View button = child.findViewById(button1);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
            button.setEnabled(true);
        }

        if (button2 > 0) {
            View button = child.findViewById(button2);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
            button.setEnabled(true);
        }

        if (findViewById(R.id.progress_bar) != null) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the notice dialog with the information page URI. Its dismiss listener releases the
     * poller and records that the notice was read. setOnPauseDismiss(true) is passed to the dialog
     * builder.
     */
    private void showInfo() {
        try {

            // ダイアログの表示
            AlertDialogFragment.newInstance(this, R.string.title_information,
                    Servers.getApiUri(getString(R.string.url_information))).setPositiveButton(android.R.string.ok, null)
                    .setOnPauseDismiss(true).setDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Releases the polling Runnable, which was held back while the notice
                            // was open.
                            mStartupFinished = true;
                            // お知らせを読んだ日時で情報を保持する
                            Fc2Talk.account.updateInfoLastUpdate();
                        }
                    }).show(getSupportFragmentManager(), "info");

        } catch (IllegalStateException e) {
            // Fragment commitException対応
            mStartupFinished = true;

        }
    }

    private int getVersionCode() {
        int version = 0;
        String packageName = getPackageName();

        try {
            // Returns the installed version code, or 0 when the package lookup throws.
            PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * 次の画面へ遷移.
     * 
     * @param nextActivityClass
     *            遷移先の画面
     */
    private void startNextActivity(Class<?> nextActivityClass) {
        startNextActivity(nextActivityClass, null);
    }

    private void startNextActivity(Class<?> nextActivityClass, Bundle extras) {
        Intent intent = new Intent(this, nextActivityClass);
        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are removed rather than a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    /**
     * 次の画面へ遷移（Intentデータ付き）.
     * 
     * @param nextActivityClass
     *            遷移先の画面
     */
    private void startNextActivityWithIntentData(Class<?> nextActivityClass) {
        startNextActivityWithIntentData(nextActivityClass, null);
    }

    /**
     * 次の画面へ遷移（Intentデータ付き）.
     * 
     * @param nextActivityClass
     *            遷移先の画面
     * @param extras
     */
    private void startNextActivityWithIntentData(Class<?> nextActivityClass, Bundle extras) {
        // Only a launch intent with a data URI adds extras; otherwise the given extras, possibly
        // null, pass through unchanged.
        Uri data = mStartupIntent.getData();
        if (data != null) {
            String scheme = data.getScheme();
            String packageName = getPackageName();

            if (extras == null) {
                extras = new Bundle();
            }

            // The scheme counts as the app's own when it is a prefix of the package name. Example:
            // a package a.b.c accepts the scheme a.b.
            if (scheme != null && packageName != null && packageName.startsWith(scheme)) {
                // カスタムスキームの場合
                extras.putString("command", data.getHost());
                List<String> path = data.getPathSegments();

                // The path is read in key/value pairs, and the host becomes the command extra.
                // Example: segments [a, 1, b] give l = 2, so only a=1 is stored and the unpaired b
                // is dropped.
                for (int i = 0, l = path.size() - 1; i < l; i += 2) {
                    extras.putString(path.get(i), path.get(i + 1));
                }
            }
        }
        startNextActivity(nextActivityClass, extras);
    }

    /**
     * 強制終了フラグをセット.
     * 
     * 復帰時false
     * 
     * @param bl
     *            true:復帰時に画面を終了させる false:そのまま処理
     */
    public static void setForceFinishFlag(boolean bl) {
        // The flag is static, so it also reaches an instance created later. onCreate, onNewIntent
        // and onRestart clear it after acting on it.
        mForceFinishFlag = bl;
    }
}
