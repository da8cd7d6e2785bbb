package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Rules for the worlds list: parsing the index, filtering, lookup and data
    checks. Pure and Android-free. */
final class WorldsRules {
    private WorldsRules() {}

    /** Stamp words; a stamp outside STAMPS gets the reality colours. */
    static final String CREATIVE = "creative";
    static final String PRIVATE = "private";
    static final String THEORY = "theory";
    static final String REALITY = "reality";
    /**
     * Order must match STAMP_COLORS row for row. REALITY is left out, so check() rejects it as a
     * stamp, while stampColors() gives it REALITY_COLORS.
     */
    static final String[] STAMPS = {CREATIVE, PRIVATE, THEORY};
    /** Stamp badge colour pairs in 0xAARRGGBB, one per entry of STAMPS. */
    static final int[][] STAMP_COLORS = {
            {0xff6a2fa0, 0xfff3e6ff},
            {0xff3b4a8a, 0xffe2e8ff},
            {0xff8a5a1e, 0xfffff1dc}};
    static final int[] REALITY_COLORS = {0xff1f6f52, 0xffdfffe9};
    /** A deep link naming a world by id. */
    static final String LINK = "triolume://world/";

    /** A world as read from the index. It has a door when the data gives a
        door title. */
    static final class World {
        String id;
        String title;
        String stamp;
        String line;
        String inside;
        /** Ring colour. */
        int color;
        /** Card background colour. */
        int card;
        String doorTitle;
        String doorLine;
        final List<String> actions = new ArrayList<>();

        boolean hasDoor() {
            return doorTitle != null;
        }

        /** The stamp upper-cased, empty when missing. */
        String stampWord() {
            return stamp == null ? "" : stamp.toUpperCase(Locale.US);
        }
    }

    /** A "#rrggbb" or "#aarrggbb" colour to packed ARGB; the fallback on any
        value the data did not give as a colour. */
    static int color(String v, int fallback) {
        if (v == null || !v.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
            return fallback;
        }
        // Parsed as a long because eight digits can exceed the int range. "#ff112233" would not
        // fit parseInt, but it parses here and casts to its ARGB bits.
        long hex = Long.parseLong(v.substring(1), 16);
        // Six digits get full alpha: "#112233" becomes 0xff112233.
        return v.length() == 7 ? (int) (0xff000000L | hex) : (int) hex;
    }

    /**
     * Missing fields stay null, and bad colours take the defaults. Non-string actions are dropped,
     * and hasDoor() depends only on the door's title.
     */
    static World of(Map<String, Object> m) {
        World w = new World();
        w.id = Arc.str(m, "id");
        w.title = Arc.str(m, "title");
        w.stamp = Arc.str(m, "stamp");
        w.line = Arc.str(m, "line");
        w.inside = Arc.str(m, "inside");
        w.color = color(Arc.str(m, "color"), 0xffc58cff);
        w.card = color(Arc.str(m, "card"), 0x0affffff);
        Map<String, Object> d = Arc.map(m.get("door"));
        w.doorTitle = Arc.str(d, "title");
        w.doorLine = Arc.str(d, "line");
        for (Object v : Arc.list(d.get("actions"))) {
            if (v instanceof String) {
                w.actions.add((String) v);
            }
        }
        return w;
    }

    /** Every world of the parsed index, in the data's order. */
    static List<World> all(Map<String, Object> root) {
        List<World> out = new ArrayList<>();
        for (Object v : Arc.list(root.get("worlds"))) {
            out.add(of(Arc.map(v)));
        }
        return out;
    }

    /** Every world whose id is not in the left list. */
    static List<World> shown(List<World> all, List<String> left) {
        List<World> out = new ArrayList<>();
        for (World w : all) {
            // A null left list hides nothing.
            if (left != null && left.contains(w.id)) {
                continue;
            }
            out.add(w);
        }
        return out;
    }

    /** Badge colours by stamp; unknown stamps use REALITY_COLORS. */
    static int[] stampColors(String stamp) {
        int at = Arrays.asList(STAMPS).indexOf(stamp);
        return at < 0 ? REALITY_COLORS : STAMP_COLORS[at];
    }

    /** A pasted key, a bare id or one prefixed with LINK, as the id of a known
        world, or null. */
    static String keyWorld(String raw, List<World> all) {
        if (raw == null) {
            return null;
        }
        String v = raw.trim();
        // The link prefix is matched ignoring case.
        String low = v.toLowerCase(Locale.US);
        if (low.startsWith(LINK)) {
            v = v.substring(LINK.length());
        }
        low = v.toLowerCase(Locale.US).replace(' ', '-');
        int q = low.indexOf('?');
        if (q >= 0) {
            low = low.substring(0, q);
        }
        for (World w : all) {
            // Match is exact on the normalized key, so ids in the index must already be lower-case
            // and hyphenated to be reachable.
            if (low.equals(w.id)) {
                return w.id;
            }
        }
        return null;
    }

    /**
     * First world with that id, or null when none has it.
     */
    static World byId(List<World> all, String id) {
        for (World w : all) {
            if (w.id != null && w.id.equals(id)) {
                return w;
            }
        }
        return null;
    }

    /** Worlds whose title contains the query, ignoring case; empty for a blank
        query. */
    static List<World> find(List<World> all, String query) {
        List<World> out = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
        if (q.isEmpty()) {
            return out;
        }
        for (World w : all) {
            if (w.title != null && w.title.toLowerCase(Locale.US).contains(q)) {
                out.add(w);
            }
        }
        return out;
    }

    /** Every data fault as text, empty when the index is whole: unique ids
        matching the grammar, a title, an allowed stamp, a line, a real colour,
        and a titled door with one to three actions when a door is declared. */
    static List<String> check(Map<String, Object> root) {
        List<String> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        List<Object> all = Arc.list(root.get("worlds"));
        // A missing or empty "worlds" list is reported once. Nothing else follows, since there are
        // no entries to check.
        if (all.isEmpty()) {
            out.add("no worlds");
        }
        for (Object v : all) {
            Map<String, Object> m = Arc.map(v);
            World w = of(m);
            if (w.id == null || !w.id.matches("[a-z0-9-]+")) {
                out.add("id " + w.id);
            }
            // Checked before adding, so every repeat after the first is reported, including a
            // repeated null id.
            if (seen.contains(w.id)) {
                out.add("id twice " + w.id);
            }
            seen.add(w.id);
            if (w.title == null || w.title.isEmpty()) {
                out.add(w.id + " title");
            }
            if (!Arrays.asList(STAMPS).contains(w.stamp)) {
                out.add(w.id + " stamp (creative, private or theory)");
            }
            if (w.line == null || w.line.isEmpty()) {
                out.add(w.id + " line");
            }
            // A value that yields both fallbacks 0 and -1 is unparsed. The ring default from of() is
            // not used for this check.
            if (color(Arc.str(m, "color"), 0) == 0 && color(Arc.str(m, "color"), -1) == -1) {
                out.add(w.id + " color");
            }
            // Door rules apply only when the "door" key is present. The door line is not checked.
            if (m.containsKey("door") && (w.doorTitle == null || w.actions.isEmpty()
                    || w.actions.size() > 3)) {
                out.add(w.id + " door (title, one to three actions)");
            }
        }
        return out;
    }
}
