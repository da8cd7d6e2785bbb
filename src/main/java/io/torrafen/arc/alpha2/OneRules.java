package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Pure layout rules for the home: the rooms, their 4x6 grids, the dock slots
 * and the layout blob. No Android here.
 */
final class OneRules {
    private OneRules() {}

    static final String REMODEL = "remodel", GAMES = "games", MUSIC = "music", FINANCE = "finance";
    static final String WORK = "work", HOME = "home", FAMILY = "family", PETS = "pets";
    static final String YARD = "yard", WEATHER = "weather";

    /** The industry entries of the policy, strings only; empty when there is none. */
    static List<String> industryPack(Map<String, Object> disp) {
        // Non-string entries are dropped, and a null disp gives an empty list.
        List<String> shelf = new ArrayList<>();
        if (disp != null) {
            for (Object o : Arc.list(Arc.map(disp.get("policy")).get("industry")))
                if (o instanceof String) shelf.add((String) o);
        }
        return shelf;
    }

    static final String TRIOLUME = "triolume", SMALL = "small", HALF = "half", FULL = "full";
    static final int COLS = 4, ROWS = 6;
    static final int GUTTER_DP = 8;
    static final int DOCK_DP = 92, DOCK_OFF_DP = 10, DOCK_SIDE_DP = 12, DOCK_SLOTS = 4;
    static final int DOTS_DP = 40, DOTS_OFF_DP = 108;
    static final long HOLD_MS = 600L;
    /**
     * These are syncWay's results: PULL means the remote side is newer, PUSH means the local side
     * is.
     */
    static final int SAME = 0, PULL = 1, PUSH = 2;
    static final float O_WEIGHT = 1.3f;
    static final int O_AFTER = 2;
    /**
     * Page order after sky. room() returns an index into this array, so reordering it changes
     * those indexes.
     */
    static final String[] ROOMS = {WEATHER, FINANCE, MUSIC, HOME, FAMILY, PETS, GAMES, YARD, REMODEL, WORK};
    static final String[] SIZES = {FULL, HALF, SMALL};

    /**
     * Puts {@code key} into dock slot {@code slot}, clearing any other slot that
     * already held it. Always returns a fresh array of {@link #DOCK_SLOTS}.
     */
    static String[] dropOnDock(String[] dock, int slot, String key) {
        // Shorter input is padded with nulls and longer input is cut to DOCK_SLOTS. An
        // out-of-range slot or a null key returns this copy unchanged.
        String[] out = Arrays.copyOf(dock == null ? new String[DOCK_SLOTS] : dock, DOCK_SLOTS);
        if (slot >= 0 && slot < DOCK_SLOTS && key != null) {
            // A key lives in at most one slot, so dropping it on another slot moves it instead of
            // duplicating it.
            for (int i = 0; i < DOCK_SLOTS; i++) if (key.equals(out[i])) out[i] = null;
            out[slot] = key;
        }
        return out;
    }

    /** A room tile's size in cells: FULL is 4x6, HALF 4x3, SMALL 2x1. */
    static int[] cells(String size) {
        if (FULL.equals(size)) return new int[]{COLS, ROWS};
        if (SMALL.equals(size)) return new int[]{2, 1};
        return new int[]{COLS, 3}; // HALF
    }

    /** The size name that fits a tile of w x h cells. */
    static String sizeOf(int w, int h) {
        // Below full, any height of 2 or more is HALF whatever the width: 2x3 gives HALF, 4x1
        // gives SMALL.
        if (w >= COLS && h >= ROWS - 1) return FULL; // 4x5 or 4x6 IS a full
        if (h >= 2) return HALF;
        return SMALL;
    }

    /** One tile on the 4x6 grid — x,y,w,h in cells. */
    static final class Box {
        int x, y, w, h;

        Box(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        boolean covers(int cx, int cy) {
            return cx >= x && cx < x + w && cy >= y && cy < y + h;
        }

        Box copy() {
            return new Box(x, y, w, h);
        }

        @Override
        public String toString() {
            return x + "," + y + " " + w + "x" + h;
        }
    }

    /** A copy of the box kept whole on the grid — sizes floor at 2x1. */
    static Box clamp(Box box) {
        Box b = box.copy();
        // Width and height are bounded before x and y, because the position bound uses the clamped
        // size: x=3 with w=2 becomes x=2.
        b.w = Math.max(2, Math.min(COLS, b.w));
        b.h = Math.max(1, Math.min(ROWS, b.h));
        b.x = Math.max(0, Math.min(COLS - b.w, b.x));
        b.y = Math.max(0, Math.min(ROWS - b.h, b.y));
        return b;
    }

    /** Drag a whole tile across its room's grid, clamped to the edge. */
    static Box move(Box b, int dx, int dy) {
        return clamp(new Box(b.x + dx, b.y + dy, b.w, b.h));
    }

