package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The launcher's rules as pure functions: the pages, the swipe decision,
 * the quick-add ring, the ask table, the panes and the watch faces.
 */
final class LauncherRules {
    private LauncherRules() {}

    /** How long a press must be held, in ms. */
    static final long HOLD_MS = 600L;

    /** What {@link #local} hands back for a spoken line. */
    static final String L_ABOARD = "aboard";
    static final String L_DOG = "dog";
    static final String L_MET = "met";
    static final String L_NOT_ON = "noton:";
    static final String L_OFFICE = "office";
    static final String L_SETTINGS = "settings";
    static final String L_SHIPS = "ships";
    static final String L_SITES = "sites";
    static final String L_SKY = "sky";
    static final String L_WORLD = "world";

    // ── the ask states ────────────────────────────────────────────────
    static final String MET = "met";
    static final String OPEN = "open";
    static final String SETTLED = "settled";

    /**
     * The ask list splits two ways: open and met asks first, settled ones
     * second.
     */
    static List<List<Map<String, Object>>> split(List<Object> asks) {
        // Index 0 of the result holds open and met asks and index 1 the settled ones. Each list
        // keeps the input order.
        List<Map<String, Object>> pile = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> done = new ArrayList<Map<String, Object>>();
        for (Object o : asks) {
            Map<String, Object> a = Arc.map(o);
            (SETTLED.equals(askState(a)) ? done : pile).add(a);
        }
        List<List<Map<String, Object>>> out = new ArrayList<List<Map<String, Object>>>();
        out.add(pile);
        out.add(done);
        return out;
    }

    /**
     * Always returns OPEN, MET or SETTLED, so callers can compare the result with equals.
     */
    static String askState(Map<String, Object> a) {
        String s = Arc.str(a, "state");
        if (!OPEN.equals(s) && !MET.equals(s) && !SETTLED.equals(s)) {
            // Without a known state: two names or more on it is met, else open.
            s = Arc.list(a.get("names")).size() >= 2 ? MET : OPEN;
        }
        return s;
    }
    static final float SLOP_DP = 9f;

    // ── the page set ──────────────────────────────────────────────────
    /**
     * The system doors (here/aboard) sit at the edges; home and work pages
     * fill between.
     */
    static final String HERE = "here";
    static final String ABOARD = "aboard";
    static final String BOARD = "w1";

    /**
     * The page order. {@code homes} is how many home pages there are
     * (page {@code h<n>}), at least one; {@code buildings} how many work
     * pages (page {@code g<n>}), at least one. Home pages are left out while
     * away; the work pages come in while away or while {@code hasOpenShift}.
     */
    static List<String> pages(boolean away, boolean hasOpenShift,
        int homes, int buildings) {
        // Here is always first and Aboard always last. For example, pages(false, true, 2, 1) gives
        // [here, h0, h1, w1, g0, aboard], and pages(true, false, 0, 0) gives [here, w1, g0,
        // aboard].
        List<String> p = new ArrayList<String>();
        p.add(HERE);
        if (!away) {
            for (int i = 0; i < Math.max(1, homes); i++) p.add("h" + i);
        }
        if (away || hasOpenShift) {
            p.add(BOARD);
            for (int i = 0; i < Math.max(1, buildings); i++) p.add("g" + i);
        }
        p.add(ABOARD);
        return p;
    }
    /** The system doors — Here and Aboard, the edges. */
    static boolean door(String pane) {
        return HERE.equals(pane) || ABOARD.equals(pane);
    }
    /** A work page: the board or a work building. */
    static boolean workPage(String pane) {
        // The test goes by prefix, so any name starting with "g" counts as a work page.
        return pane != null && (pane.equals(BOARD) || pane.startsWith("g"));
    }
    /** A home page (h0, h1, …). Here is a door, never a home page. */
    static boolean homePage(String pane) {
        // "here" also starts with "h", so it has to be excluded by name.
        return pane != null && pane.startsWith("h") && !pane.equals(HERE);
    }
    /** The first page of a kind — "work" = the first work page, else the
     *  first home page; failing that the first page that is not a door. */
    static int first(List<String> pages, String kind) {
        // The first loop looks for the kind. For example, [here, w1, g0, aboard] with kind "home"
        // has no home page, so the fallback returns 1 (w1).
        for (int i = 0; i < pages.size(); i++) {
            String p = pages.get(i);
            if ("work".equals(kind) ? workPage(p) : homePage(p)) return i;
        }
        for (int i = 0; i < pages.size(); i++) {
            if (!door(pages.get(i))) return i;
        }
        // Reached only when every page is a door, or the list is empty.
        return 0;
    }
    /** The set a page belongs to — "door" | "home" | "work". */
    static String set(String pane) {
        // Null and any unrecognised name fall through to "home".
        return door(pane) ? "door" : workPage(pane) ? "work" : "home";
    }

