package us.fc2.app;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.util.Locale;

import us.fc2.util.PrngFixes;

/**
 * アプリストアとの連携に係る処理.
 */
public class AppStore {

	/** API folder URL. */
	public static String[] sApiUrls = {
			"aHR0cDovL2FwcHMuZmMyLmNvbS9hcGk=",
			"aHR0cDovL2FwcHMtdGVzdC5mYzIuY29tL2FwaQ==",
	};

	/** Web site URL. */
	public static String[] sWebUrls = {
			"aHR0cDovL2FwcHMuZmMyLmNvbS8=",
			"aHR0cDovL2FwcHMtdGVzdC5mYzIuY29tLw==",
	};

	/** API folder URL. [0:APP Index] */
	public static final int INDEX_URL = 0;

	/** Cached language code. */
	private static String sLanguageCode;

	public AppStore() {
		PrngFixes.apply();
	}

	/**
	 * Get URI that indicates APIs location.
	 * @param index Index. [INDEX_URL]
	 * @return URI.
	 */
	public static Uri getApiUri(int index) {
		Uri uri = null;
		if (index >= 0 && index < sApiUrls.length) {
			byte[] bytes = Base64.decode(sApiUrls[index], Base64.DEFAULT);
			String apiUrl = new String(bytes);
			uri = Uri.parse(apiUrl);
		}
		return uri;
	}

	/**
	 * Get URI that indicates  YourAppList web page location.

	 * @param index Index. [INDEX_URL]
	 * @return URI.
	 */
	public static Uri getAppPageUri(int index) {
		Uri uri = null;
		if (index >= 0 && index < sWebUrls.length) {
			byte[] bytes = Base64.decode(sWebUrls[index], Base64.DEFAULT);
			String appListUrl = new String(bytes);
			uri = Uri.parse(appListUrl);
		}
		return uri;
	}

	/**
	 * 言語コードの取得.
	 * @return Language code. English: en, Japanese: ja.
	 */
	public static String getLanguageString() {
		if (!TextUtils.isEmpty(sLanguageCode)) {
			return sLanguageCode;
		}

		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (language.equals(Locale.ENGLISH.getLanguage())) {
			sLanguageCode = language;

		// NOTE: 中国語は国コード(小文字)で区別する (例: zh_TW -> tw)
		} else if (language.equals(Locale.CHINESE.getLanguage())) {
			sLanguageCode = locale.getCountry().toLowerCase(locale);

		// ---------------------------------------------
		// NOTE: bahasaの言語コードが「in」になってしまうので、国コードを使う
		} else if (language.equals("in")){
			sLanguageCode = locale.getCountry().toLowerCase(locale);
		// ---------------------------------------------
		// NOTE: デフォルトは言語コード
		} else {
			sLanguageCode = locale.getLanguage();
		}
		return sLanguageCode;
	}

}
