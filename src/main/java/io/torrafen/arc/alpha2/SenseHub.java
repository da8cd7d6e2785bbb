/*
 * Keeps one set of sensor registrations for the app and fans each reading out to the listeners.
 * The first add registers and removing the last listener unregisters; changed() re-registers after
 * a sense switch moves and sends neutral values for senses now off. onSensorChanged routes events
 * by type. Pressure feeds the trend, which is saved to prefs at most once a minute. Light goes
 * through SenseRules.brightness. Proximity and the accelerometer's z decide eyes-off. The rotation
 * vector, or gravity with the magnetic field, gives a smoothed heading. The cover, tilt and vector
 * state is cleared on every unregister.
 */
package io.torrafen.arc.alpha2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One set of sensor registrations for the whole app: barometer, light, proximity with the
 * face-down tilt, and the compass. Sensors run only while someone listens and only for the
 * senses that are ready; readings arrive on the main thread. The barometer's trail is kept
 * in the senses prefs so it survives restarts.
 */
final class SenseHub implements SensorEventListener {

    /**
     * Every method has an empty default, so a listener overrides only the readings it uses; calls
     * come from onSensorChanged and changed().
     */
    interface Listener {
        default void pressure(float hpa, double at, String source) {}
        default void light(float brightness, int accuracy, float lux) {}
        default void eyesOff(boolean off) {}
        default void heading(float deg) {}
    }

    private static final String TRAIL = "barometer_trail";
    /**
     * Created lazily in get and read in changed, both under the class lock.
     */
    private static SenseHub one;

    private final Context app;
    private final SensorManager sensors;
    private final BarometerTrend trend;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * hpa and heading stay NaN until a reading arrives; z is the last accelerometer z, judged
     * together with covered.
     */
    private float hpa = Float.NaN, heading = Float.NaN, z;
    /**
     * eyesOff is the last value sent to listeners, so only changes go out; faceWatch records
     * whether proximity was ready at the last register.
     */
    private boolean covered, eyesOff, faceWatch;
    /**
     * Starts at 0, so the first pressure reading writes the trail at once.
     */
    private long savedAt;
    /**
     * Copies of the last accelerometer and magnetometer values, which the fallback compass needs
     * together.
     */
    private float[] gravity, field;

    private SenseHub(Context app) {
        this.app = app;
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The trail is restored from the string the pressure case writes under TRAIL.
        trend = BarometerTrend.load(Senses.prefs(app).getString(TRAIL, null));
    }

    /** Keyed on the application context, so activities, views and the wallpaper share it. */
    static synchronized SenseHub get(Context c) {
        // Holding the application context keeps the shared instance from pinning an activity.
        if (one == null) one = new SenseHub(c.getApplicationContext());
        return one;
    }

    /** The latest live reading in hPa, NaN before one arrives. */
    float hpa() { return hpa; }

    BarometerTrend trend() { return trend; }

    void add(Listener l) {
        // addIfAbsent is false for a listener already present, so adding twice never re-registers;
        // only the first listener's arrival registers.
        if (listeners.addIfAbsent(l) && listeners.size() == 1) register();
    }

    void remove(Listener l) {
        // Removing an unknown listener does nothing; sensors stop only when the last one leaves.
        if (listeners.remove(l) && listeners.isEmpty()) unregister();
    }

    /** A sense switch moved: registrations follow, and a sense turned off goes back to neutral. */
    static void changed(Context c) {
        SenseHub h;
        synchronized (SenseHub.class) { h = one; }
        // With no instance or no listeners nothing is registered, and the next add reads the new
        // switches anyway.
        if (h == null || h.listeners.isEmpty()) return;
        // Read before unregister, which clears eyesOff.
        boolean wasOff = h.eyesOff;
        // Dropping every registration, then registering again, removes sensors for senses switched
        // off and adds newly ready ones.
        h.unregister();
        h.register();
        if (!Senses.ready(h.app, SenseRules.LIGHT))
            for (Listener l : h.listeners) l.light(SenseRules.brightness(Float.NaN), 0, Float.NaN);
        if (!Senses.ready(h.app, SenseRules.COMPASS)) {
            h.heading = Float.NaN;
            for (Listener l : h.listeners) l.heading(Float.NaN);
        }
        // Unregister cleared eyes-off quietly, so listeners that saw it on are told it is off.
        if (wasOff) for (Listener l : h.listeners) l.eyesOff(false);
    }

