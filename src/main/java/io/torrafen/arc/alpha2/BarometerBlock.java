/*
 * Shows this phone's pressure as a large inHg figure, its three-hour change in words and a curve,
 * followed by rows from the roof station's saved file and the cached forecast. The constructor
 * paints whatever trail SenseHub already holds. Attaching to a window rebuilds the station rows
 * and then either subscribes to SenseHub or paints the no-reading state, and detaching
 * unsubscribes. Each pressure callback goes through show, which reads the shared trend from
 * SenseHub and hands its points to the Spark. station sets rainAt, and show uses it in the trend
 * phrase, so station's result only appears from the next show onward.
 */
package io.torrafen.arc.alpha2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** This phone's barometer: the current reading, its three-hour trend and
 *  curve, beside the roof station and the Weather Service forecast.*/
final class BarometerBlock extends LinearLayout
        implements SenseHub.Listener {

    private final TextView big, words;
    private final Spark spark;
    private final LinearLayout beside;
    /**
     * Time text of the first rain, storm or snow hour in the cached forecast, or null when there
     * is none; it is written by station and read by show.
     */
    private String rainAt;

    BarometerBlock(Context c) {
        super(c);
        setOrientation(VERTICAL);
        addView(SenseLook.key(c, "THIS PHONE'S BAROMETER"));
        big = SenseLook.text(c, "", 34, 0xFFE8E6DF, true);
        addView(big);
        words = SenseLook.text(c, "", 13, 0xFFFFC266, false);
        words.setPadding(0, SenseLook.dp(c, 4), 0, SenseLook.dp(c, 10));
        words.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(words);
        spark = new Spark(c);
        addView(spark, new LinearLayout.LayoutParams(-1, SenseLook.dp(c, 90)));
        addView(SenseLook.key(c, "BESIDE THE HOUSE STATION"));
        beside = new LinearLayout(c);
        beside.setOrientation(VERTICAL);
        addView(beside);
        addView(SenseLook.key(c, "THREE READINGS, ONE SKY"));
        TextView why = SenseLook.text(c,
                "The sky page plays the forecast; the station corrects it when "
                        + "home; the phone's barometer votes when away. Pressure "
                        + "drop + radar = the storm band arrives on the horizon early.",
                11, 0xFF9AA0AD, false);
        why.setLineSpacing(0, 1.45f);
        addView(why);
        // station has not run yet, so rainAt is still null and a falling trend first reads as if
        // no rain is forecast.
        show(SenseHub.get(c).hpa());     // paint the trail already remembered
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        station();
        // When reach refuses, show(NaN) still falls back to the last remembered sample, so a known
        // trail is not blanked.
        if (Senses.reach(getContext(), "barometer",
                "The phone's barometer reads the pressure so a storm shows early.")) {
            SenseHub.get(getContext()).add(this);
        } else show(Float.NaN);
    }

    @Override protected void onDetachedFromWindow() {
        // Without this the hub would keep calling pressure on a view that is off screen.
        SenseHub.get(getContext()).remove(this);
        super.onDetachedFromWindow();
    }

    @Override public void pressure(float hpa, double at, String source) { show(hpa); }

    private void show(float hpa) {
        Context c = getContext();
        BarometerTrend t = SenseHub.get(c).trend();
        // NaN means there is no live value, so the newest stored sample is used instead; for
        // example, 1013.25 hPa converts to about 29.92 inHg.
        double inhg = !Float.isNaN(hpa)
                ? hpa * BarometerTrend.HPA_TO_INHG : t.nowInHg();
        if (Double.isNaN(inhg)) {
            // Both sources are empty, so the message depends first on whether the sensor exists
            // and then on whether it is turned on.
            big.setText(!Senses.has(c, "barometer") ? "No barometer"
                    : !Senses.on(c, "barometer") ? "Off" : "—");
            words.setText(!Senses.has(c, "barometer")
                    ? "This phone has no barometer; the station and the "
                    + "Service still read the sky"
                    : Senses.on(c, "barometer")
                    ? "Listening for the first reading" : "Turned off in The phone's senses");
            words.setTextColor(0xFF9AA0AD);
        } else {
            // The number is the large figure; the unit is smaller and dim.
            SpannableString v = new SpannableString(
                    String.format(Locale.US, "%.2f inHg", inhg));
            // "inHg" is four characters, so only the unit is shrunk and dimmed; in "29.92 inHg"
            // (length 10), u is 6.
            int u = v.length() - 4;
            v.setSpan(new AbsoluteSizeSpan(14, true), u, v.length(), 0);
            v.setSpan(new ForegroundColorSpan(0xFF9AA0AD), u, v.length(), 0);
            big.setText(v);
            // The result is NaN until the trail spans about two hours, and the text turns amber
            // only at a fall of 0.06 inHg or more.
            double d3 = t.change3h(System.currentTimeMillis());
            words.setText(BarometerTrend.line(d3, rainAt));
            words.setTextColor(BarometerTrend.warn(d3)
                    ? 0xFFFFC266 : 0xFFE8E6DF);
        }
        // This runs on both branches, so the remembered curve is still drawn when there is no
        // current figure.
        spark.points = t.points();
        spark.startMs = t.first();
        spark.invalidate();
    }

    private void station() {
        Context c = getContext();
        // Cleared on each attach so that rows from earlier attaches do not pile up.
        beside.removeAllViews();
        // The roof station's last reading.
        Map<String, Object> wx = read(new File(
                RoomData.dir(c, "weather"), "now.json"));
        if (wx != null) {
            // Several key spellings are tried, first at the top level and then under "now"; the
            // first non-null value wins.
            Object p = first(wx, "pressure_inhg", "pressure", "baro");
            // A non-numeric pressure is skipped, while wind, gust and rain are shown as they are
            // when they are not numbers.
            if (p instanceof Number)
                beside.addView(SenseLook.row(c, "Pressure · roof station",
                        String.format(Locale.US, "%.2f inHg",
                                ((Number) p).doubleValue()), 0xFFE8E6DF));
            Object wind = first(wx, "wind"), gust = first(wx, "gust", "wind_gust");
            if (wind != null)
                beside.addView(SenseLook.row(c, "Wind · roof station",
                        wind + (gust != null ? " · gust " + gust : ""), 0xFFE8E6DF));
            Object rain = first(wx, "rain_rate", "rain");
            if (rain != null)
                beside.addView(SenseLook.row(c, "Rain rate",
                        rain instanceof Number ? String.format(Locale.US,
                                "%.2f in/h", ((Number) rain).doubleValue()) : String.valueOf(rain),
                        0xFFE8E6DF));
        } else {
            beside.addView(SenseLook.row(c, "Roof station", "not set up", 0xFF9AA0AD));
        }
        // The Weather Service, nearby, by hour.
        Map<String, Object> wsr = WeatherFeed.cached(c);
        // Reset so that a rain time from an earlier pass does not outlive a forecast that is now
        // dry.
        rainAt = null;
        String line = "No rain in the next hours";
        // Without a cached feed the loop runs over an empty list and the line stays "No rain in
        // the next hours".
        for (Object h : wsr != null ? Arc.list(wsr.get("hours"))
                : new ArrayList<Object>()) {
            Map<String, Object> hr = Arc.map(h);
            String kind = Arc.str(hr, "kind");
            // Only the first matching hour counts because of the break, and a storm hour is
            // labelled "Rain".
            if (kind != null && (kind.contains("rain") || kind.contains("storm")
                    || kind.contains("snow"))) {
                rainAt = Arc.str(hr, "t");
                Object pop = hr.get("pop");
                line = (kind.contains("snow") ? "Snow " : "Rain ")
                        + (rainAt == null ? "" : rainAt)
                        + (pop instanceof Number
                        ? " · " + ((Number) pop).intValue() + "%" : "");
                break;
            }
        }
        beside.addView(SenseLook.row(c, "Weather Service · "
                + SkyRenderer.cityName(c), line, 0xFFE8E6DF));
    }

    /** Observations sit flat or nested under "now" — read both.*/
    private static Object first(Map<String, Object> wx, String... keys) {
        for (String k : keys) if (wx.get(k) != null) return wx.get(k);
        Map<String, Object> now = Arc.map(wx.get("now"));
        for (String k : keys) if (now.get(k) != null) return now.get(k);
        return null;
    }

    private static Map<String, Object> read(File f) {
        if (!f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) {
            // Any read or parse failure returns null, just like a missing file, and station then
            // shows "not set up".
            return Arc.map(Json.parse(WeatherFeed.read(in)));
        } catch (Exception e) { return null; }
    }

    /** The pressure curve, oldest sample at the left, "now" at the right.*/
    static final class Spark extends View {
        double[][] points = new double[0][];
        long startMs;
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG),
                tx = new Paint(Paint.ANTI_ALIAS_FLAG);

        Spark(Context c) {
            super(c);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(SenseLook.dp(c, 2));
            line.setColor(0xFF9FE6FF);
            line.setStrokeJoin(Paint.Join.ROUND);
            tx.setColor(0xFF8F95A3);
            tx.setTextSize(SenseLook.dp(c, 10));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas g) {
            int w = getWidth(), h = getHeight(), pad = SenseLook.dp(getContext(), 14);
            // With fewer than two points there is no line or start time, only the "now" label.
            if (points.length >= 2) {
                double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
                for (double[] p : points) {
                    lo = Math.min(lo, p[1]);
                    hi = Math.max(hi, p[1]);
                }
                // Floor the span so the noise around a flat line is not
                // magnified into waves.
                double span = Math.max(0.03, hi - lo);
                Path path = new Path();
                for (int i = 0; i < points.length; i++) {
                    // points[i][0] is already normalised to 0..1, so the oldest sample sits at the
                    // left edge and the newest at the right.
                    float x = (float) (points[i][0] * w);
                    // The highest reading lands 6 px from the top, and when span equals hi − lo
                    // the lowest lands at h − pad − 6, leaving the bottom strip for the time
                    // labels.
                    float y = (float) ((hi - points[i][1]) / span
                            * (h - pad - 12) + 6);
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                g.drawPath(path, line);
                tx.setTextAlign(Paint.Align.LEFT);
                // startMs is 0 when there is no trail; ":00" is removed from the clock text to
                // shorten it.
                if (startMs > 0)
                    g.drawText(SenseRules.clock(startMs, TimeZone.getDefault())
                            .replace(":00", ""), 0, h - 2, tx);
            }
            tx.setTextAlign(Paint.Align.RIGHT);
            g.drawText("now", w, h - 2, tx);
        }
    }
}
