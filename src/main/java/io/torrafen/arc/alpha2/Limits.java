package io.torrafen.arc.alpha2;

import java.util.HashMap;
import java.util.Map;

/** Per-caller budgets: each key gets {@code max} uses per {@code window}
 *  ms — a sliding-window limiter. */
final class Limits {
    static final long YES_WAIT = 60_000L;

    private final int max; private final long window;
    private final Map<String, java.util.ArrayDeque<Long>> seen = new HashMap<>();

    Limits(int max, long window) { this.max = max; this.window = window; }

    /** true when this use fits the budget for {@code key} */
    boolean ok(String key, long now) {
        synchronized (this) {
            // A null key shares the "" budget.
            java.util.ArrayDeque<Long> q = seen.get(key == null ? "" : key);
            if (q == null) { q = new java.util.ArrayDeque<>(); seen.put(key == null ? "" : key, q); }
            while (!q.isEmpty() && now - q.peekFirst() >= window) q.pollFirst();
            // Refused uses are not recorded, so a refusal does not push the wait back.
            if (q.size() >= max) return false;
            q.addLast(now);
            // Past 500 keys, drop the ones with no use left in the window.
            if (seen.size() > 500) seen.values().removeIf(d -> d.isEmpty() || now - d.peekLast() >= window);
            return true;
        }
    }

    /** the pairing budget: 5 per key per 15 minutes */
    static Limits pairing() { return new Limits(5, 15 * 60_000L); }
    /** the verb budget: 30 per key per minute */
    static Limits verbs()   { return new Limits(30, 60_000L); }
}
