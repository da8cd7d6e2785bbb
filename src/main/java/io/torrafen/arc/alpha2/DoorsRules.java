package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Choice tables and pure decisions: the door/pace/depth/palette choice
 * lists, the O roles and state colors, and decisions that depend only on
 * their inputs - no Context, no views.
 */
final class DoorsRules {

    private DoorsRules() {}

    // Doors: 2+O+2 fixed; up to 3+O+3; up to 4+O+4 with a key.
    static final String BEGINNER = "beginner";
    static final String ADVANCED = "advanced";
    static final String FULL = "full";
    static final String[] DOORS = {BEGINNER, ADVANCED, FULL};
    static final String[] DOOR_NAMES = {
            "Beginner · no sign-up", "Advanced · flip the switch",
            "Full · you hold a key"};
    static final String[] DOOR_LINES = {
            "2+O+2 fixed · Sky + Weather + Home + one room"
                    + " · cannot be broken · nothing leaves the phone",
            "Up to 3+O+3 · folders in the dock · program the O"
                    + " · all twelve rooms · still no account",
            "Up to 4+O+4 · Work with your role"
                    + " · your referrer's worlds · rooms from your folder or the ship"
                    + " · one login"};

    static final String PREF_DOOR = "o26_door";
    static final String PREF_WIDTH = "o26_dock_width";
    static final String PREF_O = "o26_o_opens";
    static final String PREF_ONE_ROOM = "o26_one_room";
    static final String PREF_SKY_WIDGET = "o26_sky_widget";

    // Pace: one setting, three steps.
    static final String[] PACE_NAMES = {"Calm", "Normal", "Lively"};
    static final int[] PACE_STOPS = {0, 1, 2};
    /** The pace step a saved value resolves to. */
    static int paceIndex(int saved) {
        // Anything at or below 0 is Calm and anything from 2 up is Lively, e.g. 5 gives 2 and -3
        // gives 0.
        return saved <= 0 ? 0 : saved == 1 ? 1 : 2;
    }

    // Depth: how much the Sky moves.
    static final String STILL = "still";
    static final String BREATHING = "breathing";
    /**
     * Same string as the FULL door; the fallback in depth() returns this value.
     */
    static final String DEEP = "full";
    static final String[] DEPTHS = {STILL, BREATHING, DEEP};
    static final String[] DEPTH_NAMES = {"Still", "Breathing", "Full"};
    static final String PREF_DEPTH = "o26_sky_depth";
    /** The depth a saved name means (Full when unknown). */
    static String depth(String saved) {
        return java.util.Arrays.asList(DEPTHS).contains(saved)
                ? saved : "full";
    }

    /** The effective pace: the smaller of the depth's index and the saved pace. */
    static int skyPace(String depth, int paceSaved) {
        // Depth index caps the pace (still 0, breathing 1, full 2): breathing with pace 2 gives 1,
        // and a negative pace gives 0.
        return Math.max(0, Math.min(Arrays.asList(DEPTHS).indexOf(depth(depth)), paceSaved));
    }

    /** Door from saved pref; a live key always picks full. */
    static String door(String saved, boolean alive) {
        // Without a live key, a saved "full" or null falls back to beginner.
        return alive ? FULL
                : ADVANCED.equals(saved) ? ADVANCED : BEGINNER;
    }

    static int index(String door) {
        int i = java.util.Arrays.asList(DOORS).indexOf(door);
        // An unknown door maps to the beginner index.
        return i < 0 ? 0 : i;
    }

    /** The widest dock a door allows per side. */
    static int maxWidth(String door) {
        return FULL.equals(door) ? 4 : ADVANCED.equals(door) ? 3 : 2;
    }

    static int minWidth(String door) {
        // Any door other than beginner, including an unknown one, may shrink to 1.
        return BEGINNER.equals(door) ? 2 : 1;
    }

    /** The saved width clamped to the door's bounds (2 when unset). */
    static int width(int saved, String door) {
        // Beginner always yields 2, since its min and max are both 2. Advanced with saved 5 gives
        // 3, and with saved 1 gives 1.
        int w = saved <= 0 ? 2 : saved;
        return Math.max(minWidth(door), Math.min(maxWidth(door), w));
    }

    /** The label for a width, e.g. "3 + O + 3". */
    static String widthName(int width) {
        return width + " + O + " + width;
    }

    /** The non-null seats that lie farther than {@code soft} from the
     *  dock's middle, on either side. */
    static List<String> putAway(String[] seats, int soft) {
        List<String> out = new ArrayList<>();
        if (seats == null) return out;
        int n = seats.length, aim = n / 2;
        for (int i = 0; i < n; i++) {
            // The middle index counts toward the right side. For n=6 (aim 3), the distances are
            // 3,2,1,1,2,3, so soft=2 returns seats 0 and 5. For n=5, the distances are 2,1,1,2,3.
            // The result keeps left-to-right order.
            int r = i < aim ? aim - i : i - aim + 1;
            if (r > soft && seats[i] != null) out.add(seats[i]);
        }
        return out;
    }

    /** Placing seats belongs to Advanced and up. */
    static boolean canArrange(String door) {
        return !BEGINNER.equals(door);
    }

