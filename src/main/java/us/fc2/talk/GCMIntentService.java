/*
 * Handles GCM intents handed over by GCMBroadcastReceiver and releases that receiver's wake lock
 * once handling ends. Only regular messages with extras are handled: the "message" extra is parsed
 * as JSON into a string map, and its "push_type" decides what happens. For types 1 and 2, the
 * "group_id" is compared with the talk room stored in preferences: a match only sends an update
 * broadcast; otherwise a notification is shown, plus an update broadcast when no room is stored.
 * Any other type shows a notification and sends a request broadcast. Every broadcast is built from
 * the package name and needs the update permission to be received.
 */
package us.fc2.talk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.util.Logger;
import us.fc2.util.PreferenceProvider;

/**
 * IntentService responsible for handling incoming messages.
 *
 * <p>
 * This service is started with a wakefull lock by the
 * {@link GCMBroadcastReceiver}, and should call
 * {@link GCMBroadcastReceiver#completeWakefulIntent(android.content.Intent)}
 * once it is done processing the message.
 */
public class GCMIntentService extends IntentService {
    /**
     * Suffixes added to the package name to build action and permission strings, so different
     * packages do not use the same broadcast names.
     */
    public static final String ACTION_UPDATE = ".action.UPDATE";
    public static final String ACTION_REQUEST = ".action.REQUEST";
    public static final String PERMISSION_UPDATE = ".permission.UPDATE";
    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d("+ onHandleIntent(Intent)");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // Other message types, such as deleted or send-error notices, are not handled, but the
        // wake lock is still released below.
        if (extras!=null && !extras.isEmpty() 
                && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            onMessage(this, intent);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void onMessage(Context context, Intent intent) {
        Logger.d("+ onMessage(Context, Intent)");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String message = extras.getString("message");
            if (message == null) {
                Logger.e("  message is not in the extras!");
            } else {
                Logger.d("  message : " + message);
                // Flatten the JSON payload into string key/value pairs.
                Map<String,String> params = new HashMap<String,String>();
                // If parsing fails partway, params keeps any pairs already read; a map without
                // "push_type" only logs below.
                JSONObject json;
                try {
                    json = new JSONObject(message);
                    Iterator<?> iterator = json.keys();
                    while(iterator.hasNext()) {
                        String key = iterator.next().toString();
                        // getString gives every JSON value as text, so numbers and booleans end up
                        // as strings in the map.
                        String value = json.getString(key);
                        params.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }
                
                if (params.containsKey("push_type")) {
                    int type = Integer.parseInt(params.get("push_type")); 
                    switch (type) {
                        case 1 :
                        case 2 : {
                            PreferenceProvider pref = new PreferenceProvider(this);
                            String currentTalkRoom = pref.readString(
                                    R.string.pref_key_current_talk_room, "");
                            String groupId = params.get("group_id");
                            // A missing "group_id" is null, which never equals the stored room, so
                            // that message takes the notification branch.
                            if (currentTalkRoom.equals(groupId)) {
                                Intent bc;
                                bc = new Intent(context.getPackageName() + ACTION_UPDATE);
                                context.sendBroadcast(bc, context.getPackageName() + PERMISSION_UPDATE);
                            } else {
                                // An empty stored room, the default when unset, also sends an
                                // update broadcast along with the notification.
                                if ("".equals(currentTalkRoom)) {
                                    Intent bc;
                                    bc = new Intent(context.getPackageName() + ACTION_UPDATE);
                                    context.sendBroadcast(bc, context.getPackageName() + PERMISSION_UPDATE);
                                }
                                NotificationCreator.showNotification(this,
                                        type, params);
                            }
                            break;
                        }
                        default: {
                            NotificationCreator.showNotification(this, type, params);
                            // request ui update.
                            Intent bc;
                            bc = new Intent(context.getPackageName() + ACTION_REQUEST);
                            context.sendBroadcast(bc, context.getPackageName() + PERMISSION_UPDATE);
                            break;
                        }
                    }
                } else {
                    Logger.e("  do not contains push message type. ");
                }
            }
        }
    }


}
