/*
 * Support form screen. Its fields can be prefilled from intent extras, and the done menu item
 * validates them and posts a form request through FormApi with user, device and app details. While
 * the request is out, the fields are disabled and mRequesting blocks a second submit. onPosted
 * closes the screen on code 0 or shows an error toast, and re-enables the form either way.
 */
package us.fc2.talk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Locale;
import java.util.regex.Pattern;

import us.fc2.util.form.FormApi;
import us.fc2.util.form.FormRequest;
import us.fc2.util.form.FormResponse;
import us.fc2.util.form.FormUtils;
import us.fc2.util.form.PostCallback;

public class MailFormActivity extends SherlockActivity implements PostCallback {

    private static final int VIEW_MODE_NORMAL = 0;
    private static final int VIEW_MODE_REQUESTING = 1;

    private static final Pattern sMailAddrPattern =
            Pattern.compile("^[^\\s@,]+@[^\\s@,]+(\\.[^\\s@,]+)+$");

    /**
     * Intent extra keys whose string values prefill the name, body, address and second address
     * fields; a missing extra leaves its field as laid out.
     */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_FC2IDMAIL = "fc2idmail";

    /**
     * Created together with the activity on the main thread, so the runnables posted by showToast
     * run there.
     */
    private Handler mHandler = new Handler();

