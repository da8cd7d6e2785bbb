/*
 * Checks weather fetching two ways. With the local weather service running, the Weather room and
 * then, after Back, the home screen both show the fetched forecast, each with its own
 * capitalisation of the condition. Without the service, WeatherFeed.refresh calls back with the
 * bundled sample and a complaint.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The weather from api.weather.gov, which the JVM's hosts file (surefire's argLine) points at this
 * machine, where the weather stand-in answers on 443 with a certificate the host trusts.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherFeedTest {
    @Test
    public void theWeatherRoomAndTheSkyShowTheFetchedForecast() throws Exception {
        // try-with-resources closes the weather service after the block, even if an assertion
        // fails.
        try (AutoCloseable weather = ArcStandInTrust.weather()) {
            OneHomeActivity home = Phone.open(OneHomeActivity.class);
            Phone.tap(home, "Tap for the Weather room");
            Phone.until(home, "31° · light snow");
            home.onBackPressed();
            Phone.until(home, "31° · Light snow");
        }
    }

    @Test
    public void withoutTheServiceTheBundledSampleStandsIn() {
        Object[] got = new Object[2];
        // The callback writes into an array because a lambda can only capture effectively final
        // locals. The loop below waits on got[1], the complaint, for up to 15 s.
        WeatherFeed.refresh(Phone.context(), true, (w, complaint) -> { got[0] = w; got[1] = complaint; });
        long end = System.currentTimeMillis() + 15000;
        while (got[1] == null && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(got[1]), String.valueOf(got[1]).startsWith("The weather didn't come ("));
        // The source field shows that the bundled sample came back instead of fetched data.
        assertEquals("sample", ((Map<?, ?>) got[0]).get("source"));
    }
}
