/*
 * Keeps a local table of GeoHex ids, each with the time it was last stored, on top of
 * BaseDatabase, which supplies mDatabase. insert refreshes or adds ids and delete removes them.
 * The two readers turn the table into a comma-separated list of ids and into the newest store time
 * as a GMT string.
 */
package us.fc2.talk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import us.fc2.talk.api.v1.Util;
import us.fc2.util.Logger;

/**
 * Inside this class, Columns means the nested interface below, which hides the one inherited from
 * Group.Columns.
 */
public class GeoHexDatabase extends BaseDatabase implements Group.Columns {

	public static final String DB_FILE_NAME = "geohex.db";
	public static final String DB_TABLE_NAME = "geohex";
	public static final int DB_VERSION = 1;

	/**
	 * Returned by getLatestTime when there is no row or the stored time cannot be converted.
	 */
	private static final String DEFAULT_DATE = "2013-01-01 00:00:00";

	public interface Columns {
		public static final String GEO_ID = "id";
		public static final String UPDATE_DATE = "update_date";

		public static final int IDX_GEO_ID = 0;
		public static final int IDX_UPDATE_DATE = 1;
	}

	public GeoHexDatabase(Context context) {
		super(context, DB_FILE_NAME, DB_TABLE_NAME, DB_VERSION);
	}

	@Override
	public void onCreateTable(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();
		builder.append("create table if not exists ").append(DB_TABLE_NAME)
		.append(
				"("
						+ Columns.GEO_ID + " text primary key, "
						+ Columns.UPDATE_DATE + " integer default 0"
				)
				.append(");");
		String sql = builder.toString();
		db.execSQL(sql);
		Logger.d("  sql : " + sql);
	}

	@Override
	public void onUpgradeTable(SQLiteDatabase db, int newVersion,
			int oldVersion) {
	}

	/**
	 * Works as an upsert inside one transaction. Each id's timestamp is updated first, and when no
	 * row matched, a new row with that id is inserted. If any step throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls back every id. A null list does
	 * nothing.
	 */
	public synchronized void insert(List<String> ids) {
		if (ids != null) {
			mDatabase.beginTransaction();
			try {
				for (String id : ids) {
					ContentValues values = new ContentValues(2);
					// Stored as epoch milliseconds, which is the value getLatestTime sorts on.
					values.put(Columns.UPDATE_DATE, System.currentTimeMillis());
					String whereStr = Columns.GEO_ID + " = ?";
					String[] whereArgs = new String[] { id };
					int rows = mDatabase.update(DB_TABLE_NAME, values, whereStr, whereArgs);
					if (rows == 0) {
						values.put(Columns.GEO_ID, id);
						mDatabase.insert(DB_TABLE_NAME, null, values);
						Logger.d("  insert : " + id);
					} else {
						Logger.d("  update : " + id);
					}
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
		}
	}

	/**
	 * Removes all given ids in one transaction. Ids with no row are passed over without error.
	 */
	public synchronized void delete(String... ids) {
		if (ids != null) {
			mDatabase.beginTransaction();
			try {
				for (String id : ids) {
					String whereStr = Columns.GEO_ID + " = ?";
					String[] whereArgs = new String[] { id };
					mDatabase.delete(DB_TABLE_NAME, whereStr, whereArgs);
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
		}
	}

	public String getStoredIds() {
		StringBuilder builder = new StringBuilder();
		Cursor c = null;
		try {
			c = mDatabase.query(DB_TABLE_NAME, null, null, null, null, null, null);
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			do {
				builder.append(c.getString(Columns.IDX_GEO_ID)).append(",");
			} while(c.moveToNext());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Strips the trailing comma, so rows "a" and "b" give "a,b".
		return builder.length() > 0 ? builder.substring(0, builder.length() - 1) : null;
	}

	public String getLatestTime() {
		String gmtTime = null;
		Cursor c = null;
		try {
			String orderBy = Columns.UPDATE_DATE + " DESC";
			// Sorting update_date in descending order with a limit of 1 picks the most recently
			// stored row.
			c = mDatabase.query(DB_TABLE_NAME, null, null, null, null, null, orderBy, "1");
			if (c == null || !c.moveToFirst()) {
				return DEFAULT_DATE;
			}
			long mills = c.getLong(Columns.IDX_UPDATE_DATE);
			gmtTime = Util.millsToGmt(mills);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return gmtTime == null ? DEFAULT_DATE : gmtTime;
	}
}
