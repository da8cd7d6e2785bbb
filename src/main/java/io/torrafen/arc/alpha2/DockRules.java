package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The dock's rules in one place: its geometry, zones, seats, the dial
 * around the O, and the ring colour.
 */
final class DockRules {

    // ========================================================== geometry
    static final int DOCK_DP = 92;
    static final int SEAT_DP = 52;
    static final int SEAT_RADIUS_DP = 15;
    static final int RADIUS_DP = 26;
    static final int PAD_DP = 10;           // outer margin on each end of the seat row
    static final int SIDE_DP = 14;
    static final int OFF_DP = 18;
    static final int MIN_SEATS = 1, MAX_SEATS = 4;
    static final int DEFAULT_SEATS = 2;
    static final String PUT_AWAY = "Put away";
    static final int O_DP = 66;             // the O's box
    static final int GAP_DP = 4;            // between the O and its nearest seats

    // ========================================================== colours
    static final int GLASS = 0x6B141822;
    static final int EDGE = 0x24FFFFFF;
    static final int HALO_DAY = 0x9FE6FF;

    // ============================================================ zones
    static final int ZONE_SKY = 0, ZONE_DOCK = 1, ZONE_BELOW = 2;

    // =========================================================== the dial
    static final int DIAL = 6;              // the six seats around the O
    static final int DIAL_O_DP = 76;
    static final int DIAL_SEAT_DP = 74;
    static final int DIAL_RADIUS_DP = 113;
    static final int DIAL_VEIL = 0x8C000000;
    static final int DIAL_SEAT = 0xF21C202C;
    static final int DIAL_SEAT_EDGE = 0x29FFFFFF;
    static final int DIAL_ON = 0xFF9FE6FF;

    // ======================================================= the E3 mark
    // Geometry in a view of E3_VIEW units.
    static final float E3_VIEW = 66.0F;
    static final float E3_C = 33.0F;
    static final float E3_R = 26.0F;
    static final float E3_START = -90.0F;
    /**
     * atan2(25.6, -4.5) is about 99.97 degrees, so the sweep comes to about 190 degrees from
     * E3_START.
     */
    static final float E3_SWEEP = (float) (Math.toDegrees(Math.atan2(25.6, -4.5)) + 90.0);
    static final float E3_STROKE = 2.4F;
    static final float E3_STROKE_ALERT = 2.8F;
    static final float E3_HALO_R = 31.0F;
    static final float E3_HALO_A = 0.35F;
    static final float E3_HALO_IN = 0.7F;
    static final float[] E3_PIECE = {37.5F, 58.6F, 33.0F, 59.0F};
    static final float[] E3_COMET = {46.0F, 11.0F, 3.4F};
    static final float[] E3_TAIL = {46.0F, 11.0F, 58.0F, 3.0F};
    static final float[] E3_HAIR = {33.0F, 59.0F, 33.0F, 66.0F};

    static final String CLASSIC = "classic";

    // ========================================================== folders
    static final String FOLDER = "folder:";

    private DockRules() {}

    static boolean isFolder(String seat) {
        return seat != null && seat.startsWith(FOLDER);
    }

    /** The room behind a folder seat, or null when the seat is not a folder. */
    static String folderRoom(String seat) {
        return isFolder(seat) ? seat.substring(FOLDER.length()) : null;
    }

    /** The seat string a folder docks to. */
    static String folder(String room) {
        return FOLDER + room;
    }

    /** Seats per side a door may have. */
    static int maxSeats(int door) {
        // A door of 0 or less gives 2, a door of 1 gives 3, and a door of 2 or more gives 4.
        return door >= FULL ? MAX_SEATS : door == ADVANCED ? 3 : DEFAULT_SEATS;
    }

    /** The stored seat count clamped to the door's maximum; no door means the default. */
    static int seats(int storedCap, int door) {
        if (door <= 0) return DEFAULT_SEATS;
        // Example: a stored 6 with door 1 gives 3, and a stored 0 gives 1.
        return Math.max(MIN_SEATS, Math.min(maxSeats(door), storedCap));
    }

    // ================================================= the seat grid
    static float seatDp(int seatCount, float widthDp) {
        float cell = cellDp(seatCount, widthDp);
        // The seat is its cell minus the gap, held between 20 and 52 dp. At 360 dp wide with 4
        // seats per side the cell is 33.25, so the seat is 29.25; with 2 seats per side it stays
        // 52.
        return Math.max(20f, Math.min(SEAT_DP, cell - GAP_DP));
    }

    /** Cell pitch = (width - 2 margins - O - 2 gaps) / (2N). */
    static float cellDp(int seatCount, float widthDp) {
        // A count of 0 or less is treated as 1, so the width is never divided by zero.
        int n = Math.max(1, seatCount);
        return (widthDp - 2 * PAD_DP - O_DP - 2 * GAP_DP) / (2f * n);
    }

    /** The O's left box edge: the O sits centred. */
    static float oLeftDp(float widthDp) {
        return (widthDp - O_DP) / 2f;
    }

