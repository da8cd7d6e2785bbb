/*
 * Sends every request to one host and port over HTTPS, one named method per endpoint, and turns
 * each reply into a Reply holding the status code and the decoded JSON object. Endpoint methods
 * build a JSON body with body() and go through get, post, postDevice or postBytes, which all end
 * in call(). call opens the connection, applies the shared TLS socket factory when one is set,
 * sets timeouts and the bearer header, and lets an optional callback adjust the connection before
 * any body is written. It then reads a capped response and maps every IOException to an
 * Unreachable with a sentence to show, flagging certificate failures apart. The static tls field
 * is volatile and shared by all instances, so setting it affects every connection opened
 * afterwards.
 */
package io.torrafen.arc.alpha2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/**
 *  Every request this app makes to the ARC or the ship goes out
 *  through this class, one named call per endpoint.
 */
final class Arc {

    /** Mark at the head of the Cookie header of device-carrying requests. */
    static final String DEVICE_MARK = "tri=app";

    /** Name of the device cookie. */
    static final String DEVICE_COOKIE = "a2d";

    /** Optional socket factory for HTTPS connections. */
    static volatile SSLSocketFactory tls;

    /**
     * The map m starts empty and stays empty when the body is not a JSON object or fails to parse,
     * so callers can read keys without null checks.
     */
    static final class Reply {
        int code;
        Map<String, Object> m = new LinkedHashMap<>();

        /** The device cookie's value, when this reply's Set-Cookie
            header carried one. */
        String device;

        /**
         * A missing "ok" key counts as success; only a literal false fails it. Example: 200 with
         * {"ok":false} gives false, 204 with no body gives true, and 404 is false whatever the
         * body says.
         */
        boolean ok() {
            return code >= 200 && code < 300 && !Boolean.FALSE.equals(m.get("ok"));
        }

        /**
         * say yields only a real string; str turns other values into text with String.valueOf,
         * while map and list hand back fresh empty containers for missing or wrong-typed keys.
         */
        String say() { Object s = m.get("say"); return s instanceof String ? (String) s : null; }
        String str(String k) { return Arc.str(m, k); }
        Map<String, Object> map(String k) { return Arc.map(m.get(k)); }
        List<Object> list(String k) { return Arc.list(m.get(k)); }
    }

    /** A failed request that carries a sentence fit to show. */
    static final class Unreachable extends IOException {
        /**
         * Set to true only by the SSLException branch of call; every other failure sets it false.
         */
        final boolean trust;        // a certificate problem, not an absence
        Unreachable(String msg, boolean trust) { super(msg); this.trust = trust; }
    }

    final String host;
    final int port;
    /**
     * A null or empty token sends no Authorization header at all.
     */
    final String token;

    Arc(String host, int port, String token) {
        this.host = host;
        this.port = port;
        this.token = token;
    }

    /** The base URL, with the scheme. */
    String base() {
        // url appends the path as given, so endpoint paths must begin with "/"; full() adds the
        // slash for callers that may lack it.
        return "https://" + Link.address(host, port);
    }

    /** Whether the host is the ship rather than a LAN host. */
    boolean ship() {
        // This choice sets the connect timeout in call and picks which failure sentence is shown.
        return !Link.lanHost(host);
    }

    String url(String path) {
        return base() + path;
    }

    Reply hello() throws IOException { return get("/api/hello"); }
    Reply take(String code, String name) throws IOException {
        // A null device token makes postDevice send only the mark cookie, without any device
        // cookie.
        return postDevice("/api/link/take", body("code", code, "device", name), null);
    }
    Reply me() throws IOException { return get("/api/me"); }
    Reply keeper() throws IOException { return get("/app/me/keeper"); }

    Reply signOut() throws IOException { return post("/api/signout", null); }

    Reply say(String line, String via) throws IOException {
        return post("/app/say", body("line", line, "via", via));
    }
    Reply said() throws IOException { return get("/api/said"); }
    Reply tvDo(String verb) throws IOException {
        return post("/app/tv/do", body("verb", verb, "via", "phone"));
    }

    Reply tvState(String state, String intentId, String title) throws IOException {
        return post("/app/tv/state", body("state", state, "id", intentId, "title", title));
    }

    Reply tvFailed(String intentId, String why) throws IOException {
        return post("/app/tv/failed", body("id", intentId, "reason", why));
    }

