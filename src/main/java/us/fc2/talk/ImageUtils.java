/*
 * Static helpers for images and files. They read an image's pixel size through a content resolver
 * without decoding its pixels, and read a file's byte size and format it as text. They also split
 * a path into name and extension, and query the media store to map a file path to a content URI or
 * to test whether a content URI is an image. The width and height getters each open the stream
 * through generateBitmapOptions and turn open, access or memory failures into -1.
 */
package us.fc2.talk;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import us.fc2.util.Logger;

public class ImageUtils {

	public static final int getImageWidth(Context context, Uri imageUri) {
		BitmapFactory.Options options = null;

		try {
			options = generateBitmapOptions(context, imageUri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return (options != null) ? options.outWidth : -1;
	}

	/**
	 * Works like getImageWidth but returns outHeight, so reading both sizes opens and
	 * bounds-decodes the stream twice.
	 */
	public static final int getImageHeight(Context context, Uri imageUri) {
		BitmapFactory.Options options = null;

		try {
			options = generateBitmapOptions(context, imageUri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return (options != null) ? options.outHeight : -1;
	}

	static BitmapFactory.Options generateBitmapOptions(Context context, Uri imageUri)
			throws FileNotFoundException, SecurityException, OutOfMemoryError {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With this flag decodeStream reads only the header to fill outWidth and outHeight and
		// returns no bitmap, so large images cost little memory.
		options.inJustDecodeBounds = true;

		final ContentResolver cr = context.getContentResolver();
		InputStream is = cr.openInputStream(imageUri);
		try {
			BitmapFactory.decodeStream(is, null, options);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return options;
	}

	/**
	 * @param filePath
	 * @return file size in bytes, or -1 if it could not be read
	 */
	public static final int getFileSize(String filePath) {
		int size = -1;

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(filePath));
			// On a freshly opened file stream, available() gives the bytes readable without
			// blocking, and that count is used as the size; a missing file leaves -1.
			size = fis.available();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return size;
	}

	/**
	 * File size to text
	 * @param filePath
	 * @return
	 */
	public static final String getFileSizeText(String filePath) {
		String text;

		int size = getFileSize(filePath);

		// Example: 1536 bytes falls in the KB range and gives "1.50 KB", 3145728 gives "3.00 MB",
		// and -1 from a failed read gives "unknown". The decimal separator follows the default
		// locale.
		if (0 <= size && size < 1024) {
			text = size + " B";
		}
		else if (1024.0f <= size && size < 1024.0f * 1024.0f) {
			text = String.format("%.2f", (float) size / 1024) + " KB";
		}
		else if (1024.0f * 1024.0f <= size) {
			text = String.format("%.2f", (float) size / (1024 * 1024)) + " MB";
		}
		else {
			text = "unknown";
		}

		return text;
	}

	/**
	 * Returns the text between the last slash and the last dot, e.g. "/sdcard/a/photo.jpg" gives
	 * "photo"; the name needs a dot after its last slash.
	 */
	public static String clipFileName(String filePath) {
		int extLast = filePath.lastIndexOf(".");
		int pathLast = filePath.lastIndexOf("/");
		return filePath.substring(pathLast + 1, extLast);
	}

	/**
	 * Returns the text after the last dot, e.g. "photo.jpg" gives "jpg"; with no dot, lastIndexOf
	 * is -1 and the whole path comes back.
	 */
	public static String clipExtension(String filePath) {
		int extLast = filePath.lastIndexOf(".");
		return filePath.substring(extLast + 1);
	}

	public static Uri convertPathToMediaUri(Context context, String filePath) {

		final String[] mediaUri = new String[] { BaseColumns._ID };
		final String selection = MediaStore.MediaColumns.DATA + " = ?";
		final String[] selectionArgs = new String[] { filePath };
		final ContentResolver cr = context.getContentResolver();
		// Matches rows whose DATA column equals the path exactly; only the first match is used,
		// and no match returns null.
		final Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaUri, selection, selectionArgs, null);
		final int columnIndex = c.getColumnIndexOrThrow(BaseColumns._ID);
		Uri media = null;
		if (c.moveToFirst()) {
			int id = c.getInt(columnIndex);
			String imagePath = "content://media/external/images/media/" + id;
			media = Uri.parse(imagePath);
			Logger.d("  media uri : " + media.toString());
		}
		c.close();
		return media;
	}

	/**
	 *
	 * @param context
	 * @param contentUri
	 * @return true if image
	 */
	public static boolean checkMimeType(Context context, Uri contentUri) {
		final String[] mimeUri = new String[] { MediaStore.MediaColumns.MIME_TYPE };
		final ContentResolver cr = context.getContentResolver();
		final Cursor c = cr.query(contentUri, mimeUri, null, null, null);
		boolean check = false;

		if (c != null && c.moveToFirst()) {
			final int columnIndex = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
			final String mimeStr = c.getString(columnIndex);
			// True when the MIME type text contains "image" anywhere, e.g. "image/png"; no row or
			// a null cursor gives false.
			check = (mimeStr.contains("image"));
		}
		if (c != null) {
			c.close();
		}
		return check;
	}
}
