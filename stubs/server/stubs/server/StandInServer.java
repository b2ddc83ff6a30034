/*
 * Stand-in for the app's own API server and realtime (socket) server: one Jetty 12 port serving
 * /talkapi/index.php?r=<action>, the version json, web pages, uploaded images, the socket.io-0.9
 * handshake at /talkconnect/1/ and its websocket; and the geocoding web service, also over TLS on
 * 127.0.0.1:443 (Geocoder). All state is in memory.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MultiPart;
import org.eclipse.jetty.http.MultiPartConfig;
import org.eclipse.jetty.http.MultiPartFormData;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONObject;

/** Starts, stops and configures the stand-in server. */
public final class StandInServer {
	/** Server is in maintenance: startup answers "maintenance". */
	public static volatile boolean maintenance;
	/** Maintenance end time in Unix seconds, or -1 for none. */
	public static volatile long maintenanceEndUnix = -1;
	/** Every app version is refused: startup answers "app_invalid". */
	public static volatile boolean appInvalid;
	/** Newest app versionCode ("current" of the version json); an older app is told of it. */
	public static volatile int newestVersion;
	/** Lowest versionCode still allowed ("require" of the version json). */
	public static volatile int requiredVersion;
	/** The version json names no download ("url" empty): the update comes from the store. */
	public static volatile boolean storeOnlyUpdate;
	/** Time (Unix seconds) of the latest notice on the info page, or -1 for none. */
	public static volatile long infoUnix = -1;
	/** Words refused by Common2/textcheck (matched case-insensitively as substrings). */
	public static final List<String> ngWords = new CopyOnWriteArrayList<>();
	/** Accounts that the fc2id login accepts: mail address to password. */
	public static final Map<String, String> loginAccounts = new ConcurrentHashMap<>();
	/** User ids whose account is frozen: startup answers "id_invalid". */
	public static final Set<String> frozenIds = ConcurrentHashMap.newKeySet();

	private static StandInServer running;
	private static final String STORE_PASS = "stand-in";
	/** The geocoder's key store, made once a JVM: the trust store read at the first TLS use stays. */
	private static File geocoderStore;

	private final Server server;
	private final int port;
	final Api api;
	final SocketHub hub;

