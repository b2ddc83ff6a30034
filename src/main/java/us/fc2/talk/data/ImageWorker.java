/*
 * Writes a bitmap as a PNG into a fixed folder on external storage, naming the file by the SHA-256
 * hash of its URL, and returns the file path. It also holds a URL pattern that is used elsewhere
 * to check image links.
 */
package us.fc2.talk.data;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import us.fc2.talk.api.v1.Util;
import us.fc2.util.Logger;

public class ImageWorker {

	public static final String MATCH_URL = "^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$";

	public static String saveBitmap(Bitmap bitmap, String url) throws IOException {
		return saveBitmap(bitmap, url, null);
	}

	private static String saveBitmap(Bitmap bitmap, String url, String fileName) throws IOException {
		if (bitmap == null) {
			Logger.e("  bitmap is null");
			return null;
		}

		String path = null;
		// When external storage is not mounted, nothing is written and null is returned, the same
		// result as for a null bitmap.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String name;
			if (fileName != null) {
				name = fileName;
			} else {
				name = Util.toSha256Hash(url);
			}

			File outFile = null;
			FileOutputStream out = null;
			try {
				File sdCadDir = Environment.getExternalStorageDirectory();
				File outDir = new File(sdCadDir, "/FC2/talk/.image");
				outFile = new File(outDir, name + ".png");
				out = new FileOutputStream(outFile);
				// PNG is lossless, so the quality value 80 does not change the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
			} finally {
				if (out != null) {
					out.close();
				}
			}
			path = outFile.getPath();
		}

		return path;
	}
}
