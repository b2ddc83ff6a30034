/*
 * Base class for a store built on one SQLite table. The constructor opens or creates the named
 * database file, and subclasses supply onCreateTable and onUpgradeTable. openDatabase runs one of
 * these inside a single transaction when the stored schema version differs from the requested one.
 * getDatabase reopens the file if closeDatabase has closed it, and clear drops the table and
 * creates it again.
 */
package us.fc2.talk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDatabase {

	protected SQLiteDatabase mDatabase;
	protected Context mContext;
	private String mFileName;
	private String mTableName;
	private int mVersion;
	
	public abstract void onCreateTable(SQLiteDatabase db);
	public abstract void onUpgradeTable(SQLiteDatabase db, int curVer, int oldVer);
	
	public BaseDatabase(Context context, String dbFileName, String tableName, int version) {
		mContext = context;
		mFileName = dbFileName;
		mTableName = tableName;
		mVersion = version;
		openDatabase();
	}
	
	public synchronized void openDatabase() {
		if (mDatabase == null || (!mDatabase.isOpen())) {
			mDatabase = mContext.openOrCreateDatabase(mContext.getDatabasePath(mFileName).getPath(), 0, null);
			// Check version
			int oldVersion = mDatabase.getVersion();
			// A stored version of 0 means a new file, so the table is created; an older version
			// runs the upgrade, with the new version passed first. A newer stored version runs
			// neither, yet the stored version is still set back to mVersion.
			if (mVersion != oldVersion) {
				mDatabase.beginTransaction();
				try {
					if (oldVersion == 0) { // No Table 
						onCreateTable(mDatabase);
					} else if (oldVersion < mVersion) {
						onUpgradeTable(mDatabase, mVersion, oldVersion);
					}
					mDatabase.setVersion(mVersion);
					mDatabase.setTransactionSuccessful();
				} finally {
					mDatabase.endTransaction();
				}
			}
		}
	}

	public synchronized void closeDatabase() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
			mDatabase = null;
		}
	}
	
	public boolean isOpen() {
		return ((mDatabase == null) ? false : mDatabase.isOpen());
	}

	public void clear() {
		String query = "drop table " + mTableName + ";";
		mDatabase.execSQL(query);
		onCreateTable(mDatabase);
	}
	
	public SQLiteDatabase getDatabase() {
		if (mDatabase == null || (!mDatabase.isOpen())) {
			openDatabase();
		}
		return mDatabase;
	}

	
}
