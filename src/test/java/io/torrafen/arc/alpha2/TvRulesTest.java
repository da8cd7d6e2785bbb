/*
 * Checks TvRules as plain functions, with no Android runtime. The rules cover classifying what the
 * ARC sent, mapping a verb or a Back press to an outcome given what shows, hold and space
 * handling, accepting page URLs, timing the press loop, wording load errors, and judging a
 * certificate against a pinned CA. Each assertion feeds literal inputs and compares a literal
 * result, so each one is a worked case of one rule. The certificate test parses three embedded
 * certificates and changes one input at a time.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** The TV's rules: what the ARC sent, what a verb and Back do, which pages and certificates pass. */
public class TvRulesTest {
    /**
     * Builds an ordered map from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a key that is not a String throws
     * ClassCastException.
     */
    private static Map<String, Object> next(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void whatTheArcSentIsFootageByItsMarkOrNothingToOpen() {
        // Three inputs: a url marked as footage, an empty url, and a plain http url.
        assertEquals(3, TvRules.what(next("id", "3", "url", "https://arc.example/f.mp4", "footage", true)));
        assertEquals(4, TvRules.what(next("id", "4", "url", "")));
        assertEquals(5, TvRules.what(next("id", "5", "url", "http://a.example/")));
    }

    @Test
    public void verbsRestAsHomeSleepNothingPauseOrPlayAndReportTheirState() {
        // The arguments are the verb, what shows now and a flag. An unknown verb on a video with
        // the flag set gives the same result as pause.
        assertEquals(1, TvRules.verb("home", TvRules.VIDEO, false));
        assertEquals(2, TvRules.verb("sleep", TvRules.HOME, false));
        assertEquals(3, TvRules.verb("toggle", TvRules.HOME, false));
        assertEquals(4, TvRules.verb("pause", TvRules.VIDEO, true));
        assertEquals(5, TvRules.verb("play", TvRules.VIDEO, true));
        assertEquals(4, TvRules.verb("odd", TvRules.VIDEO, true));
        // state turns a verb's result into the word reported back: 3 gives home, 2 gives sleep and
        // 5 gives playing.
        assertEquals("home", TvRules.state(3));
        assertEquals("sleep", TvRules.state(2));
        assertEquals("playing", TvRules.state(5));
    }

    @Test
    public void backWakesStopsOrStepsTheHelmAndHoldAndSpaceFollowWhatShows() {
        // With the first argument true the result is 1 even on a page. With it false, the result
        // depends on what shows and on the last flag, and HOME with false gives 0.
        assertEquals(1, TvRules.back(true, TvRules.PAGE, true));
        assertEquals(2, TvRules.back(false, TvRules.VIDEO, true));
        assertEquals(3, TvRules.back(false, TvRules.PAGE, false));
        assertEquals(4, TvRules.back(false, TvRules.HOME, true));
        assertEquals(0, TvRules.back(false, TvRules.HOME, false));
        // hold passes the name through only when the flag is true and the name is non-empty.
        assertEquals("night", TvRules.hold(true, "night"));
        assertNull(TvRules.hold(false, "night"));
        assertNull(TvRules.hold(true, ""));
        // With 4, space follows the last flag. With 5 it is true even when that flag is false.
        assertTrue(TvRules.space(4, true, true));
        assertFalse(TvRules.space(4, true, false));
        assertTrue(TvRules.space(5, true, false));
        // The page script includes Space handling for (false, true) but not for (true, false).
        assertFalse(TvRules.pageVerbJs(true, false).contains("Space"));
        assertTrue(TvRules.pageVerbJs(false, true).contains("Space"));
    }

    @Test
    public void onlyHttpsPagesOpenAndThePressLoopEnds() {
        // null, plain http and an https URL with no host are refused. Surrounding spaces and an
        // upper-case scheme are accepted.
        assertFalse(TvRules.pageUrl(null));
        assertFalse(TvRules.pageUrl("http://a.example/"));
        assertFalse(TvRules.pageUrl("https:///x"));
        assertTrue(TvRules.pageUrl(" HTTPS://a.example "));
        // With a start of 1000, a press at 1000 + PRESS_FOR − 1 still repeats, and one at exactly
        // 1000 + PRESS_FOR does not, so the window is half-open.
        assertTrue(TvRules.pressAgain(1000, 1000 + TvRules.PRESS_FOR - 1));
        assertFalse(TvRules.pressAgain(1000, 1000 + TvRules.PRESS_FOR));
        // pressForce is still false one millisecond before FORCE has passed.
        assertFalse(TvRules.pressForce(1000, 1000 + TvRules.FORCE - 1));
        assertTrue(TvRules.pressPlayJs(true).contains("elementFromPoint"));
        assertFalse(TvRules.pressPlayJs(false).contains("elementFromPoint"));
        // pressed reads a script's string result: "true" counts as pressed and "null" does not.
        assertTrue(TvRules.pressed("true"));
        assertFalse(TvRules.pressed("null"));
    }

    @Test
    public void errorsReadAsClauses() {
        // A known network error name maps to a clause. The unknown "null" falls back to a generic
        // clause that carries the raw text. HTTP 404 reads as missing and 502 as a server failure.
        assertEquals("its address wasn't found", TvRules.unreachable("net::ERR_NAME_NOT_RESOLVED"));
        assertEquals("it didn't load (null)", TvRules.unreachable("null"));
        assertEquals("the page isn't there (404)", TvRules.httpError(404));
        assertEquals("the page's server failed (502)", TvRules.httpError(502));
    }

    // Made with the JDK's keytool: a CA, a leaf it signed, and a second CA with the same name but
    // another key.
    private static final String CA = "MIIBTTCB9KADAgECAghrtLNP3AbJ/zAKBggqhkjOPQQDAjASMRAwDgYDVQQDEwdU"
            + "ZXN0IENBMCAXDTI2MTIxNjE4MTEzNloYDzIxMjYxMTIyMTgxMTM2WjASMRAwDgYD"
            + "VQQDEwdUZXN0IENBMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEmEo2vQqLfhhv"
            + "L2otXI/PBP9CWQGTB0rKy9kN0bpVobjEImWX2oTkK6mN8C7GoZPEQz/5IU4PZNR2"
            + "X78WpkAvuqMyMDAwHQYDVR0OBBYEFHa6FI5Iq2x9ngmSdiNWezKs/PUXMA8GA1Ud"
            + "EwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIhAJlIrM4OzSAuHqcLhUACzCdn"
            + "K84MeWGZgaN/6iRVXlaMAiBelLkx1Cur3+DxXeldUs9/hAocgXswsiJi+pYMM/Le"
            + "Aw==";
    /**
     * Because it shares the CA's name, a trust decision that compared only issuer names would
     * wrongly accept the leaf under it.
     */
    private static final String OTHER_CA = "MIIBTjCB9aADAgECAgkAhlTVG2Kpwa4wCgYIKoZIzj0EAwIwEjEQMA4GA1UEAxMH"
            + "VGVzdCBDQTAgFw0yNjEyMTYxODExMzdaGA8yMTI2MTEyMjE4MTEzN1owEjEQMA4G"
            + "A1UEAxMHVGVzdCBDQTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABJb/0L36Lddk"
            + "k8vu+84Qz9KmlAIW86SbYywZ2hQLGTtmIDTTbZmGz/V5s8p4yVjU6JJE464DJHnx"
            + "0VX6py9/al2jMjAwMB0GA1UdDgQWBBQddwcZrWTyNqEVALdpaFIAtQgcDTAPBgNV"
            + "HRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIBTIc0BOq5xUKoPH935/QaF8"
            + "UKaLZqznCiN94bu1Zt3NAiEA/+44RxmLbZgNru6nq7GkjN8iPVA9UZhHbqaTwGxA"
            + "IwI=";
    /**
     * The leaf under test. Every trust case below keeps the host and changes the flag, the issuer,
     * the time, or passes a null.
     */
    private static final String LEAF = "MIIBYjCCAQegAwIBAgIJAKqdVXof9YV/MAoGCCqGSM49BAMCMBIxEDAOBgNVBAMT"
            + "B1Rlc3QgQ0EwHhcNMjYxMjE2MTgxMTQwWhcNMzYxMjEzMTgxMTQwWjAWMRQwEgYD"
            + "VQQDEwthcmMuZXhhbXBsZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABFqWYddN"
            + "fHaro3Av7o9O7rFXUJzxvIk4ZjeurGSXwlytSrVY5DwOIfVcHsJgNw6XbjzpL+4E"
            + "cNVUlwDMwFw+OT2jQjBAMB0GA1UdDgQWBBQUU962yM9Ne/dyBRun4mGFAZWDWjAf"
            + "BgNVHSMEGDAWgBR2uhSOSKtsfZ4JknYjVnsyrPz1FzAKBggqhkjOPQQDAgNJADBG"
            + "AiEAyS87OQpF1wQjyiBsnrIUSo1NzuDsazXCqzWKunOjdoUCIQDVimG/TNy0efme"
            + "ksxsBl6+OQz/MmspGdFe8KFTQcuUBQ==";

    /**
     * Wraps the base64 body in PEM armour so the standard X.509 CertificateFactory can parse it.
     * US-ASCII is enough because base64 text is ASCII.
     */
    private static X509Certificate cert(String base64) throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n";
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void ourCaVouchesOnlyForItsOwnLeafWhileValidAndOnlyForAnUnknownIssuer() throws Exception {
        X509Certificate ca = cert(CA), other = cert(OTHER_CA), leaf = cert(LEAF);
        // 86,400,000 ms is one day after the leaf's notBefore, a time inside its validity.
        Date valid = new Date(leaf.getNotBefore().getTime() + 86_400_000L);
        // Only this case passes: host, flag true, the leaf, its signing CA and a valid time. Each
        // line after it changes one of these inputs.
        assertTrue(TvRules.trust("arc.example", true, leaf, ca, valid));
        assertFalse(TvRules.trust("arc.example", false, leaf, ca, valid));
        assertFalse(TvRules.trust("arc.example", true, leaf, other, valid));
        // The leaf cannot vouch for itself.
        assertFalse(TvRules.trust("arc.example", true, leaf, leaf, valid));
        // One second past notAfter is refused.
        assertFalse(TvRules.trust("arc.example", true, leaf, ca, new Date(leaf.getNotAfter().getTime() + 1000)));
        assertFalse(TvRules.trust("arc.example", true, null, ca, valid));
        assertFalse(TvRules.trust("arc.example", true, leaf, null, valid));
    }
}
