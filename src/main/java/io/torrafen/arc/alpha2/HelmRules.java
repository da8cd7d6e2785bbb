package io.torrafen.arc.alpha2;

/** Pure helm rules, Android-free. */
final class HelmRules {
    private HelmRules() {}

    /** The department words, indexed by direction. */
    static final String[] TV_WORDS = { "Tools", "Aboard", "Ships", "Here" };
    static final String[] PHONE_WORDS = { "Tools", "Aboard", "Ships", "Here" };

    /** Press result: the lean was taken back to center. */
    static final int HOMED = 3;

    static final int EDGE = 2;

    static final float CENTER_Y = 0.5f;

    static final long HOLD_OK = 500L;

    /** State: standing at center, no lean. */
    static final int CENTER = 0;

    /** Directions, clockwise from up. */
    static final int UP = 0;
    static final int LEFT = 3;
    static final int RIGHT = 1;
    static final int DOWN = 2;

    /** Deepest list level reachable by pushing. */
    static final int MAX_DEPTH = 2;
    /** No direction. */
    static final int NONE = -1;

    /** Smallest drag that counts as a direction, in dp. */
    static final float LEAN_DP = 24f;

    /** Drag speed that counts as a flick, in dp per second. */
    static final float FLICK_DPS = 900f;

    /** The word for a direction, or "" when there is none. */
    static String word(boolean tv, int dir) {
        // Anything outside 0..3, NONE included, gives "" rather than an index error.
        if (dir < 0 || dir > 3) return "";
        return (tv ? TV_WORDS : PHONE_WORDS)[dir];
    }

    /** The direction facing the given one; NONE stays NONE. */
    static int opposite(int dir) {
        // Directions run clockwise, so adding 2 mod 4 turns half round: LEFT 3 gives (3 + 2) % 4 =
        // 1, RIGHT.
        return dir < 0 ? NONE : (dir + 2) % 4;
    }

    /** "dock" only when both flags hold, else "now". */
    static String ok(boolean docks, boolean tv) {
        return docks && tv ? "dock" : "now";
    }

    /** One press: standing it leans toward the press, the same direction
     *    again goes, the opposite one returns home, any other re-leans;
     *    once gone, up or down walks. */
    static int press(State state, int dir, long now, boolean tv) {
        // Once gone, only up or down does anything, and the state is left as it is.
        if (state.at == WENT) {
            if (dir == UP || dir == DOWN) return WALKED;
            return NOTHING;
        }
        // A lean that has timed out is dropped first, so this press counts as one from center.
        if (state.at == LEANED && SeaRules.leanExpired(now - state.since, tv)) state.set(CENTER, NONE, now);
        if (state.at == CENTER) {
            state.set(LEANED, dir, now);
            return LEANED;
        }
        // Tested before the opposite, so a repeated direction always goes.
        if (dir == state.dir) {
            state.set(WENT, dir, now);
            return WENT;
        }
        if (dir == opposite(state.dir)) {
            state.set(CENTER, NONE, now);
            return HOMED;
        }
        state.set(LEANED, dir, now);
        return LEANED;
    }

    /** One short Back: from center it dims, otherwise it returns home. */
    static int back(State state, long now) {
        // Center is left untouched; every other state, WENT included, returns home.
        if (state.at == CENTER) return DIMMED;
        state.set(CENTER, NONE, now);
        return HOMED;
    }

    /** Returns the lean on time alone; true on the frame it expired. */
    static boolean tick(State state, long now, boolean tv) {
        // The state drops to CENTER here, so this is true on only one call per lean.
        if (state.at == LEANED && SeaRules.leanExpired(now - state.since, tv)) {
            state.set(CENTER, NONE, now);
            return true;
        }
        return false;
    }

    /** A drag's direction (+y down), by the larger travel; a drag shorter
     *    than LEAN_DP has none. */
    static int dragDir(float dx, float dy) {
        // The drag is measured against LEAN_DP, so dx and dy must be in dp; dx 10, dy -20 peaks at
        // 20 < 24 and gives NONE.
        if (Math.max(Math.abs(dx), Math.abs(dy)) < LEAN_DP) return NONE;
        // A tie goes horizontal: dx 30, dy -30 gives RIGHT.
        if (Math.abs(dx) >= Math.abs(dy)) return dx > 0 ? RIGHT : LEFT;
        return dy > 0 ? DOWN : UP;
    }

    /** The drag goes when it travels at least {@code distance} along its
     *    direction or moves that way at FLICK_DPS or faster. */
    static boolean goes(float dx, float dy, float vx, float vy, float distance) {
        int dir = dragDir(dx, dy);
        if (dir == NONE) return false;
        // Only travel on the chosen axis counts. Example: dx -40, vx -1000, distance 60 leans
        // LEFT; 40 < 60 misses, but 1000 >= 900 goes.
        float along = dir == RIGHT ? dx : dir == LEFT ? -dx : dir == DOWN ? dy : -dy;
        float speed = dir == RIGHT ? vx : dir == LEFT ? -vx : dir == DOWN ? vy : -vy;
        return along >= distance || speed >= FLICK_DPS;
    }

    /** Opacity of the room line: full for 10 s, then fades over 600 ms;
     *    always full when held. */
    static float roomLine(long ms, boolean held) {
        if (held) return 1f;
        if (ms < 10000) return 1f;
        // At 10300 ms: 1 - 300 / 600 = 0.5; from 10600 ms on it is 0.
        return Math.max(0f, 1f - (ms - 10000) / 600f);
    }

    /** One level deeper, capped at MAX_DEPTH. */
    static int pushed(int depth) {
        return Math.min(MAX_DEPTH, depth + 1);
    }

    /** Joins the non-empty names with " \u203a ". */
    static String crumb(String... names) {
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            // Null and empty names are skipped, so separators fall only between kept names: ("A",
            // null, "", "B") gives "A › B"; none kept gives "".
            if (name == null || name.isEmpty()) continue;
            if (out.length() > 0) out.append(" \u203a ");
            out.append(name);
        }
        return out.toString();
    }

    /** The crumb line stays for 3 s, then fades over 600 ms. */
    static float crumbAlpha(long ms) {
        if (ms < 3000) return 1f;
        // At 3300 ms: 1 - 300 / 600 = 0.5.
        return Math.max(0f, 1f - (ms - 3000) / 600f);
    }

    /** What to announce for a press result, or null for nothing. */
    static String speech(int result, boolean tv, int dir) {
        if (result == LEANED) return word(tv, dir);
        if (result == WENT) return "Opening " + word(tv, dir);
        // HOMED, DIMMED, WALKED and NOTHING say nothing.
        return null;
    }

    /** Press results and states. */
    static final int NOTHING = 0;
    /**
     * Results and states share numbers: LEANED and WENT are both press results and values of
     * State.at, and NOTHING equals CENTER.
     */
    static final int WENT = 2;

    static final int DIMMED = 4;

    static final int WALKED = 5;

    /**
     * LEAN has the same value as LEANED.
     */
    static final int LEAN = 1;
    static final int LEANED = 1;

    /** Mutable helm state; set() stamps the time. */
    static final class State {
        int at = CENTER;
        int dir = NONE;
        /**
         * Lean expiry is measured from here, and every set() moves it.
         */
        long since;

        State(long now) {
            since = now;
        }

        void set(int at, int dir, long now) {
            this.at = at;
            this.dir = dir;
            since = now;
        }
    }
}
