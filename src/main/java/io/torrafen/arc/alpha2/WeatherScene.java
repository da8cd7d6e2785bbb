package io.torrafen.arc.alpha2;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The weather for one instant of the animation: a scenepack hour's words mapped to intensities,
 * overridden by a station reading when that reading is fresh and near in time.
 */
final class WeatherScene {

    float cloud;      // 0 clear to 1 overcast
    float rain;       // 0..1
    float snow;       // 0..1
    float fog;        // 0..1
    boolean thunder;
    boolean sleet;
    float wind;       // mph
    float windDeg = 315f; // bearing the wind blows FROM, 0 north, 90 east
    int temp;
    String text = "";
    String kind = "clear";
    float roofSnow;   // 0..1, the snow lying on the roof
    boolean fromStation;

    static final long STATION_FRESH_MS = 15L * 60_000;
    static final long STATION_NEAR_MS = 30L * 60_000;

    /**
     * The scenepack hour at or just before now; the first hour when every hour is later, else the
     * now block.
     */
    static Map<String, Object> hour(Map<String, Object> weather, long nowMs) {
        if (weather == null) return null;
        Map<String, Object> past = null;
        for (Object o : Arc.list(weather.get("scene"))) {
            Map<String, Object> h = Arc.map(o);
            long at = Arc.num(h, "at", 0);
            if (at <= 0) continue;
            // The first dated hour is kept even when it is later than now, so a list that starts
            // in the future still yields its first hour.
            if (past == null || at <= nowMs) past = h;
            // The walk reads the scene as ascending by "at" and stops at the first hour past now,
            // so a later hour out of order is never reached.
            if (at > nowMs) break;
        }
        if (past != null) return past;
        return Arc.map(weather.get("now"));
    }

    private void fill(Map<String, Object> h) {
        if (h == null) return;
        String k = Arc.str(h, "kind");
        kind = SkyScene.known(k) ? k : "clear";
        text = Arc.str(h, "text");
        if (text == null) text = "";
        temp = (int) Arc.num(h, "temp", 0);
        // A numeric wind_mph wins over the phrase. The phrase gives its largest number, or 0 when
        // it has none.
        wind = (float) (h.get("wind_mph") instanceof Number
                ? ((Number) h.get("wind_mph")).doubleValue() : windMph(Arc.str(h, "wind")));
        Object wd = h.get("wind_deg");
        if (wd instanceof Number) this.windDeg = ((Number) wd).floatValue();
        else {
            // No bearing number: read the last compass point of the wind phrase.
            float deg = windDeg(lastPoint(Arc.str(h, "wind")));
            // With neither a number nor a compass point, windDeg keeps its previous value, 315 on
            // a fresh scene.
            if (!Float.isNaN(deg)) this.windDeg = deg;
        }
        // A missing pop reads -1, meaning unknown, and words() then skips the low-chance thinning.
        words(text.toLowerCase(Locale.US), kind, Arc.num(h, "pop", -1));
    }

    /**
     * The forecast words to animation levels, seeded on the kind. A known chance of precipitation
     * under 40 thins what falls.
     */
    void words(String s, String kind, long pop) {
        cloud = 0f;
        rain = 0f;
        snow = 0f;
        fog = 0f;
        thunder = false;
        sleet = false;
        if (s.contains("fog") || s.contains("haze") || s.contains("smoke") || s.contains("mist")) {
            fog = (s.contains("patchy") || s.contains("areas")) ? 0.45f : 0.8f;
        }
        if (s.contains("thunder") || s.contains("t-storm") || s.contains("storm")) thunder = true;
        if (s.contains("sleet") || s.contains("freezing") || s.contains("ice")) sleet = true;

        // The intensity the words name.
        float nameRain = s.contains("heavy") ? 1f : s.contains("light") || s.contains("slight")
                ? 0.4f : (s.contains("chance") ? 0.4f : (s.contains("shower") || s.contains("scattered")
                || s.contains("isolated")) ? 0.6f : 0.75f);
        switch (kind) {
            case "rain":
                rain = nameRain;
                cloud = 0.9f;
                break;
            case "snow":
                snow = nameRain;
                // Snow with sleet or rain words adds rain at half the snow level: snow 0.75 gives
                // rain 0.375.
                if (sleet || s.contains("rain")) rain = snow * 0.5f;
                cloud = 0.9f;
                break;
            case "cloud":
                cloud = (s.contains("partly") || s.contains("few")) ? 0.4f
                        : (s.contains("mostly") ? 0.7f : 0.9f);
                // "mostly sunny" would have matched "mostly" at 0.7 just above. This brings it
                // down to 0.25.
                if (s.contains("sunny") && s.contains("mostly")) cloud = 0.25f;
                break;
            default:
                cloud = s.contains("partly") ? 0.35f : (s.contains("mostly") ? 0.15f : 0f);
                break;
        }

        // A low chance of precipitation thins the falling.
        if (pop >= 0 && (rain > 0f || snow > 0f) && pop < 40) {
            rain *= 0.6f;
            snow *= 0.6f;
        }
    }

