/*
 * Defines the fixed room vocabulary (room ids, grid sizes, colors, faces, tile kinds, tools) and
 * the static helpers built on it. The helpers turn a size string into grid cells, snap a free size
 * to the nearest preset, pack tiles into a four-column grid, build the three glance lines for a
 * tile, merge room layouts from an arrange JSON string, and list shape problems in room.json and
 * widget.json maps. Instances come only from of(), which reads a parsed room map. The nested
 * Arrange holds a person's order, sizes, names, colors and away list, and round-trips through
 * toMap() and of(), dropping ids that room() does not know.
 */
package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A room's contract and the rearrangement a person makes of the grid: order, size,
 *  name, color, and which rooms are away. */
final class RoomSpec {
    static final String WEATHER = "weather", FINANCE = "finance", MUSIC = "music",
            HOME = "home", TECH = "tech", FAMILY = "family", PETS = "pets",
            GAMES = "games", YARD = "yard", REMODEL = "remodel", ART = "art", WORK = "work";
    /**
     * A room's position in this array is its number; room() returns -1 for anything not listed,
     * and that is how every membership check in this class works.
     */
    static final String[] ORDER = {WEATHER, FINANCE, MUSIC, HOME, TECH, FAMILY, PETS,
            GAMES, YARD, REMODEL, ART, WORK};
    /**
     * Each entry must stay in the single-digit "<cols>x<rows>" form, because span() reads the
     * characters at index 0 and 2 directly.
     */
    static final String[] GRID_SIZES = {"1x1", "2x1", "2x2", "4x1"};
    static final String[] COLORS = {"#2e4f8a", "#2b7a57", "#7a4a2a", "#6a2fa0", "#444444"};
    static final String[] FACES = {"studio", "performance", "practice"};
    static final String[] TILES = {"weather", "finance", "work", "generic"};
    static final String[] TOOLS = {"say", "settings", "library", "here", "aboard", "sync",
            "myday", "gallery"};

    /**
     * Returns -1 for null or unknown ids, since no entry of ORDER is null.
     */
    static int room(String id) {
        return Arrays.asList(ORDER).indexOf(id);
    }

    static String gridSize(String s) {
        // Null or any unlisted string falls back to "2x1", so callers always get a valid preset.
        return Arrays.asList(GRID_SIZES).contains(s) ? s : "2x1";
    }

    /** Grid cells as [columns, rows]; an unknown size counts as 2x1. */
    static int[] span(String s) {
        s = gridSize(s);
        // For example, "4x1" gives {4, 1}, and "9x9" gives {2, 1} because it falls back to 2x1.
        return new int[]{s.charAt(0) - '0', s.charAt(2) - '0'};
    }

    /** The preset closest to a size given in cells; a difference in rows counts
     *  double. */
    static String sizeFor(float wCells, float hCells) {
        // If either input is NaN, every distance is NaN and no comparison succeeds, so this
        // default is what comes back.
        String best = "2x1";
        double bd = Double.MAX_VALUE;
        for (String s : GRID_SIZES) {
            int[] sp = span(s);
            // Worked example for 3 by 1 cells: 1x1 scores 4, 2x1 scores 1, 2x2 scores 5 and 4x1
            // scores 1. Because the test is strict "<", the earlier preset wins the tie, giving
            // 2x1.
            double d = Math.pow(sp[0] - wCells, 2) + Math.pow(2 * (sp[1] - hCells), 2);
            if (d < bd) {
                bd = d;
                best = s;
            }
        }
        return best;
    }

    /** Place tiles top-left in a four-column grid, each where it first fits.
     *  Boxes are [col,row,cols,rows]. */
    static List<int[]> pack(List<String> sizes) {
        List<int[]> out = new ArrayList<>();
        // Occupancy rows of four cells each, grown only when a fit test reaches past the last row.
        List<boolean[]> used = new ArrayList<>();
        for (String s : sizes) {
            int[] sp = span(s);
            int row = 0;
            boolean placed = false;
            // Each tile rescans from row 0, and within a row from the left, so a small tile can
            // fill a gap left earlier. For example, [2x1, 4x1, 1x1] lands at (0,0), (0,1) and
            // (2,0). No span is wider than four columns, so an empty row past the used ones always
            // fits and the loop ends.
            while (!placed) {
                for (int col = 0; col + sp[0] <= 4 && !placed; col++) {
                    boolean fits = true;
                    for (int r = 0; r < sp[1] && fits; r++)
                        for (int c = 0; c < sp[0] && fits; c++) {
                            while (used.size() <= row + r) used.add(new boolean[4]);
                            if (used.get(row + r)[col + c]) fits = false;
                        }
                    if (fits) {
                        for (int r = 0; r < sp[1]; r++)
                            for (int c = 0; c < sp[0]; c++) used.get(row + r)[col + c] = true;
                        out.add(new int[]{col, row, sp[0], sp[1]});
                        placed = true;
                    }
                }
                // This also runs after a successful placement, but the loop then exits, so it has
                // no effect.
                row++;
            }
        }
        return out;
    }

