package io.torrafen.arc.alpha2;

import java.util.Map;

/**
 * Rules for the ARC's wakes: which kinds exist, which bay they belong to,
 * their words, notification ids and what they repaint.
 */
final class WakeRules {

    /** Kinds the ARC may speak; anything else renders nothing. */
    static final String[] KINDS = {"ask", "chair", "yes", "flare", "near", "tv", "shared",
                                    "claim", "work"};

    /** The bay value meaning the board is open. */
    static final int BOARD = 100;

    private WakeRules() {}

    /**
     * Exact, case-sensitive match; null is false.
     */
    static boolean kind(String k) {
        if (k == null) return false;
        for (String s : KINDS) if (s.equals(k)) return true;
        return false;
    }

    /** The bay number for a wake's bay code; 1 for anything else. */
    static int bay(String code) {
        // "tools" maps to 0, the value repaint() treats as no bay open, so tools wakes never
        // repaint a bay.
        if ("here".equals(code)) return 3;
        if ("ships".equals(code)) return 2;
        if ("tools".equals(code)) return 0;
        return 1;
    }

    /**
     * The kinds that repaint the board; near, tv, shared and claim don't.
     */
    static boolean table(String kind) {
        return "ask".equals(kind) || "chair".equals(kind) || "yes".equals(kind)
            || "flare".equals(kind) || "work".equals(kind);
    }

    /** Whether a wake concerns the open bay or, with the board open, the table. */
    static boolean repaint(int bayOpen, Map<String, Object> wake) {
        // The board check comes first because BOARD is also not 0.
        if (wake == null || !kind(Arc.str(wake, "kind"))) return false;
        if (bayOpen == BOARD) return table(Arc.str(wake, "kind"));
        if (bayOpen != 0) return bayOpen == bay(Arc.str(wake, "bay"));
        return false;
    }

    /** The text for a wake that came without a detail. */
    static String fallback(String kind) {
        // Unknown kinds get the same text as "shared".
        if ("ask".equals(kind))
            return "Open Aboard to see it. Your suit shows, not your name.";
        if ("claim".equals(kind)) return "Open Ships: your credit stays.";
        if ("flare".equals(kind)) return "Say yes or no in Aboard.";
        if ("chair".equals(kind)) return "Say yes in Aboard: then you see each other's names.";
        if ("yes".equals(kind)) return "The two of you see each other's names now.";
        if ("work".equals(kind)) return "Open Aboard: the work flares.";
        if ("near".equals(kind)) return "Company, from another of your phones.";
        if ("tv".equals(kind)) return "The TV";
        if ("shared".equals(kind)) return "Open Ships to see it.";
        return "Open Ships to see it.";
    }

    /** The title and text of a wake, or null for a non-wake. */
    static String[] words(Map<String, Object> wake) {
        // A missing or blank say makes it a non-wake; a blank detail falls back to the kind's
        // text.
        if (wake == null) return null;
        String kind = Arc.str(wake, "kind");
        String say = Arc.str(wake, "say"), detail = Arc.str(wake, "detail");
        if (!kind(kind) || say == null || say.trim().isEmpty()) return null;
        return new String[] { clip(say.trim(), 120),
            detail != null && !detail.trim().isEmpty() ? clip(detail.trim(), 300) : fallback(kind) };
    }

    /** The notification id of a wake, from its kind and ref, so the same wake replaces instead of stacking. */
    static int id(Map<String, Object> wake) {
        String ref = Arc.str(wake, "ref");
        // The remainder lies in -99999..99999, so abs can't overflow and ids run 1000..100999. A
        // null ref hashes like an empty one.
        return Math.abs((Arc.str(wake, "kind") + "|" + (ref == null ? "" : ref)).hashCode() % 100000) + 1000;
    }

    private static String clip(String s, int max) {
        // A clipped result is exactly max characters: max - 1 plus the ellipsis.
        return s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }

    /** The stream is held while enabled, signed in, and the board is open, the door runs or the
     *  phone is clocked in. */
    static boolean holdStream(boolean enabled, boolean signedIn, boolean boardOpen,
                              boolean doorRunning, boolean clockedIn) {
        return enabled && signedIn && (boardOpen || doorRunning || clockedIn);
    }

    /** Only a Wi-Fi that isn't known yet is learned. */
    static boolean learnsWifi(boolean knownNow) {
        return !knownNow;
    }

    /**
     * Needs both the job and sign-in, plus a Wi-Fi scene or a playable exhibit.
     */
    static boolean serviceWanted(boolean jobWanted, boolean signedIn, boolean wifiScene,
                                 boolean exhibitPlayable) {
        return jobWanted && signedIn && (wifiScene || exhibitPlayable);
    }
}