    /** The action rim's inset from the edges. */
    static final float EDGE_DP = 16f;

    // ── the swipe decision ────────────────────────────────────────────
    /** Across the pager: stay, or go to the next or previous page. */
    static final int STAY = 0, NEXT = 1, PREV = 2;
    /** Up/down: the drawer or the shade. */
    static final int DRAWER = 3, SHADE = 4;
    /** Across a door: toward Here, or toward Aboard. */
    static final int TO_HERE = 5, TO_ABOARD = 6;

    /** How far the strip sits in past the rim on a non-door page. */
    static final float STRIP_DP = 150f;
    /** The vertical travel a drawer or shade swipe needs. */
    static final float VERTICAL_DP = 60f;

    /** Zero on the doors and for no page; else the rim plus the strip. */
    static int stripInset(String pane, int rim, float density) {
        // For example, a rim of 20px at density 2 gives 20 + 300 = 320px.
        return (pane == null || door(pane)) ? 0
            : rim + Math.round(STRIP_DP * density);
    }

    /**
     * PURE: which way a completed swipe decides. The travel must clear the
     * slop; then horizontal goes over vertical. Horizontal flips on distance
     * (over 22% of the width) or on a short quick flick; vertical needs
     * {@code verticalOk} and 60dp of travel. {@code clamp} is the side a
     * door holds: a swipe against it crosses toward the other door unless
     * {@code gestures} is set.
     */
    static int swipe(float dx, float dy, long ms, float width, float density,
            int clamp, boolean gestures, boolean verticalOk) {
        // The slop is 9dp. At density 2 that is 18px on each axis.
        float ax = Math.abs(dx), ay = Math.abs(dy), slop = SLOP_DP * density;
        // A swipe stays only when both axes are under the slop. One axis past it is enough to
        // decide.
        if (ax < slop && ay < slop) return STAY;
        // A tie between the axes counts as horizontal.
        if (ax >= ay) {
            // Against the clamp, by 50dp or more: cross toward the other door.
            if (clamp != 0 && !gestures && ax > 50 * density
                    && Math.signum(dx) == -clamp) {
                return clamp < 0 ? TO_HERE : TO_ABOARD;
            }
            // At width 1080 and density 2.625, a swipe flips past 237.6px of travel, or past 105px
            // when it takes under 260ms. A leftward swipe goes to the next page.
            if (ax > width * 0.22f || (ax > density * 40 && ms < 260))
                return dx < 0 ? NEXT : PREV;
            return STAY;
        }
        // At density 2 this needs 120px of vertical travel.
        if (!verticalOk || ay < density * VERTICAL_DP) return STAY;
        return dy < 0 ? DRAWER : SHADE;   // up opens the drawer; down the shade
    }

    /** The lit edge's strength at a horizontal offset, clamped to 0..1. */
    static float edgeLight(float offset, float density) {
        // The light saturates once |offset| reaches 0.3125 × density. At density 2, an offset of
        // 0.5 gives 0.8, and an offset of 1 is clamped to 1.
        float t = Math.abs(offset) / (density * 0.5f);
        return Math.max(0f, Math.min(1f, t * 1.6f));
    }

    // ── quick-add ring ────────────────────────────────────────────────
    static String[] doorWords(String key) {
        // The string switch throws on a null key. Any key it does not list, R_TOOLS included, gets
        // the Tools words.
        switch (key) {
            case ABOARD:  return new String[]{"Aboard", "people · the table · doors"};
            case HERE:    return new String[]{"Here", "home · the sky · the TV"};
            case R_SHIPS: return new String[]{"Ships", "my ARC · records · the store"};
            default:      return new String[]{"Tools", "apps · learning · making"};
        }
    }

