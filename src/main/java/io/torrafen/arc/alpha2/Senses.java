/*
 * Keeps each sense's state in the shared preferences file FILE: switches under "on_<id>", asked
 * flags under "asked_<id>", and the last tagged place and time. on, granted and asked feed
 * SenseRules.reach, which picks what reach does. reach either answers at once or stores the
 * callback in WAITING under a new request id and starts SenseAskActivity. That pending callback is
 * delivered and cleared only when answered is called with the same id. The file also holds
 * best-effort vibration and accessibility announcements.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/** Per-sense switches, permissions and hardware checks, plus the ask flow. */
final class Senses {
    /**
     * Callbacks from reach and answered are posted through Plain.post, never called inline from
     * the method that decides.
     */
    interface Reached { void reached(boolean granted); }

    private Senses() {}

    static SharedPreferences prefs(Context context) {
        // Every reader and writer here goes through this one file, so the switches, asked flags
        // and tag record share a single store.
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static boolean on(Context context, String id) {
        SenseRules.Sense sense = SenseRules.of(id);
        if (sense == null) return false;
        SharedPreferences prefs = prefs(context);
        // The contains check turns a never-touched switch into null, so SenseRules.on falls back
        // to defaultOn. A stored false stays false.
        Boolean stored = prefs.contains("on_" + id) ? prefs.getBoolean("on_" + id, sense.defaultOn) : null;
        return SenseRules.on(sense, stored);
    }

    static void set(Context context, String id, boolean on) {
        SenseRules.Sense sense = SenseRules.of(id);
        // Unknown and non-switchable senses, such as gps, are ignored here. SenseHub is told only
        // after a real write.
        if (sense == null || !sense.switchable) return;
        prefs(context).edit().putBoolean("on_" + id, on).apply();
        SenseHub.changed(context);
    }

    static boolean granted(Context context, String id) {
        SenseRules.Sense sense = SenseRules.of(id);
        if (sense == null) return false;
        // The needed permission depends on the running SDK. Bluetooth has minSdk 31, so on SDK 30
        // permission(30) is null and the sense counts as granted without a check.
        String permission = sense.permission(Build.VERSION.SDK_INT);
        return permission == null
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean asked(Context context, String id) {
        return prefs(context).getBoolean("asked_" + id, false);
    }

    static void markAsked(Context context, String id) {
        prefs(context).edit().putBoolean("asked_" + id, true).apply();
    }

    static boolean ready(Context context, String id) {
        // A sense is ready only when it is switched on, granted and present on this phone.
        return on(context, id) && granted(context, id) && has(context, id);
    }

    static boolean has(Context context, String id) {
        PackageManager packages = context.getPackageManager();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Any id without a case, gps included, falls through to false.
        switch (id) {
            case SenseRules.BAROMETER:
                return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
            case SenseRules.LIGHT:
                return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_LIGHT) != null;
            case SenseRules.COMPASS:
                // The compass accepts either a rotation-vector sensor or a magnetometer. Motion
                // likewise accepts significant-motion or a step counter.
                return sensors != null && (sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
                        || sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
            case SenseRules.MOTION:
                return sensors != null
                        && (sensors.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) != null
                        || sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null);
            case SenseRules.MIC: return packages.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
            case SenseRules.CAMERA: return packages.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            case SenseRules.NFC: return packages.hasSystemFeature(PackageManager.FEATURE_NFC);
            case SenseRules.BLUETOOTH: return packages.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
            case SenseRules.PROXIMITY:
                return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
            case SenseRules.TEMPERATURE:
                return sensors != null && (sensors.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null
                        || sensors.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null);
            case SenseRules.FINGERPRINT:
                return packages.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        }
        return false;
    }

    static boolean reach(Context context, String id, String why) {
        return reach(context, id, why, null);
    }

    static boolean reach(Context context, String id, String why, Reached reached) {
        return reach(context, id, why, false, reached);
    }

    /**
     * completedProof becomes SenseRules' force flag. With it, a sense that was asked before gets
     * ASK again instead of DENIED. For example, with the sense on, not granted, asked true and
     * completedProof false, the result is DENIED and the callback gets false.
     */
    static boolean reach(Context context, String id, String why, boolean completedProof,
                         Reached reached) {
        SenseRules.Sense sense = SenseRules.of(id);
        int decision = SenseRules.reach(sense, on(context, id), granted(context, id),
                asked(context, id), completedProof);
        // USE still checks the hardware, so a sense that is on and granted but has no sensor
        // reports false.
        if (decision == SenseRules.USE) {
            boolean available = has(context, id);
            if (reached != null) Plain.post(() -> reached.reached(available));
            return available;
        }
        // OFF, DENIED and NEVER all answer false without showing any prompt.
        if (decision != SenseRules.ASK) {
            if (reached != null) Plain.post(() -> reached.reached(false));
            return false;
        }

        int requestId;
        // next and WAITING are guarded by the WAITING lock. A null callback is not stored, but the
        // prompt is still shown.
        synchronized (WAITING) {
            requestId = next++;
            if (reached != null) WAITING.put(requestId, reached);
        }
        Intent ask = new Intent(context, SenseAskActivity.class)
                .putExtra("io.torrafen.arc.alpha2.SENSE", id)
                .putExtra("io.torrafen.arc.alpha2.SENSE_WHY", why)
                .putExtra("io.torrafen.arc.alpha2.SENSE_ID", requestId);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { context.startActivity(ask); }
        catch (RuntimeException refused) { answered(requestId, false); }
        // Asking always returns false here, because the real answer comes later through answered.
        return false;
    }

    static void answered(int requestId, boolean granted) {
        Reached reached;
        synchronized (WAITING) {
            // Removing the entry means a repeated answer for the same request id finds nothing and
            // is ignored.
            reached = WAITING.remove(requestId);
        }
        if (reached != null) Plain.post(() -> reached.reached(granted));
    }

    static Object[] lastTag(Context context) {
        SharedPreferences prefs = prefs(context);
        String place = prefs.getString("tag_place", null);
        if (place == null) return null;
        // Returns the place String and the time as a Long, with the time 0 when "tag_at" was never
        // stored. Returns null when no place was saved.
        return new Object[]{place, prefs.getLong("tag_at", 0L)};
    }

    static void tagged(Context context, String place, long when) {
        prefs(context).edit().putString("tag_place", place).putLong("tag_at", when).apply();
    }

    static final String FILE = "senses";
    private static final Map<Integer, Reached> WAITING = new HashMap<>();
    private static int next = 1;

    /**
     * Plays a vibration pattern: two timings give a single pulse of the second
     * length, more give a waveform. Does nothing without a vibrator.
     */
    static void pattern(android.content.Context context, long[] timings) {
        if (context == null || timings == null || timings.length < 2) return;
        try {
            android.os.Vibrator vibrator;
            // From SDK 31 the vibrator comes from VibratorManager; older versions use
            // VIBRATOR_SERVICE directly.
            if (Build.VERSION.SDK_INT >= 31) {
                android.os.VibratorManager manager = (android.os.VibratorManager)
                        context.getSystemService(android.content.Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = manager == null ? null : manager.getDefaultVibrator();
            } else {
                vibrator = (android.os.Vibrator)
                        context.getSystemService(android.content.Context.VIBRATOR_SERVICE);
            }
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // With two timings only timings[1] is used, as a one-shot length. Longer arrays play
            // as a waveform, and the repeat index -1 plays it once.
            vibrator.vibrate(timings.length == 2
                    ? android.os.VibrationEffect.createOneShot(timings[1],
                    android.os.VibrationEffect.DEFAULT_AMPLITUDE)
                    : android.os.VibrationEffect.createWaveform(timings, -1));
        } catch (RuntimeException ignored) {
            // vibration is best effort
        }
    }

    /** Announces text through the enabled accessibility services; silent otherwise. */
    static void say(android.content.Context context, String text, boolean first) {
        if (context == null || text == null || text.isEmpty()) return;
        try {
            android.view.accessibility.AccessibilityManager access =
                    (android.view.accessibility.AccessibilityManager)
                            context.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);
            if (access == null || !access.isEnabled()) return;
            // From SDK 30 the event is built with the constructor; older versions use the obtain
            // factory.
            android.view.accessibility.AccessibilityEvent event = Build.VERSION.SDK_INT >= 30
                    ? new android.view.accessibility.AccessibilityEvent(
                    android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT)
                    : android.view.accessibility.AccessibilityEvent.obtain(
                    android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(text);   // the service owns the voice
            access.sendAccessibilityEvent(event);
        } catch (RuntimeException ignored) {
            // an announcement is best effort
        }
    }
}
