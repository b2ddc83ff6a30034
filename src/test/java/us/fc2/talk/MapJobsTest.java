/*
 * Robolectric tests of the people map, the location settings, background location upload and
 * privacy areas, each starting with a sign-up through Journey. Other accounts are made with Device
 * and put at coordinates, and this device's GPS is fed through fix, so each test can compare what
 * the map shows or the server stores against known positions. The helpers at the end turn map
 * coordinates into screen taps, open settings rows and list preferences, run services that
 * Robolectric only records, and measure distances in metres.
 */
package us.fc2.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.fc2.talk.data.Contact;
import us.fc2.talk.fragments.OverlapUserDialogFragment;
import us.fc2.talk.fragments.SafeMapFragment;
import us.fc2.talk.fragments.UserDataDialogFragment;
import us.fc2.talk.fragments.UserMapFragment2;

/** The people map, location settings, background upload and privacy, from where the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * Bob stands about 0.001 degrees north-east of the fix and this device about 0.001 south-west
     * of it. The wait for Bob's contact row is how the test knows the map's answer has been stored
     * before any tap.
     */
    @Test
    public void theMapShowsTheUsersAroundAndATapOpensTheUserCard() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device bob = Device.signUp("Bob", "MALE").policy("all").at(10.001, 20.001);
        Device.me().at(9.999, 19.999);
        fix(10.0, 20.0);
        UserMapFragment2 map = openMap(main);
        assertTrue(Screen.waitFor(() -> Fc2Talk.talk.getContactByUserId(bob.id) != null, 10_000));
        Screen.settle(100);

        // The tap lands 5 px above Bob's projected point, on his marker's pin; the card is the
        // dialog fragment under the tag user.
        tap(map, new LatLng(10.001, 20.001));
        Screen.settle(100);
        DialogFragment card = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("user");
        assertTrue(String.valueOf(card), card instanceof UserDataDialogFragment);
        assertTrue(Screen.text(card.getDialog()), Screen.text(card.getDialog()).contains("Bob"));
        card.dismiss();
        Screen.settle(100);

        // my published position is a marker too, and it opens my own card
        tap(map, new LatLng(9.999, 19.999));
        Screen.settle(100);
        // The second card reuses the tag user, so it is looked up again rather than kept from the
        // first.
        card = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("user");
        assertTrue(Screen.text(card.getDialog()), Screen.text(card.getDialog()).contains("Alice"));
    }

    /**
     * Five users are placed around a fix at latitude 0.001: Eve and Fay straddle the equator, Gil
     * and Hal share one spot, and Ian stands alone to the south-west. Ian's contact row appearing
     * is the sign that the map's answer is in.
     */
    @Test
    public void aClusterTapZoomsInAndOverlappingUsersGiveTheirList() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        // either side of the equator: always two grid cells, so two markers that overlap
        Device.signUp("Eve", "FEMALE").policy("all").at(0.0001, 30.0);
        Device.signUp("Fay", "FEMALE").policy("all").at(-0.0001, 30.0);
        // one spot: one cell, one cluster marker
        Device gil = Device.signUp("Gil", "MALE").policy("all").at(0.004, 30.004);
        Device.signUp("Hal", "MALE").policy("all").at(0.004, 30.004);
        Device lone = Device.signUp("Ian", "MALE").policy("all").at(-0.004, 29.996);
        fix(0.001, 30.0);
        UserMapFragment2 map = openMap(main);
        assertTrue(Screen.waitFor(() -> Fc2Talk.talk.getContactByUserId(lone.id) != null, 10_000));
        Screen.settle(100);
        // The test expects Gil to be missing from the contact store because his spot is shown as a
        // cluster, unlike Ian's lone marker.
        assertNull("clustered users are not markers", Fc2Talk.talk.getContactByUserId(gil.id));

        // A tap where Eve and Fay overlap must open the overlap fragment, whose dialog text names
        // both.
        tap(map, new LatLng(0.0001, 30.0));
        Screen.settle(100);
        Fragment overlap = main.getSupportFragmentManager().findFragmentByTag("overlap");
        assertTrue(String.valueOf(overlap), overlap instanceof OverlapUserDialogFragment);
        String names = Screen.text(((DialogFragment) overlap).getDialog());
        assertTrue(names, names.contains("Eve") && names.contains("Fay"));
        ((DialogFragment) overlap).dismiss();
        Screen.settle(100);

        // The zoom is read before the cluster tap so the checks below can require one level more,
        // e.g. 12 becomes 13, with the camera centred on the cluster's spot within 1e-6 degrees.
        float zoom = map.getMap().getCameraPosition().zoom;
        tap(map, new LatLng(0.004, 30.004));
        Screen.settle(100);
        CameraPosition camera = map.getMap().getCameraPosition();
        assertEquals(zoom + 1, camera.zoom, 0.01);
        assertEquals(0.004, camera.target.latitude, 1e-6);
        assertEquals(30.004, camera.target.longitude, 1e-6);
    }

    /**
     * Max stands north-east of the fix and Wendy south-west. The Female only entry is found by its
     * label, so its index does not depend on where it sits in the array.
     */
    @Test
    public void aFilterChoiceShowsOnlyTheUsersItsLabelNames() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device man = Device.signUp("Max", "MALE").policy("all").at(12.001, 22.001);
        Device.signUp("Wendy", "FEMALE").policy("all").at(11.999, 21.999);
        fix(12.0, 22.0);
        UserMapFragment2 map = openMap(main);
        assertTrue(Screen.waitFor(() -> Fc2Talk.talk.getContactByUserId(man.id) != null, 10_000));
        Screen.settle(100);

        AlertDialog dialog = filterDialog(main, "user_filter");
        String[] labels = main.getResources().getStringArray(R.array.map_users_filter_entries);
        int female = Arrays.asList(labels).indexOf("Female only");
        // Position 0 checked means the filter opens on its first entry before any choice.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // a woman who arrives now is shown once the filtered answer is in
        Device late = Device.signUp("Wanda", "FEMALE").policy("all").at(12.002, 21.998);
        clickItem(dialog.getListView(), female);
        assertTrue(Screen.waitFor(() -> Fc2Talk.talk.getContactByUserId(late.id) != null, 10_000));
        Screen.settle(100);
        tap(map, new LatLng(12.001, 22.001));
        Screen.settle(100);
        // No user fragment after tapping Max's spot means no marker stands there once only women
        // are shown.
        assertNull("no marker for a man", main.getSupportFragmentManager().findFragmentByTag("user"));
        tap(map, new LatLng(11.999, 21.999));
        Screen.settle(100);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("user"));
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("user")).dismiss();
        Screen.settle(100);

        // the dialog opens on the choice
        assertEquals(female, filterDialog(main, "user_filter").getListView().getCheckedItemPosition());
    }

    @Test
    public void theAddressSearchMovesTheMapToThePlaceFound() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        UserMapFragment2 map = openMap(main);
        // The search item opens the action bar's SearchView, which search then finds and asserts
        // is shown.
        main.findViewById(R.id.menu_search_addr).performClick();
        search(main, "sydney");
        // The camera must reach the coordinates expected for the query, within 1e-6 degrees, at
        // zoom 10 or more.
        assertTrue(Screen.waitFor(() -> at(map.getMap().getCameraPosition(), -33.8688, 151.2093), 10_000));
        assertTrue(map.getMap().getCameraPosition().zoom >= 10);
    }

    /**
     * With the policy set to friend, twelve men and one woman are placed next to the fix, thirteen
     * users in all. The list of the map area must then hold ten users plus a footer that explains
     * the limit.
     */
    @Test
    public void theUserListOfTheMapAreaIsLimitedWhileMyPolicyIsNotAll() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        LocationSettingsActivity settings = openSetting(main, R.string.location_settings);
        chooseListEntry(settings, R.string.pref_key_map_privacy_policy, "friend");
        assertEquals("friend", Fc2Talk.account.getMapPrivacyPolicy());
        for (int i = 0; i < 12; i++) {
            Device.signUp("Crowd" + i, "MALE").policy("all").at(14.002, 24.002);
        }
        Device lone = Device.signUp("Lone", "FEMALE").policy("all").at(13.998, 23.998);
        fix(14.0, 24.0);
        openMap(main);
        assertTrue(Screen.waitFor(() -> Fc2Talk.talk.getContactByUserId(lone.id) != null, 10_000));
        Screen.settle(100);

        shadowOf(main).clickMenuItem(R.id.menu_user_list);
        FindFriendsActivity list = Screen.follow(main);
        ListView lv = (ListView) list.findViewById(android.R.id.list);
        assertTrue(Screen.waitFor(() -> lv.getVisibility() == View.VISIBLE && lv.getAdapter() != null, 10_000));
        assertEquals(Screen.text(list), 11, lv.getAdapter().getCount()); // 10 users and the footer
        assertEquals(main.getString(R.string.info_limited_message_title),
                ((TextView) lv.getAdapter().getView(10, null, lv)).getText().toString());

        // Position 10 is the footer. Clicking it opens the limited dialog, and its positive button
        // must start LocationSettingsActivity, where the policy can be changed.
        clickItem(lv, 10);
        Screen.settle(100);
        AlertDialog unlock = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag("limited")).getDialog();
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle(100);
        assertEquals(LocationSettingsActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each choice is checked against the server's copy of the geo settings read through Device.me.
     * The waits cover the time an upload takes.
     */
    @Test
    public void locationSettingsGoToTheServerAndSendMyLocationNow() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        LocationSettingsActivity settings = openSetting(main, R.string.location_settings);
        Device me = Device.me();

        chooseListEntry(settings, R.string.pref_key_map_privacy_policy, "select");
        // Choosing select must enable the preference for picking friends.
        assertTrue(settings.findPreference(settings.getString(R.string.pref_key_map_privacy_policy_for_friend)).isEnabled());
        chooseListEntry(settings, R.string.pref_key_gps_accuracy, "1000");
        // The policy is read only after gpsAcc has arrived as 1000.
        assertTrue(Screen.waitFor(() -> "1000".equals(me.geo().optString("gpsAcc")), 10_000));
        assertEquals("select", me.geo().getString("mapPolicy"));

        // turning auto upload off cancels the background fixes and starts none
        shadowOf(app()).clearStartedServices();
        Screen.clickPreference(settings, R.string.pref_key_auto_location_upload);
        // optBoolean defaults to true, so the wait ends only once gpsAuto is present and false.
        assertTrue(Screen.waitFor(() -> !me.geo().optBoolean("gpsAuto", true), 10_000));
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // The stored point must lie more than 0 and at most 1000 metres from the fix at 16,26.
        // 1000 is the accuracy chosen above.
        fix(16.0, 26.0);
        Screen.clickPreference(settings, R.string.pref_key_manual_location_upload);
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.info_start_send_location)));
        assertTrue(Screen.waitFor(() -> settings.getString(R.string.info_sent_location)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000));
        JSONObject mine = me.profile(me.id);
        double d = distance(16.0, 26.0, mine.getDouble("lat"), mine.getDouble("lng"));
        assertTrue("published " + d + " m away", 0 < d && d <= 1000);
    }

    /**
     * An area of radius 2000 m centred at 16.5,26.5 is put on the server before the settings
     * screen opens, so the account loads one reject area. The fix at 16.501,26.501 lies about 150
     * m inside it.
     */
    @Test
    public void sendingNowFromInsideAPrivacyAreaSendsOnlyTheTruePositionWithoutAnErrorToast() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device me = Device.me();
        me.v2("PUT", "User2/geosetting", "gpsRejectArea1", "{\"lat\":16.5,\"lng\":26.5,\"rad\":2000,\"address\":\"Home\"}");
        LocationSettingsActivity settings = openSetting(main, R.string.location_settings);
        assertEquals(1, Fc2Talk.account.getGpsRejectArea().length);

        fix(16.501, 26.501);
        Screen.clickPreference(settings, R.string.pref_key_manual_location_upload);
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.info_start_send_location)));
        assertTrue(Screen.waitFor(() -> settings.getString(R.string.info_sent_location)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // Both toasts are checked because the send must read as a success even though the server's
        // profile keeps no lat.
        assertFalse(ShadowToast.showedToast(settings.getString(R.string.error_send_location)));
        assertFalse("nothing published", me.profile(me.id).has("lat"));
    }

    /**
     * The accuracy is the account's current setting, parsed from a string. It bounds how far the
     * published point may lie from the fix.
     */
    @Test
    public void atBootTheAppTakesAFixAndPublishesAPositionWithinTheAccuracy() throws Exception {
        Journey.signUp("Alice");
        Device me = Device.me();
        int accuracy = Integer.parseInt(Fc2Talk.account.getGpsAccuracy());
        // With started services cleared, the next started service is the one the boot broadcast
        // starts.
        shadowOf(app()).clearStartedServices();

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screen.settle(100);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The boot broadcast must schedule an alarm repeating every fifteen minutes and start
        // LocationUpdateService. The service is built and started by hand because Robolectric only
        // records the start.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        Intent update = shadowOf(app()).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(LocationUpdateService.class, update).create().startCommand(0, 1);
        Screen.settle(100);

        // The fix arrives after the update service has started. The upload service it leads to is
        // run the same way, by hand.
        fix(18.0, 28.0);
        Screen.settle(100);
        runStartedService(LocationUploadService.class);
        assertTrue(Screen.waitFor(() -> me.profile(me.id).has("lat"), 10_000));
        JSONObject mine = me.profile(me.id);
        double d = distance(18.0, 28.0, mine.getDouble("lat"), mine.getDouble("lng"));
        assertTrue("published " + d + " m away, accuracy " + accuracy, 0 < d && d <= accuracy);
    }

    /**
     * The last true update is set 10 minutes back, under the fifteen-minute gap, so the
     * connectivity broadcast must start nothing. At 16 minutes back it must start
     * LocationUploadService with the last fix.
     */
    @Test
    public void aReconnectUploadsTheLastKnownPositionOnlyAfterFifteenQuietMinutes() throws Exception {
        Journey.signUp("Alice");
        Device me = Device.me();
        fix(19.0, 29.0);
        shadowOf(app()).clearStartedServices();

        Fc2Talk.account.setLastTrueLocationUpdate(System.currentTimeMillis() - 10 * 60_000L);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screen.settle(100);
        assertNull(shadowOf(app()).getNextStartedService());

        Fc2Talk.account.setLastTrueLocationUpdate(System.currentTimeMillis() - 16 * 60_000L);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screen.settle(100);
        Intent upload = runStartedService(LocationUploadService.class);
        // latitude_e6 carries the latitude in millionths of a degree: 19.0 times 1,000,000 is
        // 19000000.
        assertEquals(19000000, upload.getIntExtra("latitude_e6", 0));
        assertTrue(Screen.waitFor(() -> me.profile(me.id).has("lat"), 10_000));
    }

    /**
     * The privacy screen shows three area rows. With no position sent yet, the point it publishes
     * must lie under 2000 m from 20,40.
     */
    @Test
    public void privacyAreasKeepMyPublishedPositionOutAndCanBeDeleted() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device me = Device.me();
        PrivacySettingsActivity privacy = openSetting(main, R.string.privacy_settings);
        ListView rows = (ListView) privacy.findViewById(android.R.id.list);
        String unset = privacy.getString(R.string.privacy_settings_unset);
        assertTrue(Screen.waitFor(() -> rows.getChildCount() == 3, 10_000));
        // no position sent yet: the screen takes a fix and publishes a nearby one
        fix(20.0, 40.0);
        assertTrue(Screen.waitFor(() -> me.profile(me.id).has("lat"), 10_000));
        JSONObject before = me.profile(me.id);
        assertTrue(distance(20.0, 40.0, before.getDouble("lat"), before.getDouble("lng")) < 2000);

        // After the first area is set on the fix itself, a new fix at the same spot must be
        // published at least 2000 m away.
        setArea(privacy, 0, new LatLng(20.0, 40.0));
        assertTrue(Screen.waitFor(() -> !unset.equals(description(rows, 0)), 10_000));
        fix(20.0, 40.0);
        assertTrue(Screen.waitFor(() -> {
            JSONObject p = me.profile(me.id);
            return distance(20.0, 40.0, p.optDouble("lat"), p.optDouble("lng")) >= 2000;
        }, 10_000));

        setArea(privacy, 1, new LatLng(20.5, 40.5));
        assertTrue(Screen.waitFor(() -> !unset.equals(description(rows, 1)), 10_000));
        String second = description(rows, 1);
        // The server's gpsRejectArea list must now hold both areas.
        assertEquals(2, me.geo().getJSONArray("gpsRejectArea").length());

        // deleting the first moves the second up, and it can be deleted from there
        rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        // Deleting row 0 moves the second area up, so row 1 goes back to the unset text and row 0
        // shows what row 1 showed.
        assertTrue(Screen.waitFor(() -> unset.equals(description(rows, 1)), 10_000));
        assertEquals(second, description(rows, 0));
        rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        assertTrue(Screen.waitFor(() -> unset.equals(description(rows, 0)), 10_000));
        // An empty gpsRejectArea array on the server confirms that both deletes reached it.
        assertEquals(0, me.geo().getJSONArray("gpsRejectArea").length());
    }

    @Test
    public void aPrivacyAreaFoundByAddressIsSavedUnderTheAddressOfItsCentre() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        PrivacySettingsActivity privacy = openSetting(main, R.string.privacy_settings);
        ListView rows = (ListView) privacy.findViewById(android.R.id.list);
        assertTrue(Screen.waitFor(() -> rows.getChildCount() == 3, 10_000));
        clickItem(rows, 0);
        // The started intent is kept so the picker's result can be handed back to the privacy
        // screen under the same request.
        Intent started = shadowOf(privacy).peekNextStartedActivity();
        PrivacyAreaMapActivity picker = Screen.follow(privacy);
        SafeMapFragment map = (SafeMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map);

        Screen.find(picker.getWindow().getDecorView(), SearchView.class).findViewById(R.id.abs__search_button)
                .performClick();
        search(picker, "Shibuya");
        assertTrue(Screen.waitFor(() -> at(map.getMap().getCameraPosition(), 35.6640, 139.6982), 10_000));
        // the pin moved with the camera; its window shows the address once the lookup of the centre is in
        Screen.settle(0);
        // Waiting until no loader runs lets the lookup of the centre's address finish before the
        // pin's window is tapped.
        assertTrue(Screen.waitFor(() -> !picker.getSupportLoaderManager().hasRunningLoaders(), 10_000));
        int pin = BitmapFactory.decodeResource(picker.getResources(), R.drawable.map_pin_picker).getHeight();
        // The tap lands the pin's height plus 5 px above the centre, over the pin, where its
        // window sits. That tap must finish the picker with a result.
        tap(map, new LatLng(35.6640, 139.6982), pin + 5);
        assertTrue(picker.isFinishing());
        shadowOf(privacy).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The row must then show the address of the area's centre.
        assertTrue(Screen.waitFor(() -> "Shibuya, Tokyo, Japan".equals(description(rows, 0)), 10_000));
    }

    /**
     * Bob and Carol are both friends of this account. Only Bob is picked, so only his device
     * should see it at 22,42.
     */
    @Test
    public void whenMyPolicyIsSelectOnlyTheFriendsIPickedSeeMe() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device me = Device.me();
        Device bob = Device.signUp("Bob", "MALE").friendOf(me);
        Device carol = Device.signUp("Carol", "FEMALE").friendOf(me);
        me.at(22.0, 42.0);
        main.getSupportActionBar().setSelectedNavigationItem(1);
        // Selecting navigation item 1 and waiting for two friend contacts puts both friends in the
        // store before the picker lists them.
        assertTrue(Screen.waitFor(() -> Fc2Talk.talk.getFriendContacts().size() == 2, 10_000));

        LocationSettingsActivity settings = openSetting(main, R.string.location_settings);
        chooseListEntry(settings, R.string.pref_key_map_privacy_policy, "select");
        Screen.clickPreference(settings, R.string.pref_key_map_privacy_policy_for_friend);
        MapPrivacyCustomizerActivity who = Screen.follow(settings);
        // The empty view being visible shows that no friend has been picked yet.
        assertTrue(Screen.waitFor(() -> who.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 10_000));

        who.findViewById(R.id.btn_edit_members).performClick();
        Intent pick = shadowOf(who).peekNextStartedActivity();
        UserPickerActivity picker = Screen.follow(who);
        ListView friends = (ListView) picker.findViewById(R.id.list);
        // Bob's row is found by user id, not by position, and only that row is clicked.
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            if (bob.id.equals(((Contact) friends.getAdapter().getItem(i)).getUserId())) {
                clickItem(friends, i);
            }
        }
        picker.findViewById(R.id.btn_done).performClick();
        // The picker's result is handed back to the customizer by hand, under the intent it was
        // started with.
        shadowOf(who).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screen.settle(100);
        assertTrue(Screen.text(who), Screen.text(who).contains("Bob"));
        // The customizer finishing after menu_done marks the save as done. After that, each
        // friend's device is asked whether it sees this account.
        shadowOf(who).clickMenuItem(R.id.menu_done);
        assertTrue(Screen.waitFor(who::isFinishing, 10_000));

        assertTrue(bob.seesOnMap(me, 22.0, 42.0));
        assertFalse(carol.seesOnMap(me, 22.0, 42.0));
    }

    // ------------------------------------------------------------------ how a person drives it

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A location fix from the device's GPS. */
    static void fix(double lat, double lng) {
        // The fix comes from the GPS provider with 5 m accuracy and the current wall-clock and
        // elapsed times. The settle after it lets listeners handle it.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Screen.settle(50);
    }

    static UserMapFragment2 openMap(BaseContentActivity main) {
        return (UserMapFragment2) Journey.tab(main, "map");
    }

    /** A finger tap on the map view at the point (where a marker's pin stands, 5 px up). */
    static void tap(SupportMapFragment fragment, LatLng at) {
        // Five pixels up hits a marker's pin, which stands above its point.
        tap(fragment, at, 5);
    }

    static void tap(SupportMapFragment fragment, LatLng at, int up) {
        // The projection turns the LatLng into view pixels. Subtracting up moves the tap higher,
        // since screen y grows downward: a point at y 400 with up 5 is tapped at y 395.
        Point p = fragment.getMap().getProjection().toScreenLocation(at);
        Screen.tap(fragment.getView(), p.x, p.y - up);
    }

    /** The map's filter item; the dialog it opens under the tag (people: "user_filter", websites: "website_category"). */
    static AlertDialog filterDialog(BaseContentActivity main, String tag) {
        // Both filters open from the same menu item; the tag chooses which dialog fragment is
        // read.
        shadowOf(main).clickMenuItem(R.id.menu_user_filter);
        Screen.settle(100);
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types the words into the action bar's open search field and presses the keyboard's search key. */
    static void search(Activity screen, String words) {
        EditText field = (EditText) Screen.find(screen.getWindow().getDecorView(), SearchView.class)
                .findViewById(R.id.abs__search_src_text);
        assertTrue(field.isShown());
        field.setText(words);
        // onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key and submits the
        // text.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static boolean at(CameraPosition camera, double lat, double lng) {
        // Both coordinates must be within 1e-6 degrees of the target, about a tenth of a metre.
        return Math.abs(camera.target.latitude - lat) < 1e-6 && Math.abs(camera.target.longitude - lng) < 1e-6;
    }

    static void clickItem(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // The row view is made by the adapter because the ListView may have no laid-out child at
        // that position. The item id also comes from the adapter.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        Screen.settle(100);
    }

    /** The settings tab, then the row with the label; returns the screen it opens. */
    static <T extends Activity> T openSetting(BaseContentActivity main, int label) {
        T screen = Journey.setting(main, label);
        // The screen is returned only once its progress bar is no longer visible, so callers read
        // it after it has loaded.
        View progress = screen.findViewById(R.id.progress_bar);
        assertTrue(Screen.waitFor(() -> progress.getVisibility() != View.VISIBLE, 10_000));
        return screen;
    }

    /** Opens the list preference and picks the entry whose value is given. */
    static void chooseListEntry(PreferenceActivity screen, int key, String value) {
        Screen.clickPreference(screen, key);
        // The open dialog is the latest one. The entry is found by its value in getEntryValues, so
        // callers don't depend on labels; a value not in the list gives index -1.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] values = ((ListPreference) screen.findPreference(screen.getString(key))).getEntryValues();
        clickItem(dialog.getListView(), Arrays.asList(values).indexOf(value));
        Screen.settle(300);
    }

    /** Taps the row, puts the area's centre at the spot on the map, and taps the pin's window. */
    static void setArea(PrivacySettingsActivity privacy, int row, LatLng spot) {
        ListView rows = (ListView) privacy.findViewById(android.R.id.list);
        Intent started;
        clickItem(rows, row);
        // The intent is read before following, so the picker's result can be delivered against it.
        started = shadowOf(privacy).peekNextStartedActivity();
        PrivacyAreaMapActivity picker = Screen.follow(privacy);
        SafeMapFragment map = (SafeMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map);
        // Moving the camera moves the picker's pin onto the spot, since the pin moves with the
        // camera.
        map.getMap().moveCamera(CameraUpdateFactory.newLatLng(spot));
        Screen.settle(100);
        int pin = BitmapFactory.decodeResource(picker.getResources(), R.drawable.map_pin_picker).getHeight();
        tap(map, spot, pin + 5);
        assertTrue(picker.isFinishing());
        shadowOf(privacy).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static String description(ListView rows, int row) {
        View v = rows.getChildAt(row);
        // Null is returned when the row has no child view.
        return v == null ? null : ((TextView) v.findViewById(R.id.text_description)).getText().toString();
    }

    /** Creates the service that was started last, as the system would, and starts it. */
    static Intent runStartedService(Class<? extends Service> cls) {
        // The next recorded service start is taken; a null or a start of another class fails the
        // test.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // create and then startCommand, with flags 0 and start id 1, run the service as the system
        // would.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        return intent;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        float[] d = new float[1];
        // distanceBetween writes the distance in metres into d[0].
        Location.distanceBetween(lat1, lng1, lat2, lng2, d);
        return d[0];
    }
}
