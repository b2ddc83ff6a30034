// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.MarkerOptions), written from the app's calls.
package com.google.android.gms.maps.model;

/** A mutable marker description; each setter changes this object and returns it. */
public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    boolean draggable;

    /** Sets the position. */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** Sets the info window title. */
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /** Sets the info window text under the title. */
    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** Sets the image; null means the default pin. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Sets whether the marker may be dragged. */
    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
