// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.GoogleAnalytics), written from the app's calls; sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/** The analytics entry point: one per process; reports go nowhere. */
public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    /** The process-wide instance. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** A tracker; trackingId is not used since nothing is sent. */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /** Does nothing. */
    public void reportActivityStart(Activity activity) {
    }

    /** Does nothing. */
    public void reportActivityStop(Activity activity) {
    }
}
