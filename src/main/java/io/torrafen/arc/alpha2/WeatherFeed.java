package io.torrafen.arc.alpha2;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The internet side of weather. Everything else reads the file it leaves:
 *  {@code filesDir/weather.json}.
 *
 *  The forecast is a single JSON document fetched with
 *  {@code HttpURLConnection}. One refresh is a points GET followed by the two
 *  forecast GETs it names, all on ONE background thread.
 *
 *  The file is the shape built in {@link WeatherRules} and is written with
 *  tmp+rename. Reads are {@code memo}-cached against the file's
 *  {@code lastModified()}, so an unchanged file is not read again.
 *  When the file is missing or does not verify, the bundled
 *  {@code assets/weather/sample.json} stands in.
 */
final class WeatherFeed {

    private WeatherFeed() { }

    /** Where the current forecast lives. */
    static File file(Context ctx) {
        return new File(ctx.getFilesDir(), WeatherRules.FILE);
    }

    // ─── the one memo ───────────────────────────────────────────────────

    private static Map<String, Object> memo;
    private static long memoAt = -1L;

    /** The verified {@code weather.json}, read once per change of it. When
     *  no downloaded file will verify, the bundled {@code assets/weather/
     *  sample.json} stands in. May be {@code null} only when the asset
     *  itself cannot be read. */
    static synchronized Map<String, Object> cached(Context ctx) {
        File f = file(ctx);
        long at = f.exists() ? f.lastModified() : 0L;
        // A null memo never matches here. write() clears it because a rewrite can land on the same
        // lastModified value, which this test alone would miss.
        if (memo != null && at == memoAt) return memo;
        Map<String, Object> w = null;
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                w = Arc.map(Json.parse(read(in)));
            } catch (Exception e) { w = null; }
        }
        // A downloaded file that won't verify is treated as no forecast at all.
        if (w == null || !WeatherRules.check(w).isEmpty()) {
            // The sample only has to parse; it is not put through check().
            try (InputStream in = ctx.getAssets().open("weather/sample.json")) {
                w = Arc.map(Json.parse(read(in)));
            } catch (Exception e) { w = null; }
        }
        // A null result is stored too, but the null test above means a failed asset read is tried
        // again on every call.
        memo = w;
        memoAt = at;
        return memo;
    }

    // ─── the one refresh ────────────────────────────────────────────────

    /** Finisher for a refresh. {@code complaint} is null on success, else one
     *  plain line to surface. */
    interface Done { void done(Map<String, Object> weather, String complaint); }

    /**
     * One thread runs both forecast refreshes and alert checks, so two write() calls never overlap
     * on the same .tmp file.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    /** Bring the forecast up to date and tell the caller how. {@code then}
     *  may be null. When the cached file is fresh enough
     *  ({@link WeatherRules#CACHE_MS}) and not forced, it hands back the cache
     *  immediately on the calling thread; otherwise the answer is posted
     *  to the main thread after the background fetch. */
    static void refresh(Context app, boolean force, Done then) {
        // The application context, so a queued task holds no Activity.
        Context ctx = app.getApplicationContext();
        Map<String, Object> cached = cached(ctx);
        // The file must exist, so the bundled sample can never count as fresh and skip a real
        // fetch.
        if (!force && file(ctx).exists() && WeatherRules.fresh(cached, System.currentTimeMillis())) {
            if (then != null) then.done(cached, null);
            return;
        }
        BG.execute(() -> {
            Map<String, Object> w = null;
            String complaint = null;
            try {
                String place = SkyRenderer.cityName(ctx);
                double[] xy = SkyScene.city(place);
                String[] fc = WeatherRules.forecastUrls(
                        Arc.map(Json.parse(get(WeatherRules.pointsUrl(xy[0], xy[1])))));
                // forecastUrls gives null when either URL is missing or not on the service's host.
                if (fc == null) throw new IOException("the weather service answered without a forecast");
                w = WeatherRules.build(Arc.map(Json.parse(get(fc[0]))),
                        Arc.map(Json.parse(get(fc[1]))), place, xy[0], xy[1],
                        System.currentTimeMillis(), SkyScene.zone(place));
                // alertsInto swallows its own failures, so a bad alerts call never turns a good
                // forecast into a complaint.
                alertsInto(w, xy);
                write(ctx, w);
            } catch (Exception e) {
                // Exceptions without a message, a NullPointerException say, are named by their
                // class.
                String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                complaint = "The weather didn't come (" + why + "). Showing the last one.";
            }
            // When the build failed, this returns the last verified file, or the sample.
            if (w == null) w = cached(ctx); // keep the last good forecast
            Map<String, Object> out = w;
            String doneLine = complaint;
            if (then != null) Plain.post(() -> then.done(out, doneLine));
        });
    }

    /** Commit the built file (tmp → rename) and forget the memo. Runs on the
     *  background thread. */
    private static void write(Context ctx, Map<String, Object> w) throws IOException {
        File dst = file(ctx);
        // The tmp sits beside the target, so renameTo moves within one directory and readers see
        // either the old file or the new one.
        File tmp = new File(dst.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(Json.write(w).getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(dst))
            throw new IOException("could not keep " + WeatherRules.FILE);
        // Cleared under the class lock, the same lock cached() holds, so a concurrent reader never
        // keeps the old map against the new timestamp.
        synchronized (WeatherFeed.class) { memo = null; }
    }

    // ─── alerts — a second, faster clock ────────────────────────────────

    /** How long fetched alerts stay current before they are asked for again. */
    static final long ALERTS_MS = 120000L;

    /** Finisher for an alert check, fired on the main thread after a new
     *  file was written; {@code changed} tells whether the top alert is a
     *  different one than before. */
    interface AlertsDone { void done(Map<String, Object> weather, boolean changed); }

    /** Best effort: fold the current alerts into a freshly built forecast.
     *  A failed alerts call leaves the forecast without them. */
    private static void alertsInto(Map<String, Object> w, double[] xy) {
        try {
            long now = System.currentTimeMillis();
            w.put("alerts", AlertsRules.parse(
                    Arc.map(Json.parse(get(AlertsRules.url(xy[0], xy[1])))), now));
            w.put("alerts_at", now);
        } catch (Exception e) {
            // the forecast is still worth keeping without alerts
        }
    }

    /** Re-read ONLY the alerts, at most every {@link #ALERTS_MS}. The result
     *  is written back into {@code weather.json} through the same tmp+rename
     *  commit as a forecast. On a failed call or a file that would not
     *  verify nothing is written, so the file keeps its last good alerts and
     *  the next tick retries. */
    static void refreshAlerts(Context app, AlertsDone then) {
        Context ctx = app.getApplicationContext();
        Map<String, Object> cached = cached(ctx);
        long now = System.currentTimeMillis();
        // A missing cache is always due. So is an alerts_at stamped in the future, which the
        // second test catches.
        if (cached != null && now - Arc.num(cached, "alerts_at", 0L) < ALERTS_MS
                && now >= Arc.num(cached, "alerts_at", 0L)) return; // not yet due
        BG.execute(() -> {
            // Read again here, because a task queued earlier on BG may have written the file after
            // the due check.
            Map<String, Object> w0 = cached(ctx);
            // Work on a copy: cached() hands out the memo map itself, and it must not change
            // before the write commits.
            Map<String, Object> w = w0 == null
                    ? new LinkedHashMap<>() : new LinkedHashMap<>(w0);
            Map<String, Object> before = AlertsRules.top(w0, now);
            boolean changed;
            try {
                double[] xy = SkyScene.city(SkyRenderer.cityName(ctx));
                w.put("alerts", AlertsRules.parse(
                        Arc.map(Json.parse(get(AlertsRules.url(xy[0], xy[1])))),
                        System.currentTimeMillis()));
                w.put("alerts_at", System.currentTimeMillis());
                if (!WeatherRules.check(w).isEmpty()) return; // never write a false file
                write(ctx, w);
            } catch (Exception e) {
                return; // keep the file's last good alerts; the next tick retries
            }
            Map<String, Object> after = AlertsRules.top(w, System.currentTimeMillis());
            // A new top alert, a vanished one, or a different id all count as changed. Ids compare
            // as strings, so two null ids are equal.
            changed = before == null ? after != null
                    : after == null || !String.valueOf(before.get("id"))
                            .equals(String.valueOf(after.get("id")));
            if (then != null) Plain.post(() -> then.done(w, changed));
        });
    }

    /** One GET on the background thread; anything but 200 is an error. */
    private static String get(String url) throws IOException {
        HttpURLConnection cnx = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds. A refresh makes up to four of these GETs one after another
        // on the single thread.
        cnx.setConnectTimeout(8000);
        cnx.setReadTimeout(10000);
        cnx.setRequestProperty("User-Agent", WeatherRules.USER_AGENT);
        cnx.setRequestProperty("Accept", "application/geo+json");
        try {
            int code = cnx.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = cnx.getInputStream()) { return read(in); }
        } finally {
            cnx.disconnect();
        }
    }

    /** The whole stream as UTF-8. Shared with the assets. */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // read() returns -1 at the end and never 0 for this 8192-byte buffer, so > 0 ends the
        // loop.
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }
}
