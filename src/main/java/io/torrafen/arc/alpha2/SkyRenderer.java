/*
 * Paints one frame of an animated city sky onto an Android Canvas, from the sun's altitude, cached
 * weather, active alerts and a skyline model. The full draw overload resolves sun and moon
 * positions, reloads the weather maps at most every READ_MS, builds a WeatherScene and top alert,
 * fits the skyline with layout, then paints layers back to front so each later layer covers
 * earlier ones. place runs the same data and layout steps without drawing, leaving sunX, moonX,
 * lastScene, lastAlert, lastLay and lastModel for callers to read. The chosen city name is
 * memoized in static fields shared by every instance and saved to both a file and preferences,
 * while skyline statistics are cached statically per model. One Paint, RectF and Path are reused
 * by every helper, so each helper sets the style and color it needs before drawing.
 */
package io.torrafen.arc.alpha2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Map;

final class SkyRenderer {

    /**
     * Built on first use as 600 floats from a fixed Random seed, so rain and snow particles keep
     * the same base positions from frame to frame.
     */
    private static float[] seeds;

    /**
     * Fraction of the view height the skyline fills in narrow layouts, and the starting value of
     * band.
     */
    static final float TALL_BAND = 0.40f;

    /**
     * Each row gives an x fraction of the wrap width, a y fraction of the horizon, the half-width
     * and half-height of the main oval, then the half-width and half-height of a second oval
     * offset right and up, all in px units. The row count caps how many banks clouds draws.
     */
    private static final float[][] BANKS = {
            { .18f, .18f, 46, 14, 30, 16 },
            { .72f, .28f, 60, 14, 34, 17 },
            { .45f, .08f, 52, 13, 30, 15 },
            { .92f, .12f, 44, 12, 26, 14 },
            { .05f, .36f, 58, 15, 32, 16 },
            { .60f, .44f, 70, 16, 40, 18 },
            { .30f, .52f, 64, 14, 36, 16 },
    };

    /**
     * Process-wide memo of the city name, so frames drawn in quick succession do not reread the
     * file; volatile so a write on one thread is seen by readers on others.
     */
    private static volatile String cityMemo;
    private static volatile long cityMemoAt;
    private static final long CITY_MEMO_MS = 5000;
    private static final long READ_MS = 2000;

    /**
     * Returns the memo while it is under CITY_MEMO_MS old and the clock has not gone back past the
     * stamp. For example, a memo stamped at 10000 is reused at 14999 and reread at 15000.
     */
    static String cityName(Context c) {
        long now = android.os.SystemClock.uptimeMillis();
        String memo = cityMemo;
        if (memo != null && now - cityMemoAt < CITY_MEMO_MS && now >= cityMemoAt) return memo;
        memo = cityRead(c);
        cityMemo = memo;
        cityMemoAt = now;
        return memo;
    }

