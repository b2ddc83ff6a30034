// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.CircleOptions), written from the app's calls.
package com.google.android.gms.maps.model;

/** A mutable circle description; each setter changes this object and returns it. */
public final class CircleOptions {
    LatLng center;
    double radius;
    int fillColor = 0x00000000;
    int strokeColor = 0xFF000000;
    float strokeWidth = 10f;

    /** Sets the centre. */
    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Sets the radius in metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** Sets the ARGB fill colour. */
    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    /** Sets the ARGB outline colour. */
    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    /** Sets the outline width in screen pixels. */
    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }
}
