/*
 * Robolectric tests that sign up through Journey and then check where the main screen leads: its
 * four tabs and the account's user id, a talkroom link given to the splash screen that passes
 * through the main screen into the room, and the settings and friend menus that open further
 * screens. Each test reads the static Fc2Talk account and talk store that the sign-up fills.
 */
package us.fc2.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.fc2.talk.data.Talk;

/** The main screen and the talk screens that the first commit lacked, opened from their callers. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void theWizardOpensTheMainScreenWithItsFourTabs() {
        BaseContentActivity main = Journey.signUp("Alice");
        assertEquals(4, main.getSupportActionBar().getTabCount());
        assertNotNull(Fc2Talk.account.getUserId());
    }

    @Test
    public void theTalkroomLinkOpensTheRoomWithItsStoredTalks() throws Exception {
        Journey.signUp("Bob");
        String me = Fc2Talk.account.getUserId();
        // Both talks come from this user and are filed under group g77 by the talk helper below,
        // so the room opened for g77 should list exactly these two.
        Fc2Talk.talk.insertOrUpdateTalks(Arrays.asList(talk("1", me, "hello"), talk("2", me, "again")));

        // the link that NotificationCreator puts on a talk notification
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getPackageName()
                + "://talkroom/gid/g77"));
        // setClass keeps the view action and the data URI but aims the intent at
        // SplashLogoActivity, so Robolectric can build the splash screen with the link as its
        // start intent.
        SplashLogoActivity splash = Robolectric.buildActivity(SplashLogoActivity.class,
                link.setClass(RuntimeEnvironment.getApplication(), SplashLogoActivity.class)).setup().get();
        assertTrue(Screen.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15_000));
        // Follow is called twice because the link passes through the main screen before the room
        // opens.
        BaseContentActivity main = Screen.follow(splash);
        TalkRoomActivity room = Screen.follow(main);
        // The room id must come from the gid segment of the link's path.
        assertEquals("g77", room.getIntent().getStringExtra("room_id"));
        Screen.settle(300);
        // The settle lets the room load its list first; the adapter count must then equal the two
        // inserted talks.
        assertEquals(2, ((ListView) room.findViewById(R.id.list)).getAdapter().getCount());
        assertTrue(room.findViewById(R.id.edit_message).isShown());
    }

    @Test
    public void theGroupAndTalkSettingsScreensOpenFromTheirCallers() {
        BaseContentActivity main = Journey.signUp("Carol");
        assertTrue(Journey.setting(main, R.string.talk_settings) instanceof TalkRoomSettingsActivity);

        Journey.tab(main, "contact");
        // The contact tab is selected first, and the add-friend item is clicked while that tab is
        // shown.
        shadowOf(main).clickMenuItem(R.id.menu_add_friend);
        AddFriendsActivity add = Screen.follow(main);
        add.findViewById(R.id.btn_create_group).performClick();
        assertTrue(Screen.follow(add) instanceof CreateGroupActivity);
    }

    /**
     * Builds a Talk from the JSON fields its constructor reads: a plain text body of type
     * TYPE_PLANE from the given user, filed under g77, the room id that the link test opens.
     */
    private static Talk talk(String id, String user, String body) throws Exception {
        Talk t = new Talk(new JSONObject().put("id", id).put("data_created", "2026-01-02 03:04:05")
                .put("user_id", user).put("data_type", Talk.TYPE_PLANE).put("body", body));
        t.setGroupId("g77");
        return t;
    }
}
