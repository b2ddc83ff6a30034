// Stand-in for the Autobahn WebSocket client (de.tavendo.autobahn.WebSocketException), written from the app's calls.
package de.tavendo.autobahn;

/** A connect call that could not start: already connected, or a bad URI. */
public class WebSocketException extends Exception {
    private static final long serialVersionUID = 1L;

    public WebSocketException(String message) {
        super(message);
    }
}
