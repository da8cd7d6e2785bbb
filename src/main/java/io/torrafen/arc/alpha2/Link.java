package io.torrafen.arc.alpha2;

/** The address and pairing-code logic, one copy. */
final class Link {
    static final int PORT = 8444;            // the door's default port
    static final int PUBLIC_PORT = 443;      // the default for URLs and public hosts
    static final String DEFAULT_SHIP = "ship.example";
    // The earlier ship host.
    static final String OLD_SHIP = "old-ship.example";

    private Link() {}

    /** A six-character pairing code, normalized to XXX-XXX; null if not valid. */
    static String norm(String s) {
        if (s == null) return null;
        StringBuilder b = new StringBuilder();
        // Spaces, dashes and other symbols are dropped before the length check. For example,
        // "abc-def" gives "ABC-DEF", and "abc-d1f" gives null.
        for (char c : s.toUpperCase(java.util.Locale.US).toCharArray()) {
            if (Character.isLetterOrDigit(c)) b.append(c);
        }
        String t = b.toString();
        if (t.length() != 6) return null;
        for (char c : t.toCharArray()) {
            if (ALPHABET.indexOf(c) < 0) return null;   // 0,1,I,O,L refused
        }
        return t.substring(0, 3) + "-" + t.substring(3);
    }

    /** What one read of a Link yields: a host and port, a code, or both. */
    static final class Read {
        String host;           // null = none was named
        /**
         * The port stays 8444 until a read sets it.
         */
        int port = PORT;
        boolean portGiven;     // a port was written out
        String code;           // normalized, or null
        boolean fromQr;        // read from an https:// or http:// URL
        boolean hasHost() { return host != null && !host.isEmpty(); }
        boolean hasCode() { return code != null; }
        String address() { return hasHost() ? Link.address(host, port) : ""; }
    }

    /**
     * Reads a URL (port from the URL, else 443; the code from its
     * {@code c} parameter), a bare pairing code (no dot or colon), or a
     * typed "host" / "host:port" / "[v6]:port".
     */
    static Read parse(String s) {
        Read r = new Read();
        if (s == null) return r;
        s = s.trim();
        if (s.isEmpty()) return r;
        String low = s.toLowerCase(java.util.Locale.US);
        if (low.startsWith("https://") || low.startsWith("http://")) {
            r.fromQr = true;
            String rest = s.substring(s.indexOf("://") + 3);
            int slash = rest.indexOf('/');
            int qm = rest.indexOf('?');
            if (qm >= 0 && (slash < 0 || qm < slash)) slash = qm;
            String hostport = slash < 0 ? rest : rest.substring(0, slash);
            String path = slash < 0 ? "" : rest.substring(slash);
            hostPort(hostport, r);
            // A URL without a port gets 443, even for a LAN host.
            if (!r.portGiven) r.port = PUBLIC_PORT;
            int q = path.indexOf('?');
            if (q >= 0) {
                for (String kv : path.substring(q + 1).split("&")) {
                    int eq = kv.indexOf('=');
                    // Only a key of exactly "c" counts, and a later c replaces an earlier one. An
                    // invalid value sets the code back to null.
                    if (eq > 0 && kv.substring(0, eq).equals("c"))
                        r.code = norm(kv.substring(eq + 1));
                }
            }
            return r;
        }
        // A bare code is not an address.
        String code = norm(s);
        // For example, "abc-def" is read as a code, while "abc.def" goes on to the host path.
        if (code != null && !s.contains(".") && !s.contains(":")) {
            r.code = code;
            return r;
        }
        // Trailing slashes are dropped. After that, a typed LAN host keeps 8444 and a typed public
        // host gets 443.
        hostPort(s.replaceAll("/+$", ""), r);
        typedPort(r);
        return r;
    }

    /** A typed public host without a port gets 443; a given port stands. */
    private static void typedPort(Read r) {
        if (!r.portGiven && r.hasHost() && !lanHost(r.host)) r.port = PUBLIC_PORT;
    }

