/*
 * Manages a Talk WebSocket session in two phases: an HTTP handshake that returns a session id,
 * timeouts and protocol list, then a WebSocket connection built from that data. connect() builds
 * signed headers and starts a HandshakeThread that retries every 10 seconds until the socket is
 * connected or disconnect() sets mStopRequested. Incoming frames are parsed by prefix: "2::" is
 * echoed back, and "5:::{...}" payloads go to the TalkMessageCallback and are also sent back with
 * the push event renamed. A lost connection that did not come from disconnect() starts a new
 * handshake thread from onClose.
 */
package us.fc2.talk.socket;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import us.fc2.net.Servers;
import us.fc2.talk.api.v1.Util;
import us.fc2.util.Logger;

/**
 * 
 * Talk専用のソケット通信クラス
 *
 */
public class TalkSocketManager implements WebSocket.WebSocketConnectionObserver {


	public static final String PARAM_ID = "id";
    public static final String PARAM_TYPE = "type";
    public static final String TYPE_CREATE = "create";
    public static final String TYPE_ERROR = "error";
    public static final String TYPE_READ = "othr3001";
    public static final String TYPE_TALK = "talk";

    public static final String TRANSPORT_NAME = "websocket";
    public static final String EVENT_RECEIVE = "rcve";

    /**
     * Anchored at the start, so both "http" and "https" URLs become "ws" and "wss".
     */
    private static final Pattern PATTERN_HTTP = Pattern.compile("^http");
    

