package us.fc2.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.TalkDatabase;

/**
 * Loads the users of a v2 user list response (array "data" of user objects with "uId") as
 * Contacts, leaving out the user's own id, and stores them so other screens can find them by id.
 */
public class UserArrayResponseParser extends AbstructAsyncTaskLoader<List<Contact>> {

    private final Response mResponse;

    public UserArrayResponseParser(Context context, Response response) {
        super(context);
        mResponse = response;
    }

    /**
     * @return the contacts, or null when the response has no list or an entry fails to parse.
     */
    @Override
    public List<Contact> loadInBackground() {
        JSONArray array = (mResponse == null) ? null : mResponse.getJsonArray("data");
        if (array == null) {
            return null;
        }
        final TalkDatabase db = Fc2Talk.talk;
        final String myId = Fc2Talk.account.getUserId();
        final List<Contact> list = new ArrayList<Contact>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                String id = json.getString("uId");
                if (id.equals(myId)) {
                    continue;
                }
                Contact c = db.getContactByUserId(id);
                if (c == null) {
                    c = new Contact(json, 2);
                } else {
                    c.attachParams(json, 2);
                }
                list.add(c);
            }
        } catch (JSONException e) {
            Logger.e("  parse error", e);
            return null;
        }
        db.insertOrUpdateContacts(list);
        return list;
    }
}
