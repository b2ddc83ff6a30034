// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesClient), written from the app's calls.
package com.google.android.gms.common;

import android.os.Bundle;

/** A client that connects to a Play service and reports through callbacks on the main looper. */
public interface GooglePlayServicesClient {
    /** Told when the client connected or lost its connection. */
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    /** Told when connecting failed. */
    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    void connect();

    void disconnect();

    boolean isConnected();
}