    /** Corner resize — {@code corner} 0 moves the top-left, any other the bottom-right. */
    static Box resize(Box b, int corner, int dx, int dy) {
        int x = b.x, y = b.y, x2 = b.x + b.w, y2 = b.y + b.h;
        if (corner == 0) {
            // The far edge stays put and the tile keeps at least 2 wide and 1 tall. The other
            // branch holds the near edge the same way.
            x = Math.max(0, Math.min(x2 - 2, x + dx));
            y = Math.max(0, Math.min(y2 - 1, y + dy));
        } else {
            x2 = Math.min(COLS, Math.max(x + 2, x2 + dx));
            y2 = Math.min(ROWS, Math.max(y + 1, y2 + dy));
        }
        return clamp(new Box(x, y, x2 - x, y2 - y));
    }

    /** A brand-new tile lands at the room's top-left at its creation size. */
    static Box start(String size) {
        int[] c = cells(size);
        return new Box(0, 0, c[0], c[1]);
    }

    /** Every grid cell the tile does not cover, row by row. */
    static List<int[]> folderCells(Box tile) {
        List<int[]> cells = new ArrayList<>();
        for (int y = 0; y < ROWS; y++) for (int x = 0; x < COLS; x++)
            if (tile == null || !tile.covers(x, y)) cells.add(new int[]{x, y});
        return cells;
    }

    /** The topmost-left free anchor a new widget lands at, or null if none fits. */
    static int[] widgetSpot(Box tile, List<Box> widgets, int ww, int wh) {
        // Oversized requests shrink to the grid. Anchors are tried row by row, left to right, so a
        // HALF tile at 0,0 and a 2x2 widget give 0,3. widgets must be non-null; tile may be null.
        ww = Math.max(1, Math.min(COLS, ww));
        wh = Math.max(1, Math.min(ROWS, wh));
        for (int y = 0; y + wh <= ROWS; y++) {
            for (int x = 0; x + ww <= COLS; x++) {
                boolean fits = true;
                for (int cy = 0; cy < wh && fits; cy++) for (int cx = 0; cx < ww && fits; cx++) {
                    if (tile != null && tile.covers(x + cx, y + cy)) fits = false;
                    for (Box b : widgets) if (b.covers(x + cx, y + cy)) fits = false;
                }
                if (fits) return new int[]{x, y};
            }
        }
        return null;
    }

    /** The cells left for icons: free of the tile and of every widget. */
    static List<int[]> iconCells(Box tile, List<Box> widgets) {
        List<int[]> cells = new ArrayList<>();
        // Keeps folderCells' row-by-row order.
        for (int[] c : folderCells(tile)) {
            boolean taken = false;
            for (Box w : widgets) if (w.covers(c[0], c[1])) taken = true;
            if (!taken) cells.add(c);
        }
        return cells;
    }

    static Map<String, Object> boxMap(Box b) {
        return Arc.body("x", (long) b.x, "y", (long) b.y, "w", (long) b.w, "h", (long) b.h);
    }

    static Box box(Object o) {
        if (!(o instanceof Map)) return null;
        Map<String, Object> m = Arc.map(o);
        // Missing fields default to a HALF-sized tile at 0,0, and stored values are clamped, so
        // any map yields a box on the grid.
        return clamp(new Box((int) Arc.num(m, "x", 0), (int) Arc.num(m, "y", 0),
                (int) Arc.num(m, "w", COLS), (int) Arc.num(m, "h", 3)));
    }

    /** One room's grid: the entry tile, the widgets on it, the iconed apps. */
    static final class RoomLayout {
        Box tile; // null = the room carries no entry tile
        final Map<Integer, Box> widgets = new LinkedHashMap<>(); // by widget id
        final List<String> apps = new ArrayList<>(); // saved app keys
    }

    /** The layout blob: version 1, one grid per room. */
    static String write(Map<String, RoomLayout> rooms) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("v", 1L);
        Map<String, Object> rb = new LinkedHashMap<>();
        for (Map.Entry<String, RoomLayout> e : rooms.entrySet()) {
            RoomLayout r = e.getValue();
            Map<String, Object> room = new LinkedHashMap<>();
            // A missing tile key means no tile, and read() turns that back into null.
            if (r.tile != null) room.put("tile", boxMap(r.tile));
            List<Object> w = new ArrayList<>();
            for (Map.Entry<Integer, Box> we : r.widgets.entrySet()) {
                Map<String, Object> wm = boxMap(we.getValue());
                // The id is stored as a long, like the box fields.
                wm.put("id", (long) we.getKey());
                w.add(wm);
            }
            room.put("widgets", w);
            room.put("apps", new ArrayList<>(r.apps));
            rb.put(e.getKey(), room);
        }
        root.put("rooms", rb);
        return Json.write(root);
    }

