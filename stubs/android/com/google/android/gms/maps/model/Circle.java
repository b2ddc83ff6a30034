// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Circle), written from the app's calls.
package com.google.android.gms.maps.model;

/** A circle on a map. Its values are copied from the options when it is added. */
public final class Circle {
    private final MapObjectOwner mOwner;
    private LatLng mCenter;
    private double mRadius;
    private final int mFillColor;
    private final int mStrokeColor;
    private final float mStrokeWidth;
    private boolean mVisible = true;

    /** Stand-in plumbing: made by GoogleMap.addCircle. */
    public Circle(MapObjectOwner owner, CircleOptions options) {
        if (options.center == null) {
            throw new IllegalArgumentException("null center");
        }
        mOwner = owner;
        mCenter = options.center;
        mRadius = options.radius;
        mFillColor = options.fillColor;
        mStrokeColor = options.strokeColor;
        mStrokeWidth = options.strokeWidth;
    }

    /** The centre. */
    public LatLng getCenter() {
        return mCenter;
    }

    /** Moves the centre. */
    public void setCenter(LatLng center) {
        if (center == null) {
            throw new NullPointerException("null center");
        }
        mCenter = center;
        mOwner.onChange();
    }

    /** The radius in metres. */
    public double getRadius() {
        return mRadius;
    }

    /** Sets the radius in metres. */
    public void setRadius(double radius) {
        mRadius = radius;
        mOwner.onChange();
    }

    /** Whether the circle is drawn. */
    public boolean isVisible() {
        return mVisible;
    }

    /** Shows or hides the circle. */
    public void setVisible(boolean visible) {
        mVisible = visible;
        mOwner.onChange();
    }

    /** The ARGB fill colour. */
    public int getFillColor() {
        return mFillColor;
    }

    /** The ARGB outline colour. */
    public int getStrokeColor() {
        return mStrokeColor;
    }

    /** The outline width in screen pixels. */
    public float getStrokeWidth() {
        return mStrokeWidth;
    }
}