    /**
     * Say's lines: the language's own lines when {@code text} is on, else
     * six fixed verbs.
     */
    static String[] sayLines(boolean text, String lang, boolean matrix) {
        if (text) return Words.lines(lang);
        // These fixed lines are English whatever lang says.
        return new String[]{"What's on the table?", "Pause the TV", "TV home",
            "The sky tonight", "Show my ARC", "Open Settings"};
    }

    /** A spoken thing → a quick-add key ("ships" …) or a hand-back:
     *  settings / office / sites / noton:&lt;what&gt;. Null when nothing
     *  matches; a line that names the TV is declined. */
    static String local(String said, Chosen chosen) {
        if (said == null) return null;
        // Anything outside a–z, digits, the listed accented letters and space becomes a space, and
        // runs of whitespace collapse. For example, "Today's sites!" becomes "today s sites".
        String s = said.toLowerCase(Locale.US).replaceAll("[^a-z0-9áéíóúñ ]+", " ")
            .replaceAll("\\s+", " ").trim();
        if (s.isEmpty()) return null;
        boolean tv = s.matches(".*\\b(tv|television|shield)\\b.*");
        // This is checked before the TV refusal, so "show my tv stuff" still returns "ships".
        if (s.startsWith("show my ") && s.endsWith(" stuff")) return "ships";
        // From here on, any line that names the TV returns null, even if it also mentions the
        // table.
        if (tv) return null;
        // The order decides overlaps: "table" wins over "sky", and "sky" wins over "settings".
        if (s.contains("table")) return "aboard";
        if (s.contains("sky")) return "sky";
        if (s.contains("settings")) return "settings";
        if (s.equals("show my arc") || s.equals("my arc") || s.equals("ships"))
            return "ships";
        if (s.equals("call the office") || s.equals("llamar a la oficina"))
            return "office";
        if (s.equals("today s sites") || s.equals("todays sites")
                || s.equals("sitios de hoy"))
            return chosen.work() ? "sites" : "noton:CCC — work";
        return null;
    }

    /** The tray's line: whose ask — never what. The last open ask that is
     *  not mine names it. */
    static String tableLine(List<Object> asks) {
        // A later qualifying ask replaces an earlier one. Met asks and the caller's own asks are
        // skipped.
        Map<String, Object> top = null;
        for (Object o : asks) {
            Map<String, Object> a = Arc.map(o);
            if (OPEN.equals(askState(a)) && !Arc.yes(a, "mine"))
                top = a;
        }
        return top == null ? "The table is clear"
            : Arc.str(top, "suit") + " put an ask on the table";
    }

    /** "Tuesday evening": the day of week (1 = Sunday) and the hour's part. */
    static String dayWords(int day, int hour) {
        // day is clamped to 1..7, so 0 gives Sunday and 9 gives Saturday. For example, (3, 18)
        // gives "Tuesday evening".
        String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        String part = "night";
        // Hours 5–11 are morning, 12–16 afternoon and 17–20 evening. Every other hour, including
        // negatives, is night.
        if (hour >= 5) {
            if (hour < 12) {
                part = "morning";
            } else if (hour < 17) {
                part = "afternoon";
            } else if (hour < 21) {
                part = "evening";
            }
        }
        return days[Math.max(0, Math.min(6, day - 1))] + " " + part;
    }

    /** The where-line: the place and the day, or the work line while at work
     *  or on the work pane. */
    static String where(String pane, String place, String day, boolean companyNear,
            boolean atWork, String lang) {
        // Being at work, or being on the "work" pane, gives the CCC line regardless of place.
        if (!atWork && !"work".equals(pane)) {
            if ("away".equals(pane)) {
                // The away pane overrides any place passed in.
                place = "Des Moines";
            } else if (place == null) {
                place = "home";
            }
            // For example, ("home", null, "Tuesday evening", false, false, "en") gives "home ·
            // Tuesday evening".
            return place + " · " + day
                + (!"robin".equals(pane) && !companyNear ? "" : " · company near");
        }
        return "CCC · " + day + " · " + Words.t(lang, "crews");
    }

    static final String R_SAY = "say";
    static final String R_HERE = "here";
    static final String R_SHIPS = "ships";
    static final String R_ABOARD = "aboard";
    static final String R_TOOLS = "tools";

    /** The ring's four keys, in the order of {@link #RING_AT}. */
    static final String[] RING = {R_TOOLS, R_ABOARD, R_SHIPS, R_HERE};
    /** The ring's angles in degrees: up, right, down, left. */
    static final int[] RING_AT = {-90, 0, 90, 180};