    private void register() {
        // Without a SensorManager nothing ever registers and no reading ever arrives.
        if (sensors == null) return;
        if (Senses.ready(app, SenseRules.BAROMETER)) on(Sensor.TYPE_PRESSURE, SensorManager.SENSOR_DELAY_NORMAL);
        if (Senses.ready(app, SenseRules.LIGHT)) on(Sensor.TYPE_LIGHT, SensorManager.SENSOR_DELAY_NORMAL);
        faceWatch = Senses.ready(app, SenseRules.PROXIMITY);
        if (faceWatch) on(Sensor.TYPE_PROXIMITY, SensorManager.SENSOR_DELAY_NORMAL);
        boolean compass = Senses.ready(app, SenseRules.COMPASS);
        // The && skips the rotation vector entirely when the compass is off; rotation is true only
        // if it was found and registered.
        boolean rotation = compass && on(Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_DELAY_UI);
        // Without a rotation vector the compass is the magnetic field against gravity.
        if (compass && !rotation) on(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_UI);
        // The accelerometer serves two uses: the face-down tilt, and gravity for the magnetic
        // compass.
        if (faceWatch || (compass && !rotation)) on(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI);
    }

    private boolean on(int type, int rate) {
        Sensor s = sensors.getDefaultSensor(type);
        // False when the device has no such sensor or registration fails.
        return s != null && sensors.registerListener(this, s, rate);
    }

    private void unregister() {
        if (sensors != null) sensors.unregisterListener(this);
        // Cleared so a stale cover or tilt cannot decide eyes-off after registering again.
        faceWatch = covered = eyesOff = false;
        z = 0f;
        gravity = field = null;
    }

    @Override public void onSensorChanged(SensorEvent e) {
        float[] v = e.values;
        switch (e.sensor.getType()) {
            case Sensor.TYPE_PRESSURE: {
                hpa = v[0];
                long now = System.currentTimeMillis();
                trend.add(now, hpa);
                // The trail keeps one sample per ten minutes, so a minute between saves loses nothing.
                if (now - savedAt > 60_000L) {
                    savedAt = now;
                    Senses.prefs(app).edit().putString(TRAIL, trend.save()).apply();
                }
                // Each listener gets the reading, the wall-clock time in ms and the source
                // "phone".
                for (Listener l : listeners) l.pressure(hpa, now, "phone");
                break;
            }
            case Sensor.TYPE_LIGHT: {
                float f = SenseRules.brightness(v[0]);
                for (Listener l : listeners) l.light(f, e.accuracy, v[0]);
                break;
            }
            case Sensor.TYPE_PROXIMITY:
                // Covered when the distance is under the sensor's maximum range; the last z is
                // passed so the tilt part is unchanged.
                eyes(v[0] < e.sensor.getMaximumRange(), z);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                gravity = v.clone();
                // Gravity is always kept for the compass; the tilt feeds eyes-off only while
                // proximity is watched.
                if (faceWatch) eyes(covered, v[2]);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD: {
                field = v.clone();
                float[] r = new float[9];
                // Needs a gravity vector first; when getRotationMatrix cannot build a matrix, the
                // event gives no heading.
                if (gravity != null && SensorManager.getRotationMatrix(r, null, gravity, field)) turn(r);
                break;
            }
            case Sensor.TYPE_ROTATION_VECTOR: {
                float[] r = new float[9];
                SensorManager.getRotationMatrixFromVector(r, v);
                turn(r);
                break;
            }
        }
    }

    private void eyes(boolean cover, float accelZ) {
        covered = cover;
        z = accelZ;
        boolean off = SenseRules.eyesOff(covered, z);
        // An unchanged result sends nothing.
        if (off == eyesOff) return;
        eyesOff = off;
        for (Listener l : listeners) l.eyesOff(off);
    }

    private void turn(float[] r) {
        float[] o = new float[3];
        SensorManager.getOrientation(r, o);
        // o[0] is the azimuth in radians; it is blended into the previous heading with weight 0.2.
        heading = SenseRules.smooth(heading, (float) Math.toDegrees(o[0]), 0.2f);
        for (Listener l : listeners) l.heading(heading);
    }

    @Override public void onAccuracyChanged(Sensor s, int accuracy) {}
}
