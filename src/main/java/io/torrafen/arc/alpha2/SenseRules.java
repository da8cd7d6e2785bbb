package io.torrafen.arc.alpha2;

import java.util.Calendar;
import java.util.Locale;

/** Pure rules for "The phone's senses", testable without Android. The manager
 *  enumerates real hardware and reads prefs; these decide. */
final class SenseRules {
    static final String TITLE      = "Settings · The phone's senses";
    static final String TITLE_ES   = "Ajustes · Los sentidos del teléfono";
    static final String HEADING    = "WHAT THIS PHONE CAN FEEL";
    static final String HEADING_ES = "LO QUE ESTE TELÉFONO PUEDE SENTIR";
    static final String P_MOTION   = "android.permission.ACTIVITY_RECOGNITION";
    static final String P_MIC      = "android.permission.RECORD_AUDIO";
    static final String P_CAMERA   = "android.permission.CAMERA";
    static final String P_BT       = "android.permission.BLUETOOTH_CONNECT";

    static final String BAROMETER  = "barometer";
    static final String LIGHT      = "light";
    static final String COMPASS    = "compass";
    static final String MOTION     = "motion";
    static final String MIC        = "mic";
    static final String CAMERA     = "camera";
    static final String NFC        = "nfc";
    static final String BLUETOOTH  = "bluetooth";
    static final String PROXIMITY  = "proximity";
    static final String TEMPERATURE = "temperature";
    static final String FINGERPRINT = "fingerprint";
    static final String GPS        = "gps";
    static final String GPS_STATE  = "off";
    static final String CATCH_DIR  = "music/catch";

    /** Prefix of a tag or QR payload that names a world: `triolume://world/<slug>`. */
static final String WORLD_PREFIX = "triolume://world/";
/**
 * Bare tap/QR deep-link prefix (no world slug). An optional query parameter
 * names the place: `triolume://tag?place=Lobby+B`.
 */
static final String TAG_PREFIX = "triolume://tag";

/** The twelve senses, in the order they are listed. */
static final Sense[] ALL = new Sense[] {
        new Sense(BAROMETER,   "Barometer", "storm coming · floor changes",
                "Barómetro", "viene tormenta · cambio de piso",
                null, 0, "o25_ic_gauge", 0xFF2E4F8A, true, true),
        new Sense(LIGHT,       "Light", "sky pace · dim at night",
                "Luz", "ritmo del cielo · tenue de noche",
                null, 0, "o24_ic_sun", 0xFF7A6A2A, true, true),
        new Sense(COMPASS,     "Compass", "point at downtown",
                "Brújula", "apunta al centro",
                null, 0, "o26_ic_sense_compass", 0xFF2A7A5A, true, true),
        new Sense(MOTION,      "Motion & steps", "driving · walking a round",
                "Movimiento y pasos", "manejando · haciendo una ronda",
                P_MOTION, 29, "o26_ic_sense_footprints", 0xFF7A2A4A, true, true),
        new Sense(MIC,         "Microphone", "Say it · Lyric Catcher",
                "Micrófono", "Dilo · Lyric Catcher",
                P_MIC, 0, "o26_ic_sense_mic", 0xFF4A2A7A, true, true),
        new Sense(CAMERA,      "Camera", "proof photos · scan a card",
                "Cámara", "fotos de prueba · escanear una tarjeta",
                P_CAMERA, 0, "o25_ic_camera", 0xFF2A4A7A, true, true),
        new Sense(NFC,         "NFC", "tap a tag at a door",
                "NFC", "toca una etiqueta en una puerta",
                null, 0, "o26_ic_sense_nfc", 0xFF1F6F52, true, true),
        new Sense(BLUETOOTH,   "Bluetooth · UWB", "watch near · car near",
                "Bluetooth · UWB", "reloj cerca · auto cerca",
                P_BT, 31, "o24_ic_bluetooth", 0xFF3B4A8A, true, true),
        new Sense(PROXIMITY,   "Proximity & cover", "in a pocket = no frames",
                "Proximidad y tapa", "en el bolsillo = sin cuadros",
                null, 0, "o26_ic_sense_eye_off", 0xFF444444, true, true),
        new Sense(TEMPERATURE, "Temperature · humidity", "if this phone has them",
                "Temperatura · humedad", "si este teléfono los tiene",
                null, 0, "o25_ic_thermometer", 0xFF7A4A2A, false, true),
        new Sense(FINGERPRINT, "Fingerprint", "your key, nothing else",
                "Huella", "tu llave, nada más",
                null, 0, "o26_ic_sense_fingerprint", 0xFF2A3344, true, true),
        new Sense(GPS,         "Location (GPS)", "never · by design",
                "Ubicación (GPS)", "nunca · por diseño",
                null, 0, "o26_ic_sense_map_pin_off", 0xFF5A1F1F, false, false),
};

    static final String[] CARDINAL = new String[] {"N","NE","E","SE","S","SW","W","NW"};