    // Programming the O is Advanced and up.
    static boolean canProgramO(String door) {
        return !BEGINNER.equals(door);
    }

    /** Folders in the dock: Advanced and up. */
    static boolean dockFolders(String door) {
        return !BEGINNER.equals(door);
    }

    /** The rooms a door shows: Beginner sees weather, home and the one
     *  chosen room; the work room only when there is work. */
    static List<String> rooms(String door, boolean hasWork, String oneRoom) {
        List<String> out = new ArrayList<>();
        for (String id : RoomSpec.ORDER) {
            // Work is dropped before the door check, so Beginner only shows it when it is the
            // chosen room and there is work.
            if ("work".equals(id) && !hasWork) continue;
            if (BEGINNER.equals(door) && !"weather".equals(id)
                    && !"home".equals(id) && !id.equals(oneRoom))
                continue;
            out.add(id);
        }
        return out;
    }

    /** The settings line for the key, with placeholders for missing parts. */
    static String keyLine(Map<String, Object> live) {
        // The key may sit under "policy"; fall back to the top-level name.
        Map<String, Object> from = Arc.map(
                live == null ? null : live.get("policy"));
        // The name falls back to the top level, but the role is read only from the policy.
        String who = Arc.str(from, "name");
        if (who == null) who = Arc.str(live, "arc_name");
        String role = Arc.str(from, "role");
        return "Key: " + (who != null ? who : "[KEY]") + " · "
                + (role != null ? role : "[ROLE]");
    }

    // The O's roles and their labels.
    static final String O_APPS = "apps";
    static final String O_WORK = "work";
    static final String O_SAY = "say";

    /** Normalizes an O role: the fixed four, room:&lt;id&gt;, world:&lt;name&gt;
     *  and app:&lt;pkg&gt;/&lt;Class&gt;; anything else is apps. */
    static String oRole(String role) {
        if (role == null) return O_APPS;
        switch (role) {
            case O_APPS:
            case O_WORK:
            case O_SAY:
            // Accepted here even though it is declared further down; a static final String
            // constant can serve as a case label wherever it is declared.
            case O_CLASSIC:
                return role;
            default:
                // A room must be known to RoomSpec. A world needs a non-empty name of a-z, 0-9 and
                // '-'. An app needs its first '/' at index 6 or later and a non-empty class after
                // it, so "app:a/B" is rejected and "app:ab/B" is kept.
                if ((role.startsWith("room:")
                        && RoomSpec.room(role.substring(5)) >= 0)
                        || (role.startsWith("world:")
                        && role.length() > 6
                        && role.substring(6)
                        .matches("[a-z0-9-]+"))
                        || (role.startsWith("app:")
                        && role.indexOf('/') > 5
                        && role.indexOf('/') < role.length() - 1)) return role;
                return O_APPS;
        }
    }

    static final String O_CLASSIC = "classic";

    /** A role's display name; data roles use the given name. */
    static String oName(String role, String dataName) {
        switch (oRole(role)) {
            case O_APPS:
                return "All apps";
            case O_WORK:
                return "Work";
            case O_SAY:
                return "Say it";
            case O_CLASSIC:
                return "Classic pages";
            default:
                return dataName == null ? "" : dataName;
        }
    }

    /** The six roles offered on the O programming dial. */
    static String[] dialSeats(boolean hasWork, String worldName) {
        // With no world name this seat becomes "world:", which oRole turns into apps.
        return new String[]{O_APPS, O_SAY,
                hasWork ? O_WORK : "room:weather",
                "room:finance",
                "world:" + (worldName != null ? worldName : ""),
                O_CLASSIC};
    }

    // Accessibility palettes; off by default.
    static final String[] PALETTES = {"off", "red-green", "blue-yellow",
            "gray"};
    static final String[] PALETTE_NAMES = {"Off", "Red–green safe",
            "Blue–yellow safe", "Gray only"};
    static final String PREF_PALETTE = "o26_palette";

    /** The three state colors under the chosen palette. */
    static int[] stateColors(String palette) {
        // An unknown palette name resolves to off and uses the default colors.
        switch (palette(palette)) {
            case "red-green":
                return new int[]{0xFF4FA3FF, 0xFFFFC266, 0xFFFF7A1A};
            case "blue-yellow":
                return new int[]{0xFF4FD18B, 0xFFFF9ECF, 0xFFE24A4A};
            case "gray":
                return new int[]{0xFFF3F5F8, 0xFFAEB8C8, 0xFF6B7280};
            default:
                return new int[]{0xFF4FD18B, 0xFFFFC266,
                        0xFFFF6B6B};
        }
    }

    /** Unknown saved names mean off. */
    static String palette(String saved) {
        return java.util.Arrays.asList(PALETTES).contains(saved)
                ? saved : "off";
    }

    /** The UI language: the system's en/es once chosen, else the saved
     *  one, else en. */
    static String lang(String onFile, boolean chose, String system) {
        // The system language only counts once chosen and only if it is en or es. With system "fr"
        // and "es" on file, the result is es.
        if (chose && ("en".equals(system) || "es".equals(system)))
            return system;
        return "es".equals(onFile) ? "es" : "en";
    }
}
