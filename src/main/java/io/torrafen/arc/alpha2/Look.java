package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The visual worlds as real values. The night world is written in code;
 * the home, office and evening worlds are read from color resources.
 * Screens opt in by implementing {@link World}; screens that do not keep
 * the night world.
 */
final class Look {

  /**
   * Screens whose activity implements this pick their world; any other screen gets NIGHT from
   * world().
   */
  interface World {
    int lookWorld();
    /** Whether this screen wants the status and nav bars themed to its
     *  background. */
    default boolean bars() { return true; }
  }

  /**
   * These values index CACHE, so they must stay 0 to 3 with no gaps.
   */
  static final int NIGHT = 0, HOME = 1, OFFICE = 2, EVENING = 3;

  // shared text sizes, in sp
  static final float TITLE = 24f;
  static final float BODY = 16f;
  static final float LABEL = 13f;

  private Look() {}

  /** OFFICE when this is a work place, HOME otherwise. */
  static int homeOrWork(Context c) { return work(c) ? OFFICE : HOME; }

  /** Whether this is a work place. */
  static boolean work(Context c) {
    if (Plain.kitCcc(c)) return true;
    try { if (!"".isEmpty()) return true; } catch (RuntimeException e) {}
    return false;
  }

  /**
   * The activity behind a context, found by walking the wrapper chain,
   * at most eight hops deep.
   */
  static Activity activity(Context c) {
    // Only ContextWrapper links are followed. A chain longer than eight wrappers, or one that ends
    // in a non-wrapper, yields null.
    Context x = c;
    for (int i = 0; i < 8 && x != null; i++) {
      if (x instanceof Activity) return (Activity) x;
      if (!(x instanceof ContextWrapper)) return null;
      x = ((ContextWrapper) x).getBaseContext();
    }
    return null;
  }

  /**
   * A null context, no activity, or an activity that is not a World all give NIGHT. A World that
   * reports NIGHT stays NIGHT even on TV.
   */
  static int world(Context c) {
    if (c == null) return NIGHT;
    Activity a = activity(c);
    if (!(a instanceof World)) return NIGHT;
    int w = ((World) a).lookWorld();
    if (w == NIGHT) return NIGHT;
    // on TV every styled world renders as the evening world
    if (Plain.tv(c)) return EVENING;
    return w;
  }

  static boolean styled(Context c) { return world(c) != NIGHT; }

  /** Light-surfaced worlds want dark icons (status and nav bars). */
  static boolean light(Context c) {
    int w = world(c);
    return w == HOME || w == OFFICE;
  }

  // -- palettes, built once per world ------------------------------------

  static final class Pal {
    int bg, surface, surface2, ink, ink2, line, accent, accentPressed;
    int onAccent, accentSoft, live, liveSoft, shadow, ok, bad;
  }

  /**
   * One palette per world, indexed by the world constant. Each is filled on first use and never
   * cleared, so its colors come from whichever context asked first.
   */
  private static final Pal[] CACHE = new Pal[4];

  /** The active world's palette. */
  static synchronized Pal pal(Context c) { return palOf(c, world(c)); }