    /**
     * True from submit until onPosted or a validation failure; while it is set, sendForm returns
     * at once.
     */
    private boolean mRequesting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_form);
        switchViews(VIEW_MODE_NORMAL);

        // ActionBar
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.support_form);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String name = intent.getStringExtra(EXTRA_NAME);
        if (name != null) {
            TextView nameView = (TextView) findViewById(R.id.field_name);
            nameView.setText(name);
        }
        String body = intent.getStringExtra(EXTRA_BODY);
        if (body != null) {
            TextView bodyView = (TextView) findViewById(R.id.field_body);
            bodyView.setText(body);
        }
        String address = intent.getStringExtra(EXTRA_ADDRESS);
        if (address != null) {
            TextView addressView = (TextView) findViewById(R.id.field_address);
            addressView.setText(address);
        }
        String fc2idmail = intent.getStringExtra(EXTRA_FC2IDMAIL);
        if (fc2idmail != null) {
            TextView fc2idmailView = (TextView) findViewById(R.id.field_fc2idmail);
            fc2idmailView.setText(fc2idmail);
        }
        showSupportLanguage();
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
        // The create_group menu resource supplies the menu_done item handled below.
        MenuInflater inflater = new MenuInflater(getApplicationContext());
        inflater.inflate(R.menu.create_group, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            result = true;
        } else {
            // Done sends the form and still passes the item to super for the return value.
            if (itemId == R.id.menu_done) sendForm();
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Mode 0 enables the four fields and hides progress; mode 1 disables them and shows progress;
     * any other value changes nothing.
     */
    private void switchViews(int mode) {
        View name = findViewById(R.id.field_name);
        View mail = findViewById(R.id.field_address);
        View fc2idmail = findViewById(R.id.field_fc2idmail);
        View body = findViewById(R.id.field_body);
        View progress = findViewById(R.id.progress_bar);

        switch (mode) {
            case VIEW_MODE_NORMAL:
                name.setEnabled(true);
                mail.setEnabled(true);
                fc2idmail.setEnabled(true);
                body.setEnabled(true);
                progress.setVisibility(View.INVISIBLE);
                break;
            case VIEW_MODE_REQUESTING:
                name.setEnabled(false);
                mail.setEnabled(false);
                fc2idmail.setEnabled(false);
                body.setEnabled(false);
                progress.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void sendForm() {
        // Blocks a double submit; each failing check resets the flag so the user can fix the field
        // and retry.
        if (mRequesting) return;
        mRequesting = true;

        // Checks run in the order name, address, body, second address. The first failing field
        // gets the error and focus, and later fields are not checked.
        String name = getFieldValue(R.id.field_name);
        if (!isValidName(name)) {
            mRequesting = false;
            return;
        }
        String mail = getFieldValue(R.id.field_address);
        if (!isValidAddress(mail, false, R.id.field_address)) {
            mRequesting = false;
            return;
        }
        String body = getFieldValue(R.id.field_body);
        if (!isValidText(body)) {
            mRequesting = false;
            return;
        }
        String fc2idmail = getFieldValue(R.id.field_fc2idmail);
        // The second address is optional: empty passes, but non-empty text must match the pattern.
        if (!isValidAddress(fc2idmail, true, R.id.field_fc2idmail)) {
            mRequesting = false;
            return;
        }
        String fc2id = Fc2Talk.account.getFc2id();
        String userId = Fc2Talk.account.getUserId();

        switchViews(VIEW_MODE_REQUESTING);

        // The form id comes from a string resource, and the entered address is the reply address.
        FormRequest request = new FormRequest(getString(R.string.form_id),mail);
        String country = FormUtils.getCountry();
        String language = FormUtils.getLanguage();
        String device = FormUtils.getDeviceInfo();
        String os = FormUtils.getAndroidInfo();
        String app = FormUtils.getAppInfo(getApplicationContext());
        String display = FormUtils.getDisplayInfo(MailFormActivity.this);
        String ime = FormUtils.getImeInfo(MailFormActivity.this);

        request.addCustomField(getString(R.string.user_name),name);
        request.addCustomField(getString(R.string.user_id),userId);
        request.addCustomField(getString(R.string.fc2id),fc2id);
        request.addCustomField(getString(R.string.mail_address),mail);
        request.addCustomField(getString(R.string.fc2_id),fc2idmail);
        request.addCustomField(getString(R.string.country),country);
        request.addCustomField(getString(R.string.language),language);
        request.addCustomField(getString(R.string.device_info),device);
        request.addCustomField(getString(R.string.os_info),os);
        request.addCustomField(getString(R.string.app_info),app);
        request.addCustomField(getString(R.string.display_dimension),display);
        request.addCustomField(getString(R.string.software_keyboard),ime);
        request.addCustomField(getString(R.string.message_body),body);
        FormApi api = new FormApi();
        // The reply arrives in onPosted, with this activity as the callback.
        api.post(request, this);
    }

    private boolean isValidName(String name) {
        boolean result;
        if (name == null || name.length() == 0) {
            showErrorMessage(R.id.field_name, R.string.error_data_empty);
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Examples: empty_ok false with "" shows the empty error; "x@y" shows the format error;
     * empty_ok true with "" returns true.
     */
    private boolean isValidAddress(String mail,boolean empty_ok, int field) {
        boolean result = false;
        boolean isEmpty = (mail == null || mail.isEmpty());
        if (empty_ok == false && isEmpty) {
            showErrorMessage(field, R.string.error_data_empty);

        } else if (!isEmpty && !sMailAddrPattern.matcher(mail).matches()) {
            showErrorMessage(field, R.string.error_illegal_address_format);
            
        } else {
            result = true;
        }
        return result;
    }

    private boolean isValidText(String body) {
        boolean result;
        if (body == null || body.length() == 0) {
            showErrorMessage(R.id.field_body, R.string.error_data_empty);
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    private String getFieldValue(int resId) {
        EditText et = (EditText) findViewById(resId);
        // An empty field yields an empty string.
        return et.getText().toString();
    }

    private void showErrorMessage(int resId, int msgId) {
        String error = getString(msgId);
        showErrorMessage(resId, error);
    }

    private void showErrorMessage(int resId, String error) {
        EditText et = (EditText) findViewById(resId);
        // If resId is not a view in this layout, nothing is shown.
        if (et != null) {
            et.setError(error);
            et.requestFocus();
        }
    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    private void showToast(final String message) {
        // Posting through mHandler puts the toast on the main thread, whichever thread calls this.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MailFormActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // PostCallback
    @Override
    public void onPosted(FormResponse response) {
        // Code 0 means success and closes the screen; any other code keeps the input and shows a
        // server error.
        switch (response.getCode()) {
            case 0:
                finish();
                break;
            default:
                showToast(R.string.error_server_error);
                break;
        }
        // Reset after both outcomes so a failed post can be sent again.
        mRequesting = false;
        switchViews(VIEW_MODE_NORMAL);
    }

    @Deprecated
    private void showSupportLanguage() {
        // Locale.JAPAN equals only ja_JP, so both "ja" alone and en_US get the English-only note
        // appended to the body hint.
        if (!Locale.JAPAN.equals(Locale.getDefault())) {
            TextView bodyView = (TextView) findViewById(R.id.field_body);
            String bodyHint = getString(R.string.hint_body_text)
                    + " (" + getString(R.string.support_in_english_only) + ")";
            bodyView.setHint(bodyHint);
        }
    }

}
