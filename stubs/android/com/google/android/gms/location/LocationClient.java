// Stand-in for Google Play services location (com.google.android.gms.location.LocationClient), written from the app's calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A location client backed by android.location.LocationManager. connect() reports onConnected
 * (or onConnectionFailed when there is no LocationManager) on the main looper; requested fixes
 * come from the GPS and/or network providers on the main looper, at most numUpdates of them.
 */
public class LocationClient implements GooglePlayServicesClient {
    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> mRequests =
            new HashMap<LocationListener, android.location.LocationListener>();
    private LocationManager mLocationManager;
    private boolean mConnecting;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    /** Connects; the outcome is reported on the main looper. */
    @Override
    public void connect() {
        if (mConnecting || mLocationManager != null) {
            return;
        }
        mConnecting = true;
        mHandler.post(() -> {
            if (!mConnecting) {
                return;
            }
            mConnecting = false;
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            } else {
                mLocationManager = lm;
                mCallbacks.onConnected(null);
            }
        });
    }

    /** Ends all requests and the connection; no callback follows. */
    @Override
    public void disconnect() {
        mConnecting = false;
        if (mLocationManager != null) {
            for (android.location.LocationListener l : mRequests.values()) {
                mLocationManager.removeUpdates(l);
            }
            mRequests.clear();
            mLocationManager = null;
        }
    }

    /** Whether onConnected has been reported and disconnect not called since. */
    @Override
    public boolean isConnected() {
        return mLocationManager != null;
    }

    /**
     * Delivers fixes to listener on the main looper: GPS and network for PRIORITY_HIGH_ACCURACY,
     * network otherwise. A listener already registered is replaced.
     *
     * @throws IllegalStateException if not connected
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        checkConnected();
        removeLocationUpdates(listener);
        final int numUpdates = request.numUpdates;
        android.location.LocationListener forward = new android.location.LocationListener() {
            private int mDelivered;

            @Override
            public void onLocationChanged(Location location) {
                if (mRequests.get(listener) != this) {
                    return;
                }
                if (++mDelivered >= numUpdates) {
                    removeLocationUpdates(listener);
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        mRequests.put(listener, forward);
        String[] providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[] {LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            if (mLocationManager.getAllProviders().contains(provider)) {
                mLocationManager.requestLocationUpdates(provider, 0L, 0f, forward, Looper.getMainLooper());
            }
        }
    }

    /**
     * Ends the listener's request, if any.
     *
     * @throws IllegalStateException if not connected
     */
    public void removeLocationUpdates(LocationListener listener) {
        checkConnected();
        android.location.LocationListener forward = mRequests.remove(listener);
        if (forward != null) {
            mLocationManager.removeUpdates(forward);
        }
    }

    private void checkConnected() {
        if (mLocationManager == null) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }
}