    static final class Sense {
        final String id, name, job, nameEs, jobEs, permission, icon;
        final int minSdk, tint;
        final boolean defaultOn, switchable;
        Sense(String id, String name, String job, String nameEs, String jobEs,
              String permission, int minSdk, String icon, int tint,
              boolean defaultOn, boolean switchable) {
            this.id = id; this.name = name; this.job = job; this.nameEs = nameEs;
            this.jobEs = jobEs; this.permission = permission; this.minSdk = minSdk;
            this.icon = icon; this.tint = tint; this.defaultOn = defaultOn;
            this.switchable = switchable;
        }
        String name(String lang) { return "es".equals(lang) ? nameEs : name; }
        String job(String lang)  { return "es".equals(lang) ? jobEs : job; }
        /** The runtime permission this sense needs on THIS phone, or null. */
        String permission(int sdk) {
            // Below minSdk no runtime permission applies and null is returned, so granted() counts
            // the sense as granted. For example, motion (minSdk 29) needs nothing on SDK 28.
            // minSdk 0 means the permission always applies.
            return permission == null || sdk < minSdk ? null : permission;
        }
    }

    private SenseRules() {}

    static Sense of(String id) {
        // Linear scan over ALL. An unknown or null id gives null.
        for (Sense s : ALL) if (s.id.equals(id)) return s;
        return null;
    }

    /** The twelve ids in list order. */
    static java.util.List<String> ids() {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (Sense s : ALL) out.add(s.id);
        return out;
    }

    /** Is a sense wanted on, given its stored switch (null = never touched)? */
    static boolean on(Sense s, Boolean stored) {
        // gps is checked before any stored switch, so even a stored true leaves it off.
        if (s == null || GPS.equals(s.id)) return false;   // gps is always off
        // A non-switchable sense ignores whatever was stored.
        if (!s.switchable) return s.defaultOn;
        return stored == null ? s.defaultOn : stored;
    }

    static final int PACE_AS_SET   = 0;   // bright room: keep the pace as set
    static final int PACE_DIM      = 1;   // dark room: dim
    static final int USE           = 0;   // the sense is on and granted
    static final int ASK           = 1;   // on, not granted: ask for it
    static final int OFF           = 2;   // switched off
    static final int DENIED        = 3;   // asked before and not forced again
    static final int NEVER         = 4;   // unknown sense or gps

    /**
     * Order matters: unknown or gps, then switched off, then granted, then asked before. So a
     * granted sense that is switched off still reports OFF. force only turns DENIED back into ASK.
     */
    static int reach(Sense s, boolean on, boolean granted, boolean asked, boolean force) {
        if (s == null || GPS.equals(s.id)) return NEVER;
        if (!on) return OFF;
        if (granted) return USE;
        if (asked && !force) return DENIED;
        return ASK;
    }

    /** Pace from room light; a negative or missing reading keeps the fallback. */
    static int pace(float lux, int fallback) {
        // NaN fails all three comparisons and also falls through to the fallback.
        if (lux < 0f) return fallback;
        if (lux < DARK_LUX) return PACE_DIM;
        if (lux > BRIGHT_LUX) return PACE_AS_SET;
        // Exactly 8 or exactly 25 lux keeps the fallback too.
        return fallback;   // between dark and bright: keep the fallback
    }

    /**
     * The room light, in lux, below which pace() dims and above which it keeps the pace as set.
     */
    static final float DARK_LUX = 8f;
    static final float BRIGHT_LUX = 25f;

    /**
     * A phone lying screen-down reads about -9.8 on Z. Exactly -8 does not count.
     */
    static boolean faceDown(float z) { return z < -8f; }

    static boolean eyesOff(boolean proximityCovered, float accelZ) {
        return proximityCovered || faceDown(accelZ);
    }

    /** Moves the previous heading toward the new one by the shortest way, scaled by alpha. */
    static float smooth(float prev, float heading, float alpha) {
        // A NaN prev means no earlier heading, so the new heading is taken as is.
        if (Float.isNaN(prev)) return norm(heading);
        // d is the signed shortest turn in -180..180. For prev 350 and heading 10: (10 - 350 +
        // 540) % 360 = 200, minus 180 gives +20, not -340. The +540 keeps the left side positive
        // while both angles are in 0..360.
        float d = ((heading - prev + 540f) % 360f) - 180f;
        return norm(prev + d * alpha);
    }

    /**
     * Java % keeps the sign of the dividend, so -30 gives -30 and is shifted to 330.
     */
    static float norm(float a) { float r = a % 360f; return r < 0f ? r + 360f : r; }

    static String cardinal(float azimuth) {
        // The round can reach 8 for 337.5..360, and % 8 folds that back to N. Math.round rounds
        // half up, so 22.5 gives NE.
        return CARDINAL[(Math.round(norm(azimuth) / 45f)) % 8];
    }