  /**
   * A world's own palette, named directly; out-of-range worlds fall back
   * to the night world.
   */
  static synchronized Pal palOf(Context c, int world) {
    // For example, palOf(c, 7) and palOf(c, -1) both return the night palette.
    int w = (world < 0 || world > EVENING) ? NIGHT : world;
    if (CACHE[w] != null) return CACHE[w];
    Pal p = new Pal();
    if (w == NIGHT) {
      p.bg = 0xFF0B1424; p.surface = 0xFF142238; p.surface2 = 0x0FD9DFE8;
      p.ink = 0xFFF3F5F8; p.ink2 = 0xFFAEB8C8; p.line = 0x2ED9DFE8;
      p.accent = 0xFFE3B24A; p.accentPressed = 0xFFE3B24A;
      p.onAccent = 0xFF1A1405; p.accentSoft = 0x14E3B24A;
      p.live = 0xFFE3B24A; p.liveSoft = 0x14E3B24A; p.shadow = 0x00000000;
      p.ok = 0xFF5FCF8A; p.bad = 0xFFE86B6B;
    } else {
      // EVENING is the only world left at this point, so it reads the "eve" resources.
      String prefix = (w == HOME) ? "home" : (w == OFFICE) ? "office" : "eve";
      p.bg = colorRes(c, prefix, "bg");
      p.surface = colorRes(c, prefix, "surface");
      p.surface2 = colorRes(c, prefix, "surface_2");
      p.ink = colorRes(c, prefix, "ink");
      p.ink2 = colorRes(c, prefix, "ink_2");
      p.line = colorRes(c, prefix, "line");
      p.accent = colorRes(c, prefix, "accent");
      p.accentPressed = colorRes(c, prefix, "accent_pressed");
      p.onAccent = colorRes(c, prefix, "on_accent");
      p.accentSoft = colorRes(c, prefix, "accent_soft");
      p.live = colorRes(c, prefix, "live");
      p.liveSoft = colorRes(c, prefix, "live_soft");
      p.shadow = colorRes(c, prefix, "shadow");
      // good and bad share one color in every styled world
      p.ok = c.getColor(R.color.o24_ok);
      p.bad = c.getColor(R.color.o24_bad);
    }
    CACHE[w] = p;
    return p;
  }

  private static int colorRes(Context c, String world, String key) {
    int id;
    switch (world + "_" + key) {
      case "home_bg": id = R.color.o24_home_bg; break;
      case "home_surface": id = R.color.o24_home_surface; break;
      case "home_surface_2": id = R.color.o24_home_surface_2; break;
      case "home_ink": id = R.color.o24_home_ink; break;
      case "home_ink_2": id = R.color.o24_home_ink_2; break;
      case "home_line": id = R.color.o24_home_line; break;
      case "home_accent": id = R.color.o24_home_accent; break;
      case "home_accent_pressed": id = R.color.o24_home_accent_pressed; break;
      case "home_on_accent": id = R.color.o24_home_on_accent; break;
      case "home_accent_soft": id = R.color.o24_home_accent_soft; break;
      case "home_live": id = R.color.o24_home_live; break;
      case "home_live_soft": id = R.color.o24_home_live_soft; break;
      case "home_shadow": id = R.color.o24_home_shadow; break;
      case "office_bg": id = R.color.o24_office_bg; break;
      case "office_surface": id = R.color.o24_office_surface; break;
      case "office_surface_2": id = R.color.o24_office_surface_2; break;
      case "office_ink": id = R.color.o24_office_ink; break;
      case "office_ink_2": id = R.color.o24_office_ink_2; break;
      case "office_line": id = R.color.o24_office_line; break;
      case "office_accent": id = R.color.o24_office_accent; break;
      case "office_accent_pressed": id = R.color.o24_office_accent_pressed; break;
      case "office_on_accent": id = R.color.o24_office_on_accent; break;
      case "office_accent_soft": id = R.color.o24_office_accent_soft; break;
      case "office_live": id = R.color.o24_office_live; break;
      case "office_live_soft": id = R.color.o24_office_live_soft; break;
      case "office_shadow": id = R.color.o24_office_shadow; break;
      case "eve_bg": id = R.color.o24_eve_bg; break;
      case "eve_surface": id = R.color.o24_eve_surface; break;
      case "eve_surface_2": id = R.color.o24_eve_surface_2; break;
      case "eve_ink": id = R.color.o24_eve_ink; break;
      case "eve_ink_2": id = R.color.o24_eve_ink_2; break;
      case "eve_line": id = R.color.o24_eve_line; break;
      case "eve_accent": id = R.color.o24_eve_accent; break;
      case "eve_accent_pressed": id = R.color.o24_eve_accent_pressed; break;
      case "eve_on_accent": id = R.color.o24_eve_on_accent; break;
      case "eve_accent_soft": id = R.color.o24_eve_accent_soft; break;
      case "eve_live": id = R.color.o24_eve_live; break;
      case "eve_live_soft": id = R.color.o24_eve_live_soft; break;
      case "eve_shadow": id = R.color.o24_eve_shadow; break;
      // A world and key pair not listed here falls back to the office shadow color instead of
      // throwing.
      default: id = R.color.o24_office_shadow; break;
    }
    return c.getColor(id);
  }

