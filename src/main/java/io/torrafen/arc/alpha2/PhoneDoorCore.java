/*
 * Runs a small HTTPS endpoint and a UDP responder for the phone side of the Door. run accepts TLS
 * connections and hands each one to serve on a three-thread pool. serve reads one HTTP request by
 * hand, route sends it to hello, pairing (session), wake or the token-gated me and do paths, and
 * reply writes one JSON response before the socket closes. knocks answers UDP probes with the same
 * hello JSON. Both loops share the volatile open flag, and close, which run also calls on exit,
 * stops both loops and the pool.
 */
package io.torrafen.arc.alpha2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * The phone's half of the Door, with no Android in it.
 *
 * Small by design: greet in plain JSON, answer a pairing from a watch, expose the say
 * verb and the IO for a watch that holds a token the phone minted, and take wakes.
 *
 * The {@link Host} interface is what the caller has to supply: which tokens are known,
 * remembering new ones, saying, reading the IO, the pairing prompt and wakes.
 */
final class PhoneDoorCore {

    interface Host {
        /**
         * Called with hash of the bearer token on each me or do request; a false here gives 401.
         */
        boolean known(String tokenHash);

        /**
         * Called once per approved pairing, with the new token's hash and the device name
         * (trimmed, at most 60 characters, or "a watch").
         */
        void remember(String tokenHash, String device);

        /**
         * Gets the trimmed text, cut to SAY_MAX characters; a null or empty return, or a thrown
         * RuntimeException, makes the reply "The phone heard it.".
         */
        String say(String raw);

        /**
         * The first line becomes the reply's say text; null, empty or a thrown RuntimeException
         * all send an empty lines list.
         */
        List<String> io();

        /** Show the pairing code on the phone and wait for the person's yes. */
        boolean ask(String device, String code);

        /** Whether this token hash may send wakes. */
        default boolean wakeKnown(String tokenHash) {
            // With this default every wake gets 401, so a host must override it to take wakes.
            return false;
        }

        /** Show a watch's wake on the phone; null means it was shown. */
        default String wake(Map<String, Object> body) {
            // Any non-null string goes back as an error body, still with status 200.
            return "This phone doesn't take wakes.";
        }
    }

    static final int PORT = 8448;
    /** The verb that reads the IO. */
    static final String IO = "io";
    static final String SAY = "say";
    /**
     * Longer text is cut, so 450 trimmed characters become the first 300.
     */
    static final int SAY_MAX = 300;
    /** The plain-UDP knock port. */
    static final int KNOCK = 47475;

    /**
     * Sent in hello and fed to Door.code, so the pairing code a watch must send follows from it.
     */
    final String fp;
    final String id;
    final String name;
    private final Host host;
    private final SSLContext tls;

    /**
     * Pairing is limited twice, by caller IP and by lowercased device name, so a new address or a
     * new name alone does not reset a limit.
     */
    private final Limits pairAddr = Limits.pairing();
    private final Limits pairDevice = Limits.pairing();
    private final Limits verbs = Limits.verbs();
    /**
     * Unlike verbs, this is keyed by one constant, so all wake senders share one budget.
     */
    private final Limits wakes = Limits.verbs();
    /**
     * Three connections run at once; further accepted sockets wait in the pool's queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);

    private volatile ServerSocket server;
    private volatile DatagramSocket udp;
    private volatile boolean open = true;
    /**
     * Stays -1 until run binds; until then hello reports the configured port instead.
     */
    private volatile int bound = -1;
    /**
     * True while host.ask is waiting, so only one pairing prompt shows at a time.
     */
    private volatile boolean asking;

    PhoneDoorCore(SSLContext tls, String fp, String id, String name, int port, Host host) {
        this.tls = tls;
        this.fp = fp;
        this.id = id;
        this.name = name;
        this.port = port;
        this.host = host;
    }

    final int port;

    int boundPort() {
        return bound;
    }

    boolean isOpen() {
        return open;
    }

