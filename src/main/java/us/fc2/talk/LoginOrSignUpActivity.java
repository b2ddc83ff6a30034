/*
 * Lets a user sign in with an ID and password and ties that ID to the device account kept in
 * Fc2Talk.account. A login tap does one of two things: if the account already has a UUID, it first
 * asks the server who owns the ID; otherwise it assigns the ID right away. ApiCaller answers
 * through onCallFinished or onException, and the request code tells them which call is replying.
 * When the device switches to another server user, the profile and then the geo setting are
 * fetched before the screen closes. The result code tells the caller which outcome happened, and
 * mClickable blocks repeated taps while a request or dialog is open.
 */
package us.fc2.talk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.IOException;
import java.util.List;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;

/*
 * ログインアクティビティ.
 * このアクティビティにより以下を行う.
 * - FC2IDチェック・割り当て.
 * - アカウントが切り替わった場合、自分のプロファイルと位置設定を取得.
 */

public class LoginOrSignUpActivity extends SherlockFragmentActivity
                    implements View.OnClickListener, RequestCallback {

    /**
     * Recipient and subject prefilled into the mail composer that authResend opens.
     */
    private static final String FC2ID_AUTH_RESEND_TO = "signup@account.example";
    private static final String FC2ID_AUTH_RESEND_SUBJECT = "sign up";

    /**
     * Opened in a browser by forgotPassword; FC2ID_SIGNUP_URL is opened the same way by
     * createFC2IDAccount.
     */
    private static final String FC2ID_FORGOT_PASSWORD = "https://account.example/remind.php";

    public static final String FC2ID_SIGNUP_URL = "https://account.example/signup.php";


    /**
     * Result codes for the caller. 1 is a first login whose IDs are kept only as temporary values.
     * 2 is the same user logging in again. 3 is a switch to another user, after the profile and
     * geo setting were stored. 8 is a failure that closed the screen. RESULT_CANCELED remains when
     * the user leaves without logging in.
     */
    public static final int RESULT_LOGEDIN_NEW_ACCOUNT = 1;
    public static final int RESULT_LOGEDIN_EXIST_ACCOUNT = 2;
    public static final int RESULT_LOGEDIN_ASSIGNED_ACCOUNT = 3;
    public static final int RESULT_LOGEDIN_ERROR = 8;

    /**
     * Passed to ApiCaller and handed back to onCallFinished and onException to identify which call
     * is answering; the value 3 is not used here.
     */
    private static final int REQUEST_CHECK_FC2ID = 1;
    private static final int REQUEST_ASSIGN_FC2ID = 2;
    private static final int REQUEST_GET_MY_PROFILE = 4;
    private static final int REQUEST_GET_GEO_SETTING = 5;

    public static final String FRAGMENT_TAG_DIALOG = "dialog";

    public static final String TAG_FRAGMENT = "LoginOrSignUpFragment";

    private EditText mFieldLoginId;
    private EditText mFieldLoginPw;

    /**
     * Built once in onCreate from the shared account; all four API calls go through it with this
     * activity as the callback.
     */
    private ApiCaller mCaller;

    /**
     * mClickable is the tap gate. An action sets it false; it becomes true again in onResume, in
     * the dialog dismiss and cancel handlers, and in onException. mActive is true only between
     * onResume and onPause and decides whether an error dialog may be shown.
     */
    private boolean mClickable = false;
    private boolean mActive = false;

    /**
     * Captured when login is tapped. Later assign calls, whether after the owner check or from the
     * confirmation dialog, reuse these values, so edits made to the fields in the meantime are not
     * sent.
     */
    private String mLoginId;
    private String mLoginPw;

    /**
     * Each id listed here gets this activity as its click listener in onCreate; a new button needs
     * an entry here and a branch in onClick.
     */
    private static final int[] sActionIds = {
        R.id.btn_login,
        R.id.check_show_login_password,
        R.id.btn_create_account,
        R.id.btn_forgot_passwd,
        R.id.btn_auth_resend,
        R.id.btn_support,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.login_or_create_account);

        // ActionBar
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.login_by_fc2id);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        for(int id : sActionIds){
            findViewById(id).setOnClickListener(this);
        }

        mFieldLoginId = (EditText)findViewById(R.id.field_login_id);
        mFieldLoginPw = (EditText)findViewById(R.id.field_login_password);

        mCaller = new ApiCaller(Fc2Talk.account);

        // Default result, so backing out reports a cancel; the login branches overwrite it before
        // finish.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the browser, the mail app or the support form lands here, which reopens
        // the taps those actions had closed.
        mClickable = true;
        mActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mClickable = false;
        mActive = false;
        InputMethodManager imm =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view holds focus, and a window token is needed to hide
        // the keyboard.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow only closes the screen and keeps whatever result has been set so far.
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
    public void onClick(View v) {
        // Taps are ignored while a request or dialog is pending.
        if (mClickable) {
            int id = v.getId();
            if (id == R.id.btn_login) {
                // ログインボタン
                mClickable = false;
                mLoginId = mFieldLoginId.getText().toString();
                mLoginPw = mFieldLoginPw.getText().toString();
                // Both fields must be non-empty; the error dialog reopens taps when it is
                // dismissed.
                if (mLoginId == null || mLoginPw == null ||
                        mLoginId.length() <= 0 || mLoginPw.length() <= 0) {
   
                    AlertDialogFragment.newInstance(this, R.string.error, R.string.error_no_login_id_password, android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null)
                    .setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mClickable = true;
                        }
                    })
                    .setOnPauseDismiss(true)
                    .show(getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);

                } else {

                    Account account = Fc2Talk.account;
                    // A UUID means the device already has an account, so the ID's owner is checked
                    // first in order to warn before switching users. Without a UUID the ID is
                    // assigned directly.
                    if (account.getUuid() != null) {
                        // 初回以外のログイン
                        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                        mCaller.checkFc2Id(REQUEST_CHECK_FC2ID, this, mLoginId, mLoginPw);
                    } else {

                        // 初回ログイン
                        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                        mCaller.assignFc2Id(REQUEST_ASSIGN_FC2ID, this, mLoginId, mLoginPw);
                    }
                }

            } else if (id == R.id.check_show_login_password) {
                // パスワード文字列表示指定
                if (((CheckBox)findViewById(id)).isChecked()) {
                    // Checked shows the password as plain text; unchecked returns to masked input.
                    mFieldLoginPw.setInputType(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_PASSWORD
                                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mFieldLoginPw.setInputType(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                mFieldLoginPw.invalidate();
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                mFieldLoginPw.setSelection(mFieldLoginPw.getText().length());
            } else if (id == R.id.btn_create_account) {
                // アカウント作成
                mClickable = false;
                // These four actions leave mClickable false; it returns in onResume after the
                // launched screen closes, or through the dialog handlers in authResend.
                createFC2IDAccount();
            } else if (id == R.id.btn_forgot_passwd) {
                // パスワード忘れた
                mClickable = false;
                forgotPassword();
            } else if (id == R.id.btn_auth_resend) {
                // 認証メール再送
                mClickable = false;
                authResend();
            } else if (id == R.id.btn_support) {
                // サポート
                mClickable = false;
                supportForm();
            }
        }
    }

    /**
     * True when at least one installed activity can handle the intent. Callers skip startActivity
     * otherwise, because it would throw ActivityNotFoundException.
     */
    private static boolean checkImplicitIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
        return (apps.size() > 0);
    }

    private void createFC2IDAccount() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FC2ID_SIGNUP_URL));
        if (checkImplicitIntent(LoginOrSignUpActivity.this, intent)) {
            startActivity(intent);
        }
    }

    private void forgotPassword() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FC2ID_FORGOT_PASSWORD));
        if (checkImplicitIntent(LoginOrSignUpActivity.this, intent)) {
            startActivity(intent);
        }
    }

    private void authResend() {
        // Explains the resend; OK opens a mail composer, while Cancel or back reopens taps.
        AlertDialogFragment.newInstance(this, R.string.fc2id_auth_resend,
                R.string.info_fc2id_auth_resend, android.R.drawable.ic_dialog_email)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type limits the handlers to email apps.
                        intent.setType("message/rfc822");
                        // TO
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ FC2ID_AUTH_RESEND_TO });
                        // SUBJECT
                        intent.putExtra(Intent.EXTRA_SUBJECT, FC2ID_AUTH_RESEND_SUBJECT);

                        if (checkImplicitIntent(LoginOrSignUpActivity.this, intent)) {
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mClickable = true;
                    }
                })
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mClickable = true;
                    }
                })
                .setOnPauseDismiss(true)
                .show(getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
    }

    private void supportForm() {
        // Opens the in-app support form with no extras, so its fields start empty.
        Intent intent = new Intent(this, MailFormActivity.class);
        startActivity(intent);
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void onCallFinished(int requestCode, Response response) {
        Account account = Fc2Talk.account;
        // Hidden on every reply; each branch that chains another call shows it again.
        findViewById(R.id.progress_bar).setVisibility(View.GONE);

        switch (requestCode) {
            case REQUEST_CHECK_FC2ID:
                {
                    // user_id の所有者を取得、存在しない場合、nullになる.
                    String uId = response.getStringValue("uId");
                    String uName = response.getStringValue("uName");

                    // uIdが存在しないか同一の場合はそのまま割り当てる.
                    // uIdが異なる場合は確認してから割り当てる.
                    if (uId == null || uId.equals(account.getUserId())) {
                        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                        mCaller.assignFc2Id(REQUEST_ASSIGN_FC2ID, this, mLoginId, mLoginPw);

                    } else {
                        AlertDialogFragment.newInstance(null,
                                getResources().getString(R.string.info_fc2id_already_assigned, uName),
                                android.R.drawable.ic_dialog_info)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                                        mCaller.assignFc2Id(REQUEST_ASSIGN_FC2ID, LoginOrSignUpActivity.this, mLoginId, mLoginPw);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel clears both fields so a different ID can be
                                        // entered.
                                        mFieldLoginId.setText(null);
                                        mFieldLoginPw.setText(null);
                                        mClickable = true;
                                    }
                                })
                                .setCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mClickable = true;
                                    }
                                })
                                .setOnPauseDismiss(true)
                                .show(getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
                    }
                }
                break;
            case REQUEST_ASSIGN_FC2ID:
                {
                    // User ID held before this assignment; it is compared with the returned uId to
                    // pick the branch.
                    String oldUid = account.getUserId();

                    String uId = response.getStringValue("uId");
                    Boolean isLinked = response.getBooleanValue("isLinked");


                    // 異なるuIdの場合、あるいは未登録で既存アカウントに紐付いている場合
                    if ((oldUid != null && uId != null && !uId.equals(oldUid))
                        || (oldUid == null && isLinked != null && isLinked)) {

                        // クライアント側のアカウントのクリア処理
                        account.deleteLocalAccount(this);
                        // 通知の不可視化
                        NotificationCreator.hideAllNotifications(this);

                        // 新しいアカウントの設定
                        account.setFc2id(response.getStringValue("fc2id"));
                        // サーバー側の自分のuuidを取得
                        String uUuid = response.getStringValue("uUuid");
                        // サーバー側の自分のsecretTknを取得
                        String secretTkn = response.getStringValue("secretTkn");
                        account.setUserId(uId);
                        account.setUuid(uUuid);
                        account.setSecretToken(secretTkn);
                        // 一時的なユーザーID/UUID情報は残さない
                        account.clearTempId();
                        account.clearTempUuid();
                        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                        mCaller.getMyProfile(REQUEST_GET_MY_PROFILE, this);

                        // アカウントが変更された旨を結果として返す
                        setResult(RESULT_LOGEDIN_ASSIGNED_ACCOUNT);

                    // 同じuIdの場合
                    } else if (oldUid != null && uId != null) {

                        account.setFc2id(response.getStringValue("fc2id"));
                        setResult(RESULT_LOGEDIN_EXIST_ACCOUNT);

                        //以下、一時的ユーザーID/UUID情報を削除後、この画面を閉じる
                        account.clearTempId();
                        account.clearTempUuid();
                        finish();

                    // 初回ログインの場合
                    } else if (oldUid == null && uId != null) {

                        account.setFc2id(response.getStringValue("fc2id"));
                        // 新たログインさせる.
                        setResult(RESULT_LOGEDIN_NEW_ACCOUNT);
                        // サーバー側のuuidの取得
                        String uUuid = response.getStringValue("uUuid");
                        // サーバー側のsecretTkn取得
                        String secretTkn = response.getStringValue("secretTkn");
                        // 新しいユーザーID/UUID情報を一時的に保存
                        account.setTempId(uId);
                        account.setTempUuid(uUuid);
                        account.setSecretToken(secretTkn);

                        finish();

                    // 例外設定
                    } else {
                        response.setException(new Fc2TalkException(requestCode,
                                                "REQUEST ASSIGN FC2ID : invalid response"));
                        onException(requestCode, response);
                    }
                }
                break;

            case REQUEST_GET_MY_PROFILE:
                {
                    // The profile is stored first, then the phone number and country are cleared,
                    // and only then is the geo setting requested.
                    account.storeMyProfile(response);

                    account.clearPhoneNumberAndCountry();

                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    mCaller.getGeosetting(REQUEST_GET_GEO_SETTING, this);
                }
                break;

            case REQUEST_GET_GEO_SETTING:
                // Last step of the switch chain; finish returns the
                // RESULT_LOGEDIN_ASSIGNED_ACCOUNT set earlier.
                account.storeGeosetting(response);
                finish();
                break;

	    default:
                break;
        }
    }

    @Override
    public void onException(int requestCode, Response response) {
        // Replies that arrive after finish are dropped.
        if (!isFinishing()) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);

            mClickable = true;

            int message = R.string.error_common_unknown;
            try {
                // Rethrows the stored exception so the catch clauses can sort it by type; with no
                // stored exception, the generic message stays.
                if (response.getException() != null) {
                    // 例外処理
                    Logger.i(response.getException().getMessage());
                    throw response.getException();
                }
            } catch (Fc2TalkException e) {
                // Fault code mapping: a 401 on the profile request, or any 503, closes the screen
                // (message 0). A 401 on any other request means a wrong ID or password. Any other
                // code gives a server error.
                switch (e.getFaultCode()) {
                case 401:
                    //アカウント認証失敗.
                    if (requestCode == REQUEST_GET_MY_PROFILE) {
                        message = 0;
                    } else {
                        message = R.string.error_fc2id_login;
                    }
                    break;
                case 503:
                    // サーバーがメンテナンス中
                    message = 0;
                    break;
                default:
                    message = R.string.error_server_error;
                    break;
                }
            } catch (IOException e) {
                // 通信エラー
                message = R.string.error_unknown_host;
            } catch (Exception e) {
            }

            // Zero is the close-screen signal here, not a resource id.
            if (message == 0) {
                setResult(RESULT_LOGEDIN_ERROR);
                finish();
            } else if (mActive) {
                AlertDialogFragment.newInstance(this, R.string.error,
                        message, android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null)
                        .setDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Check and assign failures leave the screen open for another try.
                                // Failures in the profile or geo steps close it with
                                // RESULT_LOGEDIN_ERROR.
                                switch (requestCode) {
                                case REQUEST_CHECK_FC2ID:
                                case REQUEST_ASSIGN_FC2ID:
                                    // 再度ログインさせるためにアカウント画面を閉じない
                                    break;
                                default:
                                    setResult(RESULT_LOGEDIN_ERROR);
                                    finish();
                                    break;
                                }
                            }
                        })
                        .setOnPauseDismiss(true)
                        .show(getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
            }
        }
    }
}
