package io.torrafen.arc.alpha2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The watch side of the link to the phone: find it on the LAN by a UDP knock, then talk to it over
 * HTTPS pinned to the phone's certificate fingerprint (no WebPKI, no hostname check).
 */
final class WatchLink {

    private WatchLink() {}

    // ---- discovery -----------------------------------------------------------

    /** A phone that answered the knock. */
    static final class Phone {
        String id, name, fp, ip;
        int port;
    }

    /** Subnet-directed broadcast addresses for {@code w.x.y.z/prefix}, plus 255.255.255.255. */
    static List<InetAddress> targets(byte[] wlan, int prefix) {
        List<InetAddress> out = new ArrayList<>();
        try {
            out.add(InetAddress.getByName("255.255.255.255"));
            if (wlan != null && wlan.length == 4) {
                if (prefix < 24) {
                    // Builds the network mask from the prefix; a prefix of 0 or less gives mask 0,
                    // so every bit counts as host. For example, /22 gives 0xfffffc00.
                    int mask = prefix <= 0 ? 0 : (int) (0xffffffffL << (32 - prefix));
                    int ip = (wlan[0] & 255) << 24 | (wlan[1] & 255) << 16 | (wlan[2] & 255) << 8;
                    int b = ip | ((wlan[3] & 255) & ~mask) | ~mask;
                    out.add(InetAddress.getByAddress(new byte[]{(byte) (b >>> 24), (byte) (b >>> 16), (byte) (b >>> 8), (byte) b}));
                } else { // the /24 broadcast, then every host of the /24 (skip our own host)
                    out.add(InetAddress.getByAddress(new byte[]{wlan[0], wlan[1], wlan[2], (byte) 255}));
                    // For /24 and narrower, it also knocks on each of hosts 1..254 by unicast,
                    // which is 253 targets. Any prefix of 24 or more is treated as a /24.
                    for (int h = 1; h < 255; h++) if (h != (wlan[3] & 255)) out.add(InetAddress.getByAddress(new byte[]{wlan[0], wlan[1], wlan[2], (byte) h}));
                }
            }
        } catch (IOException ignored) {}
        return out;
    }

    static final String KEY_NOC = "key:noc";
    static final String SKY = "sky:";

    /**
     * One {@code sky:<temp>|<text>} line from a weather snapshot, or null when there is none, it is
     * the sample, or it has no numeric temperature. The text is cut to 24 characters.
     */
    static String skyLine(Map<String, Object> weather) {
        if (weather == null || "sample".equals(weather.get("source"))) return null;
        Object nowO = weather.get("now");
        if (!(nowO instanceof Map)) return null;
        Map now = (Map) nowO;
        Object temp = now.get("temp"), cond = now.get("text");
        if (!(temp instanceof Number)) return null;
        // '|' separates temperature from text, so a '|' inside the text would be read as a
        // separator.
        String term = cond instanceof String ? ((String) cond).replace('|', ' ').trim() : "";
        if (term.length() > 24) term = term.substring(0, 24);
        // intValue truncates toward zero: 21.7 gives "sky:21", and -3.9 gives "sky:-3".
        return SKY + ((Number) temp).intValue() + "|" + term;
    }

    /** The snapshot lines the phone hands the watch: the Nocturn key, and the sky line when there is one. */
    static List<String> faceLines(boolean nocturnKey, Map<String, Object> weather) {
        List<String> lines = new ArrayList<>();
        if (nocturnKey) lines.add(KEY_NOC);
        String sky = skyLine(weather);
        if (sky != null) lines.add(sky);
        return lines;
    }

    static boolean nocKey(List<String> lines) {
        if (lines == null) return false;
        for (String l : lines) if (KEY_NOC.equals(l)) return true;
        return false;
    }

    /** {@code [temp, text]} from the first valid sky line, or null when absent/invalid. */
    static String[] sky(List<String> lines) {
        if (lines == null) return null;
        for (String l : lines) {
            if (l == null || !l.startsWith(SKY)) continue;
            String[] p = l.substring(SKY.length()).split("\\|", 2);
            // Splits at the first '|' only. A temperature outside -999..999 fails the check, and
            // the next sky line is tried.
            if (p.length == 2 && p[0].matches("-?\\d{1,3}")) return p;
        }
        return null;
    }

    private static final String MAGIC = "triolume?";

