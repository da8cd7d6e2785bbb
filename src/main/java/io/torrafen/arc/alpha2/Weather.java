package io.torrafen.arc.alpha2;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The phone's weather: the cached feed plus an optional station snapshot stored under filesDir.
 * A missing or unreadable station file counts as no station.
 */
final class Weather {
    /** The station file's place under filesDir (written as a {@code .tmp}, then renamed). */
    static final String STATION = "arc/weather/now.json";

    private Weather() {}

    /** Where the station snapshot lives (filesDir-relative, app-private). */
    static java.io.File stationFile(android.content.Context c) {
        return new java.io.File(c.getFilesDir(), STATION);
    }

    /** mtime-keyed memo so an unchanged snapshot isn't re-parsed on every read. */
    private static Map<String, Object> memo;
    /**
     * -1 means no file has been read; a real lastModified is never negative.
     */
    private static long memoAt = -1;

    /**
     * Accept a JSON snapshot only after it parses and carries at least one numeric reading
     * (wind_mph, temp_f or rain_in_hr). Written as .tmp, then renamed; invalidates the read memo.
     */
    static boolean setStationJson(android.content.Context c, String json) {
        Map<String, Object> shaped;
        // The raw JSON is written as given; the parsed map is used only for the check.
        try { shaped = Arc.map(Json.parse(json)); } catch (RuntimeException e) { return false; }
        if (!(shaped.get("wind_mph") instanceof Number) && !(shaped.get("temp_f") instanceof Number)
                && !(shaped.get("rain_in_hr") instanceof Number)) return false;
        java.io.File out = stationFile(c), tmp = new java.io.File(out.getPath() + ".tmp");
        java.io.File dir = out.getParentFile();
        // The directory is created on first write. Failing to create it leaves the old snapshot
        // untouched.
        if (dir != null && !dir.exists() && !dir.mkdirs()) return false;
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { return false; }
        // Readers see either the old file or the whole new one, never a half-written one. A failed
        // rename keeps the old snapshot.
        if (!tmp.renameTo(out)) return false;
        // The new file's mtime could equal memoAt at coarse timestamp resolution, so the memo is
        // cleared outright. It is the same lock that station() holds.
        synchronized (Weather.class) { memo = null; } // the next read re-parses
        return true;
    }

    /** The latest readable station snapshot, or null (absent/unreadable → no station). */
    static synchronized Map<String, Object> station(android.content.Context c) {
        java.io.File f = stationFile(c);
        // A deleted file resets the memo, so a later file with any mtime is parsed.
        if (!f.exists()) { memo = null; memoAt = -1; return null; }
        if (memo != null && memoAt == f.lastModified()) return memo;
        try (java.io.InputStream is = new java.io.FileInputStream(f)) {
            memo = Arc.map(Json.parse(WeatherFeed.read(is)));
            memoAt = f.lastModified();
        } catch (Exception e) {
            // memoAt is kept, but memo is null, so the next read tries again.
            memo = null; // a corrupt snapshot is no station, not a crash
        }
        return memo;
    }

    /** The weather scene from the cached feed and the station snapshot, at the given times. */
    static WeatherScene scene(Context c, long nowSec, long dailyWindowStart) {
        return WeatherScene.at(WeatherFeed.cached(c), station(c), nowSec, dailyWindowStart);
    }
}
