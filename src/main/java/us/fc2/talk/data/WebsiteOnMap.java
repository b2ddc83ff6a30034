/*
 * Holds one website placed on the map. It can be filled from a database cursor, from either of two
 * server JSON shapes, or from its own serialized JSON. It is written back out as ContentValues or
 * as JSON. Coordinates are held in memory as degrees but stored in the database as integer
 * micro-degrees.
 */
package us.fc2.talk.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.api.v1.Util;

public class WebsiteOnMap {
	public static final double DEFAULT_LATITUDE = 35.685326;
	public static final double DEFAULT_LONGITUDE = 139.753099;
	/**
	 * The same defaults as the two values above, multiplied by 1e6, to match the integer column
	 * form.
	 */
	public static final int DEFAULT_LATITUDE_E6 = 35685326;
	public static final int DEFAULT_LONGITUDE_E6 = 139753099;
	
	/**
	 * These stay -1 and null until setOwnerParams runs, and mHasOwnerInfo records whether it has
	 * run.
	 */
	private int mOwnerUserId = -1;
	private String mOwnerName = null;
	private boolean mHasOwnerInfo = false;

	private int mId = 0;
	private String mTitle;
	private String mUrl;
	private String mThumbnailUrl;
	private Uri mThumbnailLocalUri;
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;
	private int mCategoryId = 0;

	/**
	 * Changed only through setValid; no constructor or parser here sets it.
	 */
	private boolean mValid = false;
	
	private boolean mEnable = false;
	
	/**
	 * Millis taken from "wsUpdated" by setParams(JSONObject). It stays 0 when filled by
	 * setMySiteParams.
	 */
	private long mLastUpdateSetting = 0;
	
	/**
	 * Each index must match the column position in cursors passed to the constructor. Each key is
	 * the column name used by toContentValues. DATA_UPDATE_TIME and DATA_CREATE_TIME are neither
	 * read nor written in this class.
	 */
	public static enum Columns {
		ID (0, "website_id"),
		TITLE (1, "website_title"),
		URL (2, "website_url"),
		THUMBNAIL_URL (3, "thumbnail_url"),
		LATITUDE_E6 (4, "latitude"),
		LONGITUDE_E6 (5, "longitude"),
		CATEGORY_ID (6, "category_id"),
		DATA_UPDATE_TIME (7, "update_time"),
		DATA_CREATE_TIME (8, "create_time"),
		ENABLE (9, "enable"),
		LAST_UPDATE_SETTING (10, "last_update_setting"),
		OWNER_USER_ID (11, "owner_id"),
		OWNER_USER_NAME (12, "owner_name"),
		;
		
		int mIndex;
		String mKey;
		
		Columns(int index, String key) {
			mIndex = index;
			mKey = key;
		}
		
		public int index() {
			return mIndex;
		}
		
		public String key() {
			return mKey;
		}
		
		/**
		 * Returns the key, so a constant used in string concatenation gives its column name.
		 */
		public String toString() {
			return mKey;
		}
	};
	
	public WebsiteOnMap() {
	}

	/**
	 * A null cursor leaves the field defaults. The id column is written as a string by
	 * toContentValues and parsed back here. Example: a stored latitude of 35685326 becomes
	 * 35685326 * 1e-06 = 35.685326.
	 */
	public WebsiteOnMap(Cursor cursor) {
		if (cursor != null) {
			double invLocation = 1e-06;
			setParams(Integer.parseInt(cursor.getString(Columns.ID.index())),
					cursor.getInt(Columns.CATEGORY_ID.index()),
					cursor.getString(Columns.URL.index()),
					cursor.getString(Columns.THUMBNAIL_URL.index()),
					cursor.getString(Columns.TITLE.index()),
					(double)cursor.getInt(Columns.LATITUDE_E6.index()) * invLocation,
					(double)cursor.getInt(Columns.LONGITUDE_E6.index()) * invLocation,
					(cursor.getInt(Columns.ENABLE.index()) != 0),
					cursor.getLong(Columns.LAST_UPDATE_SETTING.index()));
			setOwnerParams(cursor.getInt(Columns.OWNER_USER_ID.index()),
					cursor.getString(Columns.OWNER_USER_NAME.index()));
		}
	}

