/*
 * Keeps every account, friendship, room, talk, map site, blog-part entry and uploaded image in
 * memory, and answers each API action from that state. run first calls auth, which compares the
 * talk_sign header with a SHA-256 hex digest built from the timestamp, the sign key, the user's
 * secret and talk_no. During maintenance, or after a failed signature, run refuses every action
 * except User2/startup; otherwise it dispatches on the action name and HTTP method to one handler.
 * Every handler runs inside run's lock on this object, as do image, gcmToken, socketAllowed,
 * formPost, officialApps and page, so the maps and id counters are touched by one thread at a
 * time. New talks and read marks are pushed to the other room members through the SocketHub given
 * to the constructor. Map actions group users or sites into grid cells sized from the visible span
 * and marker size, and each cluster's cell key is later passed to the matching list action to
 * select its members.
 */
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** In-memory state and the API actions. Every action runs under one lock. */
final class Api {
	static final String SIGN_KEY = "YOUR_TALK_SIGN_KEY";
	private static final DateTimeFormatter GMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
	private static final int[][] POINT_TAGS = { { 0, 0 }, { 10, 5 }, { 30, 15 }, { 50, 25 }, { 100, 50 } };
	/** The point packs on sale, in the order listed: product id (the store's sku) to the points it gives. */
	static final Map<String, Integer> PRODUCTS = new LinkedHashMap<>();
	static {
		PRODUCTS.put("point_100", 120);
		PRODUCTS.put("point_500", 610);
		PRODUCTS.put("point_1000", 1250);
	}
	/** Talks a timelinestep returns at most; "remain" counts the rest. */
	private static final int TIMELINE_PAGE = 50;
	private static final String[] CATEGORIES = { "Blog", "Shop", "Restaurant", "Hobby", "Other" };

	/** An HTTP error status with a message. */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** One API request. */
	static final class Call {
		final String method, action, base;
		final Map<String, String> p;
		final Map<String, byte[]> files;
		final Function<String, String> header;
		final boolean v2;
		User me;
		/** "unknown", "old" (signed with a replaced secret) or "bad"; null when no problem. */
		String authError;

		Call(String method, String action, Map<String, String> p, Map<String, byte[]> files, String base,
				Function<String, String> header) {
			this.method = method;
			this.action = action == null ? "" : action;
			this.p = p;
			this.files = files;
			this.base = base;
			this.header = header;
			this.v2 = header.apply("talk_api") != null;
		}

		String h(String name) {
			return header.apply(name);
		}
	}

	static final class Image {
		final String type;
		final byte[] bytes;
		final int width, height;

		Image(String type, byte[] bytes, int width, int height) {
			this.type = type;
			this.bytes = bytes;
			this.width = width;
			this.height = height;
		}
	}

	static final class User {
		String id, uuid, secret, fc2id, talkId, telHash, ccode, gcmToken;
		final List<String> oldSecrets = new ArrayList<>();
		boolean temp = true, deleted, autoAdd = true, autoAddMe = true, gpsAuto = true;
		String uName, thmUrl, gen, bDay, status = "", about = "", fc2BlogUrl = "";
		String genDisp = "all", bDayDisp = "all", ageDisp = "all", talkIdDisp = "1";
		int pointSum, payPointTag, getPointTag;
		String mapPolicy = "friend", gpsAcc = "100";
		final String[] areas = new String[3];
		Double latTrue, lngTrue, lat, lng;
		long mapDate;
		final Set<String> friends = new LinkedHashSet<>(), blocks = new LinkedHashSet<>(), geoTargets = new LinkedHashSet<>();
	}

	static final class Room {
		String id, type, name, imgUrl;
		final Set<String> members = new LinkedHashSet<>();
		final List<Talk> talks = new ArrayList<>();
		final Map<String, Long> read = new HashMap<>(), start = new HashMap<>();
		long updated = System.currentTimeMillis();
	}

	static final class Talk {
		long id, created;
		String uid;
		int type, width, height;
		String body;
		double lat, lng;
	}

	static final class FriendReq {
		String id, from, to;
		boolean rejected;
	}

	static final class Invite {
		String id, gid, from, to;
	}

	static final class Site {
		int id, wscId, disabled;
		String owner, siteUrl, title, thmUrl;
		double lat, lng;
		long updated;
	}

	static final class Parts {
		String key, owner, siteUrl;
		int zoom, disabled, showStatus;
	}

	private final SocketHub hub;
	private final SecureRandom random = new SecureRandom();
	private long nextUser = 10000001, nextRoom = 20000001, nextReq = 30000001, nextInvite = 40000001,
			nextImage = 50000001, nextParts = 60000001, nextTalk = 1000000001L;
	private int nextSite = 70000001;
	private final Map<String, User> users = new LinkedHashMap<>(), byUuid = new HashMap<>();
	private final Map<String, Room> rooms = new LinkedHashMap<>();
	private final Map<String, FriendReq> friendReqs = new LinkedHashMap<>();
	private final Map<String, Invite> invites = new LinkedHashMap<>();
	private final Map<Integer, Site> sites = new LinkedHashMap<>();
	private final Map<String, Parts> parts = new LinkedHashMap<>();
	private final Map<String, Image> images = new HashMap<>();
	private final Set<String> purchaseTokens = new LinkedHashSet<>();
	/** Reports on users and support form posts, kept as received. */
	final List<JSONObject> reports = new ArrayList<>(), formPosts = new ArrayList<>();

	Api(SocketHub hub) {
		this.hub = hub;
	}

	// ---------------------------------------------------------------- helpers

	static String sign(String timestamp, String secret, String no) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256")
					.digest((timestamp + SIGN_KEY + secret + no).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String gmt(long ms) {
		return GMT.format(java.time.Instant.ofEpochMilli(ms));
	}

	static String esc(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/** Builds an object from key/value pairs, leaving out null values. */
	static JSONObject o(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				o.put((String) kv[i], kv[i + 1]);
			}
		}
		return o;
	}

	private static JSONObject ok() throws JSONException {
		return o("status", "OK");
	}

