/*
 * Holds geocoding helpers: a zoom constant, a formatter that turns a LatLng into text through the
 * latlng_format string resource, and SearchResult, the read-only record that both geocoders
 * produce.
 */
package us.fc2.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import us.fc2.talk.R;

public class GeocoderUtil {

    public static final float ZOOM_LEVEL_FOR_PREFACTURE = 10.0f;

    public static String getFromLocation(Context context, LatLng latlng) {
        return context.getString(R.string.latlng_format, latlng.latitude, latlng.longitude);
    }

    /**
     * Holds one geocoding hit: the formatted address, the location point and the viewport
     * rectangle from the reply; lat and lng are read from the stored point.
     */
    public static class SearchResult {
        private String mAddr;
        private LatLng mLatLng;
        private LatLngBounds mBounds;
        public SearchResult(String addr, LatLng latlng, LatLngBounds bounds) {
            mAddr = addr;
            mLatLng = latlng;
            mBounds = bounds;
        }

        public String addr() {
            return mAddr;
        }

        public double lat() {
            return mLatLng.latitude;
        }

        public double lng() {
            return mLatLng.longitude;
        }

        public LatLngBounds bounds() {
            return mBounds;
        }
    }
}
