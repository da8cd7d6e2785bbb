package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import weatherstandin.WeatherStandIn;

/**
 * The weather from api.weather.gov, which the JVM's hosts file (surefire's argLine) points at this
 * machine, where the weather stand-in answers on 443 with a certificate the host trusts.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherFeedTest {
    private final SSLSocketFactory hostTrust = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void trustTheStandInsCa() throws Exception {
        try (InputStream pem = new FileInputStream("src/main/res/raw/alpha2_ca.pem")) {
            HttpsURLConnection.setDefaultSSLSocketFactory(ArcStandInTrust.trusting(pem));
        }
    }

    @After
    public void trustAsBefore() {
        HttpsURLConnection.setDefaultSSLSocketFactory(hostTrust);
    }

    @Test
    public void theWeatherRoomAndTheSkyShowTheFetchedForecast() throws Exception {
        WeatherStandIn service = new WeatherStandIn(443, Path.of("stubs/weather"));
        try {
            OneHomeActivity home = Phone.open(OneHomeActivity.class);
            Phone.tap(home, "Tap for the Weather room");
            Phone.until(home, "31° · light snow");
            home.onBackPressed();
            Phone.until(home, "31° · Light snow");
        } finally {
            service.stop();
        }
    }

    @Test
    public void withoutTheServiceTheBundledSampleStandsIn() {
        Object[] got = new Object[2];
        WeatherFeed.refresh(Phone.context(), true, (w, complaint) -> { got[0] = w; got[1] = complaint; });
        long end = System.currentTimeMillis() + 15000;
        while (got[1] == null && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(got[1]), String.valueOf(got[1]).startsWith("The weather didn't come ("));
        assertEquals("sample", ((Map<?, ?>) got[0]).get("source"));
    }
}
