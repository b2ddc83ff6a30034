/*
 * Builds and posts system notifications for incoming messages and invitations, and cancels them
 * again. showNotification reads the user's enable, ringtone and vibration preferences. It then
 * picks a notification ID, text and deep-link URI from the type code, wraps the link in a
 * PendingIntent that opens SplashLogoActivity, and posts the result. Talk notifications get one ID
 * per group, so the hideNotification overloads recompute the same ID, or use the fixed invitation
 * IDs, to cancel what was posted.
 */
package us.fc2.talk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.util.Map;

import us.fc2.util.PreferenceProvider;

public class NotificationCreator {
 
    /**
     * Notification IDs: talk notifications use this base plus the numeric group ID, while the two
     * invitation IDs below are fixed negative constants.
     */
    public static final int NOTIFICATION_ID_TALK = 0;
    public static final int NOTIFICATION_ID_GROUP_INVITATION = -1;
    public static final int NOTIFICATION_ID_FRIEND_INVITATION = -2;
    /**
     * Vibration timings in milliseconds, alternating wait and vibrate: wait 128, buzz 512, wait
     * 128, buzz 256, wait 128, buzz 256.
     */
    private static long[] VIBRATE_PATTERN = { 128, 512, 128, 256, 128, 256 };
 
    /**
     * 通知を表示する
     */
    public static void showNotification(Context context, int type,
            Map<String, String> params) {
        PreferenceProvider pref = new PreferenceProvider(context);
        // Notifications are on unless the user has turned them off; when disabled, nothing is
        // built or posted.
        boolean isEnabled = pref.readBoolean(R.string.pref_key_notification_enabled, true);
        if (isEnabled) {
            // Notificationの設定
            String appName = context.getString(R.string.app_name);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(appName)
            .setAutoCancel(true);
            
            String text = null;
            int notificationId = -1;
            Intent intent = new Intent(context, SplashLogoActivity.class);
            // Types 1 and 2 are message notifications, 10 is a group invitation and 11 is a friend
            // invitation; each case sets the text, the ID and the intent data.
            switch (type) {
            case 1: // メッセージを受信した
            case 2:
                text = createMessageTicker(context, params);
                String groupId = params.get("group_id");
                notificationId = NOTIFICATION_ID_TALK;
                // One notification per group: group_id "42" gives ID 42, so a newer message from
                // that group replaces the older notification. A missing or non-numeric group_id
                // makes Integer.valueOf throw NumberFormatException and leaves the ID at 0.
                try {
                    notificationId += Integer.valueOf(groupId);
                }
                catch (NumberFormatException e) {
                    // IGNORE
                }
                // トーク画面に遷移するintentを作成する
                Uri.Builder b = new Uri.Builder();
                // Builds a URI such as <package>://talkroom/gid/42 as the intent data, which tells
                // the launched activity which talk room to open.
                Uri uri = b.scheme(context.getPackageName()).authority("talkroom")
                        .appendEncodedPath("gid").appendEncodedPath(groupId).build();
                intent.setData(uri);
                break;
            case 10: // グループ招待を受けた
                notificationId = NOTIFICATION_ID_GROUP_INVITATION;
                text = createGroupInvitationTicker(context, params);
                // 友達登録タブに遷移するintentを作成する
                Uri.Builder b1 = new Uri.Builder();
                // Points the intent at <package>://current_tab/current_tab/contact, the friend
                // registration tab.
                Uri uri1 = b1.scheme(context.getPackageName()).authority("current_tab")
                        .appendEncodedPath("current_tab").appendEncodedPath("contact").build();
                intent.setData(uri1);
                break;
            case 11: // 友達招待を受けた
                notificationId = NOTIFICATION_ID_FRIEND_INVITATION;
                text = createFriendInvitationTicker(context, params);
                // 友達登録タブに遷移するintentを作成する
                Uri.Builder b2 = new Uri.Builder();
                Uri uri2 = b2
                .scheme(context.getPackageName())
                .authority("current_tab")
                .appendEncodedPath("current_tab")
                .appendEncodedPath("contact")
                .build();
                intent.setData(uri2);
                break;
            }
            builder.setContentText(text);
            
            // Request code 0 is shared by every notification, but PendingIntent matching also
            // compares the intent data, so each distinct URI gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes an existing matching one instead of keeping its old
            // contents.
            PendingIntent pending = PendingIntent
            .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pending);
            
            // システムの通知音
            Uri ringtone = null;
            // With no ringtone stored, the system default notification sound is used; otherwise
            // the stored string is parsed as the sound URI.
            String ringtoneUri = pref.readString(R.string.pref_key_ringtone, null);
            try {
                if (ringtoneUri == null) {
                    ringtone = Settings.System.DEFAULT_NOTIFICATION_URI;
                }
                else {
                    ringtone = Uri.parse(ringtoneUri);
                }
            }
            catch (Exception e) {
                // IGNORE
            }
            // 通知音を設定
            if (ringtone != null) {
                builder.setSound(ringtone);
            }
            
            // システムのバイブレーション
            boolean isVibrate = pref.readBoolean(R.string.pref_key_vibration, true);
            if (isVibrate) {
                builder.setVibrate(VIBRATE_PATTERN);
            }
            
            // Notificationを表示
            NotificationManager nm = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an ID that is already shown replaces that notification rather than
            // adding another.
            nm.notify(notificationId, builder.build());
        }
    }
 
    /**
     * 指定の種別のNotificationを非表示にする
     */
    public static void hideNotification(Context context, int type) {
        NotificationManager nm = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the two invitation types have fixed IDs to cancel; any other type does nothing
        // here.
        switch (type) {
        case 10:
            nm.cancel(NOTIFICATION_ID_GROUP_INVITATION);
            break;
        case 11:
            nm.cancel(NOTIFICATION_ID_FRIEND_INVITATION);
            break;
        }
    }
 
    /**
     * 指定のグループのNotificationを非表示にする
     */
    public static void hideNotification(Context context, String groupId) {
        NotificationManager nm = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Recomputes the ID exactly as showNotification does, so group "42" cancels ID 42 and an
        // unparsable group ID cancels ID 0.
        int notificationId = NOTIFICATION_ID_TALK;
        try {
            notificationId += Integer.valueOf(groupId);
        }
        catch (NumberFormatException e) {
            // IGNORE
        }
        // Negative results are skipped, so this overload never cancels either invitation
        // notification.
        if (notificationId >= 0) {
            nm.cancel(notificationId);
        }
    }
 
    /**
     * すべての通知を非表示にする
     */
    public static void hideAllNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, both talk and invitation ones.
        nm.cancelAll();
    }
    
    public static String createMessageTicker(Context context, Map<String, String> params) {
        String format = context.getString(R.string.info_receive_message);
        String userName = params.get("user_name");
        String body = params.get("body");
        // Fills the message format's placeholders with the sender name and then the message body.
        String text = String.format(format, userName, body);
        return text;
    }
    
    public static String createFriendInvitationTicker(Context context, Map<String, String> params) {
        String format = context.getString(R.string.info_friend_invitation);
        String userName = params.get("user_name");
        String text = String.format(format, userName);
        return text;
    }
    
    public static String createGroupInvitationTicker(Context context, Map<String, String> params) {
        String format = context.getString(R.string.info_group_invitation);
        String userName = params.get("user_name");
        String groupName = params.get("group_name");
        // Fills the placeholders with the inviting user's name first and the group name second.
        String text = String.format(format, userName, groupName);
        return text;
    }
}
