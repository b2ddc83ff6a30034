/*
 * Stores chat messages, chat groups, user contacts and map websites as four tables in one SQLite
 * file, using SQLiteOpenHelper to create the tables on first open and to migrate older schemas.
 * Write methods follow one pattern: an UPDATE keyed on the table's id column, then an INSERT only
 * when no row matched, usually inside a transaction. Read methods run a query and turn each cursor
 * row into a model object through that object's Cursor constructor, returning an empty list rather
 * than null. The map searches build raw SQL from integer bounds and an optional time window. Most
 * write and query methods are synchronized on this helper instance.
 */
package us.fc2.talk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import us.fc2.talk.data.WebsiteOnMap.Columns;
import us.fc2.util.Logger;

/**
 * One helper serves all four tables; SQLiteOpenHelper opens the database lazily on the first
 * getReadableDatabase or getWritableDatabase call and then runs onCreate or onUpgrade.
 */
public class TalkDatabase extends SQLiteOpenHelper {

	public static final String DB_FILE_NAME = "talk.db";

	/**
	 * When an installed database has a lower number, SQLiteOpenHelper calls onUpgrade with that
	 * old number, so every step added here needs a matching branch there.
	 */
	public static final int DB_VERSION = 7;

	public static final String DB_TALK_TABLE = "talk";

	public static final String DB_GROUP_TABLE = "talk_group";

	public static final String DB_USER_TABLE = "talk_user";

	public static final String DB_WEBSITE_TABLE = "talk_website";

	public TalkDatabase(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// Passes the full path from getDatabasePath instead of the bare name, so the file lives in
		// the app's database directory.
		super(context, context.getDatabasePath(name).getPath(), factory, version);
	}

