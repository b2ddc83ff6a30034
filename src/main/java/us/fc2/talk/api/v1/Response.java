/*
 * Wraps one server reply: a response code, an optional exception, and the reply body kept both as
 * raw text and as a parsed JSONObject. The constructors parse the body once; a parse failure is
 * logged and leaves the parsed object null, so every typed getter then returns its default. Each
 * getter reads a key either from the top-level object or from a nested JSONObject passed in,
 * returning null or -1 when the key is absent or unreadable. The exception field is shared: parse
 * failures and the first failed string read record into it, and toString reports it ahead of the
 * JSON text.
 */
package us.fc2.talk.api.v1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.util.Logger;

public class Response {
	public static final String KEY_STATUS			= "status";

	public static final String RESPONSE_OK			= "OK";
	public static final String RESPONSE_NG			= "NG";
	public static final String RESPONSE_UNKNOWN		= "UNKNOWN";

	public static final String KEY_ERROR_MESSAGE	= "error_message";
	public static final String KEY_MESSAGE			= "message";
	public static final String KEY_ERROR_PARAM		= "error_param";

	public static final String KEY_MY_DATA			= "mydatadetail";

	public static final String KEY_ACCOUNT_STATUS	= "userLimitCode";
	public static final String KEY_SHOULD_DELETE	= "should_delete";
	public static final String KEY_IS_ACTIVATED_MAIL	= "activated_mail";

	public static final String KEY_GROUP			= "group";

	public static final String KEY_THUMBNAIL_URL	= "thumbnail_url";

	public static final String KEY_GROUP_ICON_URL	= "group_img_url";

	public static final String KEY_FC2_BLOG_URL		= "fc2blog_url";

	/** ログインエラー時のエラーメッセージ */
	public static final String NG_CODE_ACCOUNT_NONE				= "param error.";

	/** Fc2IDのログイン情報で新規登録された際のエラーメッセージ */
	public static final String NG_CODE_ACCOUNT_ALREADY_REGISTERED	= "Error Mail is Already Registered";

	/** APP IDのログイン情報で新規登録された際のエラーメッセージ */
	public static final String NG_CODE_PASS_ERROR		= "Password Error";

	public static final String KEY_THUMBNAIL_URL_2	= "url";

	public static final String KEY_THUMBNAIL_URL_3	= "thumbnail_large_url";

	public static final String KEY_ID				= "id";
	public static final String KEY_USER_NAME		= "name";
	public static final String KEY_USER_PROFILES	= "about_me";
	public static final String KEY_USER_SEX			= "gender";

	public static final String KEY_FAVORITE			= "favorite";

	public static final String KEY_LATITUDE			= "latitude";
	public static final String KEY_LONGITUDE		= "longitude";

	public static final String KEY_GPS_ACCURACY		= "gps_accuracy";

	public static final String KEY_DATA_TYPE		= "data_type";
	public static final String KEY_REQUEST_ID		= "request_id";
	public static final String KEY_CREATE_DATE		= "data_created";
	public static final String KEY_HEIGHT			= "height";
	public static final String KEY_WIDTH			= "width";

	public static final String KEY_ID_START			= "id_start";
	public static final String KEY_ID_END			= "id_end";
	public static final String KEY_REST				= "remain";

	public static final String KEY_CURRENT_STATUS	= "current_status";

	public static final String KEY_PUBLISH_MY_LOCATION	= "is_disp_map";
	public static final String KEY_IS_AUTH_MAP			= "is_auth_map";
	public static final String KEY_LATITUDE_2			= "lat";
	public static final String KEY_LONGITUDE_2			= "lng";

	public static final String KEY_PUSH_TYPE		= "push_type";
	/**
	 * KEY_GROUP_ID and KEY_USER_ID hold the same text as KEY_ID; which meaning applies depends on
	 * the object being read.
	 */
	public static final String KEY_GROUP_ID			= "id";
	public static final String KEY_USER_ID			= "id";
	public static final String KEY_USER_NAME_2		= "user_name";

