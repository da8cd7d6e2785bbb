/*
 * Computes sun and moon positions on the device from latitude, longitude and epoch milliseconds,
 * and maps a sun altitude to a pair of sky colours. sun() and moon() are independent closed-form
 * calculations that return angles in degrees. colors() finds the altitude's bracket in the ALT
 * table and blends the matching ZEN and HOR entries through mix().
 */
package io.torrafen.arc.alpha2;

/**
 * The sky, computed on the phone: sun and moon positions for a place and
 * a time, and the zenith/horizon gradient for a sun altitude. Nothing is
 * fetched.
 *
 * The colours INTERPOLATE between the stops so the turn of the sun is a
 * slide, not steps.
 */
final class Sky {
    private static final double DEG = Math.PI / 180.0;

    /**
     * The altitudes are in ascending order, in degrees, and index-aligned with ZEN and HOR; all
     * three must keep the same length.
     */
    private static final double[] ALT = {-18, -12, -6, -2, 2, 8, 20, 45};
    private static final int[] ZEN = {0x03050C, 0x050A18, 0x0B1530, 0x1B2B55, 0x2F4F8A, 0x3D6FB8, 0x3477C9, 0x2C6EC4};
    private static final int[] HOR = {0x0A1222, 0x121E38, 0x2C3C66, 0xB8705A, 0xE8A070, 0xB9CDE6, 0xA9CBEF, 0x9CC4EE};

    private Sky() {}

    /** Sun position now: [altitude°, azimuth°]. */
    static double[] sun(double lat, double lng, long ms) {
        // n is a day count relative to a fixed astronomical epoch, and T is the same span
        // expressed in 36525-day centuries.
        double n = ms / 86400000.0 + 2440587.5 - 2451545.0, T = n / 36525.0;
        double g = 357.52911 + T * (35999.05029 - 0.0001537 * T);
        double l0 = (280.46646 + T * (36000.76983 + 0.0003032 * T)) % 360;
        double ec = 0.016708634 - T * (0.000042037 + 0.0000001267 * T);
        double eq = Math.sin(g * DEG) * (1.914602 - T * (0.004817 + 0.000014 * T))
                + Math.sin(2 * g * DEG) * (0.019993 - 0.000101 * T)
                + Math.sin(3 * g * DEG) * 0.000289;
        double lambda = l0 + eq - 0.00569 - 0.00478 * Math.sin((125.04 - 1934.136 * T) * DEG);
        double omega = 125.04 - 1934.136 * T;
        double meanOb = 23 + (26 + (21.448 - T * (46.815 + T * (0.00059 - T * 0.001813))) / 60) / 60;
        double oblt = meanOb + 0.00256 * Math.cos(omega * DEG);
        double decl = Math.asin(Math.sin(oblt * DEG) * Math.sin(lambda * DEG)) / DEG;
        double y = Math.pow(Math.tan(oblt / 2 * DEG), 2);
        double eotime = 4 * ((y * Math.sin(2 * l0 * DEG) - 2 * ec * Math.sin(g * DEG)
                + 4 * ec * y * Math.sin(g * DEG) * Math.cos(2 * l0 * DEG)
                - 0.5 * y * y * Math.sin(4 * l0 * DEG) - 1.25 * ec * ec * Math.sin(2 * g * DEG)) / DEG);
        // The UTC minutes of the day, corrected by the equation of time and by 4 minutes per
        // degree of longitude, give true solar time. This is wrapped to 0..1440 minutes and then
        // divided by 4 into degrees.
        double mins = ((ms % 86400000) + 86400000) % 86400000 / 60000.0 + eotime + 4 * lng;
        double tst = (((mins % 1440) + 1440) % 1440) / 4;
        // The hour angle is 0 at solar noon, negative before it and positive after.
        double ha = tst < 0 ? tst + 180 : tst - 180;
        // Clamping keeps rounding errors from pushing the acos argument outside [-1, 1], which
        // would yield NaN.
        double zenith = Math.acos(Math.max(-1, Math.min(1,
                Math.sin(lat * DEG) * Math.sin(decl * DEG)
                        + Math.cos(lat * DEG) * Math.cos(decl * DEG) * Math.cos(ha * DEG)))) / DEG;
        double az = Math.acos(Math.max(-1, Math.min(1,
                (Math.sin(lat * DEG) * Math.cos(zenith * DEG) - Math.sin(decl * DEG))
                        / (Math.cos(lat * DEG) * Math.sin(zenith * DEG))))) / DEG;
        // The sign of the hour angle picks which side of the meridian the acos azimuth is
        // reflected onto.
        return new double[]{90 - zenith, ha > 0 ? (az + 180) % 360 : (540 - az) % 360};
    }

