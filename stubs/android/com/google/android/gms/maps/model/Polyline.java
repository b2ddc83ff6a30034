// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Polyline), written from the app's calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a map. Its values are copied from the options when it is added. */
public final class Polyline {
    private final MapObjectOwner mOwner;
    private List<LatLng> mPoints;
    private int mColor;
    private float mWidth;

    /** Stand-in plumbing: made by GoogleMap.addPolyline. */
    public Polyline(MapObjectOwner owner, PolylineOptions options) {
        mOwner = owner;
        mPoints = new ArrayList<LatLng>(options.points);
        mColor = options.color;
        mWidth = options.width;
    }

    /** A copy of the vertices. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(mPoints);
    }

    /** Replaces the vertices with a copy of points. */
    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<LatLng>(points);
        mOwner.onChange();
    }

    /** The ARGB colour. */
    public int getColor() {
        return mColor;
    }

    /** Sets the ARGB colour. */
    public void setColor(int color) {
        mColor = color;
        mOwner.onChange();
    }

    /** The width in screen pixels. */
    public float getWidth() {
        return mWidth;
    }

    /** Sets the width in screen pixels. */
    public void setWidth(float width) {
        mWidth = width;
        mOwner.onChange();
    }

    /** Takes the line off the map. */
    public void remove() {
        mOwner.onRemove(this);
    }
}
