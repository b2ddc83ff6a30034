package us.fc2.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fc2.util.shortTime.ShortTimeAgo;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.talk.data.TalkDatabase;
import us.fc2.util.UrlValidater;

/** The rules that the resources, preference files and databases carry for every job. */
@RunWith(RobolectricTestRunner.class)
public class StorageAndResourcesTest {

    /**
     * The Robolectric application; every test reads resources, preference files and database paths
     * through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shortTimeAgoReadsThePinnedStrings() {
        // Each offset is pushed one more second back, so the age stays past the whole minute or
        // day even if the clock moves before the call: 5 × 60 000 + 1 000 ms is 5 min 1 s, which
        // must still read as 5 minutes.
        long now = System.currentTimeMillis();
        assertEquals("5 minutes ago", ShortTimeAgo.getShortTime(context, now - 5 * 60_000L - 1000));
        assertEquals("3 days ago", ShortTimeAgo.getShortTime(context, now - 3 * 86_400_000L - 1000));
    }

    @Test
    public void accountKeepsItsValuesInTheAccountFile() {
        // The setters on the shared account must write straight to the "account" preference file,
        // which the next lines read directly rather than through the account object.
        Fc2Talk.account.setName("Alice");
        Fc2Talk.account.setMailPassword("secret");
        String nameKey = context.getString(R.string.pref_key_my_name);
        String passKey = context.getString(R.string.pref_key_my_mail_pass);
        assertEquals("Alice", context.getSharedPreferences("account", Context.MODE_PRIVATE).getString(nameKey, null));
        // The name must not also appear in the default preferences, so it lives in one file only.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(context).contains(nameKey));
        // the password is stored encrypted and read back in clear
        String stored = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString(passKey, null);
        assertNotNull(stored);
        // Comparing with the raw stored string rather than the getter is what shows the value is
        // not kept as typed.
        assertNotEquals("secret", stored);
        assertEquals("secret", Fc2Talk.account.getMailPassword());
        // a profile whose birthday does not parse keeps the stored one
        Fc2Talk.account.storeMyProfile(new Response(0, "{\"bDay\":\"1990-05-01\"}"));
        Fc2Talk.account.storeMyProfile(new Response(0, "{\"bDay\":\"\"}"));
        assertEquals("1990-05-01", Account.BIRTHDAY_FORMAT.format(Fc2Talk.account.getBirthday().getTime()));
    }

    @Test
    public void urlValidaterAcceptsOnlyWholeHttpUrls() {
        // Only whole http or https URLs with no space pass; empty, null, the app's no_value
        // string, an ftp scheme and a space inside the host all fail.
        UrlValidater v = new UrlValidater();
        assertTrue(v.isValid("http://blog.example.com/"));
        assertTrue(v.isValid("https://example.com/a?b=c"));
        assertFalse(v.isValid(""));
        // The cast ties the null literal to the String parameter type of isValid.
        assertFalse(v.isValid((String) null));
        assertFalse(v.isValid(context.getString(R.string.no_value)));
        assertFalse(v.isValid("ftp://example.com/"));
        assertFalse(v.isValid("http://exa mple.com/"));
    }

    @Test
    public void talkDatabaseUpgradesAVersion3FileToVersion7() {
        String name = "upgrade.db";
        // The old schema is built by hand with plain SQLiteDatabase, so TalkDatabase later opens
        // an existing version 3 file rather than an empty one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
        old.execSQL("create table talk (talk_id text not null, talk_body text default '', user_id text not null,"
                + " group_id text not null, data_type integer default 0, data_created integer default 0,"
                + " read_count integer default 0)");
        old.execSQL("create table talk_group (group_id text primary key, group_name text default '',"
                + " group_icon_url text default '', is_talk_room integer default 0, members text default '',"
                + " last_update integer default 0, unread_count integer default 0)");
        // One row in talk_group lets the test check that the upgrade keeps existing data instead
        // of rebuilding the table empty.
        old.execSQL("insert into talk_group (group_id, group_name) values ('g1', 'kept')");
        old.execSQL("create table talk_user (user_id text primary key, user_name text default '')");
        // The stored version is what the later open at version 7 compares against; closing
        // releases the file before TalkDatabase reopens it.
        old.setVersion(3);
        old.close();

        SQLiteDatabase db = new TalkDatabase(context, name, null, 7).getWritableDatabase();
        // Columns added between versions 3 and 7 must exist on both tables; the set goes into the
        // failure message so a missing column shows.
        Set<String> group = columns(db, "talk_group");
        assertTrue(group.toString(), group.contains("purchase_state") && group.contains("pay_point")
                && group.contains("last_message"));
        assertTrue(columns(db, "talk_user").contains("pay_point_tag"));
        Cursor c = db.rawQuery("select group_name from talk_group where group_id = ?", new String[] {"g1"});
        assertTrue(c.moveToFirst());
        assertEquals("kept", c.getString(0));
        c.close();
        // After the upgrade the file's stored version must equal the requested 7.
        assertEquals(7, db.getVersion());
    }

    @Test
    public void emoticonsComeFromTheShippedAsset() {
        // The cursor must hold at least one row; its first text_code is then used to fetch that
        // emoticon's bitmap.
        Cursor c = Fc2Talk.emoticons.readEmoticons();
        assertTrue(c.getCount() > 0);
        c.moveToFirst();
        String code = c.getString(c.getColumnIndexOrThrow("text_code"));
        c.close();
        assertNotNull(Fc2Talk.emoticons.getBitmap(code, false));
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        return names;
    }
}