    // A fresh station reading overrides the forecast.
    private void station(Map<String, Object> st) {
        fromStation = true;
        if (st.get("wind_mph") instanceof Number) wind = ((Number) st.get("wind_mph")).floatValue();
        if (st.get("wind_deg") instanceof Number) windDeg = ((Number) st.get("wind_deg")).floatValue();
        if (st.get("temp_f") instanceof Number) temp = (int) Math.round(
                ((Number) st.get("temp_f")).doubleValue());
        if (st.get("rain_in_hr") instanceof Number) {
            double r = ((Number) st.get("rain_in_hr")).doubleValue();
            if (r <= 0) {
                rain = 0f;
                // A dry reading only downgrades a rain kind. A snow kind and its snow level stay.
                if ("rain".equals(kind)) kind = "cloud";
            } else {
                // Any measurable rain starts at 0.25 and reaches 1 at 0.3 in/hr: 0.1 in/hr gives
                // 0.25 + 0.75 * 0.333 = 0.5.
                float lvl = (float) Math.min(1, 0.25 + 0.75 * (r / 0.3));
                // temp here is the station's temp_f when it had one, since that is read first,
                // else the forecast temp.
                if (temp <= 32) {
                    snow = Math.max(snow, lvl);
                    kind = "snow";
                } else {
                    rain = lvl;
                    kind = "rain";
                }
                cloud = Math.max(cloud, 0.85f);
            }
        }
        Object km = st.get("lightning_km");
        // A strike under 20 km sets thunder. A far or missing strike never clears thunder the
        // forecast already set.
        if (km instanceof Number && ((Number) km).doubleValue() < 20) thunder = true;
    }

    /** The station reading is at most STATION_FRESH_MS old and at most a minute ahead. */
    static boolean stationFresh(Map<String, Object> st, long nowMs) {
        long at = Arc.num(st, "at", 0);
        if (at <= 0) at = WeatherRules.isoMs(Arc.str(st, "updated"));
        // Accepts a reading up to one minute ahead of nowMs and up to STATION_FRESH_MS (15 min)
        // behind it.
        return at > 0 && nowMs - at >= -60_000 && nowMs - at <= STATION_FRESH_MS;
    }

    /**
     * The snow lying on a roof, not falling through it: it builds over past snow hours at or below
     * 34 degrees and melts over warmer hours.
     */
    static float roofSnow(Map<String, Object> weather, long nowMs) {
        if (weather == null) return 0f;
        float cover = 0f;
        for (Object o : Arc.list(weather.get("scene"))) {
            Map<String, Object> h = Arc.map(o);
            long at = Arc.num(h, "at", 0);
            // Only hours up to now count, read in ascending order, so cover is what has built up
            // so far.
            if (at <= 0 || at > nowMs) break;
            // A missing temp reads 40, which counts as a melting hour.
            long t = Arc.num(h, "temp", 40);
            String w = Arc.str(h, "text");
            boolean heavy = w != null && w.toLowerCase(Locale.US).contains("heavy");
            if ("snow".equals(Arc.str(h, "kind")) && t <= 34) cover += heavy ? 0.3f : 0.15f;
            else if (t > 34) cover -= 0.1f;
            // Clamping each hour keeps melt from carrying below 0: 0.15, then two warm hours,
            // gives 0, not -0.05.
            cover = Math.max(0f, Math.min(1f, cover));
        }
        return cover;
    }

    /** The strongest number in a wind phrase, in mph: "20 mph gusts to 30" reads 30. */
    static double windMph(String ws) {
        if (ws == null) return 0;
        double best = 0;
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)").matcher(ws);
        while (m.find()) best = Math.max(best, Double.parseDouble(m.group(1)));
        return best;
    }

    private static final String[] POINTS =
            {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /** Bearing of a compass point, 0 north; NaN when the word is no point. */
    static float windDeg(String point) {
        if (point == null) return Float.NaN;
        String p = point.trim().toUpperCase(Locale.US);
        // Each point is 22.5 degrees on from the last: NNE 22.5, E 90, NW 315.
        for (int i = 0; i < POINTS.length; i++) if (POINTS[i].equals(p)) return i * 22.5f;
        return Float.NaN;
    }

    /** The last compass point of a wind phrase: "from the SW at 12" reads SW; null when none. */
    private static String lastPoint(String ws) {
        if (ws == null) return null;
        String[] w = ws.trim().split("\\s+");
        for (int i = w.length - 1; i >= 0; i--) if (!Float.isNaN(windDeg(w[i]))) return w[i];
        return null;
    }

    /**
     * The wind's sideways push, -1 (blowing hard west) to +1 (blowing hard east), 0 in a calm.
     * The bearing is where the wind blows FROM, so the push is opposite: 315 blows SE, east.
     */
    float push() {
        // The bearing is turned by 180 and scaled by wind up to 30 mph. 315 at 15 mph gives
        // sin(495°) * 0.5 ≈ 0.35.
        return (float) (Math.sin(Math.toRadians(windDeg + 180.0f)) * Math.min(1.0, wind / 30.0));
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s cloud %.2f rain %.2f snow %.2f fog %.2f wind %.0f mph from %.0f%s roof snow %.2f%s",
                kind, cloud, rain, snow, fog, wind, windDeg, thunder ? " thunder" : "", roofSnow,
                fromStation ? " (station)" : "");
    }

    static WeatherScene at(Map<String, Object> weather, Map<String, Object> sta, long nowMs, long staAt) {
        WeatherScene w = new WeatherScene();
        // Order matters: fill() sets the forecast, then station() overwrites only the values the
        // reading carries.
        w.fill(hour(weather, nowMs));
        w.roofSnow = roofSnow(weather, nowMs);
        // Freshness is judged against staAt. staAt must also lie within STATION_NEAR_MS (30 min)
        // of the frame time nowMs.
        if (sta != null && stationFresh(sta, staAt) && Math.abs(nowMs - staAt) <= STATION_NEAR_MS) {
            w.station(sta);
        }
        return w;
    }
}