  // -- the few named colors every screen needs ---------------------------

  static int bg(Context c) { return pal(c).bg; }
  static int surface(Context c) { return pal(c).surface; }
  /** The plain fill: a fixed night fill, the world's surface when styled. */
  static int plainFill(Context c) {
    // The night constants in plainFill, hint, sheet and edge are separate from the night palette,
    // so editing the NIGHT branch of palOf does not change them.
    return styled(c) ? pal(c).surface : 0xFF1D2D47;
  }
  static int ink(Context c) { return pal(c).ink; }
  static int ink2(Context c) { return pal(c).ink2; }
  /** Hint text: a fixed night value, the world's secondary ink when
   *  styled. */
  static int hint(Context c) {
    return styled(c) ? pal(c).ink2 : 0xFF8F9BB0;
  }
  static int line(Context c) { return pal(c).line; }
  static int accent(Context c) { return pal(c).accent; }
  static int onAccent(Context c) { return pal(c).onAccent; }

  /** The darker plain sheet in the night world; styled worlds keep the
   *  world's surface. */
  static int sheet(Context c) {
    return styled(c) ? pal(c).surface : 0xFF111C30;
  }

  /** The plain outline in the night world; the world's line when
   *  styled. */
  static int edge(Context c) {
    return styled(c) ? pal(c).line : 0x47D9DFE8;
  }

  /** The soft tint behind an accent note. */
  static int soft(Context c) { return pal(c).accentSoft; }

  // -- type -------------------------------------------------------------

  private static Typeface sans;
  private static Typeface sansMedium;
  private static Typeface sansBold;

  /**
   * Each face is created once and reused. The method is synchronized so two threads cannot both
   * create it.
   */
  static synchronized Typeface sans() {
    if (sans == null) sans = Typeface.create("sans-serif", Typeface.NORMAL);
    return sans;
  }
  static synchronized Typeface sansMedium() {
    if (sansMedium == null) sansMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    return sansMedium;
  }
  static synchronized Typeface sansBold() {
    if (sansBold == null) sansBold = Typeface.create("sans-serif", Typeface.BOLD);
    return sansBold;
  }

  // -- building blocks --------------------------------------------------

  /** Bars in the world's own colors, once per screen. */
  static void enter(Activity a) {
    // Unstyled screens and TV screens leave the system bar colors untouched.
    if (!styled(a) || Plain.tv(a)) return;
    // a World may opt out of themed bars (see World.bars).
    if (a instanceof World && !((World) a).bars()) return;
    Window w = a.getWindow();
    if (w == null) return;
    Pal p = pal(a);
    w.setStatusBarColor(p.bg);
    w.setNavigationBarColor(p.bg);
    // light worlds get dark status and nav bar icons
    View d = w.getDecorView();
    int vis = d.getSystemUiVisibility();
    final int LIGHT_BARS = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    // Only the two light-bar flags are toggled; every other visibility flag already on the decor
    // view is kept.
    d.setSystemUiVisibility(light(a) ? (vis | LIGHT_BARS) : (vis & ~LIGHT_BARS));
  }

  /** An icon, tinted with the given color. */
  static ImageView icon(Context c, int drawable, int tint, float dpSize) {
    ImageView v = new ImageView(c);
    v.setImageResource(drawable);
    v.setImageTintList(ColorStateList.valueOf(tint));
    v.setScaleType(ImageView.ScaleType.FIT_CENTER);
    v.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    v.setMinimumWidth(Plain.dp(c, dpSize));
    v.setMinimumHeight(Plain.dp(c, dpSize));
    return v;
  }

