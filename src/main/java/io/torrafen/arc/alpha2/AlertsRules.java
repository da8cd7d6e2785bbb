package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Weather alerts from the NWS active-alerts endpoint: the parse, the choice of
 * the one alert to show, its copy, and the colours, vibration and motion that
 * dress the screen for it. Pure Java, no Android types.
 */
final class AlertsRules {

  private AlertsRules() {}

  /** The active alerts at one point, coordinates to four decimals. */
  static String url(double lat, double lon) {
    // Four decimals is about ten metres, so nearby fixes build the same URL.
    return String.format(Locale.US, "https://%s/alerts/active?point=%.4f,%.4f", "api.weather.gov",
        lat, lon);
  }

  static final String TORNADO = "tornado";
  static final String FLASH_FLOOD = "flash_flood";
  static final String FLOOD = "flood";
  static final String WINTER = "winter";
  static final String WIND = "wind";
  static final String HEAT = "heat";
  static final String OTHER = "other";

  /** The kinds in priority order: the index is the rank. */
  static final String[] RANK =
      {TORNADO, FLASH_FLOOD, FLOOD, WINTER, WIND, HEAT, OTHER};

  /** Event name → kind, first keyword wins; unknown → {@link #OTHER}. */
  static String kind(String event) {
    if (event == null) return OTHER;
    String e = event.toLowerCase(Locale.US);
    if (e.contains("tornado")) return TORNADO;
    if (e.contains("flash flood")) return FLASH_FLOOD;
    if (e.contains("flood")) return FLOOD;
    if (e.contains("winter") || e.contains("blizzard") || e.contains("ice storm")
        || e.contains("snow") || e.contains("freez") || e.contains("wind chill")
        || e.contains("cold")) return WINTER;
    if (e.contains("wind") || e.contains("severe thunderstorm") || e.contains("dust")) return WIND;
    if (e.contains("heat")) return HEAT;
    return OTHER;
  }

  static final int NONE = 0;
  static final int ADVISORY = 1;
  static final int WATCH = 2;
  static final int WARNING = 3;

  /**
   * 0 none · 1 advisory · 2 watch · 3 warning. "warning" is checked before
   * "watch", so a warning always wins.
   */
  static int level(String event) {
    if (event == null) return NONE;
    String e = event.toLowerCase(Locale.US);
    if (e.contains("warning") || e.contains("emergency")) return WARNING;
    if (e.contains("watch")) return WATCH;
    if (e.contains("advisory") || e.contains("statement")) return ADVISORY;
    return ADVISORY;  // anything else counts as an advisory
  }

  /** Earlier in {@link #RANK} wins; unknown kinds rank last. */
  static int rank(String kind) {
    for (int i = 0; i < RANK.length; i++)
      if (RANK[i].equals(kind)) return i;
    return RANK.length;
  }

  /**
   * GeoJSON features → plain alert maps. Drops the expired (`ends`, else
   * `expires`, in the past; no timestamp reads as live) and the superseded
   * (`status` set and not Actual, or `messageType` Cancel). Unknown fields are
   * ignored.
   */
  @SuppressWarnings("unchecked")
  static List<Object> parse(Map<String, Object> body, long nowMs) {
    List<Object> out = new ArrayList<>();
    if (body == null) return out;
    for (Object featureOb : Arc.list(body.get("features"))) {
      Map<String, Object> feature = Arc.map(featureOb);
      Map<String, Object> p = Arc.map(feature.get("properties"));
      String event = Arc.str(p, "event");
      if (event == null) continue;
      String status = Arc.str(p, "status");
      String type = Arc.str(p, "messageType");
      if (status != null && !"Actual".equalsIgnoreCase(status)) continue;
      if ("Cancel".equalsIgnoreCase(type)) continue;
      // A missing or unreadable `ends` is replaced by `expires`. The kept value can still be 0,
      // and 0 means no expiry.
      long ends = WeatherRules.isoMs(Arc.str(p, "ends"));
      if (ends <= 0) ends = WeatherRules.isoMs(Arc.str(p, "expires"));
      if (ends > 0 && ends <= nowMs) continue;  // expired; no timestamp reads live
      LinkedHashMap<String, Object> a = new LinkedHashMap<>();
      String id = Arc.str(p, "id");
      // This is a fallback key for the once-per-id flags, e.g. "Flood Warning@0" when there is no
      // timestamp either.
      if (id == null) id = event + "@" + ends;
      a.put("id", id);
      a.put("event", event);
      a.put("kind", kind(event));
      // Stored as a long, like `ends`, for Arc.num.
      a.put("level", (long) level(event));
      a.put("ends", ends);
      String hl = Arc.str(p, "headline");
      a.put("headline", hl != null ? hl : event);
      String desc = Arc.str(p, "description");
      String instr = Arc.str(p, "instruction");
      // This joins description and instruction with a blank line. The trim drops the leading break
      // when only the instruction exists, and gives "" when both are missing.
      a.put("text", ((desc == null ? "" : desc)
          + (instr == null ? "" : "\n\n" + instr)).trim());
      out.add(a);
    }
    return out;
  }

