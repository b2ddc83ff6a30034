/*
 * Models a chat group or a one-to-one talk room and moves it between the server's JSON, a database
 * row and list display. The JSON path accepts two spellings for most keys, decides whether the
 * item is a talk room and collects member ids. It then works out a purchase state and pay point
 * from the room type, whether any member is a friend, and the server's purchaseState.
 * toContentValues and the cursor path share column names: members are stored as one comma-joined
 * string and the purchase state by enum name. getTitle falls back to joining member names looked
 * up in the shared talk database.
 */
package us.fc2.talk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.api.v1.Util;

public class Group implements ListableItem {

	/**
	 * Shared by toContentValues and attachParams(Cursor), so renaming one changes the stored
	 * schema for both.
	 */
	public interface Columns {
		public static final String GROUP_ID = "group_id";
		public static final String GROUP_NAME = "group_name";
		public static final String MEMBERS = "members";
		public static final String IS_TALK_ROOM = "is_talk_room";
		public static final String GROUP_ICON_URL = "group_icon_url";
		public static final String LAST_UPDATE_TIME = "last_update";
		public static final String UNREAD_COUNT = "unread_count";
		public static final String PURCHASE = "purchase_state";
		public static final String PAY_POINT = "pay_point";
		public static final String LAST_MESSAGE = "last_message";
	}

	/**
	 * Stored by name, so renaming a constant stops valueOf from reading rows written with the old
	 * name.
	 */
	public enum PURCHASE_STATE {
		NONE,
		FRIEND,
		GROUP,
		NEED_POINT,
		GET_POINT
	}

	private String mGroupId;
	private String mGroupName;
	private Set<String> mMembers;
	private boolean mIsTalkRoom;
	private String mGroupIconUrl;
	private long mLastUpdate;
	private int mUnreadCount;
	private PURCHASE_STATE mPurchaseState;
	private int mPayPoint;
	private String mLastMessage;

	public Group() {
		initialize();
	}

	public Group(JSONObject json) {
		this(json, null);
	}

	/**
	 * A non-null isGroup overrides the type given in the JSON. A null JSON gives the empty
	 * defaults.
	 */
	public Group(JSONObject json, Boolean isGroup) {
		if (json == null) {
			initialize();
		} else {
			attachParams(json, isGroup);
		}
	}

	public Group(Cursor cursor) {
		if (cursor == null) {
			initialize();
		} else {
			attachParams(cursor);
		}
	}

	public void attachParams(JSONObject json) {
		attachParams(json, null);
	}

