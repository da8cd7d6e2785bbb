package io.torrafen.arc.alpha2;

import android.content.Context;

/**
 * The Look Tables: Plain, Tri, and Auto (Plain by day, Tri after sunset).
 */
final class LookTable {
  private LookTable() {}

  static final String PLAIN = "plain";
  static final String TRI = "tri";
  static final String AUTO = "auto";
  static final String DEFAULT = AUTO;

  /**
   * MODES, MODE_NAMES and MODE_LINES are parallel arrays; keep their orders in step.
   */
  static final String[] MODES = {PLAIN, TRI, AUTO};
  static final String[] MODE_NAMES = {"Plain", "Tri", "Auto"};
  static final String[] MODE_LINES = {
      "The gold and teal, day and night",
      "Red comes near, blue stays far, on true black "
          + "(best on an AMOLED phone in a dim room)",
      "Plain by day, Tri after sunset"};

  /** One table: colors for near, far, passing, ground and text. */
  static final class Colors {
    final String id;
    final int near, far, passing, ground, text, textDim;

    Colors(String id, int near, int far, int passing, int ground, int text, int textDim) {
      this.id = id; this.near = near; this.far = far; this.passing = passing;
      this.ground = ground; this.text = text; this.textDim = textDim;
    }
  }

  static final Colors PLAIN_COLORS =
      new Colors(PLAIN, 0xFFFFD27A, 0xFF7FE3D8, 0xFFE8EAF0, 0xFF0B1424,
          0xFFF3F5F8, 0xFFAEB8C8);

  /** Tri: on true black. */
  static final Colors TRI_COLORS =
      new Colors(TRI, 0xFFFF1E1E, 0xFF1E3CFF, 0xFF8A2BFF, 0xFF000000,
          0xFFFFFFFF, 0xFFB8B8C8);

  /**
   * Normalizes any input to a known id: null and unknown strings become DEFAULT, which is AUTO.
   */
  static String mode(String s) {
    if (s != null) for (String m : MODES) if (m.equals(s)) return m;
    return DEFAULT;
  }

  /** After sunset: the Sun's altitude below -0.833 degrees. */
  static boolean afterSunset(double altitude) { return altitude < -0.833; }

  /** The colors a table wears, given where the Sun is right now. */
  static Colors resolve(String modeId, double sunAltitude) {
    String id = mode(modeId);
    if (TRI.equals(id)) return TRI_COLORS;
    if (AUTO.equals(id)) return afterSunset(sunAltitude) ? TRI_COLORS : PLAIN_COLORS;
    return PLAIN_COLORS;
  }

  // --- the distances, as color ------------------------------------------
  // 0 = far away, 0.5 = the moment of passing, 1 = here now. Two segments,
  // so the passing color sits at the midpoint.

  static int lean(Colors c, float fraction) {
    // Out-of-range fractions clamp to far or near. A fraction of 0.25 gives mix(far, passing,
    // 0.5), exactly 0.5 gives passing, and 0.75 gives mix(passing, near, 0.5).
    float f = Math.max(0f, Math.min(1f, fraction));
    return (f < 0.5f) ? mix(c.far, c.passing, f * 2f)
                      : mix(c.passing, c.near, f * 2f - 1f);
  }

  /** The resting color: the text color itself. */
  static int rest(Colors c) { return c.text; }

  /** Fades from the near color to the far color. */
  static int sink(Colors c, float toR) {
    return mix(c.near, c.far, Math.max(0f, Math.min(1f, toR)));
  }

  /** Scale 0.85 at 0, 1.0 at 1. */
  static float leanScale(float toR) {
    // For example, 0.5 gives 0.925.
    return Math.max(0f, Math.min(1f, toR)) * 0.15f + 0.85f;
  }

  /**
   * Blends all four channels, alpha included, rounding each one. mix(0xFF000000, 0xFFFFFFFF, 0.5)
   * gives 0xFF808080, because 127.5 rounds to 128.
   */
  static int mix(int a, int b, float t) {
    t = Math.max(0f, Math.min(1f, t));
    int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
    int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
    return (Math.round(aa + (ba - aa) * t) << 24)
        | (Math.round(ar + (br - ar) * t) << 16)
        | (Math.round(ag + (bg - ag) * t) << 8)
        | Math.round(ab + (bb - ab) * t);
  }

  static int alpha(int argb, float a) {
    // For example, a = 0.5 gives alpha 128 (0x80). The RGB bits are kept as they are.
    int al = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
    return (argb & 0x00FFFFFF) | (al << 24);
  }

  // --- shared prefs -----------------------------------------------------

  static String saved(Context c) {
    // A stored value that is not a known mode reads back as AUTO.
    return mode(Prefs.look(c).getString("look_table", DEFAULT));
  }

  static void save(Context c, String id) {
    // The id is normalized before writing, so only known mode ids are ever stored.
    Prefs.look(c).edit().putString("look_table", mode(id)).apply();
  }

  /** The current table, resolved once. */
  static Colors now(Context c) {
    double[] wh = Prefs.where(c);
    // Position and sun are read on every call, so in AUTO mode two calls can return different
    // tables.
    double sunAltitude = Sky.sun(wh[0], wh[1], System.currentTimeMillis())[0];
    return resolve(saved(c), sunAltitude);
  }
}
