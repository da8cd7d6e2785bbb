/*
 * Talks HTTPS to a paired door and reads the fingerprint needed to pair one. get, post and bytes
 * all go through call, which builds a TLS context whose only trust manager is a Pin comparing the
 * server certificate's SHA-256 hex with the stored pin, adds an optional bearer token and JSON
 * body, and reads the whole answer into memory; json then parses it. probe runs before any pin
 * exists: it records the leaf certificate the server presents and reads /app/hello, so that
 * fingerprint can later be passed to the other calls as the pin. shortPrint and spaced format a
 * fingerprint for display.
 */
package io.torrafen.arc.alpha2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wire to a paired door: HTTPS calls pinned to the door's certificate
 * fingerprint, and the probe that reads that fingerprint for pairing.
 */
final class Door {
    /**
     * Threads are created on demand and idle ones reused; every call in this class blocks until
     * the door answers or a timeout fires.
     */
    static final ExecutorService BG = Executors.newCachedThreadPool();

    private Door() {
    }

    // =========================================================== room codes
    /** A room's six-digit code from the first 12 hex digits of its id. */
    static String code(String roomId) {
        // Ids shorter than 12 characters give the dashed placeholder; a non-hex prefix makes
        // parseLong throw NumberFormatException.
        if (roomId == null || roomId.length() < 12) return "------";
        // Twelve hex digits are at most 48 bits, so they fit in a long; the remainder keeps the
        // low six decimal digits, zero-padded, e.g. a prefix of 0000000f4240 is 1000000 and gives
        // "000000".
        return String.format(Locale.US, "%06d",
                Long.parseLong(roomId.substring(0, 12), 16) % 1_000_000L);
    }

    // ============================================================= the calls
    /** A JSON GET. */
    static JSONObject get(String host, int port, String pin, String token,
                          String path) throws IOException {
        // Reads may take up to 4 s; call caps the connect phase at 3 s.
        return json(call(host, port, pin, token, "GET", path, null, 4000));
    }

    /** A JSON POST; null means an empty body. */
    static JSONObject post(String host, int port, String pin, String token, String path,
                           JSONObject body, int timeoutMs) throws IOException {
        // A null body is sent as "{}", so a POST always carries a JSON content type and a
        // fixed-length body.
        return json(call(host, port, pin, token, "POST", path,
                body == null ? "{}" : body.toString(), timeoutMs));
    }

    /** Raw bytes. */
    static byte[] bytes(String host, int port, String pin, String token,
                        String path) throws IOException {
        // Returned unparsed, with a 20 s read timeout.
        return call(host, port, pin, token, "GET", path, null, 20_000);
    }

    private static JSONObject json(byte[] bytes) throws IOException {
        try {
            // An empty body from a successful status also fails to parse and surfaces as this
            // IOException.
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("not a door's answer");
        }
    }

