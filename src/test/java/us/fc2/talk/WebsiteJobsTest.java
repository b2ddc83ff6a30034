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
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        WebsiteDetailActivity detail = Screen.follow(shops);
        assertTrue(Screen.text(detail), Screen.waitFor(() -> Screen.text(detail).contains("Bob\n"), 10_000));
        String shown = Screen.text(detail);
        assertTrue(shown, shown.contains("Bob's Shop") && shown.contains("Shop\n")
                && shown.contains("http://shop.example/"));
        assertTrue(detail.findViewById(R.id.text_website_last_update).isShown());
        detail.findViewById(R.id.btn_go_to_website).performClick();
        assertEquals("http://shop.example/", shadowOf(detail).getNextStartedActivity().getDataString());

        detail.findViewById(R.id.btn_friend_request).performClick();
        assertTrue(Screen.waitFor(() -> detail.getString(R.string.info_send_succeed_friend_request)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertEquals(Fc2Talk.account.getUserId(),
                bob.v1("TalkFriend/requestedlist").getJSONArray("data").getJSONObject(0).getString("user_id"));

        shadowOf(detail).clickMenuItem(R.id.menu_irrelevance_website);
        Activity form = Screen.follow(detail);
        assertFalse("the report form found no site or owner", form.isFinishing());
        form.findViewById(R.id.btn_send).performClick();
        assertTrue(Screen.waitFor(form::isFinishing, 10_000));
        assertEquals(form.getString(R.string.send_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j34_theWizardRegistersMySiteWhereOthersThenFindIt() throws Exception {
        Journey.signUp("Alice");
        WebsiteMapWizardActivity wizard = startWizard(openWebsiteSettings());
        map(wizard, "Map").moveCamera(com.google.android.gms.maps.CameraUpdateFactory
                .newLatLng(new com.google.android.gms.maps.model.LatLng(35.70, 139.71)));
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
        ((android.widget.Spinner) Journey.page(wizard).getView().findViewById(R.id.spinner_category)).setSelection(2);
        wizard.findViewById(R.id.btn_next).performClick();
        assertTrue(Screen.waitFor(wizard::isFinishing, 10_000));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        JSONObject site = Device.me().v2("GET", "WebSiteMap2/setting").getJSONArray("data").getJSONObject(0);
        assertEquals("Alice's Cafe", site.getString("title"));
        assertEquals("http://cafe.example/", site.getString("siteUrl"));
        assertEquals(3, site.getInt("wscId"));
        assertEquals(35.70, site.getDouble("lat"), 1e-6);
        assertEquals(139.71, site.getDouble("lng"), 1e-6);

        JSONArray around = Device.signUp("Bob").v2("GET", "WebSiteMap2/geocluster", "lat", "35.70", "lng", "139.71",
                "latSpan", "0.1", "lngSpan", "0.1", "width", "480", "height", "800", "markerSize", "48", "cluster", "0")
                .getJSONArray("data");
        assertEquals("Alice's Cafe", around.getJSONObject(0).getString("title"));
        assertEquals("Alice", around.getJSONObject(0).getString("uName"));
    }

    // ------------------------------------------------------------------ helpers

    /** The website map settings, started by the intent its code reads (none), after its first load. */
    static WebsiteMapSettingsActivity openWebsiteSettings() {
        WebsiteMapSettingsActivity s = Robolectric.buildActivity(WebsiteMapSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebsiteMapSettingsActivity.class)).setup().get();
        return loaded(s);
    }

    /** Waits for the settings' first load and closes the first-time tutorial. */
    static WebsiteMapSettingsActivity loaded(WebsiteMapSettingsActivity s) {
        assertTrue(Screen.waitFor(() -> pref(s, R.string.pref_key_websitemap_help) != null
                && !s.findViewById(R.id.progress_layout).isShown(), 15_000));
        Dialog tutorial = ShadowDialog.getLatestDialog();
        if (tutorial != null && tutorial.isShowing()) {
            ((AlertDialog) tutorial).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screen.settle(0);
        }
        return s;
    }

    /** Register on the settings: the wizard opens at its map step. */
    static WebsiteMapWizardActivity startWizard(WebsiteMapSettingsActivity settings) {
        clickPref(settings, R.string.pref_key_websitemap_register);
        WebsiteMapWizardActivity wizard = Screen.follow(settings);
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
        return Robolectric.buildActivity(FindWebsitesActivity.class, intent).setup().get();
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
            return http(method, action, withIds(params), signed(temp ? "talk_tuuid" : "talk_uuid", uuid, "talk_api", "2"));
        }

        JSONObject v1(String action, String... params) throws Exception {
            return http("POST", action, withIds(params), signed());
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
