// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.BitmapDescriptor), written from the app's calls.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A marker image: a private copy of a bitmap, a drawable resource, or the default pin. */
public final class BitmapDescriptor {
    private Bitmap mBitmap;
    private final int mResId;

    BitmapDescriptor(Bitmap bitmap, int resId) {
        mBitmap = bitmap;
        mResId = resId;
    }

    /**
     * Stand-in plumbing for the map view: the image, decoded from res on first use for a resource;
     * null for the default pin.
     */
    public Bitmap getBitmap(Resources res) {
        if (mBitmap == null && mResId != 0) {
            mBitmap = BitmapFactory.decodeResource(res, mResId);
        }
        return mBitmap;
    }
}
