/*
 * Checks KnownNets: fingerprint keys a network on its prefix and gateway, not the host address,
 * and known and add keep a stored string of fingerprints with no duplicates.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KnownNetsTest {
    @Test
    public void fingerprintIsTheNetworkNotTheLease() {
        String home = KnownNets.fingerprint("192.168.1.37", 24, "192.168.1.1");
        // Same /24 and gateway with a different host address gives the same fingerprint.
        assertEquals(home, KnownNets.fingerprint("192.168.1.200", 24, "192.168.1.1"));
        assertFalse(home.equals(KnownNets.fingerprint("192.168.1.37", 24, "192.168.1.254")));
        assertFalse(home.equals(KnownNets.fingerprint("192.168.1.37", 16, "192.168.1.1")));
        // A null address gives null, and so does an IPv6 address with no gateway.
        assertNull(KnownNets.fingerprint(null, 0, "192.168.1.1"));
        assertNull(KnownNets.fingerprint("fe80::1", 64, null));
    }

    @Test
    public void knownAndAddKeepOneOfEach() {
        String a = KnownNets.fingerprint("10.0.0.5", 8, "10.0.0.1");
        // A null gateway still yields a fingerprint for an IPv4 address.
        String b = KnownNets.fingerprint("172.16.4.9", 20, null);
        // An empty stored string knows no network.
        assertFalse(KnownNets.known("", a));
        String stored = KnownNets.add(KnownNets.add("", a), b);
        assertTrue(KnownNets.known(stored, a));
        assertTrue(KnownNets.known(stored, b));
        // Adding a fingerprint already stored returns the string unchanged.
        assertEquals(stored, KnownNets.add(stored, a));
        assertFalse(KnownNets.known(stored, null));
        // The same address and gateway with a /24 instead of /8 is a different network.
        assertFalse(KnownNets.known(stored, KnownNets.fingerprint("10.0.0.5", 24, "10.0.0.1")));
    }
}
