/*
 * Runs typed text and scanned links through Link.parse and checks the host, port and code it reads
 * from each.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** "Where is the ARC?": what a typed address or a scanned code names. */
public class LinkTest {
    @Test
    public void typedAddressesKeepTheLanPortAndGivePublicHosts443() {
        Link.Read lan = Link.parse("127.0.0.1:8444");
        assertEquals("127.0.0.1", lan.host);
        assertEquals(8444, lan.port);
        // A bare name with no port still gets 8444, like the LAN address above.
        assertEquals(8444, Link.parse("arc.local").port);
        assertEquals(443, Link.parse("ship.example/").port);
        // An IPv6 literal keeps its brackets when address() joins it with the port.
        assertEquals("[fe80::1]:9000", Link.parse("[fe80::1]:9000").address());
        assertFalse(Link.parse("not a host!").hasHost());
    }

    @Test
    public void aScannedUrlCarriesItsCodeAndABareCodeIsNoAddress() {
        Link.Read qr = Link.parse("https://arc.local/pair?c=abc-def");
        assertTrue(qr.fromQr);
        assertEquals(443, qr.port);
        // "abc-def" from the query must read the same as the dashless, upper-case form after norm.
        assertEquals(Link.norm("ABCDEF"), qr.code);
        assertEquals(Link.norm("ABCDEF"), Link.parse("https://arc.local?c=abc-def").code);
        Link.Read bare = Link.parse("ABC-DEF");
        assertFalse(bare.hasHost());
        assertEquals(Link.norm("ABCDEF"), bare.code);
        // A query code of only "a1" leaves code null.
        assertNull(Link.parse("https://arc.local/?c=a1").code);
    }
}
