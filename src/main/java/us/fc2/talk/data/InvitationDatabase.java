/*
 * Stores friend and group invitations in two tables of one SQLite file and turns rows back into
 * invitation objects. All queries, upserts and deletes go through the mDatabase handle from
 * BaseDatabase, and the core ones are synchronized on this instance. The list methods return only
 * rows whose rejected flag is not 1. The single lookups return an empty invitation instead of null
 * when nothing matches. clear drops both tables and recreates them empty.
 */
package us.fc2.talk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class InvitationDatabase extends BaseDatabase implements FriendInvitation.Columns, GroupInvitation.Columns {
	public static final int DB_VERSION = 1;

	public static final String DB_FILE_NAME = "invitation.db";
	public static final String DB_TABLE_NAME_FRIEND = "friend_invitation";
	public static final String DB_TABLE_NAME_GROUP = "group_invitation";

	public InvitationDatabase(Context context) {
		// Only the friend table name is passed to the base class; the group table is created and
		// handled in this class.
		super(context, DB_FILE_NAME, DB_TABLE_NAME_FRIEND, DB_VERSION);
	}

	@Override
	public void onCreateTable(SQLiteDatabase db) {
		StringBuilder FRIEND_SQL = new StringBuilder();
		FRIEND_SQL.append("CREATE TABLE IF NOT EXISTS ").append(DB_TABLE_NAME_FRIEND).append("(");
		FRIEND_SQL.append("request_id TEXT PRIMARY KEY,");
		FRIEND_SQL.append("user_id TEXT DEFAULT '',");
		FRIEND_SQL.append("name TEXT DEFAULT '',");
		FRIEND_SQL.append("thumbnail_url TEXT DEFAULT '',");
		FRIEND_SQL.append("current_status TEXT DEFAULT '',");
		FRIEND_SQL.append("is_rejected INTEGER DEFAULT 0");
		FRIEND_SQL.append(");");
		db.execSQL(FRIEND_SQL.toString());

		StringBuilder GROUP_SQL = new StringBuilder();
		// This column order must match the index constants in GroupInvitation.Columns, request_id
		// at 0 through is_rejected at 4, because GroupInvitation(Cursor) reads by position.
		GROUP_SQL.append("CREATE TABLE IF NOT EXISTS ").append(DB_TABLE_NAME_GROUP).append("(");
		GROUP_SQL.append(GROUP_INVITATION_ID).append(" TEXT PRIMARY KEY,");
		GROUP_SQL.append(GROUP_ID).append(" TEXT DEFAULT '',");
		GROUP_SQL.append(GROUP_NAME).append(" TEXT DEFAULT '',");
		GROUP_SQL.append(GROUP_ICON_URL).append(" TEXT DEFAULT '',");
		GROUP_SQL.append(IS_REJECTED_GROUP).append(" INTEGER DEFAULT 0");
		GROUP_SQL.append(");");
		db.execSQL(GROUP_SQL.toString());
	}

	/**
	 * バージョンを上げたときのアップグレード処理
	 */
	@Override
	public void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * A null invitation is ignored. The request ID selects the row, and String.valueOf turns a
	 * null ID into the text "null".
	 */
	public synchronized void insertOrUpdate(FriendInvitation invitation) {
		if (invitation == null) {
			return;
		}
		ContentValues value = invitation.toContentValues();
		String where = "request_id=?";
		insertOrUpdate(DB_TABLE_NAME_FRIEND, value, where, new String[] { String.valueOf(invitation.getRequestId()) });
	}

	public synchronized void insertOrUpdate(GroupInvitation invitation) {
		if (invitation == null) {
			return;
		}
		ContentValues value = invitation.toContentValues();
		String where = GroupInvitation.Columns.GROUP_INVITATION_ID + "=?";
		insertOrUpdate(DB_TABLE_NAME_GROUP, value, where, new String[] { String.valueOf(invitation.getRequestId()) });
	}

	/**
	 * Updates first and inserts only when no row matched, in one transaction, so saving the same
	 * request ID again replaces its row instead of hitting the primary key. If update or insert
	 * throws, setTransactionSuccessful is never reached and endTransaction rolls back.
	 */
	private synchronized void insertOrUpdate(String table, ContentValues value, String where, String[] whereArgs) {
		SQLiteDatabase db = mDatabase;
		try {
			db.beginTransaction();
			int count = db.update(table, value, where, whereArgs);
			if (count <= 0) {
				db.insert(table, null, value);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The arguments go straight to SQLiteDatabase.query. Each row becomes a FriendInvitation
	 * through its cursor constructor, and the cursor is closed in finally. The result is an empty
	 * list, not null, when nothing matches.
	 */
	public synchronized List<FriendInvitation> queryFriendInvitations(String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
		List<FriendInvitation> list = new ArrayList<FriendInvitation>();
		Cursor c = null;
		try {
			c = mDatabase.query(DB_TABLE_NAME_FRIEND, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);

			if (c != null && c.moveToFirst()) {
				do {
					list.add(new FriendInvitation(c));
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	/**
	 * A null projection returns all five columns in table order, which is what the positional
	 * GroupInvitation(Cursor) constructor needs.
	 */
	public synchronized List<GroupInvitation> queryGroupInvitations(String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
		List<GroupInvitation> list = new ArrayList<GroupInvitation>();
		Cursor c = null;
		try {
			c = mDatabase.query(DB_TABLE_NAME_GROUP, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);

			if (c != null && c.moveToFirst()) {
				do {
					list.add(new GroupInvitation(c));
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	// 拒否していない友達申請を取得する
	public List<FriendInvitation> getFriendInvitations() {
		// A row whose is_rejected is NULL is also left out, because a SQL comparison with NULL is
		// not true. The column defaults to 0, so rows inserted without the flag still match.
		String selection = "is_rejected!=1";
		return queryFriendInvitations(null, selection, null, null, null, null, null);
	}

	// 拒否していないグループ招待を取得する
	public List<GroupInvitation> getGroupInvitations() {
		String selection = GroupInvitation.Columns.IS_REJECTED_GROUP + "!=1";
		return queryGroupInvitations(null, selection, null, null, null, null, null);
	}

	// 該当する友達申請があれば取得アイテム。なければ初期化済みアイテム
	public FriendInvitation getFriendInvitation(String requestId) {
		StringBuilder selection = new StringBuilder();
		selection.append("request_id").append("=");
		selection.append("?");
		String[] selectionArgs = new String[] { String.valueOf(requestId) };
		String limit = "1";
		List<FriendInvitation> list = queryFriendInvitations(null, selection.toString(), selectionArgs, null, null, null, limit);
		// A miss gives a default-constructed FriendInvitation rather than null, so callers must
		// check its fields to tell a miss from a hit.
		return (list == null || list.isEmpty()) ? new FriendInvitation() : list.get(0);
	}

	// 該当するグループ招待があれば取得アイテム。なければ初期化済みアイテム
	public GroupInvitation getGroupInvitation(String requestId) {
		StringBuilder selection = new StringBuilder();
		selection.append(GroupInvitation.Columns.GROUP_INVITATION_ID).append("=");
		selection.append("?");
		String[] selectionArgs = new String[] { String.valueOf(requestId) };
		String limit = "1";
		List<GroupInvitation> list = queryGroupInvitations(null, selection.toString(), selectionArgs, null, null, null, limit);
		// For an unknown ID this returns a GroupInvitation whose group ID, name, icon URL and
		// request ID are all "" and whose rejected flag is false.
		return (list == null || list.isEmpty()) ? new GroupInvitation() : list.get(0);
	}

	/**
	 * Returns the number of rows removed. A null where clause removes every row in the table.
	 */
	private synchronized int delete(String tableName, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = mDatabase;
		int count = db.delete(tableName, whereClause, whereArgs);
		return count;
	}

	public int deleteFriendInvitation(String requestId) {
		String whereClause = "request_id=?";
		return delete(DB_TABLE_NAME_FRIEND, whereClause, new String[] { String.valueOf(requestId) });
	}

	public int deleteAllFriendInvitations() {
		return delete(DB_TABLE_NAME_FRIEND, null, null);
	}

	public int deleteGroupInvitation(String requestId) {
		String whereClause = GroupInvitation.Columns.GROUP_INVITATION_ID + "=?";
		return delete(DB_TABLE_NAME_GROUP, whereClause, new String[] { String.valueOf(requestId) });
	}

	public int deleteAllGroupInvitations() {
		return delete(DB_TABLE_NAME_GROUP, null, null);
	}

	/**
	 * DBをクリアする
	 */
	@Override
	public void clear() {
		// DROP TABLE has no IF EXISTS, so both tables must exist before onCreateTable rebuilds
		// them empty.
		String DROP = "drop table " + DB_TABLE_NAME_FRIEND + ";";
		mDatabase.execSQL(DROP);

		String DROP2 = "drop table " + DB_TABLE_NAME_GROUP + ";";
		mDatabase.execSQL(DROP2);

		onCreateTable(mDatabase);
	}
}
