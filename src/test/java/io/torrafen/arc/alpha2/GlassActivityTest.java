/*
 * Checks the glass screen's O: a tap opens Say, a hold opens Settings, a drag from the left edge
 * opens bay 3, and the top of the rim turns 0xFF4FD1C5 once another seat puts an ask on the table.
 * NATIVE graphics mode makes draw produce real pixels, which rimTop reads back.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlassActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();

    private static void touch(GlassView g, int action, float x, float y) {
        // Down and event time are the same moment, with metaState 0.
        long now = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The colour the glass shows at the top of the O's rim, where the notch sits. */
    private static int rimTop(GlassView g) {
        Bitmap b = Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888);
        g.draw(new Canvas(b));
        // o holds the O's centre x, centre y and radius, so o[1] − o[2] is the top of the rim.
        float[] o = g.o();
        return b.getPixel(Math.round(o[0]), Math.round(o[1] - o[2]));
    }

    @Test
    public void theOSaysHoldsAndLeansAndTheNotchShowsAnotherSeatsAsk() throws Exception {
        GlassActivity a = Phone.open(GlassActivity.class);
        GlassView g = (GlassView) Phone.find(Phone.root(a), "Tap the O");
        float[] o = g.o();

        touch(g, MotionEvent.ACTION_DOWN, o[0], o[1]);
        touch(g, MotionEvent.ACTION_UP, o[0], o[1]);
        assertEquals(SayActivity.class.getName(), Phone.next(a).getComponent().getClassName());

        touch(g, MotionEvent.ACTION_DOWN, o[0], o[1]);
        // Letting 600 ms of looper time pass between down and up turns the touch into a hold.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        touch(g, MotionEvent.ACTION_UP, o[0], o[1]);
        assertEquals(SettingsActivity.class.getName(), Phone.next(a).getComponent().getClassName());

        // From the left edge to the right: the lean into Here (bay 3).
        touch(g, MotionEvent.ACTION_DOWN, 2, o[1]);
        touch(g, MotionEvent.ACTION_MOVE, g.getWidth() * 0.7f, o[1]);
        touch(g, MotionEvent.ACTION_UP, g.getWidth() * 0.7f, o[1]);
        Intent bay = Phone.next(a);
        assertEquals(BayActivity.class.getName(), bay.getComponent().getClassName());
        assertEquals(3, bay.getIntExtra(BayActivity.EXTRA_BAY, -1));

        // Before any ask, the rim top is not yet that colour.
        assertTrue(rimTop(g) != 0xFF4FD1C5);
        // Another seat puts an ask on the table.
        assertTrue(Phone.seat(arc, "Other phone").ask("A ladder", null, null).ok());
        long end = System.currentTimeMillis() + 15000;
        while (rimTop(g) != 0xFF4FD1C5 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);   // the table is looked at every 30 s
            Thread.sleep(50);
        }
        assertEquals(0xFF4FD1C5, rimTop(g));
    }
}
