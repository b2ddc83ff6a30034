// Stand-in for Google Play services location (com.google.android.gms.location.LocationListener), written from the app's calls.
package com.google.android.gms.location;

import android.location.Location;

/** Told of location fixes requested through a LocationClient, on the main looper. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
