/*
 * Drives the app under Robolectric from the launcher through start-up notices, maintenance, frozen
 * and deleted accounts, sign-up, fc2id login, takeover from an older app, update offers, terms
 * agreement and the main screen's tabs and notification links. Each test sets fields on
 * StandInServer to pick the server's answers, launches SplashLogoActivity, then polls with
 * Screen.waitFor until the expected button or dialog shows before clicking on. When a screen
 * starts another activity, the test builds or follows that activity itself and hands its result
 * back with receiveResult, because Robolectric does not run the activity stack. Local account
 * state is read from Fc2Talk.account and the server's view through Device.me().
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
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;
import us.fc2.net.Servers;
import us.fc2.talk.fragments.AppSettingsFragment;
import us.fc2.talk.fragments.ContactsListFragment;
import us.fc2.talk.fragments.TalkRoomListFragment;
import us.fc2.talk.fragments.UserMapFragment2;
import us.fc2.talk.fragments.UserNameFragment;

/** Start-up, registration and the main screen, each from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The application context, used to resolve string resources and to reach the package manager,
     * DownloadManager and NotificationManager shadows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, ahead of each test's own StandInServer settings and launches.
     */
    @Before
    public void startServer() {
        Server.start();
    }

    // ------------------------------------------------------------------ start-up

    @Test
    public void startUpHoldsForANewNoticeThenOffersAnAccount() {
        // With a notice time set, the splash must show the "info" dialog and hold back the account
        // buttons until that dialog is confirmed.
        StandInServer.infoUnix = 1_700_000_000L;
        SplashLogoActivity splash = launch();
        assertTrue(Screen.waitFor(() -> Screen.dialog(splash, "info") != null, 15_000));
        // Waiting a moment after the dialog appears gives the account buttons time to show if they
        // were going to, so the assertFalse below means something.
        Screen.settle(300);
        assertFalse(Journey.shown(splash, R.id.btn_create_account));
        Screen.positive(Screen.dialog(splash, "info"));
        // Confirming the notice is what releases the start-up; the buttons appear only after it.
        assertTrue(Screen.waitFor(() -> Journey.shown(splash, R.id.btn_create_account), 10_000));
        assertTrue(Journey.shown(splash, R.id.btn_login));

        // a notice once read is not shown again
        SplashLogoActivity again = launch();
        // The second launch keeps the same infoUnix, so no dialog here proves the read notice was
        // remembered across launches.
        assertTrue(Screen.waitFor(() -> Journey.shown(again, R.id.btn_create_account), 15_000));
        assertNull(Screen.dialog(again, "info"));
    }

    @Test
    public void maintenancePanelTellsTheEndAndOffersSupportAndQuit() {
        StandInServer.maintenance = true;
        StandInServer.maintenanceEndUnix = 1_900_000_000L;
        SplashLogoActivity splash = launch();
        assertTrue(Screen.waitFor(() -> Journey.shown(splash, R.id.btn_support), 15_000));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(1_900_000_000_000L);
        String text = Screen.text(splash);
        // The screen text is the failure message, so a mismatch shows what was on the panel. The
        // format prints the date and hour:minute of that instant in the default time zone, so the
        // panel must print local time the same way.
        assertTrue(text, text.contains(context.getString(R.string.in_maintenance))
                && text.contains(String.format("%1$tF %1$tR", end)));
        // Support opens the mail form while the panel stays; quit then finishes the splash.
        splash.findViewById(R.id.btn_support).performClick();
        assertEquals(MailFormActivity.class.getName(), started(splash));
        splash.findViewById(R.id.btn_quit).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void frozenAccountGetsItsPanelAndOneDeletedOnTheServerStartsAnew() throws Exception {
        Journey.signUp("Dave");
        String id = Fc2Talk.account.getUserId();
        // Marking the phone's own account as frozen on the server is enough for the next launch to
        // show the frozen panel, with support and quit but no way on.
        StandInServer.frozenIds.add(id);
        SplashLogoActivity frozen = launch();
        assertTrue(Screen.waitFor(() -> Journey.shown(frozen, R.id.btn_support), 15_000));
        assertTrue(Screen.text(frozen).contains(context.getString(R.string.warn_frozen_account)));
        assertTrue(Journey.shown(frozen, R.id.btn_quit));

        // Unfrozen but deleted on the server, the account must be dropped locally: the next launch
        // offers a new account and the stored user id becomes null.
        StandInServer.frozenIds.remove(id);
        Device.me().v1("TalkUser/delete");
        SplashLogoActivity fresh = launch();
        assertTrue(Screen.waitFor(() -> Journey.shown(fresh, R.id.btn_create_account), 15_000));
        assertNull(Fc2Talk.account.getUserId());
    }

    @Test
    public void unreachableServerGivesTheNetworkErrorPanel() {
        // Both the HTTP and WebSocket base URLs point at port 1 of localhost, so the splash can
        // reach no server and must show the unknown-host error with quit, not the account buttons.
        Servers.init("http://localhost:1", "ws://localhost:1");
        SplashLogoActivity splash = launch();
        assertTrue(Screen.waitFor(() -> Journey.shown(splash, R.id.btn_quit), 15_000));
        assertTrue(Screen.text(splash).contains(context.getString(R.string.error_unknown_host)));
        assertFalse(Journey.shown(splash, R.id.btn_create_account));
    }

    // ------------------------------------------------------------------ create an account

    @Test
    public void signUpStoresTheProfileOnTheServerAndOpensTheMainScreen() throws Exception {
        // The journey's entries must reach the server: the profile read back holds the name, birth
        // day and gender, and start-up reports the account as account_ok.
        BaseContentActivity main = Journey.signUp("Erin");
        assertFalse(main.isFinishing());
        JSONObject me = Device.me().v2("GET", "User2/myprofile");
        assertEquals("Erin", me.getString("uName"));
        assertEquals("1990-05-15", me.getString("bDay"));
        assertEquals("FEMALE", me.getString("gen"));
        assertEquals("account_ok", Device.me().v2("GET", "User2/startup").getString("status"));
    }

    @Test
    public void wizardRefusesAnEmptyNameAndOneTheServerCallsNg() {
        WizardActivity wizard = Journey.toWizard();
        StandInServer.ngWords.add("spam");
        EditText name = (EditText) Journey.page(wizard).getView().findViewById(R.id.field_name);
        // An empty name is refused on the page itself: a short settle rather than a wait, the page
        // stays on UserNameFragment and the field carries the none error.
        name.setText("");
        wizard.findViewById(R.id.btn_next).performClick();
        Screen.settle(200);
        assertTrue(Journey.page(wizard) instanceof UserNameFragment);
        assertEquals(context.getString(R.string.info_reg_myprofile_name_none), String.valueOf(name.getError()));

        // Once "spam" is in ngWords, the server refuses "Spammer" and the wizard shows
        // error_dialog; after it is confirmed, a second press still stays on the name page with an
        // error set.
        name.setText("Spammer");
        wizard.findViewById(R.id.btn_next).performClick();
        assertTrue(Screen.waitFor(() -> Screen.dialog(wizard, "error_dialog") != null, 10_000));
        Screen.positive(Screen.dialog(wizard, "error_dialog"));
        wizard.findViewById(R.id.btn_next).performClick();
        Screen.settle(200);
        assertTrue(Journey.page(wizard) instanceof UserNameFragment);
        assertNotNull(name.getError());
        // A name the server accepts lets the wizard move past the name page.
        name.setText("Frank");
        Journey.next(wizard, UserNameFragment.class);
    }

    // ------------------------------------------------------------------ log in with an fc2id

    @Test
    public void loginWithTheFc2idOfAnAccountOpensThatAccount() throws Exception {
        // Bob's account is made on the server by a separate device and linked to his fc2id, so
        // logging in with it on this phone must take over an account assigned elsewhere.
        Device bob = Device.signUp("Bob").linkFc2id("bob@mail.example", "pw-bob");
        SplashLogoActivity splash = Journey.toCreateAccountPanel();
        LoginOrSignUpActivity login = login(splash, "bob@mail.example", "pw-bob");
        assertEquals(LoginOrSignUpActivity.RESULT_LOGEDIN_ASSIGNED_ACCOUNT, shadowOf(login).getResultCode());
        // The login screen's result is handed to the splash by hand; on ASSIGNED_ACCOUNT the
        // splash opens the main screen with Bob's id, name and terms version 2, with no terms
        // prompt.
        shadowOf(splash).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        assertEquals(BaseContentActivity.class.getName(), started(splash));
        assertEquals(bob.id, Fc2Talk.account.getUserId());
        assertEquals("Bob", Fc2Talk.account.getName());
        assertEquals(2, Fc2Talk.account.getLicenceAgreementVersion());
    }

    @Test
    public void loginRefusesAWrongPasswordAndANewFc2idGoesToTheWizardWithNoWayBack() {
        // An fc2id known only to loginAccounts has no talk account, so a correct login must lead
        // to a new account.
        StandInServer.loginAccounts.put("new@mail.example", "pw-new");
        SplashLogoActivity splash = Journey.toCreateAccountPanel();
        LoginOrSignUpActivity login = login(splash, "new@mail.example", "wrong");
        // A wrong password keeps the login screen open with the fc2id login error in its "dialog".
        assertFalse(login.isFinishing());
        AlertDialog error = (AlertDialog) Screen.dialog(login, "dialog");
        assertEquals(context.getString(R.string.error_fc2id_login), String.valueOf(shadowOf(error).getMessage()));
        Screen.positive(error);

        ((EditText) login.findViewById(R.id.field_login_password)).setText("pw-new");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(Screen.waitFor(login::isFinishing, 15_000));
        assertEquals(LoginOrSignUpActivity.RESULT_LOGEDIN_NEW_ACCOUNT, shadowOf(login).getResultCode());
        // A NEW_ACCOUNT login leaves a temporary uuid on the local account for the wizard to
        // register with.
        assertNotNull(Fc2Talk.account.getTempUuid());
        shadowOf(splash).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        WizardActivity wizard = Screen.follow(splash);
        // The previous button is invisible so the wizard cannot go back, and the splash finishes
        // behind it.
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.btn_prev).getVisibility());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anAccountNotYetLoggedInMayGoOnWithoutOrLinkItsFc2id() throws Exception {
        Journey.signUp("Gina");
        String id = Fc2Talk.account.getUserId();
        Fc2Talk.account.setLoginNotRequired(false); // as stored by an app version that had no such flag
        StandInServer.loginAccounts.put("gina@mail.example", "pw-gina");
        SplashLogoActivity splash = launch();
        // With loginNotRequired false the splash offers going on without login; that button leads
        // to the wizard.
        assertTrue(Screen.waitFor(() -> Journey.shown(splash, R.id.btn_nologin), 15_000));
        splash.findViewById(R.id.btn_nologin).performClick();
        assertEquals(WizardActivity.class.getName(), started(splash));

        // Logging in from the same splash with an fc2id not yet linked gives EXIST_ACCOUNT: the
        // phone keeps its user id and the server now reports that fc2id on start-up.
        LoginOrSignUpActivity login = login(splash, "gina@mail.example", "pw-gina");
        assertEquals(LoginOrSignUpActivity.RESULT_LOGEDIN_EXIST_ACCOUNT, shadowOf(login).getResultCode());
        shadowOf(splash).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        assertEquals(BaseContentActivity.class.getName(), started(splash));
        assertEquals(id, Fc2Talk.account.getUserId());
        assertEquals("gina@mail.example", Device.me().v2("GET", "User2/startup").getString("fc2id"));
    }

    // ------------------------------------------------------------------ take over from the old app

    @Test
    public void takeOverFromTheOldAppByLoggingInAndUninstallingIt() throws Exception {
        Device hank = Device.signUp("Hank").linkFc2id("hank@mail.example", "pw-hank");
        // With the old app's package installed, the splash's first start is the takeover screen,
        // not the account panel.
        String old = installOldApp();
        ActivityController<? extends Activity> c = Launcher.launch();
        SplashLogoActivity splash = (SplashLogoActivity) c.get();
        assertTrue(Screen.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15_000));
        // The splash is paused and stopped as if covered by the takeover screen, so it can be
        // restarted later.
        c.pause().stop();
        Intent toTakeover = shadowOf(splash).getNextStartedActivity();
        ActivityController<TakeoverAccountActivity> tc = Robolectric.buildActivity(TakeoverAccountActivity.class, toTakeover).setup();
        TakeoverAccountActivity takeover = tc.get();

        // Taking over the related account asks for confirmation and then leads to login with the
        // old account's fc2id.
        Screen.clickPreference(takeover, R.string.pref_key_takeover_related);
        Screen.positive(ShadowDialog.getLatestDialog());
        LoginOrSignUpActivity login = Screen.follow(takeover);
        Journey.fillLogin(login, "hank@mail.example", "pw-hank");
        shadowOf(takeover).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        // After a good login a second confirmation starts the system uninstall of the old package.
        Screen.positive(ShadowDialog.getLatestDialog());
        Intent uninstall = shadowOf(takeover).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + old, uninstall.getDataString());
        // Removing the package and then pausing and resuming the takeover screen stands for the
        // return from the uninstaller; it must then finish with RESULT_OK.
        shadowOf(context.getPackageManager()).deletePackage(old); // the system's uninstaller
        tc.pause().resume();
        assertTrue(takeover.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(takeover).getResultCode());

        // back on the splash: the terms for the account now on this phone, then the main screen
        shadowOf(splash).receiveResult(toTakeover, Activity.RESULT_OK, null);
        // The splash restarts with the taken-over account and asks for the terms before starting
        // the main screen with Hank's id.
        c.restart().resume();
        Screen.settle(0);
        Journey.agreeTerms(splash);
        assertTrue(Screen.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15_000));
        assertEquals(BaseContentActivity.class.getName(), started(splash));
        assertEquals(hank.id, Fc2Talk.account.getUserId());
    }

    @Test
    public void takeoverCanStartTheOldAppAndLeavingItEndsTheStart() {
        String old = installOldApp();
        // The old package gets a launcher activity, so the takeover screen can find an intent to
        // start it.
        ComponentName oldMain = new ComponentName(old, old + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(oldMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(oldMain, launcher);
        SplashLogoActivity splash = launch();
        assertTrue(Screen.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15_000));
        Intent toTakeover = shadowOf(splash).getNextStartedActivity();
        TakeoverAccountActivity takeover = Robolectric.buildActivity(TakeoverAccountActivity.class, toTakeover).setup().get();
        // No account is linked to the old app, so the takeover screen marks the account as
        // unavailable.
        assertTrue(Journey.shown(takeover, R.id.account_unavailable));

        // Choosing the unrelated option and confirming starts the old app's launcher activity.
        Screen.clickPreference(takeover, R.string.pref_key_takeover_unrelated);
        Screen.positive(ShadowDialog.getLatestDialog());
        assertEquals(oldMain, shadowOf(takeover).getNextStartedActivity().getComponent());

        // Leaving the takeover screen with back gives RESULT_CANCELED, and on that result the
        // splash finishes, ending start-up.
        takeover.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(takeover).getResultCode());
        shadowOf(splash).receiveResult(toTakeover, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
    }

    // ------------------------------------------------------------------ update the app

    @Test
    public void aNewerVersionIsOfferedOnceADay() {
        // A newer version that is not required shows the update panel with both continue and
        // update; continue goes on to the account buttons.
        StandInServer.newestVersion = 2;
        SplashLogoActivity splash = launch();
        assertTrue(Screen.waitFor(() -> Journey.shown(splash, R.id.btn_continue), 15_000));
        assertTrue(Screen.text(splash).contains(context.getString(R.string.info_app_updated)));
        assertTrue(Journey.shown(splash, R.id.btn_verup));
        splash.findViewById(R.id.btn_continue).performClick();
        assertTrue(Journey.shown(splash, R.id.btn_create_account));

        // A second launch right after shows no update panel, so the offer is not repeated on the
        // same day.
        SplashLogoActivity again = launch();
        assertTrue(Screen.waitFor(() -> Journey.shown(again, R.id.btn_create_account), 15_000));
        assertFalse(Journey.shown(again, R.id.btn_continue));
    }

    @Test
    public void anUpdateThatNamesNoDownloadOpensTheStore() {
        // When the update names no download, the update button opens the store page for this
        // package.
        StandInServer.newestVersion = 2;
        StandInServer.storeOnlyUpdate = true;
        SplashLogoActivity splash = launch();
        assertTrue(Screen.waitFor(() -> Journey.shown(splash, R.id.btn_verup), 15_000));
        splash.findViewById(R.id.btn_verup).performClick();
        assertEquals("market://details?id=" + splash.getPackageName(), Screen.started(splash).getDataString());
    }

    @Test
    public void aRequiredVersionStopsTheAppAndDownloadsTheUpdate() {
        // A required version hides continue, so the only ways on are update or quit.
        StandInServer.requiredVersion = 2;
        SplashLogoActivity splash = launch();
        assertTrue(Screen.waitFor(() -> Journey.shown(splash, R.id.btn_verup), 15_000));
        assertTrue(Screen.text(splash).contains(context.getString(R.string.info_app_invalid)));
        assertFalse(Journey.shown(splash, R.id.btn_continue));
        // The update button enqueues a DownloadManager request whose id is stored on the account;
        // its URI is on the API server and ends with the required version, 2 in app-2.apk.
        splash.findViewById(R.id.btn_verup).performClick();
        DownloadManager dm = context.getSystemService(DownloadManager.class);
        String apk = shadowOf(shadowOf(dm).getRequest(Fc2Talk.account.getDownloadId())).getUri().toString();
        assertTrue(apk, apk.startsWith(context.getString(R.string.server_api)) && apk.endsWith("/app-2.apk"));
        splash.findViewById(R.id.btn_quit).performClick();
        assertTrue(splash.isFinishing());
    }

    // ------------------------------------------------------------------ terms of service

    @Test
    public void anAccountOnOlderTermsMustAgreeBeforeStartUp() {
        Journey.signUp("Liz");
        // The terms are now at version 2, so an account at 1 must agree before the splash starts
        // anything: after a half-second settle nothing has been started.
        Fc2Talk.account.setLicenceAgreementVersion(1); // agreed to the first terms only
        SplashLogoActivity splash = launch();
        Screen.settle(500);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        Journey.agreeTerms(splash);
        assertTrue(Screen.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15_000));
        assertEquals(BaseContentActivity.class.getName(), started(splash));
        // Agreeing raises the stored version to 2 and lets the main screen start.
        assertEquals(2, Fc2Talk.account.getLicenceAgreementVersion());

        // leaving the terms without agreeing ends the app
        Fc2Talk.account.setLicenceAgreementVersion(1);
        ActivityController<? extends Activity> c = Launcher.launch();
        Screen.settle(0);
        c.pause();
        assertTrue(c.get().isFinishing());
    }

    // ------------------------------------------------------------------ main screen and deep links

    @Test
    public void mainScreenTabsAndTheNotificationLinks() {
        BaseContentActivity main = Journey.signUp("Ivy");
        String[] tabs = { "talk", "contact", "map", "settings" };
        Class<?>[] pages = { TalkRoomListFragment.class, ContactsListFragment.class, UserMapFragment2.class,
                AppSettingsFragment.class };
        assertEquals(tabs.length, main.getSupportActionBar().getTabCount());
        for (int i = 0; i < tabs.length; i++) {
            Fragment f = Journey.tab(main, tabs[i]);
            assertTrue(String.valueOf(f), pages[i].isInstance(f) && f.isVisible());
        }

        // A push for group 20000007; the call with 1 must post a talk notification under
        // NOTIFICATION_ID_TALK plus that group id, whose tap opens the room with that id.
        Map<String, String> push = new HashMap<>();
        push.put("group_id", "20000007");
        push.put("user_name", "Jo");
        push.put("body", "hi");
        NotificationCreator.showNotification(context, 1, push);
        Intent room = shadowOf(tap(NotificationCreator.NOTIFICATION_ID_TALK + 20000007)).getNextStartedActivity();
        assertEquals(TalkRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("20000007", room.getStringExtra(TalkRoomActivity.EXTRA_ROOM_ID));

        // The call with 11 must post the friend invitation notification, whose tap lands on the
        // main screen at the contacts tab, index 1.
        NotificationCreator.showNotification(context, 11, push);
        BaseContentActivity contacts = tap(NotificationCreator.NOTIFICATION_ID_FRIEND_INVITATION);
        assertEquals(1, contacts.getSupportActionBar().getSelectedNavigationIndex());
    }

    // ------------------------------------------------------------------ helpers

    private static SplashLogoActivity launch() {
        // The launched activity is cast to the splash, so this helper fits only launches that open
        // SplashLogoActivity first.
        return (SplashLogoActivity) Launcher.launch().get();
    }

    private static String started(Activity from) {
        // Class name of the activity the given one started, for comparing with an expected
        // activity class.
        return Screen.started(from).getComponent().getClassName();
    }

    /** The splash's login button, the fc2id and password, the login screen's button. */
    private static LoginOrSignUpActivity login(SplashLogoActivity splash, String mail, String password) {
        // The splash's login button opens the login screen; Screen.follow gives the test that
        // started activity to act on.
        splash.findViewById(R.id.btn_login).performClick();
        LoginOrSignUpActivity login = Screen.follow(splash);
        Journey.fillLogin(login, mail, password);
        return login;
    }

    /**
     * Registers the package named by old_application_package_name with the shadow package manager,
     * so the app sees the old app as installed.
     */
    private String installOldApp() {
        PackageInfo old = new PackageInfo();
        old.packageName = context.getString(R.string.old_application_package_name);
        shadowOf(context.getPackageManager()).installPackage(old);
        return old.packageName;
    }

    /** Taps the notification: the splash starts with its intent and hands on to the main screen. */
    private BaseContentActivity tap(int notificationId) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The intent is read back from the posted notification's PendingIntent; the splash is
        // built with it by hand, since Robolectric does not fire PendingIntents.
        Intent tap = shadowOf(shadowOf(nm).getNotification(notificationId).contentIntent).getSavedIntent();
        SplashLogoActivity splash = Robolectric.buildActivity(SplashLogoActivity.class, tap).setup().get();
        // The splash must start the next screen by itself within the wait; Screen.follow then
        // gives that screen as BaseContentActivity.
        assertTrue(Screen.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15_000));
        return Screen.follow(splash);
    }
}
