/*
 * Drives the app under Robolectric from the main screen's settings tab into each settings screen,
 * and checks both what the screen shows and what the StandInServer holds afterward. Each test
 * signs up a fresh account through settingsTab, taps a settings row, and starts the screen that
 * row launched through Screen, which runs the main looper while background requests finish.
 * Results from child screens go back by hand with receiveResult or callOnActivityResult, so the
 * calling screen sees them as the system would deliver them. Server state is read back through
 * mine and steered through StandInServer's static fields. The billing service is swapped for
 * PaidStore in one test, and pushes are delivered through the push helper.
 */
package us.fc2.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;
import us.fc2.talk.fragments.TermOfServiceDialogFragment;

/** Profile, account, settings, points, help and about, each from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * NATIVE graphics mode gives Robolectric real bitmap code for whatever image work the icon
     * path does; the last check still needs the bytes served at thmUrl to equal the written PNG
     * byte for byte.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileFieldsAreSavedAndTheIconIsCroppedAndUploaded() throws Exception {
        MyProfileActivity profile = open(settingsTab("Alice"), R.string.profile_settings);
        // The profile loads from the server first, so the birthday summary is read only after the
        // progress bar goes away.
        assertTrue(Screen.waitFor(() -> !Journey.shown(profile, R.id.progress_bar), 10_000));
        assertEquals("1990-05-15", Screen.pref(profile, R.string.pref_key_birthday).getSummary());

        // editText taps the row, fills field_value and presses OK, but the save runs in the
        // background, so the summary and the server are read only after the progress bar is hidden
        // again.
        Screen.editText(profile, R.string.pref_key_my_name, "Alicia");
        assertTrue(Screen.waitFor(() -> !Journey.shown(profile, R.id.progress_bar), 10_000));
        assertEquals("Alicia", Screen.pref(profile, R.string.pref_key_my_name).getSummary());
        // Reading through mine checks the value on the server, not just in the preference summary.
        assertEquals("Alicia", mine("GET", "User2/myprofile").optString("uName"));
        // Item 0 of the sex list and item 2 of the age display list must come back from the server
        // as "MALE" and "none".
        pickListItem(profile, R.string.pref_key_my_sex, 0);
        pickListItem(profile, R.string.pref_key_age_disp, 2);
        JSONObject saved = mine("GET", "User2/myprofile");
        assertEquals("MALE", saved.getString("gen"));
        assertEquals("none", saved.getString("ageDisp"));

        profile.findViewById(R.id.image_my_icon).performClick();
        // getNextStartedActivityForResult takes the intent off the queue, so the call after the
        // gallery result sees only the crop request.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The gallery answers with a content URI, and the app is expected to start a crop on that
        // same URI.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("content://media/external/images/media/7", crop.getDataString());
        byte[] png = Device.png(96);
        // The crop request names its output as a file Uri in the "output" extra, and the test
        // writes the PNG to that path itself.
        try (OutputStream out = new java.io.FileOutputStream(((Uri) crop.getParcelableExtra("output")).getPath())) {
            out.write(png); // the gallery writes the cropped square where it was told to
        }
        // The result intent is empty, so the app must take the cropped image from the file it
        // named and not from the result.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The upload is asynchronous, so thmUrl appears on the server only once the icon has
        // arrived. The account's local icon URL is then waited on separately, because it catches
        // up after the server.
        assertTrue(Screen.waitFor(() -> mine("GET", "User2/myprofile").has("thmUrl"), 10_000));
        String icon = mine("GET", "User2/myprofile").getString("thmUrl");
        assertTrue(Screen.waitFor(() -> icon.equals(Fc2Talk.account.getIconUrl()), 5_000));
        assertTrue(java.util.Arrays.equals(png, Device.bytes(icon, null)));
    }

    /**
     * The word is added to ngWords only after the profile has loaded, so only the status save
     * meets it.
     */
    @Test
    public void anNgWordRollsTheFieldBackAndAnInvalidBlogUrlCannotBeSaved() throws Exception {
        MyProfileActivity profile = open(settingsTab("Alice"), R.string.profile_settings);
        assertTrue(Screen.waitFor(() -> !Journey.shown(profile, R.id.progress_bar), 10_000));
        StandInServer.ngWords.add("spam");
        Screen.editText(profile, R.string.pref_key_my_status, "cheap spam here");
        assertTrue(Screen.waitFor(() -> !Journey.shown(profile, R.id.progress_bar), 10_000));
        // The latest dialog must name the refused word. The three checks below require the
        // rollback in the account, in the row summary (no_value) and on the server alike.
        assertTrue(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains("spam"));
        assertEquals("", Fc2Talk.account.getStatus());
        assertEquals(profile.getString(R.string.no_value), Screen.pref(profile, R.string.pref_key_my_status).getSummary());
        assertEquals("", mine("GET", "User2/myprofile").getString("status"));

        Screen.clickPreference(profile, R.string.pref_key_my_fc2_blog_url);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) dialog.findViewById(R.id.field_value);
        field.setText("blog.example/alice");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        field.setText("http://blog.example/alice");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.waitFor(() -> "http://blog.example/alice"
                .equals(mine("GET", "User2/myprofile").optString("fc2BlogUrl")), 10_000));
    }

    @Test
    public void aTalkIdIsRegisteredAndHiddenAndAnFc2idLinked() throws Exception {
        // Bob takes "bob_id" first, so Alice's check of that id must come back invalid.
        Device bob = Device.signUp("Bob");
        bob.v2("PUT", "User2/myprofile", "talkId", "bob_id");
        AccountSettingsActivity settings = open(settingsTab("Alice"), R.string.account_settings);

        Screen.clickPreference(settings, R.string.pref_key_my_talkid);
        // peek leaves the intent queued so Screen.follow can still take and start it, while the
        // test keeps a copy to return the result against.
        Intent started = shadowOf(settings).peekNextStartedActivityForResult().intent;
        TalkIdRegisterActivity register = Screen.follow(settings);
        EditText id = (EditText) register.findViewById(R.id.field_talkid);
        TextView result = (TextView) register.findViewById(R.id.text_result);
        id.setText("bob_id");
        register.findViewById(R.id.btn_talkid_check).performClick();
        // text_result shows only once the check request has been answered, so the wait also covers
        // the round trip.
        assertTrue(Screen.waitFor(() -> Journey.shown(register, R.id.text_result), 10_000));
        assertEquals(register.getString(R.string.talkid_check_result_invalid), result.getText().toString());
        id.setText("alice_id");
        register.findViewById(R.id.btn_talkid_check).performClick();
        // The register button appears only for a free id, so waiting on it both waits out the
        // request and checks that "alice_id" is accepted.
        assertTrue(Screen.waitFor(() -> Journey.shown(register, R.id.btn_talkid_regist), 10_000));
        assertEquals(register.getString(R.string.talkid_check_result_valid), result.getText().toString());
        register.findViewById(R.id.btn_talkid_regist).performClick();
        assertTrue(Screen.waitFor(register::isFinishing, 10_000));
        // The register screen's result code and intent go back to the settings screen, which then
        // updates the row summary.
        shadowOf(settings).receiveResult(started, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals("alice_id", Screen.pref(settings, R.string.pref_key_my_talkid).getSummary());
        // Bob looks up "alice_id" on the server and must get Alice's user id, so the registration
        // is visible to other users.
        assertEquals(Fc2Talk.account.getUserId(), bob.v2("GET", "User2/profile", "talkId", "alice_id").getString("uId"));

        // The checkbox click sends talkIdDisp "0"; after that Bob's lookup of the same id must
        // give 404.
        Screen.clickPreference(settings, R.string.pref_key_talkid_disp);
        assertTrue(Screen.waitFor(() -> "0".equals(mine("GET", "User2/myprofile").optString("talkIdDisp")), 10_000));
        assertEquals(404, bob.status("GET", "User2/profile", "talkId", "alice_id"));

        // loginAccounts holds the address and password that the login screen's request is checked
        // against.
        StandInServer.loginAccounts.put("alice@mail.example", "secret");
        Screen.clickPreference(settings, R.string.pref_key_fc2id);
        Intent loginIntent = shadowOf(settings).peekNextStartedActivityForResult().intent;
        LoginOrSignUpActivity login = Screen.follow(settings);
        Journey.fillLogin(login, "alice@mail.example", "secret");
        assertTrue(Screen.waitFor(login::isFinishing, 10_000));
        shadowOf(settings).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // A toast, the row summary and the server's User2/fc2id record must all show the linked
        // login.
        assertEquals(settings.getString(R.string.fc2id_logged_in), ShadowToast.getTextOfLatestToast());
        assertEquals(settings.getString(R.string.pref_summary_fc2id_done),
                Screen.pref(settings, R.string.pref_key_fc2id).getSummary());
        assertEquals("alice@mail.example", mine("GET", "User2/fc2id").getString("fc2id"));
    }

    @Test
    public void loggingInToAnotherAccountShowsItsTalkIdAndItsHiddenFlag() throws Exception {
        // Carol's first device owns "carol_id" with talkIdDisp "0" and a linked login, so logging
        // in elsewhere must bring both over.
        Device old = Device.signUp("Carol");
        old.v2("PUT", "User2/myprofile", "talkId", "carol_id", "talkIdDisp", "0");
        old.linkFc2id("carol@mail.example", "pw");
        BaseContentActivity main = settingsTab("Carol on a new phone");
        AccountSettingsActivity settings = open(main, R.string.account_settings);
        // The new phone's own account starts with the checkbox checked, which makes the unchecked
        // state after login meaningful.
        assertTrue(((CheckBoxPreference) Screen.pref(settings, R.string.pref_key_talkid_disp)).isChecked());

        Screen.clickPreference(settings, R.string.pref_key_fc2id);
        Intent loginIntent = shadowOf(settings).peekNextStartedActivityForResult().intent;
        LoginOrSignUpActivity login = Screen.follow(settings);
        Journey.fillLogin(login, "carol@mail.example", "pw");
        // After the login request a dialog fragment tagged "dialog" appears, and it must be
        // accepted before the login screen finishes.
        assertTrue(Screen.waitFor(() -> Screen.dialog(login, "dialog") != null, 10_000));
        ((AlertDialog) Screen.dialog(login, "dialog")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.waitFor(login::isFinishing, 10_000));
        assertEquals(LoginOrSignUpActivity.RESULT_LOGEDIN_ASSIGNED_ACCOUNT, shadowOf(login).getResultCode());
        // The app's account must now be the first device's user id, not the one made on the new
        // phone.
        assertEquals(old.id, Fc2Talk.account.getUserId());
        // Only the result code is passed back; the intent is left null.
        shadowOf(settings).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        // The screen is finished and reopened so that a new AccountSettingsActivity reads the
        // switched account's values instead of the old screen's rows.
        settings.finish();

        AccountSettingsActivity again = open(main, R.string.account_settings);
        assertEquals("carol_id", Screen.pref(again, R.string.pref_key_my_talkid).getSummary());
        assertFalse(((CheckBoxPreference) Screen.pref(again, R.string.pref_key_talkid_disp)).isChecked());
    }

    @Test
    public void deletingTheAccountClosesTheAppAndTheNextStartMakesANewOne() throws Exception {
        BaseContentActivity main = settingsTab("Alice");
        Device before = Device.me();
        Journey.tapSetting(main, R.string.account_settings);
        // The request code is kept so that the settings screen's result can later be delivered to
        // the main screen with it.
        int request = shadowOf(main).peekNextStartedActivityForResult().requestCode;
        AccountSettingsActivity settings = Screen.follow(main);
        // Screen.follow does not run the looper, so the settings screen is settled before its rows
        // are tapped.
        Screen.settle(0);
        Screen.clickPreference(settings, R.string.pref_key_delete_account);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The account's user id becomes null once the deletion has gone through; only after that
        // does the done dialog show.
        assertTrue(Screen.waitFor(() -> Fc2Talk.account.getUserId() == null, 10_000));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.info_delete_account), String.valueOf(shadowOf(done).getMessage()));
        // Pressing OK on the done dialog must finish the settings screen.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle(0);
        assertTrue(settings.isFinishing());
        // The main screen gets the settings screen's result code under its own request code and
        // must finish as well, closing the app.
        shadowOf(main).callOnActivityResult(request, shadowOf(settings).getResultCode(), null);
        assertTrue(main.isFinishing());

        // The next run from the launcher is expected to reach the create-account panel with no
        // user id yet, and the old credentials get 401 from the server.
        Journey.toCreateAccountPanel();
        assertNull(Fc2Talk.account.getUserId());
        assertEquals(401, before.status("GET", "User2/myprofile"));
    }

    @Test
    public void aMobileNumberIsRegisteredAndALandlineIsRefused() throws Exception {
        // The controller is kept so the profile can be paused and resumed later, which refreshes
        // the phone number on screen.
        ActivityController<MyProfileActivity> c = openController(settingsTab("Alice"), R.string.profile_settings);
        MyProfileActivity profile = c.get();
        profile.findViewById(R.id.btn_regist_phone_number).performClick();
        SmsAuthorizationDialogActivity sms = Screen.follow(profile);
        ((Spinner) sms.findViewById(R.id.spinner_phone_country)).setSelection(0); // Japan
        EditText tel = (EditText) sms.findViewById(R.id.field_phone_number);
        // A landline number is refused before any request: the field shows the error and the
        // progress bar never shows.
        tel.setText("03-1234-5678");
        sms.findViewById(R.id.btn_positive).performClick();
        assertEquals(sms.getString(R.string.error_not_mobile_phone_number), String.valueOf(tel.getError()));
        assertFalse(Journey.shown(sms, R.id.progress_bar));

        tel.setText("090-1234-5678");
        sms.findViewById(R.id.btn_positive).performClick();
        assertTrue(Screen.waitFor(sms::isFinishing, 10_000));
        // The mobile number is stored in international form. "090-1234-5678" loses its leading "0"
        // to become "90-1234-5678", and gets "+81 " in front, giving "+81 90-1234-5678".
        assertEquals("+81 90-1234-5678", Fc2Talk.account.getPhoneNumber());
        // The profile shows the new number only after a pause and a resume.
        c.pause().resume();
        assertEquals("+81 90-1234-5678", ((TextView) profile.findViewById(R.id.text_phone_number)).getText().toString());
    }

    @Test
    public void notificationSettingsDecideWhetherAndHowAPushIsShown() throws Exception {
        NotificationSettingsActivity settings = open(settingsTab("Alice"), R.string.notification_settings);
        NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        // This payload must give the friend invitation text naming Bob.
        String invitation = "{\"push_type\":\"11\",\"user_name\":\"Bob\"}";
        push(settings, invitation);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(settings.getString(R.string.info_friend_invitation, "Bob"), String.valueOf(shadowOf(n).getContentText()));
        // By default the push vibrates and plays the system notification sound.
        assertNotNull(n.vibrate);
        assertEquals("content://settings/system/notification_sound", String.valueOf(n.sound));

        // The first click toggles vibration off, and the second opens the ringtone picker, whose
        // result is fed back by hand.
        Screen.clickPreference(settings, R.string.pref_key_vibration);
        Screen.clickPreference(settings, R.string.pref_key_ringtone);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null)); // "Silent"
        assertEquals(settings.getString(R.string.silent), Screen.pref(settings, R.string.pref_key_ringtone).getSummary());
        push(settings, invitation);
        n = shadowOf(nm).getAllNotifications().get(0);
        assertNull(n.vibrate);
        // String.valueOf of a null Uri would read "null", so the expected "" requires a non-null
        // Uri with empty text for a silent ringtone.
        assertEquals("", String.valueOf(n.sound));

        // The click turns notifications off. cancelAll clears the earlier ones, so a size of 0
        // proves that this push posted nothing.
        Screen.clickPreference(settings, R.string.pref_key_notification_enabled);
        nm.cancelAll();
        push(settings, invitation);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void pointsHubShowsTheBalanceOpensItsPagesAndSetsThePointTag() throws Exception {
        PurchaseSettingsActivity points = open(settingsTab("Alice"), R.string.point_settings);
        TextView balance = (TextView) points.findViewById(R.id.txtPoint);
        // The balance text is filled from the server, so the test waits for "0" rather than
        // reading it at once.
        assertTrue(Screen.waitFor(() -> "0".equals(balance.getText().toString()), 10_000));

        Screen.clickPreference(points, R.string.pref_key_talk_point_history);
        WebViewActivity web = Screen.follow(points);
        // The history page URL is server_api followed by the history path.
        assertEquals(points.getString(R.string.server_api) + points.getString(R.string.url_talk_point_history),
                web.getIntent().getDataString());
        // The page is fetched again with the headers the WebView sent, so the server's answer to
        // that request is what gets checked.
        assertTrue(Device.page(loaded(web), headers(web)).contains("talk_history"));

        Screen.clickPreference(points, R.string.pref_key_point_tag_settings);
        PointTagSettingsActivity tags = Screen.follow(points);
        ListView list = (ListView) tags.findViewById(android.R.id.list);
        // The tag list is filled from a request; the test waits for the adapter and for all 5
        // entries.
        assertTrue(Screen.waitFor(() -> list.getAdapter() != null && list.getCount() == 5, 10_000));
        list.performItemClick(null, 2, 2);
        // Tapping position 2 must set payPointTag to 30 on the server, then in the account, then
        // in the txtPoint text. Only this one position-to-value pair is checked.
        assertTrue(Screen.waitFor(() -> mine("GET", "User2/myprofile").optInt("payPointTag") == 30, 10_000));
        assertTrue(Screen.waitFor(() -> Fc2Talk.account.getPointTagPay() == 30, 5_000));
        assertEquals("30", ((TextView) tags.findViewById(R.id.txtPoint)).getText().toString());
    }

    @Test
    public void googlePlayListsTheServersProductsAndTheUnpaidStoreSellsNothing() throws Exception {
        PurchaseSettingsActivity points = open(settingsTab("Alice"), R.string.point_settings);
        Screen.clickPreference(points, R.string.pref_key_purchase_from_google);
        PurchaseFromGoogleActivity buy = Screen.follow(points);
        ListView list = (ListView) buy.findViewById(android.R.id.list);
        // Three products come from the server, and the shown texts must include their names and a
        // yen price but no "(Talk)".
        assertTrue(Screen.waitFor(() -> list.getAdapter() != null && list.getCount() == 3, 10_000));
        assertEquals("0", ((TextView) buy.findViewById(R.id.txtPoint)).getText().toString());
        String shown = Screen.text(buy);
        assertTrue(shown, shown.contains("120 points") && shown.contains("610 points") && shown.contains("¥1000"));
        assertFalse(shown, shown.contains("(Talk)"));

        list.performItemClick(null, 0, 0);
        // With the default billing service, a tap gives the unknown-error toast, records no
        // purchase and leaves pointSum at 0.
        assertEquals(buy.getString(R.string.error_common_unknown), ShadowToast.getTextOfLatestToast());
        assertFalse(Fc2Talk.account.hasBoughtProduct());
        assertEquals(0, mine("GET", "User2/myprofile").getInt("pointSum"));
    }

    @Test
    public void aPaidPurchaseThatFailsTheSignatureCheckIsNotCreditedAndAStoredOneIsRefusedByTheServer()
            throws Exception {
        BaseContentActivity main = settingsTab("Alice");
        PaidStore store = new PaidStore();
        // The store is installed before the points screen opens, so the purchase screen uses it.
        Launcher.installStore(store);
        PurchaseSettingsActivity points = open(main, R.string.point_settings);
        Screen.clickPreference(points, R.string.pref_key_purchase_from_google);
        PurchaseFromGoogleActivity buy = Screen.follow(points);
        ListView list = (ListView) buy.findViewById(android.R.id.list);
        // PaidStore offers only point_100, so the list holds one row.
        assertTrue(Screen.waitFor(() -> list.getAdapter() != null && list.getCount() == 1, 10_000));
        list.performItemClick(null, 0, 0);
        Intent checkout = shadowOf(buy).getNextStartedActivityForResult().intent; // the store's purchase screen
        // The checkout result carries PaidStore's purchase JSON and a signature. The app must
        // refuse it with a toast and store no purchase.
        shadowOf(buy).receiveResult(checkout, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", store.purchase()).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk"));
        assertTrue(Screen.waitFor(() -> buy.getString(R.string.error_common_unknown)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertFalse(Fc2Talk.account.hasBoughtProduct());

        // A purchase that an earlier session recorded but never got to the server is sent on the
        // next visit; the stand-in cannot verify the receipt, so it is consumed without credit.
        Fc2Talk.account.setBoughtProduct(store.purchase(), "c2lnbmVk");
        // Finishing the purchase screen lets the next tap start a new one, which sends the stored
        // purchase on startup.
        buy.finish();
        Screen.clickPreference(points, R.string.pref_key_purchase_from_google);
        Screen.follow(points);
        // The stored purchase is cleared after the server refuses it. The store must still have
        // consumed the same token, and no points are credited.
        assertTrue(Screen.waitFor(() -> !Fc2Talk.account.hasBoughtProduct(), 10_000));
        assertEquals(points.getString(R.string.error_server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(store.token, store.consumed);
        assertEquals(0, mine("GET", "User2/myprofile").getInt("pointSum"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensEachOfItsRows() throws Exception {
        AboutActivity about = open(settingsTab("Alice"), R.string.about_application);
        // The version text must equal the application's own version name.
        assertEquals(((Fc2Talk) about.getApplication()).getVersionName(),
                ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        ListView rows = (ListView) about.findViewById(R.id.list);

        // The about rows are addressed by position, 0 to 6, so these checks depend on the row
        // order.
        rows.performItemClick(null, 0, 0);
        assertTrue(Screen.waitFor(() -> about.getString(R.string.version_up_not_needed)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000));
        rows.performItemClick(null, 1, 1);
        Screen.settle(0);
        // Row 1 opens a dialog tagged "info" whose WebView loads server_api plus the information
        // path.
        String info = loaded(Screen.dialog(about, "info"), R.id.web);
        assertEquals(about.getString(R.string.server_api) + about.getString(R.string.url_information), info);
        assertTrue(Device.page(info, null).contains("Information"));
        // The info dialog is dismissed before the next row is used.
        Screen.dialog(about, "info").dismiss();
        rows.performItemClick(null, 2, 2);
        Screen.settle(0);
        assertTrue(Device.page(termsUrl(about), null).contains("Terms of Service"));
        ((DialogFragment) about.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();

        rows.performItemClick(null, 3, 3);
        // Rows 3 and 4 start a view of a fixed URL taken from resources, not from the server.
        assertEquals(about.getString(R.string.url_privacy_policy), Screen.started(about).getDataString());
        rows.performItemClick(null, 4, 4);
        assertEquals(about.getString(R.string.copyright_guideline_url), Screen.started(about).getDataString());
        rows.performItemClick(null, 5, 5);
        // Row 5 opens the mail form with the account's name already filled in.
        Intent form = Screen.started(about);
        assertEquals(MailFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("Alice", form.getStringExtra("name"));
        rows.performItemClick(null, 6, 6);
        Screen.settle(0);
        assertEquals(about.getString(R.string.open_source_software),
                String.valueOf(shadowOf((AlertDialog) Screen.dialog(about, "dialog")).getTitle()));
    }

    @Test
    public void aNewerVersionIsOfferedAndTermsThatFailToLoadAreReported() throws Exception {
        AboutActivity about = open(settingsTab("Alice"), R.string.about_application);
        ListView rows = (ListView) about.findViewById(R.id.list);
        // A newestVersion above the app's own makes the version check answer with the update
        // dialog under the "info" tag.
        StandInServer.newestVersion = 999;
        rows.performItemClick(null, 0, 0);
        assertTrue(Screen.waitFor(() -> about.getSupportFragmentManager().findFragmentByTag("info") != null, 10_000));
        assertEquals(about.getString(R.string.info_app_updated),
                String.valueOf(shadowOf((AlertDialog) Screen.dialog(about, "info")).getMessage()));
        Screen.dialog(about, "info").dismiss();

        rows.performItemClick(null, 2, 2);
        Screen.settle(0);
        TermOfServiceDialogFragment terms = (TermOfServiceDialogFragment)
                about.getSupportFragmentManager().findFragmentByTag("dialog");
        WebView web = (WebView) terms.getView().findViewById(R.id.terms_of_service_body);
        // The WebViewClient's error callback is called directly, as a failed load would call it,
        // and the app must show a fragment tagged "error_handler_dialog".
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup failed", termsUrl(about));
        Screen.settle(0);
        assertNotNull("no error shown", about.getSupportFragmentManager().findFragmentByTag("error_handler_dialog"));
    }

    @Test
    public void theSupportFormRefusesEmptyFieldsAndPostsAFilledOne() throws Exception {
        // Server.start also resets StandInServer's static settings and returns the instance whose
        // formPosts are counted.
        StandInServer server = Server.start();
        AboutActivity about = open(settingsTab("Alice"), R.string.about_application);
        ((ListView) about.findViewById(R.id.list)).performItemClick(null, 5, 5);
        MailFormActivity form = Screen.follow(about);
        assertEquals("Alice", text(form, R.id.field_name));
        int before = server.formPosts().size();
        // An empty address is refused first. A second press then fails on the empty body, so each
        // field is checked in turn.
        shadowOf(form).clickMenuItem(R.id.menu_done);
        assertEquals(form.getString(R.string.error_data_empty),
                String.valueOf(((EditText) form.findViewById(R.id.field_address)).getError()));
        ((EditText) form.findViewById(R.id.field_address)).setText("alice@mail.example");
        shadowOf(form).clickMenuItem(R.id.menu_done);
        assertEquals(form.getString(R.string.error_data_empty),
                String.valueOf(((EditText) form.findViewById(R.id.field_body)).getError()));
        // The looper runs for 300 ms so that any post sent in the background would arrive before
        // the count is compared.
        Screen.settle(300);
        assertEquals(before, server.formPosts().size());

        ((EditText) form.findViewById(R.id.field_body)).setText("The map does not load.");
        shadowOf(form).clickMenuItem(R.id.menu_done);
        assertTrue(Screen.waitFor(form::isFinishing, 10_000));
        // The newest post must carry the form id, the address, the body and the account's user id.
        JSONObject post = new JSONObject(server.formPosts().get(server.formPosts().size() - 1));
        assertEquals(form.getString(R.string.form_id), post.getString("form_id"));
        assertEquals("alice@mail.example", post.getString("mail"));
        assertTrue(post.toString(), post.toString().contains("The map does not load."));
        assertTrue(post.toString(), post.toString().contains(Fc2Talk.account.getUserId()));
    }

    @Test
    public void helpPagesComeFromTheServerWithTheApiHeadersAndTheInquiryLinkOpensTheForm() throws Exception {
        BaseContentActivity main = settingsTab("Alice");
        Journey.tapSetting(main, R.string.pref_group_help);
        AppHelpActivity help = Screen.follow(main);
        Map<String, String> headers = headers(help);
        // The WebView must send the account's uuid and a signature as extra headers with the help
        // page request.
        assertEquals(Fc2Talk.account.getUuid(), headers.get("talk_uuid"));
        assertNotNull(headers.get("talk_sign"));
        String url = loaded(help);
        assertEquals(help.getString(R.string.server_api) + help.getString(R.string.url_top_help_page), url);
        // The first href on the served page, resolved against the page URL, is taken as the
        // inquiry link.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(Device.page(url, headers));
        assertTrue(link.find());
        String inquiry = java.net.URI.create(url).resolve(link.group(1)).toString();

        WebView web = (WebView) help.findViewById(R.id.web);
        // The client must take over that link, returning true and opening the mail form instead of
        // loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, inquiry));
        Intent form = Screen.started(help);
        assertEquals(MailFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("Alice", form.getStringExtra("name"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "out.http://elsewhere.example/"));
        assertEquals("http://elsewhere.example/", Screen.started(help).getDataString());
    }

    @Test
    public void otherAppsAreListedFromTheStoreThroughTheProxyAndOpenTheirPages() throws Exception {
        BaseContentActivity main = settingsTab("Alice");
        String port = String.valueOf(Uri.parse(main.getString(R.string.server_api)).getPort());
        // These JVM proxy properties send plain HTTP requests to the local server's port, so the
        // app list is served by StandInServer.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        try {
            OfficialAppActivity apps = open(main, R.string.fc2_apps);
            GridView grid = (GridView) apps.findViewById(R.id.grid_apps);
            // Two apps must be listed, with "Notes" shown and no "Talk (" entry.
            assertTrue(Screen.waitFor(() -> grid.getCount() == 2, 10_000));
            assertTrue(Screen.text(apps), Screen.text(apps).contains("Notes"));
            assertFalse(Screen.text(apps), Screen.text(apps).contains("Talk ("));
            grid.performItemClick(null, 1, 1);
            Intent view = Screen.started(apps);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(Device.page(view.getDataString(), null).contains("<html"));
        } finally {
            // The proxy properties are cleared even when an assertion fails, so later tests are
            // not routed through the local server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void reviewOpensTheMarketAndRecommendSharesAnInvitation() {
        BaseContentActivity main = settingsTab("Alice");
        Journey.tapSetting(main, R.string.write_review);
        Intent review = Screen.started(main);
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        // The review row opens a market URI with the app's own package id.
        assertEquals("market://details?id=" + main.getPackageName(), review.getDataString());

        Journey.tapSetting(main, R.string.pref_title_recommended_apps);
        Intent chooser = Screen.started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Recommend starts a chooser around a SEND intent whose text is the recommend body with
        // the account's name.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.mail_recommended_body, "Alice"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ------------------------------------------------------------------ helpers

    /** A new account from the launcher, with the main screen on its settings tab. */
    static BaseContentActivity settingsTab(String name) {
        // Journey.signUp returns the main screen of a fresh account, and tab switches it to
        // settings.
        BaseContentActivity main = Journey.signUp(name);
        Journey.tab(main, "settings");
        return main;
    }

    /** Taps the settings row and opens the screen it starts. */
    static <T extends Activity> T open(BaseContentActivity main, int label) throws Exception {
        // The controller is dropped here; openController is used where a test needs pause or
        // resume.
        ActivityController<T> c = openController(main, label);
        return c.get();
    }

    /** Taps the settings row and opens the screen it starts, as the system would. */
    static <T extends Activity> ActivityController<T> openController(BaseContentActivity main, int label)
            throws Exception {
        // Screen.open waits up to 10 s for the main screen to start an activity, then starts it
        // and settles the looper.
        Journey.tapSetting(main, label);
        return Screen.open(main);
    }

    /** Picks the item of a list preference and waits for the screen to finish saving it. */
    static void pickListItem(PreferenceActivity screen, int key, int item) {
        Screen.clickPreference(screen, key);
        // The latest dialog is taken to be the list opened by the row click, and its item is
        // clicked through the shadow.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        Screen.settle(0);
        // The save runs in the background while the progress bar shows, so the caller can read the
        // server right away.
        assertTrue(Screen.waitFor(() -> !Journey.shown(screen, R.id.progress_bar), 10_000));
    }

    /**
     * Fails with a ClassCastException if the view is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The last URL given to the WebView in the dialog, read from its shadow rather than from a
     * real load.
     */
    static String loaded(Dialog dialog, int webId) {
        return shadowOf((WebView) dialog.findViewById(webId)).getLastLoadedUrl();
    }

    static String loaded(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl();
    }

    /**
     * The extra headers passed with the WebView's last loadUrl call, which help and history pages
     * must send again with Device.page.
     */
    static Map<String, String> headers(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.web)).getLastAdditionalHttpHeaders();
    }

    /**
     * Works only while the terms fragment is registered under the "dialog" tag and its view
     * exists.
     */
    static String termsUrl(FragmentActivity activity) {
        TermOfServiceDialogFragment terms = (TermOfServiceDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return shadowOf((WebView) terms.getView().findViewById(R.id.terms_of_service_body)).getLastLoadedUrl();
    }

    /** Delivers a GCM message as Google Play services would: to the app's receiver, which starts the service. */
    static void push(Context context, String message) {
        // The package and category limit the broadcast to the app's own receiver, which is
        // expected to start GCMIntentService.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context.getPackageName()).addCategory(context.getPackageName())
                .putExtra("message", message));
        Screen.settle(0);
        Intent service;
        do { // services the main screen started before are not this push
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // If the queue runs out before a GCMIntentService start is found, the receiver did not
            // react and the test fails here.
            assertNotNull("GCM receiver started no service", service);
        } while (!GCMIntentService.class.getName().equals(service.getComponent().getClassName()));
        // The service's intent is handled on the test thread, so the notification exists when push
        // returns.
        Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
    }

    /** A store that takes payment for point_100: only this test makes a store paid. */
    static final class PaidStore extends UnpaidBillingService {
        /**
         * One random token per store, so the test can match the consumed token exactly.
         */
        final String token = UUID.randomUUID().toString();
        /**
         * payload is set by getBuyIntent and consumed by consumePurchase; both are null until
         * those calls.
         */
        String payload, consumed;

        PaidStore() {
            // The one product that the purchase list shows.
            addProduct("point_100", "120 points", "A small pack", "$0.99");
        }

        /**
         * Built again on each call. Before getBuyIntent, payload is null, and org.json's put with
         * a null value leaves developerPayload out.
         */
        String purchase() {
            try {
                return new JSONObject().put("orderId", "GPA.1").put("packageName", "us.fc2.talk")
                        .put("productId", "point_100").put("purchaseState", 0).put("purchaseToken", token)
                        .put("developerPayload", payload).toString();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public Bundle getBuyIntent(int v, String pkg, String sku, String type, String developerPayload) {
            // The payload is kept so the purchase JSON returned later echoes what the app sent.
            payload = developerPayload;
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // The buy intent is an immutable PendingIntent for the store's purchase action, which
            // the app starts for a result.
            b.putParcelable("BUY_INTENT", android.app.PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), android.app.PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int v, String pkg, String type, String continuationToken) {
            // Returns the same purchase on each query regardless of its arguments, so the app
            // always sees one owned purchase.
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            ArrayList<String> data = new ArrayList<>(), sig = new ArrayList<>();
            data.add(purchase());
            sig.add("c2lnbmVk");
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sig);
            return b;
        }

        @Override
        public int consumePurchase(int v, String pkg, String purchaseToken) {
            // The token is recorded so the test can check which purchase was consumed, and 0
            // reports success.
            consumed = purchaseToken;
            return 0;
        }
    }

    /** A v2 call to the stand-in server as the app's own account. */
    static JSONObject mine(String method, String action, String... params) {
        // Device.me acts as the app's current account, so the call sees the same profile the
        // screens edit.
        return Device.me().v2(method, action, params);
    }
}
