package us.fc2.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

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

import us.fc2.talk.fragments.TalkRoomListFragment;

/** Talk rooms, groups, realtime and notifications (J17-J26), each from where the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class TalkJobsTest {

    @Test
    public void j17_roomListShowsTheOthersTalkAndRefreshesOnTheUpdateBroadcast() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device bob = Device.signUp("Bob");
        String gid = bob.v2("POST", "Room2/createsingle", "uId", Fc2Talk.account.getUserId(), "isMapTalk", "1")
                .getString("gId");
        bob.v2("POST", "Room2/talk", "gId", gid, "tweetDt", "hello alice");
        main.sendBroadcast(new Intent(main.getPackageName() + GCMIntentService.ACTION_UPDATE));
        assertTrue(Screen.text(main), Screen.waitFor(() -> Screen.text(main).contains("hello alice"), 10_000));
        System.out.println(Screen.text(main));
    }

    /** An account on another device, made and used through the stand-in server's HTTP API. */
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

        /** A v2 call with the basic bundle (myid, tid) and the signed talk_* headers. */
        JSONObject v2(String method, String action, String... params) throws Exception {
            String[] p = new String[params.length + 4];
            System.arraycopy(params, 0, p, 0, params.length);
            p[params.length] = "myid";
            p[params.length + 1] = id;
            p[params.length + 2] = "tid";
            p[params.length + 3] = uuid;
            return http(method, action, p, signed(temp ? "talk_tuuid" : "talk_uuid", uuid, "talk_api", "2"));
        }

        /** A v1 call: always POST, the caller named by myid and tid, only talk_sign as a header. */
        JSONObject v1(String action, String... params) throws Exception {
            String[] p = new String[params.length + 4];
            System.arraycopy(params, 0, p, 0, params.length);
            p[params.length] = "myid";
            p[params.length + 1] = id;
            p[params.length + 2] = "tid";
            p[params.length + 3] = uuid;
            return http("POST", action, p, signed());
        }

        private String[] signed(String... headers) throws Exception {
            String ts = "2015-01-01T00:00:00", no = UUID.randomUUID().toString().toUpperCase();
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((ts + "YOUR_TALK_SIGN_KEY" + secret + no).getBytes(StandardCharsets.UTF_8));
            StringBuilder sign = new StringBuilder();
            for (byte b : d) {
                sign.append(String.format("%02x", b));
            }
            String[] h = new String[headers.length + 6];
            System.arraycopy(headers, 0, h, 0, headers.length);
            h[headers.length] = "talk_auth_timestamp";
            h[headers.length + 1] = ts;
            h[headers.length + 2] = "talk_no";
            h[headers.length + 3] = no;
            h[headers.length + 4] = "talk_sign";
            h[headers.length + 5] = sign.toString();
            return h;
        }

        private static JSONObject http(String method, String action, String[] params, String[] headers)
                throws Exception {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                form.append('&').append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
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
                    out.write(form.length() == 0 ? new byte[0]
                            : form.substring(1).getBytes(StandardCharsets.UTF_8));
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