    /** LEFT = 0..N-1 from the outer edge; RIGHT = N..2N-1 from the O outward. */
    static float seatMidDp(int seatIndex, float widthDp, int seatCount) {
        float cell = cellDp(seatCount, widthDp);
        // Left cells start after the outer margin. Right cells start after the O and its gap, e.g.
        // at 360 dp: 147 + 66 + 4 = 217.
        if (seatIndex < seatCount) return PAD_DP + cell * (seatIndex + 0.5f);
        float innerRel = oLeftDp(widthDp) + O_DP + GAP_DP;   // right side starts past the O
        return innerRel + cell * (seatIndex - seatCount + 0.5f);
    }

    /** -1 = the O; 0..N-1 left; N..2N-1 right; -2 = past the outer margins. */
    static int seatAt(float lx, float widthDp, int seatCount) {
        // The gap on either side of the O counts as the O.
        float oLeft = oLeftDp(widthDp) - GAP_DP, oRight = oLeftDp(widthDp) + O_DP + GAP_DP;
        if (lx >= oLeft && lx <= oRight) return -1;
        float cell = cellDp(seatCount, widthDp);
        if (lx < oLeft) {
            int i = (int) Math.floor((lx - PAD_DP) / cell);
            if (lx < PAD_DP || i < 0) return -2;
            // The left cells end exactly at oLeft, so the min only catches rounding at that edge.
            return Math.min(seatCount - 1, i);
        }
        int i = (int) Math.floor((lx - oRight) / cell);
        if (lx > widthDp - PAD_DP || i < 0) return -2;
        return seatCount + Math.min(seatCount - 1, i);
    }

    /** Resizes the seats around the O: seats keep their distance from the O,
     *  and those that no longer fit are added to displacedOut. */
    static String[] resize(String[] seats, int toCount,
                           List<String> displacedOut) {
        // Seats are paired by distance from the O: k = 0 is the nearest pair. Shrinking keeps the
        // inner pairs and reports the outer ones; growing leaves the new outer seats null. Going
        // from 4 to 2 per side moves old 3 and 4 to 1 and 2, and old 2 and 5 to 0 and 3. A null
        // input gives all-empty seats. displacedOut must be non-null whenever a filled seat is
        // dropped.
        String[] old = seats == null ? new String[0] : seats;
        int from = old.length / 2;
        String[] out = new String[toCount * 2];
        for (int k = 0; k < from; k++) {
            String left = old[from - 1 - k], right = old[from + k];
            if (k < toCount) {
                out[toCount - 1 - k] = left;
                out[toCount + k] = right;
            } else {
                if (left != null) displacedOut.add(left);
                if (right != null) displacedOut.add(right);
            }
        }
        return out;
    }

    // ===================================================== the seat codec
    static String encode(String[] seats) {
        List<Object> w = new ArrayList<>();
        // Empty seats are written as "", which decode reads back as null.
        for (String s : seats) w.add(s == null ? "" : s);
        return Json.write(Arc.body("v", 1L, "seats", w));
    }

    static String[] decode(String json, int seatCount) {
        String[] empty = new String[seatCount * 2];
        if (json == null) return empty;
        try {
            List<Object> raw = Arc.list(Arc.map(Json.parse(json)).get("seats"));
            String[] got = new String[raw.size()];
            for (int i = 0; i < got.length; i++)
                got[i] = raw.get(i) instanceof String s && !s.isEmpty() ? s : null;
            if (got.length == seatCount * 2) return got;
            // a different seat count: resized, displaced seats dropped
            return resize(got, seatCount,
                    new ArrayList<>());
        } catch (RuntimeException ignored) {
            return empty;
        }
    }

    // =================================================== the ring colour
    static final int RING_DAY = 0xBFF0FF;
    static final int RING_DUSK = 0xFFD2A0;
    static final int RING_NIGHT = 0x7C98FF;

    /** The ring's colour by the sun's altitude in degrees. */
    static int ringColor(double sunAlt) {
        if (sunAlt >= 8) return RING_DAY;
        // The weight runs from 0 to 1 across each 8-degree band, e.g. an altitude of 4 passes 0.5
        // to Sky.mix.
        if (sunAlt >= 0) return Sky.mix(RING_DUSK, RING_DAY, sunAlt / 8.0);
        if (sunAlt >= -8) return Sky.mix(RING_NIGHT, RING_DUSK, (sunAlt + 8) / 8.0);
        return RING_NIGHT;
    }

    // ==================================== the dial's defaults and rules
    static final String APPS = "apps", SAY = "say", WORK = "work", WORLD = "world",
            ROOM = "room:", APP = "app:";

    static final int
            BEGINNER = 0, ADVANCED = 1, FULL = 2;

