/*
 * Runs a preference screen, backed by the "account" shared preferences, for two friend-adding
 * switches and an address-book upload. Toggling either checkbox puts the box back at once and
 * sends the requested value to the server; the box takes that value only when the shared callback
 * reports success. Tapping the last-update entry reads the contacts that have phone numbers off
 * the UI thread and uploads the ones returned as unsent. After a successful upload it stamps the
 * account's update time and writes the uploaded list to a local database in the background. The
 * upload has its own busy flag and the two checkbox requests share another; each flag blocks a
 * repeat of its own requests, and the progress spinner stays visible while either flag is set.
 */
package us.fc2.talk;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.SendAddress;
import us.fc2.talk.data.SendAddressDatabase;
import us.fc2.util.Logger;

@SuppressWarnings("deprecation")
public class FriendsManagementActivity extends SherlockPreferenceActivity implements
        Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Request codes passed to ApiCaller and switched on in mCallback; the upload code also decides
     * which busy flag a finished or failed call clears.
     */
    private static final int REQUEST_AUTOMATIC_FRIEND_ADDER = 1;
    private static final int REQUEST_UPLOAD_ADDRESS_BOOK = 2;
    private static final int REQUEST_AUTOMATIC_FRIEND_ADDER_ME = 3;

    private ApiCaller mApiCaller;
    private Handler mHandler;
    /**
     * True from the moment an upload is started until the callback finishes it, or until
     * SendAddressTask finds nothing to send; while true, further taps only log.
     */
    private boolean mDownloadingAddress = false;
    /**
     * Shared by both checkbox requests, so at most one of them is in flight at a time; a toggle
     * made while it is true sends nothing and the box stays reverted.
     */
    private boolean mDownloading = false;
    /**
     * Value the user asked for, held until the server accepts it; one slot is enough because
     * mDownloading lets only one checkbox request run at once.
     */
    private boolean mTempCheckPref = false;
    /**
     * List handed to the upload, kept so the success branch can write the same entries to the
     * local database.
     */
    private List<SendAddress> mTempSendAddress;

    /**
     * Of these keys only the last-update one is acted on in onCreate; the checkbox keys are
     * handled through the change listener.
     */
    private static int[] sPrefKeyIds = {
            R.string.pref_key_friend_auto_include,
            R.string.pref_key_last_update_friends_list,
            R.string.pref_key_allow_friend
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("# onCreate(Bundle)");
        // Window features must be requested before super.onCreate and setContentView, otherwise
        // the indeterminate spinner used for every request is not available.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Set before addPreferencesFromResource so the inflated preferences read and write the
        // "account" file rather than the default preferences.
        getPreferenceManager().setSharedPreferencesName("account");
        mApiCaller = new ApiCaller(Fc2Talk.account);
        mHandler = new Handler();
        addPreferencesFromResource(R.xml.friends_manage);
        setContentView(R.layout.friends_manage_list);
        
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.page_title_friends_management);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        setSupportProgressBarIndeterminateVisibility(false);
        
        for (int id : sPrefKeyIds) {
            CharSequence key = getText(id);
            if (id == R.string.pref_key_last_update_friends_list) {
                Preference preference = findPreference(key);
                // The title starts from the time stored on the account, not from the preference
                // value.
                dispLastUpdateTime(preference, Fc2Talk.account.getLastUpdateFriendsList());
                preference.setOnPreferenceClickListener(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is live only while resumed, so checkbox changes send requests only while
        // the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                this);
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
        boolean rt;
        switch (item.getItemId()) {
            // The action bar home button simply closes this screen.
            case android.R.id.home:
                finish();
                rt = true;
                break;
            default:
                rt = super.onOptionsItemSelected(item);
        }
        return rt;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        Logger.d("setOnPreferenceClickListener(" + key + ") called");
        if (key.equals(getString(R.string.pref_key_last_update_friends_list))) {
            // A stored value of 0 (the default when unset) means no upload has happened yet, so
            // the user is asked for consent first; any other value uploads straight away.
            long lastTime = preference.getSharedPreferences().getLong(key, 0);
            if (lastTime == 0) {
                showAddressSendDialog();
            } else {
                preRegTalkAddressUp();
            }
        }
        return true;
    }

    /* SharedPreferenceChangeListener */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.d("onSharedPreferenceChanged( , " + key + ") Start");
        if (key.equals(getString(R.string.pref_key_last_update_friends_list))) {
            Preference updatePref = findPreference(key);
            // Re-renders the title from the newly stored time.
            dispLastUpdateTime(updatePref, updatePref.getSharedPreferences().getLong(key, 0));
        } else if (key.equals(getString(R.string.pref_key_friend_auto_include))) {
            CheckBoxPreference checkPref = (CheckBoxPreference) findPreference(key);
            // isChecked already holds the user's new state. The box is flipped back to the old
            // state and the new state is sent; for example, checking it gives true, the box
            // returns to false, reqAutoFriend(true) is called, and only a successful reply sets it
            // to true again.
            boolean checkState = checkPref.isChecked();
            clickPreference(checkPref, checkState ? false : true);
            reqAutoFriend(checkState);
        } else if (key.equals(getString(R.string.pref_key_allow_friend))) {
            CheckBoxPreference checkPref = (CheckBoxPreference) findPreference(key);
            boolean checkState = checkPref.isChecked();
            clickPreference(checkPref, checkState ? false : true);
            reqAutoFriendAddMe(checkState);
        }
        Logger.d("onSharedPreferenceChanged( , " + key + ") End");
    }

    /**
     * Detaches the listener around setChecked; otherwise writing the value would call
     * onSharedPreferenceChanged again and send another request.
     */
    private void clickPreference(CheckBoxPreference checkPref, boolean isChecked) {
        SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
        pref.unregisterOnSharedPreferenceChangeListener(this);
        checkPref.setChecked(isChecked);
        pref.registerOnSharedPreferenceChangeListener(this);
    }

    private void dispLastUpdateTime(Preference preference, long lastUpTime) {
        // Formats a date only, without time of day, using the device's date setting; zero or
        // negative times show the "none" text instead.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        String date;
        if (lastUpTime > 0) {
            date = dateFormat.format(new Date(lastUpTime));
        } else {
            date = getString(R.string.pref_title_friend_add_none);
        }
        preference.setTitle(getString(R.string.pref_title_friend_add_last_time, date));
    }

    /**
     * Runs on SendAddressTask's background thread. It makes two content-provider queries: first
     * all contacts, to collect the ids with a phone number, then the phone rows of those ids,
     * which SendAddressDatabase turns into the list to send. It returns an empty list when no
     * contact has a phone number.
     */
    private List<SendAddress> getUnSendAddresses() {
        Logger.d("getUnSendAddresses() Start");
        List<SendAddress> sendAddresses = new ArrayList<SendAddress>();
        List<String> hasPhoneNolist = new ArrayList<String>();
        ContentResolver resolver = getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            Logger.i("all address size : " + (cursor == null ? "null" : cursor.getCount()));
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String contactsId = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    String contactsName = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // HAS_PHONE_NUMBER is read as text and parsed; only values above 0 make a
                    // contact a candidate.
                    int hasPhoneNo = Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                    Logger.i("ID = " + contactsId + ", Name = " + contactsName
                            + ", HAS PHONE_NUMBER : " + hasPhoneNo);
                    if (hasPhoneNo > 0) {
                        hasPhoneNolist.add(contactsId);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally so the cursor is released even if parsing a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        int hasPhonelistSize = hasPhoneNolist.size();
        Logger.i("has address size : " + hasPhonelistSize);
        // Skipping an empty id list matters: with no ids the trailing-comma replacement would turn
        // the opening bracket into a closing one and give a broken selection.
        if (hasPhonelistSize > 0) {
            // Query the phone numbers of the contacts that have one.
            Cursor cPhone = null;
            try {
                // Ids 3 and 7 build "contact_id IN (3,7," and the replace below turns the last
                // comma into the closing bracket.
                StringBuilder builder = new StringBuilder();
                builder.append(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " IN (");
                for (String _id : hasPhoneNolist) {
                    // ex.(contact_id in( 1,2,3........n,))
                    builder.append(_id + ",");
                }
                int length = builder.length();
                // ex.(contact_id in( 1,2,3........n))
                builder.replace(length - 1, length, ")");
                Logger.i("selection = " + builder.toString());
                Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                cPhone = resolver.query(phoneUri, null, builder.toString(), null, null);
                Logger.i("phone size : " + (cPhone == null ? "null" : cPhone.getCount()));
                SendAddressDatabase database = new SendAddressDatabase(this);
                // The phone cursor is consumed here and closed in the finally block only after the
                // database call returns.
                sendAddresses = database.queryUnSendAddresss(cPhone);
                database.closeDatabase();
            } finally {
                if (cPhone != null) {
                    cPhone.close();
                }
            }
        }
        Logger.i("Send data size = " + sendAddresses.size());
        Logger.d("getUnSendAddresses() End");
        return sendAddresses;
    }

    /**
     * Consent dialog shown before the first upload; only Yes starts it, No just closes the dialog.
     */
    private void showAddressSendDialog() {
        String title = getString(R.string.info_send_address_title);
        String BR = System.getProperty("line.separator");
        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.info_send_address_body_1) + BR);
        message.append(getString(R.string.info_send_address_body_2) + BR);
        message.append(getString(R.string.info_send_address_body_3));
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preRegTalkAddressUp();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    private void preRegTalkAddressUp() {
        if (mDownloadingAddress) {
            Logger.e("SendAddressTask working!");
        } else {
            // The flag is set on the UI thread before the task starts, so a second tap during
            // contact reading is already rejected.
            mDownloadingAddress = true;
            setSupportProgressBarIndeterminateVisibility(true);
            SendAddressTask task = new SendAddressTask();
            task.execute();
        }
    }

    /**
     * Runs on the background thread. Returns false for a null or empty list so SendAddressTask
     * clears the flag and spinner itself; true means an upload was started and mCallback will
     * clear them.
     */
    private boolean regTalkAddressUp(List<SendAddress> phoneNumbers) {
        boolean ret = false;
        if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
            mApiCaller.uploadAddressBook(REQUEST_UPLOAD_ADDRESS_BOOK, mCallback, phoneNumbers);
            mTempSendAddress = phoneNumbers;
            ret = true;
        }
        return ret;
    }

    private void reqAutoFriend(boolean isAddFriend) {
        Logger.d("reqAutoFriend(" + isAddFriend + ") called");
        if (mDownloading) {
            Logger.e("Already in communication");
        } else {
            // Sends the requested state for the first checkbox; the box keeps its reverted value
            // until the success branch applies mTempCheckPref.
            mApiCaller.setAutoFriendAdd(REQUEST_AUTOMATIC_FRIEND_ADDER, mCallback, isAddFriend);
            mTempCheckPref = isAddFriend;
            mDownloading = true;
            setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    private void reqAutoFriendAddMe(boolean isAddMe){
        Logger.d("reqAutoFriendAddMe(" + isAddMe + ") called");
        if (mDownloading) {
            Logger.e("Already in communication");
        } else {
            // Same flow as reqAutoFriend but for the allow-friend checkbox, with its own request
            // code.
            mApiCaller.setAutoFriendAddMe(REQUEST_AUTOMATIC_FRIEND_ADDER_ME, mCallback, isAddMe);
            mTempCheckPref = isAddMe;
            mDownloading = true;
            setSupportProgressBarIndeterminateVisibility(true);
        }
    }
    
    /**
     * Handles all three request codes. A null response or an "NG" status is routed to onException
     * with a built exception, so those cases clear flags and show an error the same way. If the
     * activity is finishing, nothing is done and the busy flags stay as they are.
     */
    private RequestCallback mCallback = new RequestCallback() {
        @Override
        public void onCallFinished(int requestCode, Response response) {
            Logger.d("onCallFinished(" + requestCode + ", "
                    + (response == null ? "null" : response.toString()) + ") called");
            if (isFinishing()) {
                Logger.e("activity Finished!");
            } else if (response == null) {
                onException(requestCode, new Response(0, new Fc2TalkException(requestCode,
                        "response is null", 1000)));
            } else if (response.getStatus().equals("NG")) {
                onException(requestCode, new Response(0, new Fc2TalkException(requestCode,
                        "response NG error", 1101)));
            } else {
                // Only the busy flag of the request that finished is cleared.
                if (requestCode == REQUEST_UPLOAD_ADDRESS_BOOK) {
                    mDownloadingAddress = false;
                } else {
                    mDownloading = false;
                }
                if (!mDownloading && !mDownloadingAddress) {
                    // Hidden only when both busy flags are clear, so an upload still running keeps
                    // the spinner after a checkbox reply.
                    setSupportProgressBarIndeterminateVisibility(false);
                }
                switch (requestCode) {
                    case REQUEST_AUTOMATIC_FRIEND_ADDER: {
                        CheckBoxPreference checkPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_friend_auto_include));
                        // Applies the accepted value with the listener detached, so it does not
                        // trigger a new request.
                        clickPreference(checkPref, mTempCheckPref);
                        break;
                    }
                    case REQUEST_UPLOAD_ADDRESS_BOOK: {
                        // Stamps the account with the current time, then writes the uploaded
                        // entries to the local database off the UI thread.
                        Fc2Talk.account.setLastUpdateFriendsList(System.currentTimeMillis());
                        SendAddressInsertTask task = new SendAddressInsertTask(mTempSendAddress);
                        task.execute("");
                        break;
                    }
                    case REQUEST_AUTOMATIC_FRIEND_ADDER_ME: {
                        CheckBoxPreference checkPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_allow_friend));
                        clickPreference(checkPref, mTempCheckPref);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        @Override
        public void onException(int requestCode, Response response) {
            // Clears the busy flag for this request code and leaves the checkbox in its reverted
            // state. The spinner and dialog work is posted to mHandler, created in onCreate, so
            // the UI is touched on that thread whichever thread calls this.
            final Exception e = response.getException();
            if (requestCode == REQUEST_UPLOAD_ADDRESS_BOOK) {
                mDownloadingAddress = false;
            } else {
                mDownloading = false;
            }
            mHandler.post(new Runnable() {
                public void run() {
                    if (!mDownloading && !mDownloadingAddress) {
                        setSupportProgressBarIndeterminateVisibility(false);
                    }
                    if (!isFinishing()) {
                        ErrorHandler.getInstance().showErrorDialog(
                                FriendsManagementActivity.this,
                                e);
                    }
                }
            });
        }
    };

    /**
     * Writes the uploaded list with the application context, so the work does not keep using the
     * activity. The string parameters are ignored; a null or empty list only logs and returns
     * false, and the result is not used.
     */
    private class SendAddressInsertTask extends AsyncTask<String, Integer, Boolean> {
        List<SendAddress> mSendDatas;

        public SendAddressInsertTask(List<SendAddress> sendDatas) {
            mSendDatas = sendDatas;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Logger.d("doInBackground() Start");
            boolean ret = false;
            if (mSendDatas == null || mSendDatas.isEmpty()) {
                Logger.e("mSendDatas none!");
            } else {
                SendAddressDatabase database = new SendAddressDatabase(getApplicationContext());
                database.insertOrUpdate(mSendDatas);
                database.closeDatabase();
                ret = true;
            }
            Logger.d("doInBackground() End");
            return ret;
        }
        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Moves contact reading and the start of the upload off the UI thread. onPostExecute undoes
     * the busy state only when nothing was sent; otherwise mCallback does it.
     */
    class SendAddressTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return regTalkAddressUp(getUnSendAddresses());
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            Logger.d("onPostExecute() called ret = " + result);
            if (!result) {
                setSupportProgressBarIndeterminateVisibility(false);
                mDownloadingAddress = false;
            }
            super.onPostExecute(result);
        }
    }
}
