/*
 * Builds StartActivity again and again and reads which activity it started, while the stored
 * address, sign-in and chosen way change in Prefs. With nothing set it goes to OneHomeActivity.
 * Signed in with no way chosen, it goes to FirstRunActivity at step 3. KEEP leads to
 * GlassActivity; HOME leads to OneHomeActivity unless one_home is false, and then to
 * LauncherActivity. Prefs carry over between calls within the test, so each step builds on the
 * ones before it.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The routes a phone takes from the launcher's icon. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private Intent started() {
        // setup() runs create, start and resume, so whatever StartActivity starts in any of them
        // is the next started activity.
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void routesFollowSignInWaysAndTheHomeChoice() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(OneHomeActivity.class.getName(), started().getComponent().getClassName());

        Prefs.setWhere(c, "127.0.0.1", 8444);
        Prefs.signIn(c, "token", new LinkedHashMap<>());
        Intent ways = started();
        assertEquals(FirstRunActivity.class.getName(), ways.getComponent().getClassName());
        // The default is 0 when the extra is missing, so getting 3 shows the step was set.
        assertEquals(3, ways.getIntExtra("io.torrafen.arc.alpha2.STEP", 0));

        Prefs.setWay(c, Prefs.KEEP);
        assertEquals(GlassActivity.class.getName(), started().getComponent().getClassName());
        Prefs.setWay(c, Prefs.HOME);
        assertEquals(OneHomeActivity.class.getName(), started().getComponent().getClassName());
        Prefs.of(c).edit().putBoolean("one_home", false).apply();
        assertEquals(LauncherActivity.class.getName(), started().getComponent().getClassName());
    }
}
