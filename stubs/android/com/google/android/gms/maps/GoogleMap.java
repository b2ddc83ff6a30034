// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.GoogleMap), written from the app's calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjectOwner;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map kept in memory and drawn by its view. Camera changes take effect at once; the
 * camera-change listener and animation callbacks follow on the main looper. A tap on the view
 * clicks the info window or the topmost marker under it. While my-location is on and the
 * fragment is resumed, fixes come from LocationManager's GPS and network providers.
 */
public final class GoogleMap {
    /** Told after the camera moved. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Told when a marker is tapped; returning false keeps the default (info window, centre on it). */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Told when the shown info window is tapped. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Told of each new my-location fix. */
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    /** Told when an animation ends or is interrupted by another camera change. */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    final List<Marker> mMarkers = new ArrayList<Marker>();
    final List<Circle> mCircles = new ArrayList<Circle>();
    final List<Polyline> mPolylines = new ArrayList<Polyline>();
    Marker mInfoWindowMarker;
    Location mMyLocation;
    boolean mMyLocationEnabled;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MapSurface mView;
    private int mNextMarkerId;
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private boolean mCameraChangePosted;
    private CancelableCallback mPendingCallback;
    private boolean mResumed;
    private LocationManager mLocationManager;

    private OnCameraChangeListener mOnCameraChange;
    private OnMarkerClickListener mOnMarkerClick;
    private OnInfoWindowClickListener mOnInfoWindowClick;
    private OnMyLocationChangeListener mOnMyLocationChange;

    private final MapObjectOwner mOwner = new MapObjectOwner() {
        @Override
        public void onRemove(Object object) {
            mMarkers.remove(object);
            mCircles.remove(object);
            mPolylines.remove(object);
            if (mInfoWindowMarker == object) {
                mInfoWindowMarker = null;
            }
            onChange();
        }

        @Override
        public void onInfoWindow(Marker marker, boolean shown) {
            if (shown && mMarkers.contains(marker)) {
                mInfoWindowMarker = marker;
            } else if (!shown && mInfoWindowMarker == marker) {
                mInfoWindowMarker = null;
            }
            onChange();
        }

        @Override
        public void onChange() {
            if (mView != null) {
                mView.postInvalidate();
            }
        }
    };

    private final android.location.LocationListener mLocationListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onMyLocationFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(MapSurface view) {
        attach(view);
    }

    /** Binds the map to a (new) view of its fragment. */
    void attach(MapSurface view) {
        mView = view;
        view.setMap(this);
    }

    /** Adds a marker with the options' current values; its id is "m" + a counter. */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mOwner, "m" + mNextMarkerId++, options);
        mMarkers.add(marker);
        mOwner.onChange();
        return marker;
    }

    /** Adds a circle with the options' current values. */
    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(mOwner, options);
        mCircles.add(circle);
        mOwner.onChange();
        return circle;
    }

    /** Adds a line with the options' current values. */
    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(mOwner, options);
        mPolylines.add(line);
        mOwner.onChange();
        return line;
    }

    /** Removes all markers, circles and lines. */
    public void clear() {
        mMarkers.clear();
        mCircles.clear();
        mPolylines.clear();
        mInfoWindowMarker = null;
        mOwner.onChange();
    }

    /** The current camera. */
    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** The largest zoom the camera takes. */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /** Moves the camera now; the camera-change listener is told on the main looper. */
    public void moveCamera(CameraUpdate update) {
        cancelPendingCallback();
        mCamera = update.apply(mCamera, MIN_ZOOM, MAX_ZOOM);
        postCameraChange();
        mOwner.onChange();
    }

    /** Like moveCamera: the animation jumps to its end at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Like moveCamera; callback.onFinish follows the camera-change call on the main looper, or
     * callback.onCancel if another camera change comes first.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        mPendingCallback = callback;
        mHandler.post(() -> {
            if (mPendingCallback == callback && callback != null) {
                mPendingCallback = null;
                callback.onFinish();
            }
        });
    }

    private void cancelPendingCallback() {
        final CancelableCallback cancelled = mPendingCallback;
        mPendingCallback = null;
        if (cancelled != null) {
            mHandler.post(cancelled::onCancel);
        }
    }

    private void postCameraChange() {
        if (!mCameraChangePosted) {
            mCameraChangePosted = true;
            mHandler.post(() -> {
                mCameraChangePosted = false;
                if (mOnCameraChange != null) {
                    mOnCameraChange.onCameraChange(mCamera);
                }
            });
        }
    }

    /** Pixel mapping for the current camera over the view's size (the display's size before layout). */
    public Projection getProjection() {
        return new Projection(mCamera, mView.mapWidth(), mView.mapHeight(), mView.getResources().getDisplayMetrics().density);
    }

    /** The last my-location fix, or null if my-location is off or no fix came yet. */
    public Location getMyLocation() {
        return mMyLocationEnabled ? mMyLocation : null;
    }

    /** Turns the my-location layer on or off. */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateLocationUpdates();
        mOwner.onChange();
    }

    /** No indoor maps here; always succeeds. */
    public boolean setIndoorEnabled(boolean enabled) {
        return true;
    }

    /** No traffic layer here. */
    public void setTrafficEnabled(boolean enabled) {
    }

    /** Sets or clears (null) the camera-change listener. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChange = listener;
    }

    /** Sets or clears (null) the marker-click listener. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClick = listener;
    }

    /** Sets or clears (null) the info-window-click listener. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClick = listener;
    }

    /** Sets or clears (null) the my-location listener. */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChange = listener;
    }

    /** A tap at view pixel (x, y): the shown info window, else the topmost marker, else closes the info window. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker shown = mInfoWindowMarker;
        if (shown != null) {
            RectF window = mView.infoWindowRect(shown, projection);
            if (window != null && window.contains(x, y)) {
                if (mOnInfoWindowClick != null) {
                    mOnInfoWindowClick.onInfoWindowClick(shown);
                }
                return;
            }
        }
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (marker.isVisible() && mView.markerRect(marker, projection).contains(x, y)) {
                if (mOnMarkerClick == null || !mOnMarkerClick.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        if (shown != null) {
            shown.hideInfoWindow();
        }
    }

    void onResume() {
        mResumed = true;
        updateLocationUpdates();
    }

    void onPause() {
        mResumed = false;
        updateLocationUpdates();
    }

    private void updateLocationUpdates() {
        boolean wanted = mMyLocationEnabled && mResumed && mView != null;
        if (wanted && mLocationManager == null) {
            LocationManager lm = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return;
            }
            mLocationManager = lm;
            Location last = null;
            for (String provider : PROVIDERS) {
                if (lm.getAllProviders().contains(provider)) {
                    lm.requestLocationUpdates(provider, 0L, 0f, mLocationListener, Looper.getMainLooper());
                    Location known = lm.getLastKnownLocation(provider);
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
            if (last != null && mMyLocation == null) {
                final Location first = last;
                mHandler.post(() -> {
                    if (mLocationManager != null && mMyLocation == null) {
                        onMyLocationFix(first);
                    }
                });
            }
        } else if (!wanted && mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }
    }

    private void onMyLocationFix(Location location) {
        mMyLocation = new Location(location);
        mOwner.onChange();
        if (mOnMyLocationChange != null) {
            mOnMyLocationChange.onMyLocationChange(mMyLocation);
        }
    }
}
