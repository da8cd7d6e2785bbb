package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** A warning from the weather service for the city chosen in Settings: the sky's chip wears it, it
 *  buzzes and flashes once, and the Weather room gives its full text; a city without one, none. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertsTest {
    @Test
    public void theChosenCitysWarningIsMetOnceAndReadInTheWeatherRoom() throws Exception {
        try (AutoCloseable weather = ArcStandInTrust.weather()) {
            choose("Las Vegas");
            OneHomeActivity home = Phone.open(OneHomeActivity.class);
            List<Integer> lit = framesUntil(home, "HIGH WIND WARNING · until");
            Vibrator buzz = Phone.context().getSystemService(Vibrator.class);
            // Vibrator patterns alternate off and on in milliseconds: start at once, give two 150
            // ms pulses 120 ms apart, then one of 700 ms.
            assertArrayEquals(new long[] {0, 150, 120, 150, 120, 700}, shadowOf(buzz).getPattern());
            // The last sample is taken after the words showed and three more frames were drawn, so
            // it serves as the settled brightness.
            int steady = lit.get(lit.size() - 1);
            // A frame counts as a flash when its average R+G+B is over 60 above the settled value.
            // Exactly one is required, and the list of samples is the failure message.
            assertEquals(lit.toString(), 1, lit.stream().filter(b -> b > steady + 60).count());

            // Met once: a home built again neither buzzes nor flashes for it.
            buzz.cancel();
            home = Phone.open(OneHomeActivity.class);
            lit = framesUntil(home, "HIGH WIND WARNING · until");
            // The baseline from the first home is reused, so a flash here would still stand out
            // against it.
            assertEquals(lit.toString(), 0, lit.stream().filter(b -> b > steady + 60).count());
            assertFalse(shadowOf(buzz).isVibrating());

            Phone.tap(home, "HIGH WIND WARNING · until");
            Phone.until(home, "High Wind Warning for the Las Vegas Valley");
            Phone.until(home, "* WHAT...West winds 35 to 45 mph with gusts up to 70 mph.");
            Phone.until(home, "Stay away from windows and tie down loose outdoor objects.");
            Phone.until(home, "58° · sunny");
            home.onBackPressed();

            choose("Des Moines");
            Phone.tap(home, "Tap for the full text in the Weather room");
            Phone.tap(home, "Tap to refresh");
            Phone.until(home, "31° · light snow");
            assertNull(Phone.find(Phone.root(home), "High Wind Warning"));
            home.onBackPressed();
            framesUntil(home, "31° · Light snow · Des Moines");
            assertNull(Phone.find(Phone.root(home), "WARNING"));
        }
    }

    /** Settings › City, as the sky's menu opens it. */
    private static void choose(String city) {
        Phone.tap(Phone.open(SettingsActivity.class, new Intent(Phone.context(), SettingsActivity.class)
                .putExtra("io.torrafen.arc.alpha2.SETTINGS_AT", "city")), city);
    }

    /** Draws the sky's frames until the words show, then three more; the brightness of each. */
    private static List<Integer> framesUntil(OneHomeActivity home, String words) throws InterruptedException {
        List<Integer> lit = new ArrayList<>();
        // A 15-second wall-clock limit: if the words never show, the loop ends and the until call
        // below handles the miss.
        long end = System.currentTimeMillis() + 15000;
        while (Phone.find(Phone.root(home), words) == null && System.currentTimeMillis() < end) lit.add(frame(home));
        // These three frames come after the words show, so the last sample the callers read as
        // settled is past them.
        for (int i = 0; i < 3; i++) lit.add(frame(home));
        Phone.until(home, words);
        return lit;
    }

    /** Draws the sky's next frame and lets the main thread run; its brightness, R+G+B on average. */
    private static int frame(OneHomeActivity home) throws InterruptedException {
        View sky = sky(Phone.root(home));
        Bitmap shot = Bitmap.createBitmap(sky.getWidth(), sky.getHeight(), Bitmap.Config.ARGB_8888);
        sky.draw(new Canvas(shot));
        // The frame is drawn before the looper idles, so each sample shows what the previous run
        // left. The 20 ms sleep gives work on other threads time to move on.
        ShadowLooper.idleMainLooper();
        Thread.sleep(20);
        int[] px = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(px, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        long sum = 0;
        for (int p : px) sum += Color.red(p) + Color.green(p) + Color.blue(p);
        // For example, a 2x1 bitmap whose pixel sums are 300 and 500 gives 400. Values range from
        // 0 to 765.
        return (int) (sum / px.length);
    }

    /**
     * A depth-first search for the first SkyView in the tree. It returns null when there is none.
     */
    private static View sky(View v) {
        if (v instanceof SkyView) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View in = sky(((ViewGroup) v).getChildAt(i));
            if (in != null) return in;
        }
        return null;
    }
}
