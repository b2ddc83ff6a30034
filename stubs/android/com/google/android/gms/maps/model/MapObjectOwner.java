// Stand-in plumbing for Google Maps Android API v2: how a marker, circle or polyline reports to the map that holds it.
package com.google.android.gms.maps.model;

/** Implemented by the stand-in GoogleMap; not part of the Maps API. */
public interface MapObjectOwner {
    /** The object was removed from the map. */
    void onRemove(Object object);

    /** The marker's info window was shown (true) or hidden (false). */
    void onInfoWindow(Marker marker, boolean shown);

    /** Something drawn changed. */
    void onChange();
}
