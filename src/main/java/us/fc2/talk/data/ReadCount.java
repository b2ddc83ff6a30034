/*
 * Holds the range of talk ids that one user has read, parsed from a JSON object, and tests single
 * ids against that range.
 */
package us.fc2.talk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadCount {

	private String mUserId = null;
	private int mStartTalkId = 0;
	private int mEndTalkId = 0;

	public ReadCount(JSONObject json) {
		if (json != null) {
			setJsonString(json);
		}
	}

	public void setJsonString(JSONObject json) {
		// Fields are set in order, so if a later key fails, the earlier values stay and the rest
		// keep their previous values (0 when new).
		try {
			mUserId = json.getString("user_id");
			mStartTalkId = Integer.parseInt(json.getString("id_start"));
			mEndTalkId = Integer.parseInt(json.getString("id_end"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public boolean isReaded(int talkId) {
		// Both ends count: with start 10 and end 20, ids 10 and 20 are read and 21 is not.
		return (mStartTalkId <= talkId && talkId <= mEndTalkId);
	}

	public String getUserId(){
		return mUserId;
	}
}
