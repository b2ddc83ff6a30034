package us.fc2.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import stubs.server.StandInServer;


/** Talk rooms, groups, realtime and notifications (J17-J26), each from where the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class TalkJobsTest {

    @Test
    public void j17_roomListShowsUnreadTalksRefreshesOnUpdateAndDeletesByLongPress() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device alice = Device.me();
        Device bob = Device.signUp("Bob");
        String gid = bob.v2("POST", "Room2/createsingle", "uId", alice.id, "isMapTalk", "1").getString("gId");
        bob.v2("POST", "Room2/talk", "gId", gid, "tweetDt", "hello alice");
        main.sendBroadcast(new Intent(main.getPackageName() + GCMIntentService.ACTION_UPDATE));
        assertTrue(Screen.text(main), Screen.waitFor(() -> Screen.text(main).contains("hello alice"), 10_000));
        assertTrue(Screen.text(main), Screen.text(main).contains("Bob\n"));
        TextView unread = (TextView) roomRow(main, gid).findViewById(R.id.text_indicator);
        assertEquals("1", unread.getText().toString());

        roomRow(main, gid).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // delete
        Screen.settle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.waitFor(() -> roomList(main).getAdapter().getCount() == 0, 10_000));
        assertEquals(0, alice.v2("GET", "Room2/infogroup").getJSONArray("groups").length());
        assertEquals(1, bob.v2("GET", "Room2/infogroup").getJSONArray("groups").getJSONObject(0)
                .getJSONArray("members").length());
    }

    /** The room list of the talk tab. */
    static ListView roomList(BaseContentActivity main) {
        return (ListView) main.getSupportFragmentManager().findFragmentByTag("talk").getView()
                .findViewById(android.R.id.list);
    }

    /** The row of the room in the talk tab's list. */
    static View roomRow(BaseContentActivity main, String gid) {
        ListView list = roomList(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (gid.equals(list.getAdapter().getItem(list.getFirstVisiblePosition() + i))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for room " + gid);
    }

    /** Taps the talk tab again (which reloads it) and opens the room from its row. */
    static TalkRoomActivity openFromList(BaseContentActivity main, String gid) {
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(0));
        assertTrue(Screen.waitFor(() -> {
            try {
                return roomRow(main, gid) != null;
            } catch (AssertionError e) {
                return false;
            }
        }, 10_000));
        ListView list = roomList(main);
        View row = roomRow(main, gid);
        list.performItemClick(row, list.getPositionForView(row), 0);
        return Screen.follow(main);
    }

    @Test
    public void j21_talksOfTheOtherAccountArePushedAcknowledgedAndSurviveALostConnection() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device alice = Device.me();
        Device bob = Device.signUp("Bob");
        String gid = bob.v2("POST", "Room2/createsingle", "uId", alice.id, "isMapTalk", "1").getString("gId");
        TalkRoomActivity room = openFromList(main, gid);
        StandInServer server = Server.start();
        assertTrue(Screen.waitFor(() -> server.openSockets(alice.id) == 1, 10_000));

        bob.v2("POST", "Room2/talk", "gId", gid, "tweetDt", "first push");
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("first push"), 10_000));
        assertTrue(Screen.waitFor(() -> server.unacknowledgedPushes(alice.id) == 0, 5_000));

        server.dropSockets();
        assertTrue(Screen.waitFor(() -> server.openSockets(alice.id) == 0, 5_000));
        assertTrue(Screen.waitFor(() -> server.openSockets(alice.id) == 1, 15_000));
        bob.v2("POST", "Room2/talk", "gId", gid, "tweetDt", "after reconnect");
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("after reconnect"), 10_000));
    }

    @Test
    public void j22_gcmTokenIsUploadedAndAPushOpensTheRoomFromItsNotification() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device alice = Device.me();
        String expected = GoogleCloudMessaging.getInstance(main).register(main.getString(R.string.gcm_sender_id));
        assertTrue(Screen.waitFor(() -> expected.equals(Server.start().gcmToken(alice.id)), 10_000));

        Device bob = Device.signUp("Bob");
        String gid = bob.v2("POST", "Room2/createsingle", "uId", alice.id, "isMapTalk", "1").getString("gId");
        bob.v2("POST", "Room2/talk", "gId", gid, "tweetDt", "are you there");
        deliverGcm(main, new JSONObject().put("push_type", "1").put("group_id", gid).put("user_name", "Bob")
                .put("body", "are you there"));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Screen.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10_000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bob: are you there", shadowOf(n).getContentText().toString());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        SplashLogoActivity splash = Robolectric.buildActivity(SplashLogoActivity.class, tap).setup().get();
        assertTrue(Screen.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15_000));
        BaseContentActivity again = Screen.follow(splash);
        TalkRoomActivity room = Screen.follow(again);
        assertEquals(gid, room.getIntent().getStringExtra("room_id"));
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("are you there"), 10_000));
    }

    /** A GCM data message as the device's GCM service hands it to the app. */
    static void deliverGcm(Context context, JSONObject message) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .setPackage(context.getPackageName())
                .putExtra("from", context.getString(R.string.gcm_sender_id))
                .putExtra("message", message.toString());
        context.sendBroadcast(gcm, "com.google.android.c2dm.permission.SEND");
        Screen.settle(0);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void j18_oneToOneTalkOpenedFromAUser() throws Exception {
        Device bob = Device.signUp("Bob");
        String talkId = "bob" + System.nanoTime() % 1000000;
        bob.v2("PUT", "User2/myprofile", "talkId", talkId);
        BaseContentActivity main = Journey.signUp("Alice");
        TalkRoomActivity room = openRoomBySearch(main, talkId);
        String gid = room.getIntent().getStringExtra("room_id");
        EditText edit = (EditText) room.findViewById(R.id.edit_message);
        edit.setText("Hi Bob");
        room.findViewById(R.id.btn_send).performClick();
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("Hi Bob"), 10_000));
        JSONArray seen = bob.v1("TalkRoom/timelinestep", "group_id", gid, "init", "2", "date", "1900-01-01 00:00:00")
                .getJSONArray("data");
        assertEquals("Hi Bob", seen.getJSONObject(0).getString("body"));
        assertTrue(Screen.text(room), Screen.waitFor(() -> Screen.text(room).contains("Read"), 10_000));
        bob.v2("POST", "Room2/talk", "gId", gid, "tweetDt", "Hi Alice");
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("Hi Alice"), 10_000));
    }

    /** Contacts tab, add friends, search by Talk ID, talk: the room with that user. */
    static TalkRoomActivity openRoomBySearch(BaseContentActivity main, String talkId) {
        main.getSupportActionBar().setSelectedNavigationItem(1);
        Screen.settle(200);
        shadowOf(main).clickMenuItem(R.id.menu_add_friend);
        AddFriendsActivity add = Screen.follow(main);
        add.findViewById(R.id.btn_search_talkid).performClick();
        SearchTalkIdActivity search = Screen.follow(add);
        ((EditText) search.findViewById(R.id.field_talkid)).setText(talkId);
        search.findViewById(R.id.btn_search_talkid).performClick();
        assertTrue(Screen.waitFor(() -> Journey.shown(search, R.id.btn_start_talk), 10_000));
        search.findViewById(R.id.btn_start_talk).performClick();
        assertTrue(Screen.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null, 10_000));
        return Screen.follow(search);
    }

    /** An account on another device, made and used through the stand-in server's HTTP API. */
    static final class Device {
        /** The app's own account, for calls made as it (e.g. to read what the server holds). */
        static Device me() {
            return new Device(Fc2Talk.account.getUserId(), Fc2Talk.account.getUuid(),
                    Fc2Talk.account.getSecretToken(), false);
        }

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
            Server.start();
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
