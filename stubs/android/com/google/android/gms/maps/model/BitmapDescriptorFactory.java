// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.BitmapDescriptorFactory), written from the app's calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes marker images. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** The default pin. */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null, 0);
    }

    /** An image copied from bitmap now, so the caller may recycle the bitmap at once. */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        return new BitmapDescriptor(bitmap.copy(config, false), 0);
    }

    /** The image of a drawable resource. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
