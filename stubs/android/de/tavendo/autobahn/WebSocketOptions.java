// Stand-in for the Autobahn WebSocket client (de.tavendo.autobahn.WebSocketOptions), written from the app's calls.
package de.tavendo.autobahn;

/** Socket timeouts of a connection, in milliseconds. */
public class WebSocketOptions {
    private int mSocketConnectTimeout = 6000;
    private int mSocketReceiveTimeout;

    /** How long connect waits for the connection and the opening handshake. */
    public void setSocketConnectTimeout(int ms) {
        mSocketConnectTimeout = ms;
    }

    /** How long the open connection may stay silent before it counts as lost; 0 waits for ever. */
    public void setSocketReceiveTimeout(int ms) {
        mSocketReceiveTimeout = ms;
    }

    int getSocketConnectTimeout() {
        return mSocketConnectTimeout;
    }

    int getSocketReceiveTimeout() {
        return mSocketReceiveTimeout;
    }
}