	//---------------------------------------------------------------------
	// Talk data
	//---------------------------------------------------------------------
	public synchronized void insertOrUpdate(Talk talk) {
		if (talk == null) {
			return;
		}

		// The update and the fallback insert run in one transaction, so no other writer on this
		// connection can see the row missing between the two steps.
		final SQLiteDatabase db = getWritableDatabase();
		try {
			ContentValues values = talk.toContentValues();
			String whereClause = "talk_id= ?";
			String[] whereArgs = new String[]{talk.getTalkId()};

			db.beginTransaction();
			int updated = db.update(DB_TALK_TABLE, values, whereClause, whereArgs);
			// A return of zero means no row has this talk_id yet; the talk table has no primary
			// key, so insert alone would allow duplicates and this update-first check is what
			// keeps talk_id unique.
			if (updated <= 0) {
				db.insert(DB_TALK_TABLE, null, values);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * All talks are written in a single transaction, so one commit covers the whole list; an
	 * exception from any row skips setTransactionSuccessful and the finally block rolls every row
	 * back.
	 */
	public synchronized void insertOrUpdateTalks(List<Talk> talks) {
		if (talks == null) {
			Logger.e("talks null!");
			return;
		}

		final SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			for (Talk talk : talks) {
				ContentValues values = talk.toContentValues();
				String whereClause = "talk_id= ?";
				String[] whereArgs = new String[]{talk.getTalkId()};
				int updated = db.update(DB_TALK_TABLE, values, whereClause, whereArgs);
				if (updated <= 0) {
					db.insert(DB_TALK_TABLE, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized List<Talk> queryTalks(
			String[] columns,
			String selection,
			String[] selectionArgs,
			String orderby,
			String limit) {
		List<Talk> list=new ArrayList<Talk>();

		final SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query(DB_TALK_TABLE, columns, selection, selectionArgs, null, null, orderby, limit);
			// moveToFirst returns false on an empty result, which leaves the list empty instead of
			// reading a row that is not there.
			if (c != null && c.moveToFirst()) {
				do {
					Talk talk = new Talk(c);
					list.add(talk);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null){
				c.close();
			}
		}

		return list;
	}

	public List<Talk> getTalks(String groupId) {
		final String selection = "group_id = ?";
		final String[] selectionArgs = {groupId};
		// talk_id is a text column, so this order compares strings: "10" sorts before "9".
		final String orderby = "talk_id ASC";
		final String limit = null;

		return queryTalks(
				null,
				selection,
				selectionArgs,
				orderby,
				limit);
	}

	public List<Talk> getTalks(String groupId, long since) {
		// The comparison is strict, so a talk whose data_created equals since is left out; since
		// is bound as decimal text, e.g. 1500 becomes "1500".
		final String selection = "group_id = ? AND data_created > ?";
		final String[] selectionArgs = {groupId, Long.toString(since)};
		final String orderby = "talk_id ASC";
		final String limit = null;

		return queryTalks(
				null,
				selection,
				selectionArgs,
				orderby,
				limit);
	}

	public List<Talk> getTalks(String groupId, long since, int offset, int limit) {
		final String selection = "group_id = ? AND data_created > ?";
		final String[] selectionArgs = {groupId, Long.toString(since)};
		final String orderby = "talk_id ASC";
		// SQLite reads "a,b" in LIMIT as offset a and count b, so offset 20 and limit 10 give
		// "20,10", the 21st to 30th matching rows.
		final String limit_ = new StringBuilder().append(offset).append(",").append(limit).toString();

		return queryTalks(
				null,
				selection,
				selectionArgs,
				orderby,
				limit_);
	}

	public Talk getLastTalk(String groupId) {
		final String selection = "group_id = ?";
		final String[] selectionArgs = {groupId};
		// Descending order with limit 1 picks the greatest talk_id as a string, under the same
		// text ordering as getTalks.
		final String orderby = "talk_id DESC";
		final String limit = "1";

		List<Talk> list = queryTalks(
				null,
				selection,
				selectionArgs,
				orderby,
				limit);

		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized int deleteTalk(String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		return db.delete(DB_TALK_TABLE, whereClause, whereArgs);
	}

	public synchronized int deleteTalksInRoom(String roomID) {
		// An empty or null room id deletes nothing and reports zero rows.
		if (TextUtils.isEmpty(roomID)) {
			Logger.e("roomID is empty!");
			return 0;
		}
		String whereClause = "group_id= ?";
		String[] whereArgs = new String[]{roomID};
		return deleteTalk(whereClause, whereArgs);
	}

	//---------------------------------------------------------------------
	// Contact
	//---------------------------------------------------------------------
	public synchronized void insertOrUpdate(Contact contact) {
		if (contact == null) {
			return;
		}

		String id   = contact.getUserId();
		String name = contact.getUserName();
		ContentValues values = contact.toContentValues();

		// One timestamp is used for both update_time and, on the insert path, create_time, so a
		// new contact gets equal values for the two.
		long now = System.currentTimeMillis();
		values.put("update_time", now);

		String whereClause ="user_id = ?";
		String[] whereArgs = new String[]{id};
		SQLiteDatabase db = getWritableDatabase();
		try{
			db.beginTransaction();
			int updated = db.update(DB_USER_TABLE, values, whereClause, whereArgs);
			// create_time is added to the values only here, after the update found no row, so this
			// method writes it only for contacts being inserted.
			if (updated <= 0) {
				Logger.d("  add new contact. (" + id + ") " + name);
				values.put("create_time", now);
				db.insert(DB_USER_TABLE, null, values);
			} else {
				Logger.d("  update contact. (" + id + ") " + name);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Same upsert as insertOrUpdate(Contact), but every contact shares one transaction and a
	 * failure on any contact rolls back the whole list; each contact still gets its own
	 * currentTimeMillis reading.
	 */
	public synchronized void insertOrUpdateContacts(List<Contact> contacts) {
		if (contacts == null) {
			Logger.e("contacts null!");
			return;
		}

		final SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			for (Contact contact : contacts) {
				String id   = contact.getUserId();
				String name = contact.getUserName();
				ContentValues values = contact.toContentValues();

				long now = System.currentTimeMillis();
				values.put("update_time", now);

				String whereClause ="user_id = ?";
				String[] whereArgs = new String[]{id};
				int updated = db.update(DB_USER_TABLE, values, whereClause, whereArgs);
				if (updated <= 0) {
					Logger.d("  add new contact. (" + id + ") " + name);
					values.put("create_time", now);
					db.insert(DB_USER_TABLE, null, values);
				} else {
					Logger.d("  update contact. (" + id + ") " + name);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Same upsert as insertOrUpdate(Contact) without beginning a transaction, so the update and
	 * the insert each commit on their own unless a transaction is already open on this database.
	 */
	public synchronized void insertOrUpdateWithoutTransaction(Contact contact) {
		if (contact == null) {
			return;
		}

		String id   = contact.getUserId();
		String name = contact.getUserName();
		ContentValues values = contact.toContentValues();

		long now = System.currentTimeMillis();
		values.put("update_time", now);

		String whereClause ="user_id = ?";
		String[] whereArgs = new String[]{id};
		SQLiteDatabase db = getWritableDatabase();

		int updated = db.update(DB_USER_TABLE, values, whereClause, whereArgs);
		if (updated <= 0) {
			Logger.d("  add new contact. (" + id + ") " + name);
			values.put("create_time", now);
			db.insert(DB_USER_TABLE, null, values);
		} else {
			Logger.d("  update contact. (" + id + ") " + name);
		}
	}

	public synchronized List<Contact> queryContacts(
			String[] columns,
			String selection,
			String[] selectionArgs,
			String groupBy,
			String having,
			String orderBy,
			String limit) {

		List<Contact> contacts = new ArrayList<Contact>();
		final SQLiteDatabase db = getReadableDatabase();

		Cursor c = null;
		try {
			c = db.query(DB_USER_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			if (c != null && c.moveToFirst()) {
				do {
					Contact contact = new Contact(c);
					contacts.add(contact);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return contacts;
	}

	public synchronized int deleteContacts(String whereClause, String[] whereArgs) {
		final SQLiteDatabase db = getReadableDatabase();
		return db.delete(DB_USER_TABLE, whereClause, whereArgs);
	}

	/**
	 * Returns -1 if the count query yields no row, otherwise the number of rows with a non-null
	 * user_id.
	 */
	public int getContactCount() {
		final String sql = "select count(user_id) from talk_user";
		Cursor c = null;
		int ret = -1;
		try {
			c = getReadableDatabase().rawQuery(sql, null);
			if (c.moveToFirst()) {
				ret = c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}

	public Contact getContactByUserId(final String userId) {
		final String selection = "user_id = ?";
		// String.valueOf turns a null id into the text "null", so a null argument searches for
		// that literal instead of failing.
		final String[] selectionArgs = {String.valueOf(userId)};
		final String limit = "1";
		List<Contact> contacts = queryContacts(
				null,
				selection,
				selectionArgs,
				null,
				null,
				null,
				limit);

		return contacts.isEmpty() ? null : contacts.get(0);
	}

	/**
	 * Friends exclude hidden and blocked contacts. Paging applies only when limit is positive and
	 * offset is zero or more; e.g. limit 50 and offset 100 give "100,50", while the no-argument
	 * overload passes -1, -1 and gets every friend.
	 */
	public List<Contact> getFriendContacts(int limit, int offset) {
		final String selection = "is_friend= 1 AND is_hidden != 1 AND is_blocked != 1";
		String limitString = null;

		if (limit > 0 && offset >= 0) {
			limitString = offset + "," + limit;
		}

		return queryContacts(null, selection, null, null, null, null, limitString);
	}

	/**
	 * With ids given, returns friends whose user_id is not among them; with null or no ids,
	 * returns the same list as getFriendContacts().
	 */
	public List<Contact> getFriendContacts(String[] friendIds) {

		List<Contact> contacts = null;

		// create user id list string.
		if ( friendIds != null && friendIds.length != 0 ) {
			StringBuilder sb = new StringBuilder();
			List<String> idArgs = new ArrayList<String>();
			for ( String id : friendIds) {
				// Empty ids are skipped, so each "?" placeholder has exactly one bound argument.
				if (id.length() > 0) {
					sb.append("?").append(",");
					idArgs.add(id);
				}
			}
			int lastIndex = sb.lastIndexOf(",");
			// The trailing comma is cut at its index; for ids "a" and "b" the builder holds "?,?,"
			// and the clause becomes "user_id NOT IN (?,?)".
			final String selection  = "is_friend = 1 AND user_id NOT IN (" + sb.substring(0, Math.max(lastIndex, 0)) + ")";
			Logger.d("  where : " + selection);
			contacts = queryContacts(null, selection, idArgs.toArray(new String[idArgs.size()]), null, null, null, null);
			
		} else {
			contacts = this.getFriendContacts();
		}
		return contacts;
	}

	public List<Contact> getFriendContacts() {
		return getFriendContacts(-1, -1);
	}

	/**
	 * Reads the contact, changes one flag and writes the whole row back through insertOrUpdate,
	 * which also refreshes update_time; returns false when the id is null or no stored contact has
	 * it.
	 */
	public boolean setFriend(String userId, boolean isFriend) {
		if (userId == null) {
			return false;
		}
		Contact contact = getContactByUserId(userId);
		if (contact == null) {
			return false;
		}
		contact.setFriend(isFriend);
		insertOrUpdate(contact);
		return true;
	}

	public int unsetAllFriends() {
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		// A Boolean is stored by SQLite as the integer 0, matching the is_friend = 1 tests used by
		// the friend queries.
		values.put("is_friend", Boolean.valueOf(false));
		db.beginTransaction();
		int count = -1;
		try {
			// The bare column name as the where clause matches every row whose is_friend is
			// non-zero; the count of changed rows is returned, or -1 if the update threw an
			// SQLiteException.
			count = db.update(DB_USER_TABLE, values, "is_friend", null);
			db.setTransactionSuccessful();
		} catch (SQLiteException se) {
			Logger.w(se.getMessage());
		} finally {
			db.endTransaction();
		}
		return count;
	}

	/**
	 * Blocked contacts are returned whatever their friend or hidden flags; paging follows the same
	 * limit and offset rule as getFriendContacts(int, int).
	 */
	public List<Contact> getBlockedContacts(int limit, int offset) {
		final String selection = "is_blocked=1";
		String limitString = null;

		if (limit > 0 && offset >= 0) {
			limitString = offset + "," + limit;
		}

		return queryContacts(null, selection, null, null, null, null, limitString);
	}

	public boolean setBlocked(String userId, boolean isBlocked) {
		if (userId == null) {
			return false;
		}
		Contact contact = getContactByUserId(userId);
		if (contact == null) {
			return false;
		}
		// Same read-modify-write path as setFriend, so the stored row also gets a new update_time.
		contact.setBlocked(isBlocked);
		insertOrUpdate(contact);
		return true;
	}

	/**
	 * Hidden contacts are returned whatever their other flags, with the same paging rule as the
	 * friend and blocked lists.
	 */
	public List<Contact> getHiddenContacts(int limit, int offset) {
		final String selection = "is_hidden=1";
		String limitString = null;

		if (limit > 0 && offset >= 0) {
			limitString = offset + "," + limit;
		}

		return queryContacts(null, selection, null, null, null, null, limitString);
	}

	public boolean setHiddenFlag(String userId, boolean isHidden) {
		if (userId == null) {
			return false;
		}
		Contact contact = getContactByUserId(userId);
		if (contact == null) {
			return false;
		}
		contact.setHidden(isHidden);
		insertOrUpdate(contact);
		return true;
	}

	public List<Contact> getArroundContacts(int left, int top, int right, int bottom) {
		return getArroundContacts(left, top, right, bottom, -1, -1, -1);
	}

	public List<Contact> getArroundContacts(int left, int top, int right, int bottom, int count, int start) {
		return getArroundContacts(left, top, right, bottom, count, start, -1);
	}

	/**
	 * Bounds are the integer latitude and longitude stored in talk_user; min and max are taken so
	 * the corners may come in either order. Paging needs both count and start to be zero or more,
	 * and the time filter applies only together with paging and a positive withinHours.
	 */
	public List<Contact> getArroundContacts(int left, int top, int right, int bottom, int count, int start, int withinHours) {
		// Cutoff is now minus the window; withinHours 2 gives now minus 7,200,000 ms. The 60L
		// makes the product a long, so large hour counts do not overflow int.
		long withinMilliseconds = System.currentTimeMillis() - (withinHours * 60L * 60 * 1000);
		List<Contact> contacts = new ArrayList<Contact>();

		int minLat = Math.min(top, bottom);
		int maxLat = Math.max(top, bottom);
		int minLng = Math.min(left, right);
		int maxLng = Math.max(left, right);

		final String sql;
		if (count >= 0 && start >= 0) {
			if (withinHours <= 0) {
				sql = new StringBuilder().append("SELECT * FROM talk_user WHERE latitude BETWEEN ")
						.append(minLat).append(" AND ").append(maxLat)
						.append(" AND longitude BETWEEN ").append(minLng).append(" AND ").append(maxLng)
						.append(" AND latitude != 0 AND longitude != 0 ")
						.append("ORDER BY location_update_time DESC")
						.append(" LIMIT ").append(start).append(",").append(count).append(";").toString();
			} else {
				sql = new StringBuilder().append("SELECT * FROM talk_user WHERE latitude BETWEEN ")
						.append(minLat).append(" AND ").append(maxLat)
						.append(" AND longitude BETWEEN ").append(minLng).append(" AND ").append(maxLng)
						.append(" AND latitude != 0 AND longitude != 0 AND update_time>=").append(withinMilliseconds).append(" ")
						.append("ORDER BY location_update_time DESC ")
						.append(" LIMIT ").append(start).append(",").append(count).append(";").toString();
			}
		} else {
			// Without paging, every contact in the box is returned and withinHours plays no part.
			sql = new StringBuilder().append("SELECT * FROM talk_user WHERE latitude BETWEEN ")
					.append(minLat).append(" AND ").append(maxLat)
					.append(" AND longitude BETWEEN ").append(minLng).append(" AND ").append(maxLng)
					.append(" AND latitude != 0 AND longitude != 0 ")
					.append("ORDER BY location_update_time DESC;")
					.toString();
		}

		Logger.d("  sql> " + sql);

		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery(sql, null);
			if (c != null && c.moveToFirst()) {
				do {
					Contact contact = new Contact(c);
					contacts.add(contact);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return contacts;
	}

	//---------------------------------------------------------------------
	// Group
	//---------------------------------------------------------------------
	public synchronized void insertGroup(Group group) {
		if (group == null) {
			return;
		}
		final ContentValues values = group.toContentValues();
		final String groupId = group.getGroupId();

		// A group without an id, with an empty id, or with no values is not stored, because
		// group_id is the key that the update matches on.
		if (   groupId == null
				|| "".equals(groupId)
				|| values == null ) {
			return;
		}

		String whereClause ="group_id = ?";
		String[] whereArgs = new String[]{groupId};
		SQLiteDatabase db = getWritableDatabase();
		try{
			db.beginTransaction();
			int updated = db.update(DB_GROUP_TABLE, values, whereClause, whereArgs);
			if (updated <= 0) {
				db.insert(DB_GROUP_TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void insertGroups(List<Group> groupList) {
		if (groupList == null) {
			return;
		}

		final SQLiteDatabase db = getWritableDatabase();
		try{
			db.beginTransaction();
			for (Group group : groupList) {
				final ContentValues values = group.toContentValues();
				final String groupId = group.getGroupId();
						
				// Returning here skips setTransactionSuccessful, and the finally block's
				// endTransaction then rolls back every group already written in this call.
				if (   groupId == null
						|| "".equals(groupId)
						|| values == null ) {
					// don't break to invalidate all data in the transaction.
					return;
				}

				String whereClause ="group_id = ?";
				String[] whereArgs = new String[]{groupId};
				int updated = db.update(DB_GROUP_TABLE, values, whereClause, whereArgs);
				if (updated <= 0) {
					db.insert(DB_GROUP_TABLE, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized List<Group> queryGroups(
			String[] columns,
			String selection,
			String[] selectionArgs,
			String groupBy,
			String having,
			String orderBy,
			String limit) {

		List<Group> list = new ArrayList<Group>();

		final SQLiteDatabase db = getReadableDatabase();

		Cursor c = null;
		try {
			c = db.query(DB_GROUP_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			if (c != null && c.moveToFirst()) {
				do {
					Group group = new Group(c);
					list.add(group);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return list;
	}

	public synchronized int deleteGroups(String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		return db.delete(DB_GROUP_TABLE, whereClause, whereArgs);
	}

	public Group getGroupByGroupId(final String groupId) {
		final String selection = "group_id = ?";
		// A null id becomes the text "null" here, the same as in getContactByUserId.
		final String[] selectionArgs = {String.valueOf(groupId)};
		final String limit = "1";
		List<Group> list = queryGroups(
				null,
				selection,
				selectionArgs,
				null,
				null,
				null,
				limit);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Aliases group_id as _id because Android's CursorAdapter needs an _id column; the caller owns
	 * the returned cursor and must close it.
	 */
	public Cursor getAllGroupCursor() {
		final SQLiteDatabase db = getReadableDatabase();

		return db.query(
				DB_GROUP_TABLE,
				new String[] {
						"group_id as _id",
						"*"
				},
				null,
				null,
				null,
				null,
				"last_update DESC",
				null);
	}

	public List<Group> getAllGroups() {
		return getAllGroups(-1, -1);
	}

	/**
	 * Groups come newest last_update first; paging applies only when count is positive and start
	 * is zero or more, e.g. count 20 and start 40 give "40,20".
	 */
	public List<Group> getAllGroups(int count, int start) {
		String limit = null;
		if (count > 0 && start >= 0) {
			limit = new StringBuilder().append(start).append(",").append(count).toString();
		}
		String orderBy = "last_update DESC";

		return queryGroups(null, null, null, null, null, orderBy, limit);
	}

	public List<Group> getTalkGroup() {
		return getTalkGroup(-1, -1);
	}

	public List<Group> getTalkGroup(int count, int start) {
		// Keeps groups whose is_talk_room is anything but 1, including the default 0, in the same
		// order and paging as getAllGroups.
		String selection = "is_talk_room != 1";
		String limit = null;
		if (count > 0 && start >= 0) {
			limit = new StringBuilder().append(start).append(",").append(count).toString();
		}
		String orderBy = "last_update DESC";

		return queryGroups(null, selection, null, null, null, orderBy, limit);
	}

	// -----------------------------------------------------------------
	// SQLiteOpenHelper overrides
	// -----------------------------------------------------------------
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every create uses "if not exists", so running these on a database that already has some
		// tables only adds the missing ones.
		createTalkTable(db);
		createGroupTable(db);
		createUserTable(db);
		createWebsiteTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Creating the website table first covers every old version, because "if not exists" makes
		// the call do nothing when the table is already present.
		createWebsiteTable(db);

		// Databases older than version 2 lose their group rows, since the table is dropped and
		// rebuilt with the current columns; newer ones get only the columns added after their
		// version.
		if (oldVersion < 2) {
			dropGroupTable(db);
			createGroupTable(db);
		} else {
			// The checks are not else-if, so a database at version 3 runs all three column
			// additions in order.
			if (oldVersion < 4) {
				updateGroupTable3to4(db);
			}
			if (oldVersion < 6) {
				updateGroupTable5to6(db);
			}
			if (oldVersion < 7) {
				updateGroupTable6to7(db);
			}
		}

		// Databases older than version 3 lose all contacts; versions 3 and 4 get only
		// pay_point_tag, and the talk table is never changed by an upgrade.
		if (oldVersion < 3) {
			dropUserTable(db);
			createUserTable(db);
		} else if (oldVersion < 5) {
			updateUserTable4to5(db);
		}
	}

	private void createTalkTable(SQLiteDatabase db) {
		StringBuilder sbSql = new StringBuilder();
		// No primary key or index is declared on talk_id, so uniqueness depends on writers using
		// the update-then-insert methods above.
		sbSql.append("create table if not exists ").append(DB_TALK_TABLE).append(" (")
		.append("talk_id text not null, ")
		.append("talk_body text default '', ")
		.append("user_id text not null, ")
		.append("group_id text not null, ")
		.append("data_type integer default 0, ")
		.append("data_created integer default 0, ")
		.append("read_count integer default 0")
		.append(");");

		String sql = sbSql.toString();
		db.execSQL(sql);
	}

	private void dropTalkTable(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + DB_TALK_TABLE);
	}

	private void createGroupTable(SQLiteDatabase db) {
		StringBuilder sbSql = new StringBuilder();
		sbSql.append("create table if not exists ").append(DB_GROUP_TABLE).append(" (")
		.append("group_id text primary key, ")
		.append("group_name text default '', ")
		.append("group_icon_url text default '', ")
		.append("is_talk_room integer default 0, ")
		.append("members text default '', ")
		.append("last_update integer default 0, ")
		.append("unread_count integer default 0, ")
		.append("purchase_state text default null, ")
		.append("pay_point int default 0, ")
		.append("last_message text default ''")
		.append(");");

		String sql = sbSql.toString();
		db.execSQL(sql);
	}

	private void updateGroupTable3to4(SQLiteDatabase db) {
		// An SQLiteException, such as the one SQLite raises when the column already exists, is
		// swallowed so the remaining upgrade steps still run.
		try {
			db.execSQL("alter table " + DB_GROUP_TABLE
					+ " add column purchase_state text default null");
		} catch (SQLiteException e) {}
	}

	private void updateGroupTable5to6(SQLiteDatabase db) {
		try {
			db.execSQL("alter table " + DB_GROUP_TABLE
					+ " add column pay_point int default 0");
		} catch (SQLiteException e) {}
	}

	private void updateGroupTable6to7(SQLiteDatabase db) {
		try {
			db.execSQL("alter table " + DB_GROUP_TABLE
					+ " add column last_message text default ''");
		} catch (SQLiteException e) {}
	}

	private void dropGroupTable(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + DB_GROUP_TABLE);
	}

	private void createUserTable(SQLiteDatabase db) {
		StringBuilder sbSql = new StringBuilder();
		sbSql.append("create table if not exists ").append(DB_USER_TABLE).append(" (")
		.append("user_id text primary key, ")
		.append("user_name text default '', ")
		.append("status_comment text default '', ")
		.append("user_sex integer default 1, ")
		.append("profile_text text default '', ")
		.append("thumbnail_url text default '', ")
		.append("blog_url text default '', ")
		.append("is_friend integer default 0, ")
		.append("is_blocked integer default 0, ")
		.append("is_hidden integer default 0, ")
		.append("update_time integer default 0, ")
		.append("create_time integer default 0, ")
		.append("latitude integer default 0, ")
		.append("longitude integer default 0, ")
		.append("location_update_time integer default 0, ")
		.append("last_talk integer default 0, ")
		.append("is_disp_map integer default 0, ")
		.append("thumb_large text default '', ")
		.append("birthday text default '', ")
		.append("age integer default -1, ")
		.append("pay_point_tag integer default 0")
		.append(");");

		String sql = sbSql.toString();
		db.execSQL(sql);
		Logger.d("  sql : " + sql);

		// These indexes back the is_friend, is_blocked and is_hidden filters used by the contact
		// list queries.
		String indexFriend = "create index if not exists IDX_CONTACTS_FRIEND on talk_user(is_friend asc);";
		db.execSQL(indexFriend);

		String indexUserId = "create index if not exists IDX_USER_ID on talk_user(user_id asc);";
		db.execSQL(indexUserId);

		String indexIsBlocked = "create index if not exists IDX_BLOCKED on talk_user(is_blocked asc);";
		db.execSQL(indexIsBlocked);

		String indexIsHidden = "create index if not exists IDX_HIDDEN on talk_user(is_hidden asc);";
		db.execSQL(indexIsHidden);

	}

	private void updateUserTable4to5(SQLiteDatabase db) {
		try {
			db.execSQL("alter table " + DB_USER_TABLE
					+ " add column pay_point_tag integer default 0");
		} catch (SQLiteException e) {}
	}

	private void dropUserTable(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + DB_USER_TABLE);
	}

	/**
	 * Drops and recreates the talk, group and user tables, so all their rows are lost; the website
	 * table and its rows are not touched.
	 */
	public void clear() {
		final SQLiteDatabase db = getWritableDatabase();
		dropTalkTable(db);
		dropGroupTable(db);
		dropUserTable(db);

		createTalkTable(db);
		createGroupTable(db);
		createUserTable(db);
	}

	//---------------------------------------------------------------------
	// Website
	//---------------------------------------------------------------------
	public synchronized void insertOrUpdateWebsite(WebsiteOnMap site) {
		if (site == null) {
			return;
		}

		// The numeric site id is matched as text, because the website id column is declared as a
		// text primary key.
		final String id   = Integer.toString(site.getId());
		final String title = site.getTitle();
		ContentValues values = site.toContentValues();

		long now = System.currentTimeMillis();
		values.put(Columns.DATA_UPDATE_TIME.key(), now);

		String whereClause = Columns.ID.key() + " = ?";
		String[] whereArgs = new String[]{id};
		SQLiteDatabase db = getWritableDatabase();
		try{
			db.beginTransaction();
			int updated = db.update(DB_WEBSITE_TABLE, values, whereClause, whereArgs);
			if (updated <= 0) {
				Logger.d("  add new site. (" + id + ") " + title);
				// As with contacts, the create time is added only on the insert path, after the
				// update found no row.
				values.put(Columns.DATA_CREATE_TIME.key(), now);
				db.insert(DB_WEBSITE_TABLE, null, values);
			} else {
				Logger.d("  update site. (" + id + ") " + title);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * All sites share one transaction, so an exception on any site, including a null list element,
	 * rolls back the whole batch.
	 */
	public synchronized void insertOrUpdateWebsite(List<WebsiteOnMap> sites) {
		if (sites == null) {
			Logger.e("sites null!");
			return;
		}

		final SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			for (WebsiteOnMap site : sites) {
				String id   = Integer.toString(site.getId());
				String title = site.getTitle();
				ContentValues values = site.toContentValues();

				long now = System.currentTimeMillis();
				values.put(Columns.DATA_UPDATE_TIME.key(), now);

				String whereClause = Columns.ID.key() + " = ?";
				String[] whereArgs = new String[]{id};
				int updated = db.update(DB_WEBSITE_TABLE, values, whereClause, whereArgs);
				if (updated <= 0) {
					Logger.d("  add new site. (" + id + ") " + title);
					values.put(Columns.DATA_CREATE_TIME.key(), now);
					db.insert(DB_WEBSITE_TABLE, null, values);
				} else {
					Logger.d("  update site. (" + id + ") " + title);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized List<WebsiteOnMap> queryWebsites(
			String[] columns,
			String selection,
			String[] selectionArgs,
			String groupBy,
			String having,
			String orderBy,
			String limit) {

		List<WebsiteOnMap> sites = new ArrayList<WebsiteOnMap>();
		final SQLiteDatabase db = getReadableDatabase();

		Cursor c = null;
		try {
			c = db.query(DB_WEBSITE_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			if (c != null && c.moveToFirst()) {
				do {
					WebsiteOnMap website = new WebsiteOnMap(c);
					sites.add(website);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return sites;
	}

	public synchronized int deleteWebsites(String whereClause, String[] whereArgs) {
		final SQLiteDatabase db = getReadableDatabase();
		return db.delete(DB_WEBSITE_TABLE, whereClause, whereArgs);
	}

	/**
	 * Returns -1 if the count query yields no row; the column name comes from Columns so it stays
	 * aligned with the table definition.
	 */
	public int getWebsiteCount() {
		final StringBuilder sbSql = new StringBuilder();
		sbSql.append("select count(")
			.append(Columns.ID.key())
			.append(") from ")
			.append(DB_WEBSITE_TABLE);

		final String sql = sbSql.toString();
		Cursor c = null;
		int ret = -1;
		try {
			c = getReadableDatabase().rawQuery(sql, null);
			if (c.moveToFirst()) {
				ret = c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}

	public WebsiteOnMap getWebsiteById(final String websiteId) {
		final String selection  = Columns.ID.key() + " = ?";
		final String[] selectionArgs = {String.valueOf(websiteId)};
		final String limit = "1";
		List<WebsiteOnMap> list = queryWebsites(
				null,
				selection,
				selectionArgs,
				null,
				null,
				null,
				limit);

		return list.isEmpty() ? null : list.get(0);
	}

	public List<WebsiteOnMap> getArroundWebsites(int left, int top, int right, int bottom
			, int categoryId
			, int count, int start
			, int withinHours
			) {
		// The cutoff is computed even when withinHours is not positive, but it enters the SQL only
		// when withinHours is greater than zero.
		long withinMilliseconds = System.currentTimeMillis() - (withinHours * 60L * 60 * 1000);
		List<WebsiteOnMap> sites = new ArrayList<WebsiteOnMap>();

		int minLat = Math.min(top, bottom);
		int maxLat = Math.max(top, bottom);
		int minLng = Math.min(left, right);
		int maxLng = Math.max(left, right);

		StringBuilder sbSql = new StringBuilder();
		sbSql.append("SELECT * FROM ")
			.append(DB_WEBSITE_TABLE)
			.append(" WHERE ")
			.append(Columns.LATITUDE_E6.key())
			.append(" BETWEEN ")
			.append(minLat)
			.append(" AND ")
			.append(maxLat)
			.append(" AND ")
			.append(Columns.LONGITUDE_E6.key())
			.append(" BETWEEN ")
			.append(minLng)
			.append(" AND ")
			.append(maxLng)
			.append(" AND ")
			.append(Columns.LATITUDE_E6.key())
			.append(" != 0 AND ")
			.append(Columns.LONGITUDE_E6.key())
			.append(" != 0");

		// A negative categoryId turns the category filter off; 0 is a real filter and matches rows
		// with the column default.
		if (categoryId >= 0) {
			sbSql.append(" AND ").append(Columns.CATEGORY_ID.key()).append("==").append(categoryId);
		}

		if (withinHours > 0) {
			sbSql.append(" AND ").append(Columns.DATA_UPDATE_TIME.key()).append(">=").append(withinMilliseconds);
		}

		// Sites are ordered by LAST_UPDATE_SETTING, newest first, not by the local update time
		// used for the window.
		sbSql.append(" ORDER BY ").append(Columns.LAST_UPDATE_SETTING.key()).append(" DESC");
		// Here count 0 with start 0 still adds "LIMIT 0,0", which returns no rows, unlike the
		// group and contact list methods that need a positive count.
		if (count >= 0 && start >= 0) {
			sbSql.append(" LIMIT ").append(start).append(",").append(count).append(";");
		} else {
			sbSql.append(";");
		}
		final String sql = sbSql.toString();
		Logger.d("  sql> " + sql);

		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery(sql, null);
			if (c != null && c.moveToFirst()) {
				do {
					WebsiteOnMap site = new WebsiteOnMap(c);
					sites.add(site);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return sites;
	}

	private void createWebsiteTable(SQLiteDatabase db) {
		StringBuilder sbSql = new StringBuilder();
		// Column names come from WebsiteOnMap.Columns, so a key renamed there changes this schema
		// too, and existing databases receive no matching migration in onUpgrade.
		sbSql.append("create table if not exists ").append(DB_WEBSITE_TABLE).append(" (")
		.append(Columns.ID.key()).append(" text primary key")
		.append(", ").append(Columns.TITLE.key()).append(" text default ''")
		.append(", ").append(Columns.URL.key()).append(" text default ''")
		.append(", ").append(Columns.THUMBNAIL_URL.key()).append(" text detault ''")
		.append(", ").append(Columns.LATITUDE_E6.key()).append(" integer default 0")
		.append(", ").append(Columns.LONGITUDE_E6.key()).append(" integer default 0")
		.append(", ").append(Columns.CATEGORY_ID.key()).append(" integer default 0")
		.append(", ").append(Columns.DATA_UPDATE_TIME.key()).append(" integer default 0")
		.append(", ").append(Columns.DATA_CREATE_TIME.key()).append(" integer default 0")
		.append(", ").append(Columns.ENABLE.key()).append(" integer default 1")
		.append(", ").append(Columns.LAST_UPDATE_SETTING.key()).append(" integer default 0")
		.append(", ").append(Columns.OWNER_USER_ID.key()).append(" text default ''")
		.append(", ").append(Columns.OWNER_USER_NAME.key()).append(" text default ''")
		.append(");");

		String sql = sbSql.toString();
		db.execSQL(sql);
		Logger.d("  sql : " + sql);
	}

	private void dropWebsiteTable(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + DB_WEBSITE_TABLE);
	}
}