    /** Listen until {@link #close()}. Connections handle on a small pool, not the caller's. */
    void run() {
        try {
            SSLServerSocket s = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
            s.setReuseAddress(true);
            // If port is 0 the system picks one, which is why bound reads the real port back.
            s.bind(new InetSocketAddress(port), 8);
            server = s;
            bound = s.getLocalPort();
            while (open) {
                Socket sock;
                try {
                    sock = s.accept();
                } catch (IOException e) {
                    // close shuts the server, making accept throw; open is then false and the loop
                    // ends, while other accept errors are skipped.
                    if (!open) break;
                    continue;
                }
                pool.execute(() -> serve(sock));
            }
        } catch (IOException e) {
            // Not bound; nothing to do here.
        } finally {
            // Runs even when binding fails, so a failed run leaves the whole core closed, knocks
            // included.
            close();
        }
    }

    /** Answers UDP knocks that start with "triolume?" with the hello. */
    void knocks(int knockPort) {
        try (DatagramSocket u = new DatagramSocket(null)) {
            udp = u;
            u.setReuseAddress(true);
            u.bind(new InetSocketAddress(knockPort));
            // The one-second timeout lets the loop notice open turning false; close also closes
            // this socket, and that exception leaves through the outer catch.
            u.setSoTimeout(1000);
            // Longer datagrams are cut to 512 bytes, which is enough to check the prefix.
            byte[] buf = new byte[512];
            while (open) {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                try {
                    u.receive(dp);
                } catch (SocketTimeoutException t) {
                    continue;
                }
                String msg = new String(dp.getData(), 0, dp.getLength(), StandardCharsets.US_ASCII);
                if (!msg.startsWith("triolume?")) continue;
                byte[] r = hello().getBytes(StandardCharsets.UTF_8);
                try {
                    u.send(new DatagramPacket(r, r.length, dp.getSocketAddress()));
                } catch (IOException ignored) {
                    // One missed door.
                }
            }
        } catch (IOException e) {
            // Not bound.
        }
    }

