/*
 * Keeps the user's account data in the "account" preference store wrapped by PreferenceProvider.
 * The licence agreement version and the talk ID display flag are kept in the default store
 * instead, so clear() does not remove them. One shared instance comes from newInstance, and its
 * constructor first rewrites old numeric sex and map-policy values into the current strings.
 * storeMyProfile and storeGeosetting copy only the fields a server response contains into the
 * individual setters. Reject areas and website categories are each stored as one newline-joined
 * string. Static helpers check names, talk IDs, profile text and URLs, and pick the matching error
 * message from resources.
 */
package us.fc2.talk.data;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.GCMRegistrar;
import us.fc2.talk.R;
import us.fc2.talk.api.v1.Response;
import us.fc2.util.Logger;
import us.fc2.util.PreferenceProvider;
import us.fc2.util.SimpleEncrypter;

public class Account {
	
	/**
	 * Separator between the serialized items in the reject-area and category lists, so no
	 * serialized item may itself contain a newline.
	 */
	private static final String DELIMITER = "\n";
	
	public static final String PREFERENCE_NAME_ACCOUNT = "account";
	
	/**
	 * Shared instance created lazily by newInstance and reused for the rest of the process.
	 */
	private static Account sAccount;
	
	public static final int				NAME_LENGTH_MAX = 128;
	// Old version
	public static final String OLD_MAP_POLICY_PUBLIC = "0";
	public static final String OLD_MAP_POLICY_FRIENDS = "1";
	public static final String OLD_MAP_POLICY_WITHOUT_FRIENDS = "2";
	public static final String OLD_MAP_POLICY_CUSTOM = "3";
	public static final String OLD_MAP_POLICY_PRIVATE = "4";
	public static final String OLD_MALE = "0";
	public static final String OLD_FEMALE = "1";
	public static final String OLD_SEX_UNKNOWN = "2";

