package io.torrafen.arc.alpha2;

/**
 * The networks this phone treats as its own, without SSID or BSSID (those need location):
 * a network is its IPv4 network address, prefix and default gateway. Pure Java.
 */
final class KnownNets {
    private KnownNets() {}

    /**
     * "192.168.1.0/24>192.168.1.1" for 192.168.1.37/24 via 192.168.1.1. The host part is masked
     * off, so a new DHCP lease keeps the fingerprint. Null without a readable IPv4 address.
     */
    static String fingerprint(String ip, int prefix, String gateway) {
        long a = v4(ip);
        if (a < 0) return null;
        int p = Math.max(0, Math.min(32, prefix));
        long mask = p == 0 ? 0 : (0xFFFFFFFFL << (32 - p)) & 0xFFFFFFFFL;
        long g = v4(gateway);
        return dotted(a & mask) + "/" + p + ">" + (g < 0 ? "-" : dotted(g));
    }

    /** Whether fp is in the stored list; a missing fingerprint is never known. */
    static boolean known(String stored, String fp) {
        if (fp == null || stored == null || stored.isEmpty()) return false;
        for (String s : stored.split(",")) if (s.equals(fp)) return true;
        return false;
    }

    /** The stored list with fp added; adding one already there changes nothing. */
    static String add(String stored, String fp) {
        if (stored == null || stored.isEmpty()) return fp;
        return known(stored, fp) ? stored : stored + "," + fp;
    }

    /** A dotted IPv4 address as an unsigned 32-bit number, or -1. */
    private static long v4(String ip) {
        if (ip == null) return -1;
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) return -1;
        long out = 0;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}")) return -1;
            int b = Integer.parseInt(part);
            if (b > 255) return -1;
            out = (out << 8) | b;
        }
        return out;
    }

    private static String dotted(long a) {
        return (a >>> 24) + "." + ((a >>> 16) & 255) + "." + ((a >>> 8) & 255) + "." + (a & 255);
    }
}