  /**
   * One mark: the given image, or an icon or numeral on a soft-accent
   * circle. At least 40dp (48dp on TV).
   */
  static View chip(Context c, int iconRes, android.graphics.drawable.Drawable image,
      String numeral) {
    Pal p = pal(c);
    android.widget.FrameLayout v = new android.widget.FrameLayout(c);
    // This size is the chip's minimum and also the exact size given to an image or numeral child.
    int d = Plain.dp(c, Plain.tv(c) ? 48 : 40);
    v.setMinimumWidth(d);
    v.setMinimumHeight(d);
    v.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // A supplied image wins over iconRes and numeral, and it is shown without the accent disk.
    if (image != null) {
      android.widget.ImageView img = new android.widget.ImageView(c);
      img.setImageDrawable(image);
      img.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
      v.addView(img, new android.widget.FrameLayout.LayoutParams(d, d, android.view.Gravity.CENTER));
      return v;
    }
    android.graphics.drawable.GradientDrawable disk = new android.graphics.drawable.GradientDrawable();
    disk.setShape(android.graphics.drawable.GradientDrawable.OVAL);
    disk.setColor(p.accentSoft);
    v.setBackground(disk);
    // An iconRes of 0 means no icon. With no icon and a null or empty numeral, the chip is a bare
    // disk.
    if (iconRes != 0) {
      int g = Plain.dp(c, Plain.tv(c) ? 26 : 22);
      // The icon asks for a 22dp minimum, but its layout params size it to g, which is 26dp on TV.
      v.addView(Look.icon(c, iconRes, p.accent, 22),
          new android.widget.FrameLayout.LayoutParams(g, g, android.view.Gravity.CENTER));
    } else if (numeral != null && !numeral.isEmpty()) {
      TextView n = Plain.text(c, numeral, Plain.tv(c) ? 22f : 18f, p.accent,
          sansBold());
      n.setGravity(android.view.Gravity.CENTER);
      n.setIncludeFontPadding(false);
      v.addView(n, new android.widget.FrameLayout.LayoutParams(d, d, android.view.Gravity.CENTER));
    }
    return v;
  }

  /** An empty state: an illustration with one plain line under it,
   *  content-described by that line. */
  static android.view.View empty(Context c, int illRes, String line) {
    android.widget.LinearLayout v = new android.widget.LinearLayout(c);
    v.setOrientation(android.widget.LinearLayout.VERTICAL);
    v.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
    v.setPadding(Plain.dp(c, 16), Plain.dp(c, 18), Plain.dp(c, 16), Plain.dp(c, 18));
    android.graphics.drawable.Drawable well = Plain.bg(pal(c).surface2,
        0, 0, 16, c);
    v.setBackground(well);
    android.widget.ImageView ill = new android.widget.ImageView(c);
    ill.setImageResource(illRes);
    ill.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
    // The illustration is hidden from accessibility; the container carries the line as its
    // description.
    ill.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    v.addView(ill, new android.widget.LinearLayout.LayoutParams(
        Plain.dp(c, Plain.tv(c) ? 240 : 200),
        Plain.dp(c, Plain.tv(c) ? 144 : 120)));
    TextView t = Plain.text(c, line, Plain.tv(c) ? 20f : 16f, pal(c).ink2, sans());
    t.setGravity(android.view.Gravity.CENTER);
    t.setPadding(0, Plain.dp(c, 10), 0, 0);
    v.addView(t);
    v.setContentDescription(line);
    return v;
  }

  /** A resting shadow on light worlds, in the world's own shadow color
   *  where the platform allows it. */
  static void lift(android.view.View v, float dpElevation) {
    // Dark worlds get no elevation at all, not even the platform default.
    if (!light(v.getContext())) return;
    // Below API 28 the elevation still applies, using the platform's default shadow color.
    v.setElevation(Plain.dp(v.getContext(), dpElevation));
    int shadow = pal(v.getContext()).shadow;
    // shadow colors need API 28+
    if (Build.VERSION.SDK_INT >= 28) {
      v.setOutlineAmbientShadowColor(shadow);
      v.setOutlineSpotShadowColor(shadow);
    }
  }
}
