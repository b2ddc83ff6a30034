// Stand-in for Crashlytics 1.x (com.crashlytics.android.Crashlytics), written from the app's calls; reports nothing.
package com.crashlytics.android;

import android.content.Context;

/** Crash reporting without a reporting service: every call does nothing. */
public final class Crashlytics {
    private Crashlytics() {
    }

    /** Does nothing. */
    public static void setString(String key, String value) {
    }

    /** Does nothing. */
    public static void setUserIdentifier(String identifier) {
    }

    /** Does nothing. */
    public static void start(Context context) {
    }
}
