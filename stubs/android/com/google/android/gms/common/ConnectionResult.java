// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult), written from the app's calls.
package com.google.android.gms.common;

/** The outcome of connecting to a Play services client. */
public final class ConnectionResult {
    /** Connected. */
    public static final int SUCCESS = 0;
    /** The service the client needs is missing on this device. */
    public static final int SERVICE_MISSING = 1;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    /** The status code. */
    public int getErrorCode() {
        return mStatusCode;
    }
}
