// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.Projection), written from the app's calls.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-Mercator mapping between LatLng and map-view pixels for the camera at the time it was
 * taken. The world is 256 dp wide at zoom 0 and doubles with each zoom level; the camera target
 * is at the view's centre.
 */
public final class Projection {
    static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mWorld;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mWorld = 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    /** The view pixel of location; longitudes are taken from the world copy nearest the camera. */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(mCamera.target.longitude);
        dx -= Math.floor(dx + 0.5);
        double dy = worldY(location.latitude) - worldY(mCamera.target.latitude);
        return new Point((int) Math.round(mWidth / 2.0 + dx * mWorld), (int) Math.round(mHeight / 2.0 + dy * mWorld));
    }

    /** The location shown at a view pixel. */
    public LatLng fromScreenLocation(Point point) {
        double x = worldX(mCamera.target.longitude) + (point.x - mWidth / 2.0) / mWorld;
        double y = worldY(mCamera.target.latitude) + (point.y - mHeight / 2.0) / mWorld;
        y = Math.max(0.0, Math.min(1.0, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }

    /** The bounding box of the view; it spans all longitudes when the view is wider than the world. */
    public VisibleRegion getVisibleRegion() {
        LatLng sw = fromScreenLocation(new Point(0, mHeight));
        LatLng ne = fromScreenLocation(new Point(mWidth, 0));
        if (mWidth >= mWorld) {
            sw = new LatLng(sw.latitude, -180.0);
            ne = new LatLng(ne.latitude, -180.0);
        }
        return new VisibleRegion(new LatLngBounds(sw, ne));
    }

    /** Metres per view pixel at latitude. */
    double metersPerPixel(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137.0 / mWorld;
    }
}
