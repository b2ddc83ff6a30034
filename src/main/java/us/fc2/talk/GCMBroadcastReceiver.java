package us.fc2.talk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import us.fc2.util.Logger;

/**
 * Receives GCM messages and hands them to {@link GCMIntentService} while holding a wake lock. The
 * service releases it through completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("+ onReceive(Context, Intent)");
        ComponentName service = new ComponentName(context.getPackageName(),
                GCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
    }
}
