/*
 * Gets one high-accuracy location fix, hands it to LocationUploadService and then stops itself.
 * Each start command creates a new LocationClient, first disconnecting any earlier one, and
 * connects it. onConnected then requests a single update, but only while auto upload is on, and
 * posts a stop one minute later as a time limit. The first fix in onLocationChanged starts the
 * upload and stops the service, and a failed connection stops it at once.
 */
package us.fc2.talk;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import us.fc2.util.Logger;

public class LocationUpdateService extends Service implements LocationListener,
GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener  {

    /**
     * Rebuilt on every start command and used by startPeriodicUpdates once the client connects.
     */
    private LocationRequest mLocationRequest;
    private LocationClient mLocationClient;
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("+ onStartCommand(Intent, int, int)");
        
        mLocationRequest = LocationRequest.create();
        // One update is enough, since the service stops after the first fix.
        mLocationRequest.setNumUpdates(1);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        /*
         * Create a new location client, using the enclosing class to
         * handle callbacks.
         */
        if (mLocationClient != null) {
            // A client left from an earlier start has its update request removed and is
            // disconnected before being replaced, so it stops delivering to this listener.
            if (mLocationClient.isConnected()) {
                stopPeriodicUpdates();
            }
            mLocationClient.disconnect();
        }
        mLocationClient = new LocationClient(this, this, this);
        mLocationClient.connect();
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.d("+ onDestroy()");
        // Stop updates if the location client is connected
        if (mLocationClient.isConnected()) {
            stopPeriodicUpdates();
        }
        // Disconnect the client
        mLocationClient.disconnect();
        super.onDestroy();
    }
    
    /*
     * Start location updates and stop the service after a minute
     */
    private void startPeriodicUpdates() {
        Logger.d("- startPeriodicUpdates()");
        // gpsAuto is checked again at connect time. When it is off, no update is requested and
        // the service stops.
        if(Fc2Talk.account.getGpsAuto()){
            try {
                // Request a location update
                mLocationClient.requestLocationUpdates(mLocationRequest, this);
                // The delayed stop runs one minute later whether or not a fix arrived; an
                // IllegalStateException from stopSelf on an already stopped service is caught.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            stopSelf();
                        } catch (IllegalStateException e) {
                            // Service is already stopped.
                        }
                    }
                }, DateUtils.MINUTE_IN_MILLIS);
            } catch (Exception e) {
            }
        } else {
            stopSelf();
        }
    }

    /*
     * In response to a request to stop updates, send a request to
     * Location Services
     */
    private void stopPeriodicUpdates() {
        Logger.d("- stopPeriodicUpdates()");
        try {
            mLocationClient.removeLocationUpdates(this);
        } catch (IllegalStateException e) {
            // Service is already stopped.
        }
    }

    private void startUploadService(Location location) {
        Logger.d("- startUploadService(Location)");
        if (location == null) {
            Logger.e("  location is null");
            
        } else {
            Intent service = new Intent(this, LocationUploadService.class);
            // Coordinates travel as integer millionths of a degree, truncated toward zero:
            // latitude 35.6812345 becomes 35681234.
            service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra(
                    "latitude_e6",
                    (int)(location.getLatitude() * 1000000));
            service.putExtra(
                    "longitude_e6",
                    (int)(location.getLongitude() * 1000000));
            startService(service);
        }
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.d("+ onConnectionFailed(ConnectionResult)");
        // Without a connection no fix can be had, so the service ends at once.
        stopSelf();
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Logger.d("+ onConnected(Bundle)");
        startPeriodicUpdates();
    }

    @Override
    public void onDisconnected() {
        Logger.d("+ onDisconnected()");
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.d("+ onLocationChanged(Location)");
        // The upload is started before stopping; onDestroy then removes the update request and
        // disconnects the client.
        startUploadService(location);
        stopSelf();
    }
}
