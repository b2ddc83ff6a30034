// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.CameraUpdate), written from the app's calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera change: a new target and/or a new zoom (NaN keeps the current zoom). */
public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    /** The camera after this update, with zoom clamped to [min, max] and latitude to the Mercator range. */
    CameraPosition apply(CameraPosition current, float min, float max) {
        LatLng target = mTarget != null ? mTarget : current.target;
        float zoom = Float.isNaN(mZoom) ? current.zoom : Math.max(min, Math.min(max, mZoom));
        double lat = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, target.latitude));
        return CameraPosition.fromLatLngZoom(lat == target.latitude ? target : new LatLng(lat, target.longitude), zoom);
    }
}