    /** Moon now: [altitude°, azimuth°, lit fraction 0..1 (0 new, 1 full),
     *  sign of the illuminated side]. */
    static double[] moon(double lat, double lng, long ms) {
        double d = ms / 86400000.0 + 2440587.5 - 2451545.0;
        double lam = 218.316 + 13.176396 * d + 6.289 * Math.sin((134.963 + 13.064993 * d) * DEG);
        double bet = 5.128 * Math.sin((93.272 + 13.229350 * d) * DEG);
        // obliquity of the ecliptic, in radians
        double e = 0.40909994067971484, ra = Math.atan2(Math.sin(lam * DEG) * Math.cos(e) - Math.tan(bet * DEG) * Math.sin(e),
                Math.cos(lam * DEG));
        double dec = Math.asin(Math.sin(bet * DEG) * Math.cos(e)
                + Math.cos(bet * DEG) * Math.sin(e) * Math.sin(lam * DEG));
        // Sidereal angle in degrees, plus longitude, which is then turned into the moon's hour
        // angle h in radians.
        double lst = (280.16 + 360.9856235 * d) + lng;
        double h = lst * DEG - ra;
        double alt = Math.asin(Math.sin(lat * DEG) * Math.sin(dec)
                + Math.cos(lat * DEG) * Math.cos(dec) * Math.cos(h));
        double az = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(lat * DEG) - Math.tan(dec) * Math.cos(lat * DEG)) / DEG + 180;
        double mAnom = 357.5291 + 0.98560028 * d, cLon = 102.9372;
        double c = lam - mAnom - 1.9148 * Math.sin(mAnom * DEG) - 0.02 * Math.sin(2 * mAnom * DEG)
                - 0.0003 * Math.sin(3 * mAnom * DEG) - cLon;
        double ang = (c - 180) * DEG;
        // Here alt is in radians and is converted on return. The azimuth is wrapped into 0..360.
        // The lit fraction is 0 when ang is 0 and 0.5 when ang is 90°.
        return new double[]{alt / DEG, ((az % 360) + 360) % 360, (1 - Math.cos(ang)) / 2, Math.sin(ang) >= 0 ? 1 : -1};
    }

    /** Stops for an altitude, interpolated between the table's points. */
    static int[] colors(double altitude) {
        // For an altitude of 0 the loop stops at i = 3, between -2 and 2, giving t = 0.5. Below
        // -18 it stays at i = 0 with t clamped to 0. Above 45 it stops at i = 6 with t clamped to
        // 1.
        int i = 0;
        while (i < ALT.length - 2 && altitude > ALT[i + 1]) i++;
        double t = Math.max(0, Math.min(1, (altitude - ALT[i]) / (ALT[i + 1] - ALT[i])));
        return new int[]{mix(ZEN[i], ZEN[i + 1], t), mix(HOR[i], HOR[i + 1], t)};
    }

    /**
     * Blends each 8-bit channel linearly; for example, 0 and 200 at t = 0.25 gives 50. The result
     * holds only RGB, with the alpha byte zero.
     */
    static int mix(int a, int b, double t) {
        int r = (int) Math.round(((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int gr = (int) Math.round(((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = (int) Math.round((a & 255) * (1 - t) + (b & 255) * t);
        return (r << 16) | (gr << 8) | bl;
    }
}
