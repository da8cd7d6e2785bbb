package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.List;

/**
 * Star catalog rows under a {@code "stars"} key, each {@code [ra, dec, mag, bv]}
 * with an optional quoted name.
 */
final class Stars {

    /** One star: RA in degrees, dec in degrees, magnitude, B−V colour index. */
    static final class Star {
        final double ra, dec, mag, bv;
        final String name; // null unless this is one of the catalog's named stars
        Star(double ra, double dec, double mag, double bv, String name) {
            this.ra = ra; this.dec = dec; this.mag = mag; this.bv = bv; this.name = name;
        }
    }

    private Stars() {}

    /** Pull the star rows out of the file, tolerant of how they are wrapped. */
    static List<Star> parse(String json) {
        List<Star> out = new ArrayList<>();
        if (json == null) return out;
        // Only the first "stars" key and the first '[' after it are used.
        int key = json.indexOf("\"stars\"");
        if (key < 0) return out;
        int open = json.indexOf('[', key);
        if (open < 0) return out;
        int i = open + 1;
        int n = json.length();
        while (i < n) {
            char c = json.charAt(i);
            // A ']' outside a row ends parsing. Any other character that isn't '[' is skipped.
            if (c == ']') break;            // closes the stars array
            if (c != '[') { i++; continue; } // skip the whitespace between rows
            int j = i + 1;
            // scan to this row's own ']', skipping any inside the quoted name
            boolean quote = false;
            while (j < n) {
                char r = json.charAt(j);
                if (r == '"') quote = !quote;
                else if (r == ']' && !quote) break;
                j++;
            }
            // An unclosed last row runs to the end of the text.
            Star s = row(json.substring(i + 1, Math.min(j, n)));
            if (s != null) out.add(s);
            i = j + 1;
        }
        return out;
    }

    /** Parse one row: comma-separated numbers, then, for a named star, a quoted name. */
    private static Star row(String body) {
        String name = null;
        // Only numbers before the first quote are read. The name runs to the next quote, or is
        // null when unclosed.
        int q = body.indexOf('"');
        if (q >= 0) {
            int end = body.indexOf('"', q + 1);
            if (end > q) name = body.substring(q + 1, end);
            body = body.substring(0, q);
        }
        String[] parts = body.split(",");
        double[] v = new double[4];
        int count = 0;
        for (String p : parts) {
            p = p.trim();
            if (p.isEmpty()) continue;
            if (count >= 4) break; // at most four numbers are read
            try {
                v[count++] = Double.parseDouble(p);
            } catch (NumberFormatException e) {
                // A single non-number drops the whole row.
                return null;
            }
        }
        // Fewer than three numbers drop the row, and a missing B−V becomes 0.
        if (count < 3) return null;
        return new Star(v[0], v[1], v[2], count > 3 ? v[3] : 0, name);
    }

    /** The brighter stars: magnitude at or below {@code limit} (lower = brighter). */
    static List<Star> brighter(List<Star> all, double limit) {
        List<Star> out = new ArrayList<>();
        for (Star s : all) if (s.mag <= limit) out.add(s);
        return out;
    }

    /**
     * Where a star is for a place and moment: {@code {altitude, azimuth}} in
     * degrees, azimuth clockwise from north.
     */
    static double[] altAz(double ra, double dec, double lat, double lon, long timeMillis) {
        double gmst = gmst(timeMillis);
        // Hour angle is local sidereal time minus RA, with east longitude positive.
        double h = Math.toRadians(gmst + lon - ra);
        double latR = Math.toRadians(lat);
        double decR = Math.toRadians(dec);
        // This form measures azimuth from south, and the +180 below turns it to north.
        double az = Math.atan2(Math.sin(h),
                Math.cos(h) * Math.sin(latR) - Math.tan(decR) * Math.cos(latR));
        // Clamped so rounding past ±1 can't make asin return NaN.
        double alt = Math.asin(Math.max(-1, Math.min(1, Math.sin(latR) * Math.sin(decR)
                + Math.cos(latR) * Math.cos(decR) * Math.cos(h))));
        // atan2 gives −180..180, so this lands in 0..360, and % maps 360 to 0.
        double azDeg = (Math.toDegrees(az) + 180.0) % 360.0;
        return new double[]{Math.toDegrees(alt),
                ((azDeg % 360.0) + 360.0) % 360.0};
    }