    static Map<String, RoomLayout> read(String blob) {
        Map<String, RoomLayout> out = new LinkedHashMap<>();
        Object parsed = null;
        // A null or unparsable blob gives an empty layout rather than an error.
        if (blob != null) try {
            parsed = Json.parse(blob);
        } catch (RuntimeException ignored) {
        }
        Map<String, Object> rb = Arc.map(Arc.map(parsed).get("rooms"));
        for (Map.Entry<String, Object> e : rb.entrySet()) {
            if (room(e.getKey()) < 0) continue; // unknown rooms are skipped
            Map<String, Object> room = Arc.map(e.getValue());
            RoomLayout r = new RoomLayout();
            r.tile = box(room.get("tile")); // null when absent
            for (Object o : Arc.list(room.get("widgets"))) {
                Box b = box(o);
                // Widgets without a non-negative id are dropped, and a later duplicate id replaces
                // the earlier box.
                long id = Arc.num(Arc.map(o), "id", -1);
                if (b != null && id >= 0) r.widgets.put((int) id, b);
            }
            // Only strings with a '/' after at least one character are kept as app keys.
            for (Object a : Arc.list(room.get("apps")))
                if (a instanceof String && ((String) a).indexOf('/') > 0) r.apps.add((String) a);
            out.put(e.getKey(), r);
        }
        return out;
    }

    /** A role is {@code triolume}, {@code room:<name>} or {@code app:pkg/Activity}. */
    static String role(String o) {
        if (o == null) return TRIOLUME;
        if (o.startsWith("room:") && room(o.substring(5)) >= 0) return o;
        // The slash must sit at index 6 or later and not be last, so the package has two or more
        // characters and the activity is non-empty: "app:ab/C" passes, "app:a/B" does not.
        if (o.startsWith("app:") && o.indexOf('/') > 5 && o.indexOf('/') < o.length() - 1) return o;
        return TRIOLUME; // anything else falls back
    }

    /**
     * Also true for null and for any malformed role, since role() maps those to triolume.
     */
    static boolean says(String role) {
        return TRIOLUME.equals(role(role));
    }

    static String roomRole(String r) {
        return "room:" + r;
    }

    static String appRole(String component) {
        return "app:" + component;
    }

    /** The contact line's label: "Say it" while the role is Triolume, else the given label. */
    static String oLabel(String role, String remapsToLabel, String lang) {
        if (says(role)) return "es".equals(lang) ? "Dílo" : "Say it";
        return remapsToLabel == null ? "" : remapsToLabel;
    }

    /** The rooms in order; work only when {@code hasWork}. */
    static List<String> rooms(boolean hasWork) {
        List<String> out = new ArrayList<>();
        // WORK is the only room that can be left out; the rest keep ROOMS order.
        for (String r : ROOMS) if (!WORK.equals(r) || hasWork) out.add(r);
        return out;
    }

    /** The pages: sky first, then the rooms. */
    static List<String> pages(boolean hasWork) {
        List<String> out = new ArrayList<>();
        out.add("sky");
        out.addAll(rooms(hasWork));
        return out;
    }

    /** Work shows when allowed, or when the policy carries content. */
    static boolean workKey(boolean can, Map<String, Object> disp) {
        // && binds tighter than ||, so when can is false work needs a non-empty policy map.
        return can || disp != null && disp.get("policy") instanceof Map &&
                !Arc.map(disp.get("policy")).isEmpty();
    }

    /**
     * -1 for any name not in ROOMS, including null.
     */
    static int room(String r) {
        return Arrays.asList(ROOMS).indexOf(r);
    }

    /**
     * Which way to sync: SAME when neither side has a stamp or both lie within
     * two seconds, otherwise the newer side wins; a side with no stamp takes
     * the other's.
     */
    static int syncWay(long local, long remote) {
        // A stamp of zero or below counts as absent.
        if (remote <= 0 && local <= 0) return SAME;
        if (remote <= 0) return PUSH;
        if (local <= 0) return PULL;
        long skew = 2000;
        // A gap of up to 2000 ms either way counts as in step: 10000 against 12000 is SAME, and
        // 10000 against 12001 is PULL.
        if (Math.abs(local - remote) <= skew) return SAME;
        return remote > local ? PULL : PUSH;
    }

    /** The export file's name, stamped to the minute in the given zone. */
    static String keptName(long millis, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone, Locale.US);
        c.setTimeInMillis(millis);
        // Calendar months run from 0, hence the +1. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "widget-%04d-%02d-%02d-%02d%02d.json",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE));
    }

    /**
     * The dock-slot hit-test: the width is dealt as 5.3 cells, two slots on
     * each side of a gap in the middle; the gap and anything off the dock give -1.
     */
    static int dockSlotAt(float x, float width) {
        // With width 530 a cell is 100: 0-99 is slot 0, 100-199 slot 1, 200-329 the gap, 330-429
        // slot 2, and 430-530 slot 3.
        float cell = width / 5.3f;
        if (x < 0 || x > width) return -1;
        return x < 1 * cell ? 0
                : x < 2 * cell ? 1
                : x < 3.3f * cell ? -1
                : x < 4.3f * cell ? 2
                : 3;
    }
}
