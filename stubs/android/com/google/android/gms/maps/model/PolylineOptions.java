// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.PolylineOptions), written from the app's calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A mutable line description; each setter changes this object and returns it. */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    int color = 0xFF000000;
    float width = 10f;

    /** Appends a vertex. */
    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    /** Sets the ARGB colour. */
    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** Sets the width in screen pixels. */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