	/**
	 * Each field is read only when its key is present, so on an existing object absent keys keep
	 * their old values. When both spellings appear, the first one checked wins. Any JSONException
	 * resets the fields through initialize.
	 */
	public void attachParams(JSONObject json, Boolean isGroup) {
		try {
			if (json.has("gId")) {
				mGroupId = json.getString("gId");
			} else if (json.has("id")) {
				mGroupId = json.getString("id");
			} else if (json.has("group_id")) {
				mGroupId = json.getString("group_id");
			}
			if (json.has("gName")) {
				mGroupName = StringEscapeUtils.unescapeHtml4(json.getString("gName"));
			} else if (json.has("group_name")) {
				mGroupName = StringEscapeUtils.unescapeHtml4(json.getString("group_name"));
			}
			if (json.has("gImgUrl")) {
				mGroupIconUrl = json.getString("gImgUrl");
			} else if (json.has("group_img_url")) {
				mGroupIconUrl = json.getString("group_img_url");
			}
			if (json.has("updateDate")) {
				String gmt = json.getString("updateDate");
				mLastUpdate = Util.gmtToMillis(gmt);
			} else if (json.has("update_date")) {
				String gmt = json.getString("update_date");
				mLastUpdate = Util.gmtToMillis(gmt);
			}
			if (json.has("unreadCnt")) {
				// The count is read as a string and then parsed as an int.
				mUnreadCount = Integer.parseInt(json.getString("unreadCnt"));
			} else if (json.has("unread_count")) {
				mUnreadCount = Integer.parseInt(json.getString("unread_count"));
			}
			// isGroup true means a group, so the talk room flag becomes false. Without it, a type
			// of exactly "group" marks a group and any other value a talk room. With neither key,
			// the flag keeps its current value.
			if (isGroup != null) {
				mIsTalkRoom = !isGroup;
			} else {
				if (json.has("gType")) {
					String s = json.getString("gType");
					if (s != null && s.equals("group")) {
						mIsTalkRoom = false;
					} else {
						mIsTalkRoom = true;
					}
				} else if (json.has("group_type")) {
					String s = json.getString("group_type");
					if (s != null && s.equals("group")) {
						mIsTalkRoom = false;
					} else {
						mIsTalkRoom = true;
					}
				}
			}

			JSONArray array = null;

			// -1 stands for an absent purchaseState and matches no case in the switch below.
			int purchaseState = -1;
			if (json.has("purchaseState")) {
				purchaseState = json.getInt("purchaseState");
			}
			if (json.has("members")) {
				array = json.getJSONArray("members");
			} else if (json.has("members")) {
				array = json.getJSONArray("members");
			}
			// Set when any member reports isFriend as "friend" or "1", or a datatype of 1.
			boolean isFriend = false;
			if (array != null) {
				mMembers = new HashSet<String>();
				int len = array.length();
				for (int i = 0; i < len; i++) {
					JSONObject sub = array.getJSONObject(i);
					if (sub.has("uId")) {
						mMembers.add(sub.getString("uId"));
					} else if (sub.has("id")) {
						mMembers.add(sub.getString("id"));
					}
					if (sub.has("isFriend")) {
						isFriend |= "friend".equals(sub.getString("isFriend")) || Integer.toString(1).equals(sub.getString("isFriend")); //大文字、小文字まで一致で
					} else if (sub.has("datatype")) {
						isFriend |= sub.getInt("datatype") == 1;
					}
				}
			}

			// Groups never need payment, and a talk room with a friend member is FRIEND. Otherwise
			// purchaseState picks the state: a talk room with no friend, purchaseState 1 and
			// pointTag 300 gives NEED_POINT with a pay point of 300. Any other purchaseState value
			// leaves both fields as they were.
			if (!mIsTalkRoom) {
				mPurchaseState = PURCHASE_STATE.GROUP;
				mPayPoint = 0;
			} else {
				if (isFriend) {
					mPurchaseState = PURCHASE_STATE.FRIEND;
					mPayPoint = 0;
				} else {
					switch (purchaseState) {
					case 0:
						mPurchaseState = PURCHASE_STATE.NONE;
						mPayPoint = 0;
						break;
					case 1:
						mPurchaseState = PURCHASE_STATE.NEED_POINT;
						// Only this case reads pointTag. A missing key throws JSONException, which
						// resets the whole object.
						mPayPoint = json.getInt("pointTag");
						break;
					case 2:
						mPurchaseState = PURCHASE_STATE.GET_POINT;
						mPayPoint = 0;
						break;
					}
				}
			}

			if (json.has("lastTL")) {
				mLastMessage = json.getString("lastTL");
			}
		} catch (JSONException e) {
			initialize();
		}
	}

	/**
	 * Columns are looked up by name, so their order does not matter, but every listed column must
	 * be in the cursor.
	 */
	public void attachParams(Cursor cursor) {
		mGroupId = cursor.getString(cursor.getColumnIndex(Columns.GROUP_ID));
		mGroupName = cursor.getString(cursor.getColumnIndex(Columns.GROUP_NAME));
		mGroupIconUrl = cursor.getString(cursor.getColumnIndex(Columns.GROUP_ICON_URL));
		mIsTalkRoom = DatabaseUtils.integerToBoolean(
				cursor.getInt(cursor.getColumnIndex(Columns.IS_TALK_ROOM))
		);
		mLastUpdate = cursor.getLong(cursor.getColumnIndex(Columns.LAST_UPDATE_TIME));
		mUnreadCount = cursor.getInt(cursor.getColumnIndex(Columns.UNREAD_COUNT));
		mMembers = new HashSet<String>();
		String s = cursor.getString(cursor.getColumnIndex(Columns.MEMBERS));
		if (s != null) {
			// toContentValues writes members as "a,b,", and the length check drops empty pieces
			// such as the one from ",a".
			String[] ids = s.split(",");
			for (String id: ids) {
				if (id != null && id.length() > 0) {
					mMembers.add(id);
				}
			}
		}
		int col = cursor.getColumnIndex(Columns.PURCHASE);
		// A null purchase column reads as NONE. A non-null value must be an exact enum name, or
		// valueOf throws.
		if (cursor.isNull(col)) {
			mPurchaseState = PURCHASE_STATE.NONE;
		} else {
			mPurchaseState = PURCHASE_STATE.valueOf(cursor.getString(col));
		}
		mPayPoint = cursor.getInt(cursor.getColumnIndex(Columns.PAY_POINT));
		mLastMessage = cursor.getString(cursor.getColumnIndex(Columns.LAST_MESSAGE));
	}