    /** A phone counts only if its hello names the triolume door and kind phone; a foreign beacon is ignored. */
    static Phone hello(String json, String fromIp) {
        Object o;
        try { o = Json.parse(json); } catch (RuntimeException e) { return null; }
        // Both markers must match exactly, so a reply from another service on the same port yields
        // null.
        if (!(o instanceof Map) || !"door".equals(((Map) o).get("triolume")) || !"phone".equals(((Map) o).get("kind"))) return null;
        Map h = (Map) o;
        Phone p = new Phone();
        p.id = h.get("id") instanceof String ? (String) h.get("id") : null;
        p.name = h.get("name") instanceof String ? (String) h.get("name") : "the phone";
        // Lowercased so it compares equal to Pin's lowercased fingerprint.
        p.fp = h.get("fp") instanceof String ? ((String) h.get("fp")).toLowerCase(java.util.Locale.US) : null;
        // With no port in the hello, it falls back to 8448.
        p.port = h.get("port") instanceof Number ? ((Number) h.get("port")).intValue() : 8448;
        // The address comes from the packet source, not from the JSON.
        p.ip = fromIp;
        // Without an id, duplicates can't be told apart. A fingerprint that is not exactly 64
        // characters never matches the pin.
        if (p.id == null || p.fp == null || p.fp.length() != 64) return null;
        return p;
    }