	// アカウントのステータス
	public static final String ACCOUNT_STATUS_UNKNOWN	= "0";
	public static final String ACCOUNT_STATUS_NORMAL	= "1";
	public static final String ACCOUNT_STATUS_FREEZE	= "9";
	
	
	/**
	 * Shared formatter for stored birthdays such as "1990-04-01"; every use synchronizes on it
	 * because SimpleDateFormat keeps mutable parse state.
	 */
	public static final SimpleDateFormat BIRTHDAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);

	private static final Pattern VALID_URL_PATTERN = Pattern.compile("^https?://\\S+");
	//電話番号、メールアドレスチェック用文字パターン
	private static final Pattern INVALID_STR_PATTERN = Pattern.compile("((0|\\+)([\\d-－−—‐─━ー…〜~]{9,19}))|([a-zA-Z0-9])+([a-zA-Z0-9\\._\\-\\+])*@([a-zA-Z0-9_-])+([a-zA-Z0-9\\._-]+)+");
	/**
	 * Talk ID character rule: one or more ASCII letters, digits, dots, hyphens or underscores,
	 * checked against the whole input.
	 */
	private static final Pattern VALID_TALKID_PATTERN = Pattern.compile("^[a-zA-Z0-9\\.\\-_]+$");
	
	private Fc2Talk mContext;
	/**
	 * Store cleared by clear(); holds almost every value in this class.
	 */
	private PreferenceProvider mPreferences;
	/**
	 * Default store, which clear() leaves alone, so its values survive deleteLocalAccount.
	 */
	private PreferenceProvider mPreferencesSystem;
	/**
	 * In-memory time that isInfoDisp compares against the stored info time; starts at 0 and is
	 * never saved until updateInfoLastUpdate runs.
	 */
	private long mInfoDisplay = 0;
	
	/**
	 * Runs once per process because of the singleton, so each stored value is migrated at most
	 * once per launch.
	 */
	private Account(Fc2Talk context) {
		mContext = context;
		mPreferences = new PreferenceProvider(context, PREFERENCE_NAME_ACCOUNT);
		mPreferencesSystem = new PreferenceProvider(context);

		String gen = getSex();
		// A null value or a current value needs no change. "0" and "1" become MALE and FEMALE, and
		// anything else, including "2", is removed.
		if (gen == null || "MALE".equals(gen) || "FEMALE".equals(gen)) {
			// already in the current format
		} else if ("0".equals(gen)) {
			setSex("MALE");
		} else if ("1".equals(gen)) {
			setSex("FEMALE");
		} else {
			mPreferences.clear(R.string.pref_key_my_sex);
		}
		String mapPrivacy = getMapPrivacyPolicy();
		// Old map policy codes map as 0→all, 1→friend, 2→friend, 3→select, 4→none. Unrecognized
		// values that are not one of these codes are left as stored.
		if (mapPrivacy == null || "all".equals(mapPrivacy) || "friend".equals(mapPrivacy) || "sms".equals(mapPrivacy) || "friend".equals(mapPrivacy) || "select".equals(mapPrivacy) || "none".equals(mapPrivacy)) {
			// already in the current format
		} else if ("0".equals(mapPrivacy)) {
			setMapPrivacyPolicy("all");
		} else if ("1".equals(mapPrivacy)) {
			setMapPrivacyPolicy("friend");
		} else if ("2".equals(mapPrivacy)) {
			setMapPrivacyPolicy("friend");
		} else if ("3".equals(mapPrivacy)) {
			setMapPrivacyPolicy("select");
		} else if ("4".equals(mapPrivacy)) {
			setMapPrivacyPolicy("none");
		}
	}
	
	/**
	 * Only the context from the first call is kept; later calls return the existing instance and
	 * ignore their argument.
	 */
	static public Account newInstance(Fc2Talk context) {
		if (sAccount == null) {
			sAccount = new Account(context);
		}
		
		return sAccount;
	}
	
	public Fc2Talk getContext() {
		return mContext;
	}
	
	/**
	 * Order matters: the databases are reset, then the preferences are wiped while the info time
	 * is kept, then GCM is unregistered with the caller's context.
	 */
	public void deleteLocalAccount(Context ctx) {
		Logger.d("delLocalAccountInfo() Start");
		mContext.resetDatabases();
		
		clear();
		GCMRegistrar.unregister(ctx);
	}
	
	/**
	 * Each field is written only when the response carries it, so missing fields keep their stored
	 * values rather than being cleared.
	 */
	public void storeMyProfile(Response response) {
		String str;
		
		str = response.getStringValue("uName");
		if (str != null) {
			setName(str);
		}
		str = response.getStringValue("thmUrl");
		if (str != null) {
			setIconUrl(str);
		}
		str = response.getStringValue("status");
		if (str != null) {
			setStatus(str);
		}
		str = response.getStringValue("about");
		if (str != null) {
			setProfile(str);
		}
		str = response.getStringValue("gen");
		if (str != null) {
			setSex(str);
		}
		str = response.getStringValue("genDisp");
		if (str != null) {
			setSexDisp(str);
		}
		str = response.getStringValue("bDay");
		if (str != null) {
			// A birthday that fails to parse is logged, and the previous stored birthday stays
			// unchanged.
			Calendar c = Calendar.getInstance();
			try {
				synchronized (BIRTHDAY_FORMAT) {
					c.setTime(BIRTHDAY_FORMAT.parse(str));
				}
				setBirthday(c);
			} catch (ParseException e) {
				Logger.e("Cannot parse Birthday", e);
			}
		}
		str = response.getStringValue("bDayDisp");
		if (str != null) {
			setBirthdayDisp(str);
		}
		str = response.getStringValue("ageDisp");
		if (str != null) {
			setAgeDisp(str);
		}
		str = response.getStringValue("fc2BlogUrl");
		if (str != null) {
			setFc2BlogUrl(str);
		}
		
		// Negative point values are skipped, so a stored point total is never overwritten with a
		// value below zero.
		int point = response.getIntegerValue("pointSum");
		if (0 <= point) {
			setPoint(point);
		}
		point = response.getIntegerValue("payPointTag");
		if (0 <= point) {
			setPointTagPay(point);
		}
		point = response.getIntegerValue("getPointTag");
		if (0 <= point) {
			setPointTagGet(point);
		}
		
		str = response.getStringValue("talkId");
		// The literal text "null" is rejected here as well as a real null, so a stored talk ID is
		// not replaced by that string.
		if (str != null && !str.equals("null")) {
			setTalkId(str);
		}
		
		str = response.getStringValue("talkIdDisp");
		if (str != null) {
			setTalkIdDisp(str);
		}
	}
	
	/**
	 * Each setting is copied only when the response contains it. The reject area list replaces the
	 * whole stored list.
	 */
	public void storeGeosetting(Response response) {
		String mapPolicy = response.getStringValue("mapPolicy");
		String gpsAcc = response.getStringValue("gpsAcc");
		Boolean gpsAuto = response.getBooleanValue("gpsAuto");
		JSONArray gpsReject = response.getJsonArray("gpsRejectArea");
		
		if (mapPolicy != null) {
			setMapPrivacyPolicy(mapPolicy);
		}
		if (gpsAcc != null) {
			setGpsAccuracy(gpsAcc);
		}
		if (gpsAuto != null) {
			setGpsAuto(gpsAuto.booleanValue());
		}
		if (gpsReject != null) {
			// An entry that fails JSON parsing leaves a null slot, and setGpsRejectArea skips null
			// slots, so bad entries just drop out.
			RejectedArea[] areas = new RejectedArea[gpsReject.length()];
			for (int i = 0, len = gpsReject.length(); i < len; i++) {
				try {
					areas[i] = new RejectedArea(mContext, gpsReject.getJSONObject(i));
				} catch (JSONException e) {
					// Ignore
				}
			}
			setGpsRejectArea(areas);
		}
	}
	
	public String getUuid() {
		return mPreferences.readString(R.string.pref_key_uuid, null);
	}
	
	public void setUuid(String uuid) {
		mPreferences.writeString(R.string.pref_key_uuid, uuid);
	}
	
	public String getUserId() {
		return mPreferences.readString(R.string.pref_key_my_id, null);
	}
	
	public void setUserId(String myid) {
		mPreferences.writeString(R.string.pref_key_my_id, myid);
	}
	
	public String getPhoneNumber() {
		return mPreferences.readString(R.string.pref_key_my_tel, null);
	}
	
	/**
	 * Parses the stored number using the stored country (JP when none is stored) and formats it in
	 * international style, so "09012345678" with JP gives "+81 90-1234-5678". It returns null when
	 * no number is stored or parsing fails.
	 */
	public String getPhoneNumberInternational() {
		String strPhone = mPreferences.readString(R.string.pref_key_my_tel, null);
		String strPhoneInternational = null;
		if (strPhone != null) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			try {
				Phonenumber.PhoneNumber numberProto = phoneUtil.parse(strPhone, getPhoneCountry());
				strPhoneInternational = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			} catch (NumberParseException e) {
				Logger.e(e.getMessage(), e);
			}
			Logger.d("  国際電話番号 : " + strPhoneInternational);
		}
		return strPhoneInternational;
	}
	
	public void setPhoneNumber(String myPhone) {
		mPreferences.writeString(R.string.pref_key_my_tel, myPhone);
	}
	
	/**
	 * Defaults to "JP" when no country was saved, and this default is also what
	 * getPhoneNumberInternational parses with.
	 */
	public String getPhoneCountry() {
		return mPreferences.readString(R.string.pref_key_my_tel_country, "JP");
	}
	
	public void setPhoneCountry(String myPhoneCountry) {
		mPreferences.writeString(R.string.pref_key_my_tel_country, myPhoneCountry);
	}
	
	public void clearPhoneNumberAndCountry() {
		mPreferences.clear(R.string.pref_key_my_tel);
		mPreferences.clear(R.string.pref_key_my_tel_country);
	}
	
	public long getLastUpdateFriendsList() {
		return mPreferences.readLong(R.string.pref_key_last_update_friends_list, 0);
	}
	
	public void setLastUpdateFriendsList(long lastUpdate) {
		mPreferences.writeLong(R.string.pref_key_last_update_friends_list, lastUpdate);
	}
	
	public boolean isFriendAutoInclude() {
		return mPreferences.readBoolean(R.string.pref_key_friend_auto_include, true);
	}
	
	public void setFriendAutoInclude(boolean autoInclude) {
		mPreferences.writeBoolean(R.string.pref_key_friend_auto_include, autoInclude);
	}
	
	public boolean isAllowFriend() {
		return mPreferences.readBoolean(R.string.pref_key_allow_friend, true);
	}
	
	public void setAllowFriend(boolean allowFriend) {
		mPreferences.writeBoolean(R.string.pref_key_allow_friend, allowFriend);
	}
	
	public String getName() {
		return mPreferences.readString(R.string.pref_key_my_name, null);
	}
	
	public void setName(String myName) {
		mPreferences.writeString(R.string.pref_key_my_name, myName);
	}
	
	public String getSex() {
		return mPreferences.readString(R.string.pref_key_my_sex, null);
	}
	
	public void setSex(String mySex) {
		mPreferences.writeString(R.string.pref_key_my_sex, mySex);
	}
	
	public String getSexDisp() {
		return mPreferences.readString(R.string.pref_key_my_sex_disp, null);
	}
	
	public void setSexDisp(String myDisp) {
		mPreferences.writeString(R.string.pref_key_my_sex_disp, myDisp);
	}
	
	public String getStatus() {
		return mPreferences.readString(R.string.pref_key_my_status, "");
	}
	
	public void setStatus(String myStatus) {
		mPreferences.writeString(R.string.pref_key_my_status, myStatus);
	}
	
	public String getProfile() {
		return mPreferences.readString(R.string.pref_key_my_profile, "");
	}
	
	public void setProfile(String myProfile) {
		mPreferences.writeString(R.string.pref_key_my_profile, myProfile);
	}
	
	public String getFc2BlogUrl() {
		return mPreferences.readString(R.string.pref_key_my_fc2_blog_url, "http://");
	}
	
	public void setFc2BlogUrl(String blogUrl) {
		mPreferences.writeString(R.string.pref_key_my_fc2_blog_url, blogUrl);
	}
	
	public String getMapPrivacyPolicy() {
		return mPreferences.readString(R.string.pref_key_map_privacy_policy, null);
	}
	
	public void setMapPrivacyPolicy(String setMapPrivacyPolicy) {
		mPreferences.writeString(R.string.pref_key_map_privacy_policy, setMapPrivacyPolicy);
	}
	
	public String getGpsAccuracy() {
		return mPreferences.readString(R.string.pref_key_gps_accuracy, mContext.getString(R.string.pref_default_gps_accuracy));
	}

	public void setGpsAccuracy(String accuracy) {
		mPreferences.writeString(R.string.pref_key_gps_accuracy, accuracy);
	}
	
	public boolean getGpsAuto() {
		return mPreferences.readBoolean(R.string.pref_key_auto_location_upload, true);
	}
	
	public void setGpsAuto(boolean value) {
		mPreferences.writeBoolean(R.string.pref_key_auto_location_upload, value);
	}
	
	public String getSecretToken() {
		return mPreferences.readString(R.string.pref_key_secret_token, null);
	}

	public void setSecretToken(String secretToken) {
		mPreferences.writeString(R.string.pref_key_secret_token, secretToken);
	}
	
	public boolean isActivated() {
		return mPreferences.readBoolean(R.string.pref_key_my_activated, false);
	}
	
	public void setActivated(boolean activated) {
		mPreferences.writeBoolean(R.string.pref_key_my_activated, activated);
	}
	
	public String getMailAddress() {
		return mPreferences.readString(R.string.pref_key_my_mail, null);
	}
	
	public void setMailAddress(String mailAddress) {
		mPreferences.writeString(R.string.pref_key_my_mail, mailAddress);
	}
	
	public String getMailPassword() {
		// Stored encrypted through SimpleEncrypter; the value read from preferences is passed to
		// decrypt even when it is null.
		return SimpleEncrypter.decrypt(mPreferences.readString(R.string.pref_key_my_mail_pass, null));
	}
	
	public void setMailPassword(String mailPassword) {
		mPreferences.writeString(R.string.pref_key_my_mail_pass, SimpleEncrypter.encrypt(mailPassword));
	}
	
	public boolean isAgreeFirstBootDialog() {
		return mPreferences.readBoolean(R.string.pref_key_agree_firstboot_dlg, false);
	}
	
	public void setAgreeFirstBootDialog(boolean agree) {
		mPreferences.writeBoolean(R.string.pref_key_agree_firstboot_dlg, agree);
	}
	
	public String getIconUrl() {
		return mPreferences.readString(R.string.pref_key_my_icon_url, "http://");
	}
	
	public void setIconUrl(String url) {
		mPreferences.writeString(R.string.pref_key_my_icon_url, url);
	}
	
	public int getLicenceAgreementVersion() {
		// When no version has been saved, the default comes from the first-boot flag: 1 if that
		// dialog was agreed to, else 0. The value lives in the default store, so clear() does not
		// reset it.
		return mPreferencesSystem.readInt(R.string.pref_key_licence_agreement_version, isAgreeFirstBootDialog() ? 1 : 0);
	}
	
	public void setLicenceAgreementVersion(int version) {
		mPreferencesSystem.writeInt(R.string.pref_key_licence_agreement_version, version);
	}

	public boolean getLoginNotRequired() {
		return mPreferences.readBoolean(R.string.pref_key_login_not_required, false);
	}

	public void setLoginNotRequired(boolean flag) {
		mPreferences.writeBoolean(R.string.pref_key_login_not_required, flag);
	}

	/**
	 * Returns null when nothing is stored or the stored text no longer parses in yyyy-MM-dd form;
	 * otherwise it returns a Calendar set to local midnight of that date.
	 */
	public Calendar getBirthday() {
		String str = mPreferences.readString(R.string.pref_key_birthday);
		if (str != null) {
			try {
				Date d;
				synchronized (BIRTHDAY_FORMAT) {
					d = BIRTHDAY_FORMAT.parse(str);
				}
				if (d != null) {
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					return c;
				}
			} catch (ParseException e) {
			}
		}
		return null;
	}
	
	/**
	 * Passing null removes the key rather than storing an empty string.
	 */
	public void setBirthday(Calendar now) {
		if (now != null) {
			synchronized (BIRTHDAY_FORMAT) {
				mPreferences.writeString(R.string.pref_key_birthday, BIRTHDAY_FORMAT.format(now.getTime()));
			}
		} else {
			mPreferences.clear(R.string.pref_key_birthday);
		}
	}
	
	public String getBirthdayDisp() {
		return mPreferences.readString(R.string.pref_key_birthday_disp, null);
	}
	
	public void setBirthdayDisp(String disp) {
		mPreferences.writeString(R.string.pref_key_birthday_disp, disp);
	}
	
	public String getAgeDisp() {
		return mPreferences.readString(R.string.pref_key_age_disp, null);
	}
	
	public void setAgeDisp(String disp) {
		mPreferences.writeString(R.string.pref_key_age_disp, disp);
	}
	
	public String getFc2id() {
		return mPreferences.readString(R.string.pref_key_fc2id, null);
	}
	
	public void setFc2id(String id) {
		mPreferences.writeString(R.string.pref_key_fc2id, id);
	}
	
	public void clearFc2id() {
		mPreferences.clear(R.string.pref_key_fc2id);
	}
	
	/**
	 * True only when the stored talk ID passes the full length and character check, so a stored
	 * but malformed ID counts as absent.
	 */
	public boolean hasTalkId() {
		String talkid = getTalkId();
		return isValidTalkId(mContext, talkid);
	}
	
	public String getTalkId() {
		return mPreferences.readString(R.string.pref_key_my_talkid, null);
	}
	
	public void setTalkId(String talkid) {
		mPreferences.writeString(R.string.pref_key_my_talkid, talkid);
	}
	
	/**
	 * getTalkIdDisp always returns "1" or "0", so the null check never fails here.
	 */
	public boolean isTalkIdDisp() {
		String talkid = getTalkIdDisp();
		return (talkid != null && talkid.equals("1"));
	}

	public String getTalkIdDisp() {
		// Stored as a boolean in the default store and exposed as "1" or "0"; it defaults to true,
		// i.e. "1".
		return mPreferencesSystem.readBoolean(R.string.pref_key_talkid_disp, true) ? "1" : "0";
	}

	public void setTalkIdDisp(String talkid) {
		// Any value other than exactly "1", including null, is stored as false.
		mPreferencesSystem.writeBoolean(R.string.pref_key_talkid_disp, "1".equals(talkid));
	}

	public void setTalkIdDisp(boolean disp) {
		setTalkIdDisp(disp ? "1" : "0");
	}
	
	public String getTempId() {
		return mPreferences.readString(R.string.pref_key_tempid, null);
	}
	
	public void setTempId(String id) {
		mPreferences.writeString(R.string.pref_key_tempid, id);
	}
	
	public void clearTempId() {
		mPreferences.clear(R.string.pref_key_tempid);
	}
	
	public String getTempUuid() {
		return mPreferences.readString(R.string.pref_key_tuuid, null);
	}
	
	public void setTempUuid(String id) {
		mPreferences.writeString(R.string.pref_key_tuuid, id);
	}
	
	public void clearTempUuid() {
		mPreferences.clear(R.string.pref_key_tuuid);
	}
	
	public long getLatestUpdateCheck() {
		// -1 means no update check has been recorded yet.
		return mPreferences.readLong(R.string.pref_key_latest_check, -1);
	}
	
	public void setLatestUpdateCheck(long date) {
		mPreferences.writeLong(R.string.pref_key_latest_check, date);
	}
	
	public void setLastTrueLocationUpdate(long now) {
		mPreferences.writeLong(R.string.pref_key_last_true_location_update, now);
	}
	
	public long getLastTrueLocationUpdate() {
		return mPreferences.readLong(R.string.pref_key_last_true_location_update, 0);
	}

	public void setLastLocationUpdate(long now) {
		mPreferences.writeLong(R.string.pref_key_last_location_update, now);
	}
	
	public long getLastLocationUpdate() {
		return mPreferences.readLong(R.string.pref_key_last_location_update, 0);
	}
	
	public void setSentTrueLocation(LatLng location) {
		// Coordinates are narrowed to float before storing, so about seven significant digits
		// survive; 35.6812362 reads back close to 35.68124.
		mPreferences.writeFloat(R.string.pref_key_last_true_location_latitude, (float) location.latitude);
		mPreferences.writeFloat(R.string.pref_key_last_true_location_longitude, (float) location.longitude);
	}

	public void setSentLocation(LatLng location) {
		mPreferences.writeFloat(R.string.pref_key_last_location_latitude, (float) location.latitude);
		mPreferences.writeFloat(R.string.pref_key_last_location_longitude, (float) location.longitude);
	}
	
	/**
	 * Unset keys read as 0, so a stored point at exactly 0,0 can't be told apart from no point and
	 * also returns null.
	 */
	public LatLng getSentTrueLocation() {
		double latitude = mPreferences.readFloat(R.string.pref_key_last_true_location_latitude, 0);
		double longitude = mPreferences.readFloat(R.string.pref_key_last_true_location_longitude, 0);
		if (latitude == 0 && longitude == 0) {
			return null;
		}
		return new LatLng(latitude, longitude);
	}

	public LatLng getSentLocation() {
		double latitude = mPreferences.readFloat(R.string.pref_key_last_location_latitude, 0);
		double longitude = mPreferences.readFloat(R.string.pref_key_last_location_longitude, 0);
		if (latitude == 0 && longitude == 0) {
			return null;
		}
		return new LatLng(latitude, longitude);
	}
	
	public void setLastLocationShiftCreate(long now) {
		mPreferences.writeLong(R.string.pref_key_location_shift_created, now);
	}

	public long getLastLocationShiftCreate() {
		return mPreferences.readLong(R.string.pref_key_location_shift_created, 0);
	}
	
	public int getPoint() {
		return mPreferences.safeReadInt(R.string.pref_key_current_point, 0);
	}
	
	public void setPoint(int point) {
		mPreferences.writeInt(R.string.pref_key_current_point, point);
	}
	
	public int getPointTagPay() {
		return mPreferences.readInt(R.string.pref_key_point_tag_pay, 0);
	}
	
	public void setPointTagPay(int point) {
		mPreferences.writeInt(R.string.pref_key_point_tag_pay, point);
	}
	
	public int getPointTagGet() {
		return mPreferences.readInt(R.string.pref_key_point_tag_get, 0);
	}
	
	public void setPointTagGet(int point) {
		mPreferences.writeInt(R.string.pref_key_point_tag_get, point);
	}

	public void setBoughtProduct(String purchaseData, String dataSignature) {
		mPreferences.writeString(R.string.pref_key_purchase_data, purchaseData);
		mPreferences.writeString(R.string.pref_key_purchase_signature, dataSignature);
	}
	
	/**
	 * Both the purchase data and its signature must be present; one without the other counts as no
	 * purchase.
	 */
	public boolean hasBoughtProduct() {
		return (
				mPreferences.contains(R.string.pref_key_purchase_data)
				&& mPreferences.contains(R.string.pref_key_purchase_signature)
				);
	}
	
	public String getBoughtProductData() {
		return mPreferences.readString(R.string.pref_key_purchase_data);
	}

	public String getBoughtProductSignature() {
		return mPreferences.readString(R.string.pref_key_purchase_signature);
	}

	public void clearBoughtProduct() {
		mPreferences.clear(R.string.pref_key_purchase_data);
		mPreferences.clear(R.string.pref_key_purchase_signature);
	}
	
	/**
	 * Only sets the in-memory time; it is written to preferences only when updateInfoLastUpdate is
	 * called.
	 */
	public void setInfoLastUpdate(long lastUpdate) {
		mInfoDisplay = lastUpdate;
	}
	/**
	 * Shows info when the in-memory time is newer than the stored one. With nothing stored (-1)
	 * and nothing set (0), -1 < 0 gives true.
	 */
	public boolean isInfoDisp() {
		long lastUpdate = mPreferences.readLong(R.string.pref_key_info_last_update, -1);
		return lastUpdate < mInfoDisplay;
	}
	public void updateInfoLastUpdate() {
		mPreferences.writeLong(R.string.pref_key_info_last_update, mInfoDisplay);
	}
	
	public void setGpsRejectArea(RejectedArea[] areas) {
		// Nulls are skipped and the trailing newline is removed, so two areas A and B are stored
		// as "A\nB", and an empty array is stored as "".
		StringBuilder builder = new StringBuilder();
		for (RejectedArea location : areas) {
			if (location == null) {
				continue;
			}
			builder.append(location.serialize(mContext));
			builder.append(DELIMITER);
		}
		if (0 < builder.length()) {
			builder.delete(builder.length() - 1, builder.length());
		}
		mPreferences.writeString(R.string.pref_key_privacy_area, builder.toString());
	}
	
	public RejectedArea[] getGpsRejectArea() {
		// An empty stored string splits into one empty piece, which the length check skips. Pieces
		// that fail to parse are dropped silently, so the result may be shorter than what was
		// saved.
		String[] areas = mPreferences.readString(R.string.pref_key_privacy_area).split(DELIMITER);
		ArrayList<RejectedArea> list = new ArrayList<RejectedArea>();
		for (String area : areas) {
			if (0 < area.length()) {
				try {
					list.add(new RejectedArea(mContext, area));
				} catch (JSONException e) {
				}
			}
		}
		return list.toArray(new RejectedArea[]{});
	}
	
	public long getDownloadId() {
		return mPreferences.readLong(R.string.pref_key_upgrade_download_id, -1);
	}
	
	public void setDownloadId(long id) {
		mPreferences.writeLong(R.string.pref_key_upgrade_download_id, id);
	}
	
	public void clearDownloadId() {
		mPreferences.clear(R.string.pref_key_upgrade_download_id);
	}
	
	public int getDownloadStatus() {
		return mPreferences.readInt(R.string.pref_key_upgrade_download_status, -1);
	}
	
	public void setDownloadStatus(int status) {
		mPreferences.writeInt(R.string.pref_key_upgrade_download_status, status);
	}

	public void clearDownloadStatus() {
		mPreferences.clear(R.string.pref_key_upgrade_download_status);
	}

	public void setBlogpartsTutorialFinished(boolean finish) {
		mPreferences.writeBoolean(R.string.pref_key_blogparts_tutorial_finish, finish);
	}

	public boolean isBlogpartsTutorialFinished() {
		return mPreferences.readBoolean(R.string.pref_key_blogparts_tutorial_finish, false);
	}

	public void setBlogpartsKey(String key) {
		mPreferences.writeString(R.string.pref_key_blogparts_key, key);
	}
	
	public String getBlogpartsKey() {
		return mPreferences.readString(R.string.pref_key_blogparts_key, null);
	}

	public void setBlogpartsUrl(String url) {
		mPreferences.writeString(R.string.pref_key_blogparts_url, url);
	}
	/**
	 * The argument is returned when no URL has been saved.
	 */
	public String getBlogpartsUrl(String nsamerror) {
		return mPreferences.readString(R.string.pref_key_blogparts_url, nsamerror);
	}

	public void setBlogpartsZoomLevel(int zoomLevel) {
		mPreferences.writeInt(R.string.pref_key_blogparts_zoom_level, zoomLevel);
	}
	public int getBlogpartsZoomLevel(int defaultZoom) {
		return mPreferences.readInt(R.string.pref_key_blogparts_zoom_level, defaultZoom);
	}

	public void setBlogpartsScriptTag(String tagStr) {
		mPreferences.writeString(R.string.pref_key_blogparts_tag, tagStr);
	}
	public String getBlogpartsScriptTag(String defaultStr) {
		return mPreferences.readString(R.string.pref_key_blogparts_tag, defaultStr);
	}

	public void setBlogpartsDisable(boolean disable) {
		mPreferences.writeBoolean(R.string.pref_key_blogparts_suspend, disable);
	}
	
	public boolean isBlogpartsDisable() {
		return mPreferences.readBoolean(R.string.pref_key_blogparts_suspend, false);
	}
	
	public void setBlogpartsShowStatus(boolean show) {
		mPreferences.writeBoolean(R.string.pref_key_blogparts_comment, show);
	}
	
	public boolean getBlogpartsShowStatus() {
		return mPreferences.readBoolean(R.string.pref_key_blogparts_comment, true);
	}
	
	public void clearBlogpartsSetting() {
		// Clears five blogparts keys; the tutorial-finished flag and the show-status flag are
		// kept.
		for (int key : new int[] { 
				R.string.pref_key_blogparts_key, 
				R.string.pref_key_blogparts_url,
				R.string.pref_key_blogparts_zoom_level,
				R.string.pref_key_blogparts_tag,
				R.string.pref_key_blogparts_suspend,
		}) {
			mPreferences.clear(key);
		}
	}
	
	// websitemap

	public void setWebsiteMapTutorialFinished(boolean finish) {
		mPreferences.writeBoolean(R.string.pref_key_websitemap_tutorial_finish, finish);
	}
	
	public boolean isWebsiteMapTutorialFinished() {
		return mPreferences.readBoolean(R.string.pref_key_websitemap_tutorial_finish, false);
	}
	
	public void setActiveWebsiteMapSite(WebsiteOnMap site) {
		mPreferences.writeString(R.string.pref_key_websitemap_title, site.getTitle());
		mPreferences.writeString(R.string.pref_key_websitemap_url, site.getUrl());
		mPreferences.writeString(R.string.pref_key_websitemap_thumbnail_url, site.getThumbnailUrl());
		// The suspend key is stored as the inverse of isEnable(), and the category ID is stored as
		// decimal text.
		mPreferences.writeBoolean(R.string.pref_key_websitemap_suspend, !site.isEnable());
		mPreferences.writeFloat(R.string.pref_key_websitemap_latitude, (float) site.getLatitude());
		mPreferences.writeFloat(R.string.pref_key_websitemap_longitude, (float) site.getLongitude());
		mPreferences.writeString(R.string.pref_key_websitemap_category, Integer.toString(site.getCategoryId()));
	}

	public void setWebsiteMapSites(WebsiteOnMap[] sites) {
		// The index advances only for non-null sites, so stored slots stay contiguous: [a, null,
		// b] writes a to slot 0 and b to slot 1.
		int i = 0;
		for (WebsiteOnMap site : sites) {
			final String key = mContext.getString(R.string.pref_key_websitemap_format, i);
			if (site == null) {
				continue;
			}
			final String jsonStr = site.serialize();
			mPreferences.writeString(key, jsonStr);
			i++;
		}
	}
	
	public WebsiteOnMap[] getWebsiteMapSites() {
		// Reads exactly one slot, index 0. The element stays null when that slot has nothing
		// stored.
		WebsiteOnMap[] sites = new WebsiteOnMap[1];
		
		for (int i = 0; i < sites.length; i++) {
			final String key = mContext.getString(R.string.pref_key_websitemap_format, i);
			final String jsonStr = mPreferences.readString(key, null); 
			if (jsonStr != null) {
				WebsiteOnMap site = new WebsiteOnMap();
				site.deserialize(jsonStr);
				sites[i] = site;
			}
		}
		return sites;
	}
	
	public void clearWebsiteMapSetting() {
		for (int key : new int[] {
				R.string.pref_key_websitemap_title,
				R.string.pref_key_websitemap_url,
				R.string.pref_key_websitemap_thumbnail_url,
				R.string.pref_key_websitemap_suspend,
				R.string.pref_key_websitemap_latitude,
				R.string.pref_key_websitemap_longitude,
				R.string.pref_key_websitemap_category,
		}) {
			mPreferences.clear(key);
		}
		// 保存済みサイト一覧を削除
		for (int i = 0; i < 1; i++) {
			final String key = mContext.getString(R.string.pref_key_websitemap_format, i);
			mPreferences.clear(key);
		}
	}
	
	/**
	 * Same newline-joined format as setGpsRejectArea, with nulls skipped and the trailing
	 * separator removed.
	 */
	public void setWebsiteMapCategories(WebsiteCategory[] categories) {
		StringBuilder builder = new StringBuilder();
		for (WebsiteCategory category : categories) {
			if (category == null) {
				continue;
			}
			builder.append(category.serialize());
			builder.append(DELIMITER);
		}
		if (0 < builder.length()) {
			builder.delete(builder.length() - 1, builder.length());
		}
		mPreferences.writeString(R.string.pref_key_websitemap_categories, builder.toString());
	}
	
	public WebsiteCategory[] getWebsiteMapCategories() {
		// Empty pieces are skipped. Unlike getGpsRejectArea, nothing here catches a failure raised
		// while deserializing an entry.
		String[] categories = mPreferences.readString(R.string.pref_key_websitemap_categories).split(DELIMITER);
		ArrayList<WebsiteCategory> list = new ArrayList<WebsiteCategory>();
		for (String categoryJsonStr : categories) {
			if (0 < categoryJsonStr.length()) {
				WebsiteCategory category = new WebsiteCategory();
				category.deserialize(categoryJsonStr);
				list.add(category);
			}
		}
		return list.toArray(new WebsiteCategory[]{});
	}
	
	public boolean isAgreeTalkIdArrivalDialog() {
		return mPreferences.readBoolean(R.string.pref_key_agree_talkid_arrival_dlg, false);
	}
	
	public void setAgreeTalkIdArrivalDialog(boolean agree) {
		mPreferences.writeBoolean(R.string.pref_key_agree_talkid_arrival_dlg, agree);
	}

	/**
	 * アカウント設定をすべて削除する。お知らせの最終更新日時は保持する。
	 */
	public void clear() {
		// The stored info time is moved into memory before clearAll and written back afterwards.
		// After this, the stored and in-memory times are equal, so isInfoDisp returns false until
		// a later time is set.
		setInfoLastUpdate(mPreferences.readLong(R.string.pref_key_info_last_update));
		mPreferences.clearAll();
		updateInfoLastUpdate();
	}
	
	@Override
	public String toString() {
		// Builds "(userId) name", using "774" when the name is empty, then adds the status and a
		// framed profile only when each is non-empty and not the text "null".
		StringBuilder builder = new StringBuilder();
		
		String uuid = getUserId();
		builder.append("(").append(uuid).append(") ");
		String name = getName();
		if (name != null && 0 < name.length()) {
			builder.append(name);
		} else {
			builder.append("774");
		}
		String status = getStatus();
		if (status != null && 0 < status.length() && !status.equals("null")) {
			builder.append(" .oO(").append(status).append(")");
		}
		String profile = getProfile();
		if (profile != null && 0 < profile.length() && !profile.equals("null")) {
			builder.append('\n');
			builder.append("・。*・。*・。*・。*・。*・。*・。*・。*・。*・。*・。*・。*・。*・。*").append('\n');
			builder.append(profile);
			builder.append('\n');
			builder.append("・。*・。*・。*・。*・。*・。*・。*・。*・。*・。*・。*・。*・。*・。*").append('\n');
		}
		
		return builder.toString();
	}
	
	/**
	 * Null or empty input, input longer than 128 characters, or any phone-like or email-like
	 * substring gives false. For example, "Taro 09012345678" fails because find() locates the
	 * number inside it.
	 */
	public static boolean isValidName(CharSequence input) {
		int len = (null == input ? 0 : input.length());
		if (0 < len && NAME_LENGTH_MAX >= len) {
			Matcher matcher = INVALID_STR_PATTERN.matcher(input);
			if (matcher.find()) {
				return	false;
			} else {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Length limits come from integer resources and are inclusive at both ends. The whole input
	 * must also match the talk ID character rule.
	 */
	public static boolean isValidTalkId(Context context, CharSequence input) {
		Resources res = context.getResources();
		
		if (null == input) {
			return false;
		}
		
		int len = input.length();
		int minLengh = res.getInteger(R.integer.talkid_min_length);
		int maxLengh = res.getInteger(R.integer.talkid_max_length);
		if (len >= minLengh && 
				maxLengh >= len && 
				VALID_TALKID_PATTERN.matcher(input).matches()) {
			return	true;
		}
		return false;
	}
	
	/**
	 * Checks only the characters, not the length; an empty string gives false because the pattern
	 * needs at least one character.
	 */
	public static boolean canUseCharTypeForTalkId(CharSequence input) {
		if (null == input) {
			return false;
		}
		return VALID_TALKID_PATTERN.matcher(input).matches();
	}

	/**
	 * Meant for input that already failed isValidName: empty gives the "none" message, over 128
	 * characters gives "too long", and any other length means a phone or email pattern was found.
	 */
	public static String getNameErrorMessage(Context context, String value) {
		int len = (null == value ? 0 : value.length());
		if (0 >= len) {
			return context.getString(R.string.info_reg_myprofile_name_none);
		} else if (NAME_LENGTH_MAX < len) {
			return context.getString(R.string.info_reg_myprofile_name_too_long);
		}
		return	context.getString(R.string.info_reg_myprofile_name_invalid);
	}
	
	/**
	 * A length outside the resource limits gives the length message; otherwise the failure must
	 * come from the characters, so the character message is returned.
	 */
	public static String getTalkIdErrorMessage(Context context, String value) {
		int len = (null == value ? 0 : value.length());
		if (len < context.getResources().getInteger(R.integer.talkid_min_length)) {
			return	context.getString(R.string.talkid_usable_length);
		} else if (len > context.getResources().getInteger(R.integer.talkid_max_length)) {
			return	context.getString(R.string.talkid_usable_length);
		}
		return	context.getString(R.string.talkid_usable_char);
	}

	/**
	 * Unlike isValidName, empty or null text is accepted and there is no length limit; only a
	 * phone-like or email-like substring fails.
	 */
	public static boolean isValidProfileStr(CharSequence input) {
		int len = (null == input ? 0 : input.length());
		if (0 < len) {
			Matcher matcher = INVALID_STR_PATTERN.matcher(input);
			if (matcher.find()) {
				return	false;
			} else {
				return true;
			}
		}
		return	true;
	}
	
	public static String getProfileStrErrorMessage(Context context, String value) {
		return	context.getString(R.string.info_reg_myprofile_name_invalid);
	}
	
	public static boolean isValidUrl(String input) {
		int len = (null == input ? 0 : input.length());
		if (0 < len) {
	      	Matcher matcher = VALID_URL_PATTERN.matcher(input);
			if (matcher.find()) {
				return	true;
			} else {
				return false;
			}
		}
		return	true;
	}
	
	public static String getUrlErrorMessage(Context context, String value) {
		return	context.getString(R.string.info_reg_myprofile_url_invalid);
	}

}
