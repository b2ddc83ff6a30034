package us.fc2.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.fc2.talk.fragments.UserDataDialogFragment;
import us.fc2.talk.fragments.UserMapFragment2;

/** The people map, location settings, background upload and privacy (J27-J32), from where the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    @Test
    public void j27_mapShowsTheUsersAroundAndATapOpensTheUserCard() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("policy " + Fc2Talk.account.getMapPrivacyPolicy() + " auto " + Fc2Talk.account.getGpsAuto());
        Device bob = Device.signUp("Bob", "MALE").at(10.001, 20.001, "all");
        UserMapFragment2 map = openMap(main);
        GoogleMap g = ((SupportMapFragment) map).getMap();
        g.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10.0, 20.0), 15f));
        assertTrue(Screen.waitFor(() -> Fc2Talk.talk.getContactByUserId(bob.id) != null, 10_000));
        Screen.settle(200);
        tap(map, new LatLng(10.001, 20.001));
        Screen.settle(200);
        Fragment card = main.getSupportFragmentManager().findFragmentByTag("user");
        assertTrue(String.valueOf(card), card instanceof UserDataDialogFragment);
    }

    static UserMapFragment2 openMap(BaseContentActivity main) {
        main.getSupportActionBar().setSelectedNavigationItem(2);
        Screen.settle(100);
        return (UserMapFragment2) main.getSupportFragmentManager().findFragmentByTag("map");
    }

    /** A finger tap on the map view just above the point (where a marker's pin is). */
    static void tap(SupportMapFragment fragment, LatLng at) {
        android.graphics.Point p = fragment.getMap().getProjection().toScreenLocation(at);
        View view = fragment.getView();
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** An account on another device, made and used through the stand-in server's HTTP API. */
    static final class Device {
        final String id, uuid, secret;
        private final boolean temp;

        Device(String id, String uuid, String secret, boolean temp) {
            this.id = id;
            this.uuid = uuid;
            this.secret = secret;
            this.temp = temp;
        }

        /** The app's own account, as the server sees it. */
        static Device me() {
            return new Device(Fc2Talk.account.getUserId(), Fc2Talk.account.getUuid(),
                    Fc2Talk.account.getSecretToken(), false);
        }

        /** A new account with a complete profile, made the way the app's sign-up makes one. */
        static Device signUp(String name, String gender) throws Exception {
            JSONObject t = http("POST", "UserTemp2/register", new String[0], new String[0]);
            Device temp = new Device(t.getString("tId"), t.getString("tUuid"), t.getString("secretTkn"), true);
            temp.v2("PUT", "UserTemp2/myprofile", "uName", name, "gen", gender, "bDay", "1990-05-15");
            JSONObject p = temp.v2("PUT", "UserTemp2/register");
            return new Device(p.getString("uId"), p.getString("uUuid"), p.getString("secretTkn"), false);
        }

        /** Publishes (lat, lng) as this device's position under the map policy. */
        Device at(double lat, double lng, String policy) throws Exception {
            v2("PUT", "User2/geosetting", "mapPolicy", policy);
            v1("Geo/currentpos", "latTrue", "" + lat, "lngTrue", "" + lng, "latitude", "" + lat, "longitude", "" + lng);
            return this;
        }

        /** Makes this device and other friends (a request each way). */
        Device friendOf(Device other) throws Exception {
            v1("TalkFriend/frinedrequest", "addid", other.id);
            other.v1("TalkFriend/frinedrequest", "addid", id);
            return this;
        }

        JSONObject v2(String method, String action, String... params) throws Exception {
            return http(method, action, basic(params), signed(temp ? "talk_tuuid" : "talk_uuid", uuid, "talk_api", "2"));
        }

        JSONObject v1(String action, String... params) throws Exception {
            return http("POST", action, basic(params), signed());
        }

        private String[] basic(String[] params) {
            String[] p = java.util.Arrays.copyOf(params, params.length + 4);
            p[params.length] = "myid";
            p[params.length + 1] = id;
            p[params.length + 2] = "tid";
            p[params.length + 3] = uuid;
            return p;
        }

        private String[] signed(String... headers) throws Exception {
            String ts = "2015-01-01T00:00:00", no = UUID.randomUUID().toString();
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest((ts + "YOUR_TALK_SIGN_KEY" + secret + no).getBytes(StandardCharsets.UTF_8))) {
                sign.append(String.format("%02x", b));
            }
            String[] h = java.util.Arrays.copyOf(headers, headers.length + 6);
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
            HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication()
                    .getString(R.string.server_api) + "/talkapi/index.php?r=" + action + (body ? "" : form))
                    .openConnection();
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
