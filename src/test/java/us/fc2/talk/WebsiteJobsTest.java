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
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.fc2.talk.data.TalkDatabase;
import us.fc2.talk.data.WebsiteOnMap;

/** The website map and the blog widget (J33-J36), each from where the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteJobsTest {

    @Test
    public void j33_theAreaListShowsTheClustersSitesAndOneOpensWithItsOwner() throws Exception {
        Journey.signUp("Alice");
        Device bob = Device.signUp("Bob");
        Device carol = Device.signUp("Carol");
        bob.v2("POST", "WebSiteMap2/setting", "lat", "35.6900", "lng", "139.7000", "title", "Bob's Shop",
                "siteUrl", "http://shop.example/", "wscId", "2");
        carol.v2("POST", "WebSiteMap2/setting", "lat", "35.6902", "lng", "139.7002", "title", "Carol's Blog",
                "siteUrl", "http://blog.example/", "wscId", "1");
        String bobSite = bob.v2("GET", "WebSiteMap2/setting").getJSONArray("data").getJSONObject(0).getString("wsId");
        bob.thumbnail(bobSite, png());
        // the map's website layer: both sites fall into one cluster of the shown area
        JSONObject cluster = bob.v2("GET", "WebSiteMap2/geocluster", "lat", "35.69", "lng", "139.70",
                "latSpan", "0.1", "lngSpan", "0.1", "width", "480", "height", "800", "markerSize", "48", "cluster", "0")
                .getJSONArray("data").getJSONObject(0);
        assertEquals(2, cluster.getInt("num"));
        openWebsiteSettings(); // the one screen of the app that loads the category master

        FindWebsitesActivity all = openArea(cluster.getString("hexkey"), -1);
        assertTrue(Screen.text(all), Screen.waitFor(() -> Screen.text(all).contains("Carol's Blog")
                && Screen.text(all).contains("Bob's Shop"), 10_000));
        FindWebsitesActivity shops = openArea(cluster.getString("hexkey"), 2);
        assertTrue(Screen.waitFor(() -> Screen.text(shops).contains("Bob's Shop"), 10_000));
        assertFalse(Screen.text(shops).contains("Carol's Blog"));

        ListView rows = (ListView) shops.findViewById(android.R.id.list);
        rows.performItemClick(null, 0, 0);
        WebsiteDetailActivity detail = follow(shops);
        assertTrue(Screen.text(detail), Screen.waitFor(() -> Screen.text(detail).contains("Bob\n"), 10_000));
        String shown = Screen.text(detail);
        assertTrue(shown, shown.contains("Bob's Shop") && shown.contains("Shop\n")
                && shown.contains("http://shop.example/"));
        assertTrue(detail.findViewById(R.id.text_website_last_update).isShown());
        detail.findViewById(R.id.image_website_thumbnail).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(bob.v2("GET", "WebSiteMap2/setting").getJSONArray("data").getJSONObject(0).getString("thmUrl"),
                viewer.getDataString());
        detail.findViewById(R.id.btn_go_to_website).performClick();
        assertEquals("http://shop.example/", shadowOf(detail).getNextStartedActivity().getDataString());

        detail.findViewById(R.id.btn_friend_request).performClick();
        assertTrue(Screen.waitFor(() -> detail.getString(R.string.info_send_succeed_friend_request)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertEquals(Fc2Talk.account.getUserId(),
                bob.v1("TalkFriend/requestedlist").getJSONArray("data").getJSONObject(0).getString("user_id"));

        shadowOf(detail).clickMenuItem(R.id.menu_irrelevance_website);
        Activity form = follow(detail);
        assertFalse("the report form found no site or owner", form.isFinishing());
        form.findViewById(R.id.btn_send).performClick();
        assertTrue(Screen.waitFor(form::isFinishing, 10_000));
        assertEquals(form.getString(R.string.send_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j34_theWizardRegistersMySiteWhereOthersThenFindIt() throws Exception {
        Journey.signUp("Alice");
        WebsiteMapSettingsActivity settings = openWebsiteSettings();
        WebsiteMapWizardActivity wizard = startWizard(settings);
        map(wizard, "Map").moveCamera(CameraUpdateFactory.newLatLng(new LatLng(34.70, 135.50)));
        Screen.settle(0);
        next(wizard, "WebsiteTitle");
        next(wizard, "WebsiteTitle"); // an empty title is refused
        assertNotNull(field(wizard).getError());
        field(wizard).setText("Alice's Cafe");
        next(wizard, "URL");
        field(wizard).setText("cafe.example");
        next(wizard, "URL"); // not a URL
        assertNotNull(field(wizard).getError());
        field(wizard).setText("http://cafe.example/");
        next(wizard, "Category");
        ((Spinner) Journey.page(wizard).getView().findViewById(R.id.spinner_category)).setSelection(2);
        wizard.findViewById(R.id.btn_next).performClick();
        assertTrue(Screen.waitFor(wizard::isFinishing, 10_000));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        JSONObject site = Device.me().v2("GET", "WebSiteMap2/setting").getJSONArray("data").getJSONObject(0);
        assertEquals("Alice's Cafe", site.getString("title"));
        assertEquals("http://cafe.example/", site.getString("siteUrl"));
        assertEquals(3, site.getInt("wscId"));
        assertEquals(34.70, site.getDouble("lat"), 1e-6);
        assertEquals(135.50, site.getDouble("lng"), 1e-6);
        WebsiteMapSettingsActivity mine = reopened(settings, wizard);
        String shown = Screen.text(mine);
        assertTrue(shown, shown.contains("Alice's Cafe") && shown.contains("http://cafe.example/")
                && shown.contains("34.700000, 135.500000"));
        assertEquals("Restaurant", pref(mine, R.string.pref_key_websitemap_category).getSummary());
        assertNull(pref(mine, R.string.pref_key_websitemap_register));

        JSONArray around = Device.signUp("Bob").v2("GET", "WebSiteMap2/geocluster", "lat", "34.70", "lng", "135.50",
                "latSpan", "0.1", "lngSpan", "0.1", "width", "480", "height", "800", "markerSize", "48", "cluster", "0")
                .getJSONArray("data");
        assertEquals("Alice's Cafe", around.getJSONObject(0).getString("title"));
        assertEquals("Alice", around.getJSONObject(0).getString("uName"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void j35_mySiteIsEditedMovedGivenAnIconAndDeleted() throws Exception {
        Journey.signUp("Alice");
        WebsiteMapSettingsActivity s = register(openWebsiteSettings(), 33.59, 130.40, "Alice's Cafe");
        Device me = Device.me();
        String wsId = mySite(me).getString("wsId");

        editText(s, R.string.pref_key_websitemap_title, "Alice's Bistro");
        assertTrue(Screen.waitFor(() -> "Alice's Bistro".equals(mySite(me).optString("title")), 10_000));
        editText(s, R.string.pref_key_websitemap_url, "http://bistro.example/");
        assertTrue(Screen.waitFor(() -> "http://bistro.example/".equals(mySite(me).optString("siteUrl")), 10_000));
        clickPref(s, R.string.pref_key_websitemap_suspend);
        assertTrue(Screen.waitFor(() -> mySite(me).optInt("disabled") == 1, 10_000));
        clickPref(s, R.string.pref_key_websitemap_category);
        ((AlertDialog) ((DialogPreference) pref(s, R.string.pref_key_websitemap_category)).getDialog())
                .getListView().performItemClick(null, 3, 3);
        assertTrue(Screen.waitFor(() -> mySite(me).optInt("wscId") == 4, 10_000));
        assertTrue(Screen.waitFor(() -> "Hobby".equals(pref(s, R.string.pref_key_websitemap_category).getSummary()),
                10_000));

        clickPref(s, R.string.pref_key_websitemap_latitude);
        Intent pick = shadowOf(s).getNextStartedActivity();
        assertEquals(wsId, pick.getStringExtra("ID"));
        WebsiteMapLocationMapActivity picker = start(pick);
        Screen.settle(0);
        assertEquals(33.59, map(picker, "Map").getCameraPosition().target.latitude, 1e-6);
        map(picker, "Map").moveCamera(CameraUpdateFactory.newLatLng(new LatLng(33.60, 130.42)));
        Screen.settle(0);
        tapInfoWindow(picker);
        assertTrue(picker.isFinishing());
        close(picker);
        shadowOf(s).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(Screen.waitFor(() -> Math.abs(mySite(me).optDouble("lat") - 33.60) < 1e-6, 10_000));
        assertEquals(130.42, mySite(me).getDouble("lng"), 1e-6);

        s.findViewById(R.id.image_my_icon).performClick();
        Intent gallery = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(s).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(s).getNextStartedActivity();
        File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        cropped.getParentFile().mkdirs();
        Files.write(cropped.toPath(), png());
        shadowOf(s).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(Screen.waitFor(() -> mySite(me).optString("thmUrl").contains("/img/"), 10_000));

        clickPref(s, R.string.pref_key_websitemap_help);
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString()
                .endsWith(s.getString(R.string.websitemap_web_help_url)));

        s.findViewById(R.id.btn_websitemap_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.waitFor(s::isFinishing, 10_000));
        assertEquals(0, me.v2("GET", "WebSiteMap2/setting").getJSONArray("data").length());
        WebsiteMapSettingsActivity again = loaded(follow(s));
        assertNotNull(pref(again, R.string.pref_key_websitemap_register));
        assertNull(pref(again, R.string.pref_key_websitemap_title));
    }

    @Test
    public void j36_theBlogWidgetIsRegisteredChangedZoomedSharedAndDeleted() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        main.getSupportActionBar().setSelectedNavigationItem(3);
        Screen.settle(0);
        ListView rows = (ListView) main.getSupportFragmentManager().findFragmentByTag("settings").getView()
                .findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (main.getString(R.string.blogparts_setting).equals(rows.getItemAtPosition(i))) {
                rows.performItemClick(null, i, i);
            }
        }
        BlogpartsSettingsActivity b = partsLoaded(follow(main));
        assertNull(pref(b, R.string.pref_key_blogparts_tag));
        Device me = Device.me();

        editText(b, R.string.pref_key_blogparts_url, "http://alice.example/blog");
        assertTrue(Screen.waitFor(b::isFinishing, 10_000));
        BlogpartsSettingsActivity p = partsLoaded(follow(b));
        String tag = parts(me).getString("tag");
        assertEquals(tag, pref(p, R.string.pref_key_blogparts_tag).getTitle().toString());
        String widget = tag.replaceAll("^.*src=\"([^\"]*)\".*$", "$1");
        assertTrue(page(widget), page(widget).contains("Alice"));

        editText(p, R.string.pref_key_blogparts_url, "http://alice.example/diary");
        assertTrue(Screen.waitFor(() -> "http://alice.example/diary".equals(parts(me).optString("siteUrl")), 10_000));
        clickPref(p, R.string.pref_key_blogparts_comment);
        assertTrue(Screen.waitFor(() -> parts(me).optInt("showStatus") == 0, 10_000));

        clickPref(p, R.string.pref_key_blogparts_zoom_level);
        Intent zoom = shadowOf(p).getNextStartedActivity();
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

        clickPref(p, R.string.pref_key_blogparts_tag);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(tag, ((ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        clickPref(p, R.string.pref_key_blogparts_tag);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent mail = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(tag, mail.getStringExtra(Intent.EXTRA_TEXT));
        clickPref(p, R.string.pref_key_blogparts_help);
        assertTrue(shadowOf(p).getNextStartedActivity().getDataString()
                .endsWith(p.getString(R.string.blogparts_web_help_url)));

        clickPref(p, R.string.pref_key_blogparts_suspend);
        assertTrue(Screen.waitFor(() -> parts(me).optInt("disabled") == 1, 10_000));
        assertFalse(page(widget).contains("Alice"));

        p.findViewById(R.id.btn_blogparts_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.waitFor(p::isFinishing, 10_000));
        assertEquals(0, me.v2("GET", "BlogParts2/setting").getJSONArray("data").length());
        assertNull(pref(partsLoaded(follow(p)), R.string.pref_key_blogparts_tag));
    }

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
        assertEquals("A", db.getWebsiteById("7").getTitle());
    }

    // ------------------------------------------------------------------ helpers

    /** The activities this test started, to close them as the system does once they finish. */
    private static final Map<Activity, ActivityController<? extends Activity>> STARTED = new HashMap<>();

    @After
    public void closeAll() {
        STARTED.clear();
    }

    /** Starts the activity of the intent, as the system would (create, start, resume). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            ActivityController<T> c = Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            STARTED.put(c.get(), c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that {@code from} started last; a finishing {@code from} is closed first. */
    static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started by " + from, next);
        if (from.isFinishing()) {
            close(from);
        }
        return start(next);
    }

    /** Closes a finished activity: pause, stop, destroy. */
    static void close(Activity finished) {
        ActivityController<? extends Activity> c = STARTED.remove(finished);
        if (c != null) {
            c.pause().stop().destroy();
        }
    }

    /** The website map settings, started by the intent its code reads (none), after its first load. */
    static WebsiteMapSettingsActivity openWebsiteSettings() {
        return loaded(start(new Intent(RuntimeEnvironment.getApplication(), WebsiteMapSettingsActivity.class)));
    }

    /** Waits for the settings' first load and closes the first-time tutorial. */
    static WebsiteMapSettingsActivity loaded(WebsiteMapSettingsActivity s) {
        assertTrue(Screen.waitFor(() -> pref(s, R.string.pref_key_websitemap_help) != null
                && !s.findViewById(R.id.progress_layout).isShown(), 15_000));
        closeTutorial(R.string.websitemap_web_help_url);
        return s;
    }

    /** The settings after the wizard's result: they restart and load the registered site. */
    static WebsiteMapSettingsActivity reopened(WebsiteMapSettingsActivity settings, Activity wizard) {
        close(wizard);
        shadowOf(settings).receiveResult(wizard.getIntent(), shadowOf(wizard).getResultCode(), null);
        assertTrue(settings.isFinishing());
        return loaded(follow(settings));
    }

    /** Registers a site through the wizard (first category, default URL); returns the reopened settings. */
    static WebsiteMapSettingsActivity register(WebsiteMapSettingsActivity settings, double lat, double lng,
            String title) {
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
        try {
            JSONArray a = me.v2("GET", "WebSiteMap2/setting").getJSONArray("data");
            return a.length() == 0 ? new JSONObject() : a.getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The account's blog widget as the server holds it, or an empty object. */
    static JSONObject parts(Device me) {
        try {
            JSONArray a = me.v2("GET", "BlogParts2/setting").getJSONArray("data");
            return a.length() == 0 ? new JSONObject() : a.getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The blog widget settings after their first load, with the first-time tutorial closed. */
    static BlogpartsSettingsActivity partsLoaded(BlogpartsSettingsActivity b) {
        assertTrue(Screen.waitFor(() -> pref(b, R.string.pref_key_blogparts_help) != null
                && !b.findViewById(R.id.progress_layout).isShown(), 15_000));
        closeTutorial(R.string.blogparts_web_help_url);
        return b;
    }

    /** The first-time tutorial, if shown, has the help page loaded; OK closes it for good. */
    static void closeTutorial(int helpPath) {
        Dialog tutorial = ShadowDialog.getLatestDialog();
        if (tutorial != null && tutorial.isShowing()) {
            WebView web = find((ViewGroup) tutorial.getWindow().getDecorView(), WebView.class);
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(tutorial.getContext().getString(helpPath)));
            ((AlertDialog) tutorial).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screen.settle(0);
        }
    }

    static <V extends View> V find(ViewGroup group, Class<V> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            V found = type.isInstance(child) ? type.cast(child)
                    : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the text into the preference's editor dialog and presses OK. */
    static void editText(PreferenceActivity screen, int key, String text) {
        clickPref(screen, key);
        AlertDialog dialog = (AlertDialog) ((DialogPreference) pref(screen, key)).getDialog();
        ((EditText) dialog.findViewById(R.id.field_value)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle(0);
    }

    /** A tap on the info window over the marker at the centre of the map (the picker's pin). */
    static void tapInfoWindow(android.support.v4.app.FragmentActivity activity) {
        View view = activity.getSupportFragmentManager().findFragmentByTag("Map").getView();
        float x = (view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels) / 2f;
        float y = (view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels) / 2f
                - 50 * view.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screen.settle(0);
    }

    /** A small PNG, such as a crop app leaves in its output file. */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", out);
        return out.toByteArray();
    }

    /** GETs a page from the stand-in server, as a blog visitor's browser would. */
    static String page(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(bytes);
            }
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Register on the settings: the wizard opens at its map step. */
    static WebsiteMapWizardActivity startWizard(WebsiteMapSettingsActivity settings) {
        clickPref(settings, R.string.pref_key_websitemap_register);
        WebsiteMapWizardActivity wizard = follow(settings);
        Screen.settle(0);
        return wizard;
    }

    static GoogleMap map(android.support.v4.app.FragmentActivity activity, String tag) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getMap();
    }

    /** Next on the wizard; waits for the page with the tag. */
    static void next(WebsiteMapWizardActivity wizard, String tag) {
        wizard.findViewById(R.id.btn_next).performClick();
        assertTrue("wizard not on " + tag, Screen.waitFor(() -> Journey.page(wizard) != null
                && tag.equals(Journey.page(wizard).getTag()) && Journey.page(wizard).getView() != null, 10_000));
    }

    static EditText field(WebsiteMapWizardActivity wizard) {
        return (EditText) Journey.page(wizard).getView().findViewById(R.id.field_name);
    }

    /** The area list as the map's website layer starts it: the shown bounds and its cluster. */
    static FindWebsitesActivity openArea(String hexkey, int category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindWebsitesActivity.class)
                .putExtra("west", 139.65).putExtra("north", 35.74).putExtra("east", 139.75).putExtra("south", 35.64)
                .putExtra("cluster", new ArrayList<String>(Arrays.asList(hexkey)));
        if (category != -1) {
            intent.putExtra("category", category);
        }
        return start(intent);
    }

    @SuppressWarnings("deprecation")
    static Preference pref(PreferenceActivity screen, int key) {
        return screen.getPreferenceScreen() == null ? null : screen.findPreference(screen.getString(key));
    }

    /** Taps the preference's row in the screen's list. */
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
        throw new AssertionError("preference not listed: " + screen.getString(key));
    }

    /** An account on another device (or this account), using the stand-in server's HTTP API. */
    static final class Device {
        final String id, uuid, secret;
        private final boolean temp;

        private Device(String id, String uuid, String secret, boolean temp) {
            this.id = id;
            this.uuid = uuid;
            this.secret = secret;
            this.temp = temp;
        }

        /** A new account with a complete profile, the way the app's sign-up makes one. */
        static Device signUp(String name) throws Exception {
            JSONObject t = http("POST", "UserTemp2/register", new String[0], new String[0]);
            Device temp = new Device(t.getString("tId"), t.getString("tUuid"), t.getString("secretTkn"), true);
            temp.v2("PUT", "UserTemp2/myprofile", "uName", name, "gen", "MALE", "bDay", "1990-05-15");
            JSONObject p = temp.v2("PUT", "UserTemp2/register");
            return new Device(p.getString("uId"), p.getString("uUuid"), p.getString("secretTkn"), false);
        }

        /** The account signed in on this device, to read what the server holds for it. */
        static Device me() {
            return new Device(Fc2Talk.account.getUserId(), Fc2Talk.account.getUuid(),
                    Fc2Talk.account.getSecretToken(), false);
        }

        JSONObject v2(String method, String action, String... params) throws Exception {
            return http(method, action, withIds(params),
                    signed(temp ? "talk_tuuid" : "talk_uuid", uuid, "talk_api", "2"));
        }

        JSONObject v1(String action, String... params) throws Exception {
            return http("POST", action, withIds(params), signed());
        }

        /** PUT WebSiteMap2/setting with the site's new thumbnail as the multipart file "thm". */
        void thumbnail(String wsId, byte[] image) throws Exception {
            String b = "----" + UUID.randomUUID();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"wsId\"\r\n\r\n" + wsId + "\r\n--" + b
                    + "\r\nContent-Disposition: form-data; name=\"thm\"; filename=\"thm.png\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(image);
            body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
            String[] h = signed("talk_uuid", uuid, "talk_api", "2",
                    "Content-Type", "multipart/form-data; boundary=" + b);
            HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication()
                    .getString(R.string.server_api) + "/talkapi/index.php?r=WebSiteMap2/setting").openConnection();
            c.setRequestMethod("PUT");
            for (int i = 0; i < h.length; i += 2) {
                c.setRequestProperty(h[i], h[i + 1]);
            }
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toByteArray());
            }
            assertEquals(200, c.getResponseCode());
        }

        private String[] withIds(String[] params) {
            String[] p = Arrays.copyOf(params, params.length + 4);
            p[params.length] = "myid";
            p[params.length + 1] = id;
            p[params.length + 2] = "tid";
            p[params.length + 3] = uuid;
            return p;
        }

        private String[] signed(String... headers) throws Exception {
            String ts = "2015-01-01T00:00:00", no = UUID.randomUUID().toString().toUpperCase();
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((ts + "YOUR_TALK_SIGN_KEY" + secret + no).getBytes(StandardCharsets.UTF_8));
            StringBuilder sign = new StringBuilder();
            for (byte b : d) {
                sign.append(String.format("%02x", b));
            }
            String[] h = Arrays.copyOf(headers, headers.length + 6);
            System.arraycopy(new String[] {"talk_auth_timestamp", ts, "talk_no", no, "talk_sign", sign.toString()},
                    0, h, headers.length, 6);
            return h;
        }

        private static JSONObject http(String method, String action, String[] params, String[] headers)
                throws Exception {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            boolean body = method.equals("POST") || method.equals("PUT");
            String url = RuntimeEnvironment.getApplication().getString(R.string.server_api)
                    + "/talkapi/index.php?r=" + action + (body ? "" : form);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            for (int i = 0; i < headers.length; i += 2) {
                c.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (body) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.length() == 0 ? new byte[0] : form.substring(1).getBytes(StandardCharsets.UTF_8));
                }
            }
            assertEquals(action, 200, c.getResponseCode());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(bytes);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }
}
