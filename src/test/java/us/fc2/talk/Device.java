package us.fc2.talk;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * An account as a device holds it (another phone's, or this app's own), calling the stand-in
 * server's HTTP API signed as the app signs: v2 calls with the talk_* headers, v1 calls as POSTs.
 */
final class Device {
    /** A timeline date before every talk. */
    private static final String ALL = "1900-01-01 00:00:00";

    final String id, uuid, secret;
    private final boolean temp;

    private Device(String id, String uuid, String secret, boolean temp) {
        this.id = id;
        this.uuid = uuid;
        this.secret = secret;
        this.temp = temp;
    }

    /** The app's own account as the server knows it, to call as it or read what the server holds for it. */
    static Device me() {
        return new Device(Fc2Talk.account.getUserId(), Fc2Talk.account.getUuid(),
                Fc2Talk.account.getSecretToken(), false);
    }

    /** A new man's account with a complete profile, made the way the app's sign-up makes one. */
    static Device signUp(String name) throws Exception {
        return signUp(name, "MALE");
    }

    /** A new account with a complete profile, made the way the app's sign-up makes one. */
    static Device signUp(String name, String gender) throws Exception {
        Server.start();
        JSONObject t = json(request("POST", "UserTemp2/register", new String[0], new String[0]), "UserTemp2/register");
        Device temp = new Device(t.getString("tId"), t.getString("tUuid"), t.getString("secretTkn"), true);
        temp.v2("PUT", "UserTemp2/myprofile", "uName", name, "gen", gender, "bDay", "1990-05-15");
        JSONObject p = temp.v2("PUT", "UserTemp2/register");
        return new Device(p.getString("uId"), p.getString("uUuid"), p.getString("secretTkn"), false);
    }

    /** Links an fc2id to this account, with the password the login stand-in then takes. */
    Device linkFc2id(String mail, String password) {
        StandInServer.loginAccounts.put(mail, password);
        v2("PUT", "User2/fc2id", "mailaddr", mail, "password", password);
        return this;
    }

    /** Sets who may see this account on the map ("all", "friend", "select", ...). */
    Device policy(String mapPolicy) {
        v2("PUT", "User2/geosetting", "mapPolicy", mapPolicy);
        return this;
    }

    /** Sends (lat, lng) as both the true and the published position. */
    Device at(double lat, double lng) {
        v1("Geo/currentpos", "latTrue", "" + lat, "lngTrue", "" + lng, "latitude", "" + lat, "longitude", "" + lng);
        return this;
    }

    /** A friend request each way. */
    Device friendOf(Device other) {
        v1("TalkFriend/frinedrequest", "addid", other.id);
        other.v1("TalkFriend/frinedrequest", "addid", id);
        return this;
    }

    /** This account's location settings. */
    JSONObject geo() {
        return v2("GET", "User2/geosetting");
    }

    /** The user's profile as this account sees it. */
    JSONObject profile(String uId) {
        return v2("GET", "User2/profile", "uId", uId);
    }

    /** Whether this device's map around (lat, lng) has a marker for the user. */
    boolean seesOnMap(Device user, double lat, double lng) throws Exception {
        JSONArray markers = v1("Geo/geocluster", "lat", "" + lat, "lng", "" + lng, "lat_span", "0.02",
                "lng_span", "0.02", "width", "320", "height", "400", "marker_pixel", "45")
                .getJSONObject("data").getJSONArray("markers");
        for (int i = 0; i < markers.length(); i++) {
            if (user.id.equals(markers.getJSONObject(i).optString("id"))) {
                return true;
            }
        }
        return false;
    }

    /** The 1:1 room with the other account (made or found by Room2/createsingle). */
    String room(Device other) {
        return v2("POST", "Room2/createsingle", "uId", other.id, "isMapTalk", "1").optString("gId");
    }

    /** Sends a text talk to the room. */
    void say(String gid, String text) {
        v2("POST", "Room2/talk", "gId", gid, "tweetDt", text);
    }

    /** The room's timeline as this account reads it (its first page). */
    JSONArray timeline(String gid) {
        return v1("TalkRoom/timelinestep", "group_id", gid, "init", "2", "date", ALL).optJSONArray("data");
    }

    /** Registers a new phone number, as the phone number screen does; returns its national form. */
    String tel() throws Exception {
        String national = "090" + (10_000_000 + (System.nanoTime() / 1000) % 90_000_000);
        v1("TalkUser/tel", "tel_hash", sha256(national), "ccode", "81");
        return national;
    }