    /**
     * The file copy wins over preferences, and preferences fall back to the first row of
     * SkyScene.CITIES. Both values pass through cityRow(...)[0] to normalize them. Any exception
     * while reading the file is swallowed and control falls through to the preferences lookup.
     */
    private static String cityRead(Context c) {
        java.io.File f = new java.io.File(c.getFilesDir(), "sky_city.txt");
        if (f.exists()) {
            try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                return SkyScene.cityRow(WeatherFeed.read(in).trim())[0];
            } catch (Exception e) {
            }
        }
        return SkyScene.cityRow(Prefs.of(c).getString("sky_city", SkyScene.CITIES[0][0]))[0];
    }

    /**
     * Updates the memo first, so the next cityName returns the new city without any I/O.
     * Preferences are saved with apply, and the file is then overwritten. A failed file write is
     * ignored, leaving the preferences copy in place.
     */
    static void setCity(Context c, String name) {
        String unit = SkyScene.cityRow(name)[0];
        cityMemo = unit;
        cityMemoAt = android.os.SystemClock.uptimeMillis();
        Prefs.of(c).edit().putString("sky_city", unit).apply();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(
                new java.io.File(c.getFilesDir(), "sky_city.txt"))) {
            out.write(unit.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
        }
    }

    /**
     * Identity of the model whose statistics the next line holds; measure recomputes only when
     * handed a different instance.
     */
    private static Skyline.Model measured;
    /**
     * All values are in model units and stay -1 until the first measure: downtown is the mean
     * center x of tall buildings, tallestTop and tallestX locate the highest building top, and
     * medianTower is the median landmark height.
     */
    private static float downtown = -1, tallestTop = -1, tallestX = -1, medianTower = -1;

    private final Skyline.Layer city = new Skyline.Layer();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();

    /**
     * Filled on first use with 140 triples of x fraction, y fraction and size.
     */
    private float[] stars;
    /**
     * sunDay is the local-midnight key for the two cached times in sun, which bound the lit-window
     * test; litMinute and litKey cache the lit-set key per clock minute.
     */
    private long sunDay = -1;
    private long[] sun = { -1, -1 };
    private long litMinute = -1, litKey;
    /**
     * NaN means the body was not placed this frame; callers read the X, Y and R values together.
     */
    float sunX = Float.NaN, moonX = Float.NaN;
    float sunY, sunR, moonY, moonR;
    private Map<String, Object> wxRead, stRead;
    /**
     * Starting at half of Long.MIN_VALUE makes the first now - readAt exceed READ_MS without
     * overflowing, which subtracting Long.MIN_VALUE itself would do.
     */
    private long readAt = Long.MIN_VALUE / 2;
    Map<String, Object> lastAlert;
    WeatherScene lastScene;
    float[] lastLay;
    Skyline.Model lastModel;
    float drift;
    float band = TALL_BAND;

    void recycle() {
        city.recycle();
    }

    /**
     * Convenience overload: a default Frame with only now set, so animation stays off because pace
     * defaults to STILL.
     */
    void draw(Context c, Canvas cv, int W, int H, long now) {
        Frame f = new Frame();
        f.now = now;
        draw(c, cv, W, H, f);
    }

    void draw(Context c, Canvas cv, int W, int H, long now, double lat, double lon,
              java.util.TimeZone zone, String remark) {
        Frame f = new Frame();
        f.now = now;
        draw(c, cv, W, H, f, lat, lon, zone, remark);
    }

    /**
     * Takes the coordinates and time zone from the memoized city name and passes no remark.
     */
    void draw(Context c, Canvas cv, int W, int H, Frame f) {
        String name = cityName(c);
        double[] at = SkyScene.city(name);
        java.util.TimeZone zone = SkyScene.zone(name);
        draw(c, cv, W, H, f, at[0], at[1], zone, null);
    }

    void draw(Context c, Canvas cv, int W, int H, Frame f, double lat, double lon,
              java.util.TimeZone zone, String remark) {
        // A view with zero or negative size draws nothing.
        if (W <= 0 || H <= 0) return;
        long now = f.now;
        // clock shifts sun, moon and scene time by sunOffset, while now stays real so read cadence
        // and alert expiry follow wall time.
        long clock = now + f.sunOffset;
        double[] sunAt = Sky.sun(lat, lon, clock);
        double alt = sunAt[0];
        int phase = SkyScene.phase(alt);

        // Also reloads when now goes backwards, so a clock change cannot hold stale data until the
        // gap closes.
        if (now - readAt > READ_MS || now < readAt) {
            wxRead = WeatherFeed.cached(c);
            stRead = Weather.station(c);
            readAt = now;
        }

        WeatherScene scene = WeatherScene.at(wxRead, stRead, clock, now);
        java.util.Map<String, Object> cond = wxRead;
        // Without a cached feed, the caller's remark supplies the scene's words.
        if (cond == null && remark != null) scene.words("", remark, -1);
        // Alerts apply only while the shifted clock is within one hour (3,600,000 ms) of real
        // time.
        java.util.Map<String, Object> alert = Math.abs(f.sunOffset) <= 3600000 ? AlertsRules.top(cond, now) : null;
        float wind = AlertsRules.wind(alert);
        // Alert wind can only raise the scene's wind, never lower it.
        if (wind > scene.wind) scene.wind = wind;

        lastScene = scene;
        lastAlert = alert;

        // Animation time is used only for live frames whose pace is not STILL; otherwise drift is
        // 0 and all motion freezes at its base pose.
        boolean light = f.live && f.pace != SkyScene.STILL;
        long drift = light ? f.anim : 0;
        boolean quiet = f.pace == SkyScene.BREATHING;

        Skyline.Model model = SkyHome.city(c);
        float[] fit = model == null || model.empty() ? null
                : layout(model, W, H, band, f.dockTop, f.dockPx, f.heading);
        // Without a fitted skyline the horizon is dockTop when positive, else 70% of the height;
        // for H = 1000 and no dock that gives 700.
        float horizon = fit == null ? (f.dockTop > 0 ? f.dockTop : H * 0.7f) : Skyline.horizonY(model, fit);
        lastLay = fit;
        lastModel = model;

        // Size unit relative to a 368-wide design, so W = 736 gives px = 2.
        float px = W / 368f;

        int[] sky = Sky.colors(alt);
        // OR-ing 0xFF000000 forces the gradient ends opaque; CLAMP repeats the end color below the
        // horizon down to H.
        paint.setShader(new LinearGradient(0, 0, 0, horizon,
                0xFF000000 | sky[0], 0xFF000000 | sky[1], Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        // A shader is drawn at the paint's alpha, which the last frame may have left translucent.
        paint.setAlpha(255);
        cv.drawRect(0, 0, W, H, paint);
        paint.setShader(null);

        // Stars appear below 2 degrees of altitude; fade = (2 - alt) / 14 clamped to 0..1, so alt
        // -5 gives 0.5 and alt -12 or lower gives full strength.
        if (alt < 2) {
            float fade = (float) Math.max(0, Math.min(1, (2 - alt) / 14));
            // Cloud cover above 0.6 selects the "cloud" mode, which thins the stars to 35%.
            stars(cv, W, horizon, fade, scene.cloud > 0.6f ? "cloud" : "clear");
        }

        // The alert tint, then the scene veil, cover only the sky down to the horizon, with the
        // FILL style left from the gradient step.
        int warn = AlertsRules.veil(alert);
        if (warn != 0) {
            paint.setColor(warn);
            cv.drawRect(0, 0, W, horizon, paint);
        }

        int veil = SkyScene.veil(scene.kind, phase);
        if (veil != 0) {
            paint.setColor(veil);
            cv.drawRect(0, 0, W, horizon, paint);
        }

        float margin = H * 0.10f;
        double[] at = Sky.sun(lat, lon, clock);
        sunX = Float.NaN;
        // The sun is drawn down to -2 degrees so it can sit partly below the horizon as it sets.
        if (at[0] > -2) {
            sunX = SkyScene.bodyX(at[1], W);
            sunY = SkyScene.bodyY(at[0], horizon, margin);
            sunR = 22f * px;
            int disc = 0xFFF4C2;
            // Below 6 degrees the disc color blends with the low-sun color by altitude / 6, so 3
            // degrees is halfway.
            if (at[0] < 6) disc = Sky.mix(0xFFB070, 0xFFF4C2, Math.max(0, at[0]) / 6);
            // shine is 1 up to 0.5 cloud cover and drops to 0.3 at full cover (1 - 0.5 * 1.4); the
            // halo alpha scales with it, and the disc alpha never drops below 0.35.
            float shine = 1f - Math.max(0, scene.cloud - 0.5f) * 0.7f * 2;
            paint.setColor(((int) (0.18f * 255 * shine) << 24) | disc);
            cv.drawCircle(sunX, sunY, 34f * px, paint);
            paint.setColor(((int) (Math.max(0.35f, shine) * 255) << 24) | disc);
            cv.drawCircle(sunX, sunY, sunR, paint);
        }

        double[] moonAt = Sky.moon(lat, lon, clock);
        // Position comes from clock, but phase and waxing come from clock + moonOffset, so the two
        // can be shifted independently.
        double[] orbLater = Sky.moon(lat, lon, clock + f.moonOffset);
        moonX = Float.NaN;
        // The moon is shown only while the sun is below 6 degrees.
        if (moonAt[0] > -2 && alt < 6) {
            moonX = SkyScene.bodyX(moonAt[1], W);
            moonY = SkyScene.bodyY(moonAt[0], horizon, margin);
            moonR = 14f * px;
            moon(cv, moonX, moonY, moonR, orbLater[2], orbLater[3] > 0, alt);
        }

        clouds(cv, W, horizon, scene, alert, phase, drift, px);
        if (scene.fog > 0) fog(cv, W, horizon, scene.fog, drift);

        if (fit != null) {
            long midnight = SkyScene.midnight(clock, zone);
            // Sunrise and sunset times are recomputed only when the local midnight of clock
            // changes, not every frame.
            if (midnight != sunDay) {
                sun = SkyScene.sunTimes(lat, lon, clock, zone);
                sunDay = midnight;
            }
            long[] when = sun;
            int sheet = Skyline.sheet(alt);
            // The lit-window key is rebuilt at most once per clock minute, and only in the NIGHT sheet. It
            // folds the 1-based indices of lit items with *31, so it changes when the lit set
            // changes, apart from hash collisions. Overflow simply wraps.
            if (sheet == Skyline.NIGHT) {
                long minute = clock / 60000;
                if (minute != litMinute) {
                    long key = 0;
                    for (int i = 0; i < model.items.size(); i++) {
                        if (SkyScene.lit(i, clock, when[0], when[1], zone)) key = key * 31 + (i + 1);
                    }
                    litKey = key;
                    litMinute = minute;
                }
            }
            // Other sheets get a null lit predicate and a key of 0; the lambda captures when so a
            // later day change does not alter it mid-frame.
            city.draw(model, cv, W, H, sheet,
                    sheet == Skyline.NIGHT ? i -> SkyScene.lit(i, clock, when[0], when[1], zone) : null,
                    sheet == Skyline.NIGHT ? litKey : 0, fit);

            if (scene.roofSnow > 0.01f) {
                roofSnow(c, cv, model, fit, scene.roofSnow, px);
            }

            flag(cv, model, fit, scene, drift, px, phase);
        }
        // Bottom of the land in screen space, from originY + landBottom * scale; without a fit it
        // is the view bottom.
        float baseY = fit == null ? H : fit[2] + model.landBottom * fit[0];

        // Grass is drawn only when a dock edge is set.
        if (f.dockTop > 0) grass(cv, W, horizon, scene, alert, drift, px, phase);

        river(cv, W, H, horizon, baseY, scene, alert, drift, px);

        if (alert != null && "heat".equals(Arc.str(alert, "kind"))) shimmer(cv, W, horizon, drift, px);

        if (scene.rain > 0) rain(cv, W, H, scene, drift, quiet, px);
        if (scene.snow > 0) snow(cv, W, H, scene, drift, quiet, px);
        // Lightning needs both the caller's bolt flag and a thundery scene.
        if (f.bolt && scene.thunder) bolt(cv, W, horizon, now, px);

        // flash and dim are drawn last so they cover the whole frame; a dim of 0.5 gives a black
        // overlay with alpha 127.
        if (f.flash) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xB0FFFFFF);
            cv.drawRect(0, 0, W, H, paint);
        }

        if (f.dim > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(((int) (f.dim * 255) << 24));
            cv.drawRect(0, 0, W, H, paint);
        }
    }

    /**
     * Mirrors draw's data and layout steps and its sun/moon placement rules without touching a
     * canvas, so hit tests can use the same positions.
     */
    void place(Context c, int W, int H, Frame f, double lat, double lon) {
        if (W <= 0 || H <= 0) return;
        long clock = f.now + f.sunOffset;
        long now = f.now;
        if (now - readAt > READ_MS || now < readAt) {
            wxRead = WeatherFeed.cached(c);
            stRead = Weather.station(c);
            readAt = now;
        }
        lastScene = WeatherScene.at(wxRead, stRead, clock, now);
        lastAlert = Math.abs(f.sunOffset) <= 3600000 ? AlertsRules.top(wxRead, now) : null;
        Skyline.Model model = SkyHome.city(c);
        float[] fit = model == null || model.empty() ? null
                : layout(model, W, H, band, f.dockTop, f.dockPx, f.heading);
        float horizon = fit == null ? (f.dockTop > 0 ? f.dockTop : H * 0.7f) : Skyline.horizonY(model, fit);
        lastLay = fit;
        lastModel = model;
        float px = W / 368f;
        float margin = H * 0.10f;
        double[] sunAt = Sky.sun(lat, lon, clock);
        double[] moonAt = Sky.moon(lat, lon, clock);
        sunX = Float.NaN;
        moonX = Float.NaN;
        if (sunAt[0] > -2) {
            sunX = SkyScene.bodyX(sunAt[1], W);
            sunY = SkyScene.bodyY(sunAt[0], horizon, margin);
            sunR = 22f * px;
        }
        if (moonAt[0] > -2 && sunAt[0] < 6) {
            moonX = SkyScene.bodyX(moonAt[1], W);
            moonY = SkyScene.bodyY(moonAt[0], horizon, margin);
            moonR = 14f * px;
        }
    }

    // Returns { scale, originX, originY, artWidth, artHeight }.
    static float[] layout(Skyline.Model model, int W, int H, float band) {
        // Views at least 0.8 as wide as tall, and narrow views where the band-high art already
        // fits the width, use Skyline.layout. Otherwise the art is centered on downtown and
        // clamped to cover the view: W 400, art 1000 wide and downtown * scale 700 give min(0,
        // -500) = -500, within the limit of -600.
        if (W / (float) Math.max(1, H) >= 0.8f)
            return Skyline.layout(model, W, H);
        float scale = (H * band) / Math.max(1, model.h);
        float artWidth = model.w * scale;
        if (artWidth <= W) return Skyline.layout(model, W, H);
        measure(model);
        float originX = Math.max(W - artWidth, Math.min(0, W / 2f - downtown * scale));
        return new float[] { scale, originX, H - H * band, artWidth, H * band };
    }

    static float[] layout(Skyline.Model model, int W, int H, float band, float horizonY, float lot, float heading) {
        // A negative horizonY means no dock, so the plain layout applies.
        if (horizonY < 0 || W / (float) Math.max(1, H) >= 0.8f)
            return layout(model, W, H, band);
        measure(model);
        // Scale is the larger of the band fit and the scale that makes the median landmark lot
        // pixels tall: H 800, band 0.4 and model.h 400 give 0.8, while lot 120 over medianTower
        // 100 gives 1.2, so 1.2 wins.
        float scale = Math.max((H * band) / Math.max(1, model.h), lot / Math.max(1f, medianTower));
        float artWidth = model.w * scale;
        // Places the model's own horizon line exactly on the dock edge.
        float originY = horizonY - model.horizon * scale;
        // A NaN heading centers on downtown; otherwise the heading picks the focus column.
        float gaze = Float.isNaN(heading) ? downtown : focusX(model, heading);
        float originX = artWidth <= W ? (W - artWidth) / 2f
                : Math.max(W - artWidth, Math.min(0, W / 2f - gaze * scale));
        return new float[] { scale, originX, originY, artWidth, model.h * scale };
    }

    // Maps a compass heading onto the skyline's x range.
    static float focusX(Skyline.Model model, float heading) {
        // delta wraps the heading relative to -16 degrees into -180..180, and a 117-degree span
        // maps onto the full width: -16 gives 0.5 * w, 42.5 gives delta 58.5 and so w, and larger
        // turns clamp to the edges.
        float delta = (heading - -16f + 540f) % 360f - 180f;
        return (float) Math.max(0, Math.min(model.w, (0.5 + delta / 117.0) * model.w));
    }

    /**
     * Runs once per model instance, and synchronized keeps the shared statics consistent across
     * threads. A smaller top y is higher. Buildings topping out more than 150 units above the
     * horizon feed the downtown mean, and landmark heights feed the median, which takes the upper
     * middle for even counts (index 2 of 4). With none of these, the fallbacks are w / 2, h / 3
     * and horizon - h / 3.
     */
    private static synchronized void measure(Skyline.Model model) {
        if (measured == model) return;
        float massed = 0;
        int count = 0;
        float topY = Float.MAX_VALUE, topX = model.w / 2f;
        java.util.List<Float> towers = new java.util.ArrayList<>();
        for (Skyline.Item item : model.items) {
            if (!item.building()) continue;
            float[] bounds = item.bounds();
            if (bounds[1] < model.horizon - 150) {
                massed += (bounds[0] + bounds[2]) / 2;
                count++;
            }
            if (item.kind == Skyline.LANDMARK) towers.add(model.horizon - bounds[1]);
            if (bounds[1] < topY) {
                topY = bounds[1];
                topX = (bounds[0] + bounds[2]) / 2;
            }
        }
        downtown = count == 0 ? model.w / 2f : massed / count;
        java.util.Collections.sort(towers);
        medianTower = towers.isEmpty() ? model.h / 3f : towers.get(towers.size() / 2);
        tallestX = topX;
        tallestTop = topY == Float.MAX_VALUE ? model.horizon - model.h / 3f : topY;
        measured = model;
    }

    /**
     * The fixed seed gives the same star field every frame. Brightness runs from 0.45 to 0.80 as
     * size goes from 0.6 to 1.5, radius scale is at least 1, and stars stay in the top 92% of the
     * sky.
     */
    private void stars(Canvas cv, int W, float horizon, float strength, String cloud) {
        if (stars == null) {
            java.util.Random r = new java.util.Random(415868L);
            stars = new float[140 * 3];
            for (int i = 0; i < 140; i++) {
                stars[i * 3] = r.nextFloat();
                stars[i * 3 + 1] = r.nextFloat();
                stars[i * 3 + 2] = 0.6f + r.nextFloat() * 0.9f;
            }
        }
        float thin = "clear".equals(cloud) ? strength : strength * 0.35f;
        float scale = Math.max(1, Math.min(W, horizon) / 400f);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 140; i++) {
            float sx = stars[i * 3] * W;
            float sy = stars[i * 3 + 1] * horizon * 0.92f;
            float size = stars[i * 3 + 2];
            float brightness = 0.45f + (size - 0.6f) * 0.35f / 0.9f;
            paint.setColor((int) (brightness * thin * 255) << 24 | 0xFFFFFF);
            cv.drawCircle(sx, sy, size * scale, paint);
        }
    }

    /**
     * face alpha is 1 at -6 degrees and clamps to 0.55 from 0 degrees up. A dark disc at half that
     * alpha is drawn first, and below phase 0.02 nothing else is. The lit shape is the right half
     * outline closed by an inner ellipse arc of half-width r * (1 - 2 * phase): 0.25 gives r / 2,
     * a crescent, 0.5 gives a half, and 1 gives -r, a full disc bulging left. Waning mirrors it
     * about the center inside save/restore.
     */
    private void moon(Canvas cv, float x, float y, float r, double phase, boolean waxing, double alt) {
        float face = (float) Math.max(0.55, Math.min(1, (6 - alt) / 12));
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(((int) (face * 0.5f * 255) << 24) | 0x0B1020);
        cv.drawCircle(x, y, r, paint);
        if (phase < 0.02) return;
        path.reset();
        float squeeze = (float) (r * (1 - phase * 2));
        rect.set(x - r, y - r, x + r, y + r);
        path.addArc(rect, -90, 180);
        rect.set(x - Math.abs(squeeze), y - r, x + Math.abs(squeeze), y + r);
        path.arcTo(rect, 90, squeeze >= 0 ? -180 : 180, false);
        path.close();
        cv.save();
        if (!waxing) cv.scale(-1, 1, x, y);
        paint.setColor(((int) (face * 255) << 24) | 0xF4EBD0);
        cv.drawPath(path, paint);
        cv.restore();
    }

    /**
     * Bank count is round(cloud * 7), so 0.5 cover gives 4, and a tornado forces all seven. Each
     * bank moves with push at its own speed, 10% faster per index, and wraps over 1.5 widths.
     * Java's % keeps the sign, so a negative x is lifted by wide, and the quarter-width shift lets
     * banks enter and leave off screen.
     */
    private void clouds(Canvas cv, int W, float horizon, WeatherScene s, java.util.Map<String, Object> alert, int phase, long nowMs, float px) {
        int banks = Math.round(s.cloud * BANKS.length);
        if (alert != null && "tornado".equals(Arc.str(alert, "kind"))) banks = BANKS.length;
        if (banks <= 0) return;
        boolean stormy = s.rain > 0 || s.thunder || (alert != null && "tornado".equals(Arc.str(alert, "kind")));
        int lit = stormy ? 0x3C4A3C : (s.snow > 0 ? 0xE6EAF0 : (s.cloud > 0.75f ? 0xC9CFD8 : 0xFFFFFF));
        // Storms without a tornado use a different storm color.
        if (stormy && (alert == null || !"tornado".equals(Arc.str(alert, "kind")))) lit = 0x5A6578;
        int alpha = phase == SkyScene.NIGHT ? 85 : 217;
        float wide = 1.5f * W;
        float speed = (0.006f + Math.abs(s.push()) * 0.03f) * W / 1000f;
        float way = s.push() < 0 ? -1f : 1f;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < banks; i++) {
            float[] g = BANKS[i];
            float x = (g[0] * wide + nowMs * way * speed * (0.8f + i * 0.1f)) % wide;
            if (x < 0) x += wide;
            x -= 0.25f * W;
            float y = g[1] * horizon * 0.9f + 20 * px;
            float boost = stormy ? 1.6f : 1f;
            paint.setColor((alpha << 24) | lit);
            rect.set(x - g[2] * px * boost, y - g[3] * px * boost, x + g[2] * px * boost, y + g[3] * px * boost);
            cv.drawOval(rect, paint);
            rect.set(x + 28 * px * boost - g[4] * px * boost, y - 10 * px * boost - g[5] * px * boost,
                    x + 28 * px * boost + g[4] * px * boost, y - 10 * px * boost + g[5] * px * boost);
            cv.drawOval(rect, paint);
        }
    }

    /**
     * Three ovals stack upward from the horizon with alpha fog * 0.42, 0.32 and 0.22, swaying
     * sideways by up to 5% of the width on a slow sine, over a flat band that blends into the
     * horizon.
     */
    private void fog(Canvas cv, int W, float horizon, float fog, long nowMs) {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 3; i++) {
            float y = horizon - horizon * (0.08f + i * 0.09f);
            float drift = (float) Math.sin(nowMs / 9000.0 + i) * W * 0.05f;
            paint.setColor(((int) (fog * (0.42f - i * 0.10f) * 255) << 24) | 0xC8CED6);
            rect.set(-W * 0.2f + drift, y - horizon * 0.06f, W * 1.2f + drift, y + horizon * 0.06f);
            cv.drawOval(rect, paint);
        }
        paint.setColor(((int) (fog * 0.35f * 255) << 24) | 0xC8CED6);
        cv.drawRect(0, horizon - horizon * 0.05f, W, horizon + 2, paint);
    }

    /**
     * Roofs come from DoorSheet's building list rather than the skyline model. Buildings under 3
     * pixels wide or outside originX..originX + artWidth are skipped. Bridges use their own top,
     * and other buildings horizon - height. The cap sits 40% above and 60% below the roof line and
     * is at least 1 pixel thick.
     */
    private void roofSnow(Context c, Canvas cv, Skyline.Model m, float[] L, float snow, float px) {
        Buildings.City roofs = DoorSheet.city(c);
        if (roofs == null) return;
        float k = L[0], x0 = L[1], y0 = L[2];
        float h = Math.max(1, 4 * snow * px);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xEEF4F7FA);
        for (Buildings.Building b : roofs.list) {
            float w = b.width * k;
            if (w < 3) continue;
            float x = x0 + b.x * k;
            float r = x + w;
            if (r < 0 || x > L[3] + x0 + 1) continue;
            float roof = b.bridge() ? y0 + b.top * k
                    : y0 + (m.horizon - b.height) * k;
            cv.drawRect(x, roof - h * 0.4f, r, roof + h * 0.6f, paint);
        }
    }

    /**
     * The pole stands 25 px units above the tallest building's top. At zero wind the flag hangs 70
     * degrees below horizontal, and at 25 or more it flies straight out on the push side. The
     * flutter amplitude grows with wind, from 0.3 to 1.3 times 3 px.
     */
    private void flag(Canvas cv, Skyline.Model m, float[] L, WeatherScene s, long nowMs, float px, int phase) {
        measure(m);
        float k = L[0], x = L[1] + tallestX * k;
        float poleTop = L[2] + tallestTop * k;
        float poleH = 25 * px;
        float size = 18 * px;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * px);
        paint.setColor(phase == SkyScene.NIGHT ? 0xFF555A60 : 0xFFAAAAAA);
        float pole = poleTop - poleH;
        cv.drawLine(x, poleTop, x, pole, paint);
        float way = s.push() < 0 ? -1f : 1f;
        float v = Math.min(1f, s.wind / 25f);
        double lift = Math.toRadians((1f - v) * 70f);
        float wave = (float) Math.sin(nowMs / 110.0) * 3 * px * (0.3f + v);
        float tx = x + way * (float) Math.cos(lift) * size;
        float ty = pole + 2 * px + (float) Math.sin(lift) * size + wave;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(phase == SkyScene.NIGHT ? 0xFF7A2A2A : 0xFFE24A4A);
        path.reset();
        path.moveTo(x, pole + 1 * px);
        path.lineTo(tx, ty);
        path.lineTo(x, pole + 10 * px);
        path.close();
        cv.drawPath(path, paint);
    }

    /**
     * At least 24 blades, about one per 6 px units, each jittered and sized by SkyScene.hash. Sway
     * adds the steady push to a sine gust, and the tip drops as sway grows. The cap is reset to
     * BUTT at the end because the paint is shared.
     */
    private void grass(Canvas cv, int W, float horizon, WeatherScene s, java.util.Map<String, Object> alert, long nowMs, float px, int phase) {
        boolean dry = alert != null && "heat".equals(Arc.str(alert, "kind"));
        int lit = dry ? 0xFF6E6A38 : (phase == SkyScene.NIGHT ? 0xFF1F3A20 : 0xFF3B6B3A);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * px);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(lit);
        float bend = s.push();
        float breeze = 0.2f + Math.min(1f, s.wind / 20f);
        int step = (int) Math.max(1, 6 * px);
        int blades = Math.max(24, W / step);
        for (int i = 0; i < blades; i++) {
            float x = (i + 0.5f) * W / blades + (SkyScene.hash(i, 3, 7) - 3) * px;
            float blade = (8 + SkyScene.hash(i, 5, 6)) * px;
            float sway = bend * 1.1f + (float) Math.sin(nowMs / 380.0 + i * 0.7) * 0.25f * breeze;
            path.reset();
            path.moveTo(x, horizon);
            path.quadTo(x + sway * blade * 0.4f, horizon - blade * 0.6f,
                    x + sway * blade, horizon - blade * (1f - Math.abs(sway) * 0.3f));
            cv.drawPath(path, paint);
        }
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Flood raises the water from baseY toward the horizon: 0.5 stops halfway, and 1 or more rises
     * 6 px units above it. The surface line is drawn at that level either way. With rain, each
     * ripple runs its own looping cycle in which age goes from 0 to 1, widening the ellipse while
     * its alpha falls from 153 to 0.
     */
    private void river(Canvas cv, int W, int H, float horizon, float baseY, WeatherScene s, java.util.Map<String, Object> alert, long nowMs, float px) {
        float flood = AlertsRules.river(alert);
        float level = baseY;
        if (flood > 0) {
            float ramp = baseY - (baseY - horizon) * flood;
            level = ramp - (flood >= 1 ? 6 * px : 0);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xCC1B3D57);
            cv.drawRect(0, level, W, baseY + 1, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * px);
        paint.setColor(0x996FA7C9);
        path.reset();
        float chop = (float) Math.sin(nowMs / 700.0) * 2 * px;
        path.moveTo(0, level + 2 * px);
        path.quadTo(W / 4f, level - 2 * px + chop, W / 2f, level + 2 * px);
        path.quadTo(3 * W / 4f, level + 6 * px - chop, W, level + 2 * px);
        cv.drawPath(path, paint);
        if (s.rain > 0) {
            int drops = (int) (s.rain * 14);
            for (int i = 0; i < drops; i++) {
                long period = 900 + SkyScene.hash(i, 9, 600);
                float age = (float) (((nowMs + SkyScene.hash(i, 1, 900)) % period)) / period;
                float dx = SkyScene.hash(i, 2, 1000) / 1000f * W;
                float dy = level + (6 + SkyScene.hash(i, 4, 40)) * px;
                float radius = 6 * px * age;
                float rise = age * (2 * px);
                paint.setColor((int) ((1 - age) * 153) << 24 | 0x9FC6DE);
                rect.set(dx - radius, dy - rise, dx + radius, dy + rise);
                cv.drawOval(rect, paint);
            }
        }
    }

    /**
     * Three faint wavy lines at 55%, 63% and 71% of the horizon height, sampled every 12 px units
     * and drifting with time.
     */
    private void shimmer(Canvas cv, int W, float horizon, long nowMs, float px) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * px);
        for (int i = 0; i < 3; i++) {
            float lane = horizon * (0.55f + i * 0.08f);
            paint.setColor(0x33FFFFFF);
            path.reset();
            path.moveTo(0, lane);
            for (float x = 0; x <= W; x += 12 * px) {
                float y = lane + (float) Math.sin(x / (9 * px) + nowMs / 250.0 + i) * 2 * px;
                path.lineTo(x, y);
            }
            cv.drawPath(path, paint);
        }
    }

    /**
     * Indices wrap modulo the table length, so any non-negative index is valid.
     */
    private static float seed(int i) {
        float[] table = seeds;
        if (table == null) {
            java.util.Random r = new java.util.Random(7);
            table = new float[600];
            for (int j = 0; j < 600; j++) table[j] = r.nextFloat();
            seeds = table;
        }
        return table[i % table.length];
    }

    /**
     * Quiet pace gives fewer, longer and thicker streaks. Drops fall 1.3 heights per second,
     * scaled 0.85 to 1.15 per drop. y wraps over H + len and is shifted up by len so streaks enter
     * from above. x leans with y * slant and wraps over 1.2 widths starting 0.1 width off screen.
     */
    private void rain(Canvas cv, int W, int H, WeatherScene s, long nowMs, boolean quiet, float px) {
        int drops = (int) (s.rain * (quiet ? 60 : 130));
        float len = (quiet ? 0.045f : 0.028f) * H;
        float fall = H * 1.3f / 1000f;
        float slant = s.push() * 0.45f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, (quiet ? 1.4f : 1f) * px));
        paint.setColor(0x66C9D3DD);
        for (int i = 0; i < drops; i++) {
            float y = (seed(i * 3) * H + nowMs * fall * (0.85f + seed(i * 3 + 2) * 0.3f)) % (H + len) - len;
            float x0 = (seed(i * 3 + 1) * W * 1.2f + y * slant) % (W * 1.2f);
            if (x0 < 0) x0 += W * 1.2f;
            x0 -= W * 0.1f;
            cv.drawLine(x0, y, x0 + slant * len, y + len, paint);
        }
    }

    /**
     * Flakes fall 0.07 heights per second, scaled 0.6 to 1.6 per flake, drifting with push and
     * wobbling 6 px units on a sine. (x + W) % W folds the negative remainders Java's % can give
     * back into the view.
     */
    private void snow(Canvas cv, int W, int H, WeatherScene s, long nowMs, boolean quiet, float px) {
        int flakes = (int) (s.snow * (quiet ? 90 : 170));
        float fall = H * 0.07f / 1000f;
        float drift = s.push();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xD9FFFFFF);
        for (int i = 0; i < flakes; i++) {
            float size = (0.8f + seed(i * 3 + 2) * 1.6f) * px;
            float y = (seed(i * 3) * H + nowMs * fall * (0.6f + seed(i * 3 + 2))) % H;
            float x = (seed(i * 3 + 1) * W + y * drift * 0.4f + (float) Math.sin(nowMs / 900.0 + i) * 6 * px) % W;
            cv.drawCircle((x + W) % W, y, size, paint);
        }
    }

    /**
     * Whitens the sky, then draws a three-segment zigzag from 30% of the horizon height. Its x
     * changes once per 7-second window and stays within the middle 80% of the width.
     */
    private void bolt(Canvas cv, int W, float horizon, long now, float px) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x8CFFFFFF);
        cv.drawRect(0, 0, W, horizon, paint);
        float x = W * 0.1f + SkyScene.hash((int) (now / 7000), 2, 1000) / 1000f * W * 0.8f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * px);
        paint.setColor(0xE6FFF6C8);
        path.reset();
        path.moveTo(x, horizon * 0.3f);
        path.rLineTo(-18 * px, 60 * px);
        path.rLineTo(14 * px, -4 * px);
        path.rLineTo(-16 * px, 70 * px);
        cv.drawPath(path, paint);
    }

    /**
     * sunOffset shifts the sky and weather clock, and moonOffset only the moon's phase. anim is
     * the animation time. A negative dockTop means no dock, a NaN heading gazes at downtown, and
     * dim from 0 to 1 is the alpha of the final black overlay.
     */
    static final class Frame {
        long sunOffset, moonOffset, anim, now = System.currentTimeMillis();
        boolean live, flash, bolt;
        int pace = SkyScene.STILL;
        float dockTop = -1, dockPx = 0, dim = 0, heading = Float.NaN;
    }
}
