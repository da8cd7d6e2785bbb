package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A weather warning on the sky is met once: one buzz in its kind's shape, one flash. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    @Test
    public void aWarningIsMetOnceAndAWatchNotAtAll() {
        Context c = Phone.context();
        View sky = new View(c);
        Vibrator buzz = c.getSystemService(Vibrator.class);
        TimeZone zone = TimeZone.getTimeZone("America/Chicago");
        assertFalse(Alerts.met(sky, Arc.body("id", "w1", "event", "Tornado Watch", "kind", "tornado", "level", 2L), zone));
        assertFalse(shadowOf(buzz).isVibrating());

        java.util.Map<String, Object> warning = Arc.body("id", "w2", "event", "Tornado Warning", "kind", "tornado", "level", 3L);
        assertTrue(Alerts.met(sky, warning, zone));
        assertArrayEquals(AlertsRules.pattern(warning), shadowOf(buzz).getPattern());
        assertFalse(Alerts.met(sky, warning, zone));
    }
}