    /** True unless the host looks like a public domain name: raw addresses,
     *  unqualified names and local suffixes count as in the house. */
    static boolean lanHost(String host) {
        if (host == null || host.isEmpty()) return true;
        host = host.toLowerCase(java.util.Locale.US).replaceAll("\\.$", "");
        if (host.indexOf(':') >= 0) return true;           // raw IPv6
        if (host.matches("[0-9.]+")) return true;          // raw IPv4
        if (host.indexOf('.') < 0) return true;            // unqualified name
        for (String s : new String[]{".local", ".lan", ".home", ".home.arpa",
            ".internal", ".localdomain"}) if (host.endsWith(s)) return true;
        return false;
    }

    /** URL authority: brackets an IPv6 literal; the port is left off at 443. */
    static String address(String host, int port) {
        // host must be non-null. For example, ("fe80::1", 8444) gives "[fe80::1]:8444", and
        // ("ship.example", 443) gives "ship.example".
        if (host.contains(":")) host = "[" + host + "]";
        return port == PUBLIC_PORT ? host : host + ":" + port;
    }

    /**
     * The ship's address, host and port: URLs go through {@link #parse};
     * "host", "host:port" and "[v6]:port" are read as typed.
     */
    static Read address(String s) {
        // Null or blank input gives a Read with no host and port 8444.
        s = s == null ? "" : s.trim();
        String low = s.toLowerCase(java.util.Locale.US);
        if (low.startsWith("https://") || low.startsWith("http://")) return parse(s);
        Read r = new Read();
        if (!s.isEmpty()) hostPort(s.replaceAll("/+$", ""), r);
        typedPort(r);
        return r;
    }

    private static void hostPort(String hostport, Read r) {
        // Anything up to the last @ is user information and is dropped.
        int at = hostport.lastIndexOf('@');
        if (at >= 0) hostport = hostport.substring(at + 1);
        if (hostport.startsWith("[")) {
            int end = hostport.indexOf(']');
            // Without a closing bracket, the host stays null.
            if (end > 0) {
                r.host = hostport.substring(1, end);
                port(hostport.substring(end + 1), r);
                return;
            }
        } else {
            int colon = hostport.indexOf(':');
            // Exactly one colon means host:port.
            if (colon >= 0 && hostport.indexOf(':', colon + 1) < 0) {
                r.host = hostport.substring(0, colon);
                port(hostport.substring(colon), r);
            } else {
                r.host = hostport;   // two or more colons: a raw IPv6 address
            }
            if (r.host != null) {
                r.host = r.host.trim();
                // Hostnames and address literals only.
                if (!r.host.matches("[A-Za-z0-9.\\-:]{1,253}")) r.host = null;
            }
        }
    }

    private static void port(String p, Read r) {
        // For example, ":8444" sets the port. ":0", ":70000" and ":x" leave the default with
        // portGiven false.
        if (!p.startsWith(":")) return;
        try {
            int n = Integer.parseInt(p.substring(1).trim());
            if (n > 0 && n < 65536) { r.port = n; r.portGiven = true; }
        } catch (NumberFormatException ignored) {}
    }

    /** Loopback and unspecified hosts. */
    static boolean localOnly(String host) {
        if (host == null) return false;
        host = host.toLowerCase(java.util.Locale.US);
        // The "127." prefix covers the whole loopback block.
        return host.equals("localhost") || host.startsWith("127.")
            || host.equals("::1") || host.equals("0.0.0.0");
    }

    /**
     * The door's answer: JSON that must say {"triolume":"door","alpha2":true},
     * with an optional port. {@code host} is supplied by the caller. Null
     * when the JSON does not say so or no host is given.
     */
    static Read shout(String json, String host) {
        Object o;
        // Malformed JSON gives null rather than throwing.
        try { o = Json.parse(json); } catch (RuntimeException e) { return null; }
        if (!(o instanceof java.util.Map)) return null;
        java.util.Map<?, ?> m = (java.util.Map<?, ?>) o;
        if (!"door".equals(m.get("triolume")) || !Boolean.TRUE.equals(m.get("alpha2")))
            return null;
        Read r = new Read();
        r.host = host;
        // A fractional port is truncated, and portGiven stays false.
        if (m.get("port") instanceof Number) r.port = ((Number) m.get("port")).intValue();
        return r.hasHost() ? r : null;
    }

    /** The code alphabet: no 0, 1, I, L or O. */
    static final String ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";
}