  /** Level, then rank (lower wins), then the feed's own order. */
  static Map<String, Object> top(Map<String, Object> body, long nowMs) {
    Map<String, Object> best = null;
    if (body == null) return null;
    for (Object ao : Arc.list(body.get("alerts"))) {
      Map<String, Object> a = Arc.map(ao);
      long ends = Arc.num(a, "ends", 0);
      if (ends > 0 && ends <= nowMs) continue;
      // better() is strict, so on a full tie the earlier alert stays.
      if (best == null || better(a, best)) best = a;
    }
    return best;
  }

  private static boolean better(Map<String, Object> a, Map<String, Object> than) {
    long la = Arc.num(a, "level", 0), lt = Arc.num(than, "level", 0);
    if (la != lt) return la > lt;
    return rank(Arc.str(a, "kind")) < rank(Arc.str(than, "kind"));
  }

  static boolean warning(Map<String, Object> alert) {
    return alert != null && Arc.num(alert, "level", 0) >= WARNING;
  }

  /** The head chip's copy: the event, uppercased, and its `ends` hour. */
  static String chip(Map<String, Object> alert, TimeZone tz) {
    if (alert == null) return "";
    String event = Arc.str(alert, "event");
    String head = (event != null ? event : "WEATHER ALERT").toUpperCase(Locale.US);
    long ends = Arc.num(alert, "ends", 0);
    return ends > 0 ? head + " · until " + clock(ends, tz) : head;
  }

  /**
   * The line for the device voice: the event in sentence case, its `ends`
   * hour, and where to find the full text.
   */
  static String spoken(Map<String, Object> alert, TimeZone tz) {
    if (alert == null) return "";
    String event = Arc.str(alert, "event");
    // Only the first letter stays capital: "TORNADO WARNING" becomes "Tornado warning".
    String ev = event != null
        ? event.substring(0, 1).toUpperCase(Locale.US) + event.substring(1).toLowerCase(Locale.US)
        : "Weather alert";
    long ends = Arc.num(alert, "ends", 0);
    return ev + (ends > 0 ? " until " + clock(ends, tz) : "")
        + ". Tap the top line for the full text.";
  }

  /** "h:mm AM/PM" in the supplied zone. */
  static String clock(long ms, TimeZone tz) {
    Calendar c = Calendar.getInstance(tz, Locale.US);
    c.setTimeInMillis(ms);
    int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
    // Hour 0 shows as 12 AM, hour 12 as 12 PM and hour 13 as 1 PM. Minutes under ten get a zero,
    // so 9:07.
    return (h % 12 == 0 ? 12 : h % 12) + ":" + (m < 10 ? "0" : "") + m + (h < 12 ? " AM" : " PM");
  }

  // === Pattern and once ======================================================

  /**
   * Vibration timings in milliseconds, off/on alternating from an initial 0
   * delay, for warnings only; each kind gets its own shape so they can be told
   * apart without looking.
   */
  static long[] pattern(Map<String, Object> alert) {
    if (!warning(alert)) return null;
    String kind = Arc.str(alert, "kind");
    switch (kind == null ? OTHER : kind) {
      case TORNADO:     // three long pulses
        return new long[] {0, 900, 250, 900, 250, 900};
      case FLASH_FLOOD: // a fast warble
        return new long[] {0, 180, 120, 180, 400, 180, 120, 180, 400, 180, 120, 180};
      case FLOOD:       // two long pulses
        return new long[] {0, 600, 500, 600};
      case WINTER:      // a long pulse and a short one
        return new long[] {0, 800, 300, 200};
      case WIND:        // two short pulses and a long one
        return new long[] {0, 150, 120, 150, 120, 700};
      case HEAT:        // an even pair
        return new long[] {0, 700, 700, 700};
      default:
        return new long[] {0, 500, 300, 500};
    }
  }

