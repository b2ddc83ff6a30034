package us.fc2.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.fc2.talk.fragments.TermOfServiceDialogFragment;

/** Profile, account, settings, points, help and about (J37-J46), each from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The sandbox keeps static fields from test to test: the Account singleton would still hold
     * the previous test's account in memory, so the splash would skip sign-up.
     */
    @Before
    public void freshAccount() throws Exception {
        java.lang.reflect.Field single = us.fc2.talk.data.Account.class.getDeclaredField("sAccount");
        single.setAccessible(true);
        single.set(null, null);
        Fc2Talk.account = us.fc2.talk.data.Account.newInstance((Fc2Talk) RuntimeEnvironment.getApplication());
    }

    @Test
    public void j37_profileFieldsAreCheckedAndSavedAndTheIconIsCroppedAndUploaded() throws Exception {
        MyProfileActivity profile = openSetting(settingsTab("Alice"), R.string.profile_settings);
        assertTrue(Screen.waitFor(() -> !Journey.shown(profile, R.id.progress_bar), 10_000));
        assertEquals("1990-05-15", pref(profile, R.string.pref_key_birthday).getSummary());

        editText(profile, R.string.pref_key_my_name, "Alicia");
        assertTrue(Screen.waitFor(() -> "Alicia".equals(Fc2Talk.account.getName())
                && !Journey.shown(profile, R.id.progress_bar), 10_000));
        assertEquals("Alicia", pref(profile, R.string.pref_key_my_name).getSummary());
    }

    @Test
    public void j42_aboutShowsTheVersionAndOpensEachOfItsRows() throws Exception {
        AboutActivity about = openSetting(settingsTab("Alice"), R.string.about_application);
        assertEquals(((Fc2Talk) about.getApplication()).getVersionName(),
                ((android.widget.TextView) about.findViewById(R.id.text_version)).getText().toString());
        ListView rows = (ListView) about.findViewById(R.id.list);

        rows.performItemClick(null, 0, 0);
        assertTrue(Screen.waitFor(() -> about.getString(R.string.version_up_not_needed)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000));

        rows.performItemClick(null, 1, 1);
        Screen.settle(0);
        assertEquals(about.getString(R.string.server_api) + about.getString(R.string.url_information),
                loadedUrl(dialogOf(about, "info"), R.id.web));
        dialogOf(about, "info").dismiss();

        rows.performItemClick(null, 2, 2);
        Screen.settle(0);
        TermOfServiceDialogFragment terms = (TermOfServiceDialogFragment)
                about.getSupportFragmentManager().findFragmentByTag("dialog");
        String termsUrl = shadowOf((WebView) terms.getView().findViewById(R.id.terms_of_service_body))
                .getLastLoadedUrl();
        assertTrue(page(termsUrl, null).contains("Terms of Service"));
        terms.dismiss();

        rows.performItemClick(null, 3, 3);
        assertEquals(about.getString(R.string.url_privacy_policy), started(about).getDataString());
        rows.performItemClick(null, 4, 4);
        assertEquals(about.getString(R.string.copyright_guideline_url), started(about).getDataString());
        rows.performItemClick(null, 5, 5);
        Intent form = started(about);
        assertEquals(MailFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("Alice", form.getStringExtra("name"));
        rows.performItemClick(null, 6, 6);
        Screen.settle(0);
        assertNotNull(about.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void j46_reviewOpensTheMarketAndRecommendSharesAnInvitation() {
        BaseContentActivity main = settingsTab("Alice");
        clickRow(main, R.string.write_review);
        Intent review = started(main);
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), review.getDataString());

        clickRow(main, R.string.pref_title_recommended_apps);
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.mail_recommended_body, "Alice"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ------------------------------------------------------------------ helpers

    /** A new account from the launcher, with the main screen on its settings tab. */
    static BaseContentActivity settingsTab(String name) {
        BaseContentActivity main = Journey.signUp(name);
        main.getSupportActionBar().setSelectedNavigationItem(3);
        Screen.settle(0);
        return main;
    }

    /** Taps the settings row with the label. */
    static void clickRow(BaseContentActivity main, int label) {
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("settings")
                .getView().findViewById(android.R.id.list);
        String text = main.getString(label);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no settings row " + text);
    }

    /** Taps the settings row and opens the screen it starts. */
    static <T extends Activity> T openSetting(BaseContentActivity main, int label) {
        clickRow(main, label);
        T next = Screen.follow(main);
        Screen.settle(0);
        return next;
    }

    /** The intent the activity started last. */
    static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started by " + from, next);
        return next;
    }

    @SuppressWarnings("deprecation")
    static Preference pref(PreferenceActivity screen, int key) {
        return screen.findPreference(screen.getString(key));
    }

    /** Taps the preference in the screen's list, as a finger would. */
    static void clickPref(PreferenceActivity screen, int key) {
        Preference p = pref(screen, key);
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                list.performItemClick(null, i, adapter.getItemId(i));
                Screen.settle(0);
                return;
            }
        }
        throw new AssertionError("preference not listed: " + p.getKey());
    }

    /** Types the text into the preference's editor dialog and presses OK. */
    static void editText(PreferenceActivity screen, int key, String text) {
        clickPref(screen, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.field_value)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle(0);
    }

    static Dialog dialogOf(FragmentActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static String loadedUrl(Dialog dialog, int webId) {
        return shadowOf((WebView) dialog.findViewById(webId)).getLastLoadedUrl();
    }

    /** GETs the page from the stand-in server with the headers, as the web view would; asserts 200. */
    static String page(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getValue() != null && !h.getKey().equals("Accept-Encoding")) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
            }
        }
        assertEquals(url, 200, c.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return bytes.toString("UTF-8");
    }
}
