/*
 * Checks SeaRules' timing functions with fixed clock values and draws no views. Each function
 * takes elapsed milliseconds and flags, and returns a progress value or an offset; the worked
 * values pin down the slow stretch factor, how phase wraps, and where each value reaches 0 or 1.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sea's curves and the glass's lean: where they start, when they end, and how slow stretches them. */
public class SeaRulesTest {
    @Test
    public void onceEndsExactlyWhenItsPeriodDoesAndSlowStretchesIt() {
        // Sea.done waits period(400) before fading, and keeps redrawing while once < 1.
        assertEquals(400, SeaRules.period(400, false));
        // Slow stretches the 400 ms period to 640 ms, a factor of 1.6, and once reaches exactly 1
        // at 640 ms but not at 639 ms.
        assertEquals(640, SeaRules.period(400, true));
        assertEquals(1f, SeaRules.once(640, 400, true), 0f);
        assertTrue(SeaRules.once(639, 400, true) < 1f);
        // A time before the start gives 0 rather than a negative progress, and a zero period gives
        // 1 from time 0 on.
        assertEquals(0f, SeaRules.once(-50, 400, false), 0f);
        assertEquals(1f, SeaRules.once(0, 0, false), 0f);
    }

    @Test
    public void phaseWrapsAndTheCurvesRestWhereStillDrawsThem() {
        // 2000 ms on a 1600 ms cycle leaves 400 ms, a quarter of the cycle; -400 ms wraps forward
        // to 1200 ms, three quarters.
        assertEquals(0.25f, SeaRules.phase(2000, 1600, false), 1e-6f);
        assertEquals(0.75f, SeaRules.phase(-400, 1600, false), 1e-6f);
        assertEquals(0.5f, SeaRules.swing(0), 1e-6f);
        assertEquals(0f, SeaRules.out(0), 0f);
        assertEquals(1f, SeaRules.out(1), 0f);
        assertEquals(1f, SeaRules.breath(0), 0f);
        assertTrue(SeaRules.breath(1200) < 0.6f);
    }

    @Test
    public void theHarborTiesOnlyOnceTheLanternIsInAndTheSecondLockLags() {
        assertEquals(0f, SeaRules.knot(SeaRules.LANTERN, false), 0f);
        // knot is still 0 at LANTERN and reaches 1 exactly KNOT ms later, so the knot starts only
        // after LANTERN.
        assertEquals(1f, SeaRules.knot(SeaRules.LANTERN + SeaRules.KNOT, false), 0f);
        assertEquals(1f, SeaRules.pull(0, false), 0f);
        assertEquals(1f, SeaRules.pull(60000, false), 1e-6f);
        assertEquals(1f, SeaRules.latch(0, 900, false), 0f);
        assertEquals(0f, SeaRules.latch(1, 900, false), 0f);
        // Both latch calls use the same first argument, 1; only the second changes, and it takes
        // the result from 0 at 900 to 1 at 1600.
        assertEquals(1f, SeaRules.latch(1, 1600, false), 0f);
    }

    @Test
    public void theLeanSettlesBeforeTheGlassStopsRedrawingAndAtOnceWithoutMotion() {
        // GlassView redraws a lean only for 350 ms, slow included.
        assertEquals(80f, SeaRules.leanOffset(350, 1000, true, false), 1e-4f);
        assertEquals(1f, SeaRules.leanWord(350, true, false), 0f);
        // With the last flag set, the lean is whole at time 0, giving offset 80 and word 1, the
        // same values slow reaches at 350 ms.
        assertEquals(80f, SeaRules.leanOffset(0, 1000, false, true), 1e-4f);
        assertEquals(1f, SeaRules.leanWord(0, false, true), 0f);
        assertEquals(0f, SeaRules.leanWord(0, false, false), 0f);
        assertFalse(SeaRules.leanExpired(SeaRules.LEAN_MS, true));
        // At LEAN_MS a lean has expired without slow but not with it.
        assertTrue(SeaRules.leanExpired(SeaRules.LEAN_MS, false));
    }
}