    /**
     * Sends the knock to each target and collects the phones that answer, for up to
     * {@code windowMs}; once one has answered, waits at most 400 ms more.
     */
    static List<Phone> knock(List<InetAddress> targets, int knockPort, int windowMs) throws IOException {
        List<Phone> seen = new ArrayList<>();
        try (DatagramSocket s = new DatagramSocket()) {
            s.setBroadcast(true);
            // Each receive waits at most 250 ms, so the deadline is rechecked even when nothing
            // arrives.
            s.setSoTimeout(250);
            byte[] msg = MAGIC.getBytes(StandardCharsets.US_ASCII);
            for (InetAddress t : targets) {
                // A target that can't be sent to is skipped; the others still get the knock.
                try { s.send(new DatagramPacket(msg, msg.length, t, knockPort)); } catch (IOException ignored) {}
            }
            long until = System.currentTimeMillis() + windowMs;
            // A reply over 1024 bytes is cut short, fails to parse, and is ignored.
            byte[] buf = new byte[1024];
            while (System.currentTimeMillis() < until) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try { s.receive(in); } catch (SocketTimeoutException nope) { continue; }
                Phone p = hello(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8), in.getAddress().getHostAddress());
                if (p == null) continue;
                // The first hello for an id wins; later ones from the same phone are dropped.
                boolean dup = false; for (Phone q : seen) if (q.id.equals(p.id)) dup = true; if (!dup) seen.add(p);
                // This only ever shortens the window: after an answer, it waits at most 400 ms
                // more, and never past windowMs.
                if (!seen.isEmpty() && System.currentTimeMillis() + 400 < until) until = System.currentTimeMillis() + 400;
            }
        }
        return seen;
    }

    // ---- the phone link, fp-pinned -------------------------------------------

    /** Trust one server whose leaf SHA-256 equals {@code fp}; trust nothing else. */
    static final class Pin implements X509TrustManager {
        private final String fp;
        /**
         * A null fingerprint becomes empty, and checkServerTrusted then rejects every server.
         */
        Pin(String fp) { this.fp = fp == null ? "" : fp.toLowerCase(java.util.Locale.US); }
        @Override public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException { throw new CertificateException("no clients"); }
        @Override public void checkServerTrusted(X509Certificate[] chain, String a) throws CertificateException {
            // Only the leaf certificate is checked; the rest of the chain and its issuers play no
            // part.
            if (chain == null || chain.length == 0 || fp.isEmpty() || !fp.equals(Door.sha256(chain[0].getEncoded())))
                throw new CertificateException("not the phone that was paired");
        }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }

    static final class Answer {
        boolean ok; String say; List<String> lines = new ArrayList<>(); String token;
    }

    /** Thrown when the phone refuses the call (401 or 429). */
    static final class Refused extends IOException {
        final int code;
        Refused(int code, String msg) { super(msg); this.code = code; }
    }

    /** Pair: trade the code for a session token (long read timeout while the phone confirms). */
    static Answer pair(Phone p, String deviceName) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("device", deviceName);
        body.put("code", code(p.fp));
        // Sends no bearer token. The 75 s read timeout covers the phone waiting for its user to
        // confirm.
        return answer(call(p.ip, p.port, p.fp, null, "POST", "/app/session", io.torrafen.arc.alpha2.Json.write(body), 75000));
    }

    /** Send one line to say, with the bearer token. */
    static Answer say(Phone p, String token, String prompt) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("verb", "say");
        body.put("arg", prompt);
        return answer(call(p.ip, p.port, p.fp, token, "POST", "/app/do", io.torrafen.arc.alpha2.Json.write(body), 20000));
    }

    /** Poll the phone's io verb; needs the bearer token. */
    static Answer io(Phone p, String token) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("verb", "io");
        return answer(call(p.ip, p.port, p.fp, token, "POST", "/app/do", io.torrafen.arc.alpha2.Json.write(body), 8000));
    }

    /**
     * Re-check the paired phone: a fresh GET /app/hello pinned to the stored fp. The pinned TLS
     * fails if the server's cert changed, so "same fp, still answers" means it is still that phone.
     */
    static boolean still(Phone p) {
        try {
            byte[] hello = call(p.ip, p.port, p.fp, null, "GET", "/app/hello", null, 2500);
            Phone now = hello(new String(hello, StandardCharsets.UTF_8), p.ip);
            // The pinned call already fails on a different certificate. This also requires the
            // hello itself to name the same fingerprint.
            return now != null && now.fp.equals(p.fp);
        } catch (IOException e) {
            return false;
        }
    }

    private static Answer answer(byte[] reply) {
        Answer a = new Answer();
        Object o = null;
        try { o = io.torrafen.arc.alpha2.Json.parse(new String(reply, StandardCharsets.UTF_8)); } catch (RuntimeException e) {}
        // An empty or non-JSON reply becomes ok=false with a readable message, never an exception.
        if (!(o instanceof Map)) { a.say = "The phone gave an answer the watch can't read."; return a; }
        Map m = (Map) o;
        a.ok = Boolean.TRUE.equals(m.get("ok"));
        a.say = m.get("say") instanceof String ? (String) m.get("say") : null;
        a.token = m.get("token") instanceof String ? (String) m.get("token") : null;
        // Entries that are not strings are dropped; a missing "lines" leaves the list empty.
        if (m.get("lines") instanceof List) for (Object l : (List) m.get("lines")) if (l instanceof String) a.lines.add((String) l);
        return a;
    }

    /** The pair code for a fingerprint, as {@link Door} derives it. */
    static String code(String fp) { return Door.code(fp); }

    /** One HTTPS call pinned to {@code fp}; returns the body, read up to about 64 KiB. */
    static byte[] call(String ip, int port, String fp, String token, String method, String path, String body, int timeout) throws IOException {
        // IPv6 literals need brackets in a URL, or the port colon would be ambiguous.
        URL url = new URL("https://" + (ip.contains(":") ? "[" + ip + "]" : ip) + ":" + port + path);
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // The context is built per call, so each call trusts only its own fp.
            ctx.init(null, new TrustManager[]{new Pin(fp)}, null);
            c.setSSLSocketFactory(ctx.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Every hostname passes because the peer is reached by bare IP, which a certificate
        // wouldn't name.
        c.setHostnameVerifier((host, s) -> true); // the pin is the identity
        // Connect waits at most 3 s even when the read timeout is long, as in pair's 75 s.
        c.setConnectTimeout(Math.min(timeout, 3000));
        c.setReadTimeout(timeout);
        c.setRequestMethod(method);
        c.setUseCaches(false);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = c.getOutputStream()) { out.write(payload); }
        }
        int code = c.getResponseCode(); // throws SSLException on a wrong fingerprint — the pin
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buf = new byte[8192];
                // The size is checked before each write, so the body can reach 64 KiB plus up to
                // 8191 bytes.
                for (int n; (n = in.read(buf)) > 0 && out.size() < (64 << 10); ) out.write(buf, 0, n);
            } finally { in.close(); }
        }
        c.disconnect();
        // 401 and 429 throw even when the body had content, so callers can tell by Refused.code.
        if (code == 401) throw new Refused(401, "The phone doesn't know this watch any more. Pair again.");
        if (code == 429) throw new Refused(429, "Too many tries; wait a minute.");
        // Any other error that carries a body is returned, and answer() reads its "say" text.
        if (code >= 400 && out.size() == 0) throw new IOException("HTTP " + code);
        return out.toByteArray();
    }
}
