package us.fc2.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import us.fc2.talk.fragments.AskForApprovalDialogFragment;
import us.fc2.talk.fragments.ContactsListFragment;

/** Friends and users (J8-J16), each from where the app starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    @Test
    public void j08_contactsListShowsSectionsRemembersCollapseAndItsTalkItemOpensTheRoom() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        BaseContentActivity main = Journey.signUp("Alice");
        String alice = Fc2Talk.account.getUserId();
        Other bob = Other.signUp("Bob");
        Other carol = Other.signUp("Carol");
        bob.v1("TalkFriend/frinedrequest", "addid", alice);
        carol.v2("POST", "Room2/creategroup", "gName", "Hikers", "uIdMembers", alice);
        ContactsListFragment contacts = contactsTab(main);
        assertTrue(Screen.text(main), Screen.waitFor(() -> Screen.text(main).contains("Hikers"), 10_000));
        String text = Screen.text(main);
        assertTrue(text, text.contains("Friend requests") && text.contains("Bob")
                && text.contains("Group invitations") && text.contains("My profile") && text.contains("Alice"));

        // Bob's request, accepted in its dialog, turns into a friend row
        ExpandableListView list = list(contacts);
        list.performItemClick(row(list, "Bob"), list.getPositionForView(row(list, "Bob")), 0);
        Screen.settle(0);
        AskForApprovalDialogFragment ask = (AskForApprovalDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("dialog");
        ask.getDialog().findViewById(R.id.btn_positive).performClick();
        assertTrue(Screen.text(main), Screen.waitFor(() -> Screen.text(main).contains("Friends (1)"), 10_000));

        // a collapsed section stays collapsed when the list is built again
        View friends = row(list, "Friends (1)");
        list.performItemClick(friends, list.getPositionForView(friends), 0);
        assertFalse(Screen.text(main).contains("Bob"));
        contacts.reload();
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains("Friends (1)"), 10_000));
        assertFalse(Screen.text(main), Screen.text(main).contains("Bob"));
        View header = row(list, "Friends (1)");
        list.performItemClick(header, list.getPositionForView(header), 0);
        Screen.settle(0);

        // long press on the friend, "Talk": the room is asked for and opened
        list.showContextMenuForChild(row(list, "Bob"));
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(R.string.menu_title_talk));
        assertTrue(Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10_000));
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(TalkRoomActivity.class.getName(), room.getComponent().getClassName());
        String gid = bob.v2("POST", "Room2/createsingle", "uId", alice, "isMapTalk", "0").getString("gId");
        assertEquals(gid, room.getStringExtra("room_id"));
    }

    // ---------------------------------------------------------------- helpers

    /** Selects the contacts tab and waits until its list is built. */
    static ContactsListFragment contactsTab(BaseContentActivity main) {
        main.getSupportActionBar().getTabAt(1).select();
        Screen.settle(0);
        ContactsListFragment f = (ContactsListFragment) main.getSupportFragmentManager().findFragmentByTag("contact");
        assertTrue(Screen.waitFor(() -> f.getView() != null
                && f.getView().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, 10_000));
        return f;
    }

    static ExpandableListView list(ContactsListFragment f) {
        return (ExpandableListView) f.getView().findViewById(R.id.expandable_list);
    }

    /** The list row that shows the text. */
    static View row(android.widget.AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (texts(child).contains(text)) {
                return child;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof android.widget.TextView) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Clicks the dialog's list item with the title, as a person picks a menu entry. */
    static void clickItem(AlertDialog dialog, String title) {
        android.widget.ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                Screen.settle(0);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** An account on another device, made and used through the stand-in server's HTTP API. */
    static final class Other {
        final String id, uuid, secret;
        private final boolean temp;

        private Other(String id, String uuid, String secret, boolean temp) {
            this.id = id;
            this.uuid = uuid;
            this.secret = secret;
            this.temp = temp;
        }

        /** A new account with a complete profile, made the way the app's sign-up makes one. */
        static Other signUp(String name) throws Exception {
            JSONObject t = http("POST", "UserTemp2/register", new String[0], new String[0]);
            Other temp = new Other(t.getString("tId"), t.getString("tUuid"), t.getString("secretTkn"), true);
            temp.v2("PUT", "UserTemp2/myprofile", "uName", name, "gen", "MALE", "bDay", "1990-05-15");
            JSONObject p = temp.v2("PUT", "UserTemp2/register");
            return new Other(p.getString("uId"), p.getString("uUuid"), p.getString("secretTkn"), false);
        }

        /** The ids in a v1 list reply's "data" under the key. */
        List<String> ids(String action, String key) throws Exception {
            JSONArray a = v1(action).getJSONArray("data");
            List<String> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                out.add(a.getJSONObject(i).getString(key));
            }
            return out;
        }

        /** A v2 call: the basic bundle (myid, tid) and the signed talk_* headers. */
        JSONObject v2(String method, String action, String... params) throws Exception {
            return http(method, action, basic(params), signed(temp ? "talk_tuuid" : "talk_uuid", uuid, "talk_api", "2"));
        }

        /** A v1 call: POST, the caller named by myid and tid, talk_sign the only header. */
        JSONObject v1(String action, String... params) throws Exception {
            JSONObject o = http("POST", action, basic(params), signed());
            assertEquals(o.toString(), "OK", o.getString("status"));
            return o;
        }

        private String[] basic(String... params) {
            String[] p = java.util.Arrays.copyOf(params, params.length + 4);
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
            String[] h = java.util.Arrays.copyOf(headers, headers.length + 6);
            System.arraycopy(new String[] { "talk_auth_timestamp", ts, "talk_no", no, "talk_sign", sign.toString() },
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