    /** The three short lines a room's tile shows. */
    static String[] glance(String tile, Map<String, Object> w, String place) {
        // Title, headline and sub are read once up front. The branches are tested in order
        // weather, finance, work, and anything else gets the generic three lines.
        String title = Arc.str(w, "title"), head = Arc.str(w, "headline"),
                sub = Arc.str(w, "sub");
        if (WEATHER.equals(tile)) {
            // The caller's place wins over "[WEATHER]". The widget's own place becomes the third
            // line, and the middle line stays blank.
            return new String[]{place != null && !place.isEmpty() ? place : "[WEATHER]",
                    "", Arc.str(w, "place") != null ? Arc.str(w, "place") : ""};
        }
        if (FINANCE.equals(tile)) {
            Map<String, Object> bill = Arc.map(w.get("next_bill"));
            // Without a bill name the line is empty; a missing date only drops the date part.
            String line = Arc.str(bill, "name") == null ? "" :
                    "Next: " + Arc.str(bill, "name") + " "
                            + (Arc.str(bill, "date") == null ? "" : Arc.str(bill, "date"));
            String spent = Arc.str(w, "spent");
            // A missing or placeholder spend shows a dash and the translated "nothing logged" text
            // instead of a value.
            if (spent == null || Words.placeholder(spent)) {
                return new String[]{(Arc.str(w, "month") != null ? Arc.str(w, "month") : "") + " spent",
                        "—", Words.t("en", "b1.nothingLogged")};
            }
            return new String[]{
                    (Arc.str(w, "month") != null ? Arc.str(w, "month") : "") + " spent",
                    Words.shown(spent), Words.shown(line)};
        }
        if (WORK.equals(tile)) {
            return new String[]{head != null ? head : title != null ? title : "",
                    "", Arc.str(w, "status") != null ? Arc.str(w, "status") : ""};
        }
        String face = Arc.str(w, "face");
        // A face, when present, overrides the title as the first line, e.g. "practice" shows
        // "Practice face".
        return new String[]{Words.shown(face != null ? faceName(face) + " face" : title != null ? title : ""),
                head != null ? Words.shown(head) : "", sub != null ? Words.shown(sub) : ""};
    }

