/*
 * Keeps a SQLite map from an image URL to a local file path and the time that path was saved.
 * Entries older than an expiry age count as absent; the age is one day unless setExpireDate
 * changes it. setLocalPath inserts or refreshes a row, getLocalPath reads it and checks its age,
 * and deleteAll drops and recreates the table through the helper's upgrade path. Each of these
 * calls opens the database through the helper and closes it again before returning.
 */
package us.fc2.talk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import us.fc2.util.Logger;

public class ImageCacheDatabase {
	public static final int DB_VERSION = 1;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
	 */
	private static final long DEDAULT_EXPIRE_DATE = 24 * 60 * 60 * 1000;

	public static final String DB_FILE_NAME = "images.db";
	public static final String DB_TABLE_NAME = "images";

	private ImageCacheHelper mHelper;
	private long mExpireDate;

	public interface Columns {
		public static final String URL = "url";
		public static final String LOCAL_PATH = "local_path";
		public static final String UPDATE_DATE = "update_date";
	}

	public ImageCacheDatabase(Context context) {
		mHelper = new ImageCacheHelper(context, DB_FILE_NAME, null, DB_VERSION);
		mExpireDate = DEDAULT_EXPIRE_DATE;
	}

	/**
	 * キャッシュの有効期間を設定する
	 * @param expireDate 有効期間を msec で指定
	 */
	public void setExpireDate(long expireDate) {
		mExpireDate = expireDate;
	}

	/**
	 * Returns null when no row matches the URL or when the row is older than mExpireDate. With the
	 * default age, a row saved 25 hours ago gives 90,000,000 > 86,400,000, so the result is null.
	 * String.valueOf turns a null url into the text "null".
	 */
	public String getLocalPath(String url) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String localPath = null;
		Cursor c = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(Columns.URL);
			where.append(" = ?");
			String[] whereArgs = new String[] { String.valueOf(url) };
			c = db.query(DB_TABLE_NAME, null, where.toString(), whereArgs, null, null, null, "1");
			if (c != null && c.moveToFirst()) {
				// 更新日を確認し有効期限をすぎていないかを確認する
				long updateDate = c.getLong(c.getColumnIndex(Columns.UPDATE_DATE));
				Logger.d("  update : " + updateDate);
				long current = System.currentTimeMillis();
				// The comparison is strict, so an entry whose age equals mExpireDate exactly is
				// still returned.
				if (mExpireDate < (current - updateDate)) {
					Logger.d("  expire date : " + mExpireDate + " / " + (current - updateDate));
					return null;
				}
				localPath = c.getString(c.getColumnIndex(Columns.LOCAL_PATH));
				Logger.d("  local path : " + localPath);
			} else {
				Logger.d("  not match url : " + url);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			// This runs in finally, so the database is closed on the early expiry return as well.
			db.close();
		}
		return localPath;
	}

	/**
	 * A null url or path is ignored. The method updates first and inserts only when no row
	 * changed, both in one transaction, so each URL keeps one row whose time is refreshed on every
	 * save.
	 */
	public void setLocalPath(String url, String localPath ) {
		if (url == null || localPath == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(Columns.LOCAL_PATH, localPath);
		long current = System.currentTimeMillis();
		values.put(Columns.UPDATE_DATE, current);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			String where = Columns.URL + " = ?";
			int count = db.update(DB_TABLE_NAME, values, where, new String[] { url });
			if (count <= 0) {
				// The URL is added only for the insert, because the update already finds the row
				// through the where clause.
				values.put(Columns.URL, url);
				db.insert(DB_TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	public void deleteAll() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Empties the cache by reusing onUpgrade, which drops the table and recreates it; the
		// version numbers passed are not used there.
		mHelper.onUpgrade(db, 0, DB_VERSION);
		db.close();
	}

	private class ImageCacheHelper extends SQLiteOpenHelper implements Columns {
		public ImageCacheHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ").append(DB_TABLE_NAME).append("(");
			sql.append(URL).append(" TEXT PRIMARY KEY,");
			sql.append(LOCAL_PATH).append(" TEXT NOT NULL DEFAULT '',");
			sql.append(UPDATE_DATE).append(" INTEGER DEFAULT 0");
			sql.append(");");
			String create = sql.toString();
			db.execSQL(create);

			StringBuilder url_index = new StringBuilder();
			// This has no IF NOT EXISTS, so a rebuild depends on the preceding DROP TABLE having
			// removed the old index together with its table.
			url_index.append("CREATE INDEX IDX_URL ON ").append(DB_TABLE_NAME).append("(").append(URL).append(");");
			String create_url_index = url_index.toString();
			db.execSQL(create_url_index);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			StringBuilder sql = new StringBuilder();
			// This has no IF EXISTS, so the table must exist when onUpgrade runs.
			sql.append("DROP TABLE ").append(DB_TABLE_NAME).append(";");
			String delete = sql.toString();
			db.execSQL(delete);
			onCreate(db);
		}
	}
}