	/**
	 * Defaults used for a null source or a failed JSON parse. The update time starts at the
	 * current time.
	 */
	private void initialize() {
		mGroupId = "";
		mGroupName = "";
		mMembers = new HashSet<String>();
		mIsTalkRoom = false;
		mGroupIconUrl = "";
		mLastUpdate = System.currentTimeMillis();
		mPurchaseState = PURCHASE_STATE.NONE;
		mPayPoint = 0;
		mLastMessage = "";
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

	public void setGroupName(String groupName) {
		mGroupName = groupName;
	}

	/**
	 * Returns the live set, so changes made by the caller alter this group.
	 */
	public Set<String> getMemberIds() {
		return mMembers;
	}

	public void setMembers(Set<String> members) {
		mMembers = members;
	}

	/**
	 * Contacts without a non-empty user id are ignored.
	 */
	public void addMember(Contact contact) {
		if (contact != null && contact.getUserId() != null
				&& !"".equals(contact.getUserId())) {
			addMember(contact.getUserId());
		}
	}

	public void addMember(String user_id) {
		if (user_id != null) {
			mMembers.add(user_id);
		}
	}

	public boolean isTalkRoom() {
		return mIsTalkRoom;
	}

	public void setTalkRoom(boolean isTalkRoom) {
		mIsTalkRoom = isTalkRoom;
	}

	public String getGroupIconUrl() {
		return mGroupIconUrl;
	}

	public void setGroupIconUrl(String groupIconUrl) {
		mGroupIconUrl = groupIconUrl;
	}

	public long getLastUpdateTime() {
		return mLastUpdate;
	}

	public void setLastUpdateTime(long lastUpdate) {
		mLastUpdate = lastUpdate;
	}

	public int getUnreadCount() {
		return mUnreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		mUnreadCount = unreadCount;
	}

	public PURCHASE_STATE getPurchaseState() {
		return mPurchaseState;
	}

	public void setPurchaseState(PURCHASE_STATE purchaseState) {
		if (purchaseState == null) {
			mPurchaseState = PURCHASE_STATE.NONE;
		} else {
			mPurchaseState = purchaseState;
		}
	}

	public int getPayPoint() {
		return mPayPoint;
	}

	public void setPayPoint(int payPoint) {
		mPayPoint = payPoint;
	}

	public String getLastMessage() {
		return mLastMessage;
	}

	public void setLastMessage(String message) {
		mLastMessage = message;
	}

	/**
	 * Returns null when the group id is null or empty, so callers must check before writing.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		if (mGroupId == null || "".equals(mGroupId)) {
			cv = null;
		} else {
			cv.put(Columns.GROUP_ID, mGroupId);
			cv.put(Columns.GROUP_NAME, mGroupName);
			cv.put(Columns.IS_TALK_ROOM, DatabaseUtils.booleanToInteger(mIsTalkRoom));
			cv.put(Columns.GROUP_ICON_URL, mGroupIconUrl);
			cv.put(Columns.LAST_UPDATE_TIME, mLastUpdate);
			cv.put(Columns.UNREAD_COUNT, mUnreadCount);
			// Each non-empty id is followed by a comma, so {"a","b"} becomes "a,b," in hash set
			// order.
			StringBuilder builder = new StringBuilder();
			for (String memberId: mMembers) {
				if (memberId != null && memberId.length() > 0) {
					builder.append(memberId).append(",");
				}
			}
			cv.put(Columns.MEMBERS, builder.toString());
			// A null state is stored as NONE, so the cursor path reads it back as NONE.
			if (mPurchaseState != null) {
				cv.put(Columns.PURCHASE, mPurchaseState.name());
			} else {
				cv.put(Columns.PURCHASE, PURCHASE_STATE.NONE.name());
			}
			cv.put(Columns.PAY_POINT, mPayPoint);
			cv.put(Columns.LAST_MESSAGE, mLastMessage);
		}
		return cv;
	}

	@Override
	public String toString() {
		return "(" + mGroupId + ")" + mGroupName;
	}

	/**
	 * Without a name, the title lists the names of the other members found in Fc2Talk.talk. It
	 * skips the current account's id and any member without a contact, so members me, u1 and u2
	 * named A and B give "A,B". With a name, the member count is appended, for example "Team (3)".
	 * Fc2Talk.talk and Fc2Talk.account must already be set.
	 */
	@Override
	public String getTitle(Context context) {
		if (mGroupName == null || mGroupName.length() <= 0) {
			TalkDatabase db = Fc2Talk.talk;
			String user_id = Fc2Talk.account.getUserId();
			StringBuilder namesBuilder = new StringBuilder();
			for (String memberId : mMembers) {
				if (!memberId.equals(user_id)) {
					Contact contact = db.getContactByUserId(memberId);
					if (contact != null) {
						namesBuilder.append(contact.getUserName())
								.append(",");
					}
				}
			}
			String names = namesBuilder.length() > 0 ? namesBuilder
					.substring(0, namesBuilder.length() - 1) : "";
			return names;
		} else {
			return mGroupName + " (" + mMembers.size() + ")";
		}
	}

	@Override
	public String getSummary(Context context) {
		return null;
	}

	@Override
	public String getIconUrl(Context context) {
		return mGroupIconUrl;
	}

	@Override
	public int getType() {
		// A fixed list type value of 10, distinct from the 12 that FriendInvitation returns.
		return 10;
	}

}
