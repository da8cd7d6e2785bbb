package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/** Which addresses are a vessel on a Triolume site, as VesselRules.keeperMay asks first. */
public class KeeperRulesTest {
    @Test
    public void aVesselOrItsThingOverHttpsIsOneWhateverTheQuery() {
        assertTrue(KeeperRules.triolume(" HTTPS://site.example/vessel/salt-lagoon-zephyr-92/?t=1 "));
        String thing = "https://vessels.example/vessel/salt-lagoon-zephyr-92/paddle-rook-sunset-87";
        assertTrue(VesselRules.keeperMay(thing + "#now", Collections.singleton(VesselRules.page(thing))));
    }

    @Test
    public void nullOtherSchemesPathsAndBadCodesAreNot() {
        assertFalse(KeeperRules.triolume(null));
        assertFalse(VesselRules.keeperMay(null, Collections.emptySet()));
        assertFalse(KeeperRules.triolume("http://site.example/vessel/salt-lagoon-zephyr-92"));
        assertFalse(KeeperRules.triolume("https://site.example/dome/salt-lagoon-zephyr-92"));
        assertFalse(KeeperRules.triolume("https://site.example/vessel/salt-lagoon-92"));
        assertFalse(KeeperRules.triolume("https://x@site.example/vessel/salt-lagoon-zephyr-92"));
        assertFalse(KeeperRules.triolume("/vessel/salt-lagoon-zephyr-92"));
    }
}