    /** The defaults; the room seat is "finance" unless the rooms lack it,
     *  then the first room there is. */
    static String[] dialDefaults(List<String> orderedRooms) {
        // A null or empty list gives "finance", and so does a list that contains it; otherwise the
        // first room is used, e.g. ["home", "work"] gives "home".
        String room = orderedRooms == null || (!orderedRooms.contains("finance")
                && !orderedRooms.isEmpty())
                ? (orderedRooms == null || orderedRooms.isEmpty()
                ? "finance" : orderedRooms.get(0)) : "finance";
        return new String[]{APPS, SAY, WORK, ROOM + room, WORLD, CLASSIC};
    }

    static String[] dial(String json, List<String> rooms) {
        // Only a list of exactly six entries is read. Invalid entries keep their default, and any
        // failure returns all defaults.
        String[] seeded = dialDefaults(rooms);
        if (json == null) return seeded;
        try {
            List<Object> got = Arc.list(Arc.map(
                    Json.parse(json)).get("dial"));
            if (got.size() == DIAL)
                for (int i = 0; i < DIAL; i++)
                    if (got.get(i) instanceof String s && valid(s)) seeded[i] = s;
        } catch (RuntimeException ignored) {
        }
        return seeded;
    }

    static String dialJson(String[] dial) {
        List<Object> w = new ArrayList<>();
        // Entries are written as given; unlike encode, nulls are not replaced by "".
        for (String s : dial) w.add(s);
        return Json.write(Arc.body("v", 1L, "dial", w));
    }

    /**
     * A prefix counts only with something after it: "room:" alone is invalid, "room:finance" is
     * valid.
     */
    static boolean valid(String key) {
        return key != null && (APPS.equals(key) || SAY.equals(key)
                || WORK.equals(key) || WORLD.equals(key)
                || CLASSIC.equals(key)
                || key.startsWith(WORLD + ":") && key.length() > WORLD.length() + 1
                || key.startsWith(ROOM) && key.length() > ROOM.length()
                || key.startsWith(APP) && key.length() > APP.length());
    }

    /** A new assignment, returned as a copy. */
    static String[] assign(String[] dial, int index, String choice) {
        // The input is never changed. A bad index or an invalid choice returns an unchanged copy.
        String[] next = dial.clone();
        if (index >= 0 && index < next.length && valid(choice)) next[index] = choice;
        return next;
    }

    /** The dial slot at (cx, cy) from the O's centre: 0..5 clockwise from
     *  straight up, or -1 inside the given radius (the O). */
    static int dialAt(float cx, float cy, float ringDp) {
        if (Math.hypot(cx, cy) < ringDp) return -1;
        // With y pointing down, straight up (cx 0, cy < 0) gives 0 and straight right gives 90.
        double a = Math.toDegrees(Math.atan2(cy, cx)) + 90;   // up = 0, right +
        // This folds negatives into 0..360, e.g. up-left gives -45, which becomes 315.
        a = ((a % 360) + 360) % 360;
        // Slots are centred on multiples of 60 degrees. The % wraps 350 degrees (rounding to 6)
        // back to slot 0; 90 degrees rounds up to slot 2.
        return (int) Math.round(a / 60) % DIAL;
    }

    /** The label of a dial choice; appName names an app: seat. */
    static String dialLabel(String choice, String worldBlurb, String appName) {
        if (choice == null) return "";
        return switch (choice) {
            case APPS -> "All apps";
            case SAY -> "Say it";
            case WORK -> "Work";
            case WORLD -> "A world";
            case CLASSIC -> "Classic pages";
            default -> {
                if (choice.startsWith(ROOM)) {
                    String code = choice.substring(ROOM.length());
                    // worldBlurb labels room seats as well as world seats.
                    yield worldBlurb != null ? worldBlurb : title(code);
                }
                if (choice.startsWith(APP))
                    yield appName != null ? appName : "An app";
                if (choice.startsWith(WORLD + ":"))
                    yield worldBlurb != null ? worldBlurb : "A world";
                yield choice;
            }
        };
    }

    /** Capitalized like a name: "finance" -> "Finance". */
    static String title(String code) {
        // Locale.US keeps the upper-casing independent of the device language.
        return code == null || code.isEmpty() ? ""
                : code.substring(0, 1).toUpperCase(Locale.US)
                + code.substring(1);
    }

    /** What the O says about itself. */
    static String oSays(String oChoice, String headline) {
        return "The O. Tap: " + (APPS.equals(oChoice) ? "all apps" : headline)
                + ". Hold: choose what it opens.";
    }

    /** A dial slot's angle in degrees; slot 0 is straight up. */
    static double dialAngle(int slot) {
        // This matches dialAt: slot 0 at -90 degrees is straight up with y pointing down.
        return -90 + 60.0 * slot;
    }

    /** ZONE_SKY above the dock's top, ZONE_DOCK down to its bottom, ZONE_BELOW past it. */
    static int zone(float y, float dockTop, float dockBottom) {
        if (y < dockTop) return ZONE_SKY;
        // A point on the bottom edge itself still counts as the dock.
        if (y <= dockBottom) return ZONE_DOCK;
        return ZONE_BELOW;
    }
}