    static String faceName(String s) {
        // Only the first character is upper-cased. Null and empty both give "".
        return s == null || s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    static String face(boolean studio, boolean performance) {
        // studio takes precedence over performance when both are true; neither gives practice.
        return studio ? "studio" : performance ? "performance" : "practice";
    }

    /** The layouts OneRules reads, plus the room layouts under "rooms" that it did
     *  not already give. */
    static Map<String, OneRules.RoomLayout> layouts(String arrange) {
        // Entries from OneRules win: the "rooms" block below only adds ids that are missing from
        // this map and are known rooms.
        Map<String, OneRules.RoomLayout> out = OneRules.read(arrange);
        Object parsed = null;
        if (arrange != null) {
            // A RuntimeException from parsing is ignored and parsed stays null.
            try {
                parsed = Json.parse(arrange);
            } catch (RuntimeException ignored) {
            }
        }
        for (Map.Entry<String, Object> e : Arc.map(Arc.map(parsed).get("rooms")).entrySet()) {
            if (out.containsKey(e.getKey()) || room(e.getKey()) < 0) continue;
            Map<String, Object> body = Arc.map(e.getValue());
            OneRules.RoomLayout lay = new OneRules.RoomLayout();
            lay.tile = OneRules.box(body.get("tile"));
            for (Object o : Arc.list(body.get("widgets"))) {
                OneRules.Box b = OneRules.box(o);
                long id = Arc.num(Arc.map(o), "id", -1L);
                // A widget is kept only when it has a usable box and a non-negative id; the id is
                // narrowed to int as a map key.
                if (b != null && id >= 0) lay.widgets.put((int) id, b);
            }
            for (Object o : Arc.list(body.get("apps")))
                if (o instanceof String && ((String) o).indexOf('/') > 0) lay.apps.add((String) o);
            out.put(e.getKey(), lay);
        }
        return out;
    }

    // --- instance ---

    String id, title, titleEs, icon, size, tile, data;
    final List<String> apps = new ArrayList<>(), system = new ArrayList<>(),
            tools = new ArrayList<>();

    /**
     * Copies the string fields as given. Each folder list keeps only its String entries, so other
     * values are dropped silently.
     */
    static RoomSpec of(Map<String, Object> o) {
        RoomSpec r = new RoomSpec();
        r.id = Arc.str(o, "id");
        r.title = Arc.str(o, "title");
        r.titleEs = Arc.str(o, "title_es");
        r.icon = Arc.str(o, "icon");
        r.size = Arc.str(o, "size");
        r.tile = Arc.str(o, "tile");
        r.data = Arc.str(o, "data");
        Map<String, Object> folder = Arc.map(o.get("folder"));
        for (Object a : Arc.list(folder.get("apps")))
            if (a instanceof String) r.apps.add((String) a);
        for (Object a : Arc.list(folder.get("system")))
            if (a instanceof String) r.system.add((String) a);
        for (Object a : Arc.list(folder.get("tools")))
            if (a instanceof String) r.tools.add((String) a);
        return r;
    }

    String title(String lang) {
        // Spanish falls back to the default title when title_es is absent.
        if ("es".equals(lang) && titleEs != null) return titleEs;
        return title;
    }

    /** What is wrong with a room.json, one problem per line; empty when it passes.
     *  This only checks shape. */
    static List<String> check(Map<String, Object> room, String expectedId) {
        List<String> out = new ArrayList<>();
        RoomSpec r = of(room);
        // A null id is reported here and again below as "not a room: null".
        if (r.id == null || !r.id.equals(expectedId)) out.add("id must be " + expectedId);
        if (room(r.id) < 0) out.add("not a room: " + r.id);
        if (r.title == null || r.title.isEmpty()) out.add("title");
        if (r.titleEs == null || r.titleEs.isEmpty()) out.add("title_es");
        // The icon must match the whole pattern: "o2", then 4, 5 or 6, then "_ic_", then lowercase
        // letters, digits or underscores.
        if (r.icon == null || !r.icon.matches("o2[456]_ic_[a-z0-9_]+"))
            out.add("icon");
        if (!Arrays.asList(OneRules.SIZES).contains(r.size)) out.add("size");
        if (!Arrays.asList(TILES).contains(r.tile)) out.add("tile");
        // The data path is derived from the room's own id, so a wrong id also makes this line
        // fail.
        if (r.data == null || !r.data.equals("ARC/" + r.id + "/widget.json"))
            out.add("data must be ARC/" + r.id + "/widget.json");
        if (r.apps.isEmpty() && r.system.isEmpty() && r.tools.isEmpty())
            out.add("folder is empty");
        // Every unknown tool adds its own line, so one room can report several.
        for (String t : r.tools) if (!Arrays.asList(TOOLS).contains(t)) out.add("tool " + t);
        return out;
    }

    static List<String> checkData(Map<String, Object> w, String room, String tile) {
        List<String> out = new ArrayList<>();
        // With no widget map, only this single problem is returned and no other check runs.
        if (w == null) {
            out.add("no widget.json");
            return out;
        }
        // room must be non-null here, since equals is called on it.
        if (!room.equals(Arc.str(w, "room"))) out.add("room must be " + room);
        String upd = Arc.str(w, "updated");
        // Only the date and hour-minute prefix is checked; seconds, fractions and zone may follow
        // or be absent.
        if (upd == null || !upd.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}.*"))
            out.add("updated (ISO time)");
        if (Arc.str(w, "title") == null) out.add("title");
        // A null tile is checked as generic, and any unlisted tile also takes the default branch.
        switch (tile != null ? tile : "generic") {
            case WEATHER:
                if (Arc.str(w, "place") == null) out.add("place");
                break;
            case FINANCE:
                for (String k : new String[]{"month", "plan", "spent", "statement"})
                    if (Arc.str(w, k) == null) out.add(k);
                Object prog = w.get("progress");
                // Progress must be a number inside 0..1, both ends included.
                if (!(prog instanceof Number) || ((Number) prog).doubleValue() < 0
                        || ((Number) prog).doubleValue() > 1) out.add("progress (0..1)");
                List<Object> acc = Arc.list(w.get("accounts"));
                // Exactly three accounts are required. Each account missing its name or value adds
                // a separate line.
                if (acc.size() != 3) out.add("accounts (three)");
                for (Object a : acc)
                    if (Arc.str(Arc.map(a), "name") == null
                            || Arc.str(Arc.map(a), "value") == null)
                        out.add("account name/value");
                Map<String, Object> bill = Arc.map(w.get("next_bill"));
                if (Arc.str(bill, "name") == null || Arc.str(bill, "date") == null)
                    out.add("next_bill");
                break;
            case WORK:
                if (Arc.str(w, "headline") == null) out.add("headline");
                if (Arc.str(w, "status") == null) out.add("status");
                break;
            default:
                if (Arc.str(w, "headline") == null) out.add("headline");
                if (Arc.str(w, "sub") == null) out.add("sub");
                // Up to four lines pass; five or more are reported.
                if (Arc.list(w.get("lines")).size() > 4) out.add("lines (up to four)");
        }
        return out;
    }

    /** The arrangement a person makes. version 1. */
    static final class Arrange {
        final List<String> order = new ArrayList<>();
        final Map<String, String> size = new LinkedHashMap<>();
        final Map<String, String> name = new LinkedHashMap<>();
        final Map<String, String> color = new LinkedHashMap<>();
        final List<String> away = new ArrayList<>();

        List<String> shown(List<String> ids) {
            List<String> out = new ArrayList<>();
            // Stored order comes first, limited to ids the caller passed, skipping away ids and
            // duplicates. Unordered ids then follow in the caller's order. For example, order
            // [music, weather], ids [weather, finance, music] and away [finance] give [music,
            // weather].
            for (String id : order) if (ids.contains(id) && !away.contains(id) && !out.contains(id)) out.add(id);
            for (String id : ids) if (!away.contains(id) && !out.contains(id)) out.add(id);
            return out;
        }

        void move(List<String> shown, String id, int to) {
            List<String> next = new ArrayList<>(shown);
            next.remove(id);
            // The target index is clamped to 0..size. For example, moving c to 0 in [a, b, c]
            // gives [c, a, b], and to 99 puts it last. An id not in the list is simply inserted.
            next.add(Math.max(0, Math.min(next.size(), to)), id);
            // The whole visible list replaces the stored order, so away rooms drop out of order
            // after any move.
            order.clear();
            order.addAll(next);
        }

        Map<String, Object> toMap() {
            Map<String, Object> o = new LinkedHashMap<>();
            // The collections are copied, so later edits to this Arrange do not change the
            // returned map.
            o.put("v", 1L);
            o.put("order", new ArrayList<>(order));
            o.put("size", new LinkedHashMap<>(size));
            o.put("name", new LinkedHashMap<>(name));
            o.put("color", new LinkedHashMap<>(color));
            o.put("away", new ArrayList<>(away));
            return o;
        }

        static Arrange of(Map<String, Object> o) {
            Arrange a = new Arrange();
            // Only known room ids are kept, in first-seen order without duplicates; "v" is not
            // read.
            for (Object id : Arc.list(o.get("order"))) if (id instanceof String
                    && RoomSpec.room((String) id) >= 0 && !a.order.contains(id)) a.order.add((String) id);
            for (Map.Entry<String, Object> e : Arc.map(o.get("size")).entrySet())
                if (RoomSpec.room(e.getKey()) >= 0) a.size.put(e.getKey(), RoomSpec.gridSize(String.valueOf(e.getValue())));
            for (Map.Entry<String, Object> e : Arc.map(o.get("name")).entrySet())
                if (RoomSpec.room(e.getKey()) >= 0 && e.getValue() instanceof String)
                    a.name.put(e.getKey(), (String) e.getValue());
            for (Map.Entry<String, Object> e : Arc.map(o.get("color")).entrySet())
                if (RoomSpec.room(e.getKey()) >= 0 && e.getValue() instanceof String)
                    a.color.put(e.getKey(), (String) e.getValue());
            for (Object id : Arc.list(o.get("away"))) if (id instanceof String
                    && RoomSpec.room((String) id) >= 0 && !a.away.contains(id)) a.away.add((String) id);
            return a;
        }
    }
}
