/*
 * Drives SensesActivity and SenseAskActivity against the Senses preferences and SenseHub, which
 * listens to the sensor manager. Setup gives the phone a microphone and a camera and clears
 * SenseHub's static field "one" by reflection, so no hub from an earlier test carries over. The
 * tests flip each switch except GPS, follow turning a sense on through the ask screen to a granted
 * or denied Android permission, and feed one pressure reading through Robolectric's sensor manager
 * to see it shown, stored, and unregistered once the sense is turned off.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensesActivityTest {
    private final Application app = (Application) Phone.context();

    @Before
    public void aPhoneWithAMicAndACamera() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The hub is one per app process; each test has a new app, so a new hub.
        Field one = SenseHub.class.getDeclaredField("one");
        one.setAccessible(true);
        one.set(null, null);
    }

    @Test
    public void eachSwitchTurnsItsSenseAndGpsHasNone() {
        SensesActivity senses = Phone.open(SensesActivity.class);
        for (SenseRules.Sense s : SenseRules.ALL) {
            // GPS is skipped here because it has no switch; it is checked separately after the
            // loop.
            if (SenseRules.GPS.equals(s.id)) continue;
            boolean was = Senses.on(app, s.id);
            Phone.tap(senses, s.name);
            // Each tap flips the sense's stored state, and the row's content description ends with
            // the new state, On or Off; the sense id serves as the assert message.
            assertEquals(s.id, !was, Senses.on(app, s.id));
            assertTrue(s.id, Phone.find(Phone.root(senses), s.name).getContentDescription().toString()
                    .endsWith(was ? "Off" : "On"));
        }
        View gps = Phone.find(Phone.root(senses), "Location (GPS)");
        assertTrue(gps.getContentDescription().toString().endsWith("Off. It cannot be turned on."));
        // The GPS row has no click listener at all, so tapping it does nothing.
        assertFalse(gps.hasOnClickListeners());
    }

    @Test
    public void aSenseAskedForIsGrantedAndOneDeniedSendsToAppInfo() {
        SensesActivity senses = Phone.open(SensesActivity.class);

        SenseAskActivity mic = ask(senses, "Microphone");
        // Robolectric does not grant on its own, so the permission is granted first for
        // Senses.granted to see it, and the result callback is then called by hand.
        shadowOf(app).grantPermissions(SenseRules.P_MIC);
        mic.onRequestPermissionsResult(1, new String[]{SenseRules.P_MIC}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(mic.isFinishing());
        // Idling runs the work the activity posted to the main thread before the sense is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(Senses.on(app, SenseRules.MIC) && Senses.granted(app, SenseRules.MIC));

        SenseAskActivity camera = ask(senses, "Camera");
        // A denial leaves the sense switched on but marks the row "Android said no", and tapping
        // that opens the app's details screen in system settings.
        camera.onRequestPermissionsResult(1, new String[]{SenseRules.P_CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        Phone.tap(senses, "Android said no");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Phone.next(senses).getAction());
        assertTrue(Senses.on(app, SenseRules.CAMERA));
        // Only the Camera row carries the denial note; the granted Microphone row does not.
        assertFalse(Phone.find(Phone.root(senses), "Microphone").getContentDescription().toString()
                .contains("Android said no"));
    }

    /** Switches the sense off and on again; turning it on opens the ask screen, whose Allow asks Android. */
    private SenseAskActivity ask(SensesActivity senses, String name) {
        Phone.tap(senses, name);
        Phone.tap(senses, name);
        Intent asked = Phone.next(senses);
        assertEquals(SenseAskActivity.class.getName(), asked.getComponent().getClassName());
        SenseAskActivity a = Phone.open(SenseAskActivity.class, asked);
        View allow = Phone.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Allow");
        allow.performClick();
        // Which permission is requested depends on the SDK level, so the expected one comes from
        // SenseRules for the running SDK_INT.
        assertEquals(SenseRules.of(asked.getStringExtra(SenseAskActivity.EXTRA_SENSE)).permission(Build.VERSION.SDK_INT),
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        return a;
    }

    @Test
    public void theBarometerBlockShowsWhatThePressureSensorSends() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sm);
        // The pressure sensor is added and the barometer switched on before the activity opens, so
        // the block starts out waiting for its first reading.
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(pressure);
        Senses.set(app, SenseRules.BAROMETER, true);
        Activity host = Phone.open(SensesActivity.class);
        Phone.until(host, "Listening for the first reading");

        // 1013.25 hPa, the unit Android's pressure sensor reports, shows as 29.92 inHg and is
        // stored at the end of the trail as 101325, the same pressure in pascals (1013.25 × 100).
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[]{1013.25f}).build());
        Phone.until(host, "29.92 inHg");
        assertTrue(Senses.prefs(app).getString("barometer_trail", "").endsWith(":101325"));

        Senses.set(app, SenseRules.BAROMETER, false);
        // Turning the sense off must leave SenseHub no longer registered as a listener with the
        // sensor manager.
        assertFalse(sensors.hasListener(SenseHub.get(app)));
    }
}
