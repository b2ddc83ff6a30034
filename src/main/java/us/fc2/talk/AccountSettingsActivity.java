/*
 * Shows the account settings preference screen, whose entries start Talk ID registration, FC2 ID
 * login or account deletion, and keeps their summaries in step with the in-memory account held in
 * mAccount. Clicks reach onPreferenceClick, which either launches a child activity with
 * startActivityForResult or opens the delete confirmation dialog. onActivityResult then refreshes
 * summaries by calling onSharedPreferenceChanged directly with a null SharedPreferences. Server
 * calls (account deletion, profile update) go through ApiCaller with this activity as the
 * RequestCallback, and onCallFinished or onException put the view back to normal. While a deletion
 * request is pending, switchViews and the backCancel flag disable the list and swallow the Back
 * key.
 */
package us.fc2.talk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.util.Logger;

/**
 * FC2Talk アカウント設定画面
 */
public class AccountSettingsActivity extends SherlockPreferenceActivity 
                                     implements Preference.OnPreferenceClickListener, 
                                                SharedPreferences.OnSharedPreferenceChangeListener,
                                                RequestCallback {
    /**
     * アクティビティモード : 通常
     */
    public static final int ACTIVITY_MODE_NORMAL = 0;
    /**
     * アクティビティモード : TalkID設定
     */
    public static final int ACTIVITY_MODE_TALKID = 1;
    /**
     * 利用するアクティビティモードのタグ文字列
     */
    public static final String ACTIVITY_MODE_TAG = "mode";
    
    /**
     * TalkID登録アクティビティを呼び出すためのリクエストコード
     */
    private static final int ACTIVITY_REGISTER_TALKID = 1;
    /**
     * FC2 ID設定アクティビティを呼び出すためのリクエストコード
     */
    private static final int ACTIVITY_LOGIN_FC2ID = 2;
    
    /**
     * アカウント削除リクエストコード
     */
    private static final int REQUEST_DELETE_ACCOUNT = 1;
    /**
     * プロフィール更新リクエストコード
     */
    private static final int REQUEST_UPDATE_PROFILE = 2;
    
    /**
     * View Mode : NORMAL
     */
    private static final int VIEW_MODE_NORMAL = 0;
    /**
     * View Mode : REQUESTING
     */
    private static final int VIEW_MODE_REQUESTING = 1;
    
    /**
     * クリック可能なPreferenceのKey一覧
     */
    private static final int[] sClickablePrefIds = new int[] { R.string.pref_key_my_talkid,
                                                               R.string.pref_key_fc2id,
                                                               R.string.pref_key_delete_account };
    /**
     * ログイン中のアカウント情報
     */
    private Account mAccount = Fc2Talk.account;
    
    /**
     * 処理中キャンセルフラグ {@code true} 処理中にBackKeyを無効にする
     */
    private boolean backCancel = false;

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("# onCreate(Bundle)");
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.account_settings);
        // The layout must contain the list with id android.R.id.list, which PreferenceActivity
        // requires, and a view with id progress_bar; switchViews looks up both without null
        // checks.
        setContentView(R.layout.account_settings);

        ActionBar ab = getSupportActionBar();
        // Any value other than ACTIVITY_MODE_NORMAL gets the Talk ID title, but only exactly
        // ACTIVITY_MODE_TALKID removes entries below. For example, an extra of 5 shows the Talk ID
        // title with every entry kept.
        int mode = getIntent().getIntExtra(ACTIVITY_MODE_TAG, ACTIVITY_MODE_NORMAL);
        if ( mode == ACTIVITY_MODE_NORMAL ) {
            ab.setTitle(R.string.account_settings);
        } else {
            ab.setTitle(R.string.pref_group_talkid);
        }
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // Every key in sClickablePrefIds must exist in account_settings.xml, because
        // findPreference returns null for an unknown key and the listener call would then throw.
        for (int id : sClickablePrefIds) {
            findPreference(getString(id)).setOnPreferenceClickListener(this);
        }
        
        // アカウント状況からサマリーを設定
        onSharedPreferenceChanged(null, getString(R.string.pref_key_my_talkid));
        // A null SharedPreferences is only acceptable for the Talk ID and FC2 ID keys, because
        // those branches read mAccount alone. The talkid_disp branch reads from sharedPreferences,
        // so it must only be reached through the registered listener.
        onSharedPreferenceChanged(null, getString(R.string.pref_key_fc2id));
        
        // 常にOKとする(Activity終了時に利用する)
        setResult(RESULT_OK);
        
        // TalkID設定モード専用処理
        if ( mode == ACTIVITY_MODE_TALKID ) {
            // Talk IDモードではFC2 IDとアカウント削除を非表示にする
            removePreference(getPreferenceScreen(), getString(R.string.pref_key_fc2id));
            // These removals run after the summaries and listeners are set, so the earlier
            // findPreference calls still find both entries. If an entry was the last child of its
            // category, removePreference also drops that category.
            removePreference(getPreferenceScreen(), getString(R.string.pref_key_delete_account));
        }
        
        // Viewを初期化
        switchViews(VIEW_MODE_NORMAL);
    }
    
    /*
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        Logger.d("# onResume()");
        super.onResume();
        
        // The listener is registered here and unregistered in onPause, so a change such as
        // toggling talkid_disp only triggers a server call while this screen is in the foreground.
        getPreferenceScreen().getSharedPreferences()
                             .registerOnSharedPreferenceChangeListener(this);
    }
    
    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        
        getPreferenceScreen().getSharedPreferences()
                             .unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /* (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Add StartSession for Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    
    /* (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // Add StopSession for Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
    /* (非 Javadoc)
     * @see com.actionbarsherlock.app.SherlockPreferenceActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch ( item.getItemId() ) {
        case android.R.id.home:
            // The Up button finishes even during a request. The caller then receives whatever
            // setResult set last: RESULT_OK from onCreate, 2 after a deletion, or 3 after login
            // result 8.
            finish();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }
    
    /* (非 Javadoc)
     * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true only when a child activity is started. The delete branch opens its dialog
        // but still returns false.
        boolean handled = false;
        
        if ( preference != null ) {
            String clickKey = preference.getKey();
            
            if ( clickKey.equals(getString(R.string.pref_key_my_talkid)) ) {
                // TalkID登録
                if ( mAccount.getTalkId() == null ) {
                    Intent intent = new Intent(this, TalkIdRegisterActivity.class);
                    startActivityForResult(intent, ACTIVITY_REGISTER_TALKID);
                    handled = true;
                }
            } else if ( clickKey.equals(getString(R.string.pref_key_fc2id)) ) {
                // FC2 ID登録
                if ( mAccount.getFc2id() == null ) {
                    Intent loginIntent = new Intent(this, LoginOrSignUpActivity.class);
                    startActivityForResult(loginIntent, ACTIVITY_LOGIN_FC2ID);
                    handled = true;
                }
            } else if ( clickKey.equals(getString(R.string.pref_key_delete_account)) ) {
                // アカウント削除
                showDeleteConfirmDialog();
            }
        }
        
        return handled;
    }
    
    /*
     * (非 Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        switch (requestCode) {
            case ACTIVITY_REGISTER_TALKID :
                // Refreshes the summary whatever the result code was, so a cancelled registration
                // simply leaves the summary unchanged.
                onSharedPreferenceChanged(null, getString(R.string.pref_key_my_talkid));
                break;
                
            case ACTIVITY_LOGIN_FC2ID :
                // These result codes are plain numbers returned by LoginOrSignUpActivity. Code 1
                // is only logged, code 2 shows a toast, code 3 may open the wizard, and code 8 is
                // passed back to this screen's caller as result 3.
                switch ( resultCode ) {
                case 1 :
                    Logger.d("Invalid result: RESULT_LOGEDIN_NEW_ACCOUNT");
                    break;

                case 2 :
                    // ログイン成功
                    Toast.makeText(this, R.string.fc2id_logged_in, Toast.LENGTH_LONG).show();
                    break;

                case 3 :
                    // Birthdayが未設定の場合、Wizard画面を表示
                    if ( Fc2Talk.account.getBirthday() == null ) {
                        Intent startIntent = new Intent(this, WizardActivity.class);
                        startActivity(startIntent);
                        finish();
                    } else {
                        Toast.makeText(this, R.string.fc2id_logged_in, Toast.LENGTH_LONG).show();
                    }
                    break;

                case 8 :
                    // 結果を返して終了
                    setResult(3);
                    finish();
                    break;
                    
                default :
                    break;
                }
                // Runs after every FC2 ID login result, including the cases that already called
                // finish(), so the summary and click listener always match whether mAccount now
                // has an FC2 ID.
                onSharedPreferenceChanged(null, getString(R.string.pref_key_fc2id));
                break;
            default :
                break;
        }
    }

    /*
     * (非 Javadoc)
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        
        // 登録状況からサマリーを設定
        if ( key.equals(getString(R.string.pref_key_my_talkid)) ) {
            // With no Talk ID, the summary from the XML is left as it is. With one, the summary
            // shows the ID and the click listener is removed, so later taps do nothing.
            Preference pref = findPreference(key);
            if ( mAccount.getTalkId() != null ) {
                pref.setSummary(mAccount.getTalkId());
                findPreference(getString(R.string.pref_key_my_talkid)).setOnPreferenceClickListener(null);
            }
        } else if ( key.equals(getString(R.string.pref_key_talkid_disp)) ) {
            if ( mAccount.getTalkId() != null ) {
                // Defaults to true when the key is absent. A checked box sends talkIdDisp "1" and
                // an unchecked box sends "0".
                boolean disp = sharedPreferences.getBoolean(key, true);
                Bundle params = new Bundle();
                params.putString("talkIdDisp", disp ? "1" : "0");
                // Unlike deleteAccount, this does not switch to VIEW_MODE_REQUESTING, so the list
                // stays usable while the update is in flight. onCallFinished stores the returned
                // profile.
                new ApiCaller(Fc2Talk.account).updateProfile(REQUEST_UPDATE_PROFILE, this, params);
            }
        } else if ( key.equals(getString(R.string.pref_key_fc2id)) ) {
            Preference pref = findPreference(key);
            // With an FC2 ID, the summary reads as done and further taps are disabled. Without
            // one, it shows the login prompt and the listener stays.
            if ( mAccount.getFc2id() != null ) {
                pref.setSummary(R.string.pref_summary_fc2id_done);
                findPreference(getString(R.string.pref_key_fc2id)).setOnPreferenceClickListener(null);
            } else {
                pref.setSummary(R.string.pref_summary_fc2id_login);
            }
        }
    }
    
    /**
     * Viewの表示切り替えを行う
     * @param mode {@link #VIEW_MODE_NORMAL} | {@link #VIEW_MODE_REQUESTING}
     */
    private void switchViews(int mode) {
        // Both views are looked up on every call, not cached. An unknown mode value leaves the
        // list, the progress bar and backCancel unchanged.
        View list = findViewById(android.R.id.list);
        View progress = findViewById(R.id.progress_bar);
        switch ( mode ) {
        case VIEW_MODE_NORMAL :
            list.setEnabled(true);
            progress.setVisibility(View.INVISIBLE);
            backCancel = false;
            break;
        case VIEW_MODE_REQUESTING :
            list.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            backCancel = true;
            break;
        default :
            break;
        }
    }
    
    /*
     * (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // While a request is pending, Back is ignored. The only ways out are the callbacks
        // resetting the flag or the Up button.
        if ( !backCancel ) {
            super.onBackPressed();
        }
    }
 
    /*
     * (非 Javadoc)
     * @see us.fc2.talk.api.v1.RequestCallback#onCallFinished(int, us.fc2.talk.api.v1.Response)
     */
    @Override
    public void onCallFinished(int requestCode, Response response) {
        Logger.i("+ onCallFinished(int, Response)");
        
        // A null response is treated as a failure. onException, given a null response, shows the
        // error_critical message.
        if ( response == null ) {
            // レスポンスが無い場合には、例外処理にまわす
            onException(requestCode, null);
        } else {
            Logger.d(response.toString());
            
            switch ( requestCode ) {
            case REQUEST_DELETE_ACCOUNT:
                // Save my name
                String myName = Fc2Talk.account.getName();
                
                // Delete local account data
                Fc2Talk.account.deleteLocalAccount(this);
                
                // Delete all notifications
                NotificationCreator.hideAllNotifications(this);
                
                // Result code 2 is what the caller receives once the completion dialog's button
                // finishes this screen.
                setResult(2);
                
                showDeleteCompleteDialog(myName);
                break;
                
            case REQUEST_UPDATE_PROFILE:
                mAccount.storeMyProfile(response);
                break;
                
            default:
                Logger.e("Invalid REQUEST CODE: " + requestCode);
                break;
            }
            
            // The normal view is restored for every non-null response, including unknown request
            // codes.
            switchViews(VIEW_MODE_NORMAL);
        }
    }

    /*
     * (非 Javadoc)
     * @see us.fc2.talk.api.v1.RequestCallback#onException(int, us.fc2.talk.api.v1.Response)
     */
    @Override
    public void onException(int requestCode, Response response) {
        Logger.e("onException()");
        
        // もし動作中のActivityであれば、エラーログを吐いて終了
        if ( !isFinishing() ) {
            String message = null;
            // The generic error_critical text covers a null response and a response without an
            // exception. Only a real exception is turned into a specific message by ErrorHandler.
            if ( response == null || response.getException() == null ) {
                // Callback で 例外処理を返している場合
                message = getString(R.string.error_critical);
            } else {
                // 通常通りの通信処理で例外が発生
                message = ErrorHandler.getDialogMessage(this, 
                                                        response.getException());
            }
            showErrorDialog(message);
            
            switchViews(VIEW_MODE_NORMAL);
        }
    }
    
    /**
     * アカウントの削除要求の送信を行う
     */
    private void deleteAccount() {
        Logger.d("deleteAccount()");
        
        // アカウント削除要求を送信
        ApiCaller caller = new ApiCaller(Fc2Talk.account);
        caller.deleteAccount(REQUEST_DELETE_ACCOUNT, this);
        
        // The request is sent before the view switches. The list stays disabled and Back stays
        // blocked until onCallFinished or onException calls switchViews(VIEW_MODE_NORMAL).
        switchViews(VIEW_MODE_REQUESTING);
    }
    
    /**
     * アカウント削除の最終確認ダイアログの表示処理を実行する
     */
    private void showDeleteConfirmDialog() {
        // Only the Yes button starts the deletion. No has a null listener, so it just dismisses
        // the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.dlg_title_del_confirm))
                            .setMessage(getString(R.string.warn_delete_account))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(R.string.yes, 
                                               new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.d("onClick");
                    deleteAccount();
                }
            })
            .setNegativeButton(R.string.no, null)
            .create();
        dialog.setOwnerActivity(this);
        dialog.show();
    }
    
    /**
     * アカウント削除の完了ダイアログの表示処理を実行する
     * @param title ダイアログタイトル文字列  nullable
     */
    private void showDeleteCompleteDialog(String title) {
        // The dialog cannot be cancelled, so its button is the only way out, and that button
        // finishes the activity with result 2. A null title simply shows no title.
        AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(getString(R.string.info_delete_account))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, 
                                               new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .create();
        dialog.setOwnerActivity(this);
        dialog.show();
    }
    
    /**
     * エラーメッセージを表示する
     * @param message エラーメッセージ  nullable
     */
    private void showErrorDialog(String message) {
        // The message appears as a short Toast, not a dialog. A null message shows nothing.
        if ( message != null ) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Preference階層から指定したPreferenceを削除する
     * @param group Preference階層の起点
     * @param key 削除したいPreferenceのキー
     * @return {@code true} 削除に成功 <br>
     *         {@code false} キーに該当するPreferenceが見つからなかった場合
     */
    @SuppressWarnings("deprecation")
    private boolean removePreference(PreferenceGroup group, String key) {
        // Searches depth-first and stops at the first preference whose key matches. For example,
        // removing fc2id from a category that holds only it: the recursive call removes fc2id, the
        // category's count drops to 0, and this level removes the emptied category too.
        if ( key == null ) {
            return false;
        }

        int count = group.getPreferenceCount();
        for (int i = 0 ; i < count ; i++) {
            Preference child = group.getPreference(i);

            if ( key.equals(child.getKey()) ) {
                group.removePreference(child);
                return true;
            }
            if ( child instanceof PreferenceGroup ) {
                PreferenceGroup childGroup = (PreferenceGroup)child;
                if ( removePreference((PreferenceGroup)child, key) ) {
                    // Remove empty preference category
                    if ( childGroup.getPreferenceCount() == 0 ) {
                        group.removePreference(child);
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
