// Stand-in for Google Play services location (com.google.android.gms.location.LocationRequest), written from the app's calls.
package com.google.android.gms.location;

/** What a LocationClient request asks for: accuracy and how many fixes. */
public final class LocationRequest {
    /** The most accurate fixes: GPS as well as network. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** Block-level accuracy: network fixes only. The default. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    /** A request with default values: balanced accuracy, unlimited fixes. */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Sets how many fixes are delivered before the request ends by itself. */
    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }

    /** Sets the accuracy wanted. */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