    static double[] altAz(Star s, double lat, double lon, long timeMillis) {
        return altAz(s.ra, s.dec, lat, lon, timeMillis);
    }

    /** How many stars are above the horizon. */
    static int above(List<Star> all, double lat, double lon, long timeMillis) {
        int n = 0;
        for (Star s : all) if (altAz(s, lat, lon, timeMillis)[0] > 0) n++;
        return n;
    }

    /** The named star called {@code name}, or null. */
    static Star named(List<Star> all, String name) {
        for (Star s : all) if (name.equalsIgnoreCase(s.name)) return s;
        return null;
    }

    /**
     * Screen position of a star in the sky: azimuth across, altitude up, over a
     * fixed field of view, centered toward {@code centerAz}. Null when the star
     * is below the horizon or off-frame.
     */
    static float[] project(double alt, double az, double centerAz,
                           double fovDeg, float w, float h) {
        if (alt < 0) return null;
        double daz = delta(az, centerAz);
        if (Math.abs(daz) > fovDeg / 2.0) return null;
        // Example: fov 60, w 1200, 15° right of center gives x 900.
        float x = (float) (w / 2.0 + daz / fovDeg * w);
        double zenith = Math.min(90.0, alt);
        // Altitude 0 is the bottom edge and 90 the top.
        float y = (float) (h - (zenith / 90.0) * h);
        return new float[]{x, y};
    }

    /** A larger dot for a brighter star. */
    static float radiusDp(double mag) {
        // Magnitude 5 or fainter gets 0.6 and magnitude 0 gets 2.6. Magnitude −0.5 or brighter
        // hits the 3.2 cap.
        return (float) Math.max(0.6, Math.min(3.2, 0.6 + (5.0 - mag) * 0.4));
    }

    /** How strongly stars show for a sun altitude: none above the horizon, fully by 12° below. */
    static float shows(double alt) {
        // Example: sun at −6° gives 0.5.
        return (float) Math.max(0, Math.min(1, -alt / 12.0));
    }

    /** Blue for a hot star, warm lamp for a cool one, from its BV colour index. */
    static int tint(double bv) {
        // B−V of −0.3 or less is fully blue and 1.7 or more fully warm, so 0.7 is halfway.
        double t = Math.max(0, Math.min(1, (bv + 0.3) / 2.0));
        int blue = 0xCFDDFF, warm = 0xFFD9A8;
        return Sky.mix(blue, warm, t);
    }

    /** Angular difference wrapped to [−180, 180]. */
    static double delta(double a, double b) {
        // Example: a 10, b 350 gives 20. Adding 540 keeps the % operand positive for differences
        // above −540.
        double d = (((a - b) % 360.0) + 540.0) % 360.0 - 180.0;
        // Maps −180 to 180, so the result lies in (−180, 180].
        return d == -180.0 ? 180.0 : d;
    }

    /** The faintest magnitude worth drawing at this zoom. Zoom is in, so more shows. */
    static double faintest(float dpPerCell) {
        // Example: 1 dp per cell shows stars down to magnitude 5.
        return 0.5 + dpPerCell * 4.5;
    }

    /** Greenwich mean sidereal time in degrees. */
    static double gmst(long timeMillis) {
        // Julian date from Unix milliseconds.
        double jd = timeMillis / 86400000.0 + 2440587.5;
        // Julian centuries from the reference epoch 2451545.0.
        double t = (jd - 2451545.0) / 36525.0;
        double g = 280.46061837 + 360.98564736629 * (jd - 2451545.0)
                + 0.000387933 * t * t - t * t * t / 38710000.0;
        // Java % keeps the sign, so this folds the angle into [0, 360).
        return ((g % 360.0) + 360.0) % 360.0;
    }
}
