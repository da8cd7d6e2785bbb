/*
 * Checks KeeperRules.triolume on addresses it must accept and on those it must refuse.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which addresses are a vessel on a Triolume site, as Keeper asks before it asks the ARC for a pass. */
public class KeeperRulesTest {
    @Test
    public void aVesselOrItsThingOverHttpsIsOneWhateverTheQuery() {
        // Surrounding spaces, an upper-case scheme, a trailing slash and a query are all accepted.
        assertTrue(KeeperRules.triolume(" HTTPS://site.example/vessel/salt-lagoon-zephyr-92/?t=1 "));
        // A further path segment after the vessel code, and a fragment, also pass.
        assertTrue(KeeperRules.triolume("https://vessels.example/vessel/salt-lagoon-zephyr-92/paddle-rook-sunset-87#now"));
    }

    @Test
    public void nullOtherSchemesPathsAndBadCodesAreNot() {
        assertFalse(KeeperRules.triolume(null));
        assertFalse(KeeperRules.triolume("http://site.example/vessel/salt-lagoon-zephyr-92"));
        assertFalse(KeeperRules.triolume("https://site.example/dome/salt-lagoon-zephyr-92"));
        // A code one word short of the accepted form is refused.
        assertFalse(KeeperRules.triolume("https://site.example/vessel/salt-lagoon-92"));
        // User info before the host is refused.
        assertFalse(KeeperRules.triolume("https://x@site.example/vessel/salt-lagoon-zephyr-92"));
        // A bare path with no scheme or host is refused.
        assertFalse(KeeperRules.triolume("/vessel/salt-lagoon-zephyr-92"));
    }
}
