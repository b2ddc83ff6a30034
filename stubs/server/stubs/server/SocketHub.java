/*
 * Tracks realtime sockets per user. Handshake checks the headers through Api and stores a one-use
 * session id, which create removes when the websocket upgrades; each Conn then adds itself to its
 * user's set on open. Push files each frame under the rcve text that acknowledges it, and a socket
 * that opens later gets every frame still unacknowledged. A daemon thread sends "2::" to all open
 * sockets every 25 seconds.
 */
package stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.ServerUpgradeResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The socket.io-0.9 subset the app speaks: handshake, "1::", "2::" heartbeats, push and rcve. */
final class SocketHub {
	Api api;
	private final Map<String, String> sids = new ConcurrentHashMap<>();
	private final Map<String, Set<Conn>> conns = new ConcurrentHashMap<>();
	/** Per user: ack frame expected back (rcve) to the push frame sent and not yet acknowledged. */
	private final Map<String, Map<String, String>> unacked = new ConcurrentHashMap<>();
	private ScheduledExecutorService beat;

	void startHeartbeat() {
		beat = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stand-in-heartbeat");
			t.setDaemon(true);
			return t;
		});
		beat.scheduleAtFixedRate(() -> conns.values().forEach(s -> s.forEach(c -> c.send("2::"))), 25, 25,
				TimeUnit.SECONDS);
	}

	void stopHeartbeat() {
		beat.shutdownNow();
		conns.values().forEach(s -> s.forEach(c -> c.session.close()));
	}

	/** Checks the handshake headers against the account; returns a new session id or null. */
	String handshake(String userId, Function<String, String> h) {
		String tid = h.apply("talk_tid"), token = h.apply("talk_token"), sign = h.apply("talk_sign");
		if (userId == null || sign == null || !api.socketAllowed(userId, tid, token)
				|| !sign.equals(Api.sign(h.apply("talk_auth_timestamp"), token, h.apply("talk_no")))) {
			return null;
		}
		String sid = UUID.randomUUID().toString().replace("-", "");
		sids.put(sid, userId);
		return sid;
	}

	/** WebSocket creator for /talkconnect/1/websocket/<sid>. */
	Object create(ServerUpgradeRequest rq, ServerUpgradeResponse rs, Callback cb) {
		String path = rq.getHttpURI().getPath();
		String uid = sids.remove(path.substring(path.lastIndexOf('/') + 1));
		if (uid == null) {
			Response.writeError(rq, rs, cb, 403);
			return null;
		}
		if (!rq.getSubProtocols().isEmpty()) {
			rs.setAcceptedSubProtocol(rq.getSubProtocols().get(0));
		}
		return new Conn(uid);
	}

	/** Sends {"name":"push","args":[payload]} to every open socket of the user. */
	void push(String uid, JSONObject payload) throws JSONException {
		Set<Conn> set = conns.get(uid);
		if (set == null || set.isEmpty()) {
			return;
		}
		String body = new JSONObject().put("name", "push").put("args", new JSONArray().put(payload)).toString()
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029").replace("\u0085", "\\u0085");
		String frame = "5:::" + body;
		synchronized (unacked) {
			unacked.computeIfAbsent(uid, k -> new LinkedHashMap<>())
					.put(frame.replace("\"name\":\"push\"", "\"name\":\"rcve\""), frame);
		}
		set.forEach(c -> c.send(frame));
	}

	int open(String uid) {
		Set<Conn> set = conns.get(uid);
		return set == null ? 0 : set.size();
	}

	int unacked(String uid) {
		synchronized (unacked) {
			Map<String, String> m = unacked.get(uid);
			return m == null ? 0 : m.size();
		}
	}

	/** Closes every open socket from the server side. */
	void drop() {
		conns.values().forEach(s -> s.removeIf(c -> {
			c.session.close();
			return true;
		}));
	}

	/** One open websocket of a user. */
	public final class Conn implements Session.Listener.AutoDemanding {
		final String uid;
		Session session;

		Conn(String uid) {
			this.uid = uid;
		}

		void send(String text) {
			synchronized (this) {
				if (session != null && session.isOpen()) {
					session.sendText(text, org.eclipse.jetty.websocket.api.Callback.NOOP);
				}
			}
		}

		@Override
		public void onWebSocketOpen(Session s) {
			session = s;
			conns.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet()).add(this);
			send("1::");
			synchronized (unacked) {
				Map<String, String> m = unacked.get(uid);
				if (m != null) {
					m.values().forEach(this::send);
				}
			}
		}

		@Override
		public void onWebSocketText(String text) {
			if (text.startsWith("0::")) {
				session.close();
			} else if (text.startsWith("5:::")) {
				synchronized (unacked) {
					Map<String, String> m = unacked.get(uid);
					if (m != null) {
						m.remove(text);
					}
				}
			}
		}

		@Override
		public void onWebSocketClose(int code, String reason, org.eclipse.jetty.websocket.api.Callback cb) {
			Set<Conn> set = conns.get(uid);
			if (set != null) {
				set.remove(this);
			}
			cb.succeed();
		}
	}
}
