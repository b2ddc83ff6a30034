/*
 * Holds the API and WebSocket base URLs in static fields set by init, and builds full URLs by
 * appending fixed paths to them; init must run before the getters for URLs to carry the configured
 * base.
 */
package us.fc2.net;

import android.net.Uri;

public final class Servers {
	static final String API_URI = "/talkapi/index.php";
	static final String SOCKET_IO_1 = "/talkconnect/1/";

	/** APIサーバーのURI */
	static String serverUrl = "";

	/** WebSocketサーバーのURI */
	static String websocketServerUrl = "";

	public static void init(String newURL, String newWebSocketURL) {
		serverUrl = newURL;
		websocketServerUrl = newWebSocketURL;
	}

	/**
	 * @return APIサーバーのURI
	 */
	public static String getServerUrl() {
		return serverUrl;
	}

	/**
	 * @return WebSocketサーバーのURI
	 */
	public static String getWebsocketServerUrl() {
		return websocketServerUrl;
	}

	public static String getWebsocketHandshakeUrl() {
		return getWebsocketServerUrl() + SOCKET_IO_1;
	}

	/**
	 * Plain concatenation with no slash handling: a base S and a path "/x" give "S/x", so a base
	 * ending in a slash yields a double slash.
	 */
	public static String getApiUrl(String url) {
		return getServerUrl() + url;
	}

	public static Uri getApiUri(String url) {
		return Uri.parse(getApiUrl(url));
	}

	public static String getTalkApiUrl() {
		return getApiUrl(API_URI);
	}
}
