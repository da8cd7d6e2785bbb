package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.UserHandle;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// The installed apps, read through LauncherApps: listing, icons, launching,
// and which app answers the phone's common intents.
final class Apps {

  // === The model =============================================================

  /** One launchable activity; its icon is loaded on first request. */
  static final class App {
    final String component, pkg, label;
    final LauncherActivityInfo info;
    Drawable icon;   // cached after the first icon() call
    App(LauncherActivityInfo info) {
      this.info = info;
      pkg = info.getComponentName().getPackageName();
      component = pkg + "/" + info.getComponentName().getClassName();
      label = String.valueOf(info.getLabel());
    }
  }

  // === The roster ============================================================

  /** The cached roster; cleared by {@link #forget()}. */
  private static List<App> all;

  /** The roster by component, "package/class". */
  private static final Map<String, App> byComponent = new HashMap<>();

  /**
   * Both caches clear together, so get() cannot return an entry from an older roster.
   */
  static synchronized void forget() {
    all = null;
    byComponent.clear();
  }

  /** Every launchable activity but our own, sorted by label. */
  static synchronized List<App> all(Context c) {
    if (all != null) return all;
    List<App> mine = new ArrayList<>();
    LauncherApps la = c.getSystemService(LauncherApps.class);
    UserHandle me = android.os.Process.myUserHandle();
    if (la != null) {
      for (LauncherActivityInfo ai : la.getActivityList(null, me)) {
        if (c.getPackageName().equals(ai.getComponentName().getPackageName())) continue;
        App a = new App(ai);
        mine.add(a);
        byComponent.put(a.component, a);
      }
    }
    // Labels compare case-insensitively. The sort is stable, so equal labels keep LauncherApps'
    // order.
    Collections.sort(mine, (a, b) -> a.label.compareToIgnoreCase(b.label));
    all = mine;
    return all;
  }

  static synchronized App get(Context c, String component) {
    if (component == null) return null;
    // Builds the roster first so byComponent is filled.
    all(c);
    return byComponent.get(component);
  }

  static Drawable icon(Context c, App a) {
    if (a.icon == null) {
      try {
        a.icon = a.info.getBadgedIcon(c.getResources().getDisplayMetrics().densityDpi);
      } catch (RuntimeException e) {
        a.icon = c.getPackageManager().getDefaultActivityIcon();
      }
    }
    return a.icon;
  }

  // === Launching ==============================================================

  /** The apps whose label contains the filter, roster order preserved. */
  static List<App> find(Context c, String filter) {
    List<App> out = new ArrayList<>();
    // A null or blank filter returns the whole roster as a new list.
    String f = filter == null ? "" : filter.trim().toLowerCase(Locale.US);
    for (App a : all(c))
      if (f.isEmpty() || a.label.toLowerCase(Locale.US).contains(f)) out.add(a);
    return out;
  }

  /** @param bounds the view the launch animates from, or null. False when the
   *  component is unusable or the launch fails. */
  static boolean open(Activity a, String component, View bounds) {
    if (component == null) return false;
    int slash = component.indexOf('/');
    if (slash < 0) return false;
    ComponentName cn = new ComponentName(component.substring(0, slash),
        component.substring(slash + 1));
    LauncherApps la = a.getSystemService(LauncherApps.class);
    try {
      Rect r = null;
      if (bounds != null) {
        int[] xy = new int[2];
        bounds.getLocationOnScreen(xy);
        // The view's rectangle in screen coordinates, which the system uses as the launch's source
        // bounds.
        r = new Rect(xy[0], xy[1], xy[0] + bounds.getWidth(), xy[1] + bounds.getHeight());
      }
      if (la != null) {
        la.startMainActivity(cn, android.os.Process.myUserHandle(), r, null);
      } else {
        a.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
      // True means the start was handed to the system, not that the app came up.
      return true;
    } catch (RuntimeException e) {
      Plain.note(a, "That app didn't open. It may have been removed.");
      return false;
    }
  }

  /** Opens the system's app info page for the component's package. */
  static void info(Activity a, String component) {
    if (component == null) return;
    // A component without a slash throws inside this try and ends in the note.
    try {
      a.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", component.substring(0, component.indexOf('/')), null)));
    } catch (RuntimeException e) {
      Plain.note(a, "The phone's app info didn't open.");
    }
  }

  // === The system's own answers ================================================

  /**
   * The roster component of the app that answers this intent by default, or
   * null when none does or only the system chooser would.
   */
  static String answering(Context c, Intent probe) {
    PackageManager pm = c.getPackageManager();
    ResolveInfo ri = null;
    try { ri = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY); }
    catch (RuntimeException ignored) { }
    String pkg = ri == null || ri.activityInfo == null ? null : ri.activityInfo.packageName;
    // "android" is the package that owns the system chooser, so no single app is the default.
    if (pkg == null || "android".equals(pkg)) return null;
    // Returns the first roster activity of that package in label order, not necessarily the
    // resolved one. Our own package is never in the roster, so it yields null.
    for (App a : all(c)) if (a.pkg.equals(pkg)) return a.component;
    return null;
  }

  /** The default dock: dialer, messages, camera and browser, as the phone resolves them. */
  static String[] defaultDock(Context c) {
    return new String[] {
        answering(c, new Intent(Intent.ACTION_DIAL)),
        answering(c, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))),
        answering(c, new Intent(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)),
        answering(c, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))),
    };
  }

  /** The first app whose lowercased label contains one of the words, tried in order. */
  static String named(Context c, String... contains) {
    for (String s : contains)
      for (App a : all(c))
        if (a.label.toLowerCase(Locale.US).contains(s)) return a.component;
    return null;
  }

  /** Opens the dialer. */
  static void dial(Activity a) {
    try { a.startActivity(new Intent(Intent.ACTION_DIAL)); }
    catch (ActivityNotFoundException e) { Plain.note(a, "This phone has no dialer."); }
  }

  private Apps() {}
}