  /**
   * Three flags, once per alert id: all true the first time a warning is seen,
   * all false otherwise. The id is recorded in {@code spoken}.
   */
  static boolean[] once(Map<String, Object> alert, Set<String> spoken) {
    if (alert == null) return new boolean[] {false, false, false};
    String id = Arc.str(alert, "id");
    if (id == null || spoken.contains(id)) return new boolean[] {false, false, false};
    spoken.add(id);
    boolean warning = warning(alert);
    return new boolean[] {warning, warning, warning};
  }

  // === The dressing, as functions of the alert =================================

  /**
   * The radar ring's colour: a watch amber, a warning red and pulsing unless
   * motion mode 2 holds it still; 0 for none.
   */
  static int ring(Map<String, Object> alert, long nowMs, int motion) {
    if (alert == null) return 0;
    long lv = Arc.num(alert, "level", 0);
    if (lv >= WARNING) {
      if (motion == 2) return RING_WARNING;
      // This swings between a dark red at pulse 0 and RING_WARNING's red at pulse 1. The OR makes
      // it opaque. Motion mode 2 gives that end colour held still.
      return Sky.mix(0xB84848, 0xFF7A7A, pulse(nowMs)) | 0xFF000000;
    }
    if (lv == WATCH) return RING_WATCH;
    // Advisories get no ring.
    return 0;
  }

  /** One pulse period, in milliseconds. */
  static final long PULSE_MS = 1400L;

  /** 0..1 along a cosine over {@link #PULSE_MS}, the same at equal instants. */
  static float pulse(long nowMs) {
    return (float) (0.5 - Math.cos(nowMs % PULSE_MS / (double) PULSE_MS * 2.0 * Math.PI) * 0.5);
  }

  /** A warning pulses unless motion mode 2 holds it still; a watch stands. */
  static boolean pulses(Map<String, Object> alert, int motion) {
    return warning(alert) && motion != 2;
  }

  static final int HALO_WARNING = 0xFFFF4D4D, RING_WARNING = 0xFFFF7A7A;
  static final int RING_WATCH = 0xFFFFC266;
  /** The alert chip's red. */
  static final int CHIP_RED = 0xFFFFB4B4;

  /**
   * A translucent atmosphere tint per kind, or 0 for wind and other; below a
   * warning its alpha is cut to two thirds.
   */
  static int veil(Map<String, Object> alert) {
    if (alert == null) return 0;
    String kind = Arc.str(alert, "kind");
    int c;
    switch (kind == null ? OTHER : kind) {
      case TORNADO:     c = 0x9A4F6650; break;
      case FLASH_FLOOD: c = 0x80303E48; break;
      case FLOOD:       c = 0x66404E58; break;
      case WINTER:      c = 0x60D6DEE8; break;
      case HEAT:        c = 0x55FFF4E0; break;
      default:          return 0;
    }
    if (Arc.num(alert, "level", 0) >= WARNING) return c;  // a warning dresses fully
    // This applies to every level below 3. The alpha byte scales by 2/3 in integers: tornado 0x9A
    // (154) becomes 102 (0x66), and winter 0x60 (96) becomes 64 (0x40).
    return ((c >>> 24) * 2 / 3 << 24) | (c & 0x00FFFFFF);  // a watch, attenuated (alpha ×2/3)
  }

  /** How full the river is drawn for a flood alert, 0..1. */
  static float river(Map<String, Object> alert) {
    if (alert == null) return 0;
    String kind = Arc.str(alert, "kind");
    boolean warning = warning(alert);
    // A flash flood always draws fuller than a plain flood at the same level.
    if (FLASH_FLOOD.equals(kind)) return warning ? 1.0f : 0.45f;
    if (FLOOD.equals(kind)) return warning ? 0.7f : 0.3f;
    return 0;
  }

  /** The wind drawn for a tornado or wind alert, or 0. */
  static float wind(Map<String, Object> alert) {
    if (alert == null) return 0;
    String kind = Arc.str(alert, "kind");
    if (TORNADO.equals(kind)) return warning(alert) ? 45f : 30f;
    if (WIND.equals(kind)) return warning(alert) ? 40f : 28f;
    return 0;
  }
}
