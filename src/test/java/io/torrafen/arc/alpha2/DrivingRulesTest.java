/*
 * Checks the round's step counting and the driving rule: a round counts steps from its first
 * counter reading and carries them over a counter reset, while driving is a move without enough
 * steps inside the allowed time.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrivingRulesTest {
    @Test
    public void roundCountsFromItsFirstReadingAndSurvivesARestart() {
        DrivingRules.Round r = new DrivingRules.Round();
        // The first reading, 52000, is only a baseline, so steps stay 0.
        r.step(52_000);
        assertEquals(0, r.steps);
        assertEquals("The round begins", r.words());
        r.step(52_001);
        assertEquals("1 step into the round", r.words());
        // 53200 − 52000 = 1200 steps.
        r.step(53_200);
        assertEquals(1_200, r.steps);
        // The counter starts again from zero after a reboot; the round keeps its steps.
        r.step(10);
        assertEquals(1_200, r.steps);
        r.step(15);
        assertEquals(1_205, r.steps);
        assertEquals("1,205 steps into the round", r.words());
    }

    @Test
    public void drivingIsAMoveWithoutSteps() {
        long t = 1_000_000L;
        // Zero steps over 60 s counts as driving; RIDE_STEPS steps, a span past RIDE_MS, or a
        // start time of 0 each rule it out.
        assertTrue(DrivingRules.driving(t, 0, t + 60_000));
        assertFalse(DrivingRules.driving(t, DrivingRules.RIDE_STEPS, t + 60_000));
        assertFalse(DrivingRules.driving(t, 0, t + DrivingRules.RIDE_MS + 1));
        assertFalse(DrivingRules.driving(0, 0, t));
    }
}
