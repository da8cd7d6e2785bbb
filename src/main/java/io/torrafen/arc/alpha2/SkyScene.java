package io.torrafen.arc.alpha2;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Sky's pure logic with no Android dependency: the city table, sun
 * times, the per-person lit schedule, weather kinds and overlay tints,
 * pacing and repaint timing, scrubbing and lightning strikes.
 */
final class SkyScene {

    static final long REPAINT_MS = 60_000L;

    /** Upper bound, in minutes, of the per-person lit stagger. */
    static final int STAGGER_MIN = 75;

    /** Above this percentage the pace stays full rather than breathing. */
    static final int FULL_ABOVE_PCT = 50;

    /** Sky phases returned by {@link #phase}. */
    static final int NIGHT = 0;
    static final int TWILIGHT = 1;
    static final int DAY = 2;

    /** Hours of sun time a full-width scrub covers. */
    static final double WIDTH_HOURS = 12.0;

    /** Sun altitude, in degrees, at rise and set. */
    static final double RISE_ALT = -0.833;

    /** Mean synodic month, in days. */
    static final double MONTH_DAYS = 29.530588;

    static final String SCRUB_COMMAND = "io.torrafen.arc.alpha2.SCRUB";

    /** The weather overlay's kinds; {@link #CLEAR} draws no overlay. */
    static final String CLEAR = "clear", CLOUD = "cloud", SNOW = "snow", RAIN = "rain";
    static final String[] KINDS = {CLEAR, CLOUD, RAIN, SNOW};

    /** Known cities: name, latitude, longitude, time zone. The first is the default. */
    static final String[][] CITIES = {
            {"Des Moines", "41.5868", "-93.6250", "America/Chicago"},
            {"Ames", "42.0308", "-93.6319", "America/Chicago"},
            {"Algona", "43.0700", "-94.2330", "America/Chicago"},
            {"Cedar Rapids", "41.9779", "-91.6656", "America/Chicago"},
            {"Iowa City", "41.6611", "-91.5302", "America/Chicago"},
            {"Omaha", "41.2565", "-95.9345", "America/Chicago"},
            {"Minneapolis", "44.9778", "-93.2650", "America/Chicago"},
            {"Chicago", "41.8781", "-87.6298", "America/Chicago"},
            {"Pittsburgh", "40.4406", "-79.9959", "America/New_York"},
            {"Las Vegas", "36.1699", "-115.1398", "America/Los_Angeles"},
    };

    private SkyScene() {}

    // ---- cities / clock --------------------------------------------------

    /** The named city's latitude and longitude (the first city when unknown). */
    static double[] city(String name) {
        String[] row = cityRow(name);
        return new double[] {Double.parseDouble(row[1]), Double.parseDouble(row[2])};
    }

    /** The whole row, so the clock can carry the city's own zone. */
    static String[] cityRow(String name) {
        if (name != null) {
            for (String[] c : CITIES) {
                if (c[0].equalsIgnoreCase(name.trim())) {
                    return c;
                }
            }
        }
        return CITIES[0];
    }

    static TimeZone zone(String name) {
        return TimeZone.getTimeZone(cityRow(name)[3]);
    }

    /** Delay until the next minute repaint, at least a second; -1 when
     *  inactive or off-eye. */
    static long nextRepaint(long now, long lastPaint, boolean active, boolean offEye) {
        if (!active || offEye) {
            return -1;
        }
        // The next whole-minute boundary, e.g. now 90_000 gives 120_000. The lastPaint term keeps
        // repaints a full minute apart, and the result is never under 1000 ms.
        long boundary = now - now % REPAINT_MS + REPAINT_MS;
        return Math.max(1000, Math.max(boundary, lastPaint + REPAINT_MS) - now);
    }

    /** Epoch ms of {@code now}'s local midnight in {@code tz}'s zone. */
    static long midnight(long now, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz, Locale.US);
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Today's {rise, set} as epoch ms, or -1 for a crossing that doesn't
     *  happen today (polar). Ten-minute scan plus bisection. */
    static long[] sunTimes(double lat, double lon, long now, TimeZone tz) {
        long day = midnight(now, tz);
        long step = 600_000L;
        long rise = -1, set = -1;
        // Altitudes are shifted by RISE_ALT so that rise and set are zero crossings.
        double prev = Sky.sun(lat, lon, day)[0] - RISE_ALT;
        // 144 ten-minute samples through the next midnight; only a day's first rise and first set
        // are kept.
        for (long t = day + step; t <= day + 86_400_000L; t += step) {
            double alt = Sky.sun(lat, lon, t)[0] - RISE_ALT;
            if (prev < 0 && alt >= 0 && rise < 0) {
                rise = cross(lat, lon, t - step, t, true);
            }
            if (prev >= 0 && alt < 0 && set < 0) {
                set = cross(lat, lon, t - step, t, false);
            }
            prev = alt;
        }
        return new long[] {rise, set};
    }

