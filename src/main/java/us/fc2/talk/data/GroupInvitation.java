/*
 * Models one group invitation that can be shown as a list row and stored as a row of a SQLite
 * table. An instance is filled from a server JSON object or from a cursor row laid out as in
 * Columns, or starts empty. toContentValues writes the same five columns back, so the column names
 * and the positional indexes in Columns must describe the same table layout. The rejected flag is
 * never read from JSON, so invitations built from JSON start as not rejected.
 */
package us.fc2.talk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInvitation implements ListableItem {
	private String mGroupId;
	private String mGroupName;
	private String mThumbnailUrl;
	private String mRequestId;
	private boolean mIsRejected = false;

	public GroupInvitation() {
		mGroupId = "";
		mGroupName = "";
		mThumbnailUrl = "";
		mRequestId = "";
	}

	/**
	 * Reads columns by fixed position, not by name, so the cursor must return all five columns in
	 * Columns index order, as a null projection on the group table does. A null cursor leaves the
	 * four strings null and rejected false.
	 */
	public GroupInvitation(Cursor c) {
		if (c != null) {
			mGroupId = c.getString(Columns.IDX_GROUP_ID);
			mGroupName = c.getString(Columns.IDX_GROUP_NAME);
			mThumbnailUrl = c.getString(Columns.IDX_GROUP_ICON_URL);
			mRequestId = c.getString(Columns.IDX_GROUP_INVITATION_ID);
			mIsRejected = c.getInt(Columns.IDX_IS_REJECTED_GROUP) != 0;
		}
	}

	/**
	 * A missing key throws JSONException, which is only printed; fields read before the failing
	 * key keep their values and the rest stay null. The group name is HTML-unescaped, so "A &amp;
	 * B" is stored as "A & B".
	 */
	public GroupInvitation(JSONObject obj) {
		if (obj != null) {
			try {
				mGroupId = obj.getString("group_id");
				mGroupName = StringEscapeUtils.unescapeHtml4(obj.getString("group_name"));
				mThumbnailUrl = obj.getString("group_img_url");
				mRequestId = obj.getString("request_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String getGroupId() {
		return mGroupId;
	}
	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}
	public String getGroupName() {
		return mGroupName;
	}
	public void setGroupName(String name) {
		mGroupName = name;
	}
	public String getGroupIconUrl() {
		return mThumbnailUrl;
	}
	public void setGroupIconUrl(String url) {
		mThumbnailUrl = url;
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
		this.mIsRejected = isRejected;
	}

	@Override
	public int getType() {
		return TYPE_GROUP_INVITATION;
	}

	@Override
	public String getTitle(Context context) {
		return mGroupName;
	}

	@Override
	public String getSummary(Context context) {
		return "";
	}

	@Override
	public String getIconUrl(Context context) {
		return mThumbnailUrl != null ? mThumbnailUrl : null;
	}

	// DB関連
	public interface Columns {
		public static final String GROUP_INVITATION_ID = "request_id";
		public static final String GROUP_ID = "group_id";
		public static final String GROUP_NAME = "group_name";
		public static final String GROUP_ICON_URL = "group_img_url";
		public static final String IS_REJECTED_GROUP = "is_rejected";

		/**
		 * These positions follow the CREATE TABLE order of the group invitation table: request_id
		 * is 0 and is_rejected is 4.
		 */
		public int IDX_GROUP_INVITATION_ID = 0;
		public int IDX_GROUP_ID = 1;
		public int IDX_GROUP_NAME = 2;
		public int IDX_GROUP_ICON_URL = 3;
		public int IDX_IS_REJECTED_GROUP = 4;
	}

	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		v.put(Columns.GROUP_INVITATION_ID, mRequestId);
		v.put(Columns.GROUP_ID, mGroupId);
		v.put(Columns.GROUP_NAME, mGroupName);
		v.put(Columns.GROUP_ICON_URL, mThumbnailUrl);
		// The boolean is stored as an integer, which is what the "!=1" filter used for listing
		// compares against.
		v.put(Columns.IS_REJECTED_GROUP, DatabaseUtils.booleanToInteger(mIsRejected));

		return v;
	}
}
