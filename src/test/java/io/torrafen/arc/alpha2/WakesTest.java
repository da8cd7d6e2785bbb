/*
 * Checks that a wake pushed by the ARC reaches the phone as a notification. A BayActivity is
 * opened so a front screen holds the stream, and a second seat reports a nearby device. The test
 * then polls the shadow NotificationManager for up to 15 s. It checks the notification's title,
 * and that its intent opens BayActivity at bay 3.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WakesTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();

    @Test
    public void aWakeFromTheStreamIsANotificationThatOpensItsBay() throws Exception {
        // Granted before anything is posted, since recent Android releases require this runtime
        // permission for notifications.
        shadowOf((Application) Phone.context()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Phone.open(BayActivity.class);                    // a front screen holds the wake stream
        Phone.seat(arc, "Ana").near("Ana's watch");       // another phone tells the ARC who's near: a wake for Here

        NotificationManager nm = Phone.context().getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        for (long end = System.currentTimeMillis() + 15000; shown.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            shown = shadowOf(nm).getAllNotifications();
        }
        // Exactly one notification, so a repeated wake would fail here.
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Ana's watch is near.", n.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BayActivity.class.getName(), opens.getComponent().getClassName());
        // The default of -1 shows whether the extra was set at all.
        assertEquals(3, opens.getIntExtra(BayActivity.EXTRA_BAY, -1));
    }
}
