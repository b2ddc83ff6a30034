/*
 * Holds a chat contact's profile, friendship flags, location and birthday, and moves it between
 * three forms: JSON from an API, a database row read through a Cursor, and ContentValues for
 * writing that row. The Cursor constructor and toContentValues both use the Columns names and
 * indexes, so a row read by position must have been queried in the IDX order. attachParams chooses
 * a key set by version. The API2 branch resets every absent field except payPointTag, while the
 * older branch only overwrites fields whose keys are present. Location is kept as integer
 * millionths of a degree, and birthday as separate month and day strings.
 */
package us.fc2.talk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.api.v1.Util;

/**
 * コンタクトクラス
 */
public class Contact implements ListableItem {
	// JSONからコンタクトオブジェクトを生成するためのAPI番号
	public static final int API1 = 1;
	public static final int API2 = 2;
	
	// 性別
	public static final int PRIVATE = 0;
	/**
	 * Sex codes stored in mSex and the user_sex column; PRIVATE is used whenever the gender text
	 * is neither "MALE" nor "FEMALE", or is absent in API2 JSON.
	 */
	public static final int MALE = 1;
	public static final int FEMALE = 2;
	
	private String mUserId;
	private String mUserName;
	private int mSex;
	private String mStatusComment;
	private String mProfileText;
	
	private String mThumbnailUrl;
	private String mImageUrl;
	private String mFc2BlogUrl;
	
	private boolean mIsFriend;
	private boolean mIsBlocked;
	/**
	 * Not read from a cursor or JSON and not written by toContentValues; only setPublishLocation
	 * changes it.
	 */
	private boolean mPublishLocation = false;
	private boolean mIsDisplayMap;
	private boolean mIsHidden;
	private long mDataCreateTime;
	private long mDataUpdateTime;
	
	/**
	 * Degrees times one million, truncated to int; 0 means unset, and hasLocation treats a zero in
	 * either coordinate as no location.
	 */
	private int mLatitudeE6;
	private int mLongitudeE6;
	private long mLocationUpdateTime;
	private long mLastTalkTime;
	
	private int mPayPointTag;
	
	/**
	 * Month and day are kept as the digit strings matched, for example "03" and "15"; both null
	 * means no birthday, and toContentValues then writes NULL.
	 */
	private String mBirthdayDay;
	private String mBirthdayMonth;
	/**
	 * -1 after initialize or when API2 JSON has no age key.
	 */
	private int mAge;
	
	/**
	 * Matches a whole "month-day" string of digits; group 1 is the month and group 2 the day, the
	 * same order toContentValues writes.
	 */
	private Pattern BirthdayPattern = Pattern.compile("^(\\d+)\\-(\\d+)$");
	