	private StandInServer(int port) {
		this.port = port;
		hub = new SocketHub();
		api = new Api(hub);
		hub.api = api;
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setPort(port);
		server.addConnector(connector);
		WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, c -> {
			c.setIdleTimeout(Duration.ofMinutes(3));
			c.addMapping("/talkconnect/1/websocket/*", hub::create);
		});
		ws.setHandler(new Http());
		server.setHandler(ws);
	}

	/** The point packs that Point2/productlist offers, in its order: product id to the points it gives. */
	public static Map<String, Integer> products() {
		return Collections.unmodifiableMap(Api.PRODUCTS);
	}

	/** Starts the server on the port, or returns the one already running in this JVM. */
	public static synchronized StandInServer start(int port) throws Exception {
		if (running == null) {
			StandInServer s = new StandInServer(port);
			s.addGeocoder();
			s.server.start();
			s.hub.startHeartbeat();
			running = s;
		}
		return running;
	}

	/**
	 * HTTPS on 127.0.0.1:443 for the geocoding web service (the test hosts file puts
	 * maps.googleapis.com there), with a self-signed certificate that this JVM trusts. Without
	 * the port (not root, or another run holds it) it logs one line and goes on without.
	 */
	private void addGeocoder() throws Exception {
		if (geocoderStore == null) {
			File f = File.createTempFile("geocoder", ".p12");
			f.delete();
			f.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "geo", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=maps.googleapis.com", "-ext", "SAN=dns:maps.googleapis.com", "-storetype", "PKCS12",
					"-keystore", f.getPath(), "-storepass", STORE_PASS).redirectErrorStream(true).start();
			String out = new String(keytool.getInputStream().readAllBytes());
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool: " + out);
			}
			geocoderStore = f;
		}
		SslContextFactory.Server tls = new SslContextFactory.Server();
		ServerConnector https = new ServerConnector(server, tls);
		https.setHost("127.0.0.1");
		https.setPort(443);
		try {
			https.open();
		} catch (IOException e) {
			System.out.println("geocoder stand-in not on 127.0.0.1:443 (" + e + "): address search finds nothing");
			return;
		}
		System.setProperty("javax.net.ssl.trustStore", geocoderStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// A ready context: under Robolectric's Conscrypt the context Jetty builds itself fails every
		// handshake, and the JDK's own TLS does not start.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(geocoderStore, STORE_PASS.toCharArray()), STORE_PASS.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		tls.setSslContext(context);
		server.addConnector(https);
	}

	/** Stops the running server and drops its state. */
	public static synchronized void stop() throws Exception {
		if (running != null) {
			running.hub.stopHeartbeat();
			running.server.stop();
			running = null;
		}
	}

	/** @return the port this server listens on. */
	public int getPort() {
		return port;
	}

	/** Open realtime sockets of the user. */
	public int openSockets(String userId) {
		return hub.open(userId);
	}

	/** Push frames sent to the user's sockets that no rcve has acknowledged yet. */
	public int unacknowledgedPushes(String userId) {
		return hub.unacked(userId);
	}

	/** Closes every realtime socket from the server side, as a lost connection. */
	public void dropSockets() {
		hub.drop();
	}

	/** The GCM registration id the user's device uploaded, or null. */
	public String gcmToken(String userId) {
		return api.gcmToken(userId);
	}

	/** The support form posts received, oldest first, each as JSON text. */
	public List<String> formPosts() {
		synchronized (api) {
			return api.formPosts.stream().map(JSONObject::toString).collect(java.util.stream.Collectors.toList());
		}
	}

	/**
	 * Options after the port: --maintenance[=endUnix] --app-invalid --newest=N --require=N
	 * --info=unix --ng=w1,w2 --login=mail:password --frozen=uId.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		for (int i = 1; i < args.length; i++) {
			String a = args[i], v = a.contains("=") ? a.substring(a.indexOf('=') + 1) : null;
			if (a.startsWith("--maintenance")) {
				maintenance = true;
				if (v != null) maintenanceEndUnix = Long.parseLong(v);
			} else if (a.equals("--app-invalid")) {
				appInvalid = true;
			} else if (a.startsWith("--newest=")) {
				newestVersion = Integer.parseInt(v);
			} else if (a.startsWith("--require=")) {
				requiredVersion = Integer.parseInt(v);
			} else if (a.startsWith("--info=")) {
				infoUnix = Long.parseLong(v);
			} else if (a.startsWith("--ng=")) {
				ngWords.addAll(List.of(v.split(",")));
			} else if (a.startsWith("--login=")) {
				loginAccounts.put(v.substring(0, v.lastIndexOf(':')), v.substring(v.lastIndexOf(':') + 1));
			} else if (a.startsWith("--frozen=")) {
				frozenIds.add(v);
			} else {
				throw new IllegalArgumentException("unknown option " + a);
			}
		}
		start(port);
		System.out.println("stand-in server on port " + port);
		running.server.join();
	}

	private static final MultiPartConfig MULTIPART = new MultiPartConfig.Builder().maxMemoryPartSize(-1)
			.maxPartSize(20 << 20).maxSize(40 << 20).build();

	/** Plain HTTP: API, version json, images, pages, socket handshake, official apps, forms. */
	private final class Http extends Handler.Abstract {
		@Override
		public boolean handle(Request rq, Response rs, Callback cb) throws Exception {
			String path = rq.getHttpURI().getDecodedPath();
			String method = rq.getMethod();
			Map<String, String> p = new LinkedHashMap<>();
			Map<String, byte[]> files = new LinkedHashMap<>();
			for (Fields.Field f : Request.extractQueryParameters(rq, StandardCharsets.UTF_8)) {
				p.put(f.getName(), f.getValue());
			}
			String host = rq.getHeaders().get(HttpHeader.HOST);
			String base = "http://" + (host != null ? host : "localhost:" + port);
			try {
				if ("official_apps".equals(p.get("m"))) {
					json(rs, cb, 200, api.officialApps("http://localhost:" + port, p));
				} else if (path.equals("/maps/api/geocode/json")) {
					json(rs, cb, 200, Geocoder.answer(p));
				} else if (path.endsWith("/talkapi/index.php")) {
					readBody(rq, p, files);
					Api.Call c = new Api.Call(method, p.remove("r"), p, files, base,
							n -> rq.getHeaders().get(n));
					json(rs, cb, 200, api.run(c));
				} else if (path.endsWith("/talkconnect/1/") && "GET".equals(method)) {
					String sid = hub.handshake(p.get("id"), n -> rq.getHeaders().get(n));
					if (sid == null) {
						send(rs, cb, 401, "text/plain", "refused".getBytes());
					} else {
						send(rs, cb, 200, "text/plain", (sid + ":60:60:websocket\n").getBytes());
					}
				} else if (path.matches(".*/download/[^/]+-version(_test)?\\.json")) {
					json(rs, cb, 200, api.versionJson(base, path));
				} else if (path.startsWith("/img/category/")) {
					send(rs, cb, 200, "image/png", Api.solidPng(path, 48));
				} else if (path.startsWith("/img/")) {
					Api.Image img = api.image(path.substring(5));
					if (img == null) {
						send(rs, cb, 404, "text/plain", "not found".getBytes());
					} else {
						send(rs, cb, 200, img.type, img.bytes);
					}
				} else if ("POST".equals(method) && path.endsWith("/form/post")) {
					readBody(rq, p, files);
					json(rs, cb, 200, api.formPost(p));
				} else if ("GET".equals(method) && (path.startsWith("/page/") || path.startsWith("/apps/"))) {
					send(rs, cb, 200, "text/html; charset=utf-8", api.page(path, p).getBytes(StandardCharsets.UTF_8));
				} else {
					send(rs, cb, 404, "text/plain", "not found".getBytes());
				}
			} catch (Api.Fail f) {
				JSONObject o = new JSONObject().put("error_code", f.code).put("error_message", f.getMessage());
				json(rs, cb, f.code, o);
			}
			return true;
		}

		private void readBody(Request rq, Map<String, String> p, Map<String, byte[]> files) throws Exception {
			String ct = rq.getHeaders().get(HttpHeader.CONTENT_TYPE);
			if (ct == null) {
				return;
			}
			if (ct.startsWith("multipart/form-data")) {
				try (MultiPartFormData.Parts parts = MultiPartFormData.getParts(rq, rq, ct, MULTIPART)) {
					for (MultiPart.Part part : parts) {
						if (part.getFileName() != null) {
							ByteBuffer b = Content.Source.asByteBuffer(part.getContentSource());
							byte[] bytes = new byte[b.remaining()];
							b.get(bytes);
							files.put(part.getName(), bytes);
						} else {
							p.put(part.getName(), part.getContentAsString(StandardCharsets.UTF_8));
						}
					}
				}
			} else if (ct.startsWith("application/x-www-form-urlencoded")) {
				for (Fields.Field f : Request.getParameters(rq)) {
					p.put(f.getName(), f.getValue());
				}
			} else if (ct.startsWith("application/json")) {
				JSONObject o = new JSONObject(Content.Source.asString(rq, StandardCharsets.UTF_8));
				for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
					String k = it.next();
					p.put(k, String.valueOf(o.get(k)));
				}
			}
		}

		private void json(Response rs, Callback cb, int status, JSONObject o) {
			send(rs, cb, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
		}

		private void send(Response rs, Callback cb, int status, String type, byte[] body) {
			rs.setStatus(status);
			rs.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
			rs.getHeaders().put(HttpHeader.CONTENT_LENGTH, body.length);
			rs.write(true, ByteBuffer.wrap(body), cb);
		}
	}
}
