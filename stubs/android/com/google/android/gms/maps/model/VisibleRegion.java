// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.VisibleRegion), written from the app's calls.
package com.google.android.gms.maps.model;

/** The part of the map the camera shows; only its bounding box is kept. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