    Reply tvQueue() throws IOException { return get("/api/tv/queue"); }

    Reply doorRegister(int port, String fp, String wakeKey, String device) throws IOException {
        // The port is widened to a long before it goes into the body map.
        return post("/app/door/register", body("port", (long) port, "fp", fp,
                "wake_key", wakeKey, "device", device));
    }

    Reply doorForget() throws IOException { return post("/app/door/forget", null); }

    Reply door() throws IOException { return get("/app/door"); }

    Reply near(String line) throws IOException {
        return post("/app/wake/near", body("name", line));
    }

    Reply flares() throws IOException { return post("/app/flares", null); }

    Reply flareConfirm(String claim, boolean yes) throws IOException {
        // The Boolean is always sent, since a boxed false is not null and so is not dropped by
        // body().
        return post("/app/flare/confirm", body("code", claim, "yes", yes));
    }

    Reply flareMint(String role, String device) throws IOException {
        // makes_seat is sent as true on every call.
        return post("/app/flare", body("role", role, "makes_seat", Boolean.TRUE, "device", device));
    }

    Reply flareOut(String claim) throws IOException {
        return post("/app/flare/out", body("code", claim));
    }

    Reply tree() throws IOException { return get("/app/tree"); }

    Reply aboard(String action, String name, String code, String password, String device)
            throws IOException {
        return post("/app/aboard", body("action", action, "name", name,
                "code", code, "password", password, "device", device));
    }

    Reply appMe() throws IOException { return get("/app/me"); }

    Reply signinHow() throws IOException { return get("/api/signin/how"); }

    Reply deviceClaim(String name) throws IOException {
        return postDevice("/api/device/claim", body("device", name), null);
    }

    /** Set a PIN carrying the device token. */
    Reply pinSet(String pin, String deviceToken) throws IOException {
        return postDevice("/api/pin/set", body("pin", pin), deviceToken);
    }

    /** Unlock via PIN carrying the device token. */
    Reply unlock(String pin, String deviceToken, String deviceName) throws IOException {
        return postDevice("/api/signin", body("pin", pin, "device", deviceName), deviceToken);
    }

    Reply ownerBind(String ownerCode, String pin, String deviceName) throws IOException {
        return postDevice("/api/owner/bind",
                body("owner_code", ownerCode, "pin", pin, "device", deviceName), null);
    }

    /** Change the PIN, carrying the device token when there is one. */
    Reply pinChange(String currentPin, String newPin, String deviceToken)
            throws IOException {
        Map<String, Object> b = body("pin", currentPin, "new", newPin);
        // A null token sends no Cookie header at all, while an empty token still goes through
        // postDevice and carries the mark cookie alone.
        return deviceToken == null ? post("/api/pin/change", b)
                : postDevice("/api/pin/change", b, deviceToken);
    }

    Reply tvNext() throws IOException { return tvNext(null); }

    Reply tvNext(String hold) throws IOException {
        // The hold value is URL-encoded into the query string; null or empty leaves the query off
        // entirely.
        return get("/app/tv/next" + (hold == null || hold.isEmpty() ? ""
                : "?hold=" + URLEncoder.encode(hold, "UTF-8")));
    }

    Reply tvDone(String id) throws IOException { return post("/app/tv/done", body("id", id)); }

    /** Retire an entry, optionally sending "stop". */
    Reply tvDone(String id, boolean stop) throws IOException {
        // When stop is false, null is passed so the key is left out of the body instead of being
        // sent as false.
        return post("/app/tv/done", body("id", id, "stop", stop ? Boolean.TRUE : null));
    }

    Reply tvPlay(String what) throws IOException { return post("/app/tv/play", body("what", what)); }

    Reply table() throws IOException { return get("/api/table"); }

    /** Optional site/crew keys are omitted when null. */
    Reply ask(String text, String site, String crew) throws IOException {
        return post("/api/table/ask", body("text", text, "site", site, "crew", crew));
    }

    Reply sit(String ask) throws IOException { return post("/api/table/sit", body("ask", ask)); }

    Reply yes(String ask) throws IOException { return post("/api/table/yes", body("ask", ask)); }

    Reply board() throws IOException {
        return get("/api/ccc/board");
    }

    Reply islands() throws IOException {
        return get("/api/islands");
    }