    /**
     * Extracts the world slug from a raw tag or QR payload, or null if the
     * payload is not ours. It must start with `triolume://world/` and carry a
     * slug of `[A-Za-z0-9_-]`, 1..64 chars. A trailing slash and any query are
     * dropped; the slug is returned in lower case.
     */
    static String worldId(String payload) {
        if (payload == null) return null;
        String p = payload.trim();
        if (!p.regionMatches(true, 0, WORLD_PREFIX, 0, WORLD_PREFIX.length())) return null;
        String rest = p.substring(WORLD_PREFIX.length());
        int q = rest.indexOf('?');
        // The query is cut first, so "lobby/?x=1" still loses its slash on the next line.
        if (q >= 0) rest = rest.substring(0, q);
        // Only one trailing slash is dropped. "lobby//" and any inner slash fail the pattern.
        if (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        // Locale.US keeps lower-casing independent of the device language.
        if (rest.matches("[A-Za-z0-9_-]{1,64}")) return rest.toLowerCase(Locale.US);
        return null;
    }

    /**
     * Bare tap/QR payload: `triolume://tag?place=<name>`. Returns the trimmed
     * place (at most 80 chars), or null when the payload is not ours or names
     * no place.
     */
    static String tagPlace(String payload) {
        if (payload == null) return null;
        String p = payload.trim();
        if (!p.regionMatches(true, 0, TAG_PREFIX, 0, TAG_PREFIX.length())) return null;
        String rest = p.substring(TAG_PREFIX.length());
        if (rest.startsWith("/")) rest = rest.substring(1);
        if (!rest.startsWith("?")) return null;
        for (String kv : rest.substring(1).split("&")) {
            int eq = kv.indexOf('=');
            // Only the first pair whose key is exactly "place" (case-sensitive) decides. If its
            // value is empty, null is returned even when a later pair has a value.
            if (eq <= 0 || !"place".equals(kv.substring(0, eq))) continue;
            String v;
            try {
                // '+' decodes to a space ("Lobby+B" gives "Lobby B"). A broken % escape throws and
                // yields null.
                v = java.net.URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                return null;
            }
            // a name is data that lands in a toast — never let control characters in
            v = v.replaceAll("\\p{Cntrl}", "").trim();
            if (v.isEmpty()) return null;
            return v.length() > 80 ? v.substring(0, 80) : v;
        }
        return null;
    }

    /** The clip filename from local wall time. */
    static String clipName(long epochMs, java.util.TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(epochMs);
        // Calendar.MONTH counts from 0, hence the +1. Locale.US keeps ASCII digits in the
        // filename.
        return String.format(Locale.US, "catch-%04d%02d%02d-%02d%02d%02d.wav",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /** 12-hour clock text, e.g. "3:07 PM". */
    static String clock(long epochMs, java.util.TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(epochMs);
        // HOUR runs 0..11. 0 is shown as 12, so noon is "12:00 PM" and midnight is "12:00 AM".
        int h = c.get(Calendar.HOUR);
        return String.format(Locale.US, "%d:%02d %s", h == 0 ? 12 : h,
                c.get(Calendar.MINUTE),
                c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
    }

    /** A clip is kept only when both flags hold and it has more than a bare header. */
    static boolean keepClip(boolean hasFrames, boolean music, long bytes) {
        // 44 is the size of wavHeader(), so a 44-byte file holds no samples.
        return hasFrames && music && bytes > 44;
    }

    /** The mic listens only when all three conditions hold. */
    static boolean mayListen(boolean micSense, boolean car, boolean phone) {
        return micSense && car && phone;
    }

    /** The RIFF+fmt header for a 16-bit mono PCM body. */
    static byte[] wavHeader(int sampleRate, int dataBytes) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        // The RIFF size is the file length minus 8: 36 header bytes plus the body. 1000 data bytes
        // give 1036.
        le(h, 4, dataBytes + 36, 4);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        // The fmt chunk body is 16 bytes for plain PCM.
        le(h, 16, 16, 4);
        le(h, 20, 1, 2);                       // PCM
        le(h, 22, 1, 2);                       // mono
        le(h, 24, sampleRate, 4);
        // sampleRate × 1 channel × 2 bytes: 16000 Hz gives 32000.
        le(h, 28, sampleRate * 2, 4);          // byte rate
        le(h, 32, 2, 2);                       // block align
        // Bits per sample.
        le(h, 34, 16, 2);
        put(h, 36, "data");
        le(h, 40, dataBytes, 4);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        // Writes exactly four chars, each truncated to its low byte.
        for (int i = 0; i < 4; i++) b[at + i] = (byte) s.charAt(i);
    }

    private static void le(byte[] b, int at, int v, int bytes) {
        // Little-endian, low byte first. For example, 36 as 4 bytes is 24 00 00 00 in hex.
        for (int i = 0; i < bytes; i++) b[at + i] = (byte) (v >>> (8 * i));
    }

    /** Room lux becomes a brightness factor between 0.35 and 1 on a log scale. */
    static float brightness(float lux) {
        // Written as !(lux >= 0) so that NaN is caught as well.
        if (!(lux >= 0f)) return 1f;   // no reading (NaN or negative) ⇒ full brightness
        // 0.35 + 0.65 × log10(lux) / 3. 1 lux or less gives 0.35, 10 gives about 0.57, 100 about
        // 0.78, and 1000 or more gives 1.
        return (float) Math.max(0.35, Math.min(1.0, 0.35 + 0.65 * (Math.log10(Math.max(1f, lux)) / 3.0)));
    }
}