    /** The one call: pinned TLS, an optional bearer token and JSON body; a
     *  401 or 429 becomes a {@link Refused} with a message for people. */
    private static byte[] call(String host, int port, String pin, String token,
                               String method, String path, String body,
                               int timeoutMs) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection)
                new URL("https://" + host + ":" + port + path).openConnection();
        try {
            // The Pin replaces the platform's default trust, so the server certificate is judged
            // only by its fingerprint.
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new Pin(pin)}, null);
            c.setSSLSocketFactory(ssl.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        c.setHostnameVerifier((h, s) -> true);  // the pinned certificate is the door's identity
        // Connect time is the smaller of the two, e.g. 4000 gives 3000 ms to connect and 4000 ms
        // to read.
        c.setConnectTimeout(Math.min(timeoutMs, 3000));
        c.setReadTimeout(timeoutMs);
        c.setRequestMethod(method);
        c.setUseCaches(false);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // Must be set before getOutputStream; it fixes the Content-Length so the body is
            // streamed without buffering.
            c.setFixedLengthStreamingMode(out.length);
            try (OutputStream wire = c.getOutputStream()) {
                wire.write(out);
            }
        }
        // Sends the request if it was not sent yet; a certificate the Pin rejects fails the
        // handshake here as an IOException.
        int status = c.getResponseCode();
        // Error statuses are read from the error stream so the door's error body is kept; either
        // stream may be null.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        if (in != null) try (in) {
            byte[] b = new byte[16384];
            for (int r; (r = in.read(b)) > 0; ) sink.write(b, 0, r);
        }
        c.disconnect();
        // 401 and 429 are checked before the generic rule, so they become Refused even when a body
        // came back.
        if (status == 401) throw new Refused("msp8 doesn't know this phone any more; pair again.");
        if (status == 429) throw new Refused("Too many tries; wait 15 minutes.");
        // Other error statuses that carry a body return it, and json parses it like any answer.
        if (status >= 400 && sink.size() == 0) throw new IOException("HTTP " + status);
        return sink.toByteArray();
    }

    // ====================================================== the pairing probe
    /** Asks a door for its certificate's sha256 and its /app/hello. Any
     *  certificate is accepted here; the caller shows and judges the
     *  fingerprint. Returns {sha256, helloBody}. */
    static String[] probe(String host, int port) throws IOException {
        // A one-slot array lets the anonymous trust manager store the fingerprint it sees during
        // the handshake.
        final String[] fp = {null};
        HttpsURLConnection c = (HttpsURLConnection)
                new URL("https://" + host + ":" + port + "/app/hello").openConnection();
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] ch,
                                                         String auth) throws CertificateException {
                    throw new CertificateException("no clients");
                }
                @Override public void checkServerTrusted(X509Certificate[] ch,
                                                         String auth) throws CertificateException {
                    if (ch == null || ch.length == 0) throw new CertificateException("no certificate");
                    // Only the leaf certificate is hashed; the rest of the chain is not examined
                    // and nothing is rejected.
                    fp[0] = sha256(ch[0].getEncoded());
                }
                @Override public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            c.setSSLSocketFactory(ssl.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        c.setHostnameVerifier((h, s) -> true);
        c.setConnectTimeout(4000);
        c.setReadTimeout(4000);
        String hello;
        try {
            // Asking for the status runs the handshake that fills fp[0].
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) try (in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                // The size test runs before each write, so reading stops near 64 KiB but the last
                // block can carry it up to 8191 bytes past.
                for (int r; (r = in.read(b)) > 0 && buf.size() < 65536; ) buf.write(b, 0, r);
                hello = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            } else hello = "";
        } finally {
            c.disconnect();
        }
        // Without a recorded fingerprint the answer is discarded and the probe fails.
        if (fp[0] == null) throw new IOException("no certificate");
        return new String[]{fp[0], hello};
    }

    /** The fingerprint shortened for people: the first and last 8 hex
     *  digits, in pairs. */
    static String shortPrint(String sha256hex) {
        // Inputs under 16 characters are returned whole, uppercased; null gives "".
        if (sha256hex == null || sha256hex.length() < 16)
            return sha256hex == null ? "" : sha256hex.toUpperCase(Locale.US);
        // Separators such as colons are stripped first; a 64-digit print gives four spaced pairs,
        // an ellipsis, then four more.
        String h = sha256hex.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        if (h.length() < 16) return h;
        return spaced(h.substring(0, 8)) + " \u2026 " + spaced(h.substring(h.length() - 8));
    }

    static String spaced(String hex) {
        String clean = hex.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        StringBuilder out = new StringBuilder();
        // An odd trailing digit is dropped, so "ABC" gives "AB".
        for (int i = 0; i + 1 < clean.length(); i += 2) {
            if (out.length() > 0) out.append(' ');
            out.append(clean, i, i + 2);
        }
        return out.toString();
    }

    /** Lowercase hex SHA-256, or "" when the digest is unavailable. */
    static String sha256(byte[] der) {
        try {
            StringBuilder out = new StringBuilder();
            // Formatter widens a negative byte by 256, so each byte gives exactly two digits and
            // the result has 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(der))
                out.append(String.format(Locale.US, "%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    // ======================================================= the pinned trust
    /** Accepts only the certificate whose sha256 is the pin; an empty pin
     *  accepts nothing. */
    private static final class Pin implements X509TrustManager {
        private final String fp;
        Pin(String pin) {
            // Lowercased to match sha256's output; a null pin becomes "", which checkServerTrusted
            // rejects.
            fp = pin == null ? "" : pin.toLowerCase(Locale.US);
        }
        @Override public void checkClientTrusted(X509Certificate[] ch, String a)
                throws CertificateException {
            // This manager is for server certificates only; any client check fails.
            throw new CertificateException("no clients");
        }
        @Override public void checkServerTrusted(X509Certificate[] ch, String a)
                throws CertificateException {
            // Matches the leaf's hash exactly, so a renewed or different certificate fails until
            // the phone is paired again.
            if (ch == null || ch.length == 0 || fp.isEmpty()
                    || !fp.equals(sha256(ch[0].getEncoded())))
                throw new CertificateException("not the door that was paired");
        }
        @Override public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /** The door answered but refused: unknown phone or too many tries. */
    static final class Refused extends IOException {
        Refused(String m) {
            super(m);
        }
    }
}