	public static final String KEY_GROUP_ID_2		= "group_id";
	public static final String KEY_GROUP_ID_3		= "gId";
	public static final String KEY_DATATYPE			= "datatype";
	public static final String KEY_HEX_KEY			= "hex_key";
	public static final String KEY_HEX_KEY_2		= "hexkey";
	public static final String KEY_REASON			= "reason";

	public static final String MALE = "MALE";
	public static final String FEMALE = "FEMALE";
	public static final String SEX_DEFAULT = "SECRET";

	public static final String KEY_DATE				= "date";

	// サーバーメンテナンス
	public static final String KEY_MAINTENANCE_CODE	= "maintCode";
	public static final String KEY_MAINTENANCE_END	= "maintEndGmt";

	public static final String KEY_UUID				= "uuid";
	public static final String KEY_SECRET_TOKEN		= "secret_token";

	public static final String KEY_UPDATE_TIME		= "update_date";
	public static final String KEY_UNREAD_COUNT		= "unread_count";
	public static final String KEY_GROUP_NAME		= "group_name";
	public static final String KEY_GROUP_TYPE		= "group_type";

	public static final String KEY_BODY				= "body";

	public static final String KEY_START_ID				= "startId";

	public static final String KEY_WEBSITE_URL			= "siteUrl";
	public static final String KEY_WEBSITE_OWNER_NAME	= "uName";
	public static final String KEY_WEBSITE_THM_URL		= "thmUrl";
	public static final String KEY_LATITUDE_SPAN		= "lat_span";
	public static final String KEY_LONGITUDE_SPAN		= "lng_span";
	public static final String KEY_WEBSITE_OWNER_ID		= "uId";
	public static final String KEY_WEBSITE_CATEGORY_ID	= "wscId";
	public static final String KEY_WEBSITE_TITLE		= "title";
	public static final String KEY_WEBSITE_ID			= "wsId";
	public static final String KEY_WEBSITE_INDICATOR	= "num";

	/**
	 * Same key text as KEY_CURRENT_STATUS, and KEY_USER_STATUS_2 matches KEY_STATUS, so each pair
	 * reads the same field.
	 */
	public static final String KEY_USER_STATUS					= "current_status";

	public static final String KEY_USER_STATUS_2				= "status";

	public static final String KEY_USER_INDICATOR				= "user_num";

	public static final String KEY_VALID_VERSION_CODE			= "validVerCode";
	public static final String KEY_LATEST_VERSION_CODE			= "latestVerCode";

	public static final int SERVER_STATUS_NORMAL				= 0;
	public static final int SERVER_STATUS_PERIODIC_MAINTENANCE	= 1;
	public static final int SERVER_STATUS_EMERGENCY_MAINTENANCE	= 2;

	public static final String KEY_LOCATION_PUBLISH_POLISY		= "map_disp_policy";
	/**
	 * Flag values compared as strings; getBooleanValue instead reads numeric 0 and 1 directly.
	 */
	public static final String TRUE								= "1";
	public static final String FALSE							= "0";

	public static final String KEY_USER_ID_2					= "user_id";

	public static final String KEY_MEMBERS						= "members";

	public static final String KEY_FRIEND 						= "friend";
	public static final String KEY_RECENT_TALK 					= "recenttalk";

	public static final String KEY_MARKERS						= "markers";
	public static final String KEY_MARKER_TYPE					= "type";

	public static final String MARKER_TYPE_USER					= "user";
	public static final String MARKER_TYPE_WEBSITE				= "site";
	public static final String MARKER_TYPE_CLUSTER				= "cluster";

	public static final String KEY_DATA							= "data";

	// プッシュ種別
	public static final int PUSH_TYPE_TALK_ROOM_UPDATED		= 1;

	public static final int PUSH_TYPE_GROUP_UPDATED			= 2;

	public static final int PUSH_TYPE_AP_UPDATED				= 3;

