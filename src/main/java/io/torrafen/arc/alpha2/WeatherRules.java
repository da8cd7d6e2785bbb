package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** The shape of the internet side of weather, and nothing else.
 *
 *  <ol>
 *  <li>{@code GET /points/{lat},{lon}} names the two forecast URLs;</li>
 *  <li>the daily forecast — up to {@value #DAYS} daytime days;</li>
 *  <li>the hourly forecast — up to {@value #HOURS} hours after "now";</li>
 *  </ol>
 *
 *  The file written from these is the shape the scene rules read, so the
 *  bundled sample and the live build are one shape:
 *
 *  <pre>
 *  {
 *    "source": "api.weather.gov",
 *    "fetched": 1726550272000,                 // epoch ms (fresh gate)
 *    "place": "...", "lat": 37.5, "lon": 127.0,
 *    "now":  {"temp": 71, "unit": "F", "text": "Partly Cloudy", "kind": "partly",
 *             "wind": "8 mph SW", "wind_mph": 8, "wind_deg": 225},
 *    "hours": [ {"t": "3 PM", "temp": 73, "kind": "rain"} ],           // ≤ {@value #HOURS}
 *    "days":  [ {"name": "Thu", "text": "Partly cloudy", "hi": 74,
 *                "lo": 57, "kind": "partly"} ],                       // ≤ {@value #DAYS}
 *    "scene": [ {"at": 1726603200000, "temp": 71, "kind": "partly",  // ≤ {@value #SCENE_HOURS}
 *                "text": "Partly Cloudy", "wind_mph": 8, "wind_deg": 225, "pop": 8} ],
 *    "alerts": ...,                                                   // from AlertsRules
 *    "alerts_at": 1726642800000                                        // epoch ms of the alerts check
 *  }
 *  </pre>
 *
 *  {@code wind_deg} and {@code pop} are present only when known.
 */
final class WeatherRules {

    private WeatherRules() { }

    /** Today's forecast. */
    static final String FILE = "weather.json";
    /** Reload gate — ten minutes. */
    static final long CACHE_MS = 10 * 60_000L;
    /** Hours kept for the hourly strip. */
    static final int HOURS = 6;
    /** … and days — daytime periods only. */
    static final int DAYS = 4;
    /** Hourly steps kept for the scene. */
    static final int SCENE_HOURS = 24;
    /** The only host the forecast is fetched from. */
    static final String HOST = "api.weather.gov";
    /** Sent as User-Agent on every request. */
    static final String USER_AGENT = "TriolumeAlpha3/14 (weather room; kit)";

    /** {@code https://$HOST/points/{lat},{lon}}. */
    static String pointsUrl(double lat, double lon) {
        // Locale.US keeps the decimal point a '.', so 37.5 always becomes "37.5000", never
        // "37,5000".
        return String.format(Locale.US, "https://" + HOST + "/points/%.4f,%.4f", lat, lon);
    }

    /** Is the cached forecast still good enough to leave alone? A forecast
     *  never fetched, or stamped in the future, is not fresh. */
    static boolean fresh(Map<String, Object> w, long nowMs) {
        if (w == null) return false;
        long at = Arc.num(w, "fetched", 0L);
        // Fetched 12:00 is fresh through 12:09:59.999 and stale at 12:10:00. A missing stamp reads
        // as 0 and is never fresh.
        return at > 0 && nowMs - at >= 0 && nowMs - at < CACHE_MS;
    }

    /** The two URLs from a {@code /points/} answer — {@code {forecast,
     *  forecastHourly}} — accepted only on the service's own host. */
    static String[] forecastUrls(Map<String, Object> points) {
        Map<String, Object> prop = Arc.map(points.get("properties"));
        String day = Arc.str(prop, "forecast");
        String hrs = Arc.str(prop, "forecastHourly");
        // The trailing slash matters: a host that merely begins with the service's name is
        // refused.
        boolean ok = day != null && hrs != null
                && day.startsWith("https://" + HOST + "/")
                && hrs.startsWith("https://" + HOST + "/");
        return ok ? new String[] {day, hrs} : null;
    }

    /** The wire mapping — parsed daily and hourly forecasts + a resolved place
     *  + the instant it was fetched → the {@value #FILE} shape. */
    static Map<String, Object> build(Map<String, Object> day, Map<String, Object> hrs,
            String place, double lat, double lon, long fetchedMs, TimeZone tz) {
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("source", HOST);
        w.put("fetched", fetchedMs);
        w.put("place", place);
        w.put("lat", lat);
        w.put("lon", lon);

        List<Object> per = Arc.list(Arc.map(hrs.get("properties")).get("periods"));
        List<Object> d = Arc.list(Arc.map(day.get("properties")).get("periods"));
        // With no hourly periods, now falls back to temp 0, unit "F" and text "".
        Map<String, Object> nowS = per.isEmpty()
                ? new LinkedHashMap<>() : Arc.map(per.get(0));
        Map<String, Object> now = new LinkedHashMap<>();
        now.put("temp", Arc.num(nowS, "temperature", 0L));
        now.put("unit", Arc.str(nowS, "temperatureUnit") == null
                ? "F" : Arc.str(nowS, "temperatureUnit"));
        String desc = Arc.str(nowS, "shortForecast");
        now.put("text", desc == null ? "" : desc);
        now.put("kind", SkyScene.kind(desc));
        String ws = Arc.str(nowS, "windSpeed");
        String wd = Arc.str(nowS, "windDirection");
        // "8 mph" and "SW" give "8 mph SW"; a missing direction gives just "8 mph".
        now.put("wind", ws == null ? "" : (ws + (wd == null ? "" : " " + wd)).trim());
        now.put("wind_mph", (long) WeatherScene.windMph(ws));
        float ddeg = WeatherScene.windDeg(wd);
        // An unreadable direction gives NaN, and then the key is left out rather than stored.
        if (!Float.isNaN(ddeg)) now.put("wind_deg", (long) ddeg);
        w.put("now", now);

        // A full day of steps for the scene; the hourly strip stays its own
        // six-hour horizon.
        w.put("scene", scene(per));

        List<Object> hours = new ArrayList<>();
        // Index 0 is skipped, so at most HOURS entries come from periods 1 onward.
        for (int i = 1; i < per.size() && hours.size() < HOURS; i++) { // hour 0 is "now"
            Map<String, Object> p = Arc.map(per.get(i));
            Map<String, Object> h = new LinkedHashMap<>();
            h.put("t", hourLabel(Arc.str(p, "startTime"), tz));
            h.put("temp", Arc.num(p, "temperature", 0L));
            h.put("kind", SkyScene.kind(Arc.str(p, "shortForecast")));
            hours.add(h);
        }
        w.put("hours", hours);

        List<Object> days = new ArrayList<>();
        for (int i = 0; i < d.size() && days.size() < DAYS; i++) {
            Map<String, Object> p = Arc.map(d.get(i));
            // Night periods are skipped without counting toward DAYS.
            if (!Arc.yes(p, "isDaytime")) continue; // only daytime periods make a day
            Map<String, Object> dayS = new LinkedHashMap<>();
            String name = Arc.str(p, "name"); // "Thursday"
            if (name == null) name = "";
            else if (name.length() > 3 && !name.contains(" ")) name = name.substring(0, 3);
            dayS.put("name", name);
            String text = Arc.str(p, "shortForecast");
            dayS.put("text", text == null ? "" : text);
            dayS.put("hi", Arc.num(p, "temperature", 0L));
            // lo: the following night period's temperature, else the day's own
            Map<String, Object> nxt = i + 1 < d.size() ? Arc.map(d.get(i + 1)) : null;
            // When the next period is daytime or absent, lo equals hi.
            long lo = nxt != null && !Arc.yes(nxt, "isDaytime")
                    ? Arc.num(nxt, "temperature", 0L) : Arc.num(p, "temperature", 0L);
            dayS.put("lo", lo);
            dayS.put("kind", SkyScene.kind(Arc.str(p, "shortForecast")));
            days.add(dayS);
        }
        w.put("days", days);
        return w;
    }

    /** The hourly feed's startTimes carry the site's UTC offset
     *  ("2026-04-25T09:00:00-07:00"); the instant is read with that offset
     *  and shown on the clock of {@code tz}. Returns "h AM" / "h PM", or ""
     *  for a malformed time. */
    static String hourLabel(String iso, TimeZone tz) {
        if (iso == null || iso.length() < 16) return "";
        try {
            int y = Integer.parseInt(iso.substring(0, 4));
            int mo = Integer.parseInt(iso.substring(5, 7));
            int d = Integer.parseInt(iso.substring(8, 10));
            int hh = Integer.parseInt(iso.substring(11, 13));
            int mi = Integer.parseInt(iso.substring(14, 16));
            // The offset is taken only when the string is at least 25 characters.
            // "2026-04-25T09:00:00-07:00" gives "-07:00"; shorter strings are read as UTC.
            String off = iso.length() >= 25 ? iso.substring(19) : "Z";
            Calendar src = Calendar.getInstance(
                    TimeZone.getTimeZone("GMT" + ("Z".equals(off) ? "" : off)), Locale.US);
            // clear() drops the current time that getInstance filled in, milliseconds included, so
            // only the parsed fields count.
            src.clear();
            src.set(y, mo - 1, d, hh, mi, 0);
            Calendar local = Calendar.getInstance(tz, Locale.US);
            local.setTimeInMillis(src.getTimeInMillis());
            int h = local.get(Calendar.HOUR_OF_DAY);
            // Hour 0 shows as 12 AM, 12 as 12 PM, and 15 as 3 PM.
            return (h % 12 == 0 ? 12 : h % 12) + (h < 12 ? " AM" : " PM");
        } catch (RuntimeException e) { return ""; }
    }

    /** The atmosphere "now" paints from; "clear" when the file names none
     *  that is known. */
    static String kindNow(Map<String, Object> w) {
        String k = w == null ? null : Arc.str(Arc.map(w.get("now")), "kind");
        return SkyScene.known(k) ? k : "clear";
    }

    /** "67° · light rain" — one compressed line, read off the file; "" when
     *  there is no "now". */
    static String chip(Map<String, Object> w) {
        if (w == null || !(w.get("now") instanceof Map)) return "";
        Map<String, Object> now = Arc.map(w.get("now"));
        String text = Arc.str(now, "text");
        // temp 67 with text "Light Rain" gives "67° · light rain". Empty text falls back to the
        // kind.
        return Arc.num(now, "temp", 0L)
                + "\u00b0 \u00b7 " + ((text != null && !text.isEmpty())
                        ? text.toLowerCase(Locale.US) : kindNow(w));
    }

    /** Acceptance in miniature: the file says where it came from, {@code kind}
     *  names an atmosphere, and every count stays under its bound. Returns
     *  the names of what is off; empty means the file verifies. */
    static List<String> check(Map<String, Object> w) {
        List<String> off = new ArrayList<>();
        if (w == null) { off.add("no file"); return off; }
        if (!HOST.equals(Arc.str(w, "source")) && !"sample".equals(Arc.str(w, "source")))
            off.add("source");
        if (!(w.get("fetched") instanceof Number)) off.add("fetched");
        Map<String, Object> now = Arc.map(w.get("now"));
        if (!(now.get("temp") instanceof Number)) off.add("now.temp");
        if (!SkyScene.known(Arc.str(now, "kind"))) off.add("now.kind");
        // These bounds match the caps in build(), so a built file always passes them; change both
        // together.
        if (Arc.list(w.get("hours")).size() > HOURS) off.add("hours");
        if (Arc.list(w.get("days")).size() > DAYS) off.add("days");
        // Each bad entry adds its own name, so a name can repeat. Callers test only isEmpty().
        for (Object o : Arc.list(w.get("hours")))
            if (!SkyScene.known(Arc.str(Arc.map(o), "kind"))) off.add("hours.kind");
        for (Object o : Arc.list(w.get("days")))
            if (!SkyScene.known(Arc.str(Arc.map(o), "kind"))) off.add("days.kind");
        return off;
    }

    /** periods → {@link SkyScene}'s steps: epoch instants, a kind each,
     *  {@code wind_mph}, and {@code wind_deg} / {@code pop} when known.
     *  Periods without a readable start time are skipped. */
    static List<Object> scene(List<Object> per) {
        List<Object> out = new ArrayList<>();
        for (Object o : per) {
            // The cap is checked before parsing, so skipped periods do not use up any of the
            // SCENE_HOURS slots.
            if (out.size() >= SCENE_HOURS) break;
            Map<String, Object> p = Arc.map(o);
            long at = isoMs(Arc.str(p, "startTime"));
            // isoMs returns 0 for a malformed time, and such a period is dropped.
            if (at <= 0) continue;
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("at", at);
            s.put("temp", Arc.num(p, "temperature", 0L));
            String text = Arc.str(p, "shortForecast");
            s.put("kind", SkyScene.kind(text));
            s.put("text", text == null ? "" : text);
            s.put("wind_mph", (long) WeatherScene.windMph(Arc.str(p, "windSpeed")));
            float dir = WeatherScene.windDeg(Arc.str(p, "windDirection"));
            if (!Float.isNaN(dir)) s.put("wind_deg", (long) dir);
            // probability is an OBJECT ({"value": 8, …}) and its value may be null
            Map<String, Object> pop = Arc.map(p.get("probabilityOfPrecipitation"));
            if (pop.get("value") instanceof Number)
                s.put("pop", ((Number) pop.get("value")).longValue());
            out.add(s);
        }
        return out;
    }

    /** Parse an ISO-8601 time ("2026-09-17T02:00:00-07:00") to epoch ms
     *  using the offset it carries. Malformed input ⇒ {@code 0}, never a
     *  crash — the caller drops that period. */
    static long isoMs(String iso) {
        long out = 0;
        if (iso != null && iso.length() >= 19) {
            try {
                int y = Integer.parseInt(iso.substring(0, 4));
                int mo = Integer.parseInt(iso.substring(5, 7));
                int d = Integer.parseInt(iso.substring(8, 10));
                int h = Integer.parseInt(iso.substring(11, 13));
                int mi = Integer.parseInt(iso.substring(14, 16));
                int s = Integer.parseInt(iso.substring(17, 19));
                // The seconds end at index 19. Whatever follows is an optional fraction and then
                // the offset.
                String rest = iso.substring(19); // ".000-07:00" | "Z" | "-07:00"
                if (rest.startsWith(".")) {
                    int i = 1;
                    while (i < rest.length() && Character.isDigit(rest.charAt(i))) i++;
                    rest = rest.substring(i); // drop the fraction
                }
                // GMT±HH:MM parses as a fixed offset; "" or "Z" is plain GMT.
                TimeZone z = TimeZone.getTimeZone(rest.isEmpty() || rest.startsWith("Z")
                        ? "GMT" : "GMT" + rest);
                Calendar c = Calendar.getInstance(z, Locale.US);
                c.clear();
                // Calendar months are zero-based, so "09" is stored as 8.
                c.set(y, mo - 1, d, h, mi, s);
                out = c.getTimeInMillis();
            } catch (RuntimeException e) { out = 0; }
        }
        return out;
    }
}
