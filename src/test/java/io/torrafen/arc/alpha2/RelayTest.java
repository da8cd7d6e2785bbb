/*
 * Tests Relay.say and Arc.hello against an ArcStandIn server that ArcStandInTrust.start() brings
 * up fresh for each test and that the teardown stops. The first test signs in as owner to get a
 * token, then checks each spoken answer Relay.say gives: the line was heard, the key is unknown,
 * the phone has no key, and the server is down. The second test replaces the shared static Arc.tls
 * with a socket factory that has only the platform's default trust.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import arcstandin.ArcStandIn;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RelayTest {
    private ArcStandIn arc;

    @Before
    public void start() throws Exception {
        arc = ArcStandInTrust.start();
    }

    @After
    public void stop() {
        arc.stop();
        // Arc.tls is static and outlives the test instance, so the plain factory set in the second
        // test would carry into any test that runs after it.
        Arc.tls = null;
    }

    /**
     * Binds the owner with the code the server hands out, a six-digit code and a device name; the
     * reply's "token" field is the key that later Arc objects carry.
     */
    private Arc.Reply owner(Arc signedOut) throws Exception {
        Arc.Reply r = signedOut.ownerBind(arc.ownerCode(), "123456", "test phone");
        assertTrue(r.ok());
        return r;
    }

    @Test
    public void sayReachesTheArcOnlyWithAKnownSeat() throws Exception {
        Arc signedOut = new Arc("127.0.0.1", arc.port(), null);
        String token = owner(signedOut).str("token");
        assertEquals("The ARC heard: lights on.", Relay.say(new Arc("127.0.0.1", arc.port(), token), "lights on", "phone"));
        assertEquals("The phone's key isn't known to the ARC any more. Sign the phone in again.",
                Relay.say(new Arc("127.0.0.1", arc.port(), "unknown"), "lights on", "phone"));
        assertEquals("Sign in on the phone first: Example Launcher, Where is the ARC?",
                Relay.say(signedOut, "lights on", "phone"));
        // The port is read before stopping, so the last call aims at an address where nothing
        // answers any more.
        int port = arc.port();
        arc.stop();
        assertEquals("The phone can't reach the ARC. Is the PC on?",
                Relay.say(new Arc("127.0.0.1", port, token), "lights on", "phone"));
    }

    @Test
    public void anUntrustedCertificateIsUnreachableWithTrust() throws Exception {
        SSLContext plain = SSLContext.getInstance("TLS");
        plain.init(null, null, null);
        Arc.tls = plain.getSocketFactory();
        try {
            // hello() must throw Arc.Unreachable with trust set, which tells a refused certificate
            // apart from a connection that never opened.
            new Arc("127.0.0.1", arc.port(), null).hello();
            fail("an untrusted ARC answered");
        } catch (Arc.Unreachable u) {
            assertTrue(u.trust);
        }
    }
}