	/**
	 * コンストラクタ
	 */
	public Contact() {
		// Gives empty strings, zero numbers and times, false flags, sex PRIVATE, age -1 and a null
		// birthday.
		initialize();
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param cursor カーソル
	 */
	public Contact(Cursor cursor) {
		// A null cursor yields the same cleared object as the no-argument constructor; otherwise
		// the cursor must already be positioned on a row whose columns follow the Columns IDX
		// order.
		if (cursor == null) {
			initialize();
		} else {
			setUserId(cursor.getString(Columns.IDX_USER_ID));
			setUserName(cursor.getString(Columns.IDX_USER_NAME));
			setSex(cursor.getInt(Columns.IDX_USER_SEX));
			setStatusComment(cursor.getString(Columns.IDX_STATUS_COMMENT));
			setProfileText(cursor.getString(Columns.IDX_PROFILE_TEXT));
			setThumbnailUrl(cursor.getString(Columns.IDX_THUMBNAIL_URL));
			setFc2BlogUrl(cursor.getString(Columns.IDX_BLOG_URL));
			setFriend(DatabaseUtils.integerToBoolean(cursor.getInt(Columns.IDX_IS_FRIEND)));
			setBlocked(DatabaseUtils.integerToBoolean(cursor.getInt(Columns.IDX_IS_BLOCKED)));
			setHidden(DatabaseUtils.integerToBoolean(cursor.getInt(Columns.IDX_IS_HIDDEN)));
			setUpdateTime(cursor.getLong(Columns.IDX_DATA_UPDATE_TIME));
			setCreateTime(cursor.getLong(Columns.IDX_DATA_CREATE_TIME));
			
			setLatitude(cursor.getInt(Columns.IDX_LATITUDE_E6));
			setLongitude(cursor.getInt(Columns.IDX_LONGITUDE_E6));
			setLocationUpdateTime(cursor.getLong(Columns.IDX_LOCATION_UPDATE_TIME));
			setLastTalkTime(cursor.getLong(Columns.IDX_LAST_TALK_TIME));
			setImageUrl(cursor.getString(Columns.IDX_THUMBNAIL_URL_LARGE));
			setIsDisplayMap(DatabaseUtils.integerToBoolean(cursor.getInt(Columns.IDX_IS_DISPLAY_MAP)));
			// The birthday column holds "month-day" text or NULL; NULL clears both parts through
			// setBirthday.
			setBirthday(cursor.getString(Columns.IDX_BIRTHDAY));
			setPayPointTag(cursor.getInt(Columns.IDX_PAY_POINT_TAG));
			mAge = cursor.getInt(Columns.IDX_AGE);
		}
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param jobj 解析するJSONデータ
	 * @param ver 解析するオブジェクトを生成したバージョン
	 */
	public Contact(JSONObject jobj, int ver) {
		// initialize is not called first, so fields the JSON never sets keep Java defaults: null
		// strings, zero numbers, and age 0 rather than -1.
		attachParams(jobj, ver);
	}
	
	/**
	 * JSONを解析してオブジェクトにフィールドを追加
	 * 
	 * @param jobj 解析するJSONデータ
	 * @param ver 解析するオブジェクトを生成したバージョン
	 */
	public void attachParams(JSONObject jobj, int ver) {
		// A JSONException thrown by any step, for example a non-integer age, stops parsing there;
		// fields set before it keep their new values and later ones keep their old values.
		try {
			if (ver >= API2) {
				// uId
				if (jobj.has("uId")) {
					// API2 keys: each absent key resets its field through the matching clear
					// method, so the object mirrors the JSON rather than merging into earlier
					// data.
					setUserId(jobj.getString("uId"));
				}else{
					clearUserId();
				}
				// thmUrl
				if (jobj.has("thmUrl")) {
					setThumbnailUrl(jobj.getString("thmUrl"));
				}else{
					clearThumbnailUrl();
				}
				// thmLargeUrl
				if (jobj.has("thmLargeUrl")) {
					setImageUrl(jobj.getString("thmLargeUrl"));
				}else{
					clearImageUrl();
				}
				// status
				if (jobj.has("status")) {
					// Text fields are HTML-unescaped before storing, e.g. "&amp;" becomes "&"; the
					// two thumbnail URLs are stored unchanged.
					setStatusComment(StringEscapeUtils.unescapeHtml4(jobj.getString("status")));
				}else{
					clearStatusComment();
				}
				// uName
				if (jobj.has("uName")) {
					setUserName(StringEscapeUtils.unescapeHtml4(jobj.getString("uName")));
				}else{
					clearUserName();
				}
				// fc2BlogUrl
				if (jobj.has("fc2BlogUrl")) {
					setFc2BlogUrl(StringEscapeUtils.unescapeHtml4(jobj.getString("fc2BlogUrl")));
				}else{
					clearFc2BlogUrl();
				}
				// gen
				if (jobj.has("gen")) {
					String gender = jobj.getString("gen");
					if ("MALE".equals(gender)) {
						setSex(MALE);
					} else if ("FEMALE".equals(gender)) {
						setSex(FEMALE);
					} else {
						setSex(PRIVATE);
					}					
				}else{
					setSex(PRIVATE);
				}
				// about
				if (jobj.has("about")) {
					setProfileText(StringEscapeUtils.unescapeHtml4(jobj.getString("about")));
				}else{
					clearProfileText();
				}
				// lat
				if (jobj.has("lat")) {
					try {
						double vd = jobj.getDouble("lat");
						// Decimal degrees become integer millionths, e.g. 35.5 gives 35500000; the
						// cast truncates toward zero.
						setLatitude((int)(vd * 1E6));
					}catch (JSONException e) {
						// 数値として読めない場合はクリア
						clearLatitude();
					}
				}else{
					clearLatitude();
				}
				// lng
				if (jobj.has("lng")) {
					try {
						double vd = jobj.getDouble("lng");
						setLongitude((int)(vd * 1E6));
					}catch (JSONException e) {
						// 数値として読めない場合はクリア
						clearLongitude();
					}
				}else{
					clearLongitude();
				}
				// mapDate
				if (jobj.has("mapDate")) {
					String dstr = jobj.getString("mapDate");
					setLocationUpdateTime( Util.gmtToMillis(dstr) );
				}else{
					clearLocationUpdateTime();
				}
				
				// isFriend
				if (jobj.has("isFriend")) {
					// True only for the text "friend" or "1"; any other value sets false.
					setFriend("friend".equals(jobj.getString("isFriend")) 
							|| Integer.toString(1).equals(jobj.getString("isFriend")));
				}else{
					clearFriend();
				}
				
				// isBlocked
				if (jobj.has("isBlocked")) {
					try {
						// A value getBoolean cannot read as a boolean resets the flag to false
						// instead of aborting the whole parse.
						setBlocked(jobj.getBoolean("isBlocked"));
					}catch (JSONException e) {
						// 真偽値として読めない場合はクリア
						clearBlocked();
					}
				}else{
					clearBlocked();
				}
				
				// age
				if (jobj.has("age")) {
					setAge(jobj.getInt("age"));
				}else{
					clearAge();
				}
				
				// bDay
				if (jobj.has("bDay")) {
					setBirthday(jobj.getString("bDay"));
				}else{
					clearBirthday();
				}
				
				// Unlike every other API2 key, a missing payPointTag leaves the current value
				// untouched.
				if (jobj.has("payPointTag")) {
					setPayPointTag(jobj.getInt("payPointTag"));
				}

			} else {
				// id or user_id
				if (jobj.has("id")) {
					setUserId(jobj.getString("id"));
				} else if (jobj.has("user_id")) {
					setUserId(jobj.getString("user_id"));
				}
				// thumbnail_url or url
				if (jobj.has("thumbnail_url")) {
					setThumbnailUrl(jobj.getString("thumbnail_url"));
				} else if (jobj.has("url")) {
					setThumbnailUrl(jobj.getString("url"));
				}
				if (jobj.has("thumbnail_large_url")) {
					setImageUrl(jobj.getString("thumbnail_large_url"));
				}
				if (jobj.has("current_status")) {
					setStatusComment(StringEscapeUtils.unescapeHtml4(jobj.getString("current_status")));
				}else if(jobj.has("status")){
					setStatusComment(StringEscapeUtils.unescapeHtml4(jobj.getString("status")));
				}
				if (jobj.has("name")) {
					setUserName(StringEscapeUtils.unescapeHtml4(jobj.getString("name")));
				}
				if (jobj.has("fc2blog_url")) {
					setFc2BlogUrl(StringEscapeUtils.unescapeHtml4(jobj.getString("fc2blog_url")));
				}
				if (jobj.has("gender")) {
					String gender = jobj.getString("gender");
					if ("MALE".equals(gender)) {
						setSex(MALE);
					} else if ("FEMALE".equals(gender)) {
						setSex(FEMALE);
					} else {
						setSex(PRIVATE);
					}
				}
				if (jobj.has("about_me")) {
					setProfileText(StringEscapeUtils.unescapeHtml4(jobj.getString("about_me")));
				}
				if (jobj.has("latitude")) {
					// Coordinates arrive as text and go through the String setter; unparseable
					// text leaves the previous value.
					setLatitude(jobj.getString("latitude"));
				}else if(jobj.has("lat")){
					setLatitude(jobj.getString("lat"));
				}
				if (jobj.has("longitude")) {
					setLongitude(jobj.getString("longitude"));
				}else if(jobj.has("lng")){
					setLongitude(jobj.getString("lng"));
				}
				// data_created, or date when it is absent, becomes the location update time.
				if (jobj.has("data_created")) {
					String dstr = jobj.getString("data_created");
					setLocationUpdateTime( Util.gmtToMillis(dstr) );
				}else if(jobj.has("date")){
					String dstr = jobj.getString("date");
					setLocationUpdateTime( Util.gmtToMillis(dstr) );
				}
				
				// datatype
				if (jobj.has("datatype")) {
					// A datatype of 1 marks a friend; an absent datatype clears the flag, the only
					// field this branch resets.
					setFriend(1 == jobj.getInt("datatype"));
				}else{
					clearFriend();
				}
			}

		} catch (JSONException e) {
			// Parse errors are only printed; the object stays in whatever partly updated state it
			// had reached.
			e.printStackTrace();
		}
	}
	
	/**
	 * Restore the same values initialize uses; the API2 branch of attachParams calls them for
	 * absent keys.
	 */
	private void clearPayPointTag(){
		mPayPointTag = 0;
	}
	
	private void clearSex(){
		this.setSex(PRIVATE);
	}
	private void clearBirthday() {
		mBirthdayDay = null;
		mBirthdayMonth = null;
	}
	private void clearAge() {
		mAge = -1;
	}
	private void clearFriend() {
		mIsFriend = false;
	}
	private void clearBlocked() {
		mIsBlocked = false;
	}

	private void clearLocationUpdateTime() {
		mLocationUpdateTime = 0;		
	}

	private void clearLongitude() {
		mLongitudeE6 = 0;		
	}

	private void clearLatitude() {
		mLatitudeE6 = 0;		
	}

	private void clearProfileText() {
		mProfileText = "";
	}

	private void clearFc2BlogUrl() {
		mFc2BlogUrl = "";		
	}

	private void clearUserName() {
		mUserName = "";		
	}

	private void clearStatusComment() {
		mStatusComment = "";		
	}

	private void clearImageUrl() {
		mImageUrl = "";	
	}

	private void clearThumbnailUrl() {
		mThumbnailUrl = "";	
	}

	private void clearUserId() {
		mUserId = "";	
	}

	private void clearHidden() {
		mIsHidden = false;
	}
	private void clearUpdateTime() {
		mDataUpdateTime = 0;		
	}
	private void clearCreateTime() {
		mDataCreateTime = 0;		
	}
	private void clearLastTalkTime() {
		mLastTalkTime = 0;
	}
	
	/**
	 * DB保存用ContentValuesオブジェクトを生成して返す
	 * 
	 * @return ContentValuesオブジェクト
	 */
	public ContentValues toContentValues() {
		// Keys mirror Columns so the Cursor constructor can read the row back; create time, update
		// time and publish location are not written.
		ContentValues cv = new ContentValues();
		cv.put(Columns.USER_ID, mUserId);
		cv.put(Columns.USER_NAME, mUserName);
		cv.put(Columns.USER_SEX, mSex);
		cv.put(Columns.STATUS_COMMENT, mStatusComment);
		cv.put(Columns.PROFILE_TEXT, mProfileText);
		cv.put(Columns.THUMBNAIL_URL, mThumbnailUrl);
		cv.put(Columns.BLOG_URL, mFc2BlogUrl);
		cv.put(Columns.IS_FRIEND, DatabaseUtils.booleanToInteger(mIsFriend));
		cv.put(Columns.IS_BLOCKED, DatabaseUtils.booleanToInteger(mIsBlocked));
		cv.put(Columns.IS_HIDDEN, DatabaseUtils.booleanToInteger(mIsHidden));
		cv.put(Columns.THUMBNAIL_URL_LARGE, mImageUrl);
		cv.put(Columns.IS_DISPLAY_MAP, DatabaseUtils.booleanToInteger(mIsDisplayMap));
		cv.put(Columns.LATITUDE_E6, mLatitudeE6);
		cv.put(Columns.LONGITUDE_E6, mLongitudeE6);
		cv.put(Columns.LOCATION_UPDATE_TIME, mLocationUpdateTime);
		cv.put(Columns.LAST_TALK_TIME, mLastTalkTime);
		// Written only when both parts exist, month first, e.g. "03-15", which BirthdayPattern
		// splits back into month and day.
		if(mBirthdayDay != null && mBirthdayMonth != null){
			cv.put(Columns.BIRTHDAY, String.format("%s-%s", mBirthdayMonth, mBirthdayDay));
		}else{
			cv.putNull(Columns.BIRTHDAY);
		}
		cv.put(Columns.AGE, mAge);
		cv.put(Columns.PAY_POINT_TAG, mPayPointTag);
			
		return cv;
	}

	
	private void initialize() {
		clearUserId();
		clearUserName();
		clearSex();
		clearStatusComment();
		clearProfileText();
		clearThumbnailUrl();
		clearImageUrl();
		clearFc2BlogUrl();
		clearFriend();
		clearBlocked();
		clearHidden();
		clearUpdateTime();
		clearCreateTime();
		clearLatitude();
		clearLongitude();
		clearLocationUpdateTime();
		clearLastTalkTime();
		clearBirthday();
		clearAge();
		clearPayPointTag();
	}
	
	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		this.mUserId = userId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public int getSex() {
		return mSex;
	}

	public void setSex(int sex) {
		this.mSex = sex;
	}

	public String getStatusComment() {
		return mStatusComment;
	}

	public void setStatusComment(String statusComment) {
		this.mStatusComment = statusComment;
	}

	public String getProfileText() {
		return mProfileText;
	}

	public void setProfileText(String profileText) {
		this.mProfileText = profileText;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.mThumbnailUrl = thumbnailUrl;
	}

	public String getFc2BlogUrl() {
		return mFc2BlogUrl;
	}

	public void setFc2BlogUrl(String blogUrl) {
		this.mFc2BlogUrl = blogUrl;
	}

	public boolean isFriend() {
		return mIsFriend;
	}

	public void setFriend(boolean isFriend) {
		this.mIsFriend = isFriend;
	}

	public boolean isBlocked() {
		return mIsBlocked;
	}

	public void setBlocked(boolean isBlocked) {
		this.mIsBlocked = isBlocked;
	}

	public boolean isHidden() {
		return mIsHidden;
	}

	public void setHidden(boolean isHidden) {
		this.mIsHidden = isHidden;
	}

	public long getCreateTime() {
		return mDataCreateTime;
	}
	
	public void setCreateTime(long createTime) {
		this.mDataCreateTime = createTime;
	}

	public long getUpdateTime() {
		return mDataUpdateTime;
	}
	
	public void setUpdateTime(long updateTime) {
		this.mDataUpdateTime = updateTime;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public void setLatitude(int latitudeE6) {
		this.mLatitudeE6 = latitudeE6;
	}
	
	/**
	 * Parses decimal-degree text, e.g. "139.75" gives 139750000; on NumberFormatException the
	 * stored value stays unchanged.
	 */
	public void setLatitude(String latitude) {
		try {
			this.mLatitudeE6 = (int)(Double.parseDouble(latitude) * 1E6);
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	public void setLongitude(int longitudeE6) {
		this.mLongitudeE6 = longitudeE6;
	}
	
	public void setLongitude(String longitude) {
		try {
			this.mLongitudeE6 = (int)(Double.parseDouble(longitude) * 1E6);
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public void setLocationUpdateTime(long updateTime) {
		this.mLocationUpdateTime = updateTime;
	}

	public long getLocationUpdateTime() {
		return mLocationUpdateTime;
	}


	public void setLastTalkTime(long lastTalk) {
		this.mLastTalkTime = lastTalk;
	}

	public long getLastTalkTime() {
		return mLastTalkTime;
	}

	public void setPublishLocation(boolean publish) {
		this.mPublishLocation  = publish;
	}

	public boolean isPublishLocation() {
		return mPublishLocation ;
	}

	public void setIsDisplayMap(boolean displey) {
		this.mIsDisplayMap = displey;
	}

	public boolean isDisplayMap() {
		return mIsDisplayMap;
	}

	public void setImageUrl(String url) {
		this.mImageUrl = url;
	}

	public String getImageUrl() {
		return mImageUrl;
	}
	
	/**
	 * Non-null text that does not match, such as "1990-03-15" with three parts, leaves the
	 * previous month and day; only null clears them.
	 */
	public void setBirthday(String bday) {
		if(bday != null){
			Matcher m = BirthdayPattern.matcher(bday);
			if(m.find()){
				mBirthdayMonth = m.group(1);
				mBirthdayDay = m.group(2);
			}
		}else{
			mBirthdayDay = null;
			mBirthdayMonth = null;
		}
	}
	
	public String getBirthdayDay() {
		return mBirthdayDay;
	}
	
	public String getBirthdayMonth() {
		return mBirthdayMonth;
	}
	
	public void setAge(int age) {
		mAge = age;
	}
	
	public int getAge() {
		return mAge;
	}

	public void setPayPointTag(int point) {
		mPayPointTag = point;
	}

	public int getPayPointTag() {
		return mPayPointTag;
	}
	
	@Override
	public String toString() {
		// Builds "(id) name", using the fallback "774" when the name is null or empty, then the
		// status as " .oO(...)" and the profile framed between two divider lines. Status or
		// profile equal to the text "null" is skipped.
		StringBuilder result = new StringBuilder();

		result.append("(").append(mUserId).append(") ");
		if (mUserName != null && mUserName.length() > 0) {
			result.append(mUserName);
		} else {
			result.append("774");
		}
		if (mStatusComment != null && mStatusComment.length() > 0 && !mStatusComment.equals("null")) {
			result.append(" .oO(").append(mStatusComment).append(")");
		}
		if (mProfileText != null && mProfileText.length() > 0 && !mProfileText.equals("null")) {
		    String br = "\n";
			String div = "\u30fb\u3002*\u30fb\u3002*\u30fb\u3002*\u30fb\u3002*\u30fb\u3002*\u30fb\u3002*\u30fb\u3002*\u30fb\u3002*\u30fb\u3002*\u30fb\u3002*\u30fb\u3002*\u30fb\u3002*\u30fb\u3002*\u30fb\u3002*";

		    result.append(br).append(div).append(br);
		    result.append(mProfileText);
		    result.append(br).append(div).append(br);
		}
		
		return result.toString();
	}

	@Override
	public String getTitle(Context context) {
		return mUserName;
	}

	@Override
	public String getSummary(Context context) {
		return mStatusComment;
	}

	@Override
	public String getIconUrl(Context context) {
		return mThumbnailUrl;
	}

	@Override
	public int getType() {
		// Fixed type code returned to ListableItem callers.
		return 11;
	}
	
	/**
	 * Accountからインスタンスを生成
	 * 
	 * @param account Accountデータ
	 * @return インスタンス
	 */
	public static Contact fromAccount(Account account) {
		// The user id stays "" from initialize; only name, profile, sex, status, icon URL,
		// birthday and age are copied from the account.
		Contact result = new Contact();
		
		result.setUserName(account.getName());
		result.setProfileText(account.getProfile());
		
		String gender = account.getSex();
		if ("MALE".equals(gender)) {
			result.setSex(MALE);
		} else if ("FEMALE".equals(gender)) {
			result.setSex(FEMALE);
		} else {
			result.setSex(PRIVATE);
		}
		
		result.setStatusComment(account.getStatus());
		result.setThumbnailUrl(account.getIconUrl());
		
		// 生年月日から年齢計算
		Calendar cal = account.getBirthday();
		if (cal != null) {
			// Formats a zero-padded "month-day" string, e.g. "07-04", that setBirthday splits back
			// into month and day.
			result.setBirthday(String.format("%1$tm-%1$td", cal));
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
			// Subtracts one when this year's birthday has not been reached. Example: the year
			// difference is 24, the birth month equals the current month, the birth day is 20 and
			// today is 19, giving 23. Calendar.MONTH is zero-based on both sides, so the
			// comparison holds.
			if (now.get(Calendar.MONTH) < cal.get(Calendar.MONTH)
					|| (now.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
						&& now.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH))) {
				age--;
			}
			result.setAge(age);
		}

		return result;		
	}
	
	@Override
	public int hashCode() {
		// Requires a non-null mUserId; initialize and fromAccount give "", but the JSON
		// constructor leaves it null when no id key is present.
		return mUserId.hashCode();
	}
	
	/**
	 * このオブジェクトが位置情報を持っているか
	 *
	 * @return 持っている場合はtrue
	 */
	public boolean hasLocation() {
		// Both coordinates must be nonzero for the contact to count as located.
		return (mLatitudeE6 != 0) && (mLongitudeE6 != 0);
	}
	
	/**
	 * データベースのカラム定義
	 */
	public interface Columns {
		/**
		 * Names are used by toContentValues and IDX positions by the Cursor constructor; the IDX
		 * values fix the projection order, with status_comment at 2 and user_sex at 3.
		 */
		String USER_ID = "user_id";
		int IDX_USER_ID = 0;
		
		String USER_NAME = "user_name";
		int IDX_USER_NAME = 1;
		
		String USER_SEX = "user_sex";
		int IDX_USER_SEX = 3;
		
		String STATUS_COMMENT = "status_comment";
		int IDX_STATUS_COMMENT = 2;
		
		String PROFILE_TEXT = "profile_text";
		int IDX_PROFILE_TEXT = 4;
		
		String THUMBNAIL_URL = "thumbnail_url";
		int IDX_THUMBNAIL_URL = 5;
		
		String BLOG_URL = "blog_url";
		int IDX_BLOG_URL = 6;
		
		String IS_FRIEND = "is_friend";
		int IDX_IS_FRIEND = 7;
		
		String IS_BLOCKED = "is_blocked";
		int IDX_IS_BLOCKED = 8;
		
		String IS_HIDDEN = "is_hidden";
		int IDX_IS_HIDDEN = 9;
		
		String DATA_UPDATE_TIME = "update_time";
		int IDX_DATA_UPDATE_TIME = 10;

		String DATA_CREATE_TIME = "create_time";
		int IDX_DATA_CREATE_TIME = 11;

		String LATITUDE_E6 = "latitude";
		int IDX_LATITUDE_E6 = 12;
		
		String LONGITUDE_E6 = "longitude";
		int IDX_LONGITUDE_E6 = 13;

		String LOCATION_UPDATE_TIME = "location_update_time";
		int IDX_LOCATION_UPDATE_TIME = 14;
		
		String LAST_TALK_TIME = "last_talk";
		int IDX_LAST_TALK_TIME = 15;

		String IS_DISPLAY_MAP = "is_disp_map";
		int IDX_IS_DISPLAY_MAP = 16;
		
		String THUMBNAIL_URL_LARGE = "thumb_large";
		int IDX_THUMBNAIL_URL_LARGE = 17;
		
		String BIRTHDAY = "birthday";
		int IDX_BIRTHDAY = 18;
		
		String AGE = "age";
		int IDX_AGE = 19;
		
		String PAY_POINT_TAG = "pay_point_tag";
		int IDX_PAY_POINT_TAG = 20;

	}
}
