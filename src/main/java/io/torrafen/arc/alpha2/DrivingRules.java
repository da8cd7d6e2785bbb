package io.torrafen.arc.alpha2;

import java.util.Locale;

/** Pure rules for the motion sense: a walked round from the step counter, and driving. */
final class DrivingRules {
    private DrivingRules() {}

    /** A moved phone that took fewer steps than this meanwhile rode rather than walked. */
    static final long RIDE_STEPS = 30;
    /** How long after a move the phone counts as riding. */
    static final long RIDE_MS = 5 * 60_000L;

    /**
     * Driving: the phone moved (significant motion) within RIDE_MS and took almost no steps since.
     * movedAt 0 means it has not moved while watched.
     */
    static boolean driving(long movedAt, long stepsSinceMove, long now) {
        return movedAt > 0 && now - movedAt <= RIDE_MS && stepsSinceMove < RIDE_STEPS;
    }

    /**
     * A round of steps. The counter reports its total since boot, so the first reading is the
     * baseline and steps count from there. A total below the baseline means the counter
     * restarted (a reboot): the count carries on from the new total.
     */
    static final class Round {
        long steps;
        private long base;
        private boolean started;

        void step(long total) {
            if (!started || total < base) {
                base = total - steps;
                started = true;
            }
            steps = Math.max(0, total - base);
        }

        String words() {
            if (steps == 0) return "The round begins";
            return String.format(Locale.US, "%,d %s into the round", steps, steps == 1 ? "step" : "steps");
        }
    }
}