    /** Upper-case hex SHA-256, the app's phone number hash. */
    static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** The ids in a v1 list reply's "data" under the key. */
    List<String> ids(String action, String key) {
        try {
            JSONArray a = v1(action).getJSONArray("data");
            List<String> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                out.add(a.getJSONObject(i).getString(key));
            }
            return out;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The first entry of a v2 GET reply's "data" (e.g. this account's site), or an empty object. */
    JSONObject firstEntry(String action) {
        try {
            JSONArray a = v2("GET", action).getJSONArray("data");
            return a.length() == 0 ? new JSONObject() : a.getJSONObject(0);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** PUTs the fields and the image (the multipart file "thm") to the action, as the app's uploads do. */
    JSONObject upload(String action, byte[] image, String... fields) throws Exception {
        String b = "----" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"thm\"; filename=\"thm.png\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(image);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return json(request("PUT", action, body.toByteArray(), "multipart/form-data; boundary=" + b,
                signed("talk_uuid", uuid, "talk_api", "2")), action);
    }

    /** A v2 call: the basic bundle (myid, tid) and the signed talk_* headers; asserts 200. */
    JSONObject v2(String method, String action, String... params) {
        try {
            return json(v2Request(method, action, params), action);
        } catch (IOException | JSONException e) {
            throw new AssertionError(action, e);
        }
    }

    /** The HTTP status of a v2 call, whatever it is. */
    int status(String method, String action, String... params) {
        try {
            return v2Request(method, action, params).getResponseCode();
        } catch (IOException e) {
            throw new AssertionError(action, e);
        }
    }

    /** A v1 call: POST, the caller named by myid and tid, talk_sign the only header; asserts status OK. */
    JSONObject v1(String action, String... params) {
        try {
            JSONObject o = json(request("POST", action, basic(params), signed()), action);
            assertEquals(o.toString(), "OK", o.getString("status"));
            return o;
        } catch (IOException | JSONException e) {
            throw new AssertionError(action, e);
        }
    }

    private HttpURLConnection v2Request(String method, String action, String... params) throws IOException {
        return request(method, action, basic(params), signed(temp ? "talk_tuuid" : "talk_uuid", uuid, "talk_api", "2"));
    }

    private String[] basic(String... params) {
        String[] p = Arrays.copyOf(params, params.length + 4);
        System.arraycopy(new String[] {"myid", id, "tid", uuid}, 0, p, params.length, 4);
        return p;
    }

    private String[] signed(String... headers) {
        String ts = "2015-01-01T00:00:00", no = UUID.randomUUID().toString().toUpperCase();
        StringBuilder sign = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest((ts + "YOUR_TALK_SIGN_KEY" + secret + no).getBytes(StandardCharsets.UTF_8))) {
                sign.append(String.format("%02x", b));
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
        String[] h = Arrays.copyOf(headers, headers.length + 6);
        System.arraycopy(new String[] {"talk_auth_timestamp", ts, "talk_no", no, "talk_sign", sign.toString()},
                0, h, headers.length, 6);
        return h;
    }

    /** The params go in the query of a GET, in a form body otherwise. */
    private static HttpURLConnection request(String method, String action, String[] params, String[] headers)
            throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        if (method.equals("POST") || method.equals("PUT")) {
            return request(method, action, form.length() == 0 ? new byte[0] : form.substring(1)
                    .getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", headers);
        }
        return request(method, action + form, null, null, headers);
    }

    private static HttpURLConnection request(String method, String action, byte[] body, String type,
            String[] headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication()
                .getString(R.string.server_api) + "/talkapi/index.php?r=" + action).openConnection();
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        return c;
    }

    private static JSONObject json(HttpURLConnection c, String action) throws IOException, JSONException {
        assertEquals(action, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** GETs the URL from the stand-in server with the headers (may be null), as a web view would; asserts 200. */
    static byte[] bytes(String url, Map<String, String> headers) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    if (h.getValue() != null && !h.getKey().equals("Accept-Encoding")) {
                        c.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
            }
            assertEquals(url, 200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new AssertionError(url, e);
        }
    }

    /** The page at the URL as text; see {@link #bytes}. */
    static String page(String url, Map<String, String> headers) {
        return new String(bytes(url, headers), StandardCharsets.UTF_8);
    }

    /** A square PNG of one colour, such as a crop app leaves in its output file. */
    static byte[] png(int size) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                img.setRGB(x, y, 0x3366cc);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
