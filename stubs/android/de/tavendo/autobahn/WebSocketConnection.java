// Stand-in for the Autobahn WebSocket client (de.tavendo.autobahn.WebSocketConnection), written from the app's calls;
// the protocol work is handed on to org.java-websocket's WebSocketClient.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A WebSocket connection. connect() blocks until the connection is open or has failed; every
 * observer call, including exactly one onClose per connect, is posted to the main looper.
 * onClose reports CANNOT_CONNECT if the connection never opened, NORMAL after disconnect(),
 * PROTOCOL_ERROR for close code 1002 and CONNECTION_LOST otherwise.
 */
public class WebSocketConnection implements WebSocket {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile Client mClient;

    /**
     * Opens a connection offering the sub-protocols (the server need not pick one).
     *
     * @throws WebSocketException if already connected or the URI is not ws:// or wss://
     */
    @Override
    public void connect(URI uri, String[] subprotocols, WebSocketConnectionObserver observer, WebSocketOptions options)
            throws WebSocketException {
        if (isConnected()) {
            throw new WebSocketException("already connected");
        }
        if (uri == null || !("ws".equals(uri.getScheme()) || "wss".equals(uri.getScheme()))) {
            throw new WebSocketException("unsupported WebSockets URI: " + uri);
        }
        WebSocketOptions opts = options != null ? options : new WebSocketOptions();
        List<IProtocol> protocols = new ArrayList<IProtocol>();
        if (subprotocols != null) {
            for (String p : subprotocols) {
                protocols.add(new Protocol(p));
            }
        }
        protocols.add(new Protocol(""));
        Client client = new Client(uri, new Draft_6455(Collections.<IExtension>emptyList(), protocols), observer, opts);
        client.setConnectionLostTimeout(0);
        mClient = client;
        try {
            if (!client.connectBlocking(opts.getSocketConnectTimeout(), TimeUnit.MILLISECONDS)) {
                client.close();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            client.close();
        }
    }

    /** Closes the connection; the observer then gets onClose(NORMAL). */
    @Override
    public void disconnect() {
        Client client = mClient;
        if (client != null) {
            client.mClosedByUs = true;
            client.close();
        }
    }

    /** Whether the connection is open. */
    @Override
    public boolean isConnected() {
        Client client = mClient;
        return client != null && client.isOpen();
    }

    /** Queues a text frame; dropped if the connection has closed meanwhile. */
    @Override
    public void sendTextMessage(String payload) {
        try {
            mClient.send(payload);
        } catch (WebsocketNotConnectedException e) {
            // The close is reported through onClose.
        }
    }

    private final class Client extends WebSocketClient {
        private final WebSocketConnectionObserver mObserver;
        private final int mReceiveTimeout;
        private volatile boolean mOpened;
        volatile boolean mClosedByUs;
        private volatile Exception mError;

        Client(URI uri, Draft_6455 draft, WebSocketConnectionObserver observer, WebSocketOptions options) {
            super(uri, draft, null, options.getSocketConnectTimeout());
            mObserver = observer;
            mReceiveTimeout = options.getSocketReceiveTimeout();
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            mOpened = true;
            try {
                getSocket().setSoTimeout(mReceiveTimeout);
            } catch (SocketException e) {
                mError = e;
            }
            mHandler.post(mObserver::onOpen);
        }

        @Override
        public void onMessage(final String message) {
            mHandler.post(() -> mObserver.onTextMessage(message));
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            final byte[] payload = new byte[bytes.remaining()];
            bytes.get(payload);
            mHandler.post(() -> mObserver.onBinaryMessage(payload));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            final WebSocketConnectionObserver.WebSocketCloseNotification why;
            if (!mOpened) {
                why = WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT;
            } else if (mClosedByUs) {
                why = WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL;
            } else if (code == CloseFrame.PROTOCOL_ERROR) {
                why = WebSocketConnectionObserver.WebSocketCloseNotification.PROTOCOL_ERROR;
            } else {
                why = WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST;
            }
            final String text = (reason == null || reason.isEmpty()) && mError != null ? mError.toString() : reason;
            mHandler.post(() -> mObserver.onClose(why, text));
        }

        @Override
        public void onError(Exception ex) {
            mError = ex;
        }
    }
}
