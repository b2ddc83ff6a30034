/*
 * Drives the website map and the blog widget end to end under Robolectric, then checks that an
 * upgraded talk database gains a website table. Each screen is opened through start and follow,
 * which keep their ActivityControllers in the shared STARTED map, so close can later pause, stop
 * and destroy a finished activity. follow takes the intent the previous activity started last,
 * closes that activity if it is finishing, and then starts the new one. Most steps poll with
 * Screen.waitFor and compare the screens with what the server returns through Device calls.
 * STARTED is cleared after each test.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.DialogPreference;
import android.support.v4.app.DialogFragment;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.fc2.talk.data.TalkDatabase;
import us.fc2.talk.data.WebsiteOnMap;
import us.fc2.talk.fragments.UserMapFragment2;

/** The website map and the blog widget, each from where the app starts it: the map tab, the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteJobsTest {

    /**
     * Two other accounts place sites near the device and Alice hides herself. The test then
     * switches the map to websites, lists all sites, and filters to one category so only the shop
     * keeps a marker. It follows that marker's card to the detail page and uses every action the
     * page offers.
     */
    @Test
    public void theMapsWebsiteModeShowsTheAreasSitesAndAMarkerOpensItsOwnersSite() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device bob = Device.signUp("Bob");
        Device carol = Device.signUp("Carol");
        // wscId picks the category: Bob's site uses 2 and Carol's uses 1, and this difference is
        // what the category filter below relies on.
        bob.v2("POST", "WebSiteMap2/setting", "lat", "35.6900", "lng", "139.7000", "title", "Bob's Shop",
                "siteUrl", "http://shop.example/", "wscId", "2");
        carol.v2("POST", "WebSiteMap2/setting", "lat", "35.6930", "lng", "139.7030", "title", "Carol's Blog",
                "siteUrl", "http://blog.example/", "wscId", "1");
        // The server assigns wsId, so it is read back from Bob's first site before the thumbnail
        // upload can name it.
        String bobSite = bob.v2("GET", "WebSiteMap2/setting").getJSONArray("data").getJSONObject(0).getString("wsId");
        // Uploads a 32-pixel PNG as the thumbnail of Bob's site; later the detail page's thumbnail
        // click must open exactly the thumbnail URL the server then reports.
        bob.upload("WebSiteMap2/setting", Device.png(32), "wsId", bobSite);
        Device.me().policy("none"); // Alice hides from the map
        Fc2Talk.account.setMapPrivacyPolicy("none");
        // 35.6915, 139.7015 lies midway between the two sites (35.6900 to 35.6930 and 139.7000 to
        // 139.7030), so the fix sits between them.
        MapJobsTest.fix(35.6915, 139.7015);
        UserMapFragment2 map = MapJobsTest.openMap(main);
        // The menu is taken from the ActionMenuView in the decor view. Before website mode, the
        // site-settings item is hidden and the list item is disabled.
        Menu menu = Screen.find(main.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        assertFalse(menu.findItem(R.id.menu_websitemap_setting).isVisible());
        assertFalse(menu.findItem(R.id.menu_user_list).isEnabled());

        websites(main); // the map loads the categories itself, then the sites
        // The later menu checks only hold once the categories have come from the server, so the
        // test polls for them for up to 10 s.
        assertTrue(Screen.waitFor(() -> Fc2Talk.websiteCategoryManager.hasCategoriesFromServer(), 10_000));
        assertEquals(main.getString(R.string.map_menu_users), menu.findItem(R.id.menu_map_type).getTitle().toString());
        assertTrue(menu.findItem(R.id.menu_websitemap_setting).isVisible());
        assertTrue(menu.findItem(R.id.menu_user_list).isEnabled());
        shadowOf(main).clickMenuItem(R.id.menu_user_list);
        // The list item starts FindWebsitesActivity from main; both sites must show in it before
        // it is closed, which destroys it through its stored controller.
        FindWebsitesActivity all = follow(main);
        assertTrue(Screen.text(all), Screen.waitFor(() -> Screen.text(all).contains("Carol's Blog")
                && Screen.text(all).contains("Bob's Shop"), 10_000));
        close(all);

        // Opens the category filter. Its list puts "all" at position 0, so position 2 is the
        // second category, the one Bob's site uses.
        ListView categories = MapJobsTest.filterDialog(main, "website_category").getListView();
        MapJobsTest.clickItem(categories, 2); // after "all": Blog, Shop
        Screen.settle(300);
        // Tapping Carol's position must not open a "website" card, which shows that the filter
        // removed the blog's marker.
        MapJobsTest.tap(map, new LatLng(35.6930, 139.7030));
        assertNull("no marker for the blog", main.getSupportFragmentManager().findFragmentByTag("website"));
        MapJobsTest.tap(map, new LatLng(35.6900, 139.7000));
        Screen.settle(100);
        // The card for Bob's marker is a DialogFragment that main's support fragment manager holds
        // under the tag "website".
        DialogFragment card = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("website");
        assertTrue(Screen.text(card.getDialog()), Screen.text(card.getDialog()).contains("Bob's Shop"));
        ((View) card.getDialog().findViewById(R.id.header_dummy).getParent()).performClick();
        // The click on the header's parent row in the previous line starts the detail activity
        // from main.
        WebsiteDetailActivity detail = follow(main);
        // "Bob\n" means the owner's name is shown on a line of its own, which the test takes as
        // the sign that the detail page has loaded.
        assertTrue(Screen.text(detail), Screen.waitFor(() -> Screen.text(detail).contains("Bob\n"), 10_000));
        String shown = Screen.text(detail);
        // "Shop\n" is the category name on its own line, alongside the title and the site URL.
        assertTrue(shown, shown.contains("Bob's Shop") && shown.contains("Shop\n")
                && shown.contains("http://shop.example/"));
        assertTrue(detail.findViewById(R.id.text_website_last_update).isShown());
        detail.findViewById(R.id.image_website_thumbnail).performClick();
        // The thumbnail click starts a viewer whose data must equal the thmUrl that the server now
        // holds for Bob's site.
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(bob.v2("GET", "WebSiteMap2/setting").getJSONArray("data").getJSONObject(0).getString("thmUrl"),
                viewer.getDataString());
        detail.findViewById(R.id.btn_go_to_website).performClick();
        assertEquals("http://shop.example/", shadowOf(detail).getNextStartedActivity().getDataString());

        detail.findViewById(R.id.btn_friend_request).performClick();
        assertTrue(Screen.waitFor(() -> detail.getString(R.string.info_send_succeed_friend_request)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // The request must reach Bob: the first entry of his requested list carries Alice's user
        // id.
        assertEquals(Fc2Talk.account.getUserId(),
                bob.v1("TalkFriend/requestedlist").getJSONArray("data").getJSONObject(0).getString("user_id"));

        shadowOf(detail).clickMenuItem(R.id.menu_irrelevance_website);
        Activity form = follow(detail);
        // A form that finishes at once could not find the site or its owner, so it has to stay
        // open here.
        assertFalse("the report form found no site or owner", form.isFinishing());
        form.findViewById(R.id.btn_send).performClick();
        // Sending the report finishes the form, which is followed by the send-complete toast.
        assertTrue(Screen.waitFor(form::isFinishing, 10_000));
        assertEquals(form.getString(R.string.send_complete), ShadowToast.getTextOfLatestToast());

        // The settings item is visible now, and its screen must load, which also closes its
        // first-time tutorial.
        shadowOf(main).clickMenuItem(R.id.menu_websitemap_setting);
        loaded(follow(main));
    }

    /**
     * Walks the registration wizard, including its refusal of an empty title and of an address
     * without a scheme. It then checks the stored site on the server, on the reopened settings,
     * and in another account's geocluster query.
     */
    @Test
    public void theWizardRegistersMySiteWhereOthersThenFindIt() throws Exception {
        WebsiteMapSettingsActivity settings = openWebsiteSettings(Journey.signUp("Alice"));
        WebsiteMapWizardActivity wizard = startWizard(settings);
        // The site takes the camera's centre as its position, so moving the camera to 34.70,
        // 135.50 sets the coordinates checked later.
        map(wizard, "Map").moveCamera(CameraUpdateFactory.newLatLng(new LatLng(34.70, 135.50)));
        Screen.settle(0);
        next(wizard, "WebsiteTitle");
        // A second Next with the field still empty must leave the wizard on the title page and set
        // an error on the field.
        next(wizard, "WebsiteTitle"); // an empty title is refused
        assertNotNull(field(wizard).getError());
        field(wizard).setText("Alice's Cafe");
        next(wizard, "URL");
        field(wizard).setText("cafe.example");
        // "cafe.example" has no scheme, so the wizard stays on the URL page and marks the field.
        next(wizard, "URL"); // not a URL
        assertNotNull(field(wizard).getError());
        field(wizard).setText("http://cafe.example/");
        next(wizard, "Category");
        ((Spinner) Journey.page(wizard).getView().findViewById(R.id.spinner_category)).setSelection(2);
        // Next on the category page submits the site; the wizard finishes with RESULT_OK.
        wizard.findViewById(R.id.btn_next).performClick();
        assertTrue(Screen.waitFor(wizard::isFinishing, 10_000));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        JSONObject site = Device.me().v2("GET", "WebSiteMap2/setting").getJSONArray("data").getJSONObject(0);
        assertEquals("Alice's Cafe", site.getString("title"));
        assertEquals("http://cafe.example/", site.getString("siteUrl"));
        // Spinner position 2 gives wscId 3, so positions count from 0 and category ids count from
        // 1.
        assertEquals(3, site.getInt("wscId"));
        assertEquals(34.70, site.getDouble("lat"), 1e-6);
        assertEquals(135.50, site.getDouble("lng"), 1e-6);
        WebsiteMapSettingsActivity mine = reopened(settings, wizard);
        String shown = Screen.text(mine);
        assertTrue(shown, shown.contains("Alice's Cafe") && shown.contains("http://cafe.example/")
                && shown.contains("34.700000, 135.500000"));
        assertEquals("Restaurant", Screen.pref(mine, R.string.pref_key_websitemap_category).getSummary());
        // Once a site exists, the settings no longer offer the register preference.
        assertNull(Screen.pref(mine, R.string.pref_key_websitemap_register));

        // Bob asks for the sites in a 0.1-degree span around Alice's point with clustering off,
        // and Alice's site must be the first entry, carrying her user name.
        JSONArray around = Device.signUp("Bob").v2("GET", "WebSiteMap2/geocluster", "lat", "34.70", "lng", "135.50",
                "latSpan", "0.1", "lngSpan", "0.1", "width", "480", "height", "800", "markerSize", "48", "cluster", "0")
                .getJSONArray("data");
        assertEquals("Alice's Cafe", around.getJSONObject(0).getString("title"));
        assertEquals("Alice", around.getJSONObject(0).getString("uName"));
    }

    /**
     * Registers a site and edits each of its settings, checking every change on the server. It
     * then moves the site with the picker, gives it an icon through gallery and crop, opens help,
     * and deletes it. The test runs with native graphics.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void mySiteIsEditedMovedGivenAnIconAndDeleted() throws Exception {
        WebsiteMapSettingsActivity s = register(openWebsiteSettings(Journey.signUp("Alice")), 33.59, 130.40,
                "Alice's Cafe");
        Device me = Device.me();
        // The location picker is expected to receive this wsId as its "ID" extra.
        String wsId = mySite(me).getString("wsId");

        // Each setting is sent to the server on its own, so the test polls the server copy after
        // every edit.
        Screen.editText(s, R.string.pref_key_websitemap_title, "Alice's Bistro");
        assertTrue(Screen.waitFor(() -> "Alice's Bistro".equals(mySite(me).optString("title")), 10_000));
        Screen.editText(s, R.string.pref_key_websitemap_url, "http://bistro.example/");
        assertTrue(Screen.waitFor(() -> "http://bistro.example/".equals(mySite(me).optString("siteUrl")), 10_000));
        Screen.clickPreference(s, R.string.pref_key_websitemap_suspend);
        assertTrue(Screen.waitFor(() -> mySite(me).optInt("disabled") == 1, 10_000));
        Screen.clickPreference(s, R.string.pref_key_websitemap_category);
        ((AlertDialog) ((DialogPreference) Screen.pref(s, R.string.pref_key_websitemap_category)).getDialog())
                .getListView().performItemClick(null, 3, 3);
        // List item 3 becomes wscId 4, which is the same 0-to-1 offset the wizard's spinner uses.
        assertTrue(Screen.waitFor(() -> mySite(me).optInt("wscId") == 4, 10_000));
        assertTrue(Screen.waitFor(() -> "Hobby".equals(Screen.pref(s, R.string.pref_key_websitemap_category).getSummary()),
                10_000));

        Screen.clickPreference(s, R.string.pref_key_websitemap_latitude);
        Intent pick = shadowOf(s).getNextStartedActivity();
        assertEquals(wsId, pick.getStringExtra("ID"));
        // The picker must open centred on the site's stored latitude of 33.59.
        WebsiteMapLocationMapActivity picker = start(pick);
        Screen.settle(0);
        assertEquals(33.59, map(picker, "Map").getCameraPosition().target.latitude, 1e-6);
        map(picker, "Map").moveCamera(CameraUpdateFactory.newLatLng(new LatLng(33.60, 130.42)));
        Screen.settle(0);
        // Tapping the pin's info window confirms the centre as the new position and finishes the
        // picker.
        tapInfoWindow(picker);
        assertTrue(picker.isFinishing());
        close(picker);
        // The picker's result is handed back to the settings, as the system would deliver it to
        // the activity that started the picker.
        shadowOf(s).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(Screen.waitFor(() -> Math.abs(mySite(me).optDouble("lat") - 33.60) < 1e-6, 10_000));
        assertEquals(130.42, mySite(me).getDouble("lng"), 1e-6);

        s.findViewById(R.id.image_my_icon).performClick();
        Intent gallery = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Stands in for the gallery's answer with a content Uri; the settings then ask a crop
        // activity to write to an "output" Uri.
        shadowOf(s).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(s).getNextStartedActivity();
        File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        cropped.getParentFile().mkdirs();
        // No crop activity runs here, so the test writes a PNG to the requested output file itself
        // before it reports RESULT_OK.
        Files.write(cropped.toPath(), Device.png(32));
        shadowOf(s).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The icon counts as uploaded once the server's thumbnail URL contains "/img/".
        assertTrue(Screen.waitFor(() -> mySite(me).optString("thmUrl").contains("/img/"), 10_000));

        Screen.clickPreference(s, R.string.pref_key_websitemap_help);
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString()
                .endsWith(s.getString(R.string.websitemap_web_help_url)));

        // Remove asks for confirmation. Once confirmed, the server holds no site and the settings
        // finish, then restart with the register preference back and the title preference gone.
        s.findViewById(R.id.btn_websitemap_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.waitFor(s::isFinishing, 10_000));
        assertEquals(0, me.v2("GET", "WebSiteMap2/setting").getJSONArray("data").length());
        WebsiteMapSettingsActivity again = loaded(follow(s));
        assertNotNull(Screen.pref(again, R.string.pref_key_websitemap_register));
        assertNull(Screen.pref(again, R.string.pref_key_websitemap_title));
    }

    /**
     * Registers the blog widget from the settings tab and changes its URL, comment setting and
     * zoom. It then copies and shares the tag, opens help, suspends the widget, and deletes it.
     */
    @Test
    public void theBlogWidgetIsRegisteredChangedZoomedSharedAndDeleted() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        // Navigation item 3 is the settings tab, whose fragment is tagged "settings".
        main.getSupportActionBar().setSelectedNavigationItem(3);
        Screen.settle(0);
        ListView rows = (ListView) main.getSupportFragmentManager().findFragmentByTag("settings").getView()
                .findViewById(android.R.id.list);
        // Rows are matched by their label, so the test does not depend on where the blog widget
        // row sits; any matching row gets clicked.
        for (int i = 0; i < rows.getCount(); i++) {
            if (main.getString(R.string.blogparts_setting).equals(rows.getItemAtPosition(i))) {
                rows.performItemClick(null, i, i);
            }
        }
        BlogpartsSettingsActivity b = partsLoaded(follow(main));
        // No tag preference is shown before the widget is registered.
        assertNull(Screen.pref(b, R.string.pref_key_blogparts_tag));
        Device me = Device.me();

        // Entering the first URL registers the widget; the settings then finish and are restarted
        // by follow.
        Screen.editText(b, R.string.pref_key_blogparts_url, "http://alice.example/blog");
        assertTrue(Screen.waitFor(b::isFinishing, 10_000));
        BlogpartsSettingsActivity p = partsLoaded(follow(b));
        String tag = parts(me).getString("tag");
        assertEquals(tag, Screen.pref(p, R.string.pref_key_blogparts_tag).getTitle().toString());
        String widget = tag.replaceAll("^.*src=\"([^\"]*)\".*$", "$1");
        // The widget's page must mention Alice while the widget is active.
        assertTrue(Device.page(widget, null), Device.page(widget, null).contains("Alice"));

        Screen.editText(p, R.string.pref_key_blogparts_url, "http://alice.example/diary");
        assertTrue(Screen.waitFor(() -> "http://alice.example/diary".equals(parts(me).optString("siteUrl")), 10_000));
        Screen.clickPreference(p, R.string.pref_key_blogparts_comment);
        // Clicking the comment preference sets showStatus to 0 on the server.
        assertTrue(Screen.waitFor(() -> parts(me).optInt("showStatus") == 0, 10_000));

        Screen.clickPreference(p, R.string.pref_key_blogparts_zoom_level);
        Intent zoom = shadowOf(p).getNextStartedActivity();
        // The zoom preference starts the area map; zooming to 15 and pressing the decide button
        // sets the result that the next lines deliver back.
        BlogpartsLocationMapActivity area = start(zoom);
        Screen.settle(0);
        ((SupportMapFragment) area.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
                .moveCamera(CameraUpdateFactory.zoomTo(15));
        Screen.settle(0);
        area.findViewById(R.id.decide_zoom_level).performClick();
        close(area);
        shadowOf(p).receiveResult(zoom, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        assertTrue(Screen.waitFor(() -> parts(me).optInt("zoom") == 15, 10_000));
        assertTrue(Screen.waitFor(() -> Screen.text(p).contains(p.getString(R.string.blogparts_area_zoom_level) + "15"),
                10_000));

        // The tag dialog's item 0 copies the tag to the clipboard; item 1 shares it.
        Screen.clickPreference(p, R.string.pref_key_blogparts_tag);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(tag, ((ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        Screen.clickPreference(p, R.string.pref_key_blogparts_tag);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The share starts a chooser whose EXTRA_INTENT is the actual share intent, which carries
        // the tag as its text.
        Intent mail = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(tag, mail.getStringExtra(Intent.EXTRA_TEXT));
        Screen.clickPreference(p, R.string.pref_key_blogparts_help);
        assertTrue(shadowOf(p).getNextStartedActivity().getDataString()
                .endsWith(p.getString(R.string.blogparts_web_help_url)));

        Screen.clickPreference(p, R.string.pref_key_blogparts_suspend);
        assertTrue(Screen.waitFor(() -> parts(me).optInt("disabled") == 1, 10_000));
        // A suspended widget's page no longer mentions Alice.
        assertFalse(Device.page(widget, null).contains("Alice"));

        p.findViewById(R.id.btn_blogparts_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.waitFor(p::isFinishing, 10_000));
        assertEquals(0, me.v2("GET", "BlogParts2/setting").getJSONArray("data").length());
        // After removal, the reloaded settings offer no tag again.
        assertNull(Screen.pref(partsLoaded(follow(p)), R.string.pref_key_blogparts_tag));
    }

    /**
     * Creates a bare database stamped version 6, then uses it through TalkDatabase at version 7.
     * Storing and reading a website there only works if the upgrade from 6 added the website
     * table.
     */
    @Test
    public void anUpgradedTalkDatabaseGainsTheWebsiteTable() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old_talk.db"), null);
        old.setVersion(6);
        old.close();
        TalkDatabase db = new TalkDatabase(context, "old_talk.db", null, 7);
        WebsiteOnMap site = new WebsiteOnMap();
        site.setParams(7, 1, "http://a.example/", "", "A", 35.0, 139.0, true, 0);
        db.insertOrUpdateWebsite(site);
        // The site is found by the id 7 it was given to setParams, passed here as the string "7".
        assertEquals("A", db.getWebsiteById("7").getTitle());
    }

    // ------------------------------------------------------------------ helpers

    /** The activities this test started, to close them as the system does once they finish. */
    private static final Map<Activity, ActivityController<? extends Activity>> STARTED = new HashMap<>();

    /**
     * Only forgets the controllers; activities still open at the end of a test are not destroyed
     * here.
     */
    @After
    public void closeAll() {
        STARTED.clear();
    }

    /** Starts the activity of the intent, as the system would (create, start, resume). */
    static <T extends Activity> T start(Intent intent) {
        // The controller is kept so that close can later drive this activity through pause, stop
        // and destroy.
        ActivityController<T> c = Screen.start(intent);
        STARTED.put(c.get(), c);
        return c.get();
    }

    /** Starts the activity that {@code from} started last; a finishing {@code from} is closed first. */
    static <T extends Activity> T follow(Activity from) {
        // The next intent is read before from is closed.
        Intent next = Screen.started(from);
        // An activity that is not finishing stays open and in STARTED, like the screen below the
        // new one on a back stack.
        if (from.isFinishing()) {
            close(from);
        }
        return start(next);
    }

    /** Closes a finished activity: pause, stop, destroy. */
    static void close(Activity finished) {
        // Removing the controller makes a second close of the same activity do nothing, and an
        // activity not started through start is ignored.
        ActivityController<? extends Activity> c = STARTED.remove(finished);
        if (c != null) {
            c.pause().stop().destroy();
        }
    }

    /** The map tab's switch to websites; returns once the switch has gone to the server. */
    static void websites(BaseContentActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_map_type);
        // Gives the request for the map type 300 ms to go out.
        Screen.settle(300);
    }

    /** The map tab, websites, then "My website on the map"; the settings after their first load. */
    static WebsiteMapSettingsActivity openWebsiteSettings(BaseContentActivity main) {
        MapJobsTest.openMap(main);
        websites(main);
        shadowOf(main).clickMenuItem(R.id.menu_websitemap_setting);
        // The settings are started from main and returned only after their first load.
        return loaded(follow(main));
    }

    /** Waits for the settings' first load and closes the first-time tutorial. */
    static WebsiteMapSettingsActivity loaded(WebsiteMapSettingsActivity s) {
        // Loading is over when the help preference exists and the progress layout is hidden; this
        // waits up to 15 s.
        assertTrue(Screen.waitFor(() -> Screen.pref(s, R.string.pref_key_websitemap_help) != null
                && !s.findViewById(R.id.progress_layout).isShown(), 15_000));
        closeTutorial(R.string.websitemap_web_help_url);
        return s;
    }

    /** The settings after the wizard's result: they restart and load the registered site. */
    static WebsiteMapSettingsActivity reopened(WebsiteMapSettingsActivity settings, Activity wizard) {
        close(wizard);
        // The wizard was started by its own intent, so that intent serves as the request that the
        // settings receive the result for. Closing the wizard first matches a system that destroys
        // it before the caller resumes.
        shadowOf(settings).receiveResult(wizard.getIntent(), shadowOf(wizard).getResultCode(), null);
        // The settings finish on that result, and follow then starts their restart.
        assertTrue(settings.isFinishing());
        return loaded(follow(settings));
    }

    /** Registers a site through the wizard (first category, default URL); returns the reopened settings. */
    static WebsiteMapSettingsActivity register(WebsiteMapSettingsActivity settings, double lat, double lng,
            String title) {
        // Unlike the wizard test, no spinner position is chosen here, so the site keeps the
        // category preselected on that page.
        WebsiteMapWizardActivity wizard = startWizard(settings);
        map(wizard, "Map").moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        Screen.settle(0);
        next(wizard, "WebsiteTitle");
        field(wizard).setText(title);
        next(wizard, "URL");
        field(wizard).setText("http://cafe.example/");
        next(wizard, "Category");
        wizard.findViewById(R.id.btn_next).performClick();
        assertTrue(Screen.waitFor(wizard::isFinishing, 10_000));
        return reopened(settings, wizard);
    }

    /** The account's first site as the server holds it, or an empty object. */
    static JSONObject mySite(Device me) {
        // Delegates to Device.firstEntry on the WebSiteMap2/setting list.
        return me.firstEntry("WebSiteMap2/setting");
    }

    /** The account's blog widget as the server holds it, or an empty object. */
    static JSONObject parts(Device me) {
        return me.firstEntry("BlogParts2/setting");
    }

    /** The blog widget settings after their first load, with the first-time tutorial closed. */
    static BlogpartsSettingsActivity partsLoaded(BlogpartsSettingsActivity b) {
        assertTrue(Screen.waitFor(() -> Screen.pref(b, R.string.pref_key_blogparts_help) != null
                && !b.findViewById(R.id.progress_layout).isShown(), 15_000));
        closeTutorial(R.string.blogparts_web_help_url);
        return b;
    }

    /** The first-time tutorial, if shown, has the help page loaded; OK closes it for good. */
    static void closeTutorial(int helpPath) {
        // The latest dialog may be an older one that is already closed, so only a showing dialog
        // is treated as the tutorial.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        if (tutorial != null && tutorial.isShowing()) {
            WebView web = Screen.find(tutorial.getWindow().getDecorView(), WebView.class);
            // helpPath is a string resource id; the tutorial's WebView must have loaded a URL
            // ending in that string.
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(tutorial.getContext().getString(helpPath)));
            Screen.positive(tutorial);
        }
    }

    /** A tap on the info window over the marker at the centre of the map (the picker's pin). */
    static void tapInfoWindow(android.support.v4.app.FragmentActivity activity) {
        View view = activity.getSupportFragmentManager().findFragmentByTag("Map").getView();
        // An unmeasured view reports width 0, so the screen size is used instead and halved for
        // the centre.
        float x = (view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels) / 2f;
        // The info window sits above the pin, so the tap goes 50 dp above the centre: on an
        // 800-pixel-high view at density 1.5, y is 400 - 75 = 325.
        float y = (view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels) / 2f
                - 50 * view.getResources().getDisplayMetrics().density;
        Screen.tap(view, x, y);
        Screen.settle(0);
    }

    /** Register on the settings: the wizard opens at its map step. */
    static WebsiteMapWizardActivity startWizard(WebsiteMapSettingsActivity settings) {
        Screen.clickPreference(settings, R.string.pref_key_websitemap_register);
        WebsiteMapWizardActivity wizard = follow(settings);
        // Lets the wizard's first page, the map step, settle before the caller moves its camera.
        Screen.settle(0);
        return wizard;
    }

    /**
     * Returns the GoogleMap of the SupportMapFragment that the activity holds under the given tag.
     */
    static GoogleMap map(android.support.v4.app.FragmentActivity activity, String tag) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getMap();
    }

    /** Next on the wizard; waits for the page with the tag. */
    static void next(WebsiteMapWizardActivity wizard, String tag) {
        wizard.findViewById(R.id.btn_next).performClick();
        // The page must exist, carry the tag, and have its view created, so that field can find
        // its EditText right away.
        assertTrue("wizard not on " + tag, Screen.waitFor(() -> Journey.page(wizard) != null
                && tag.equals(Journey.page(wizard).getTag()) && Journey.page(wizard).getView() != null, 10_000));
    }

    /**
     * The title page and the URL page both put their input under field_name, so this returns
     * whichever page is current.
     */
    static EditText field(WebsiteMapWizardActivity wizard) {
        return (EditText) Journey.page(wizard).getView().findViewById(R.id.field_name);
    }
}
