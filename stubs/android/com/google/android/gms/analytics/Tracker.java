// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.Tracker), written from the app's calls; sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

/** A tracker whose hits go nowhere: there is no analytics service here. */
public final class Tracker {
    Tracker() {
    }

    /** Does nothing. */
    public void setScreenName(String screenName) {
    }

    /** Does nothing. */
    public void setReferrer(String referrer) {
    }

    /** Drops the hit. */
    public void send(Map<String, String> params) {
    }
}
