package io.torrafen.arc.alpha2;

/**
 * Timing curves of the loading sea and of the glass's lean, Android-free. Times are in ms;
 * {@code slow} is the Slow pace stop, which stretches every period by 1.6 as Pace.hold does.
 */
final class SeaRules {
    private SeaRules() {}

    /** A lean left alone drops back to center after this. */
    static final long LEAN_MS = 4000;
    /** The O's travel toward a leaning bay, as a share of the span that way. */
    static final float LEAN_TRAVEL = 0.08f;
    /** The lean settles in this; 320 ms when slow, inside GlassView's 350 ms of redraws. */
    static final long LEAN_IN = 200;
    /** The harbor: the lantern drifts in, then the knot is tied, then pulled tight. */
    static final long LANTERN = 2000, KNOT = 600, PULL = 400;

    static long period(long ms, boolean slow) {
        return slow ? Math.round(ms * 1.6f) : ms;
    }

    /** 0..1 over period(d, slow), reaching 1 exactly when t does; 1 for a period of 0. */
    static float once(long t, long d, boolean slow) {
        long p = period(d, slow);
        if (p <= 0 || t >= p) return 1f;
        return t <= 0 ? 0f : (float) t / p;
    }

    /** Where t is within a repeating period, 0 up to 1. */
    static float phase(long t, long d, boolean slow) {
        long p = period(d, slow);
        return p <= 0 ? 0f : (float) (((t % p) + p) % p) / p;
    }

    /** A still running picture's opacity: full at the start, down to 0.55 and back every 2.4 s. */
    static float breath(long ms) {
        return Math.min(1f, 0.775f + 0.225f * (float) Math.cos(2 * Math.PI * phase(ms, 2400, false)));
    }

    /** Ease-out: quick at first, settling into 1. */
    static float out(float x) {
        float r = 1 - Math.max(0f, Math.min(1f, x));
        return 1 - r * r * r;
    }

    /** The buoy's lift above its rest, in box units; up first. */
    static float bob(float phase) {
        return 3f * (float) Math.sin(2 * Math.PI * phase);
    }

    /** The lighthouse beam's angle: one full turn per phase. */
    static float beam(float phase) {
        return phase * 360f;
    }

    /** The harbor waves' swing, 0..1, starting from the middle at 0.5. */
    static float swing(float phase) {
        return 0.5f + 0.5f * (float) Math.sin(2 * Math.PI * phase);
    }

    static float lantern(long t, boolean slow) {
        return out(once(t, LANTERN, slow));
    }

    /** The knot grows once the lantern is in. */
    static float knot(long t, boolean slow) {
        return once(t - period(LANTERN, slow), KNOT, slow);
    }

    /** The knot's scale: 1 at rest, drawn in to 0.8 and back as it is pulled tight. */
    static float pull(long t, boolean slow) {
        float x = once(t - period(LANTERN + KNOT, slow), PULL, slow);
        return 1f - 0.2f * (float) Math.sin(Math.PI * x);
    }

    /** Lock i lifts over 500 ms, the second 700 ms after the first; 1 is open. */
    static float latch(int i, long t, boolean slow) {
        return out(once(t - period(400 + 700L * i, slow), 500, slow));
    }

    /** How far the O has moved toward the leaning bay; all the way at once without motion. */
    static float leanOffset(long age, int span, boolean slow, boolean whisper) {
        return span * LEAN_TRAVEL * (whisper ? 1f : out(once(age, LEAN_IN, slow)));
    }

    /** The leaning bay's word brightens with the lean; full at once without motion. */
    static float leanWord(long age, boolean slow, boolean whisper) {
        return whisper ? 1f : out(once(age, LEAN_IN, slow));
    }

    static boolean leanExpired(long ms, boolean slow) {
        return ms >= period(LEAN_MS, slow);
    }
}