	public static final int PUSH_TYPE_GROUP_INVITATION		= 10;

	public static final int PUSH_TYPE_FRIEND_INVITATION		= 11;


	/**
	 * Stored unchanged from the constructor; this class never interprets it.
	 */
	private int mResponseCode;

	/**
	 * Set by the two-argument exception constructors, by setException, by a failed parse in the
	 * (int, String) constructor or setResponseJson, and by the first failed string read.
	 */
	private Exception mException;

	/**
	 * Null when no body was given or parsing failed; every single-key getter checks this before
	 * reading.
	 */
	private JSONObject mResponseJson;

	/**
	 * Raw text is kept even when parsing fails, so it can still be logged or fetched through
	 * getJsonString.
	 */
	private String mJsonString;

	/**
	 * Bodyless reply: every getter returns its default and getStatus yields UNKNOWN.
	 */
	public Response(int responseCode) {
		mResponseCode = responseCode;
		mException = null;
		mResponseJson = null;
		mJsonString = null;
	}

	public Response(int responseCode, Exception e) {
		mResponseCode = responseCode;
		mException = e;
		mResponseJson = null;
		mJsonString = null;
	}

	/**
	 * Unlike the (int, String) constructor, a parse failure here does not replace e; it is only
	 * printed and logged, so e stays the reported cause.
	 */
	public Response(int responseCode, Exception e, String json) {
		mResponseCode = responseCode;
		mException = e;
		mResponseJson = null;
		mJsonString = null;
		// A null json leaves both body fields null.
		if (json != null) {
			mJsonString = json;
			try {
				mResponseJson = new JSONObject(json);
			} catch (JSONException ejson) {
				ejson.printStackTrace();
				Logger.e(mJsonString);
				mResponseJson = null;
			} catch (NumberFormatException ejson) {
				ejson.printStackTrace();
				Logger.e(mJsonString);
				mResponseJson = null;
			}
		}
	}

	/**
	 * The parse exception is stored in mException, so getException explains why getResponseJson is
	 * null.
	 */
	public Response(int responseCode, String json) {
		mResponseCode = responseCode;
		if (json != null) {
			mJsonString = json;
			try {
				mResponseJson = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.e(mJsonString);
				mResponseJson = null;
				mException = e;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Logger.e(mJsonString);
				mResponseJson = null;
				mException = e;
			}
		}
	}

	/**
	 * Defaults to 1; this class only stores and returns it.
	 */
	private int mRequestVersion = 1;

	public void setRequestVersion(int ver) {
		mRequestVersion = ver;
	}

	public int getRequestVersion() {
		return mRequestVersion;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * レスポンスステータスを取得します。
	 * @return
	 * OK		正常に処理が完了
	 * NG		何らかのエラーで処理失敗(エラー詳細はgetMessage参照)
	 * UNKNOWN	status値が正しく取得できず、判定できない(エラー詳細はgetException参照)
	 */
	public String getStatus() {
		// Comparison is case-sensitive: {"status":"OK"} gives OK, {"status":"ok"} gives UNKNOWN,
		// and a missing key or unparsed body reads as null and also gives UNKNOWN.
		String status = getStringValue(KEY_STATUS);
		if (status == null) {
			status =RESPONSE_UNKNOWN;
		}
		else if (status.equals(RESPONSE_OK) == false && status.equals(RESPONSE_NG) == false) {
			status = RESPONSE_UNKNOWN;
		}

		return status;
	}

	/**
	 * Null when the body has no "message" key or was not parsed.
	 */
	public String getMessage() {
		return  getStringValue(KEY_MESSAGE);
	}

	/**
	 * False whenever the body was not parsed, even if the raw text contains the key.
	 */
	public boolean has(String key) {
		return mResponseJson != null && mResponseJson.has(key);
	}

	public String getStringValue(String key) {
		return getStringValue(mResponseJson, key);
	}

	/**
	 * Returns null when json is null or lacks the key; when the read itself fails it returns the
	 * literal "no value" instead, and keeps any earlier exception rather than overwriting it.
	 */
	public String getStringValue(JSONObject json, String key) {
		String value = null;
		if (json != null && json.has(key)) {
			try {
				value = json.getString(key);
			} catch (JSONException e) {
				value = "no value";
				if (mException == null) {
					mException = e;
				}
			}
		}

		return value;
	}

	public int getIntegerValue(String key) {
		return getIntegerValue(mResponseJson, key);
	}

	/**
	 * -1 is returned for a null object, a missing key or a non-integer value, so a stored -1
	 * cannot be told apart from a missing field.
	 */
	public int getIntegerValue(JSONObject jsonObj, String key) {
		int value = -1;
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getInt(key);
			} catch (JSONException e) {
				// do nothing
			}
		}

