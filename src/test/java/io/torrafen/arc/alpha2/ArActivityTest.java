package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Point at downtown, from the home (which gives it the door sheets), in the set city Des Moines.
 *  A wide screen keeps the labels 8 degrees apart on one row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h1600dp")
public class ArActivityTest {
    @Test
    public void theCompassPlacesTheLabelsAndATapOpensTheDoor() {
        ShadowSensorManager sensors = shadowOf(Phone.context().getSystemService(SensorManager.class));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        Robolectric.buildActivity(OneHomeActivity.class).setup();
        ArActivity ar = Phone.open(ArActivity.class);
        View root = Phone.root(ar);

        // Held upright (a quarter turn about east), turned to bearing 338: the Principal Building's.
        double half = Math.toRadians(338) / 2, s = Math.sqrt(0.5);
        float[] q = {(float) (s * Math.cos(half)), (float) (-s * Math.sin(half)),
                (float) (-s * Math.sin(half)), (float) (s * Math.cos(half))};
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, q).build(), rotation);
        // The display's part: a frame drawn.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));

        // Its label stands in the middle, just over the horizon; a tap there opens its door.
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f - Plain.dp(ar, 20);
        assertNull(Phone.find(root, "Principal Building"));
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        assertNotNull(Phone.find(root, "Principal Building"));
    }
}
