/*
 * Serves emoticon images and text codes from a SQLite file that ships in the app assets. The
 * single instance comes from getInstance. Its constructor copies the asset file into the app's
 * database directory when no file is there yet, then opens it. Each lookup queries the one
 * emoticon table by char code or text code. Images are stored as blobs and decoded into Bitmaps on
 * every call, and a missing row or a failed decode gives null.
 */
package us.fc2.talk.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import us.fc2.util.Logger;

public class EmoticonsDatabase {

	public static final String DB_FILE_NAME = "emoticons.db";
	public static final String DB_TABLE_NAME = "emoticon";
	public static final int DB_VERSION = 1;

	private SQLiteDatabase mDatabase;
	private Context mContext;

	/**
	 * Created on first use and shared. The Context from the first call is kept for the life of the
	 * process, and later arguments are ignored.
	 */
	private static EmoticonsDatabase sSingleton = null;
	public static EmoticonsDatabase getInstance(Context context) {
		if (sSingleton == null) {
			sSingleton = new EmoticonsDatabase(context);
		}
		return sSingleton;
	}

	/**
	 * The copy must run before the open. Opening a missing file creates an empty database, and
	 * copyDatabase would then see that file and never copy. If the copy throws, the trace is
	 * printed and nothing is opened, so a later run copies again.
	 */
	private EmoticonsDatabase(Context context) {
		mContext = context;
		try {
			copyDatabase();
			openDatabase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * CHAR_CODE is stored in the _id column, so lookups by char code match against the row id
	 * column.
	 */
	public interface Columns {
		public static final String CHAR_CODE = "_id";
		public static final String SMALL_IMAGE = "small_image";
		public static final String LARGE_IMAGE = "large_image";
		public static final String GROUP_NAME = "group_name";
		public static final String LAST_USED_DATE = "last_used";
		public static final String TEXT_CODE = "text_code";
	}

	public synchronized void openDatabase() {
		Logger.i("+ openDatabase()");
		// Opens only when there is no handle or the old one was closed, so repeated calls reuse
		// one connection. closeDatabase nulls the field so the next call here opens again.
		if (mDatabase == null || !mDatabase.isOpen()) {
			// The full path from getDatabasePath is passed, so the file opened is the same one
			// copyDatabase wrote.
			mDatabase = mContext.openOrCreateDatabase(mContext
					.getDatabasePath(DB_FILE_NAME).getPath(),
					Context.MODE_PRIVATE, null);
		}
	}

	public synchronized void closeDatabase() {
		Logger.i("+ closeDatabase()");
		if (mDatabase == null || !mDatabase.isOpen())
			return;
		mDatabase.close();
		mDatabase = null;
	}

	private synchronized void copyDatabase() throws IOException {
		Logger.i("- copyDatabase()");

		// COPY BINARY IF DB FILE IS NOT EXISTS
		File db_file = mContext.getDatabasePath(DB_FILE_NAME);
		// Existence alone decides. An existing file is never replaced, even if the asset holds
		// different content.
		if (db_file.exists()) {
			Logger.d("  " + DB_FILE_NAME + "is already exists.");
		} else {
			Logger.d("  cloning emoticon database from assets");

			InputStream is = null;
		    OutputStream os = null;
		    try {
		        is = mContext.getAssets().open(DB_FILE_NAME);
		        // The databases directory may not exist yet on a fresh install, and
		        // FileOutputStream cannot create a file without its parent.
		        db_file.getParentFile().mkdirs();
		        os = new FileOutputStream(db_file);
		        copy(is, os);
		    } catch (IOException e) {
		        // Removing the half-written file makes the next start see no file and copy again,
		        // instead of opening a truncated database.
		        db_file.delete();
		        throw e;
		    } finally {
		        if (is != null) {
		        	is.close();
		        }
		        if (os != null) {
		        	os.close();
		        }
		    }
		}
	}

	/**
	 * Streams in 4 KB chunks until read returns -1, and returns the total byte count, which the
	 * caller here ignores.
	 */
	private static int copy(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024 * 4];
		int count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Returns all rows and columns. The caller owns the cursor and must close it.
	 */
	public Cursor readEmoticons() {
		Cursor c = mDatabase.query(DB_TABLE_NAME, null, null, null, null, null, null);
		return c;
	}

	public Bitmap getBitmap(long charCode, boolean getLargeImage) {
		Bitmap bitmap = null;
		// Negative char codes are rejected before any query and give null.
		if (charCode < 0) {
			return bitmap;
		}
		String targetCol = null;
		if (getLargeImage) {
			targetCol = Columns.LARGE_IMAGE;
		} else {
			targetCol = Columns.SMALL_IMAGE;
		}
		String[] projection = new String[] {
				Columns.CHAR_CODE,
				targetCol
		};
		String selection = Columns.CHAR_CODE + "= ?";
		String[] selectionArgs = new String[] {
				Long.toString(charCode)
		};
		// Only the first matching row is read, so a duplicated code resolves to whichever row
		// SQLite returns first.
		String limit = "1";
		Cursor c = mDatabase.query(
				DB_TABLE_NAME,
				projection,
				selection,
				selectionArgs,
				null, null, null, limit
		);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					// The whole blob is decoded in memory. decodeStream returns null when the
					// bytes are not a decodable image.
					byte[] buffer = c.getBlob(c.getColumnIndex(targetCol));
					ByteArrayInputStream is = new ByteArrayInputStream(buffer);
					bitmap = BitmapFactory.decodeStream(is);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Same lookup as the char code variant, but keyed on the text_code column. A null text code
	 * gives null without a query.
	 */
	public Bitmap getBitmap(String textCode, boolean getLargeImage) {
		Bitmap bitmap = null;
		if (textCode == null) {
			return bitmap;
		}
		String targetCol = null;
		if (getLargeImage) {
			targetCol = Columns.LARGE_IMAGE;
		} else {
			targetCol = Columns.SMALL_IMAGE;
		}
		String[] projection = new String[] {
				Columns.TEXT_CODE,
				targetCol
		};
		String selection = Columns.TEXT_CODE + "= ?";
		String[] selectionArgs = new String[] {
				textCode
		};
		String limit = "1";
		Cursor c = mDatabase.query(
				DB_TABLE_NAME,
				projection,
				selection,
				selectionArgs,
				null, null, null, limit
		);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					byte[] buffer = c.getBlob(c.getColumnIndex(targetCol));
					ByteArrayInputStream is = new ByteArrayInputStream(buffer);
					bitmap = BitmapFactory.decodeStream(is);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Returns the text code for a char code, or null when no row matches. Unlike getBitmap,
	 * negative codes are still queried.
	 */
	public String getTextCode(long charCode) {
		String s = null;
		String[] projection = new String[] {
				Columns.TEXT_CODE
		};
		String selection = Columns.CHAR_CODE + "= ?";
		String[] selectionArgs = new String[] {
				Long.toString(charCode)
		};
		String limit = "1";
		Cursor c = mDatabase.query(
				DB_TABLE_NAME,
				projection,
				selection,
				selectionArgs,
				null, null, null, limit
		);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					s = c.getString(c.getColumnIndex(Columns.TEXT_CODE));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return s;
	}
}
