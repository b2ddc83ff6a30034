/*
 * Writes the chat history of one room to a new plain-text file and returns the file's path.
 * serialize reads every talk of the room from the shared database in Fc2Talk.talk and writes a
 * header with the room title and the current date-time. It then writes one tab-separated line per
 * talk: its time, the sender's name, and either the body text or a formatted location. Sender
 * contacts are held in a small per-instance cache that survives across calls, so a repeated sender
 * costs one database lookup.
 */
package us.fc2.talk.data;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.util.Logger;

public class TalkSerializer {
    private static final String TAB = "\t";
    private static final String BR = "\n";
    /**
     * SimpleDateFormat is not thread-safe, and this static instance is shared by every serializer,
     * so serialize formats with it only inside a block synchronized on it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.getDefault());

	private File mOutputDir = Environment.getExternalStorageDirectory();
    /**
     * Holds at most 10 contacts, each entry counting as one. Placeholder contacts for unknown
     * users are cached too, so a missing user is looked up and logged once rather than once per
     * talk.
     */
    private LruCache<String, Contact> mContactCache = new LruCache<String, Contact>(10);

    private Context mContext;
    private String mRoomId;

    public TalkSerializer(Context context, String roomId) {
        mContext = context;
        mRoomId = roomId;
    }

    public void setOutputDir(String dir) {
        mOutputDir = new File(dir);
    }

	public String serialize() throws IOException {
        File outFile;
        synchronized (DATE_FORMAT) {
            // The name is the current time to the second plus the zone offset. Two calls in the
            // same second get the same name, and the append mode below then adds to that file
            // instead of replacing it.
            outFile = new File(mOutputDir, DATE_FORMAT.format(new Date()) + ".txt");
        }

        TalkDatabase db = Fc2Talk.talk;
        List<Talk> talks = db.getTalks(mRoomId);

        FileWriter writer = null;
		try {
            writer = new FileWriter(outFile, true);

			Group room = db.getGroupByGroupId(mRoomId);
			// A room that is missing from the database is titled "unknown" in the same room-name
			// template.
			String roomname = room == null ? String.format(mContext.getString(R.string.talk_room_name), "unknown") : String.format(mContext.getString(R.string.talk_room_name), room.getTitle(mContext));
			writer.write(roomname);
            writer.write(BR);
            writer.write(mContext.getString(R.string.backup_date));
            writer.write(" : ");
            // One long date-time format in the default locale and time zone serves both the header
            // line and every talk's timestamp.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.getDefault());
            format.setTimeZone(TimeZone.getDefault());
            writer.write(format.format(new Date()));
            writer.write(BR);
            writer.write(BR);

			for (Talk t : talks) {
                String datetime = format.format(new Date(t.getCreateDateMills()));
                writer.write(datetime);
                writer.write(TAB);
                String userId = t.getUserId();
                Contact contact = mContactCache.get(userId);
                if (contact == null) {
                    contact = db.getContactByUserId(userId);
                    if (contact == null) {
                        Logger.w("No Contact data");
                        contact = new Contact();
                        contact.setUserId(userId);
                    }
                    // The contact goes into the cache whether it came from the database or is the
                    // placeholder built above.
                    mContactCache.put(userId, contact);
                }
                String name = contact.getUserName();
                // A missing or empty user name falls back to the localized no-name string, so the
                // name column is never blank.
                if (name == null || name.length() <= 0) {
                    name = mContext.getString(R.string.no_name);
                }
                writer.write(name);
				writer.write(TAB);

				String text;
                int dataType = t.getDateType();

				// Type 2 becomes a location line. Any other type, including 1, uses the talk's
				// body text.
				if (dataType == 2) {
					String format2 = mContext.getString(R.string.location_data_format);
					// The stored coordinates are divided by one million before they go into the
					// location template, so 35681236 becomes 35.681236.
					double latitude = t.getLatitude() / 1E06;
					double longitude = t.getLongitude() / 1E06;
					text = String.format(format2, latitude, longitude);
				} else if (dataType == 1) {
					text = t.getBodyText(mContext);
				} else {
                    text = t.getBodyText(mContext);
                }

                writer.write(text);
                writer.write(BR);
			}
		} finally {
			if(writer != null) {
                writer.close();
            }
		}
        return outFile.getPath();
	}
}