    void close() {
        // Cleared first so run and knocks treat the exceptions from the closes below as shutdown.
        open = false;
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            // Already.
        }
        DatagramSocket u = udp;
        if (u != null) u.close();
        // Interrupts running serve calls; the core cannot be reopened, since open is never set
        // back to true.
        pool.shutdownNow();
    }

    String hello() {
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("triolume", "door");
        h.put("id", id);
        h.put("name", name);
        h.put("glyph", "\uD83D\uDCF1");
        h.put("kind", "phone");
        h.put("port", (long) (bound > 0 ? bound : port));
        h.put("fp", fp);
        return Json.write(h);
    }

    private void serve(Socket sock) {
        try (Socket s = sock) {
            // A client that stalls for 10 seconds on any read loses its connection with no reply.
            s.setSoTimeout(10_000);
            InputStream in = s.getInputStream();
            String head = readHead(in);
            // A missing or oversized head closes the socket with no reply.
            if (head == null) return;
            String[] lines = head.split("\r\n");
            // "POST /app/do HTTP/1.1" gives method POST and path /app/do; anything after is
            // ignored.
            String[] req = lines[0].split(" ");
            if (req.length < 2) return;
            int length = 0;
            String auth = null;
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c <= 0) continue;
                String k = lines[i].substring(0, c).trim().toLowerCase(Locale.US);
                String v = lines[i].substring(c + 1).trim();
                if (k.equals("content-length")) {
                    // A non-numeric length becomes -1 so the check below rejects it with 413.
                    try { length = Integer.parseInt(v); } catch (NumberFormatException bad) { length = -1; }
                }
                if (k.equals("authorization")) auth = v;
            }
            // Bodies are capped at 8192 bytes; with no Content-Length the body is empty.
            if (length < 0 || length > 8192) {
                reply(s, 413, err("Too long."));
                return;
            }
            byte[] body = new byte[length];
            int read = 0;
            // Loops because read may return fewer bytes than asked; an early end of stream drops
            // the request unanswered.
            while (read < length) {
                int n = in.read(body, read, length - read);
                if (n < 0) return;
                read += n;
            }
            String ip = s.getInetAddress() == null ? "" : s.getInetAddress().getHostAddress();
            Object[] out = route(req[0], req[1], auth, ip, new String(body, StandardCharsets.UTF_8));
            reply(s, (int) out[0], (String) out[1]);
        } catch (IOException | RuntimeException e) {
            // One bad connection is not the Door.
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int match = 0;
        // Gives up after 8192 bytes without a blank line.
        while (b.size() < 8192) {
            int c = in.read();
            if (c < 0) return null;
            b.write(c);
            // The shift pushes out the oldest byte, so match always holds just the last four read,
            // e.g. 'x', CR, LF, CR give 0x780D0A0D.
            match = (match << 8) | (c & 0xFF);
            // The last four bytes were CR LF CR LF: the end of the head.
            if (match == 0x0D0A0D0A) return new String(b.toByteArray(), StandardCharsets.ISO_8859_1).trim();
        }
        return null;
    }

    private static void reply(Socket s, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // Codes without their own phrase, such as 400, are labelled Bad Request.
        String head = "HTTP/1.1 " + code + " "
            + (code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 404 ? "Not Found"
                : code == 429 ? "Too Many Requests" : code == 413 ? "Payload Too Large" : "Bad Request")
            + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length
            + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
        OutputStream out = s.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static String err(String say) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", false);
        m.put("say", say);
        return Json.write(m);
    }

    private static String ok(String say) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", true);
        m.put("say", say);
        return Json.write(m);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(String b) {
        try {
            // A blank body counts as an empty object, so a body-less pairing still parses; a
            // non-object or unparsable body gives null.
            Object v = Json.parse(b == null || b.trim().isEmpty() ? "{}" : b);
            return v instanceof Map ? (Map<String, Object>) v : null;
        } catch (RuntimeException bad) {
            return null;
        }
    }

    private static String str(Map<String, Object> b, String k) {
        Object v = b == null ? null : b.get(k);
        // Values that are not strings, such as numbers, read as null.
        return v instanceof String ? (String) v : null;
    }

    /** Route one request to {status, json}. */
    Object[] route(String method, String path, String auth, String ip, String body) {
        // The query is dropped, so /app/me?x=1 routes as /app/me.
        if (path.contains("?")) path = path.substring(0, path.indexOf('?'));
        if ("GET".equals(method) && "/app/hello".equals(path)) {
            return new Object[]{200, hello()};
        }
        if ("POST".equals(method) && "/app/session".equals(path)) {
            return session(ip, body);
        }
        if ("POST".equals(method) && "/app/wake".equals(path)) {
            return wake(auth, body);
        }
        if (!"/app/me".equals(path) && !"/app/do".equals(path)) {
            return new Object[]{404, err("Not here.")};
        }

        // "Bearer abc " yields token abc; any other scheme, or none, leaves it null.
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        if (token == null || token.isEmpty() || !host.known(hash(token))) {
            return new Object[]{401, err("This phone doesn't know this watch any more; pair again.")};
        }
        String tokenHash = hash(token);

        if ("GET".equals(method) && "/app/me".equals(path)) {
            return new Object[]{200, me()};
        }
        if (!"POST".equals(method)) return new Object[]{404, err("Not here.")};

        // Keyed by token hash, so each paired watch has its own budget; GET /app/me is not
        // counted.
        if (!verbs.ok(tokenHash, System.currentTimeMillis())) {
            return new Object[]{429, err("Too many; wait a minute.")};
        }
        Map<String, Object> b = body(body);
        if (b == null) return new Object[]{400, err("That isn't a verb.")};
        String verb = str(b, "verb");
        if (SAY.equals(verb)) {
            String arg = str(b, "arg");
            if (arg == null || arg.trim().isEmpty()) return new Object[]{400, err("Say something first.")};
            String said = arg.trim();
            if (said.length() > SAY_MAX) said = said.substring(0, SAY_MAX);
            String heard;
            try {
                heard = host.say(said);
            } catch (RuntimeException novoice) {
                heard = null;
            }
            return new Object[]{200, ok(heard == null || heard.isEmpty()
                ? "The phone heard it." : heard)};
        }
        if (IO.equals(verb)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ok", true);
            List<String> lines;
            try {
                lines = host.io();
            } catch (RuntimeException bad) {
                lines = new java.util.ArrayList<>();
            }
            m.put("lines", lines == null ? new java.util.ArrayList<String>() : lines);
            m.put("say", lines == null || lines.isEmpty()
                ? "No senses read yet." : lines.get(0));
            return new Object[]{200, Json.write(m)};
        }
        return new Object[]{400, err("The phone doesn't do that for a watch.")};
    }

    private Object[] wake(String auth, String body) {
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        // Checks wakeKnown, not known, so wake senders are accepted independently of paired
        // watches.
        if (token == null || token.isEmpty() || !host.wakeKnown(hash(token))) {
            return new Object[]{401, err("Not this phone's ARC.")};
        }
        if (!wakes.ok("wake", System.currentTimeMillis())) {
            return new Object[]{429, err("Too many; wait a minute.")};
        }
        Map<String, Object> b = body(body);
        // The body must also give a non-null WakeRules.words before the host sees it.
        if (b == null || WakeRules.words(b) == null) {
            return new Object[]{400, err("That isn't a wake.")};
        }
        String result;
        try {
            result = host.wake(b);
        } catch (RuntimeException no) {
            result = "The phone couldn't show it.";
        }
        return new Object[]{200, result == null ? ok("Woken.") : err(result)};
    }

    private Object[] session(String ip, String body) {
        Map<String, Object> b = body(body);
        if (b == null) return new Object[]{400, err("That isn't a pairing.")};
        String device = str(b, "device");
        device = device == null || device.trim().isEmpty() ? "a watch" : device.trim();
        if (device.length() > 60) device = device.substring(0, 60);

        long now = System.currentTimeMillis();
        // Both limits are checked before the code, so wrong-code guesses count too; if the IP
        // limit refuses, the device limit is not consulted.
        if (!pairAddr.ok(ip, now) || !pairDevice.ok(device.toLowerCase(Locale.US), now)) {
            return new Object[]{429, err("Too many tries; wait 15 minutes.")};
        }

        // The expected code is derived from fp on each request; a missing code field is null and
        // fails the equals check.
        String code = Door.code(fp);
        String asked = str(b, "code");
        // A mismatch answers with status 200 and ok false, not an HTTP error.
        if (!code.equals(asked)) {
            return new Object[]{200, err("The code doesn't match this phone.")};
        }
        // The check and the set happen together under the lock so two watches cannot both pass.
        synchronized (this) {
            if (asking) return new Object[]{200, err("The phone is asking another watch. Try again in a minute.")};

            asking = true;
        }
        try {
            boolean allowed;
            try {
                allowed = host.ask(device, code);
            } catch (RuntimeException bad) {
                allowed = false;
            }
            // A refused or failed prompt still clears asking in the finally.
            if (!allowed) return new Object[]{200, err("The phone didn't say yes.")};

            // 32 random bytes become 64 lowercase hex characters.
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            StringBuilder token = new StringBuilder();
            for (byte x : raw) token.append(String.format(Locale.US, "%02x", x));
            String t = token.toString();
            // The host gets only the hash; the plain token reaches the watch in this reply alone.
            host.remember(hash(t), device);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ok", true);
            m.put("token", t);
            m.put("name", name);
            return new Object[]{200, Json.write(m)};
        } finally {
            asking = false;
        }
    }

    /**
     * Lists the two verbs a paired watch may send through /app/do.
     */
    private String me() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("glyph", "\uD83D\uDCF1");
        m.put("kind", "phone");
        java.util.List<Object> verbs = new java.util.ArrayList<>();
        Map<String, Object> say = new LinkedHashMap<>();
        say.put("id", SAY);
        say.put("label", "Say it");
        verbs.add(say);
        Map<String, Object> io = new LinkedHashMap<>();
        io.put("id", IO);
        io.put("label", "The IO");
        verbs.add(io);
        m.put("verbs", verbs);
        return Json.write(m);
    }

    /**
     * Hashes the UTF-8 bytes; every lookup and remember goes through this, so stored and presented
     * tokens compare as equal strings.
     */
    static String hash(String token) {
        return Door.sha256(token.getBytes(StandardCharsets.UTF_8));
    }
}