    /**
     * Screen y grows downward, so a point straight above the centre has deg −90 and picks tools.
     * Each key covers 90° centred on its RING_AT angle.
     */
    static String ring(float x, float y, float cx, float cy, float center, float r) {
        double dx = x - cx, dy = y - cy;
        double d = Math.hypot(dx, dy);
        // A distance exactly equal to center still counts as Say, and a distance exactly equal to
        // r is still on the ring.
        if (d <= center) return R_SAY;
        if (d > r) return null;                       // beyond the ring: cancel
        double deg = Math.toDegrees(Math.atan2(dy, dx));   // −180..180
        if (deg >= -135 && deg < -45) return R_TOOLS;
        if (deg >= -45 && deg < 45) return R_ABOARD;
        if (deg >= 45 && deg < 135) return R_SHIPS;
        // Angles from 135 up to 180, and from −180 up to −135, both land on Here.
        return R_HERE;
    }

    static String ringName(String pane) {
        // R_SAY and any unlisted key fall to "Say it". A null pane throws.
        switch (pane) {
            case ABOARD:  return "Aboard";
            case HERE:    return "Here";
            case R_SHIPS: return "Ships";
            case R_TOOLS: return "Tools";
            default:      return "Say it";
        }
    }

    static String ringSub(String pane) {
        switch (pane) {
            case ABOARD:  return "people · the table";
            case HERE:    return "home · the sky";
            case R_SHIPS: return "my ARC · the store";
            case R_TOOLS: return "apps · learning";
            default:      return "";
        }
    }

    /** Drag feel: a quarter of the travel past either end, 1:1 inside. */
    static float drag(float dx, int index, int pages) {
        // Past an end, the travel is quartered: dx 40 at index 0 moves 10. With a single page,
        // both ends apply.
        return (index == 0 && dx > 0) || (index == pages - 1 && dx < 0)
            ? dx * 0.25f : dx;
    }

    static String paneName(String pane) {
        switch (pane) {
            case "work":     return "CCC / Work";
            case "robin":    return "With company";
            case "away":     return "Away";
            case "steelers": return "Steelers";
            case "sins":     return "Sinsationull";
            default:         return "Home";
        }
    }

    /** Each line names what changes with this pane. */
    static String paneNote(String pane) {
        switch (pane) {
            case "work":     return "CCC: the Outside, in words (CCC is the fictitious test company). With CCC work on, the Work pages come forward.";
            case "robin":    return "With company: the O's rim warms when the named device is near.";
            case "away":     return "Away: the city. The Skyview comes forward.";
            case "steelers": return "Steelers: black and gold on the O, the score inside it (example score).";
            case "sins":     return "Sinsationull: the world's sky behind your icons.";
            default:         return "Home, over the real sky.";
        }
    }

    /** All panes, but Sins only while it is switched on. */
    static List<String> panes(Chosen c) {
        List<String> out = new ArrayList<String>();
        // The output keeps the order of PANES.
        for (String p : PANES) {
            if ("sins".equals(p) && !c.on("sins")) continue;
            out.add(p);
        }
        return out;
    }

    static final String[] PANES =
        {"home", "away", "robin", "steelers", "work", "sins"};

    /** The switchable things that can also show on the watch. */
    static final String[] THINGS = {"ccc"};
    static final String[] WIDGETS = {"where", "weather", "cal"};
    /** Every switch. */
    static final String[] ALL = {"ccc", "where", "weather", "cal"};
    /** Keys that never count as on, whatever saved state says. */
    static final Set<String> RETIRED = new HashSet<>(Arrays.asList("sins", "dog", "met"));

    /**
     * The watch faces: the O, then the faces the switches earn, then the
     * four fixed ones.
     */
    static List<String> faces(Chosen c) {
        List<String> out = new ArrayList<String>();
        out.add("o");
        // Work: watched ccc, or a kit unless its watch was switched off.
        if (c.watch("ccc") || c.kit && !Boolean.FALSE.equals(c.watch.get("ccc"))) out.add("work");
        if (c.watch("sins")) out.add("sins");
        if (c.watch("dog")) out.add("dog");
        if (c.watch("met")) out.add("met");
        // The four fixed faces always come last, so the list always has at least five entries.
        out.add("home");
        out.add("away");
        out.add("robin");
        out.add("steelers");
        return out;
    }

