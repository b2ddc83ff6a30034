/*
 * Holds one pending friend request: the sender's id, display name, icon URL and status text, plus
 * the request id. It can be filled from a server JSON object, from a database row read by fixed
 * column positions, or left empty. It writes itself back out through toContentValues using the
 * same column names. As a ListableItem it shows the user name as title, the status text as summary
 * and the thumbnail as icon.
 */
package us.fc2.talk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendInvitation implements ListableItem {

		private String mUserId;
		private String mUserName;
		private String mThumbnailUrl;
		private String mStatusComment;
		private String mRequestId;
		private boolean mIsRejected = false;

	/**
	 * Every string starts empty rather than null, so getters on a blank invitation return "".
	 */
	public FriendInvitation() {
		mUserId = "";
		mUserName = "";
		mThumbnailUrl = "";
		mStatusComment = "";
		mRequestId = "";
	}

	/**
	 * Reads by the fixed IDX_ positions, so the cursor's column order must match Columns. The
	 * rejected flag at IDX_IS_REJECTED is not read and stays false. A null cursor leaves all
	 * strings null.
	 */
	public FriendInvitation(Cursor cursor) {
		if (cursor != null) {
			mUserId = cursor.getString(Columns.IDX_USER_ID);
			mUserName = cursor.getString(Columns.IDX_USER_NAME);
			mThumbnailUrl = cursor.getString(Columns.IDX_THUMBNAIL_URL);
			mStatusComment = cursor.getString(Columns.IDX_STATUS_COMMENT);
			mRequestId = cursor.getString(Columns.IDX_REQUEST_ID);
		}
	}

	public FriendInvitation(JSONObject json) {
		if (json != null) {
			// Fields are read in order, so a missing key stops the parse at that point. Earlier
			// fields keep their values, later ones stay null, and the exception is only printed.
			try {
				mUserId = json.getString("user_id");
				// Name and status arrive HTML-escaped and are unescaped here, so "&amp;" becomes
				// "&".
				mUserName = StringEscapeUtils.unescapeHtml4(json.getString("name"));
				mThumbnailUrl = json.getString("thumbnail_url");
				mStatusComment = StringEscapeUtils.unescapeHtml4(json.getString("current_status"));
				mRequestId = json.getString("request_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public interface Columns {
		public static final String FRIEND_INVITATION_ID = "request_id";
		public static final String USER_ID = "user_id";
		public static final String USER_NAME = "name";
		public static final String USER_ICON_URL = "thumbnail_url";
		public static final String STATUS_COMMENT = "current_status";
		public static final String IS_REJECTED_CONTACT = "is_rejected";

		/**
		 * Positions used by the cursor constructor. They follow the order of the names above, with
		 * the request id first.
		 */
		public static final int IDX_REQUEST_ID = 0;
		public static final int IDX_USER_ID = 1;
		public static final int IDX_USER_NAME = 2;
		public static final int IDX_THUMBNAIL_URL = 3;
		public static final int IDX_STATUS_COMMENT = 4;
		public static final int IDX_IS_REJECTED = 5;

	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String name) {
		mUserName = name;
	}

	public String getUserIconUrl() {
		return mThumbnailUrl;
	}

	public void setUserIconUrl(String userIconUrl) {
		mThumbnailUrl = userIconUrl;
	}

	public String getStatusComment() {
		return mStatusComment;
	}

	public void setStatusComment(String statusComment) {
		mStatusComment = statusComment;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public void setRequestId(String requestId) {
		mRequestId = requestId;
	}

	public boolean isRejected() {
		return mIsRejected;
	}

	public void setIsRejected(boolean isRejected) {
		mIsRejected = isRejected;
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

	/**
	 * A fixed list type value of 12, distinct from the 10 that Group returns.
	 */
	@Override
	public int getType() {
		return 12;
	}

	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(Columns.FRIEND_INVITATION_ID, mRequestId);
		cv.put(Columns.USER_ID, mUserId);
		cv.put(Columns.USER_NAME, mUserName);
		cv.put(Columns.USER_ICON_URL, mThumbnailUrl);
		cv.put(Columns.STATUS_COMMENT, mStatusComment);
		// Stored as an integer through DatabaseUtils, since SQLite has no boolean column type.
		cv.put(Columns.IS_REJECTED_CONTACT, DatabaseUtils.booleanToInteger(mIsRejected));
		return cv;
	}
}