    /**
     * SimpleDateFormat is not thread-safe, which is why createHeaders formats inside synchronized
     * (JST); no time zone is set, so it uses the device default.
     */
    private static final SimpleDateFormat JST = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.JAPAN);

    public static final String KEY_TYPE = "type";
    
    /** ソケット  */
    private WebSocketConnection mConnection;
    private WebSocketOptions mOptions;
    
    /** WebSocketプロトコル配列 */
    private String[] mProtocols;

    /** 設定項目 */
	private String sessionId;
	private URL mUrl;
	private Properties mHeaders;
	private String mUserId;
	private String mTid;
	private String mSecretToken;
	/**
	 * Set by disconnect() and by onClose when it starts a reconnect, and cleared after a handshake
	 * thread connects; it stops onClose from starting a second reconnect thread.
	 */
	private boolean mDisconnected = false;
	/** Set by disconnect() and cleared by connect(); ends a pending handshake loop. */
	private volatile boolean mStopRequested = false;

	/**
	 * コンストラクタ
	 * @param callback データ受信コールバック
	 */
	public TalkSocketManager(TalkMessageCallback callback) {
		// The callback may be null; every use of it is null-checked.
		mCallback = callback;
	}
	
	
	 /**
     * 接続
     */
    public void connect(String userId, String tid, String token)
    {
    	// 引数を待避.
    	mUserId = userId;
    	// Kept so that reconnects from onClose can rebuild the handshake URL with the same user
    	// id.
    	mTid = tid;
    	mSecretToken = token;

        // ソケット接続日時と署名を出力
        createHeaders(tid, token);

        // A fresh connection object is used for each connect, and the handshake thread connects
        // it.
        mConnection = new WebSocketConnection();
        // Reset before the thread starts so that an earlier disconnect() does not end this new
        // handshake loop at once.
        mStopRequested = false;

        // ハンドシェイク
        Thread thr = new Thread(new HandshakeThread());
        thr.start();
    }
    
    /**
     * 切断
     */
    public void disconnect() {
    	// Setting the stop flag first ends a running handshake loop even while the socket is not
    	// connected yet.
    	mStopRequested = true;
    	mDisconnected = true;
 		if (isConnected()) {
			try {
				// Sends "0::" before closing; any failure is ignored because the connection is
				// being dropped anyway.
				mConnection.sendTextMessage("0::");
				mConnection.disconnect();
			} catch (Exception e) {
				// Nothing.
			}
		}
    }
    
    /**
     * Test connection status
     * @return true - correctly connection
     */
	public boolean isConnected() {
		return mConnection == null ? false
				: mConnection.isConnected();
	}

	/**
	 * ハンドシェイク
	 * @throws URISyntaxException URL生成エラー
	 * @throws IOException 分析エラー
	 * @throws NoSuchElementException 一致しない要素を指定した
	 */
    private void handShake() throws URISyntaxException, IOException, NoSuchElementException {
    	// URLを生成.
        mUrl = buildUrl(mUserId);
        // Connect and read timeouts both use mConnectTimeout (10000 ms), so a stuck handshake
        // fails with an IOException and is retried.
        URLConnection connection = mUrl.openConnection();
        connection.setConnectTimeout(mConnectTimeout);
        connection.setReadTimeout(mConnectTimeout);

        for (Map.Entry<Object, Object> entry : mHeaders.entrySet()) {
            connection.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
        }
        
        // Only the first response line is read; an empty body makes nextLine throw
        // NoSuchElementException, which the thread treats as retryable.
        InputStream stream = connection.getInputStream();
        Scanner in = new Scanner(stream);
        String response;
        try {
            response = in.nextLine();
        } finally {
            in.close();
        }

        // Example: "abc:60:60:websocket,xhr" gives session "abc", 60000 ms connect and receive
        // timeouts, and protocols [websocket, xhr].
        String[] data = response.split(":");

        // At least four colon-separated fields are needed; fewer becomes an IOException and the
        // handshake is retried.
        if (data.length < 4) {
            throw new IOException("Illegal Data on handShake.");
        }
        
        sessionId = data[0];
        mProtocols = data[3].split(",");

        // オプション項目
        this.mOptions = new WebSocketOptions();

        // 接続タイムアウト
        this.mOptions.setSocketConnectTimeout(Integer.parseInt(data[1]) * 1000);
        // 受信タイムアウト
        this.mOptions.setSocketReceiveTimeout(Integer.parseInt(data[2]) * 1000);
    }

    @Override
	public void onOpen() {
		Logger.i("+ onOpen()");

		if (mCallback != null) {
			mCallback.onConnect();
		}
	}
    
    /**
     * Milliseconds, used for the HTTP handshake; the WebSocket timeouts come from the handshake
     * response.
     */
    private int mConnectTimeout = 10000;
    
    /** 再接続待ちインターバル */
	private static final long NETWORK_RETRY_WAIT = 10000;
    
    /**
     * ハンドシェイククラス
     *
     */
    class HandshakeThread implements Runnable {

    	/**
    	 * Retries every NETWORK_RETRY_WAIT (10 s) on missing data, socket or I/O errors until
    	 * connected or disconnect() is called. A URISyntaxException ends the loop.
    	 */
    	@Override
    	public void run() {

    		// Loops until connected or stopped. A URISyntaxException breaks out immediately, while
    		// other listed failures sleep 10 s before the next try.
    		do {

    			try {

    				// ハンドシェイク
    				handShake();

    				// URLのクエリ部分を消去
    				String urlString = mUrl.toString().substring(0, mUrl.toString().lastIndexOf("?"));

    				URI soketUri = URI.create(PATTERN_HTTP.matcher(urlString).replaceFirst("ws")
    						+ TRANSPORT_NAME + "/" + sessionId);

    				// connect.
    				mConnection.connect(soketUri, mProtocols, TalkSocketManager.this, mOptions);
    				Logger.d("  Socket URI : " + soketUri.toString());
    				Logger.d("  SocketConnection status : " + mConnection.isConnected());
    				// A disconnect() that arrived during the handshake is honoured by closing the
    				// socket that was just opened.
    				if (mStopRequested) {
    					mConnection.disconnect();
    					break;
    				}
    				// Cleared only after a connect with no stop request, which re-enables
    				// automatic reconnection in onClose.
    				mDisconnected = false;

    			} catch (NoSuchElementException e) {
    				Logger.e("TalkSocketManager: " + e.toString());
    				e.printStackTrace();
    				try {
    					// 10秒待ってからリトライ.
    					Thread.sleep(NETWORK_RETRY_WAIT);
    				} catch (InterruptedException e2) {
    					// ---
    				}

    			} catch (WebSocketException e) {
    				Logger.e("TalkSocketManager: " + e.toString());
    				e.printStackTrace();

    				try {
    					// Wait
    					Thread.sleep(NETWORK_RETRY_WAIT);
    				} catch (InterruptedException e1) {
    					// ---
    				}

    			} catch (IOException e) {
    				Logger.e("TalkSocketManager: " + e.toString());
    				e.printStackTrace();
    				try {
    					// Wait 
    					Thread.sleep(NETWORK_RETRY_WAIT);
    				} catch (InterruptedException e1) {
    					// ---
    				}

    			} catch (URISyntaxException e) {
    				// A malformed handshake URL will not change between attempts, so retrying is
    				// pointless and the thread ends.
    				Logger.e("TalkSocketManager: " + e.toString());
    				e.printStackTrace();
    				break;
    			}
    			 
    		} while (!mStopRequested && !mConnection.isConnected());

    	}
    }

	/**
	 * Only CONNECTION_LOST while not disconnected leads to a reconnect; the callback is told about
	 * the disconnect in every case.
	 */
	@Override
	public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
		Logger.i("+ onClose(WebSocketCloseNotification, String)");
		Logger.d("  reason : " + code.toString() + ", reason : " + reason);

	    // 通信なしタイムアウテッドで切断された場合、再接続を試みる.
	    if (code == WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST && !mDisconnected) {
	    	mConnection = new WebSocketConnection();
	    	// Set before the thread starts so that another close does not start a parallel
	    	// reconnect.
	    	mDisconnected = true;
	    	Thread thr = new Thread(new HandshakeThread());
	    	thr.start();
	    }

		if (mCallback != null) {
			mCallback.onDisconnect();
		}
	}

	@Override
	public void onTextMessage(String payload) {
		Logger.i("+ onTextMessage(String)");
		Logger.d("  " + payload);
		// ヘルスチェック
		if (payload.equals("2::")) {
			// "2::" is echoed back unchanged to keep the server from timing out the session.
			mConnection.sendTextMessage("2::");
		// データ（戻り値）.
		} else if(payload.matches("5:::\\{.+\\}")) {
			// Only "5:::" frames followed by a braced body reach the callback, with the prefix
			// stripped, e.g. "5:::{...}" is passed on as "{...}".
			if (mCallback != null) {
				// "5:::" 以降を戻り値として送信.
				mCallback.onTextMessage(payload.replaceFirst("5:::", ""));
			}
			// push を rcve に置き換えて送り返す.
			if (payload.contains("\"name\":\"push\"")) {
				Logger.w("  replace key");
				// The same frame goes back to the server with its name changed from push to rcve.
				mConnection.sendTextMessage(
						payload.replace("\"name\":\"push\"", "\"name\":\"" + EVENT_RECEIVE + "\"")
						);
			} else {
				Logger.e("  not contains push");
			}
		}
	}

	@Override
	public void onRawTextMessage(byte[] payload) {
		Logger.i("+ onRawTextMessage(byte[])");
		Logger.d("  " + new String(payload));
	}

	@Override
	public void onBinaryMessage(byte[] payload) {
		Logger.i("+ onBinaryMessage(byte)");
		Logger.d("  " + new String(payload));
	}

    /**
     * Builds the handshake headers. The sign is the lower-case SHA-256 hex of timestamp, a fixed
     * key string, token and upper-case random UUID, so each call produces a new nonce and
     * signature.
     */
    private void createHeaders(String tid, String token) {
        // ヘッダー情報を構築
        this.mHeaders = new Properties();
        String timestamp;
        synchronized (JST) {
            timestamp = JST.format(new Date());
        }
        String uuid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
        String rawSign = timestamp + "YOUR_TALK_SIGN_KEY" + token + uuid;
        String sign = Util.toSha256Hash(rawSign).toLowerCase(Locale.ENGLISH);
        this.mHeaders.put("talk_auth_timestamp", timestamp);
        this.mHeaders.put("talk_no", uuid);
        this.mHeaders.put("talk_tid", tid);
        this.mHeaders.put("talk_token", token);
        this.mHeaders.put("talk_sign", sign);
    }

    private URL buildUrl(String userId) throws MalformedURLException,
            URISyntaxException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(PARAM_ID, userId);
        params.put(PARAM_TYPE, TYPE_CREATE);
        // The query holds id and type=create; with a HashMap the order of the two parameters is
        // not fixed.
        return new URL(Servers.getWebsocketHandshakeUrl() + queryString(params));
    }

    private String queryString(Map<String, Object> params)
    {
        String query = "";
        if (params != null && !params.isEmpty()) {
            StringBuilder query_string = new StringBuilder();
            query_string.append("?");
            Set<String> param = params.keySet();
            for (String key : param) {
                query_string.append(key).append("=")
                        .append(params.get(key).toString()).append("&");
            }
            // Cuts off the trailing "&", e.g. "?id=u&type=create&" becomes "?id=u&type=create"; an
            // empty or null map gives "".
            query = query_string.substring(0, query_string.length() - 1);
        }
        return query;
    }

    /**
     * コンテキスト向け
     *
     */
    public interface TalkMessageCallback {

    	/**
    	 * Connected
    	 */
    	public void onConnect();

    	/**
    	 * Disconnect
    	 */
    	public void onDisconnect();

    	/**
    	 * Receive text message
    	 * @param text Text messsage
    	 */
    	public void onTextMessage(String text);

    }

    /**
     * Set only in the constructor and checked for null before each use.
     */
    private TalkMessageCallback mCallback;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[TalkSocket] ");
        builder.append("User ID : ").append(mUserId);
        builder.append("TID : ").append(mTid);
        builder.append("Secret token : ").append(mSecretToken);
        return builder.toString();
    }
}