	/**
	 * Optional "thmUrl" and "title" default to "". setParams runs only after every value is read,
	 * so a missing required key leaves the object unchanged.
	 */
	public void setMySiteParams(JSONObject data) {
		try {
			int id = data.getInt("wsId");
			int categoryId = data.getInt("wscId");
			String url = data.getString("siteUrl");
			String thumbnailUrl = "";
			if (data.has("thmUrl")) {
				thumbnailUrl = data.getString("thmUrl");
			}
			String title = "";
			if (data.has("title")) {
				title = data.getString("title");
			}
			double lat = data.getDouble("lat");
			double lng = data.getDouble("lng");
			int disabled = data.getInt("disabled");
			
			setParams(id, categoryId, url, thumbnailUrl, title, lat, lng, (disabled == 0), 0);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike setMySiteParams, enable is always true here. Owner info is set only when both "uId"
	 * and "uName" are present.
	 */
	public void setParams(JSONObject data) {
		try {
			int id = data.getInt("wsId");
			int categoryId = data.getInt("wscId");
			String url = data.getString("siteUrl");
			String thumbnailUrl = "";
			if (data.has("thmUrl")) {
				thumbnailUrl = data.getString("thmUrl");
			}
			String title = "";
			if (data.has("title")) {
				title = data.getString("title");
			}
			double lat = data.getDouble("lat");
			double lng = data.getDouble("lng");
			String lastUpdateGmtStr = data.getString("wsUpdated");
			long lastUpdateGmt = Util.gmtToMillis(lastUpdateGmtStr);
			
			setParams(id, categoryId, url, thumbnailUrl, title, lat, lng, true, lastUpdateGmt);

			if (data.has("uId") && data.has("uName")) {
				int ownerId = data.getInt("uId");
				String ownerName = data.getString("uName");
				setOwnerParams(ownerId, ownerName);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setOwnerParams(int userId, String name) {
		mOwnerUserId = userId;
		mOwnerName = name;
		mHasOwnerInfo = true;
	}
	
	/**
	 * Owner info, the valid flag and the local thumbnail uri are left untouched.
	 */
	public void setParams(int id, int categoryId,
			String url, String thumbUrl,
			String title, 
			double lat, double lng, boolean enable, long lastUpdateGmt) {
		setId(id);
		setCategoryId(categoryId);
		setUrl(url);
		setThumbnailUrl(thumbUrl);
		setTitle(title);
		setLatitude(lat);
		setLongitude(lng);
		setEnable(enable);			
		setSettingUpdateTime(lastUpdateGmt);
	}
	
	public boolean isValid() {
		return mValid;
	}
	
	public void setValid(boolean valid) {
		mValid = valid;
	}
	
	public boolean hasOwnerInfo() {
		return mHasOwnerInfo;
	}
	
	public int getOwnerUserId() {
		return mOwnerUserId;
	}
	
	public String getOwnerName() {
		return mOwnerName;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String url) {
		mThumbnailUrl = url;
	}

	public Uri getThumbnailLocalUri() {
		return mThumbnailLocalUri;
	}

	public void setThumbnailLocalUri(Uri uri) {
		mThumbnailLocalUri = uri;
	}
	
	public boolean isEnable() {
		return mEnable;
	}
	
	public void setEnable(boolean enable) {
		mEnable = enable;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double lat) {
		mLatitude = lat;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double lng) {
		mLongitude = lng;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public void setCategoryId(int categoryId) {
		mCategoryId = categoryId;
	}
	
	public void setSettingUpdateTime(long lastUpdate) {
		mLastUpdateSetting = lastUpdate;
	}
	
	public long getSettingUpdateTime() {
		return mLastUpdateSetting;
	}
	
	/**
	 * Writes "disabled" as a boolean, the form deserialize reads back. Owner info and the update
	 * time are not included. Returns "" if building the JSON fails.
	 */
	public String serialize() {
		String result = "";
		
		try {
			JSONObject obj = new JSONObject();
			
			obj.put("wsId", mId);
			obj.put("wscId", mCategoryId);
			obj.put("siteUrl", mUrl);
			obj.put("thmUrl", mThumbnailUrl);
			obj.put("title", mTitle);
			obj.put("lat", mLatitude);
			obj.put("lng", mLongitude);
			obj.put("disabled", !mEnable);
			
			result = obj.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Fields are assigned one at a time, so a missing or bad key leaves the fields before it
	 * already overwritten. "thmUrl" and "title" are required here, unlike in the JSON parsers
	 * above.
	 */
	public void deserialize(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			
			mId = json.getInt("wsId");
			mCategoryId = json.getInt("wscId");
			mUrl = json.getString("siteUrl");
			mThumbnailUrl = json.getString("thmUrl");
			mTitle = json.getString("title");
			mLatitude = json.getDouble("lat");
			mLongitude = json.getDouble("lng");
			mEnable = !json.getBoolean("disabled");
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put(Columns.ID.key(), Integer.toString(this.getId()));
		values.put(Columns.TITLE.key(), this.getTitle());
		values.put(Columns.URL.key(), this.getUrl());
		values.put(Columns.THUMBNAIL_URL.key(), this.getThumbnailUrl());
		// The int cast drops any fraction of a micro-degree, which the cursor constructor reverses
		// by multiplying by 1e-06.
		values.put(Columns.LATITUDE_E6.key(), (int)(this.getLatitude() * 1E6));
		values.put(Columns.LONGITUDE_E6.key(), (int)(this.getLongitude() * 1E6));
		values.put(Columns.CATEGORY_ID.key(), this.getCategoryId());
		values.put(Columns.ENABLE.key(), this.isEnable() ? 1 : 0);
		values.put(Columns.LAST_UPDATE_SETTING.key(), this.getSettingUpdateTime());
		values.put(Columns.OWNER_USER_ID.key(), this.getOwnerUserId());
		values.put(Columns.OWNER_USER_NAME.key(), this.getOwnerName());

		return values;
	}
	
	/**
	 * Shows only id, title, url and thumbnail url, one per line after the first.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("(").append(this.getId()).append(") ");			
		builder.append("(").append(this.getTitle()).append(") \n");
		builder.append("URL : ").append(this.getUrl() + "\n");
		builder.append("THUMBNAIL : ").append(this.getThumbnailUrl() + "\n");
		return builder.toString();
	}
}
