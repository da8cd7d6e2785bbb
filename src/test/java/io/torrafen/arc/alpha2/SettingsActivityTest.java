package io.torrafen.arc.alpha2;

import static io.torrafen.arc.alpha2.DeviceInActivityTest.press;
import static io.torrafen.arc.alpha2.DeviceInActivityTest.started;
import static io.torrafen.arc.alpha2.DeviceInActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();

    @Test
    public void keysSignOutAndInAgainAndThePhonesDoor() throws Exception {
        SettingsActivity s = Phone.open(SettingsActivity.class);
        Phone.until(s, "Key: Owner · owner");          // the ARC names the key and its role
        Phone.tap(s, "Sign out");
        press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sign out");
        assertFalse(Prefs.signedIn(Phone.context()));

        Phone.tap(s, "Sign in again");
        Intent in = Phone.next(s);
        assertEquals(DeviceInActivity.UNLOCK, in.getStringExtra(DeviceInActivity.EXTRA_MODE));
        DeviceInActivity unlock = Phone.open(DeviceInActivity.class, in);
        type(Phone.root(unlock), 0, "123456");
        press(Phone.root(unlock), "Open my ARC");
        assertEquals(StartActivity.class.getName(), started(unlock).getComponent().getClassName());
        s = Phone.open(SettingsActivity.class);
        Phone.until(s, "Sign in on another device");

        Phone.tap(s, "On: the ARC can wake this phone");
        assertFalse(PhoneDoor.on(s));
        Phone.tap(s, "Off · tap to turn it on");
        assertTrue(PhoneDoor.on(s));
        Phone.until(s, "On: the ARC can wake this phone");
    }

    @Test
    public void theHomeRowTurnsTheOneHomeOffForTheClassicPages() {
        Prefs.setWay(Phone.context(), Prefs.HOME);
        SettingsActivity s = Phone.open(SettingsActivity.class);
        Phone.tap(s, "Your home · tap for the classic pages");
        Phone.until(s, "Your home · tap for the One home");
        // Settings pressed home, which the classic pages now answer; the app's start opens them too.
        ResolveInfo home = s.getPackageManager().resolveActivity(Phone.next(s), 0);
        assertEquals(LauncherActivity.class.getName(), home.activityInfo.targetActivity);
        LauncherActivityTest.started(Phone.open(StartActivity.class), LauncherActivity.class);
    }
}