    Reply keep() throws IOException {
        return get("/api/keep");
    }

    Reply pages() throws IOException {
        return get("/api/pages");
    }

    /** Null arguments are left out of the body. */
    Reply setPages(Map<String, Object> chosen, Map<String, Object> watch, String lang) throws IOException {
        return post("/api/pages", body("chosen", chosen, "watch", watch, "lang", lang));
    }

    Reply settle(String item, String state) throws IOException {
        return post("/api/table/settle", body("ask", item, "state", state));
    }

    Reply clearSettled() throws IOException {
        return post("/api/table/clear", null);
    }

    Reply work() throws IOException {
        return get("/api/work");
    }

    Reply keepIsland(String topic, String title) throws IOException {
        return post("/api/keep/island", body("topic", topic, "title", title));
    }

    Reply keepSky(String place, String date, String time, String label) throws IOException {
        return post("/api/keep/sky", body("place", place, "date", date, "time", time, "label", label));
    }

    Reply linkStart() throws IOException {
        return post("/api/link/start", null);
    }

    Reply store() throws IOException {
        return get("/api/store");
    }

    Reply buy(String listing) throws IOException {
        return post("/api/store/buy", body("listing", listing));
    }

    Reply workFlare(String kind, String site) throws IOException {
        return post("/api/work/flare", body("kind", kind, "site", site, "via", "phone"));
    }

