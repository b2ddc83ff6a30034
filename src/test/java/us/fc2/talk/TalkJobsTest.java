/*
 * Drives the app's talk features end to end under Robolectric: each test signs a user up through
 * the app's screens, drives further accounts through direct server calls, then taps through rooms,
 * pickers, dialogs and notifications and checks both what the screens show and what the server
 * holds. Activities are followed from one to the next with Screen.follow, and asynchronous results
 * are awaited with Screen.waitFor within a time limit rather than assumed at once. The static
 * helpers at the end find rows in the talk and contacts tabs, open a room, build pictures and
 * pinch gestures, and hand GCM messages to the app's service.
 */
package us.fc2.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import stubs.server.StandInServer;
import us.fc2.talk.data.GroupInvitation;
import us.fc2.talk.fragments.AskForApprovalDialogFragment;
import us.fc2.talk.fragments.SafeMapFragment;

/** Talk rooms, groups, realtime and notifications, each from where the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class TalkJobsTest {
    /**
     * Another account makes a room with the signed-up user and says one line; the ACTION_UPDATE
     * broadcast, its action being the package name followed by the constant, must make the talk
     * tab show the talk, the sender's name and an unread count of 1. A long press then deletes the
     * room through a list dialog and a confirmation.
     */
    @Test
    public void roomListShowsUnreadTalksRefreshesOnUpdateAndDeletesByLongPress() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device alice = Device.me();
        Device bob = Device.signUp("Bob");
        String gid = bob.room(alice);
        bob.say(gid, "hello alice");
        main.sendBroadcast(new Intent(main.getPackageName() + GCMIntentService.ACTION_UPDATE));
        assertTrue(Screen.text(main), Screen.waitFor(() -> Screen.text(main).contains("hello alice"), 10_000));
        // The name followed by a newline checks that it stands on its own line of the row, not
        // only inside the message text.
        assertTrue(Screen.text(main), Screen.text(main).contains("Bob\n"));
        TextView unread = (TextView) roomRow(main, gid).findViewById(R.id.text_indicator);
        assertEquals("1", unread.getText().toString());

        roomRow(main, gid).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // delete
        // Settling lets the confirmation dialog from the chosen item appear, so the next
        // getLatestDialog returns it rather than the list.
        Screen.settle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.waitFor(() -> roomList(main).getAdapter().getCount() == 0, 10_000));
        // Deleting removes the room only for the deleting user: it vanishes from that user's
        // groups while the other account still has it, now with one member.
        assertEquals(0, alice.v2("GET", "Room2/infogroup").getJSONArray("groups").length());
        assertEquals(1, bob.v2("GET", "Room2/infogroup").getJSONArray("groups").getJSONObject(0)
                .getJSONArray("members").length());
    }

    /**
     * A Talk ID set on the other account makes the room reachable through Talk ID search; the
     * message typed here must reach the other side's timeline, a read mark must come back, and a
     * reply must appear in the open room.
     */
    @Test
    public void aOneToOneTalkOpenedFromAUserSendsReadsAndReceives() throws Exception {
        Device bob = Device.signUp("Bob");
        // Modulo 1 000 000 keeps the suffix to at most six digits, e.g. a nanoTime of 123456789012
        // gives the suffix 789012.
        String talkId = "bob" + System.nanoTime() % 1000000;
        bob.v2("PUT", "User2/myprofile", "talkId", talkId);
        BaseContentActivity main = Journey.signUp("Alice");
        TalkRoomActivity room = openRoomBySearch(main, talkId);
        String gid = room.getIntent().getStringExtra("room_id");
        type(room, "Hi Bob");
        room.findViewById(R.id.btn_send).performClick();
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("Hi Bob"), 10_000));
        JSONArray seen = bob.timeline(gid);
        assertEquals("Hi Bob", seen.getJSONObject(0).getString("body"));
        // The read mark is awaited only after the other side has fetched its timeline, which is
        // what makes the talk count as read.
        assertTrue(Screen.text(room), Screen.waitFor(() -> Screen.text(room).contains("Read ("), 10_000));
        bob.say(gid, "Hi Alice");
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("Hi Alice"), 10_000));
    }

    /**
     * Native graphics makes Robolectric decode and draw bitmaps for real, which the emoticon
     * picker and the unreadable-picture case below rely on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emoticonsAreSentAsTheirTagsAndAnEmptyMessageIsNotSent() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device bob = Device.signUp("Bob");
        String gid = bob.room(Device.me());
        TalkRoomActivity room = openFromList(main, gid);
        // A blank message of two spaces is sent first; since the timeline later holds one talk
        // with the spaces still in front, that send reached nothing and left the field as it was.
        type(room, "  ");
        room.findViewById(R.id.btn_send).performClick();
        room.findViewById(R.id.btn_emoticon).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = Screen.find(picker.getWindow().getDecorView(), GridView.class);
        // Picking the first cell appends its tag to the field, after the two spaces left from the
        // unsent blank message.
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        assertEquals("  [smile]", ((EditText) room.findViewById(R.id.edit_message)).getText().toString());
        room.findViewById(R.id.btn_send).performClick();
        assertTrue(Screen.waitFor(() -> bob.timeline(gid).length() == 1, 10_000));
        assertEquals("  [smile]", bob.timeline(gid).getJSONObject(0).getString("body"));
        // An empty field must send nothing either: after a pause the timeline still holds just the
        // one talk.
        type(room, "");
        room.findViewById(R.id.btn_send).performClick();
        Screen.settle(500);
        assertEquals(1, bob.timeline(gid).length());

        // a tag whose picture cannot be read stays in the message once, as text
        SQLiteDatabase emoticons = SQLiteDatabase.openDatabase(room.getDatabasePath("emoticons.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // A single zero byte as one emoticon's large image makes its picture unreadable; the
        // incoming message must then show the tag once, as text, and not repeat it after the
        // words.
        emoticons.execSQL("UPDATE emoticon SET large_image = ? WHERE text_code = ?", new Object[] {new byte[] {0}, "[ng]"});
        emoticons.close();
        bob.say(gid, "[ng] not today");
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("[ng] not today"), 10_000));
        assertFalse(Screen.text(room), Screen.text(room).contains("today[ng]"));
    }

    /**
     * Sixty talks are more than one page of 50, so the room must load every page into its local
     * store and show the newest. Deleting the log clears it only for the deleting user: that
     * timeline and list empty, the other account still gets a page, and a later talk becomes the
     * only row.
     */
    @Test
    public void aLongTimelineIsLoadedPageByPageAndItsLogCanBeDeleted() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device alice = Device.me();
        Device bob = Device.signUp("Bob");
        String gid = bob.room(alice);
        for (int i = 1; i <= 60; i++) {
            bob.say(gid, "talk " + i);
        }
        TalkRoomActivity room = openFromList(main, gid);
        // Waiting on the local store's count rather than the screen shows that paging fetched all
        // 60 talks, whether or not the list lays them all out.
        assertTrue(Screen.waitFor(() -> Fc2Talk.talk.getTalks(gid).size() == 60, 15_000));
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("talk 60"), 5_000));

        shadowOf(room).clickMenuItem(R.id.menu_delete_talk_log);
        Screen.settle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.waitFor(() -> alice.timeline(gid).length() == 0, 10_000));
        assertTrue(Screen.waitFor(() -> ((ListView) room.findViewById(R.id.list)).getAdapter().getCount() == 0, 5_000));
        assertEquals(50, bob.timeline(gid).length()); // Bob's log stays (a page of it)
        bob.say(gid, "after the clean-up");
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("after the clean-up"), 10_000));
        // Exactly one row after the new talk shows the deleted log was not fetched again.
        assertEquals(1, ((ListView) room.findViewById(R.id.list)).getAdapter().getCount());
    }

    /**
     * A 1600×1200 JPEG goes through attach, gallery pick and preview; the server must get a type 1
     * talk whose stated size is 240x180 and whose stored picture is 1024 px wide, both keeping
     * 4:3. The row then shows it 180 px high, the full-screen viewer saves it to external storage,
     * and the viewer's fitting and pinch zoom are measured.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageIsShrunkSentMeasuredAndViewedFullScreenAndSaved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's SD card
        BaseContentActivity main = Journey.signUp("Alice");
        Device bob = Device.signUp("Bob");
        String gid = bob.room(Device.me());
        TalkRoomActivity room = openFromList(main, gid);
        Uri photo = Uri.parse("content://media/external/images/media/77");
        byte[] jpeg = jpeg(1600, 1200);
        // The content resolver serves the generated JPEG for the gallery URI, so the preview reads
        // real bytes when it opens that URI.
        shadowOf(room.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();

        room.findViewById(R.id.btn_attach).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // an image from the gallery
        // The request to the preview is kept, so its result can later be handed back to the room
        // against the same intent.
        IntentForResult toPreview = shadowOf(room).getNextStartedActivityForResult();
        ImagePreviewActivity preview = Screen.follow(room);
        // The preview asks for a picture with ACTION_GET_CONTENT; Robolectric runs no gallery, so
        // the picked URI is handed back with receiveResult.
        Intent gallery = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(preview).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        // The progress bar going away is taken as the preview having finished loading the picture.
        assertTrue(Screen.waitFor(() -> !Journey.shown(preview, R.id.progress_bar), 15_000));
        shadowOf(preview).clickMenuItem(R.id.menu_done);
        assertTrue(preview.isFinishing());
        // Robolectric does not pass a finished activity's result back on its own, so the preview's
        // result code and intent are copied to the room by hand.
        shadowOf(room).receiveResult(toPreview.intent, shadowOf(preview).getResultCode(),
                shadowOf(preview).getResultIntent());

        assertTrue(Screen.waitFor(() -> bob.timeline(gid).length() == 1, 15_000));
        JSONObject talk = bob.timeline(gid).getJSONObject(0);
        assertEquals(1, talk.getInt("data_type"));
        // Width and height are joined into one string so both are checked at once: 1600×1200
        // scaled to 240 wide is 180 high.
        assertEquals("240x180", talk.getString("width") + "x" + talk.getString("height"));
        HttpURLConnection image = (HttpURLConnection) new URL(talk.getString("body")).openConnection();
        // Fetching the body URL and decoding it with ImageIO gives the width of the stored file.
        assertEquals(1024, ImageIO.read(image.getInputStream()).getWidth());

        assertTrue(Screen.waitFor(() -> lastRow(room) != null && lastRow(room).findViewById(R.id.image_body).isShown(),
                10_000));
        // The row's image view takes the talk's stated height of 180.
        assertEquals(180, lastRow(room).findViewById(R.id.image_body).getLayoutParams().height);
        lastRow(room).findViewById(R.id.container_body).performClick();
        ImageViewerActivity viewer = Screen.follow(room);
        assertTrue(Screen.waitFor(() -> !Journey.shown(viewer, R.id.progress_bar), 10_000));
        shadowOf(viewer).clickMenuItem(R.id.menu_save);
        String name = Uri.parse(talk.getString("body")).getLastPathSegment();
        // The saved file is named after the last path segment of the uploaded URL; its first two
        // bytes are combined little-endian, so a file starting 0xFF 0xD8 gives 0xD8 << 8 | 0xFF =
        // 0xD8FF.
        byte[] saved = java.nio.file.Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "FC2/talk/downloads/" + name).toPath());
        assertEquals(0xd8ff, (saved[1] & 0xff) << 8 | (saved[0] & 0xff)); // a JPEG, as its name says

        // the picture is fitted to the screen, well under half its size, and a small pinch still zooms it
        ImageView picture = (ImageView) viewer.findViewById(R.id.image_content);
        float fitted = scaleOf(picture);
        assertTrue(fitted < 0.5f);
        pinch(picture, 100, 125);
        // Spreading the fingers from 100 to 125 px apart is a ratio of 1.25, so the scale must
        // grow by that factor, within 0.001.
        assertEquals(fitted * 1.25f, scaleOf(picture), 0.001f);
    }

    /**
     * Reads MSCALE_X, the horizontal scale of the view's image matrix, which for a uniformly
     * scaled picture is its zoom factor.
     */
    static float scaleOf(ImageView picture) {
        float[] values = new float[9];
        picture.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on the middle of the view, first {@code from} px apart, then {@code to}. */
    static void pinch(View view, float from, float to) {
        // The first finger goes down alone from/2 left of centre, the second joins from/2 right of
        // it, and a move sets both to/2 either side; e.g. centre x 540 with from 100 and to 125
        // gives 490, then 490 and 590, then 477.5 and 602.5.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - from / 2, y, 0));
        // ACTION_POINTER_DOWN with index 1 shifted into the pointer-index bits marks the second
        // pointer as the one going down.
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                x, y, from));
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, x, y, to));
    }

    /**
     * Builds a two-pointer event with ids 0 and 1 placed apart/2 either side of (x, y) on one row,
     * pointer 0 on the left; the trailing arguments give zero meta and button state, a precision
     * of 1 on both axes, and zero device id, edge flags, source and flags.
     */
    static MotionEvent fingers(long t, int action, float x, float y, float apart) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x + (i == 0 ? -apart : apart) / 2;
            at[i].y = y;
        }
        return MotionEvent.obtain(t, t, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The location picker opens from the attach menu and closes when the marker's info window is
     * tapped; the sent talk must be type 2 at the picker's centre. A location posted by the other
     * account then opens, on tap, an ACTION_VIEW intent resolving to the same activity, which must
     * show the map centred on that point without the picker's summary.
     */
    @Test
    public void aPickedPlaceIsSentAndAReceivedOneOpensOnTheMap() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device bob = Device.signUp("Bob");
        String gid = bob.room(Device.me());
        TalkRoomActivity room = openFromList(main, gid);

        room.findViewById(R.id.btn_attach).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // a location
        IntentForResult toPicker = shadowOf(room).getNextStartedActivityForResult();
        LocationPickerActivity picker = Screen.follow(room);
        // A short settle lets the map lay out before its size is used to aim the taps.
        Screen.settle(200);
        tapInfoWindow(picker);
        assertTrue(picker.isFinishing());
        shadowOf(room).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assertTrue(Screen.waitFor(() -> bob.timeline(gid).length() == 1, 10_000));
        JSONObject sent = bob.timeline(gid).getJSONObject(0);
        assertEquals(2, sent.getInt("data_type"));
        assertEquals(35.685326, sent.getDouble("latitude"), 1e-6); // the picker's centre
        assertEquals(139.753099, sent.getDouble("longitude"), 1e-6);

        bob.v2("POST", "Room2/talk", "gId", gid, "lat", "34.985458", "lng", "135.758767");
        // Two rows laid out up to the newest means the received location is on screen as the last
        // row.
        assertTrue(Screen.waitFor(() -> shownRows(room) == 2, 10_000));
        lastRow(room).findViewById(R.id.container_body).performClick();
        Intent view = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Resolving through the package manager checks that the view intent is routed to the
        // picker activity.
        ResolveInfo handler = room.getPackageManager().resolveActivity(view, 0);
        assertEquals(LocationPickerActivity.class.getName(), handler.activityInfo.name);
        // Robolectric does not start the resolved activity, so it is built and set up from the
        // same intent.
        LocationPickerActivity map = Robolectric.buildActivity(LocationPickerActivity.class, view).setup().get();
        assertFalse(Journey.shown(map, R.id.summary)); // the viewer, not the picker
        SafeMapFragment shown = (SafeMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        // The camera can move after setup, so the latitude is awaited within 1e-5 before the
        // longitude is read.
        assertTrue(Screen.waitFor(() -> Math.abs(shown.getMap().getCameraPosition().target.latitude - 34.985458) < 1e-5,
                5_000));
        assertEquals(135.758767, shown.getMap().getCameraPosition().target.longitude, 1e-5);
    }

    /**
     * The server from Server.start must see one open socket for the user once the room is open; a
     * talk from the other account must arrive over it and leave no unacknowledged push. After
     * every socket is dropped, the count must fall to 0 and come back to 1 without help from the
     * test, and a later talk must again show in the room.
     */
    @Test
    public void talksOfTheOtherAccountArePushedAcknowledgedAndSurviveALostConnection() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device alice = Device.me();
        Device bob = Device.signUp("Bob");
        String gid = bob.room(alice);
        TalkRoomActivity room = openFromList(main, gid);
        StandInServer server = Server.start();
        assertTrue(Screen.waitFor(() -> server.openSockets(alice.id) == 1, 10_000));

        bob.say(gid, "first push");
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("first push"), 10_000));
        assertTrue(Screen.waitFor(() -> server.unacknowledgedPushes(alice.id) == 0, 5_000));

        server.dropSockets();
        assertTrue(Screen.waitFor(() -> server.openSockets(alice.id) == 0, 5_000));
        // Reconnecting is allowed up to 15 s, against 5 s for the drop to register.
        assertTrue(Screen.waitFor(() -> server.openSockets(alice.id) == 1, 15_000));
        bob.say(gid, "after reconnect");
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("after reconnect"), 10_000));
    }

    @Test
    public void theGcmTokenIsUploadedAndAPushOpensTheRoomFromItsNotification() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device alice = Device.me();
        // This registration's result is the token the app is expected to have uploaded for the
        // user.
        String expected = GoogleCloudMessaging.getInstance(main).register(main.getString(R.string.gcm_sender_id));
        assertTrue(Screen.waitFor(() -> expected.equals(Server.start().gcmToken(alice.id)), 10_000));

        Device bob = Device.signUp("Bob");
        String gid = bob.room(alice);
        bob.say(gid, "are you there");
        deliverGcm(main, talkPush(gid, "are you there"));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Screen.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10_000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bob: are you there", shadowOf(n).getContentText().toString());

        // getSavedIntent gives the intent wrapped in the notification's PendingIntent, which is
        // what a tap would launch.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        SplashLogoActivity splash = Robolectric.buildActivity(SplashLogoActivity.class, tap).setup().get();
        // The splash screen starts its next activity only after setup has returned, so the start
        // is awaited for up to 15 s.
        assertTrue(Screen.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15_000));
        BaseContentActivity again = Screen.follow(splash);
        TalkRoomActivity room = Screen.follow(again);
        assertEquals(gid, room.getIntent().getStringExtra("room_id"));
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("are you there"), 10_000));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty()); // the open room clears it
    }

    /**
     * Two cases must raise no notification: with the notification preference off, and, once it is
     * on again, for a talk in the room that is open, which instead shows the talk at once.
     */
    @Test
    public void noNotificationWhenTurnedOffOrForTheRoomThatIsOpen() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device bob = Device.signUp("Bob");
        String gid = bob.room(Device.me());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        String enabled = main.getString(R.string.pref_key_notification_enabled);
        // commit writes the preference synchronously, before the push is delivered.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(enabled, false).commit();
        bob.say(gid, "quietly");
        deliverGcm(main, talkPush(gid, "quietly"));
        // No notification means nothing to wait for, so the test pauses and then checks the list
        // is still empty.
        Screen.settle(500);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(enabled, true).commit();
        TalkRoomActivity room = openFromList(main, gid);
        bob.say(gid, "seen at once");
        deliverGcm(main, talkPush(gid, "seen at once"));
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("seen at once"), 10_000));
        Screen.settle(500);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /**
     * A group is made from the add-friends screen: a name typed, one friend picked, an icon chosen
     * through gallery and crop, then done. The server must hold the name and a reachable icon URL,
     * the first message must show in the room, and the invited account, once it accepts through
     * the v1 API, reads that message.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGroupIsCreatedWithAnIconAndAMemberThenTalkedIn() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device alice = Device.me();
        Device bob = Device.signUp("Bob");
        alice.friendOf(bob);
        AddFriendsActivity add = addFriends(main, "Bob");
        add.findViewById(R.id.btn_create_group).performClick();
        CreateGroupActivity create = Screen.follow(add);
        ((EditText) create.findViewById(R.id.edit_group_name)).setText("Hikers");

        create.findViewById(R.id.btn_add_members).performClick();
        IntentForResult toPicker = shadowOf(create).getNextStartedActivityForResult();
        UserPickerActivity picker = Screen.follow(create);
        ListView friends = (ListView) picker.findViewById(R.id.list);
        friends.performItemClick(null, 0, 0);
        picker.findViewById(R.id.btn_done).performClick();
        shadowOf(create).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        // The friend's name on the create screen shows the picker's result was applied.
        assertTrue(Screen.text(create), Screen.waitFor(() -> Screen.text(create).contains("Bob"), 5_000));

        create.findViewById(R.id.image_group_icon).performClick();
        Intent gallery = shadowOf(create).getNextStartedActivity();
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // The create screen then starts a crop intent with an output URI; Robolectric runs no crop
        // activity, so the test writes a 256×256 JPEG at that path and reports success itself.
        Intent crop = shadowOf(create).getNextStartedActivity();
        File out = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        out.getParentFile().mkdirs();
        java.nio.file.Files.write(out.toPath(), jpeg(256, 256));
        shadowOf(create).receiveResult(crop, Activity.RESULT_OK, new Intent());

        shadowOf(create).clickMenuItem(R.id.menu_done);
        // The room is started asynchronously after done, so a started activity is awaited before
        // following it.
        assertTrue(Screen.waitFor(() -> shadowOf(create).peekNextStartedActivity() != null, 10_000));
        TalkRoomActivity room = Screen.follow(create);
        String gid = room.getIntent().getStringExtra("room_id");
        JSONObject group = alice.v2("GET", "Room2/infogroupone", "gId", gid);
        assertEquals("Hikers", group.getString("gName"));
        // A 200 for the icon URL shows the cropped icon was uploaded with the group.
        assertEquals(200, ((HttpURLConnection) new URL(group.getString("gImgUrl")).openConnection()).getResponseCode());
        type(room, "Welcome");
        room.findViewById(R.id.btn_send).performClick();
        assertTrue(Screen.waitFor(() -> Screen.text(room).contains("Welcome"), 10_000));

        // The invitation appears in the v1 requested-groups list under the group's name; accepting
        // it by request_id makes the invited account a member who can read the earlier talk.
        JSONObject invite = bob.v1("TalkGroup/requestedgroops").getJSONArray("data").getJSONObject(0);
        assertEquals("Hikers", invite.getString("group_name"));
        bob.v1("TalkGroup/acceptrequest", "requestid", invite.getString("request_id"));
        assertEquals("Welcome", bob.timeline(gid).getJSONObject(0).getString("body"));
    }

    /**
     * A group is made through the API with one account invited, which accepts; a third account is
     * only a friend. The detail screen must list 2 members, the invite picker must offer only the
     * non-member, whose invitation then reaches the server, group talk must reopen the same room,
     * and dropping out must return to the main screen and leave the user in no group.
     */
    @Test
    public void groupDetailShowsMembersInvitesAndLeaves() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device alice = Device.me();
        Device bob = Device.signUp("Bob");
        Device carol = Device.signUp("Carol");
        alice.friendOf(carol);
        String gid = alice.v2("POST", "Room2/creategroup", "gName", "Club", "uIdMembers", bob.id).getString("gId");
        bob.v1("TalkGroup/acceptrequest", "requestid",
                bob.v1("TalkGroup/requestedgroops").getJSONArray("data").getJSONObject(0).getString("request_id"));
        contactsTab(main, "Carol");
        TalkRoomActivity room = openFromList(main, gid);

        shadowOf(room).clickMenuItem(R.id.menu_group_details);
        GroupDetailActivity detail = Screen.follow(room);
        assertTrue(Screen.waitFor(() -> ((ListView) detail.findViewById(R.id.list)).getAdapter() != null
                && ((ListView) detail.findViewById(R.id.list)).getAdapter().getCount() == 2, 10_000));
        assertTrue(Screen.text(detail), Screen.text(detail).contains("Bob"));

        detail.findViewById(R.id.btn_invite_members).performClick();
        IntentForResult toPicker = shadowOf(detail).getNextStartedActivityForResult();
        UserPickerActivity picker = Screen.follow(detail);
        assertEquals(1, ((ListView) picker.findViewById(R.id.list)).getAdapter().getCount()); // Carol, not Bob
        ((ListView) picker.findViewById(R.id.list)).performItemClick(null, 0, 0);
        picker.findViewById(R.id.btn_done).performClick();
        shadowOf(detail).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assertTrue(Screen.waitFor(() -> carol.v1("TalkGroup/requestedgroops").optJSONArray("data").length() == 1,
                10_000));

        detail.findViewById(R.id.btn_group_talk).performClick();
        // Group talk must start an activity for the same room id.
        assertEquals(gid, shadowOf(detail).getNextStartedActivity().getStringExtra("room_id"));

        shadowOf(detail).clickMenuItem(R.id.menu_drop_out);
        assertTrue(Screen.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null, 10_000));
        Intent top = shadowOf(detail).getNextStartedActivity();
        assertEquals(BaseContentActivity.class.getName(), top.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings back the existing main screen and closes the detail and
        // room screens above it.
        assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(0, alice.v2("GET", "Room2/infogroup").getJSONArray("groups").length());
    }

    /**
     * Another account makes two groups inviting the user; on the contacts tab one invitation is
     * accepted and the other rejected through the approval dialog. Accepting adds exactly that
     * group; rejecting empties the pending requests without adding a group, and its row leaves the
     * tab.
     */
    @Test
    public void anInvitationIsAcceptedAndAnotherRejectedFromTheContactsTab() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device alice = Device.me();
        Device bob = Device.signUp("Bob");
        String club = bob.v2("POST", "Room2/creategroup", "gName", "Book club", "uIdMembers", alice.id).getString("gId");
        String chess = bob.v2("POST", "Room2/creategroup", "gName", "Chess", "uIdMembers", alice.id).getString("gId");
        // Navigation item 1 is the contacts tab, the same index contactsTab selects.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        assertTrue(Screen.waitFor(() -> invitation(main, chess) != -1, 10_000));

        answerInvitation(main, club, R.id.btn_positive);
        assertTrue(Screen.waitFor(() -> alice.v2("GET", "Room2/infogroup").optJSONArray("groups").length() == 1,
                10_000));
        assertEquals(club, alice.v2("GET", "Room2/infogroup").getJSONArray("groups").getJSONObject(0).getString("gId"));
        answerInvitation(main, chess, R.id.btn_negative);
        assertTrue(Screen.waitFor(() -> alice.v1("TalkGroup/requestedgroops").optJSONArray("data").length() == 0,
                10_000));
        assertEquals(1, alice.v2("GET", "Room2/infogroup").getJSONArray("groups").length());
        assertTrue(Screen.waitFor(() -> invitation(main, chess) == -1, 10_000));
    }

    /**
     * The Large choice in the talk settings' text-size list must store "20" and make talk bodies
     * 20 sp in the room.
     */
    @Test
    public void theTextSizeChosenInTalkSettingsShowsInTheTalkScreen() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device bob = Device.signUp("Bob");
        String gid = bob.room(Device.me());
        bob.say(gid, "big words");
        // Navigation item 3 shows the fragment tagged "settings".
        main.getSupportActionBar().setSelectedNavigationItem(3);
        Screen.settle(200);
        ListView settings = (ListView) main.getSupportFragmentManager().findFragmentByTag("settings").getView()
                .findViewById(android.R.id.list);
        int position = -1;
        // The talk settings row is found by its text rather than a fixed position; if several rows
        // match, the last one wins, and if none does, position stays -1.
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            View row = settings.getAdapter().getView(i, null, settings);
            if (String.join("\n", Screen.texts(row)).contains(main.getString(R.string.talk_settings))) {
                position = i;
            }
        }
        settings.performItemClick(null, position, 0);
        TalkRoomSettingsActivity prefs = Screen.follow(main);
        ListView items = ((PreferenceActivity) prefs).getListView();
        // The text-size preference is taken to be the first item of the settings list.
        items.performItemClick(null, 0, 0);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(sizes).clickOnItem(3); // Large
        sizes.dismiss(); // a choice closes the list (Robolectric leaves it open)
        Screen.settle(0);
        assertEquals("20", PreferenceManager.getDefaultSharedPreferences(prefs)
                .getString(prefs.getString(R.string.pref_key_talk_text_size), null));

        TalkRoomActivity room = openFromList(main, gid);
        assertTrue(Screen.waitFor(() -> lastRow(room) != null, 10_000));
        TextView body = (TextView) lastRow(room).findViewById(R.id.text_body);
        // applyDimension turns 20 sp into pixels with the room's display metrics, e.g. 40 px at a
        // scaled density of 2.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, room.getResources().getDisplayMetrics()),
                body.getTextSize(), 0.01);
    }

    // ------------------------------------------------------------------ helpers

    static void type(TalkRoomActivity room, String text) {
        ((EditText) room.findViewById(R.id.edit_message)).setText(text);
    }

    /** How many talks the talk screen has laid out (up to the newest). */
    static int shownRows(TalkRoomActivity room) {
        // Returns the adapter count only when rows are laid out and the last visible one is the
        // last item, else -1, which no expected count equals; e.g. 2 items with positions 0 to 1
        // visible gives 2.
        ListView list = (ListView) room.findViewById(R.id.list);
        return list.getChildCount() > 0 && list.getLastVisiblePosition() == list.getAdapter().getCount() - 1
                ? list.getAdapter().getCount() : -1;
    }

    /** The newest talk row on the talk screen, or null. */
    static View lastRow(TalkRoomActivity room) {
        ListView list = (ListView) room.findViewById(R.id.list);
        // Returns the bottom child view, so only rows already laid out count.
        return list.getChildCount() == 0 ? null : list.getChildAt(list.getChildCount() - 1);
    }

    /**
     * Encodes an all-black RGB image of the given size as JPEG bytes with ImageIO, giving exact
     * pixel sizes for the shrink and crop checks.
     */
    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", out);
        return out.toByteArray();
    }

    /** Selects the contacts tab and waits until it shows {@code expected}. */
    static void contactsTab(BaseContentActivity main, String expected) {
        main.getSupportActionBar().setSelectedNavigationItem(1);
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains(expected), 10_000));
    }

    /** The contacts tab (once it shows {@code expected}), then its add-friends menu. */
    static AddFriendsActivity addFriends(BaseContentActivity main, String expected) {
        contactsTab(main, expected);
        shadowOf(main).clickMenuItem(R.id.menu_add_friend);
        return Screen.follow(main);
    }

    static ExpandableListView contactList(BaseContentActivity main) {
        // Returns null while the contacts fragment is missing or has no view yet, which callers
        // inside waits treat as not found.
        Fragment contacts = main.getSupportFragmentManager().findFragmentByTag("contact");
        return contacts == null || contacts.getView() == null ? null
                : (ExpandableListView) contacts.getView().findViewById(R.id.expandable_list);
    }

    /** The packed list position of the group's invitation on the contacts tab, or -1. */
    static long invitation(BaseContentActivity main, String gid) {
        // Searches every child of every group for a GroupInvitation with the given group id and
        // packs its group and child into one long; a missing list or adapter gives -1 as well.
        ExpandableListView list = contactList(main);
        android.widget.ExpandableListAdapter adapter = list == null ? null : list.getExpandableListAdapter();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object item = adapter.getChild(g, c);
                if (item instanceof GroupInvitation && gid.equals(((GroupInvitation) item).getGroupId())) {
                    return ExpandableListView.getPackedPositionForChild(g, c);
                }
            }
        }
        return -1;
    }

    /** Taps the group's invitation on the contacts tab, then the dialog's button. */
    static void answerInvitation(BaseContentActivity main, String gid, int button) {
        ExpandableListView list = contactList(main);
        long packed = invitation(main, gid);
        // The group must be expanded before its child has a flat row; getFlatListPosition then
        // maps the packed position to the row index performItemClick needs.
        list.expandGroup(ExpandableListView.getPackedPositionGroup(packed));
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
        Screen.settle(0);
        AskForApprovalDialogFragment dialog = null;
        // Keeps the last AskForApprovalDialogFragment found among the added fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            dialog = f instanceof AskForApprovalDialogFragment ? (AskForApprovalDialogFragment) f : dialog;
        }
        assertNotNull("no invitation dialog for " + gid, dialog);
        dialog.getDialog().findViewById(button).performClick();
        Screen.settle(0);
    }

    /** A GCM talk message, as the server sends one for a new talk. */
    static JSONObject talkPush(String gid, String body) throws Exception {
        // push_type "1" is the kind this test sends for a new talk; the user name and body are
        // what the notification text is expected to show.
        return new JSONObject().put("push_type", "1").put("group_id", gid).put("user_name", "Bob").put("body", body);
    }

    /** Taps the info window above the marker in the middle of the map (from just above it, upwards). */
    static void tapInfoWindow(LocationPickerActivity picker) {
        // Taps start 4 px above the map's centre and step 8 px upwards until the picker finishes
        // or the top is reached, as the info window's height is not fixed here.
        View map = picker.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        float x = map.getWidth() / 2f;
        for (float y = map.getHeight() / 2f - 4; y > 0 && !picker.isFinishing(); y -= 8) {
            Screen.tap(map, x, y);
            Screen.settle(0);
        }
    }

    /** The room list of the talk tab. */
    static ListView roomList(BaseContentActivity main) {
        // Fails with a NullPointerException if the talk fragment or its view is absent.
        return (ListView) main.getSupportFragmentManager().findFragmentByTag("talk").getView()
                .findViewById(android.R.id.list);
    }

    /** The row of the room in the talk tab's list. */
    static View roomRow(BaseContentActivity main, String gid) {
        ListView list = roomList(main);
        // Only laid-out children are searched, so a room scrolled off screen is not found; the
        // adapter item at each child's position must equal the room id.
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
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(0)); // again: reloads
        // roomRow throws instead of returning null, so the wait catches the AssertionError and
        // keeps trying until the row appears.
        assertTrue(Screen.waitFor(() -> {
            try {
                return roomRow(main, gid) != null;
            } catch (AssertionError e) {
                return false;
            }
        }, 10_000));
        ListView list = roomList(main);
        View row = roomRow(main, gid);
        // getPositionForView turns the row back into its adapter position for the click.
        list.performItemClick(row, list.getPositionForView(row), 0);
        return Screen.follow(main);
    }

    /** A GCM data message as the device's GCM service hands it to the app. */
    static void deliverGcm(Context context, JSONObject message) {
        // The RECEIVE action, the package as category and target, the sender ID in from and the
        // JSON in message are the parts of the intent a GCM service would hand the app.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .setPackage(context.getPackageName())
                .putExtra("from", context.getString(R.string.gcm_sender_id))
                .putExtra("message", message.toString());
        // Clearing the started services first means the next one read is the one this broadcast
        // caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        context.sendBroadcast(gcm); // (Robolectric leaves the receiver's sender permission out)
        Screen.settle(0);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the service start, so the service is built from the recorded
        // intent and its start command run here with start id 1.
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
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
        // The start-talk button is awaited since the search answers asynchronously.
        assertTrue(Screen.waitFor(() -> Journey.shown(search, R.id.btn_start_talk), 10_000));
        search.findViewById(R.id.btn_start_talk).performClick();
        assertTrue(Screen.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null, 10_000));
        return Screen.follow(search);
    }
}
