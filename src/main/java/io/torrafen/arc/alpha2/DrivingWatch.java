package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Handler;
import android.os.Looper;

/**
 * The motion sense's "driving", while the home is in front: the phone moved but took almost
 * no steps, so it rides. While it rides the sky holds still, so the home never pulls at the
 * eye; the pace ceiling it had comes back when the ride ends or the home leaves.
 */
final class DrivingWatch {
    private DrivingWatch() {}

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static SensorManager sensors;
    private static long movedAt, stepsAtMove, total = -1;
    private static boolean driving;
    private static int kept;

    private static final SensorEventListener STEPS = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) { total = (long) e.values[0]; check(); }
        @Override public void onAccuracyChanged(Sensor s, int a) {}
    };

    private static final TriggerEventListener MOVED = new TriggerEventListener() {
        @Override public void onTrigger(TriggerEvent e) {
            movedAt = System.currentTimeMillis();
            stepsAtMove = Math.max(0, total);
            check();
            // The trigger fires once; it is armed again for the next move, and the ride is
            // looked at again when its window runs out.
            arm();
            MAIN.postDelayed(DrivingWatch::check, DrivingRules.RIDE_MS + 1000);
        }
    };

    /** Watch while the motion sense is ready; it needs both the move trigger and the step counter. */
    static void resume(Activity a) {
        if (sensors != null || !Senses.ready(a, SenseRules.MOTION)) return;
        SensorManager sm = (SensorManager) a.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor step = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (step == null || sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) == null) return;
        sensors = sm;
        sm.registerListener(STEPS, step, SensorManager.SENSOR_DELAY_NORMAL);
        arm();
    }

    /** Harmless without a resume, and twice. */
    static void pause(Activity a) {
        MAIN.removeCallbacksAndMessages(null);
        if (sensors != null) {
            sensors.unregisterListener(STEPS);
            sensors.cancelTriggerSensor(MOVED, sensors.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION));
        }
        sensors = null;
        movedAt = 0;
        total = -1;
        ride(false);
    }

    private static void arm() {
        if (sensors != null) sensors.requestTriggerSensor(MOVED, sensors.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION));
    }

    private static void check() {
        if (sensors == null) return;
        ride(DrivingRules.driving(movedAt, Math.max(0, total - stepsAtMove), System.currentTimeMillis()));
    }

    private static void ride(boolean now) {
        if (now == driving) return;
        driving = now;
        if (now) { kept = SkyScene.maxPace(); SkyScene.setMaxPace(SkyScene.STILL); }
        else SkyScene.setMaxPace(kept);
    }
}
