/*
 * Robolectric tests drive the app's contact and friend screens as the signed-up user Alice, while
 * other accounts made through Device act on the server, and each check reads both what the screens
 * show and what the server records. Journey.signUp comes first in every test, since Alice's id is
 * then read from Fc2Talk.account and other accounts send requests to it. The static helpers share
 * one pattern: contactsTab waits for the list to load, row finds a visible row by its text, and
 * answer taps it and presses a button in its dialog. AddressBook serves the static rows as the
 * phone's contacts, and one test fills them.
 */
package us.fc2.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import us.fc2.talk.data.Contact;
import us.fc2.talk.fragments.AskForApprovalDialogFragment;
import us.fc2.talk.fragments.ContactsListFragment;
import us.fc2.talk.fragments.UserDataDialogFragment;

/** Friends and users, each from where the app starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    @Test
    public void contactsListShowsSectionsRemembersCollapseAndItsTalkItemOpensTheRoom() throws Exception {
        // Alice is the app's own user; her id comes from Fc2Talk.account once Journey.signUp has
        // returned.
        BaseContentActivity main = Journey.signUp("Alice");
        String alice = Fc2Talk.account.getUserId();
        Device bob = Device.signUp("Bob");
        Device carol = Device.signUp("Carol");
        // Bob's request and Carol's group with Alice as member exist before the tab opens, so its
        // first load holds both sections.
        bob.v1("TalkFriend/frinedrequest", "addid", alice);
        carol.v2("POST", "Room2/creategroup", "gName", "Hikers", "uIdMembers", alice);
        ContactsListFragment contacts = contactsTab(main);
        // Waits up to 10 s for the group name, then checks that requests, invitations and Alice's
        // own profile row are all shown.
        assertTrue(Screen.text(main), Screen.waitFor(() -> Screen.text(main).contains("Hikers"), 10_000));
        String text = Screen.text(main);
        assertTrue(text, text.contains("Friend requests") && text.contains("Bob")
                && text.contains("Group invitations") && text.contains("My profile") && text.contains("Alice"));

        // Bob's request, accepted in its dialog, turns into a friend row
        answer(main, contacts, "Bob", R.id.btn_positive);
        // The header count becomes "Friends (1)" once Bob's accepted request moves him out of the
        // requests section.
        assertTrue(Screen.text(main), Screen.waitFor(() -> Screen.text(main).contains("Friends (1)"), 10_000));

        // a collapsed section stays collapsed when the list is built again
        ExpandableListView list = list(contacts);
        View friends = row(list, "Friends (1)");
        // Tapping a group header collapses it, so Bob's child row leaves the shown text.
        list.performItemClick(friends, list.getPositionForView(friends), 0);
        Screen.settle(0);
        assertFalse(Screen.text(main).contains("Bob"));
        // Kept to compare by identity, because only a new adapter shows that the list was really
        // rebuilt.
        Object built = list.getExpandableListAdapter();
        main.getSupportActionBar().getTabAt(1).select(); // a tap on the shown tab reloads it
        // The text alone can't show a reload, since the old adapter also reads "Friends (1)"; both
        // conditions must hold.
        assertTrue(Screen.waitFor(() -> list.getExpandableListAdapter() != built
                && Screen.text(main).contains("Friends (1)"), 10_000));
        // Bob still hidden in the rebuilt list means the collapsed state was carried over.
        assertFalse(Screen.text(main), Screen.text(main).contains("Bob"));
        View header = row(list, "Friends (1)");
        // Expanded again so Bob's row is attached and can take the long press below.
        list.performItemClick(header, list.getPositionForView(header), 0);
        Screen.settle(0);

        // long press on the friend, "Talk": the room is asked for and opened
        list.showContextMenuForChild(row(list, "Bob"));
        // The context menu is an AlertDialog with a list; clickItem picks the entry by its title.
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(R.string.menu_title_talk));
        assertTrue(Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10_000));
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(TalkRoomActivity.class.getName(), room.getComponent().getClassName());
        // Creating Bob's single room with Alice returns the room the app opened, so the intent's
        // room_id must equal this gId.
        String gid = bob.v2("POST", "Room2/createsingle", "uId", alice, "isMapTalk", "0").getString("gId");
        assertEquals(gid, room.getStringExtra("room_id"));
    }

    @Test
    public void addFriendsHubListsOthersRefreshesAndOffersItsActions() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        // Bob exists so the list of other users has at least one entry besides Alice.
        Device.signUp("Bob");
        contactsTab(main);
        shadowOf(main).clickMenuItem(R.id.menu_add_friend);
        ActivityController<AddFriendsActivity> hub = Screen.open(main);
        ListView list = (ListView) hub.get().findViewById(android.R.id.list);
        assertTrue(Screen.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10_000));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // No listed contact may carry Alice's own user id.
            assertFalse(Fc2Talk.account.getUserId().equals(((Contact) list.getAdapter().getItem(i)).getUserId()));
        }

        // pull to refresh asks again and shows a new list
        Object shown = list.getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                hub.get().findViewById(R.id.refresh), "mListener")).onRefresh();
        // A different adapter object shows that the list was asked for again and rebuilt.
        assertTrue(Screen.waitFor(() -> list.getAdapter() != shown, 10_000));

        // a listed user's card sends a friend request that the server records
        Screen.settle(0);
        // The first user's id is saved before the tap so the server check below targets the same
        // user.
        String someone = ((Contact) list.getAdapter().getItem(0)).getUserId();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Screen.settle(0);
        // The user card is a dialog fragment added under the tag "user".
        UserDataDialogFragment card = (UserDataDialogFragment) hub.get().getSupportFragmentManager().findFragmentByTag("user");
        card.getDialog().findViewById(R.id.btn_friend_request).performClick();
        assertTrue(Screen.waitFor(() -> hub.get().getString(R.string.info_send_succeed_friend_request)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // Device.me calls as Alice, so "requested" is her side of the new request.
        assertEquals("requested", Device.me().v2("GET", "User2/profile", "uId", someone).getString("isFriend"));
        card.dismiss();

        // invite friends shares the app's text; the other buttons open their screens
        hub.get().findViewById(R.id.btn_invite_friends).performClick();
        // The invite button starts a chooser; the ACTION_SEND intent it wraps carries text with
        // Alice's name.
        Intent chooser = shadowOf(hub.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Alice"));
        // Pause and resume come between taps, as when the user returns from the started screen.
        hub.pause().resume();
        hub.get().findViewById(R.id.btn_search_talkid).performClick();
        assertEquals(SearchTalkIdActivity.class.getName(),
                shadowOf(hub.get()).getNextStartedActivity().getComponent().getClassName());
        hub.pause().resume();
        hub.get().findViewById(R.id.btn_create_group).performClick();
        assertEquals(CreateGroupActivity.class.getName(),
                shadowOf(hub.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchByTalkIdShowsNotFoundOrTheUserWhoseCardSendsARequest() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device bob = Device.signUp("Bob");
        // A talk id unique to the run: nanoTime 123456789012345 mod 1_000_000_000 gives
        // "bob789012345".
        String talkId = "bob" + System.nanoTime() % 1_000_000_000L;
        bob.v2("PUT", "User2/myprofile", "talkId", talkId);
        contactsTab(main);
        shadowOf(main).clickMenuItem(R.id.menu_add_friend);
        ActivityController<AddFriendsActivity> hub = Screen.open(main);
        hub.get().findViewById(R.id.btn_search_talkid).performClick();
        SearchTalkIdActivity search = Screen.<SearchTalkIdActivity>open(hub.get()).get();
        EditText field = (EditText) search.findViewById(R.id.field_talkid);

        // The "x" prefix makes an id no account was given, so only the not-found text appears.
        field.setText("x" + talkId);
        search.findViewById(R.id.btn_search_talkid).performClick();
        assertTrue(Screen.waitFor(() -> search.findViewById(R.id.text_result).isShown(), 10_000));

        field.setText(talkId);
        search.findViewById(R.id.btn_search_talkid).performClick();
        View result = search.findViewById(R.id.user_data);
        // A found user shows the user_data block and hides the not-found text; both are required.
        assertTrue(Screen.waitFor(() -> result.isShown() && !search.findViewById(R.id.text_result).isShown(), 10_000));
        assertEquals("Bob", ((TextView) result.findViewById(R.id.text_user_name)).getText().toString());
        result.findViewById(R.id.btn_friend_request).performClick();
        assertTrue(Screen.waitFor(() -> search.getString(R.string.info_send_succeed_friend_request)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // Bob's list of received requests holds Alice's id.
        assertTrue(bob.ids("TalkFriend/requestedlist", "user_id").contains(Fc2Talk.account.getUserId()));
    }

    @Test
    public void userDetailShowsTheProfileAndItsActionsReachTheServer() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device bob = Device.signUp("Bob");
        // The "&" checks that the value is form-encoded on the way in and shown back as typed.
        bob.v2("PUT", "User2/myprofile", "status", "hiking today", "about", "I & my dog");
        // A 1-pixel PNG gives Bob an icon, so thmUrl exists for the viewer check at the end.
        bob.upload("User2/myprofile", Device.png(1));
        bob.policy("all");
        // True and published positions differ (35.5 against 35.6), so the later "35.6" proves the
        // detail uses the published one.
        bob.v1("Geo/currentpos", "latTrue", "35.5", "lngTrue", "139.5", "latitude", "35.6", "longitude", "139.7");
        bob.v1("TalkFriend/frinedrequest", "addid", Fc2Talk.account.getUserId());
        // Bob's request puts him in Alice's contacts, where detailOfRequester opens his detail.
        UserDetailActivity d = detailOfRequester(main, "Bob").get();
        assertTrue(Screen.waitFor(() -> Screen.text(d).contains("I & my dog"), 10_000));
        String text = Screen.text(d);
        assertTrue(text, text.contains("Bob") && text.contains("hiking today"));

        // a request back to the one who asked makes both friends
        d.findViewById(R.id.btn_friend_request).performClick();
        // A request back to the user who asked makes both friends, so Bob's friend list gains
        // Alice.
        assertTrue(Screen.waitFor(() -> bob.ids("TalkFriend/friendsdetail", "id").contains(Fc2Talk.account.getUserId()), 10_000));

        d.findViewById(R.id.btn_start_talk).performClick();
        assertTrue(Screen.waitFor(() -> shadowOf(d).peekNextStartedActivity() != null, 10_000));
        Intent room = shadowOf(d).getNextStartedActivity();
        assertEquals(TalkRoomActivity.class.getName(), room.getComponent().getClassName());
        // The opened room must equal the single room Bob gets for Alice with isMapTalk "1".
        assertEquals(bob.v2("POST", "Room2/createsingle", "uId", Fc2Talk.account.getUserId(), "isMapTalk", "1")
                .getString("gId"), room.getStringExtra("room_id"));

        // The icon tap opens the image viewer with Bob's icon URL as its data.
        d.findViewById(R.id.image_user_icon).performClick();
        Intent icon = shadowOf(d).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), icon.getComponent().getClassName());
        assertEquals(bob.v2("GET", "User2/myprofile").getString("thmUrl"), icon.getData().toString());

        shadowOf(d).clickMenuItem(R.id.menu_block);
        // Blocking reaches the server: Alice's block list comes to hold Bob.
        assertTrue(Screen.waitFor(() -> Device.me().ids("TalkFriend/blocklist", "id").contains(bob.id), 10_000));
        shadowOf(d).clickMenuItem(R.id.menu_hidden);
        // Hiding is checked only in the local contact database, with no server call.
        assertTrue(Fc2Talk.talk.getContactByUserId(bob.id).isHidden());

        d.findViewById(R.id.btn_to_current_location).performClick();
        Uri geo = shadowOf(d).getNextStartedActivity().getData();
        // The map is opened through the app's own scheme, with the published latitude in the
        // query.
        assertEquals(d.getString(R.string.app_scheme_fc2geo), geo.getScheme());
        assertEquals("35.6", geo.getQueryParameter("lat"));
        // Opening Bob's location also finishes the detail screen.
        assertTrue(d.isFinishing());
    }

    @Test
    public void friendRequestsAreAcceptedOrRejectedAndBothSidesSeeTheResult() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        String alice = Fc2Talk.account.getUserId();
        Device bob = Device.signUp("Bob");
        Device carol = Device.signUp("Carol");
        bob.v1("TalkFriend/frinedrequest", "addid", alice);
        carol.v1("TalkFriend/frinedrequest", "addid", alice);
        ContactsListFragment contacts = contactsTab(main);
        // Both requests must be loaded before any is answered.
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains("Friend requests (2)"), 10_000));

        // The negative button rejects Carol; the count drops to one before Bob is answered.
        answer(main, contacts, "Carol", R.id.btn_negative);
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains("Friend requests (1)"), 10_000));
        answer(main, contacts, "Bob", R.id.btn_positive);
        // Once no request is left, the requests section disappears entirely.
        assertTrue(Screen.text(main), Screen.waitFor(() -> Screen.text(main).contains("Friends (1)")
                && !Screen.text(main).contains("Friend requests"), 10_000));

        assertTrue(Screen.text(main).contains("Bob"));
        assertTrue(bob.ids("TalkFriend/friendsdetail", "id").contains(alice));
        assertFalse(carol.ids("TalkFriend/friendsdetail", "id").contains(alice));
        // Exactly Carol is in Alice's rejected list, and nobody else.
        assertEquals(List.of(carol.id), Device.me().ids("TalkFriend/rejectedlist", "id"));
    }

    @Test
    public void reportFormRefusesAnEmptyOtherReasonAndSendsAFilledOne() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        Device bob = Device.signUp("Bob");
        bob.v1("TalkFriend/frinedrequest", "addid", Fc2Talk.account.getUserId());
        UserDetailActivity d = detailOfRequester(main, "Bob").get();
        assertTrue(Screen.waitFor(() -> Screen.text(d).contains("Bob"), 10_000));
        shadowOf(d).clickMenuItem(R.id.menu_irrelevance_user);
        InappropriateFormActivity form = Screen.<InappropriateFormActivity>open(d).get();
        Spinner reasons = (Spinner) form.findViewById(R.id.spinner_reason);
        // The last reason shows the extra text field; setSelection without animation, then settle,
        // lets it appear.
        reasons.setSelection(reasons.getCount() - 1, false);
        Screen.settle(0);
        EditText other = (EditText) form.findViewById(R.id.field_other);
        assertTrue(other.isShown());

        form.findViewById(R.id.btn_send).performClick();
        // An empty reason sets an error and the progress bar stays hidden, so nothing was sent.
        assertNotNull(other.getError());
        assertFalse(form.findViewById(R.id.progress_bar).isShown());

        other.setText("sends me spam");
        form.findViewById(R.id.btn_send).performClick();
        // With text filled in, the form sends, finishes and shows the send-complete toast.
        assertTrue(Screen.waitFor(form::isFinishing, 10_000));
        assertEquals(form.getString(R.string.send_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressBookUploadBefriendsMatchesAsTheAutoAddSettingsAllow() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        String alice = Fc2Talk.account.getUserId();
        Device bob = Device.signUp("Bob");
        Device carol = Device.signUp("Carol");
        Device dave = Device.signUp("Dave");
        // The rows are static and outlive a test, so they are cleared first.
        AddressBook.rows.clear();
        // tel returns "090..." in national form; dropping the leading 0 and adding "+81 " makes
        // "+81 90..." as a phone book stores it.
        AddressBook.rows.add(new Object[] { 1, "Bob", "+81 " + bob.tel().substring(1) });
        // Registering under ContactsContract.AUTHORITY routes the app's address book queries to
        // AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        FriendsManagementActivity manage = Journey.setting(main, R.string.friends_management);

        // the first upload asks first; a registered number in the address book becomes a friend
        int upload = R.string.pref_key_last_update_friends_list;
        Screen.clickPreference(manage, upload);
        // The first upload asks for consent in a dialog, which is accepted here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A last-upload time above 0 marks the upload as done; this first one gets 20 s.
        assertTrue(Screen.waitFor(() -> Fc2Talk.account.getLastUpdateFriendsList() > 0, 20_000));
        long first = Fc2Talk.account.getLastUpdateFriendsList();
        assertTrue(bob.ids("TalkFriend/friendsdetail", "id").contains(alice));

        // "add automatically" off: a new entry uploaded later stays a stranger
        uncheck(manage, R.string.pref_key_friend_auto_include);
        // Dave is added only after auto-add is off, so his number goes up in the second upload.
        AddressBook.rows.add(new Object[] { 2, "Dave", "+81 " + dave.tel().substring(1) });
        Screen.clickPreference(manage, upload);
        // A time later than the first upload's shows the second upload finished before Dave is
        // checked.
        assertTrue(Screen.waitFor(() -> Fc2Talk.account.getLastUpdateFriendsList() > first, 10_000));
        assertFalse(dave.ids("TalkFriend/friendsdetail", "id").contains(alice));

        // "allow others to add me" off: another's address book with my number adds nobody
        uncheck(manage, R.string.pref_key_allow_friend);
        // Alice registers a number, so Carol's upload below can match her.
        String mine = Device.me().tel();
        // The hash is sent as country code, a colon and the upper-case SHA-256 of the national
        // number.
        carol.v1("TalkAddress/upinternational", "tel_hashes", "81:" + Device.sha256(mine));
        // With "allow others to add me" off, Carol's matching upload must not make Alice her
        // friend.
        assertFalse(carol.ids("TalkFriend/friendsdetail", "id").contains(alice));
    }

    @Test
    public void blockedHiddenAndRejectedListsUndoTheirMark() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        String alice = Fc2Talk.account.getUserId();
        Device bob = Device.signUp("Bob");
        Device carol = Device.signUp("Carol");
        Device dave = Device.signUp("Dave");
        // Three requests let one account end up in each of the three lists.
        for (Device o : new Device[] { bob, carol, dave }) {
            o.v1("TalkFriend/frinedrequest", "addid", alice);
        }
        ContactsListFragment contacts = contactsTab(main);
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains("Friend requests (3)"), 10_000));
        // Each answer waits for the count to drop, so the next row is read from the updated list.
        answer(main, contacts, "Carol", R.id.btn_negative);
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains("Friend requests (2)"), 10_000));
        answer(main, contacts, "Bob", R.id.btn_positive);
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains("Friend requests (1)"), 10_000));
        answer(main, contacts, "Dave", R.id.btn_positive);
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains("Friends (2)"), 10_000));

        // long press: block Bob (on the server too), hide Dave (here only)
        ExpandableListView list = list(contacts);
        list.showContextMenuForChild(row(list, "Bob"));
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(R.string.menu_title_block));
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains("Friends (1)"), 10_000));
        // Blocking Bob from the long-press menu puts exactly him on the server's block list.
        assertEquals(List.of(bob.id), Device.me().ids("TalkFriend/blocklist", "id"));
        list.showContextMenuForChild(row(list, "Dave"));
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(R.string.menu_title_hidden));
        // Hiding Dave takes him off the list at once, with no wait.
        assertFalse(Screen.text(main).contains("Dave"));

        FriendsManagementActivity manage = Journey.setting(main, R.string.friends_management);
        BlackListActivity blocked = blackList(manage, R.string.pref_title_friend_block, "Bob");
        // Undoing the block on the block screen empties the server's block list.
        assertTrue(Screen.waitFor(() -> Device.me().ids("TalkFriend/blocklist", "id").isEmpty(), 10_000));
        // With no entry left, the block screen shows its empty view.
        assertTrue(Screen.waitFor(() -> blocked.findViewById(R.id.empty).isShown(), 10_000));

        blackList(manage, R.string.pref_title_friend_not_disp, "Dave");
        // Undoing the hide clears the local hidden mark on Dave's contact.
        assertFalse(Fc2Talk.talk.getContactByUserId(dave.id).isHidden());

        blackList(manage, R.string.pref_title_friend_reject, "Carol");
        // Undoing Carol's rejection makes Alice and Carol friends on the server.
        assertTrue(Screen.waitFor(() -> carol.ids("TalkFriend/friendsdetail", "id").contains(alice), 10_000));
        // The rejected list is then empty.
        assertTrue(Device.me().ids("TalkFriend/rejectedlist", "id").isEmpty());
    }

    @Test
    public void userPickerInvitesPickedFriendsIntoAGroup() throws Exception {
        BaseContentActivity main = Journey.signUp("Alice");
        String alice = Fc2Talk.account.getUserId();
        Device bob = Device.signUp("Bob");
        Device carol = Device.signUp("Carol");
        bob.v1("TalkFriend/frinedrequest", "addid", alice);
        carol.v1("TalkFriend/frinedrequest", "addid", alice);
        // The group id is kept to compare with Bob's invitations at the end.
        String gid = carol.v2("POST", "Room2/creategroup", "gName", "Hikers", "uIdMembers", alice).getString("gId");
        ContactsListFragment contacts = contactsTab(main);
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains("Friend requests (2)"), 10_000));
        answer(main, contacts, "Bob", R.id.btn_positive);
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains("Friend requests (1)"), 10_000));
        answer(main, contacts, "Carol", R.id.btn_positive);
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains("Friends (2)"), 10_000));
        // Accepting the invitation makes Alice a member, so the invitations section goes away.
        answer(main, contacts, "Hikers", R.id.btn_positive);
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains("Hikers")
                && !Screen.text(main).contains("Group invitations"), 10_000));

        ExpandableListView list = list(contacts);
        // Tapping the group row opens its detail screen.
        list.performItemClick(row(list, "Hikers"), list.getPositionForView(row(list, "Hikers")), 0);
        GroupDetailActivity d = Screen.<GroupDetailActivity>open(main).get();
        assertTrue(Screen.waitFor(() -> Screen.text(d).contains("Carol"), 10_000));
        d.findViewById(R.id.btn_invite_members).performClick();
        // The started intent is peeked before Screen.open uses it, so the result can be paired
        // with it later.
        Intent asked = shadowOf(d).peekNextStartedActivity();
        UserPickerActivity picker = Screen.<UserPickerActivity>open(d).get();

        // members are left out: only Bob is offered
        ListView friends = (ListView) picker.findViewById(R.id.list);
        // Only Bob is offered: Carol is already a member, and Alice herself is not listed.
        assertEquals(1, friends.getAdapter().getCount());
        assertEquals("Bob", ((Contact) friends.getAdapter().getItem(0)).getUserName());
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        picker.findViewById(R.id.btn_done).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver activity results by itself, so the picker's result is
        // passed back to the detail screen here.
        shadowOf(d).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(Screen.waitFor(() -> d.getString(R.string.info_group_invite).equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // Bob's group invitations hold exactly the Hikers group.
        assertEquals(List.of(gid), bob.ids("TalkGroup/requestedgroops", "group_id"));
    }

    // ---------------------------------------------------------------- helpers

    /** Contacts tab, the friend request of {@code name}, its "profile" button: the user detail. */
    static ActivityController<UserDetailActivity> detailOfRequester(BaseContentActivity main, String name) {
        // The requester must first be shown in the contacts list before its row can be tapped.
        ContactsListFragment contacts = contactsTab(main);
        assertTrue(Screen.waitFor(() -> Screen.text(main).contains(name), 10_000));
        // The approval dialog's info button opens the requester's detail instead of answering.
        answer(main, contacts, name, R.id.btn_info);
        return Screen.open(main);
    }

    /** Taps the friend request or group invitation {@code name} in the contacts list, answers its dialog. */
    static void answer(BaseContentActivity main, ContactsListFragment contacts, String name, int button) {
        ExpandableListView list = list(contacts);
        // Position comes from getPositionForView, because the list's flat position differs from
        // the order of its children.
        list.performItemClick(row(list, name), list.getPositionForView(row(list, name)), 0);
        // Settling lets the dialog fragment attach before it is looked up by its tag "dialog".
        Screen.settle(0);
        ((AskForApprovalDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(button).performClick();
    }

    /** Taps a checked box and waits until the server has taken the new value. */
    static void uncheck(android.preference.PreferenceActivity screen, int key) {
        CheckBoxPreference box = (CheckBoxPreference) Screen.pref(screen, key);
        // The box must start checked, so the tap below always turns it off.
        assertTrue(box.isChecked());
        Screen.clickPreference(screen, key);
        // Waits up to 10 s for the box to show unchecked after the tap.
        assertTrue(Screen.waitFor(() -> !box.isChecked(), 10_000));
    }

    /** Opens a list of friends management, taps the one entry it shows and confirms. */
    static BlackListActivity blackList(FriendsManagementActivity manage, int title, String name) {
        Screen.clickPreference(manage, title);
        BlackListActivity screen = Screen.<BlackListActivity>open(manage).get();
        ListView rows = (ListView) screen.findViewById(android.R.id.list);
        // The list must hold exactly one row, and that row must show the name.
        assertTrue(Screen.waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 1
                && Screen.texts(rows.getChildAt(0)).contains(name), 10_000));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Screen.settle(0);
        // Tapping the row asks for confirmation, which is accepted.
        Screen.positive(ShadowAlertDialog.getLatestAlertDialog());
        return screen;
    }

    /** Selects the contacts tab and waits until its list is built. */
    static ContactsListFragment contactsTab(BaseContentActivity main) {
        // The contacts tab is looked up under the key "contact".
        ContactsListFragment f = (ContactsListFragment) Journey.tab(main, "contact");
        // The list counts as loaded once the view exists and its progress bar is no longer
        // VISIBLE.
        assertTrue(Screen.waitFor(() -> f.getView() != null
                && f.getView().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, 10_000));
        return f;
    }

    static ExpandableListView list(ContactsListFragment f) {
        return (ExpandableListView) f.getView().findViewById(R.id.expandable_list);
    }

    /** The list row that shows the text. */
    static View row(android.widget.AdapterView<?> list, String text) {
        // Only attached children are searched, so rows of collapsed groups or rows scrolled off
        // can't be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            for (String t : Screen.texts(child)) {
                if (t.contains(text)) {
                    return child;
                }
            }
        }
        // On failure, the message lists every shown text to show what the list held.
        List<String> all = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            all.addAll(Screen.texts(list.getChildAt(i)));
        }
        throw new AssertionError("no row with " + text + " in " + all);
    }

    /** Clicks the dialog's list item with the title, as a person picks a menu entry. */
    static void clickItem(AlertDialog dialog, String title) {
        android.widget.ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared by their string form, which is the text the dialog shows.
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                // Settles so the menu action has run before the caller checks its effect.
                Screen.settle(0);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** The device's address book: contacts with one phone number each (rows of id, name, number). */
    public static final class AddressBook extends ContentProvider {
        /**
         * Each row is {id, name, number}, and each contact has exactly one phone.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone queries get phone-data columns, other queries contact columns; projection,
            // selection, arguments and order are ignored.
            boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            MatrixCursor c = new MatrixCursor(phones
                    ? new String[] { "_id", "data_version", "contact_id", "display_name", "data1" }
                    : new String[] { "_id", "display_name", "has_phone_number" });
            for (Object[] r : rows) {
                // Row {1, "Bob", "+81 90..."} becomes phone row {1, 1, 1, "Bob", "+81 90..."} or
                // contact row {1, "Bob", "1"}; contact_id reuses the row id.
                c.addRow(phones ? new Object[] { r[0], 1, r[0], r[1], r[2] } : new Object[] { r[0], r[1], "1" });
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // No setup is needed, because the rows live in the static list.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert gives no URI, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