		return value;
	}

	public long getLongValue(String key) {
		return getLongValue(mResponseJson, key);
	}

	/**
	 * Same -1 fallback as getIntegerValue, with the same ambiguity for a stored -1.
	 */
	public long getLongValue(JSONObject jsonObj, String key) {
		long value = -1;
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getLong(key);
			} catch (JSONException e) {
				// do nothing
			}
		}

		return value;
	}

	public Boolean getBooleanValue(String key) {
		return getBooleanValue(mResponseJson, key);
	}

	/**
	 * value が 0 or 1 の場合には Integerでの値取得を試み、false/trueに
	 * 変換します。
	 */
	public Boolean getBooleanValue(JSONObject jsonObj, String key) {
		// Stays null when the key is absent or the value is neither boolean nor integer; in the
		// integer fallback any nonzero value counts as true, e.g. 2 gives true.
		Boolean value = null;
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				value = jsonObj.getBoolean(key);
			} catch (JSONException e) {
				try {
					int v = jsonObj.getInt(key);
					value = v == 0 ? false : true;
				} catch (JSONException e1) {
					// do nothing
				}
			}
		}

		return value;
	}

	public JSONObject getJsonObject(String key) {
		return getJsonObject(mResponseJson, key);
	}

	/**
	 * Null when the key is absent or its value is not an object.
	 */
	public JSONObject getJsonObject(JSONObject jsonObj, String key) {
		JSONObject object = null;
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				object = jsonObj.getJSONObject(key);
			} catch (JSONException e) {
				// do nothing
			}
		}

		return object;
	}

	public JSONArray getJsonArray(String key) {
		return getJsonArray(mResponseJson, key);
	}

	/**
	 * Null when the key is absent or its value is not an array; NumberFormatException is swallowed
	 * just like JSONException.
	 */
	public JSONArray getJsonArray(JSONObject jsonObj, String key) {
		JSONArray array = null;
		if (jsonObj != null && jsonObj.has(key)) {
			try {
				array = jsonObj.getJSONArray(key);
			} catch (JSONException e) {
				// do nothing
			} catch (NumberFormatException e) {
				// do nothing
			}
		}

		return array;
	}

	/**
	 * The raw text is replaced before parsing, so it is kept even if the parse fails; a failure
	 * clears the parsed body and overwrites any earlier exception.
	 */
	public void setResponseJson(String json) {
		try {
			mJsonString = json;
			mResponseJson = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			mResponseJson = null;
			mException = e;
		}
	}

	public JSONObject getResponseJson() {
		return mResponseJson;
	}

	public String getJsonString() {
		return mJsonString;
	}

	/**
	 * Overwrites whatever exception was recorded before, including a parse failure.
	 */
	public void setException(Exception e) {
		mException = e;
	}

	public Exception getException() {
		return mException;
	}

	@Override
	public String toString() {
		// When both are present the exception's message wins over the JSON text; with neither,
		// null is returned.
		String value = null;
		if (mResponseJson != null) {
			value = mResponseJson.toString();
		}
		if (mException != null) {
			value = mException.getLocalizedMessage();
		}

		return value;
	}
}