    /** Read lines through a fixed key set only; anything else is dropped. */
    static Map<String, String> readWatchLines(List<String> lines) {
        final String[] KEYS = {"faces", "lang", "work", "clock"};
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (lines == null) return m;
        for (String line : lines) {
            if (line == null) continue;
            // The split is at the first colon, so a value may itself contain colons. No colon, or
            // an empty key, drops the line.
            int c = line.indexOf(':');
            if (c <= 0) continue;
            String k = line.substring(0, c);
            for (String known : KEYS) {
                if (known.equals(k)) {
                    // A repeated key overwrites the earlier value but keeps its first position in
                    // the map.
                    m.put(k, line.substring(c + 1));
                    break;
                }
            }
        }
        return m;
    }

    static final class Chosen {
        /** the switches, keyed by ALL */
        final Map<String, Boolean> on = new LinkedHashMap<String, Boolean>();
        /** whether each of THINGS shows on the watch */
        final Map<String, Boolean> watch = new LinkedHashMap<String, Boolean>();
        String lang = "en";
        boolean kit;         // work is on whatever the ccc switch says
        boolean chosenYet;

        Chosen() {
            // Every key in ALL starts off and every key in THINGS starts watched, so both maps
            // always hold those keys.
            for (String k : ALL) on.put(k, false);
            for (String k : THINGS) watch.put(k, true);
        }

        boolean on(String key) {
            // Retired keys read as off even when the map holds true.
            return !RETIRED.contains(key)
                && Boolean.TRUE.equals(on.get(key));
        }
        boolean watch(String key) {
            // Watching also needs the switch to be on.
            return on(key) && Boolean.TRUE.equals(watch.get(key));
        }
        boolean work() { return kit || on("ccc"); }

        static Chosen of(Map<String, Object> reply) {
            Chosen c = new Chosen();
            // A null reply gives the defaults.
            if (reply == null) return c;
            Map<String, Object> ch = Arc.map(reply.get("chosen"));
            Map<String, Object> w  = Arc.map(reply.get("watch"));
            for (String k : ALL) {
                // Non-Boolean values are ignored and leave the default in place.
                if (ch.get(k) instanceof Boolean)
                    c.on.put(k, (Boolean) ch.get(k));
            }
            for (String k : THINGS) {
                if (w.get(k) instanceof Boolean)
                    c.watch.put(k, (Boolean) w.get(k));
            }
            // Spanish or else English.
            c.lang = "es".equals(Arc.str(reply, "lang")) ? "es" : "en";
            c.kit       = Arc.yes(reply, "kit");
            c.chosenYet = Arc.yes(reply, "chosen_yet");
            // This runs after the loop, so a kit overrides a saved false.
            if (c.kit) c.on.put("ccc", true);   // a kit turns ccc on
            return c;
        }

        /**
         * The maps are copied, and written under the same keys that of reads.
         */
        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            Map<String, Object> ch = new LinkedHashMap<String, Object>();
            ch.putAll(on);
            Map<String, Object> w = new LinkedHashMap<String, Object>();
            w.putAll(watch);
            m.put("chosen", ch);
            m.put("watch",  w);
            m.put("lang",   lang);
            m.put("kit",    kit);
            m.put("chosen_yet", chosenYet);
            return m;
        }
    }

    /**
     * What the watch is sent: its faces, the language, and while work is on
     * the work note (when there is one) and the clock state.
     */
    static List<String> watchLines(Chosen c, String workNote,
            boolean boardActive) {
        List<String> lines = new ArrayList<String>();

        // The line names match the keys that readWatchLines accepts.
        lines.add("faces:" + String.join(",", faces(c)));
        lines.add("lang:" + c.lang);
        if (c.work() && workNote != null) lines.add("work:" + workNote);
        // The clock line is sent whenever work is on, even when there is no note.
        if (c.work()) lines.add("clock:" + (boardActive ? "in" : "out"));

        return lines;
    }

    /** A face's shown name; anything unknown is the O. */
    static String faceName(String f) {
        switch (f) {
            case "sins": return "Sinsationull";
            case "work": return "Work · CCC";
            case "dog":  return "Dogstar's night";
            case "met":  return "Metallica Island";
            case "home": return "Home";
            case "away": return "Away";
            case "robin": return "With company";
            case "steelers": return "Steelers";
            default:     return "The O";
        }
    }
}
