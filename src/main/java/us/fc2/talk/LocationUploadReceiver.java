/*
 * Drives automatic location uploads from system and app broadcasts. Boot and
 * ACTION_LOCATION_UPDATE either start LocationUpdateService at once and arm an inexact repeating
 * fifteen-minute alarm for it, or cancel that alarm, depending on the account's auto-upload flag.
 * Connectivity changes and time ticks skip the fresh fix and pass the newest cached position
 * straight to LocationUploadService. getLastKnownLocation is also used by the settings screen for
 * manual sends.
 */
package us.fc2.talk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import us.fc2.net.NetUtils;
import us.fc2.talk.data.Account;
import us.fc2.util.Logger;

/**
 * Schedules or cancels periodic location fixes on boot and on ACTION_LOCATION_UPDATE. It also
 * uploads the last known fix on connectivity changes and time ticks.
 */
public class LocationUploadReceiver extends BroadcastReceiver {
    public static final String ACTION_LOCATION_UPDATE = "us.fc2.talk.LOCATION_UPDATE";
    
    /**
     * Set on each onReceive before any branch runs and read by uploadLastKnownLocation for the
     * network check and the location lookup.
     */
    private Context mContext;
    private static Class<LocationUpdateService> sTargetClass = LocationUpdateService.class;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("+ onReceive(Context, Intent)");
        // A null context is only logged, and processing continues.
        if (context == null) {
            Logger.e("  context is null");
        }
        mContext = context;
        Account account = Fc2Talk.account;
        
        final String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)
                    || action.equals(ACTION_LOCATION_UPDATE)) {
                if (account.getGpsAuto()) {
                    Logger.d("  start upload service");
                    launchUploadService(context);
                } else {
                    // With auto upload off the repeating alarm is cancelled, so no further fixes
                    // are scheduled.
                    Logger.e("  already start service");
                    stopUploadService(context);
                }
                
            } else if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Uploads only when the last successful true-location send is more than fifteen
                // minutes old. Example: with that send at t and now t+20 min, t < now - 15 min
                // holds and the cached fix is sent; at t+10 min it is skipped.
                if (account.getGpsAuto()
                        && account.getLastTrueLocationUpdate()
                                < System.currentTimeMillis()
                                    - AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
                    uploadLastKnownLocation(context);
                }

            } else if (action.equals(Intent.ACTION_TIME_TICK)) {
                // A time tick uploads only when auto upload is on. Unlike the connectivity
                // branch, the last-upload age is not checked here.
                if (account.getGpsAuto()) {
                    uploadLastKnownLocation(context);
                }
            }
        }
    }
    
    /**
     * Starts the service immediately when start is true (the launch path). The identical intent
     * and request code 0 let cancel match the PendingIntent that the alarm holds.
     */
    private static PendingIntent getServicePendingIntent(Context context, boolean start) {
        Intent service = new Intent(context, sTargetClass);
        service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (start) context.startService(service);
        // FLAG_UPDATE_CURRENT reuses the one PendingIntent for this intent, replacing its extras.
        return PendingIntent.getService(context, 0, service, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private static void launchUploadService(Context context) {
        PendingIntent pendingIntent = getServicePendingIntent(context, true);
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first drops any earlier schedule. The first alarm is due now and later ones
        // about every fifteen minutes; RTC alarms do not wake the device, so those due during
        // sleep fire at the next wake.
        am.cancel(pendingIntent);
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    private static void stopUploadService(Context context) {
        Logger.d("- stopUploadService()");
        PendingIntent pendingIntent = getServicePendingIntent(context, false);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }
    
    private void uploadLastKnownLocation(Context context) {
        // The network check and lookup use mContext, while the service is started with the passed
        // context; onReceive passes the same object as both.
        if (!NetUtils.isNetworkAvailable(mContext)) {
            Logger.d("no network");

        } else {
            Location location = getLastKnownLocation(mContext);
            if (location == null) {
                Logger.e("  location is null");
            } else {
                Intent service = new Intent(context, LocationUploadService.class);
                service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Same integer millionths-of-a-degree encoding that LocationUpdateService uses for
                // its fresh fixes.
                service.putExtra(
                        "latitude_e6",
                        (int)(location.getLatitude() * 1000000));
                service.putExtra(
                        "longitude_e6",
                        (int)(location.getLongitude() * 1000000));
                context.startService(service);
            }
        }
    }
    
    /**
     * Picks the newest of the cached GPS, network and passive fixes by timestamp; with equal times
     * the earlier provider in that order is kept. Accuracy is not compared, and null comes back
     * when no provider has a fix.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location passive = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        
        Location ret = null;
        for (Location location : new Location[]{gps, network, passive}) {
            if (location != null) {
                if (ret == null) {
                    ret = location;
                } else {
                    if (ret.getTime() < location.getTime()) {
                        ret = location;
                    }
                }
            }
        }
        return ret;
    }
    
    public static LatLng getLastKnownLatLng(Context context) {
        Location location = getLastKnownLocation(context);
        // Null when no cached fix exists.
        return location != null
                ? new LatLng(location.getLatitude(), location.getLongitude())
                : null;
    }
}
