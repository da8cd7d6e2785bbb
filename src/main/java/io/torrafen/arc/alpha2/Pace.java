package io.torrafen.arc.alpha2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Named animation speeds (Slow, Normal, Fast, Instant): {@link #ms} scales
 * durations, {@link #hold} stretches dwells at Slow, {@link #smooth} is true
 * at Slow and Normal, {@link #lifted} counts dock lifts while learning.
 */
final class Pace {
    private Pace() {
    }

    static final String[] NAMES = {"Slow", "Normal", "Fast", "Instant"};
    /**
     * Indexed by stop, matching NAMES. Instant's 0 makes every paced duration 0.
     */
    private static final float[] FACTORS = {1.6f, 1f, 0.6f, 0f};

    private static volatile float factor = 1f;
    private static volatile int stop = 1;
    private static volatile boolean learning;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("triolume", 0);
    }

    /**
     * On first run seeds the pace — Normal when the install shows signs of
     * earlier use, Slow with learning on otherwise — then loads the stored stop.
     */
    static void init(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (!p.contains("pace")) {
            int seed;
            if (p.contains("drawer_sort") || new File(ctx.getFilesDir(), "doorways.json").exists()
                    || p.contains("mode") || p.contains("launcher"))
                seed = 1; // an install already in use starts at Normal
            else seed = 0; // a fresh install starts at Slow
            // Learning starts on only for the Slow seed, and the lift count starts at zero.
            p.edit().putInt("pace", seed).putBoolean("learning", seed != 1).putInt("dock_lifts", 0).apply();
        }
        // Stored values outside 0..3 are clamped before indexing FACTORS.
        stop = Math.max(0, Math.min(3, p.getInt("pace", 1)));
        factor = FACTORS[stop];
        learning = p.getBoolean("learning", false);
    }

    static int stop() {
        return stop;
    }

    static void set(Context ctx, int s) {
        prefs(ctx).edit().putInt("pace", Math.max(0, Math.min(3, s))).apply();
        // apply() updates the in-memory preferences at once, so init reloads the new stop.
        init(ctx);
    }

    static boolean learning() {
        return learning;
    }

    static void setLearning(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("learning", on).apply();
        init(ctx);
    }

    /** Scales an animation duration by the current pace. */
    static long ms(long base) {
        return Math.round(base * factor);
    }

    /** Progress of {@code t} over the paced duration {@code d}; 1 when that duration is zero. */
    static float t(long t, long d) {
        // At Slow a 250 ms base lasts 400 ms, so t=200 gives 0.5.
        long s = ms(d);
        return s <= 0 ? 1f : (float) t / (float) s;
    }

    /** Stretches a dwell time at the Slow stop. */
    static long hold(long baseMs) {
        // At Slow, 600 ms becomes 960 ms.
        return stop == 0 ? Math.round(baseMs * 1.6f) : baseMs;
    }

    /** True at Slow and Normal. */
    static boolean smooth() {
        return stop <= 1;
    }

    /** Counts a dock lift while learning; true exactly on the twentieth. */
    static boolean lifted(Context ctx) {
        if (!learning) return false;
        SharedPreferences p = prefs(ctx);
        int n = p.getInt("dock_lifts", 0) + 1;
        p.edit().putInt("dock_lifts", n).apply();
        // The count keeps rising past 20, so this is true only once.
        return n == 20;
    }
}
