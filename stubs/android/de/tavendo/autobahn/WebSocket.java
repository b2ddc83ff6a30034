// Stand-in for the Autobahn WebSocket client (de.tavendo.autobahn.WebSocket), written from the app's calls.
package de.tavendo.autobahn;

import java.net.URI;

/** A WebSocket client connection. */
public interface WebSocket {
    /** Told of the connection's events, on the main looper. */
    interface WebSocketConnectionObserver {
        /** Why a connection ended. */
        enum WebSocketCloseNotification {
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR, INTERNAL_ERROR, SERVER_ERROR, RECONNECT
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }

    void connect(URI uri, String[] subprotocols, WebSocketConnectionObserver observer, WebSocketOptions options)
            throws WebSocketException;

    void disconnect();

    boolean isConnected();

    void sendTextMessage(String payload);
}
