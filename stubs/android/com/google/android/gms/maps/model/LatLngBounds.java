// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.LatLngBounds), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle. The south-west longitude is greater than the north-east one
 * when the rectangle crosses the 180th meridian.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * @throws IllegalArgumentException if the south edge lies north of the north edge
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