    /**
     * timeoutMs is the read timeout. The tune callback runs after the standard headers are set, so
     * it can override them, and before the JSON body is written.
     */
    private Reply call(String method, String path, Map<String, Object> body, int timeoutMs,
                       Consumer<HttpURLConnection> tune) throws IOException {
        HttpURLConnection c;
        try {
            // Only IllegalArgumentException is turned into Unreachable here, giving the
            // unparseable-address sentence before any connection exists.
            c = (HttpURLConnection) new URL(url(path)).openConnection();
        } catch (IllegalArgumentException e) {
            // An address that cannot be parsed is an absence with a
            // sentence, not a crash.
            throw new Unreachable("That address isn't one this phone can open.", false);
        }
        if (c instanceof HttpsURLConnection && tls != null) {
            ((HttpsURLConnection) c).setSSLSocketFactory(tls);
        }
        // Give up connecting sooner than the read timeout: 8s for the
        // ship, 4s on the LAN.
        c.setConnectTimeout(Math.min(timeoutMs, ship() ? 8000 : 4000));
        // The read timeout applies to each blocking read, so a slow trickle of data can run longer
        // than this in total.
        c.setReadTimeout(timeoutMs);
        c.setRequestMethod(method);
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            if (tune != null) {
                // A Consumer cannot throw a checked exception, so postBytes wraps its IOException
                // in UncheckedIOException and it is unwrapped here so the catch blocks below can
                // map it to Unreachable.
                try {
                    tune.accept(c);
                } catch (UncheckedIOException e) {
                    throw e.getCause();
                }
            }
            if (body != null) {
                byte[] out = Json.write(body).getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // Fixed-length mode sends a Content-Length and streams the bytes without buffering
                // the whole request again.
                c.setFixedLengthStreamingMode(out.length);
                try (OutputStream o = c.getOutputStream()) { o.write(out); }
            }
            Reply r = new Reply();
            // Reading the code is what sends the request and waits for the status line.
            r.code = c.getResponseCode();
            r.device = deviceFrom(c.getHeaderFields());
            boolean err = r.code >= 400;
            // Codes of 400 or more are read from the error stream, because getInputStream throws
            // for them; the error stream may be null, which leaves the body empty.
            InputStream in = err ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (in != null) {
                // Cap the read: a misbehaving door must not fill memory.
                try (InputStream reading = in) {
                    byte[] buf = new byte[16384];
                    int n;
                    // The size check runs before each write, so the body can pass 4,000,000 bytes
                    // by at most one 16384-byte buffer. Example: at 3,999,990 bytes one more full
                    // buffer is still written, then the loop stops.
                    while ((n = reading.read(buf)) > 0 && bo.size() < 4_000_000) {
                        bo.write(buf, 0, n);
                    }
                }
            }
            String raw = new String(bo.toByteArray(), StandardCharsets.UTF_8).trim();
            // Only a JSON object is decoded; an array, plain text or a parse failure all leave m
            // as an empty map.
            if (raw.startsWith("{")) {
                try {
                    r.m = map(Json.parse(raw));
                } catch (RuntimeException ignored) {
                    r.m = new LinkedHashMap<>();
                }
            }
            return r;
        } catch (SSLException e) {
            // A certificate problem is reported apart from an absence.
            if (ship()) {
                throw new Unreachable("The ship at " + host + " answered with a certificate this "
                        + "phone doesn't trust. Is the name right, and has the ship's Caddy got "
                        + "its certificate yet (arc-ship status on the ship)?", true);
            }
            throw new Unreachable("The ARC at " + host + " answered with a certificate this app "
                    + "doesn't know. Build the app again with the PC's own server\\cert\\ca.crt "
                    + "(BUILD-ON-PC.md step 3).", true);
        } catch (IOException e) {
            // Any other IOException, including one raised from tune or while reading the reply,
            // becomes the not-answering sentence with trust false.
            if (ship()) {
                throw new Unreachable("The ship isn't answering at " + host + ". Is this phone "
                        + "online, and is the ship up (arc-ship status on the ship)?", false);
            }
            throw new Unreachable("The ARC isn't answering at " + host + ":" + port + ". Is "
                    + "ALPHA 2 running on the PC, and is this on the same Wi-Fi?", false);
        } finally {
            // The connection is released on every path, including the Unreachable throws above.
            c.disconnect();
        }
    }

    Reply get(String path) throws IOException {
        // GET reads time out after 8 seconds; POST allows 10.
        return call("GET", path, null, 8000, null);
    }

    Reply post(String path, Map<String, Object> body) throws IOException {
        // A null body is replaced by an empty map, so every POST writes a JSON body with its
        // Content-Type.
        return call("POST", path, body != null ? body : new LinkedHashMap<>(), 10000, null);
    }

    /** POST with the device mark cookie, plus the device cookie when a
        token is given. */
    Reply postDevice(String path, Map<String, Object> body, String deviceToken)
            throws IOException {
        StringBuilder cookie = new StringBuilder(DEVICE_MARK);
        // With a token the header reads "tri=app; a2d=" followed by the token; without one it is
        // just the mark.
        if (deviceToken != null && !deviceToken.isEmpty()) cookie.append("; ").append(DEVICE_COOKIE).append('=').append(deviceToken);
        // The local copy is needed because the lambda must capture an effectively final value; it
        // shadows the token field, which call still uses for the bearer header.
        String token = cookie.toString();
        return call("POST", path, body != null ? body : new LinkedHashMap<>(), 10000,
                c -> c.setRequestProperty("Cookie", token));
    }

    /** The device cookie's value out of one reply's Set-Cookie headers,
        matching the header name in any case; null when there is none. */
    static String deviceFrom(Map<String, List<String>> headers) {
        // HttpURLConnection lists the status line under a null key, which the null check below
        // skips.
        if (headers == null) return null;
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            if (h.getKey() == null || !"set-cookie".equalsIgnoreCase(h.getKey())) continue;
            for (String value : h.getValue()) {
                // Only values starting with exactly "a2d=" count, so the cookie name is matched
                // case-sensitively even though the header name is not.
                if (value == null || !value.startsWith(DEVICE_COOKIE + "=")) continue;
                String raw = value.substring(DEVICE_COOKIE.length() + 1);
                int cut = raw.indexOf(';');
                // The first matching value wins. Example: "a2d=abc; Path=/" gives "abc", and
                // "a2d=xyz" with no attributes gives "xyz".
                return (cut >= 0 ? raw.substring(0, cut) : raw).trim();
            }
        }
        return null;
    }

    /** POST raw bytes with the given content type. */
    Reply postBytes(String path, byte[] bytes, String contentType) throws IOException {
        // body is null here, so call writes no JSON itself and the callback writes the raw bytes;
        // reads get 20 seconds for larger uploads.
        return call("POST", path, null, 20000, c -> {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.setFixedLengthStreamingMode(bytes.length); // no buffering
            try (OutputStream o = c.getOutputStream()) {
                o.write(bytes);
            } catch (IOException e) {
                // Wrapping lets the write failure pass through the Consumer; call unwraps it and
                // maps it to Unreachable.
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     *  Long-poll the wake stream: wait up to \\<wait\\> seconds (0-55)
     *  for events after \\<after\\>, handing the connection to the
     *  caller before the request goes out.
     */
    Reply wakeStream(long after, int wait, Consumer<HttpURLConnection> tune) throws IOException {
        // Example: wait 90 is clamped to 55 and the read timeout becomes 75000 ms; a negative
        // after is sent as 0.
        wait = Math.max(0, Math.min(55, wait));
        return call("GET", "/app/wake/stream?after=" + Math.max(0, after) + "&wait=" + wait,
                null, (wait + 20) * 1000, tune);
    }

    Reply library() throws IOException {
        return get("/api/library");
    }

    Reply offers() throws IOException { return get("/api/offers"); }
    Reply vessels() throws IOException { return get("/api/vessels"); }

    /** Answer a pending offer: accept or later. */
    Reply answer(String rid, boolean yes) throws IOException {
        // yes sends "accept" and false sends "later".
        return post("/api/offer/" + rid,
                body("answer", yes ? "accept" : "later"));
    }

    Reply tvPlayThing(String vessel, String key) throws IOException {
        return post("/app/tv/play",
                body("vessel", vessel, "thing", key, "via", "phone"));
    }

    Reply shiftClockin(String person, String pin) throws IOException {
        return post("/app/shift/clockin",
                body("person", person, "pin", pin));
    }

    /** Fetch raw bytes, with the bearer only on this host; null unless the reply is 200. */
    byte[] bytes(String path) throws IOException {
        // Unlike call, this path builds the connection itself, so failures reach the caller as
        // plain IOExceptions rather than Unreachable.
        String u = full(path);
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        if (c instanceof HttpsURLConnection && tls != null) {
            ((HttpsURLConnection) c).setSSLSocketFactory(tls);
        }
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            // The bearer goes only to this base URL or paths under it; the trailing slash in the
            // check stops a URL whose host merely begins with this host from matching.
            if (token != null && !token.isEmpty() && (u.equals(base()) || u.startsWith(base() + "/"))) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Any status other than 200, including 204 or a redirect left unfollowed, returns null
            // without reading a body.
            if (c.getResponseCode() != 200) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16384];
                int n;
                // Same cap as call: reading stops once 4,000,000 bytes are held, overshooting by
                // at most one buffer.
                while ((n = in.read(buf)) > 0 && bo.size() < 4_000_000) {
                    bo.write(buf, 0, n);
                }
            }
            return bo.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    Reply shiftPhoto(String shift, byte[] jpeg) throws IOException {
        // The shift id is URL-encoded into the query, and the JPEG goes out as the raw body
        // through postBytes.
        return postBytes("/app/shift/photo?shift=" + URLEncoder.encode(shift, "UTF-8"), jpeg, "image/jpeg");
    }

    /** A map from key/value pairs; pairs with a null value are left out. */
    static Map<String, Object> body(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Pairs are read two at a time; a trailing key with no value is ignored and a repeated key
        // keeps the later value. Example: body("a", 1, "b", null, "c") gives {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        // The map is cast, not copied, so writes go through to the source; a wrong type yields a
        // new empty map whose changes reach nothing else.
        if (o instanceof Map) return (Map<String, Object>) o;
        return new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        if (o instanceof List) return (List<Object>) o;
        return new ArrayList<>();
    }

    static String str(Map<String, Object> m, String k) {
        Object o = m == null ? null : m.get(k);
        if (o instanceof String) return (String) o;
        // Non-strings become text: the number 3 gives "3", and a null map or missing key gives
        // null.
        return o == null ? null : String.valueOf(o);
    }

    static boolean yes(Map<String, Object> m, String k) {
        // Only a Boolean true counts; the string "true" or the number 1 gives false.
        return m != null && Boolean.TRUE.equals(m.get(k));
    }

    static long num(Map<String, Object> m, String k, long fallback) {
        Object o = m == null ? null : m.get(k);
        // longValue truncates fractions, so 2.9 gives 2; strings and missing keys give the
        // fallback.
        return o instanceof Number ? ((Number) o).longValue() : fallback;
    }

    /** An https URL as it is, else a path on this host. */
    String full(String path) {
        if (path == null) return null;
        if (path.startsWith("https://")) return path;
        return url(path.startsWith("/") ? path : "/" + path);
    }
}
