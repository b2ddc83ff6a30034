/*
 * Shows a preference screen offering three ways to handle an older installed version of the app,
 * and walks the user through the chosen one with dialogs. Each clickable preference, and the
 * uninstall button, calls showDialog with an id, and onCreateDialog builds the matching dialog.
 * The login dialog starts LoginOrSignUpActivity for a result, and onActivityResult either shows an
 * error toast or moves on to the delete dialog. The result is CANCELED by default; onResume
 * replaces it with OK and closes the screen as soon as no old version is found.
 */
package us.fc2.talk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import us.fc2.util.Logger;

/**
 * アカウント引き継ぎ画面を表示するアクティビティ
 */
public class TakeoverAccountActivity extends SherlockPreferenceActivity implements
        Preference.OnPreferenceClickListener {

    /** ログイン確認ダイアログ */
    private static final int FC2ID_LOGIN_DIALOG = 1001;
    /** 古いバージョン起動ダイアログ */
    private static final int START_OLD_APP_DIALOG = 1002;
    /** 古いバージョン削除ダイアログ */
    private static final int DELETE_OLD_APP_DIALOG = 1003;

    /**
     * Request code for LoginOrSignUpActivity, matched again in onActivityResult to pick out its
     * result.
     */
    private static final int REQUEST_LOGIN = 1;

    /**
     * Preference key string ids; onCreate registers this activity as click listener for each, and
     * onPreferenceClick compares keys against the same strings, so a key added here also needs a
     * branch there.
     */
    private static final int[] sClickablePrefIds = {
        R.string.pref_key_takeover_related,
        R.string.pref_key_takeover_unrelated,
        R.string.pref_key_takeover_unused,
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.takeover);
        setContentView(R.layout.takeover);

        Logger.d("# onCreate(Bundle)");
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.takeover_title);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // The button opens the same dialog as the "unused" preference.
        findViewById(R.id.btn_uninstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DELETE_OLD_APP_DIALOG);
            }
        });

        for (int id : sClickablePrefIds) {
            // Every key listed must exist in R.xml.takeover, because the found preference is used
            // without a null check.
            findPreference(getString(id)).setOnPreferenceClickListener(this);
        }

        // Set first, so leaving by the home button or back reports CANCELED unless onResume has
        // already finished with OK.
        setResult(RESULT_CANCELED); // デフォルトは CANCELED
    }

    @Override
    protected void onResume() {
        // The check runs on every resume, so after the old app is uninstalled from the delete
        // dialog, returning here closes the screen with OK.
        super.onResume();
        /* 引き継ぎ元アプリの有無 */
        if (!((Fc2Talk)getApplication()).lookupOldVersion()) {
            /* 引き継ぎ元が無ければ OK で終了 */
            setResult(RESULT_OK);
            finish();

        } else if (Fc2Talk.account.getUserId() != null) {
            // A non-null user id on the shared account shows the "available" view and hides the
            // other; the two views are always toggled together.
            findViewById(R.id.account_available).setVisibility(View.VISIBLE);
            findViewById(R.id.account_unavailable).setVisibility(View.GONE);

        } else {
            findViewById(R.id.account_available).setVisibility(View.GONE);
            findViewById(R.id.account_unavailable).setVisibility(View.VISIBLE);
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
        boolean ret;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Finishes without touching the result, so the CANCELED set in onCreate is returned.
            finish();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key != null) {
            if (key.equals(getString(R.string.pref_key_takeover_related))) {
                showDialog(FC2ID_LOGIN_DIALOG);

            } else if (key.equals(getString(R.string.pref_key_takeover_unrelated))) {
                showDialog(START_OLD_APP_DIALOG);

            } else if (key.equals(getString(R.string.pref_key_takeover_unused))) {
                showDialog(DELETE_OLD_APP_DIALOG);
            }
        }
        // The dialog is the only response here; false leaves the click unhandled for any default
        // preference handling.
        return false; // すぐに起動させない
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // With managed dialogs this runs once per id and the dialog is then reused; an unknown id
        // yields an empty dialog.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        switch (id) {
        case FC2ID_LOGIN_DIALOG: {
            // FC2IDログインボタンが押された
            dlg.setMessage(R.string.takeover_selection1_description);
            dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(TakeoverAccountActivity.this,
                            LoginOrSignUpActivity.class);
                    // The outcome arrives in onActivityResult under REQUEST_LOGIN.
                    startActivityForResult(intent, REQUEST_LOGIN);
                }
            });

            break;
        }
        case START_OLD_APP_DIALOG: {
            // 引き継ぎない場合ボタンが押された
            View v = getLayoutInflater().inflate(R.layout.takeover_dialog2, null);
            dlg.setView(v);

            dlg.setPositiveButton(R.string.takeover_selection2_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PackageManager pm = getPackageManager();
                            String pkg = ((Fc2Talk) getApplication()).getOldPackageName();
                            Intent intent = pm.getLaunchIntentForPackage(pkg);
                            startActivity(intent);
                        }
                    });

            break;
        }
        case DELETE_OLD_APP_DIALOG: {
            // 引き継ぎしないボタンが押された
            View v = getLayoutInflater().inflate(R.layout.takeover_dialog3, null);
            dlg.setView(v);
            dlg.setPositiveButton(R.string.takeover_selection3_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An ACTION_DELETE intent with a package: URI asks the system to
                            // uninstall the old app; onResume re-checks afterwards.
                            Uri uri = Uri.fromParts("package",
                                    ((Fc2Talk) getApplication()).getOldPackageName(), null);
                            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                            startActivity(intent);
                        }
                    });

            break;
        }
        }
        return dlg.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login activity's own codes are handled: 1 shows the error toast, 2 or 3 open
        // the delete dialog, and any other code, such as RESULT_OK or RESULT_CANCELED, does
        // nothing.
        if (requestCode == REQUEST_LOGIN) {
            switch (resultCode) {
            case 1:
                /* ログインエラー */
                Toast.makeText(this, R.string.takeover_selection1_error, Toast.LENGTH_LONG).show();
                break;
            case 2:
            case 3:
                showDialog(DELETE_OLD_APP_DIALOG);
                break;
            }
        }
    }

}
