// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.CameraPosition), written from the app's calls.
package com.google.android.gms.maps.model;

/** An immutable camera: target and zoom (no tilt or bearing). */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
    }

    /** A camera looking at target with the given zoom. */
    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    /** A builder for a camera position. */
    public static Builder builder() {
        return new Builder();
    }

    /** Builds a CameraPosition; target is required. */
    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;

        /** Sets the target. */
        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        /** Sets the zoom. */
        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        /** The camera position with the values set so far. */
        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