	private static JSONObject okData(JSONArray data) throws JSONException {
		return o("status", "OK", "data", data);
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static long lnum(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static Double dnum(String s) {
		try {
			return Double.valueOf(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String req(Call c, String key) {
		String v = c.p.get(key);
		if (v == null || v.isEmpty()) {
			throw new Fail(400, "missing " + key);
		}
		return v;
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private User need(Call c) {
		if (c.me == null || c.me.deleted) {
			throw new Fail(401, "not signed in");
		}
		return c.me;
	}

	private User user(String id) {
		User u = id == null ? null : users.get(id.trim());
		return u == null || u.deleted ? null : u;
	}

	private static boolean friends(User a, User b) {
		return a == b || a.friends.contains(b.id);
	}

	private static boolean blockedEither(User a, User b) {
		return a.blocks.contains(b.id) || b.blocks.contains(a.id);
	}

	private static boolean shown(User viewer, User u, String disp) {
		return viewer == u || disp == null || "all".equals(disp) || ("friend".equals(disp) && friends(viewer, u));
	}

	private static boolean mapVisible(User viewer, User u) {
		if (u.lat == null || blockedEither(viewer, u)) {
			return viewer == u && u.lat != null;
		}
		if (viewer == u) {
			return true;
		}
		switch (u.mapPolicy == null ? "none" : u.mapPolicy) {
		case "all": return true;
		case "friend": case "sms": return friends(viewer, u);
		case "select": return u.geoTargets.contains(viewer.id);
		default: return false;
		}
	}

	private static boolean complete(User u) {
		return u.uName != null && !u.uName.isEmpty() && u.bDay != null;
	}

	private String shownGender(User viewer, User u) {
		return u.gen != null && u.gen.matches("MALE|FEMALE") && shown(viewer, u, u.genDisp) ? u.gen : "SECRET";
	}

	private JSONObject contactV1(User viewer, User u) throws JSONException {
		JSONObject o = o("id", u.id, "name", esc(u.uName), "thumbnail_url", u.thmUrl, "thumbnail_large_url", u.thmUrl,
				"current_status", esc(u.status), "fc2blog_url", esc(u.fc2BlogUrl), "gender", shownGender(viewer, u),
				"about_me", esc(u.about), "datatype", viewer == u ? 0 : friends(viewer, u) ? 1 : 3);
		if (mapVisible(viewer, u)) {
			o.put("latitude", String.valueOf(u.lat)).put("longitude", String.valueOf(u.lng)).put("data_created", gmt(u.mapDate));
		}
		return o;
	}

	private String friendState(User viewer, User u) {
		if (viewer != u && friends(viewer, u)) {
			return "friend";
		}
		for (FriendReq r : friendReqs.values()) {
			if (r.from.equals(viewer.id) && r.to.equals(u.id)) {
				return r.rejected ? "rejected" : "requested";
			}
		}
		return "none";
	}

	private JSONObject contactV2(User viewer, User u) throws JSONException {
		JSONObject o = o("uId", u.id, "uName", esc(u.uName), "thmUrl", u.thmUrl, "thmLargeUrl", u.thmUrl,
				"status", esc(u.status), "about", esc(u.about), "fc2BlogUrl", esc(u.fc2BlogUrl),
				"isFriend", friendState(viewer, u), "isBlocked", viewer.blocks.contains(u.id), "payPointTag", u.payPointTag);
		if (u.gen != null && shown(viewer, u, u.genDisp)) {
			o.put("gen", u.gen);
		}
		if (u.bDay != null && shown(viewer, u, u.bDayDisp)) {
			o.put("bDay", u.bDay.substring(5));
		}
		if (u.bDay != null && shown(viewer, u, u.ageDisp)) {
			o.put("age", (int) ChronoUnit.YEARS.between(LocalDate.parse(u.bDay), LocalDate.now(ZoneOffset.UTC)));
		}
		if (mapVisible(viewer, u)) {
			o.put("lat", u.lat.doubleValue()).put("lng", u.lng.doubleValue()).put("mapDate", gmt(u.mapDate));
		}
		return o;
	}

	private User newUser() {
		User u = new User();
		u.id = String.valueOf(nextUser++);
		u.uuid = UUID.randomUUID().toString();
		u.secret = token(16);
		users.put(u.id, u);
		byUuid.put(u.uuid, u);
		return u;
	}

	private String storeImage(String base, byte[] bytes) {
		Image img = readImage(bytes);
		String ext = img.type.substring(6);
		String name = (nextImage++) + "." + ext;
		images.put(name, img);
		return base + "/img/" + name;
	}

	private static Image readImage(byte[] bytes) {
		String type = bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? "image/jpeg"
				: bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' ? "image/png"
				: bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' ? "image/gif" : null;
		BufferedImage bi = null;
		try {
			bi = type == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			// not an image
		}
		if (bi == null) {
			throw new Fail(400, "not an image");
		}
		return new Image(type, bytes, bi.getWidth(), bi.getHeight());
	}

	Image image(String name) {
		synchronized (this) {
			return images.get(name);
		}
	}

	/** A PNG of one solid colour derived from the name. */
	static byte[] solidPng(String name, int size) {
		BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Color col = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				bi.setRGB(x, y, col.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(bi, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- dispatch

	JSONObject run(Call c) throws JSONException {
		synchronized (this) {
			auth(c);
			if (StandInServer.maintenance && !"User2/startup".equals(c.action)) {
				throw new Fail(503, "maintenance");
			}
			if (c.authError != null && !"User2/startup".equals(c.action)) {
				throw new Fail(401, "bad sign");
			}
			boolean put = "PUT".equals(c.method), get = "GET".equals(c.method), del = "DELETE".equals(c.method);
			switch (c.action) {
			case "User2/startup": return startup(c);
			case "UserTemp2/register": return put ? convertTemp(c) : tempRegister();
			case "User2/myprofile":
			case "UserTemp2/myprofile": return put ? putProfile(c) : myProfile(need(c));
			case "User2/geosetting": return put ? putGeo(c) : geo(need(c));
			case "User2/fc2idcheck": return fc2idCheck(c);
			case "User2/fc2id": return get ? o("fc2id", need(c).fc2id) : assignFc2id(c);
			case "UserTemp2/fc2id": return assignFc2id(c);
			case "User2/profile": return profile(c);
			case "Common2/textcheck": return textCheck(c);
			case "TalkUser/gcmtoken":
				need(c).gcmToken = c.p.get("registrationid");
				return ok();
			case "TalkUser/delete": return deleteAccount(need(c));
			case "TalkUser/userlimitstatus": need(c); return o("status", "OK", "userLimitCode", 0);
			case "TalkUser/tel":
				need(c).telHash = req(c, "tel_hash");
				c.me.ccode = c.p.get("ccode");
				return ok();
			case "TalkUser/baduserreportmail": return report(c);
			case "TalkUser/randomuserlist": return randomUsers(c);
			case "TalkSetting/autoadd": need(c).autoAdd = "1".equals(c.p.get("add_friend")); return ok();
			case "TalkSetting/autoaddme": need(c).autoAddMe = "1".equals(c.p.get("add_me_auto")); return ok();
			case "TalkAddress/upinternational": return addressBook(c);
			case "TalkFriend/friendsdetail": return friendList(need(c));
			case "TalkFriend/frinedrequest": return friendRequest(c);
			case "TalkFriend/requestedlist": return requestedList(need(c));
			case "TalkFriend/acceptrequest": return answerFriend(c, true);
			case "TalkFriend/rejectrequest": return answerFriend(c, false);
			case "TalkFriend/rejectedlist": return rejectedList(need(c));
			case "TalkFriend/block": return block(c);
			case "TalkFriend/delblock": need(c).blocks.remove(req(c, "delid").trim()); return ok();
			case "TalkFriend/blocklist": return blockList(need(c));
			case "TalkFriend/getgeodisplaytargetlist": return geoTargets(need(c));
			case "TalkFriend/addgeodisplaytarget":
			case "TalkFriend/deletegeodisplaytarget": return editGeoTargets(c);
			case "Room2/createsingle": return createSingle(c);
			case "Room2/creategroup": return createGroup(c);
			case "Room2/invitegroup": return inviteGroup(c);
			case "Room2/infogroup": return roomList(need(c));
			case "Room2/infogroupone": return roomOne(c);
			case "Room2/talk": return postTalk(c);
			case "Room2/updateStartIdOfTimeline": return setStartId(c);
			case "TalkGroup/mygroups": return myGroups(need(c));
			case "TalkGroup/requestedgroops": return groupInvites(need(c));
			case "TalkGroup/acceptrequest": return answerInvite(c, true);
			case "TalkGroup/rejectrequest": return answerInvite(c, false);
			case "TalkGroup/member": return groupMembers(c);
			case "TalkGroup/groupicon": return groupIcon(c);
			case "TalkRoom/exit": return exitRoom(c);
			case "TalkRoom/timelinestep": return timeline(c);
			case "TalkRoom/timelineread": return readCounts(c);
			case "Geo/currentpos": return currentPos(c);
			case "Geo/geocluster": return userCluster(c);
			case "Geo/ingeohexuserlist": return hexUsers(c);
			case "WebSiteMap2/categoryMaster": return categories();
			case "WebSiteMap2/setting":
				return put ? updateSite(c) : del ? deleteSite(c) : get ? mySites(need(c)) : createSite(c);
			case "WebSiteMap2/geocluster": return siteCluster(c);
			case "WebSiteMap2/geohexsitelist": return hexSites(c);
			case "BlogParts2/setting":
				return put ? updateParts(c) : del ? deleteParts(c) : get ? myParts(c.base, need(c)) : createParts(c);
			case "BlogParts2/profile": return partsProfile(c);
			case "Point2/productlist": return products(need(c));
			case "Point2/purchase": return purchase(c);
			case "Point2/pointtaglist": return pointTags(need(c));
			default: throw new Fail(404, "unknown action " + c.action);
			}
		}
	}

	private void auth(Call c) {
		String sign = c.h("talk_sign");
		String uuid = c.v2 ? (c.h("talk_uuid") != null ? c.h("talk_uuid") : c.h("talk_tuuid")) : c.p.get("tid");
		if (sign == null || uuid == null) {
			return;
		}
		User u = byUuid.get(uuid);
		String ts = c.h("talk_auth_timestamp"), no = c.h("talk_no");
		if (u == null) {
			c.authError = "unknown";
		} else if (sign.equals(sign(ts, u.secret, no))) {
			String myid = c.v2 ? null : c.p.get("myid");
			if (myid != null && !myid.equals(u.id)) {
				c.authError = "bad";
			} else {
				c.me = u;
			}
		} else {
			c.authError = "bad";
			for (String old : u.oldSecrets) {
				if (sign.equals(sign(ts, old, no))) {
					c.authError = "old";
				}
			}
		}
	}

	String gcmToken(String userId) {
		synchronized (this) {
			User u = user(userId);
			return u == null ? null : u.gcmToken;
		}
	}

	boolean socketAllowed(String userId, String tid, String token) {
		synchronized (this) {
			User u = user(userId);
			return u != null && !u.temp && u.uuid.equals(tid) && u.secret.equals(token);
		}
	}

	// ---------------------------------------------------------------- account

	private JSONObject startup(Call c) throws JSONException {
		if (StandInServer.maintenance) {
			return o("status", "maintenance", "maintenanceEndUnix",
					StandInServer.maintenanceEndUnix >= 0 ? StandInServer.maintenanceEndUnix : null);
		}
		int appVer = num(c.p.get("appVer"), -1);
		JSONObject r = new JSONObject();
		if (StandInServer.infoUnix >= 0) {
			r.put("infoUnix", StandInServer.infoUnix);
		}
		if (appVer >= 0 && appVer < StandInServer.newestVersion) {
			r.put("latestVersion", String.valueOf(StandInServer.newestVersion));
		}
		User u = c.me;
		String status;
		if (StandInServer.appInvalid || (appVer >= 0 && appVer < StandInServer.requiredVersion)) {
			status = "app_invalid";
		} else if ("old".equals(c.authError) || "bad".equals(c.authError)) {
			status = "logouted";
		} else if ("unknown".equals(c.authError) || (u != null && u.deleted)) {
			status = "id_deleted";
		} else if (u == null || u.temp) {
			status = "account_new";
		} else if (StandInServer.frozenIds.contains(u.id)) {
			status = "id_invalid";
		} else {
			status = complete(u) ? "account_ok" : "profile_required";
			r.put("fc2id", u.fc2id);
		}
		return r.put("status", status);
	}

	private JSONObject tempRegister() throws JSONException {
		User u = newUser();
		return o("tId", u.id, "tUuid", u.uuid, "secretTkn", u.secret);
	}

	private JSONObject convertTemp(Call c) throws JSONException {
		User u = need(c);
		u.temp = false;
		return o("uId", u.id, "uUuid", u.uuid, "secretTkn", u.secret);
	}

	private JSONObject myProfile(User u) throws JSONException {
		return o("uId", u.id, "uName", u.uName, "thmUrl", u.thmUrl, "status", u.status, "about", u.about, "gen", u.gen,
				"genDisp", u.genDisp, "bDay", u.bDay, "bDayDisp", u.bDayDisp, "ageDisp", u.ageDisp,
				"fc2BlogUrl", u.fc2BlogUrl, "pointSum", u.pointSum, "payPointTag", u.payPointTag,
				"getPointTag", u.getPointTag, "talkId", u.talkId, "talkIdDisp", u.talkIdDisp);
	}

	private JSONObject putProfile(Call c) throws JSONException {
		User u = need(c);
		Map<String, String> p = c.p;
		String talkId = p.get("talkId");
		if (talkId != null && (talkId.isEmpty()
				|| users.values().stream().anyMatch(x -> x != u && !x.deleted && talkId.equalsIgnoreCase(x.talkId)))) {
			throw new Fail(400, "talkId taken");
		}
		int[] tag = null;
		for (int[] t : POINT_TAGS) {
			tag = String.valueOf(t[0]).equals(p.get("payPointTag")) ? t : tag;
		}
		if ((p.containsKey("payPointTag") && tag == null) || (p.containsKey("uName") && p.get("uName").trim().isEmpty())) {
			throw new Fail(400, "bad payPointTag or uName");
		}
		try {
			LocalDate.parse(p.getOrDefault("bDay", "2000-01-01"));
		} catch (DateTimeParseException e) {
			throw new Fail(400, "bad bDay");
		}
		if (c.files.containsKey("thm")) {
			u.thmUrl = storeImage(c.base, c.files.get("thm"));
		}
		if (tag != null) {
			u.payPointTag = tag[0];
			u.getPointTag = tag[1];
		}
		u.talkId = talkId != null ? talkId : u.talkId;
		u.uName = p.getOrDefault("uName", u.uName);
		u.gen = p.getOrDefault("gen", u.gen);
		u.genDisp = p.getOrDefault("genDisp", u.genDisp);
		u.bDay = p.getOrDefault("bDay", u.bDay);
		u.bDayDisp = p.getOrDefault("bDayDisp", u.bDayDisp);
		u.ageDisp = p.getOrDefault("ageDisp", u.ageDisp);
		u.status = p.getOrDefault("status", u.status);
		u.about = p.getOrDefault("about", u.about);
		u.fc2BlogUrl = p.getOrDefault("fc2BlogUrl", u.fc2BlogUrl);
		u.talkIdDisp = p.getOrDefault("talkIdDisp", u.talkIdDisp);
		return myProfile(u);
	}

	private JSONObject geo(User u) throws JSONException {
		JSONArray areas = new JSONArray();
		for (String a : u.areas) {
			if (a != null) {
				areas.put(new JSONObject(a));
			}
		}
		return o("mapPolicy", u.mapPolicy, "gpsAcc", u.gpsAcc, "gpsAuto", u.gpsAuto, "gpsRejectArea", areas);
	}

	private JSONObject putGeo(Call c) throws JSONException {
		User u = need(c);
		String policy = c.p.get("mapPolicy");
		if (policy != null && !policy.matches("all|friend|select|none|sms")) {
			throw new Fail(400, "bad mapPolicy");
		}
		for (int i = 0; i < 3; i++) {
			String a = c.p.get("gpsRejectArea" + (i + 1));
			if (a != null) {
				try {
					u.areas[i] = a.isEmpty() ? null : new JSONObject(a).toString();
				} catch (JSONException e) {
					throw new Fail(400, "bad gpsRejectArea");
				}
			}
		}
		// The app keys each area by its place in the reply (PrivacySettingsActivity), so set
		// slots move to the front.
		List<String> set = new ArrayList<>();
		for (String a : u.areas) {
			if (a != null) {
				set.add(a);
			}
		}
		for (int i = 0; i < 3; i++) {
			u.areas[i] = i < set.size() ? set.get(i) : null;
		}
		u.mapPolicy = policy != null ? policy : u.mapPolicy;
		u.gpsAcc = c.p.getOrDefault("gpsAcc", u.gpsAcc);
		if (c.p.containsKey("gpsAuto")) {
			u.gpsAuto = c.p.get("gpsAuto").matches("1|true");
		}
		return geo(u);
	}

	private static void checkFc2(Call c) {
		String mail = c.p.get("mailaddr"), pass = c.p.get("password");
		if (mail == null || pass == null || !pass.equals(StandInServer.loginAccounts.get(mail))) {
			throw new Fail(401, "wrong id or password");
		}
	}

	private User fc2Owner(String mail) {
		for (User u : users.values()) {
			if (!u.deleted && mail.equals(u.fc2id)) {
				return u;
			}
		}
		return null;
	}

	private JSONObject fc2idCheck(Call c) throws JSONException {
		need(c);
		checkFc2(c);
		User owner = fc2Owner(c.p.get("mailaddr"));
		return owner == null ? new JSONObject() : o("uId", owner.id, "uName", owner.uName);
	}

	private JSONObject assignFc2id(Call c) throws JSONException {
		checkFc2(c);
		String mail = c.p.get("mailaddr");
		User owner = fc2Owner(mail);
		User me = c.me != null && !c.me.deleted ? c.me : null;
		if (owner != null && owner != me) {
			owner.oldSecrets.add(owner.secret);
			owner.secret = token(16);
			return o("uId", owner.id, "isLinked", !owner.temp, "fc2id", mail, "uUuid", owner.uuid, "secretTkn", owner.secret);
		}
		if (me == null) {
			me = newUser();
		}
		me.fc2id = mail;
		return o("uId", me.id, "isLinked", !me.temp, "fc2id", mail, "uUuid", me.uuid, "secretTkn", me.secret);
	}

	private JSONObject deleteAccount(User u) throws JSONException {
		u.deleted = true;
		u.fc2id = null;
		u.talkId = null;
		for (User x : users.values()) {
			x.friends.remove(u.id);
			x.geoTargets.remove(u.id);
		}
		u.friends.clear();
		friendReqs.values().removeIf(r -> r.from.equals(u.id) || r.to.equals(u.id));
		invites.values().removeIf(i -> i.from.equals(u.id) || i.to.equals(u.id));
		rooms.values().forEach(r -> r.members.remove(u.id));
		sites.values().removeIf(s -> s.owner.equals(u.id));
		parts.values().removeIf(s -> s.owner.equals(u.id));
		return ok();
	}

	private JSONObject textCheck(Call c) throws JSONException {
		need(c);
		String txt = c.p.getOrDefault("txt", "");
		if ("NAME".equals(c.p.get("type")) && txt.trim().isEmpty()) {
			return o("status", "NG", "reason", "Enter a name.");
		}
		String low = txt.toLowerCase(Locale.ROOT);
		for (String w : StandInServer.ngWords) {
			if (!w.isEmpty() && low.contains(w.toLowerCase(Locale.ROOT))) {
				return o("status", "NG", "reason", "\"" + w + "\" cannot be used.");
			}
		}
		return ok();
	}

	private JSONObject report(Call c) throws JSONException {
		User me = need(c);
		if (user(c.p.get("tgtid")) == null) {
			throw new Fail(404, "no such user");
		}
		reports.add(o("from", me.id, "tgtid", c.p.get("tgtid").trim(), "tgtrsn", c.p.get("tgtrsn"),
				"date", gmt(System.currentTimeMillis())));
		return ok();
	}

	/** Support form post: form_id, mail, label_N/value_N. Code 0 = accepted, 1 = no form id, 2 = bad mail. */
	JSONObject formPost(Map<String, String> fields) throws JSONException {
		synchronized (this) {
			String mail = fields.getOrDefault("mail", "");
			if (fields.getOrDefault("form_id", "").isEmpty()) {
				return o("code", 1);
			}
			if (!mail.matches("[^@\\s]+@[^@\\s]+")) {
				return o("code", 2);
			}
			JSONObject o = new JSONObject().put("date", gmt(System.currentTimeMillis()));
			for (Map.Entry<String, String> e : fields.entrySet()) {
				o.put(e.getKey(), e.getValue());
			}
			formPosts.add(o);
			return o("code", 0);
		}
	}

	// ---------------------------------------------------------------- profiles and friends

	private JSONObject profile(Call c) throws JSONException {
		User me = need(c);
		String talkId = c.p.get("talkId");
		if (talkId != null) {
			for (User u : users.values()) {
				if (!u.deleted && !u.temp && talkId.equalsIgnoreCase(u.talkId)
						&& (u == me || "1".equals(u.talkIdDisp) || "true".equals(u.talkIdDisp)) && !u.blocks.contains(me.id)) {
					return contactV2(me, u);
				}
			}
			throw new Fail(404, "no such talkId");
		}
		User u = user(c.p.get("uId"));
		if (u == null || u.temp) {
			throw new Fail(400, "no such user");
		}
		return contactV2(me, u);
	}

	private JSONObject friendList(User me) throws JSONException {
		JSONArray a = new JSONArray();
		for (String id : me.friends) {
			User f = user(id);
			if (f != null && !me.blocks.contains(id)) {
				a.put(contactV1(me, f));
			}
		}
		return okData(a);
	}

	private void befriend(User a, User b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
		friendReqs.values().removeIf(r -> (r.from.equals(a.id) && r.to.equals(b.id)) || (r.from.equals(b.id) && r.to.equals(a.id)));
	}

	private JSONObject friendRequest(Call c) throws JSONException {
		User me = need(c);
		User t = user(req(c, "addid"));
		if (t == null || t == me || t.temp) {
			throw new Fail(404, "no such user");
		}
		if (friends(me, t) || t.blocks.contains(me.id)) {
			return ok();
		}
		for (FriendReq r : friendReqs.values()) {
			if (r.from.equals(t.id) && r.to.equals(me.id)) {
				befriend(me, t);
				return ok();
			}
			if (r.from.equals(me.id) && r.to.equals(t.id)) {
				return ok();
			}
		}
		FriendReq r = new FriendReq();
		r.id = String.valueOf(nextReq++);
		r.from = me.id;
		r.to = t.id;
		friendReqs.put(r.id, r);
		return ok();
	}

	private JSONObject requestedList(User me) throws JSONException {
		JSONArray a = new JSONArray();
		for (FriendReq r : friendReqs.values()) {
			User f = user(r.from);
			if (!r.rejected && r.to.equals(me.id) && f != null && !me.blocks.contains(f.id)) {
				a.put(o("user_id", f.id, "name", esc(f.uName), "thumbnail_url", f.thmUrl == null ? "" : f.thmUrl,
						"current_status", esc(f.status), "request_id", r.id));
			}
		}
		return okData(a);
	}

	private JSONObject answerFriend(Call c, boolean accept) throws JSONException {
		User me = need(c);
		FriendReq r = friendReqs.get(req(c, "requestid"));
		if (r == null || !r.to.equals(me.id) || user(r.from) == null) {
			throw new Fail(404, "no such request");
		}
		if (accept) {
			befriend(me, user(r.from));
		} else {
			r.rejected = true;
		}
		return ok();
	}

	private JSONObject rejectedList(User me) throws JSONException {
		JSONArray a = new JSONArray();
		for (FriendReq r : friendReqs.values()) {
			User f = user(r.from);
			if (r.rejected && r.to.equals(me.id) && f != null) {
				a.put(contactV1(me, f).put("request_id", r.id));
			}
		}
		return okData(a);
	}

	private JSONObject block(Call c) throws JSONException {
		User me = need(c);
		User u = user(req(c, "addid"));
		if (u == null || u == me) {
			throw new Fail(404, "no such user");
		}
		me.blocks.add(u.id);
		return ok();
	}

	private JSONObject blockList(User me) throws JSONException {
		return okData(contactsV1(me, me.blocks));
	}

	/** The v1 contacts of the users with these ids that still exist, as me sees them. */
	private JSONArray contactsV1(User me, Iterable<String> ids) throws JSONException {
		JSONArray a = new JSONArray();
		for (String id : ids) {
			User u = user(id);
			if (u != null) {
				a.put(contactV1(me, u));
			}
		}
		return a;
	}

	private JSONObject randomUsers(Call c) throws JSONException {
		User me = need(c);
		List<User> list = new ArrayList<>();
		for (User u : users.values()) {
			if (u != me && !u.deleted && !u.temp && complete(u) && !blockedEither(me, u) && !friends(me, u)) {
				list.add(u);
			}
		}
		Collections.shuffle(list, random);
		JSONArray a = new JSONArray();
		for (User u : list.subList(0, Math.min(list.size(), Math.max(0, num(c.p.get("limit"), 20))))) {
			a.put(contactV2(me, u).put("id", u.id));
		}
		return o("data", a);
	}

	private JSONObject addressBook(Call c) throws JSONException {
		User me = need(c);
		JSONArray a = new JSONArray();
		for (String item : req(c, "tel_hashes").split(",")) {
			String cc = item.contains(":") ? item.substring(0, item.indexOf(':')) : null;
			String hash = item.substring(item.indexOf(':') + 1);
			for (User u : users.values()) {
				if (u != me && !u.deleted && !u.temp && hash.equalsIgnoreCase(u.telHash)
						&& (u.ccode == null || cc == null || u.ccode.equals(cc)) && !blockedEither(me, u)) {
					if (me.autoAdd && u.autoAddMe) {
						befriend(me, u);
					}
					a.put(contactV1(me, u));
				}
			}
		}
		return okData(a);
	}

	private JSONObject geoTargets(User me) throws JSONException {
		JSONArray a = new JSONArray();
		for (String id : me.friends) {
			User f = user(id);
			if (f != null) {
				a.put(o("id", f.id, "name", esc(f.uName), "is_auth_map", me.geoTargets.contains(f.id) ? "1" : "0"));
			}
		}
		return okData(a);
	}

	private JSONObject editGeoTargets(Call c) throws JSONException {
		User me = need(c);
		for (String id : req(c, "member").split(",")) {
			if (c.action.endsWith("addgeodisplaytarget") && user(id) != null) {
				me.geoTargets.add(id.trim());
			} else {
				me.geoTargets.remove(id.trim());
			}
		}
		return ok();
	}

	// ---------------------------------------------------------------- rooms and talk

	private Room room(Call c, String key, User me) {
		Room r = rooms.get(req(c, key));
		if (r == null || !r.members.contains(me.id)) {
			throw new Fail(403, "not a member");
		}
		return r;
	}

	private List<Talk> visibleTalks(Room r, User me) {
		long start = r.start.getOrDefault(me.id, 0L);
		List<Talk> list = new ArrayList<>();
		for (Talk t : r.talks) {
			if (t.id > start && !me.blocks.contains(t.uid)) {
				list.add(t);
			}
		}
		return list;
	}

	private JSONObject talkJson(Room r, Talk t) throws JSONException {
		JSONObject o = o("id", String.valueOf(t.id), "gId", r.id, "group_id", r.id, "data_created", gmt(t.created),
				"user_id", t.uid, "data_type", t.type);
		if (t.type == 2) {
			o.put("latitude", String.valueOf(t.lat)).put("longitude", String.valueOf(t.lng));
		} else {
			o.put("body", esc(t.body));
		}
		if (t.type == 1) {
			o.put("width", String.valueOf(t.width)).put("height", String.valueOf(t.height));
		}
		return o;
	}

	private JSONObject roomV2(User me, Room r) throws JSONException {
		List<Talk> talks = visibleTalks(r, me);
		long read = r.read.getOrDefault(me.id, 0L);
		int unread = 0;
		for (Talk t : talks) {
			unread += t.id > read && !t.uid.equals(me.id) ? 1 : 0;
		}
		JSONArray members = new JSONArray();
		for (String id : r.members) {
			User u = user(id);
			if (u != null) {
				members.put(contactV2(me, u));
			}
		}
		Talk last = talks.isEmpty() ? null : talks.get(talks.size() - 1);
		return o("gId", r.id, "gName", "group".equals(r.type) ? esc(r.name) : null, "gImgUrl", r.imgUrl, "gType", r.type,
				"updateDate", gmt(r.updated), "unreadCnt", unread, "purchaseState", 0, "members", members,
				"lastTL", last == null ? null : last.type == 0 ? last.body : last.type == 1 ? "[Image]" : "[Location]");
	}

	private JSONObject roomV1(User me, Room r) throws JSONException {
		JSONObject v2 = roomV2(me, r);
		JSONArray members = new JSONArray();
		for (String id : r.members) {
			User u = user(id);
			if (u != null) {
				members.put(contactV1(me, u));
			}
		}
		return o("group_id", r.id, "group_name", esc(r.name), "group_img_url", r.imgUrl, "update_date", v2.get("updateDate"),
				"unread_count", String.valueOf(v2.get("unreadCnt")), "group_type", r.type, "members", members);
	}

	private JSONObject createSingle(Call c) throws JSONException {
		User me = need(c);
		User t = user(req(c, "uId"));
		if (t == null || t == me || t.temp) {
			throw new Fail(400, "no such user");
		}
		Room r = singleRoom(me, t);
		r.members.add(me.id);
		r.members.add(t.id);
		return roomV2(me, r);
	}

	private Room singleRoom(User a, User b) {
		for (Room r : rooms.values()) {
			if ("single".equals(r.type) && r.name.equals(pair(a, b))) {
				return r;
			}
		}
		Room r = new Room();
		r.id = String.valueOf(nextRoom++);
		r.type = "single";
		r.name = pair(a, b);
		rooms.put(r.id, r);
		return r;
	}

	private static String pair(User a, User b) {
		return a.id.compareTo(b.id) < 0 ? a.id + "," + b.id : b.id + "," + a.id;
	}

	private JSONArray invite(User me, Room r, String ids) throws JSONException {
		JSONArray ng = new JSONArray();
		for (String id : ids.split(",")) {
			if (id.trim().isEmpty()) {
				continue;
			}
			User u = user(id);
			if (u == null || u.temp || blockedEither(me, u)) {
				ng.put(o("uId", id.trim(), "uName", u == null ? null : esc(u.uName)));
			} else if (!r.members.contains(u.id)
					&& invites.values().stream().noneMatch(i -> i.gid.equals(r.id) && i.to.equals(u.id))) {
				Invite i = new Invite();
				i.id = String.valueOf(nextInvite++);
				i.gid = r.id;
				i.from = me.id;
				i.to = u.id;
				invites.put(i.id, i);
			}
		}
		return ng;
	}

	private JSONObject createGroup(Call c) throws JSONException {
		User me = need(c);
		Room r = new Room();
		r.id = String.valueOf(nextRoom++);
		r.type = "group";
		r.name = req(c, "gName");
		if (c.files.containsKey("gImg")) {
			r.imgUrl = storeImage(c.base, c.files.get("gImg"));
		}
		r.members.add(me.id);
		rooms.put(r.id, r);
		JSONArray ng = invite(me, r, c.p.getOrDefault("uIdMembers", ""));
		return roomV2(me, r).put("membersNg", ng);
	}

	private JSONObject inviteGroup(Call c) throws JSONException {
		User me = need(c);
		Room r = room(c, "gId", me);
		if (!"group".equals(r.type)) {
			throw new Fail(400, "not a group");
		}
		return o("membersNg", invite(me, r, c.p.getOrDefault("uIdMembers", "")));
	}

	private JSONObject roomList(User me) throws JSONException {
		List<Room> list = new ArrayList<>();
		for (Room r : rooms.values()) {
			if (r.members.contains(me.id)) {
				list.add(r);
			}
		}
		list.sort((a, b) -> Long.compare(b.updated, a.updated));
		JSONArray a = new JSONArray();
		for (Room r : list) {
			a.put(roomV2(me, r));
		}
		return o("groups", a);
	}

	private JSONObject roomOne(Call c) throws JSONException {
		User me = need(c);
		Room r = rooms.get(req(c, "gId"));
		if (r == null || !(r.members.contains(me.id)
				|| invites.values().stream().anyMatch(i -> i.gid.equals(r.id) && i.to.equals(me.id)))) {
			throw new Fail(403, "not a member");
		}
		return roomV2(me, r);
	}

	private JSONObject myGroups(User me) throws JSONException {
		JSONArray a = new JSONArray();
		for (Room r : rooms.values()) {
			if ("group".equals(r.type) && r.members.contains(me.id)) {
				a.put(roomV1(me, r));
			}
		}
		return okData(a);
	}

	private JSONObject groupInvites(User me) throws JSONException {
		JSONArray a = new JSONArray();
		for (Invite i : invites.values()) {
			Room r = rooms.get(i.gid);
			User from = user(i.from);
			if (i.to.equals(me.id) && r != null) {
				a.put(o("group_id", r.id, "group_name", esc(r.name), "group_img_url", r.imgUrl == null ? "" : r.imgUrl, "request_id", i.id,
						"user_id", i.from, "user_name", from == null ? null : esc(from.uName)));
			}
		}
		return okData(a);
	}

	private JSONObject answerInvite(Call c, boolean accept) throws JSONException {
		User me = need(c);
		Invite i = invites.get(req(c, "requestid"));
		if (i == null || !i.to.equals(me.id)) {
			throw new Fail(404, "no such invitation");
		}
		invites.remove(i.id);
		Room r = rooms.get(i.gid);
		if (accept && r != null) {
			r.members.add(me.id);
			r.read.put(me.id, r.talks.isEmpty() ? 0 : r.talks.get(r.talks.size() - 1).id);
			r.updated = System.currentTimeMillis();
		}
		return ok();
	}

	private JSONObject groupMembers(Call c) throws JSONException {
		User me = need(c);
		Room r = room(c, "group_id", me);
		return okData(contactsV1(me, r.members));
	}

	private JSONObject groupIcon(Call c) throws JSONException {
		User me = need(c);
		Room r = room(c, "group_id", me);
		byte[] img = c.files.get("image");
		if (img == null) {
			throw new Fail(400, "missing image");
		}
		r.imgUrl = storeImage(c.base, img);
		r.updated = System.currentTimeMillis();
		return o("status", "OK", "group_img_url", r.imgUrl);
	}

	private JSONObject exitRoom(Call c) throws JSONException {
		User me = need(c);
		Room r = room(c, "group_id", me);
		r.members.remove(me.id);
		r.read.remove(me.id);
		return ok();
	}

	private void setPosition(User u, Map<String, String> p) {
		Double lt = dnum(p.getOrDefault("latTrue", "")), ln = dnum(p.getOrDefault("lngTrue", ""));
		if (lt != null && ln != null) {
			u.latTrue = lt;
			u.lngTrue = ln;
		}
		Double la = dnum(p.getOrDefault("latitude", "")), lo = dnum(p.getOrDefault("longitude", ""));
		if (la != null && lo != null) {
			u.lat = la;
			u.lng = lo;
			u.mapDate = System.currentTimeMillis();
		}
	}

	private JSONObject postTalk(Call c) throws JSONException {
		User me = need(c);
		Room r = room(c, "gId", me);
		Talk t = new Talk();
		Double lat = dnum(c.p.getOrDefault("lat", "")), lng = dnum(c.p.getOrDefault("lng", ""));
		if (c.files.containsKey("img")) {
			Image img = readImage(c.files.get("img"));
			t.type = 1;
			t.body = storeImage(c.base, c.files.get("img"));
			double scale = Math.min(1.0, 240.0 / Math.max(img.width, img.height));
			t.width = Math.max(1, (int) Math.round(img.width * scale));
			t.height = Math.max(1, (int) Math.round(img.height * scale));
		} else if (c.p.get("tweetDt") != null && !c.p.get("tweetDt").isEmpty()) {
			t.type = 0;
			t.body = c.p.get("tweetDt");
		} else if (lat != null && lng != null) {
			t.type = 2;
			t.lat = lat;
			t.lng = lng;
		} else {
			throw new Fail(400, "no content");
		}
		setPosition(me, c.p);
		t.id = nextTalk++;
		t.uid = me.id;
		t.created = System.currentTimeMillis();
		r.talks.add(t);
		r.updated = t.created;
		r.read.put(me.id, t.id);
		if ("single".equals(r.type)) {
			r.members.addAll(List.of(r.name.split(",")));
			r.members.removeIf(id -> user(id) == null);
		}
		JSONObject talk = talkJson(r, t);
		for (String id : r.members) {
			User u = user(id);
			if (u != null && u != me && !u.blocks.contains(me.id)) {
				hub.push(id, new JSONObject(talk.toString()).put("type", "talk"));
			}
		}
		return talk;
	}

	private JSONObject timeline(Call c) throws JSONException {
		User me = need(c);
		Room r = room(c, "group_id", me);
		long after = "3".equals(c.p.get("init")) ? lnum(c.p.getOrDefault("date", ""), 0) : 0;
		JSONArray a = new JSONArray();
		long firstSent = 0, lastSent = 0;
		int remain = 0;
		for (Talk t : visibleTalks(r, me)) {
			if (t.id > after && a.length() < TIMELINE_PAGE) {
				a.put(talkJson(r, t));
				firstSent = firstSent == 0 ? t.id : firstSent;
				lastSent = t.id;
			} else if (t.id > after) {
				remain++;
			}
		}
		long newest = remain > 0 ? lastSent : r.talks.isEmpty() ? 0 : r.talks.get(r.talks.size() - 1).id;
		long first = r.talks.isEmpty() ? 0 : r.talks.get(0).id;
		if (newest > r.read.getOrDefault(me.id, 0L)) {
			r.read.put(me.id, newest);
			JSONObject ev = o("type", "othr3001", "group_id", r.id, "gId", r.id, "user_id", me.id,
					"id_start", String.valueOf(first), "id_end", String.valueOf(newest));
			for (String id : r.members) {
				if (!id.equals(me.id)) {
					hub.push(id, new JSONObject(ev.toString()));
				}
			}
		}
		return o("status", "OK", "data", a, "id_start", String.valueOf(firstSent), "id_end", String.valueOf(lastSent),
				"remain", remain);
	}

	private JSONObject readCounts(Call c) throws JSONException {
		User me = need(c);
		Room r = room(c, "group_id", me);
		long first = r.talks.isEmpty() ? 0 : r.talks.get(0).id;
		JSONArray a = new JSONArray();
		for (String id : r.members) {
			if (!id.equals(me.id)) {
				long read = r.read.getOrDefault(id, 0L);
				a.put(o("user_id", id, "id_start", String.valueOf(read == 0 ? 0 : first), "id_end", String.valueOf(read)));
			}
		}
		return okData(a);
	}

	private JSONObject setStartId(Call c) {
		User me = need(c);
		Room r = room(c, "gId", me);
		r.start.put(me.id, lnum(req(c, "startId"), 0));
		return new JSONObject();
	}

	// ---------------------------------------------------------------- map

	private JSONObject currentPos(Call c) throws JSONException {
		User me = need(c);
		if (c.p.get("t") != null && !me.uuid.startsWith(c.p.get("t"))) {
			throw new Fail(401, "t does not match");
		}
		if (dnum(req(c, "latTrue")) == null || dnum(req(c, "lngTrue")) == null) {
			throw new Fail(400, "bad latTrue/lngTrue");
		}
		setPosition(me, c.p);
		return ok();
	}

	/** Grid cell key: "<latStepE6>_<lngStepE6>_<row>_<col>". */
	private static String cellKey(long latStep, long lngStep, double lat, double lng) {
		return latStep + "_" + lngStep + "_" + Math.floorDiv(Math.round(lat * 1e6), latStep) + "_"
				+ Math.floorDiv(Math.round(lng * 1e6), lngStep);
	}

	private static boolean inCell(String key, double lat, double lng) {
		String[] k = key.trim().split("_");
		if (k.length != 4) {
			return false;
		}
		try {
			long ls = Long.parseLong(k[0]), gs = Long.parseLong(k[1]);
			return cellKey(ls, gs, lat, lng).equals(key.trim());
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Steps in micro-degrees: one marker size in the map's pixels. */
	private static long[] steps(Map<String, String> p, String latSpan, String lngSpan, String marker) {
		double ls = dnum(p.getOrDefault(latSpan, "")) == null ? 1 : Math.abs(dnum(p.get(latSpan)));
		double gs = dnum(p.getOrDefault(lngSpan, "")) == null ? 1 : Math.abs(dnum(p.get(lngSpan)));
		int w = Math.max(1, num(p.getOrDefault("width", ""), 480)), h = Math.max(1, num(p.getOrDefault("height", ""), 800));
		int m = Math.max(1, num(p.getOrDefault(marker, ""), 48));
		return new long[] { Math.max(1, Math.round(ls * m / h * 1e6)), Math.max(1, Math.round(gs * m / w * 1e6)) };
	}

	private static boolean inBox(Map<String, String> p, String latSpan, String lngSpan, double lat, double lng) {
		Double clat = dnum(p.getOrDefault("lat", "")), clng = dnum(p.getOrDefault("lng", ""));
		Double ls = dnum(p.getOrDefault(latSpan, "")), gs = dnum(p.getOrDefault(lngSpan, ""));
		if (clat == null || clng == null || ls == null || gs == null) {
			return false;
		}
		double dl = Math.abs(lng - clng) % 360;
		return Math.abs(lat - clat) <= Math.abs(ls) / 2 && Math.min(dl, 360 - dl) <= Math.abs(gs) / 2;
	}

	private Predicate<User> userFilter(User me, Map<String, String> p) {
		String dt = p.get("user_datatype"), gender = p.get("gender");
		return u -> !u.deleted && !u.temp && u != me && mapVisible(me, u)
				&& (dt == null || dt.equals(friends(me, u) ? "1" : "3"))
				&& (gender == null || gender.equals(shownGender(me, u)));
	}

	private JSONObject userCluster(Call c) throws JSONException {
		User me = need(c);
		Predicate<User> f = userFilter(me, c.p);
		long[] st = steps(c.p, "lat_span", "lng_span", "marker_pixel");
		Map<String, List<User>> cells = new LinkedHashMap<>();
		for (User u : users.values()) {
			if (f.test(u) && inBox(c.p, "lat_span", "lng_span", u.lat, u.lng)) {
				cells.computeIfAbsent(cellKey(st[0], st[1], u.lat, u.lng), k -> new ArrayList<>()).add(u);
			}
		}
		JSONArray markers = new JSONArray();
		if (me.lat != null && inBox(c.p, "lat_span", "lng_span", me.lat, me.lng)) {
			markers.put(contactV1(me, me).put("type", "user"));
		}
		for (Map.Entry<String, List<User>> e : cells.entrySet()) {
			String key = e.getKey();
			List<User> list = e.getValue();
			if (list.size() == 1) {
				markers.put(contactV1(me, list.get(0)).put("type", "user"));
			} else {
				double lat = 0, lng = 0;
				for (User u : list) {
					lat += u.lat / list.size();
					lng += u.lng / list.size();
				}
				markers.put(o("type", "cluster", "lat", lat, "lng", lng, "hex_key", key, "lat_span", st[0] / 1e6,
						"lng_span", st[1] / 1e6, "user_num", list.size()));
			}
		}
		return o("status", "OK", "data", o("markers", markers));
	}

	private JSONObject hexUsers(Call c) throws JSONException {
		User me = need(c);
		Predicate<User> f = userFilter(me, c.p);
		JSONArray a = new JSONArray();
		for (User u : users.values()) {
			if (f.test(u)) {
				for (String key : req(c, "hex_key").split(",")) {
					if (inCell(key, u.lat, u.lng)) {
						a.put(contactV1(me, u));
						break;
					}
				}
			}
		}
		return okData(a);
	}

	// ---------------------------------------------------------------- websites and blog parts

	private JSONObject categories() throws JSONException {
		JSONArray a = new JSONArray();
		for (int i = 0; i < CATEGORIES.length; i++) {
			a.put(o("wscId", i + 1, "name", CATEGORIES[i], "icon", CATEGORIES[i].toLowerCase(Locale.ROOT) + ".png", "disabled", 0));
		}
		return o("data", a);
	}

	private JSONObject siteJson(Site s, boolean mine) throws JSONException {
		JSONObject o = o("wsId", s.id, "wscId", s.wscId, "siteUrl", s.siteUrl, "thmUrl", s.thmUrl, "title", s.title,
				"lat", s.lat, "lng", s.lng);
		if (mine) {
			return o.put("disabled", s.disabled);
		}
		User u = users.get(s.owner);
		return o.put("wsUpdated", gmt(s.updated)).put("uId", Integer.parseInt(s.owner)).put("uName", u.uName);
	}

	private JSONObject mySites(User me) throws JSONException {
		JSONArray a = new JSONArray();
		for (Site s : sites.values()) {
			if (s.owner.equals(me.id)) {
				a.put(siteJson(s, true));
			}
		}
		return o("data", a);
	}

	private Site mySite(Call c, User me) {
		Site s = sites.get(num(req(c, "wsId"), -1));
		if (s == null || !s.owner.equals(me.id)) {
			throw new Fail(404, "no such site");
		}
		return s;
	}

	private static int category(String v) {
		int id = num(v, -1);
		if (id < 1 || id > CATEGORIES.length) {
			throw new Fail(400, "bad wscId");
		}
		return id;
	}

	private JSONObject createSite(Call c) throws JSONException {
		User me = need(c);
		Site s = new Site();
		s.siteUrl = req(c, "siteUrl");
		s.wscId = category(req(c, "wscId"));
		Double lat = dnum(req(c, "lat")), lng = dnum(req(c, "lng"));
		if (lat == null || lng == null) {
			throw new Fail(400, "bad lat/lng");
		}
		s.lat = lat;
		s.lng = lng;
		s.title = c.p.get("title");
		s.owner = me.id;
		s.id = nextSite++;
		s.updated = System.currentTimeMillis();
		sites.put(s.id, s);
		return mySites(me);
	}

	private JSONObject updateSite(Call c) {
		User me = need(c);
		Site s = mySite(c, me);
		Map<String, String> p = c.p;
		if (p.containsKey("wscId")) {
			s.wscId = category(p.get("wscId"));
		}
		if (p.containsKey("lat") && p.containsKey("lng")) {
			Double lat = dnum(p.get("lat")), lng = dnum(p.get("lng"));
			if (lat == null || lng == null) {
				throw new Fail(400, "bad lat/lng");
			}
			s.lat = lat;
			s.lng = lng;
		}
		s.title = p.getOrDefault("title", s.title);
		s.siteUrl = p.getOrDefault("siteUrl", s.siteUrl);
		s.disabled = p.containsKey("disabled") ? num(p.get("disabled"), s.disabled) : s.disabled;
		if (c.files.containsKey("thm")) {
			s.thmUrl = storeImage(c.base, c.files.get("thm"));
		}
		s.updated = System.currentTimeMillis();
		return new JSONObject();
	}

	private JSONObject deleteSite(Call c) {
		sites.remove(mySite(c, need(c)).id);
		return new JSONObject();
	}

	private Predicate<Site> siteFilter(Map<String, String> p) {
		int wsc = num(p.getOrDefault("wscId", ""), -1);
		return s -> s.disabled == 0 && (wsc < 0 || s.wscId == wsc);
	}

	private JSONObject siteCluster(Call c) throws JSONException {
		need(c);
		Predicate<Site> f = siteFilter(c.p);
		long[] st = steps(c.p, "latSpan", "lngSpan", "markerSize");
		Map<String, List<Site>> cells = new LinkedHashMap<>();
		for (Site s : sites.values()) {
			if (f.test(s) && inBox(c.p, "latSpan", "lngSpan", s.lat, s.lng)) {
				cells.computeIfAbsent(cellKey(st[0], st[1], s.lat, s.lng), k -> new ArrayList<>()).add(s);
			}
		}
		JSONArray a = new JSONArray();
		for (Map.Entry<String, List<Site>> e : cells.entrySet()) {
			String key = e.getKey();
			List<Site> list = e.getValue();
			if (list.size() == 1) {
				a.put(siteJson(list.get(0), false).put("type", "site"));
			} else {
				double lat = 0, lng = 0;
				for (Site s : list) {
					lat += s.lat / list.size();
					lng += s.lng / list.size();
				}
				a.put(o("type", "cluster", "lat", lat, "lng", lng, "hexkey", key, "num", list.size()));
			}
		}
		return o("data", a);
	}

	private JSONObject hexSites(Call c) throws JSONException {
		need(c);
		Predicate<Site> f = siteFilter(c.p);
		int limit = num(c.p.getOrDefault("limit", ""), 100);
		JSONArray a = new JSONArray();
		for (Site s : sites.values()) {
			if (a.length() < limit && f.test(s)) {
				for (String key : req(c, "hexkey").split(",")) {
					if (inCell(key, s.lat, s.lng)) {
						a.put(siteJson(s, false));
						break;
					}
				}
			}
		}
		return o("data", a);
	}

	private JSONObject partsJson(String base, Parts bp) throws JSONException {
		return o("key", bp.key, "siteUrl", bp.siteUrl, "zoom", bp.zoom, "disabled", bp.disabled, "showStatus", bp.showStatus,
				"tag", "<iframe src=\"" + base + "/page/blogparts?key=" + bp.key + "\" width=\"200\" height=\"200\"></iframe>");
	}

	private JSONObject myParts(String base, User me) throws JSONException {
		JSONArray a = new JSONArray();
		for (Parts bp : parts.values()) {
			if (bp.owner.equals(me.id)) {
				a.put(partsJson(base, bp));
			}
		}
		return o("data", a);
	}

	private Parts myPart(Call c, User me) {
		Parts bp = parts.get(req(c, "key"));
		if (bp == null || !bp.owner.equals(me.id)) {
			throw new Fail(404, "no such blog parts");
		}
		return bp;
	}

	private JSONObject createParts(Call c) throws JSONException {
		User me = need(c);
		Parts bp = new Parts();
		bp.key = String.valueOf(nextParts++);
		bp.owner = me.id;
		bp.siteUrl = req(c, "siteUrl");
		bp.zoom = num(c.p.getOrDefault("zoom", ""), 10);
		bp.showStatus = num(c.p.getOrDefault("showStatus", ""), 1);
		bp.disabled = num(c.p.getOrDefault("disabled", ""), 0);
		parts.put(bp.key, bp);
		return myParts(c.base, me);
	}

	private JSONObject updateParts(Call c) {
		Parts bp = myPart(c, need(c));
		bp.siteUrl = c.p.getOrDefault("siteUrl", bp.siteUrl);
		bp.zoom = num(c.p.getOrDefault("zoom", ""), bp.zoom);
		bp.disabled = num(c.p.getOrDefault("disabled", ""), bp.disabled);
		bp.showStatus = num(c.p.getOrDefault("showStatus", ""), bp.showStatus);
		return new JSONObject();
	}

	private JSONObject deleteParts(Call c) {
		parts.remove(myPart(c, need(c)).key);
		return new JSONObject();
	}

	private JSONObject partsProfile(Call c) throws JSONException {
		User me = need(c);
		Parts bp = parts.get(req(c, "key"));
		User owner = bp == null || bp.disabled != 0 ? null : user(bp.owner);
		if (owner == null) {
			throw new Fail(404, "no such blog parts");
		}
		JSONObject o = contactV2(me, owner);
		if (bp.showStatus == 0) {
			o.remove("status");
		}
		return o;
	}

	// ---------------------------------------------------------------- points

	private JSONObject products(User me) throws JSONException {
		JSONArray a = new JSONArray();
		for (Map.Entry<String, Integer> p : PRODUCTS.entrySet()) {
			a.put(o("id", p.getKey(), "point", p.getValue()));
		}
		return o("pointSum", me.pointSum, "products", a);
	}

	/** Receipts cannot be verified here, so every purchase is refused (409 when seen before). */
	private JSONObject purchase(Call c) {
		need(c);
		String token = null;
		try {
			token = new JSONObject(new JSONObject(req(c, "receiptData")).getString("info")).optString("purchaseToken", null);
		} catch (JSONException e) {
			// unreadable receipt
		}
		if (token != null && !purchaseTokens.add(token)) {
			throw new Fail(409, "already credited");
		}
		throw new Fail(400, "receipt not verified");
	}

	private JSONObject pointTags(User me) throws JSONException {
		JSONArray a = new JSONArray();
		for (int[] t : POINT_TAGS) {
			a.put(o("payPointTag", t[0], "getPointTag", t[1]));
		}
		return o("payPointTag", me.payPointTag, "getPointTag", me.getPointTag, "pointTagList", a);
	}

	// ---------------------------------------------------------------- plain HTTP

	JSONObject versionJson(String base, String path) throws JSONException {
		int cur = Math.max(StandInServer.newestVersion, StandInServer.requiredVersion);
		return o("current", cur, "require", StandInServer.requiredVersion,
				"description", cur > 0 ? "Version " + cur + " is available." : "No update.",
				"url", StandInServer.storeOnlyUpdate ? "" : base + path.substring(0, path.lastIndexOf('/') + 1) + "app-" + cur + ".apk");
	}

	synchronized JSONObject officialApps(String base, Map<String, String> p) throws JSONException {
		String[][] apps = { { "1", "Notes", "example.notes" }, { "2", "Photos", "example.photos" },
				{ "3", "Talk", p.getOrDefault("ref", "") } };
		JSONArray a = new JSONArray();
		for (String[] app : apps) {
			images.computeIfAbsent("app_" + app[0] + ".png", n -> new Image("image/png", solidPng(n, 96), 96, 96));
			a.put(o("official_id", Long.parseLong(app[0]), "app_name", app[1], "app_icon", base + "/img/app_" + app[0] + ".png",
					"app_url", base + "/apps/" + app[0], "app_desc", app[1] + " (" + p.getOrDefault("lang", "en") + ")",
					"package_name", app[2], "version_name", "1.0", "version_code", 1, "min_sdk_version", 9));
		}
		return o("official_apps", a);
	}

	/** Plain HTML pages: terms, information (notice), blog parts (owner and place), others by path. */
	synchronized String page(String path, Map<String, String> q) {
		String title = path.replaceAll("^.*/", "").replace('_', ' ');
		String body = "<p>" + esc(path) + "</p>";
		if (path.contains("term")) {
			title = "Terms of Service";
			body = "<p>By using this app you agree to these terms.</p>";
		} else if (path.contains("information")) {
			title = "Information";
			body = StandInServer.infoUnix >= 0 ? "<p>Notice of " + gmt(StandInServer.infoUnix * 1000) + " (GMT).</p>"
					: "<p>No notices.</p>";
		} else if (path.equals("/page/help")) {
			title = "Help";
			body = "<p><a href=\"/page/help/inquiry\">Contact support</a></p>";
		} else if (path.equals("/page/blogparts")) {
			Parts bp = parts.get(q.getOrDefault("key", ""));
			User u = bp == null || bp.disabled != 0 ? null : user(bp.owner);
			title = u == null ? "Not found" : u.uName;
			body = u == null ? "" : "<p>" + (bp.showStatus != 0 ? esc(u.status) : "") + "</p>"
					+ ("all".equals(u.mapPolicy) && u.lat != null ? "<p>" + u.lat + ", " + u.lng + " (zoom " + bp.zoom + ")</p>" : "");
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}
}
