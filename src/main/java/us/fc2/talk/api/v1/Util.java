/*
 * Static helpers for the API layer: SHA-256 hashing of a string to uppercase hex, and conversion
 * between milliseconds and "yyyy-MM-dd HH:mm:ss" text in GMT. Both date conversions share one
 * SimpleDateFormat, which is not thread-safe, so each use synchronizes on it.
 */
package us.fc2.talk.api.v1;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {
	/** ハッシュ化アルゴリズム */
	private static final String SHA256 = "SHA-256";

	/**
	 * Locale.US keeps the digits and separators fixed regardless of the device locale; the static
	 * block sets the GMT zone once.
	 */
	private static final SimpleDateFormat GMT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	static {
		synchronized (GMT_FORMAT) {
			GMT_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
	}


	/**
	 * 文字列をハッシュ化その16進数表記にします。ハッシュ化アルゴリズムは、SHA-256になります。
	 * @param original ハッシュ化する文字列
	 * @return ハッシュ化した文字列
	 */
	public static final String toSha256Hash(String original) {
		String s = null;

		if (original != null) {
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance(SHA256);
			} catch (NoSuchAlgorithmException e) {
				// Null is returned when the runtime has no SHA-256 provider.
				return s;
			}

			digest.reset();
			// getBytes uses the platform default charset, so non-ASCII input hashes the same only
			// where that charset matches.
			digest.update(original.getBytes());
			byte[] hash = digest.digest();
			s = toHexString(hash);
		}

		return s;
	}

	/**
	 * バイナリ配列を16進数表記の文字列にします。
	 * @param bytes バイナリ配列
	 * @return 16進数表記の文字列
	 */
	public static final String toHexString(byte[] bytes) {
		String s = null;
		if (bytes == null) {
			return s;
		}

		StringBuilder builder = new StringBuilder();
		for (byte b: bytes) {
			// Each byte yields two hex digits, high nibble first; masking drops sign extension,
			// e.g. byte -1 gives 15 then 15, shown as "FF" after uppercasing. An empty array gives
			// "".
			builder.append(Integer.toHexString(b>>4 & 0x0f));
			builder.append(Integer.toHexString(b>>0 & 0x0f));
		}

		s = builder.toString().toUpperCase();

		return s;
	}

	/**
	 * GMT時刻 ("yyyy-MM-dd HH:mm:ss")をミリ秒に変換します。
	 * @param gmt GMT時刻
	 * @return ミリ秒
	 */
	public static long gmtToMillis(String gmt) {
		// Stays 0 on a parse failure, which cannot be told apart from the epoch itself.
		long time = 0;

		try {
			Date date = null;
			synchronized (GMT_FORMAT) {
				date = GMT_FORMAT.parse(gmt);
				time = date.getTime();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * Inverse of gmtToMillis; the format has no milliseconds, so a round trip truncates to whole
	 * seconds.
	 */
	public static String millsToGmt(long mills) {
		synchronized (GMT_FORMAT) {
			return GMT_FORMAT.format(new Date(mills));
		}
	}
}
