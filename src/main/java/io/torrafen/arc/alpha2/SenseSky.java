package io.torrafen.arc.alpha2;

import android.content.Context;

/**
 * Feeds sense readings into the sky scene: room light sets the ambient level,
 * a covered or face-down phone turns the eyes off, and the compass sets the heading.
 */
final class SenseSky implements SenseHub.Listener {
    private static int users;
    private static final SenseSky ONE = new SenseSky();
    private SenseSky() {}

    /** Reference-counted: the listener is added for the first user and removed
 * after the last one leaves, which also turns the eyes back on. */
static synchronized void on(Context c) {
    // Only the call that moves the count from 0 to 1 registers the listener.
    if (users++ == 0) SenseHub.get(c).add(ONE);
}
static synchronized void off(Context c) {
    // An off() without a matching on() is ignored, so the count never goes negative.
    if (users == 0) return;
    if (--users == 0) { SenseHub.get(c).remove(ONE); SkyScene.setEyesOff(false); }
}

/** Maps a brightness factor from 0.35..1 onto 0..1, clamped. */
static float ambient(float brightness) {
    // Takes a brightness() factor: 0.35 gives 0, 0.675 gives 0.5, 1 gives 1.
    return Math.max(0f, Math.min(1f, (brightness - 0.35f) / 0.65f));
}

    @Override public void light(float brightness, int accuracy, float lux) {
        SkyScene.setAmbient(ambient(brightness));
    }

    @Override public void eyesOff(boolean off) { SkyScene.setEyesOff(off); }

    @Override public void heading(float deg) { SkyScene.setHeading(deg); }
}