    /** Bisect (to 1000 ms) the rising or setting crossing. */
    private static long cross(double lat, double lon, long lo, long hi, boolean rising) {
        // lo stays on the pre-crossing side and hi past it. Returning hi gives the first time
        // within 1 s that is past the crossing.
        while (hi - lo > 1000) {
            long mid = (lo + hi) / 2;
            boolean above = Sky.sun(lat, lon, mid)[0] - RISE_ALT >= 0;
            if (above == rising) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return hi;
    }

    // ---- schedule --------------------------------------------------------

    /** 64-bit mix to a draw in [0, bound); the stagger, the dark nights and
     *  the strikes all ride it. */
    static int hash(int a, long b, int bound) {
        // int a widens to long before the multiply. floorMod keeps the draw in [0, bound) even
        // when h is negative; bound must be positive.
        long h = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        return (int) Math.floorMod(h ^ (h >>> 29), bound);
    }

    /** One night in five a person stays dark. */
    static boolean dark(int person, long day) {
        // The +7919 shift keeps this draw independent of the same person's stagger draw.
        return hash(person + 7919, day, 5) == 0;
    }

    /** Whether a person's light is on now: never in daytime or on a dark
     *  night, else after sunset and before sunrise past a per-person stagger. */
    static boolean lit(int person, long now, long rise, long set, TimeZone tz) {
        // No rise or no set today (polar day or night) keeps everyone dark.
        if (rise < 0 || set < 0) {
            return false;
        }
        if (now >= rise && now < set) {
            return false;
        }
        // A day index that changes at local midnight. An evening and the pre-dawn hours after it
        // fall on different days, so each gets its own stagger and dark-night draw.
        long day = midnight(now, tz) / 86_400_000L;
        if (dark(person, day)) {
            return false;
        }
        // Stagger is 0..75 minutes inclusive.
        long stagger = hash(person, day, STAGGER_MIN + 1) * 60_000L;
        // Evenings switch on stagger minutes after sunset; mornings switch off stagger minutes
        // before sunrise.
        return now >= set ? now >= set + stagger : now < rise - stagger;
    }

    /** How many of the first {@code family} people are lit now. */
    static int litCount(int family, long now, long rise, long set, TimeZone tz) {
        int n = 0;
        for (int p = 0; p < family; p++) {
            if (lit(p, now, rise, set, tz)) {
                n++;
            }
        }
        return n;
    }

    /** Sky phase for a sun altitude: day from 5°, twilight above -6°, else night. */
    static int phase(double sunAlt) {
        if (sunAlt >= 5.0) {
            return DAY;
        }
        if (sunAlt > -6.0) {
            return TWILIGHT;
        }
        return NIGHT;
    }

    // ---- heading, ambient light, pace ceiling ----------------------------

    /** Compass heading in degrees, NaN until known. */
    private static volatile float heading = Float.NaN;

    /** Ambient light level 0..1, -1 until known. */
    private static volatile float ambient = -1f;

    /** The pace ceiling: every requested pace is clamped up to it. */
    private static volatile int maxPace = SkyScene.FULL;

    static void setHeading(float h) {
        // Java's % keeps the sign, hence the second wrap: -10 becomes 350.
        heading = Float.isNaN(h) ? Float.NaN : ((h % 360f) + 360f) % 360f;
        poke();
    }

    static void setAmbient(float a) {
        // Any negative value means unknown; values are capped at 1.
        ambient = a < 0 ? -1f : Math.min(1f, a);
        poke();
    }

    /** Whether the screen is out of the watcher's sight. */
    private static volatile boolean eyesOff;

    static void setEyesOff(boolean off) {
        eyesOff = off;
        poke();
    }

    /** Run whenever one of these values changes. */
    private static volatile Runnable listener;

    static void listen(Runnable task) {
        listener = task;
    }

    private static void poke() {
        // A single read of the volatile, so the null check and the run see the same listener. It
        // runs on the setter's thread.
        Runnable task = listener;
        if (task != null) {
            task.run();
        }
    }

    static void setMaxPace(int pace) {
        // Higher pace numbers mean less motion, so the ceiling is a floor on the number that
        // capped raises requests to.
        maxPace = Math.max(FULL, Math.min(STILL, pace));
        poke();
    }

    static int maxPace() {
        return maxPace;
    }

    /** A requested pace clamped up to the ceiling. */
    static int capped(int rec) {
        return Math.max(rec, maxPace);
    }

    static float heading() {
        return heading;
    }

    static float ambient() {
        return ambient;
    }

    static boolean eyesOff() {
        return eyesOff;
    }

    /** Dim ambient light keeps the pace at least breathing. */
    static int paceInLight(int pace, float ambient) {
        // An unknown ambient (-1) leaves the pace unchanged.
        return ambient >= 0 && ambient < 0.15f ? Math.max(pace, BREATHING) : pace;
    }

    /** Scrub offsets: a full-width drag moves the sun by {@link #WIDTH_HOURS}
     *  and the moon by a month. */
    static long scrubSun(float x, float width) {
        // Dragging right moves time back: x = width/2 gives -6 h = -21_600_000 ms. The max(1,
        // width) avoids dividing by zero.
        return Math.round(-x / Math.max(1f, width) * WIDTH_HOURS * 3_600_000L);
    }

    static long scrubMoon(float x, float width) {
        // A full width is about 2.55e9 ms, beyond int range.
        return Math.round(-x / Math.max(1f, width)
                * MONTH_DAYS * 86_400_000L);
    }

    /** The offset glides to zero on a smoothstep over a second instead of
     *  cutting where it stood. */
    static long eased(long offset, long sinceMs) {
        if (sinceMs <= 0) {
            return offset;
        }
        if (sinceMs >= EASE_MS) {
            return 0;
        }
        double u = sinceMs / 1000.0;
        // Smoothstep 3u² - 2u³: at 500 ms half the offset remains.
        return Math.round(offset * (1.0 - u * u * (3.0 - 2.0 * u)));
    }

    /** Azimuth to a column: 180° at the centre, kept off the edges. */
    static float bodyX(double azimuth, float width) {
        // 180° maps to the centre, 90° to 1.0 (clamped to 0.94), 270° to 0 (clamped to 0.06).
        // Bearings near north jump between the two clamped edges.
        double n = 0.5 - ((azimuth % 360.0 + 360.0) % 360.0 - 180.0) / 180.0;
        return (float) (width * Math.max(0.06, Math.min(0.94, n)));
    }

    /** Altitude to a row between the ground and the top, over -8..70 degrees. */
    static float bodyY(double altitude, float groundY, float topY) {
        // -8° sits 8/70 of the band below the ground, and 70° and above sit at topY.
        return (float) (groundY
                - Math.max(-8, Math.min(70, altitude)) / 70.0 * (groundY - topY));
    }

    /** Whether a touch lands on a body; the hit radius grows with the body
     *  and never goes below 28 px. */
    static boolean onBody(float px, float py, float bx, float by, float bodyR) {
        // For example, bodyR 10 gives a 28 px radius and bodyR 20 gives 44 px.
        return Math.hypot(px - bx, py - by) <= Math.max(28f, bodyR * 2.2f);
    }

    /**
     * The strike schedule: a deterministic lattice of 7-second cells, one in
     * three striking at a hashed offset from the cell's start. Returns
     * whether any strike fires in (prevMs, nowMs].
     */
    static boolean strike(long prevMs, long nowMs) {
        if (nowMs <= prevMs) {
            return false;
        }
        long span = 7_000;
        // floorDiv keeps cells aligned for negative times. Every cell the interval touches is
        // visited, one per 7 s of gap.
        long first = Math.floorDiv(prevMs, span);
        long last = Math.floorDiv(nowMs, span);
        for (long cell = first; cell <= last; cell++) {
            // The low 31 bits seed the draw and the high bits go in as b, so distinct cells hash
            // differently.
            int seed = (int) (cell & Integer.MAX_VALUE);
            if (hash(seed, cell >>> 31, 3) == 0) {
                // The offset lies in [0, 7000), so each strike stays inside its own cell.
                long at = cell * span + hash(seed + 11, 3, (int) span);
                if (at > prevMs && at <= nowMs) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sky dimming over a strike's life (0..1): 45% at the start, gone by a quarter. */
    static float dim(float progress) {
        if (progress < 0) return 0;
        if (progress >= 0.25f) return 0;
        // 45% at progress 0, 22.5% at 0.125, then gone.
        return (1 - progress / 0.25f) * 0.45f;
    }

    /** Frame interval for a pace. */
    static long frameMs(int pace) {
        return pace == FULL ? FULL_MS : pace == BREATHING ? BREATH_MS : REPAINT_MS;
    }

    // ---- motion ----------------------------------------------------------

    /** Frame interval while breathing. */
    static final long BREATH_MS = 100L;

    /** Paces, from most to least motion. */
    static final int FULL = 0, BREATHING = 1, STILL = 2;
    static final String[] PACE_NAMES = {"full", "breathing", "still"};

    /** Frame interval at full pace. */
    static final long FULL_MS = 33L;

    /** Length of an ease. */
    static final long EASE_MS = 1000L;

    /**
     * The pace for the current state: still under the battery saver, with
     * motion off or from pace stop 3 on; otherwise breathing when not charging
     * and at or below {@link #FULL_ABOVE_PCT}, else full, raised to at least
     * breathing at pace stop 0 or on a TV.
     */
    static int pace(boolean charging, int battery, boolean saver, int paceStop,
                    boolean motion, boolean tv) {
        if (saver || !motion || paceStop >= 3) {
            return STILL;
        }
        int rec = !charging && battery <= FULL_ABOVE_PCT ? BREATHING : FULL;
        // Math.max raises toward less motion, since BREATHING > FULL.
        return paceStop == 0 || tv ? Math.max(rec, BREATHING) : rec;
    }

    /** Delay until the next frame for a pace; still falls back to the minute
     *  repaint. */
    static long nextRepaint(long now, long lastPaint, boolean active, int pace, boolean easing) {
        if (!active) {
            return -1;
        }
        if (pace == STILL) {
            // A still pace ticks on the minute even while easing.
            return nextRepaint(now, lastPaint, true, false);
        }
        long frame = easing ? FULL_MS : frameMs(pace);
        // Without a prior paint the first frame waits one interval; otherwise the wait is at least
        // 1 ms.
        return lastPaint < 0 ? frame : Math.max(1, lastPaint + frame - now);
    }

    // ---- weather ---------------------------------------------------------

    /** The overlay kind for a short forecast text. */
    static String kind(String shortForecast) {
        if (shortForecast == null) {
            return CLEAR;
        }
        // Locale.US keeps lowercasing free of locale-specific case rules. Snow is tested first, so
        // "Rain And Snow" is SNOW and "Thunderstorms" is RAIN.
        String w = shortForecast.toLowerCase(Locale.US);
        if (w.contains("snow") || w.contains("flurr") || w.contains("sleet")
                || w.contains("ice") || w.contains("blizzard")) {
            return SNOW;
        }
        if (w.contains("rain") || w.contains("shower") || w.contains("drizzle")
                || w.contains("storm") || w.contains("thunder")) {
            return RAIN;
        }
        if (w.contains("cloud") || w.contains("overcast") || w.contains("fog")
                || w.contains("haze") || w.contains("smoke")) {
            return CLOUD;
        }
        return CLEAR;
    }

    /** Whether {@code kind} is one of {@link #KINDS}. */
    static boolean known(String kind) {
        for (String k : KINDS) {
            if (k.equals(kind)) {
                return true;
            }
        }
        return false;
    }

    // ---- the overlay palette ---------------------------------------------

    /** The overlay tint for a kind with its alpha in the top byte; the NIGHT phase
     *  takes half the alpha. Clear draws nothing. */
    static int veil(String kind, int phase) {
        int rgb;
        int max;
        // A switch on a null String would throw, so null maps to CLEAR.
        switch (kind == null ? CLEAR : kind) {
            case CLOUD:
                rgb = 0x8A93A3; max = 0x66;
                break;
            case RAIN:
                rgb = 0x4F5B6E; max = 0x80;
                break;
            case SNOW:
                rgb = 0xC9D2DE; max = 0x70;
                break;
            default:
                return 0;
        }
        // Division binds before the shift: CLOUD at NIGHT gives 0x33 << 24 | 0x8A93A3 =
        // 0x338A93A3.
        return (max / (phase == NIGHT ? 2 : 1) << 24) | rgb;
    }
}
