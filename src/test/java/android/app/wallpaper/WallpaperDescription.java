package android.app.wallpaper;

/**
 * Stand-in for the API 36 class that Robolectric 4.18.1's WallpaperManager shadow names in its
 * methods; android-all 35 has none, and the shadow cannot load without it. Nothing calls it.
 */
public final class WallpaperDescription {
}
