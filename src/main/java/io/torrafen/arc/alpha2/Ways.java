package io.torrafen.arc.alpha2;

import android.app.Activity;

/**
 * The ways Arc can sit on the phone: keep the phone as it is, Arc's live wallpaper, or Arc as the
 * home screen, and the component switches and system screens each way needs.
 */
final class Ways {
    /**
     * Request code for the home-role request; the result comes back to the activity's
     * onActivityResult.
     */
    static final int ASK_HOME = 41;

    private Ways() {}

    /**
     * Turns the home entry on or off: the GlassHome alias, or the OneHome alias when {@link #one}
     * holds. With {@code on} false both are disabled.
     */
    static void homeAlias(android.content.Context c, boolean on) {
        // At most one alias is ever enabled. DONT_KILL_APP keeps the running app alive across the
        // switch.
        boolean one = one(c);
        c.getPackageManager().setComponentEnabledSetting(homeAlias(c),
                on && !one ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                android.content.pm.PackageManager.DONT_KILL_APP);
        c.getPackageManager().setComponentEnabledSetting(oneAlias(c),
                on && one ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                android.content.pm.PackageManager.DONT_KILL_APP);
    }

    static android.content.ComponentName oneAlias(android.content.Context c) {
        return new android.content.ComponentName(c.getPackageName(), "io.torrafen.arc.alpha2.OneHome");
    }

    /** One is used only off TV and watch, and while the one_home preference holds (on by default). */
    static boolean one(android.content.Context c) {
        return !Plain.tv(c) && !Plain.watch(c) && Prefs.of(c).getBoolean("one_home", true);
    }

    static void setOne(Activity a, boolean on) {
        Prefs.of(a).edit().putBoolean("one_home", on).apply();
        // The alias is changed only while the saved way is "home". Otherwise it stays off until
        // apply() picks home.
        if ("home".equals(Prefs.way(a))) { homeAlias(a, true); goHome(a); }
    }

    static android.content.ComponentName homeAlias(android.content.Context c) {
        // The name is derived from GlassActivity's own class name, so the alias sits in the same
        // package.
        return new android.content.ComponentName(c.getPackageName(),
                GlassActivity.class.getName().replace("GlassActivity", "GlassHome"));
    }

    static boolean isHome(android.content.Context c) {
        android.content.pm.ResolveInfo r = c.getPackageManager().resolveActivity(
                new android.content.Intent(android.content.Intent.ACTION_MAIN)
                        .addCategory(android.content.Intent.CATEGORY_HOME),
                android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        // If no default home is set, the resolver's own activity is returned, and the package test
        // fails.
        return r != null && r.activityInfo != null
                && c.getPackageName().equals(r.activityInfo.packageName);
    }

    /** Is this app's live wallpaper the current wallpaper? */
    static boolean skyIsWallpaper(android.content.Context c) {
        try {
            android.app.WallpaperInfo info = android.app.WallpaperManager.getInstance(c).getWallpaperInfo();
            return info != null && c.getPackageName().equals(info.getPackageName());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Saves the chosen way and acts on it: "keep", "wallpaper", or else home. */
    static void apply(final Activity a, String way) {
        String old = Prefs.way(a);
        // The way is saved before any system screen opens, so a cancelled picker still leaves the
        // new way saved.
        Prefs.setWay(a, way);
        if ("keep".equals(way)) {
            homeAlias(a, false);
            // This reminder shows only when leaving the wallpaper way while Arc's wallpaper is
            // still set.
            if ("wallpaper".equals(old) && skyIsWallpaper(a)) pickWallpaperAgain(a);
        } else if ("wallpaper".equals(way)) {
            homeAlias(a, false);
            android.content.Intent live = new android.content.Intent(
                    android.app.WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    .putExtra(android.app.WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                            new android.content.ComponentName(a, SkyWallpaper.class));
            try { a.startActivity(live); } catch (RuntimeException e) {
                // The fallback is the generic chooser, for phones that lack the direct
                // live-wallpaper intent.
                try { a.startActivity(new android.content.Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")); }
                catch (RuntimeException e2) { Plain.note(a, "This phone has no live wallpaper picker."); }
            }
        } else {
            // The home way: the One alias when One is in use, else the Home alias.
            homeAlias(a, true);
            // Ask for the home role where the platform has one (Android 10+ RoleManager).
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                android.app.role.RoleManager rm = a.getSystemService(android.app.role.RoleManager.class);
                if (rm != null && rm.isRoleAvailable(android.app.role.RoleManager.ROLE_HOME)
                        && !rm.isRoleHeld(android.app.role.RoleManager.ROLE_HOME)) {
                    try {
                        // It returns here; nothing else runs until the role result arrives under
                        // ASK_HOME.
                        a.startActivityForResult(rm.createRequestRoleIntent(android.app.role.RoleManager.ROLE_HOME), ASK_HOME);
                        return;
                    } catch (RuntimeException ignored) {}
                }
                // This runs when the role is already held, or when the request intent couldn't
                // start.
                if (rm != null && rm.isRoleHeld(android.app.role.RoleManager.ROLE_HOME)) {
                    goHome(a); // the role is already held: go home now
                    return;
                }
            }
            // Otherwise the system's default-home settings.
            try { a.startActivity(new android.content.Intent(android.provider.Settings.ACTION_HOME_SETTINGS)); }
            catch (RuntimeException e) { goHome(a); }
        }
    }

    /** Press home now. */
    static void goHome(Activity a) {
        try {
            a.startActivity(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                    .addCategory(android.content.Intent.CATEGORY_HOME)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {}
    }

    /**
     * Android can't restore a previous wallpaper, so the user is sent to the picker to choose it.
     */
    private static void pickWallpaperAgain(final Activity a) {
        Plain.card(a, "Your own wallpaper",
                "Android doesn't let an app put back the wallpaper you had. Pick yours again: the phone's own picker opens next.",
                null, "Pick my wallpaper", new Runnable() { public void run() {
                    try { a.startActivity(android.content.Intent.createChooser(
                            new android.content.Intent(android.content.Intent.ACTION_SET_WALLPAPER), "Pick your wallpaper")); }
                    catch (RuntimeException e) { Plain.note(a, "Open the phone's Settings → Wallpaper."); }
                } }, "Not now", null);
    }
}
