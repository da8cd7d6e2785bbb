package io.torrafen.arc.alpha2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone's small stored state, in SharedPreferences: where the ARC is, the signed-in seat, what
 * the ARC says the Home is, and the launcher's choices and library.
 */
final class Prefs {

    static final String DEVICE = "device";

    // Des Moines, the fallback when the Home has no place of its own.
    static final double DSM_LAT = 41.5868;
    static final double DSM_LON = -93.625;

    static final String HOME = "home";
    static final String KEEP = "keep";
    static final String WALLPAPER = "wallpaper";

    private Prefs() {
    }

    /**
     * The application context is used so every caller, whatever its own context, reads and writes
     * the same "alpha2" file.
     */
    static SharedPreferences of(Context c) {
        return c.getApplicationContext().getSharedPreferences("alpha2", Context.MODE_PRIVATE);
    }

    /** The launcher's look, kept in its own store. */
    static SharedPreferences look(Context c) {
        return c.getApplicationContext().getSharedPreferences("alpha2-look", Context.MODE_PRIVATE);
    }

    // --- The door: where the ARC is ------------------------------------------------------------

    /** The ARC's host, or null. */
    static String host(Context c) {
        String h = of(c).getString("host", null);
        // A stored old relay host is rewritten in place to the new one.
        if ("old.relay.example".equalsIgnoreCase(h)) {
            SharedPreferences.Editor e = of(c).edit();
            h = "relay.example";
            e.putString("host", "relay.example").apply();
        }
        return h;
    }

    static int port(Context c) {
        return of(c).getInt("port", Link.PORT);
    }

    static void setWhere(Context c, String host, int port) {
        // The comparison below reads the stored host and port before apply(), so it sees the old
        // ARC. Moving it after apply() would never drop the cursor.
        SharedPreferences.Editor e = of(c).edit().putString("host", host).putInt("port", port);
        // Moving to another ARC drops the stream cursor.
        if (!host.equals(host(c)) || port != port(c)) e.remove("stream_after");
        e.apply();
    }

    /** True when the stored host is not a LAN host. */
    static boolean ship(Context c) {
        String h = host(c);
        return h != null && !Link.lanHost(h);
    }

    static long streamAfter(Context c) {
        // This is 0 when no cursor is stored, which includes just after setWhere moved to another
        // ARC.
        return of(c).getLong("stream_after", 0L);
    }

    /** The stream cursor, carried between launches. */
    static void setStreamAfter(Context c, long n) {
        of(c).edit().putLong("stream_after", n).apply();
    }

    // --- The seat: the identity the launcher acts AS ------------------------------------------

    static boolean hasWhere(Context c) {
        return host(c) != null;
    }

    /** An Arc for the stored host and port with the seat key, or null when no host is stored. */
    static Arc arc(Context c) {
        String h = host(c);
        // The Arc is built from the host alone. signedIn is the check that the seat key is there
        // too.
        return h == null ? null : new Arc(h, port(c), Keys.get(c, "seat"));
    }

    static boolean signedIn(Context c) {
        return hasWhere(c) && Keys.has(c, "seat");
    }

    // --- The phone's own standing (whose phone it is) -----------------------------------------
    /** The phone's own device key, independent of any seat. */
    static String deviceKey(Context c) {
        return Keys.get(c, "device");
    }

    static boolean hasDevice(Context c) {
        return hasWhere(c) && Keys.has(c, "device");
    }

    /** Keeps the device key and its label; an empty key forgets the device. */
    static void keepDevice(Context c, String key, String name) {
        // A null key changes nothing. A null name keeps the old label.
        if (key == null) return;
        if (key.isEmpty()) { forgetDevice(c); return; }
        Keys.put(c, "device", key);
        if (name != null) of(c).edit().putString("device_label", name).apply();
    }

    /** Drops the device key and its label. */
    static void forgetDevice(Context c) {
        Keys.forget(c, "device");
        of(c).edit().remove("device_label").apply();
    }

    static String deviceLabel(Context c) {
        return of(c).getString("device_label", null);
    }

    /** Stores the seat key and the seat's label, suit and id. */
    static void signIn(Context c, String key, Map<String, Object> info) {
        Keys.put(c, "seat", key);
        of(c).edit()
                .putString("seat_label", Arc.str(info, "label"))
                .putString("seat_suit", Arc.str(info, "suit"))
                .putString("seat_id", Arc.str(info, "id"))
                .apply();
    }

    /** Drops the seat key and what was stored about the seat. */
    static void signOut(Context c) {
        Keys.forget(c, "seat");
        // The Home and ways_done go with the seat, so the next seat starts with no Home and is
        // asked for the way again.
        of(c).edit().remove("seat_label").remove("seat_suit").remove("seat_id")
                .remove("me").remove("ways_done").apply();
    }

    static String seatLabel(Context c) {
        return of(c).getString("seat_label", null);
    }

    static String seatSuit(Context c) {
        // Unlike the label and id, a missing suit reads as "" rather than null.
        return of(c).getString("seat_suit", "");
    }

    static String seatId(Context c) {
        return of(c).getString("seat_id", null);
    }

    // --- What the ARC says the Home is ---------------------------------------------------------

    static void saveMe(Context c, Map<String, Object> me) {
        of(c).edit().putString("me", Json.write(me)).apply();
    }

    static Map<String, Object> me(Context c) {
        String s = of(c).getString("me", null);
        if (s == null) return new LinkedHashMap<>();
        // A stored value that fails with a RuntimeException reads as an empty map rather than
        // throwing.
        try { return Arc.map(Json.parse(s)); } catch (RuntimeException e) { return new LinkedHashMap<>(); }
    }

    static String homeLabel(Context c) {
        return Arc.str(Arc.map(me(c).get("home")), "label"); /* nullable */
    }

    static boolean keeper(Context c) {
        return Arc.yes(me(c), "keeper");
    }

    /** The Home's latitude/longitude from the ARC, or Des Moines if it has none. */
    static double[] where(Context c) {
        Map<String, Object> place = Arc.map(Arc.map(me(c).get("home")).get("place"));
        Object lat = place.get("lat"), lon = place.get("lon");
        // Both must be Numbers, or both fall back. A place with lat 40 and no lon gives {41.5868,
        // -93.625}, never a mix.
        if (lat instanceof Number && lon instanceof Number)
            return new double[]{((Number) lat).doubleValue(), ((Number) lon).doubleValue()};
        return new double[]{DSM_LAT, DSM_LON};
    }

    static String placeName(Context c) {
        String name = Arc.str(Arc.map(Arc.map(me(c).get("home")).get("place")), "label");
        // The name falls back on its own, so a place with coordinates but no label is still called
        // Des Moines.
        return name == null ? "Des Moines" : name;
    }

    // --- Whose home it is ----------------------------------------------------------------------

    /** The networks this phone treats as home. Empty until set. */
    static String knownNets(Context c) {
        return of(c).getString("known_nets", "");
    }

    static void setKnownNets(Context c, String names) {
        // Setting the nets also clears home_ssid and home_bssid.
        of(c).edit().putString("known_nets", names).remove("home_ssid").remove("home_bssid").apply();
    }

    /** Whether notifications have already been asked for. */
    static boolean askedNotify(Context c) {
        return of(c).getBoolean("asked_notify", false);
    }

    static void setAskedNotify(Context c) {
        of(c).edit().putBoolean("asked_notify", true).apply();
    }

    // --- The two ways, and what the launcher chose ---------------------------------------------

    static String way(Context c) {
        // On a CCC kit the default way is home.
        return of(c).getString("way",
                Plain.kitCcc(c) ? "home" : "keep");
    }

    static void setWay(Context c, String way) {
        // Choosing a way marks ways_done. Only signOut clears it.
        of(c).edit().putString("way", way).putBoolean("ways_done", true).apply();
    }

    static boolean waysDone(Context c) {
        return of(c).getBoolean("ways_done", false);
    }

    static boolean placeOn(Context c) {
        return of(c).getBoolean("place_on", true);
    }

    static boolean companyOn(Context c) {
        // The flag alone is not enough; there must also be a stored address.
        return of(c).getBoolean("company_on", false) && companyAddr(c) != null;
    }

    static String companyAddr(Context c) {
        return of(c).getString("company_addr", null); /* nullable */
    }

    static String companyName(Context c) {
        return of(c).getString("company_name", null); /* nullable */
    }

    static void setCompany(Context c, String addr, String bt, String name) {
        // The on flag follows the address, so a null addr turns company off. A null putString
        // removes that key.
        of(c).edit()
                .putString("company_addr", addr)
                .putString("company_bt", bt)
                .putString("company_name", name)
                .putBoolean("company_on", addr != null).apply();
    }

    static String companyBtName(Context c) {
        return of(c).getString("company_bt", null); /* nullable */
    }

    static boolean simple(Context c) {
        return of(c).getBoolean("simple", Plain.kitCcc(c));
    }

    /**
     * This writes any boolean key in the main store. The name must match the reader's key exactly.
     */
    static void set(Context c, String key, boolean v) {
        of(c).edit().putBoolean(key, v).apply();
    }

    /** The launcher's stored choices; a fresh set when none or unreadable. */
    static LauncherRules.Chosen chosen(Context c) {
        String s = of(c).getString("chosen", null);
        LauncherRules.Chosen c2;
        try {
            c2 = LauncherRules.Chosen.of(s == null ? null : Arc.map(Json.parse(s)));
        } catch (RuntimeException e) {
            c2 = new LauncherRules.Chosen();
        }
        // The kit override is applied on every read and not written back. Stored choices can't
        // turn ccc off on a CCC kit.
        if (Plain.kitCcc(c)) { // a CCC kit always has ccc on
            c2.kit = true;
            c2.on.put("ccc", true);
        }
        return c2;
    }

    static void setChosen(Context c, LauncherRules.Chosen chosen) {
        of(c).edit().putString("chosen", Json.write(chosen.toMap())).apply();
    }

    static boolean chosenYet(Context c) {
        // The key must exist as well, so a fresh Chosen with no stored choices never counts.
        return of(c).contains("chosen") && chosen(c).chosenYet;
    }

    // --- What the launcher shows ----------------------------------------------------------------

    static String pane(Context c) {
        return of(c).getString("pane", "home");
    }

    static void setPane(Context c, String pane) {
        of(c).edit().putString("pane", pane).apply();
    }

    static String layout(Context c) {
        return of(c).getString("layout", null); /* nullable */
    }

    static void setLayout(Context c, String layout) {
        of(c).edit().putString("layout", layout).apply();
    }

    /** Whether this flare has been kept. */
    static boolean kept(Context c, String flareId) {
        // Each kept flare adds its own "kept_<id>" key, and nothing here removes them.
        return of(c).getBoolean("kept_" + flareId, false);
    }

    static void keep(Context c, String flareId) {
        of(c).edit().putBoolean("kept_" + flareId, true).apply();
    }

    /** Whether this flare has been seen. */
    static boolean seen(Context c, String flareId) {
        return of(c).getStringSet("seen_flares", Collections.emptySet()).contains(flareId);
    }

    static void see(Context c, String flareId) {
        // The set from getStringSet must not be changed in place. A copy is edited and written
        // back.
        Set<String> s = new HashSet<>(
                of(c).getStringSet("seen_flares", Collections.emptySet()));
        // Seeing the same flare twice leaves the set unchanged.
        s.add(flareId);
        of(c).edit().putStringSet("seen_flares", s).apply();
    }

    /** The current work line, if any. */
    static String workLine(Context c) {
        return of(c).getString("work_line", null); /* nullable */
    }

    static boolean clockedIn(Context c) {
        return of(c).getBoolean("clocked_in", false);
    }

    /** Stores the work line and clock state; tells PhoneDoor when the clock state changes. */
    static void setWork(Context c, String line, boolean clocked) {
        // The old state is read before the write so that only a real flip notifies PhoneDoor.
        boolean was = clockedIn(c);
        of(c).edit()
                .putString("work_line", line)
                .putBoolean("clocked_in", clocked).apply();
        // apply() updates the in-memory store at once, so PhoneDoor already reads the new clock
        // state.
        if (was != clocked) PhoneDoor.clockChanged(c);
    }

    // --- The library ------------------------------------------------------------------------------

    /** Replace the library outright with the object's own library entry. */
    static void setLibrary(Context c, Map<String, Object> object) {
        Map<String, Object> pack = new LinkedHashMap<>();
        // Every other field of the object is dropped. Only its "library" entry is stored, wrapped
        // as {"library": ...}.
        pack.put("library", object.get("library"));
        of(c).edit().putString("library", Json.write(pack)).apply();
    }

    /** The stored library's vessels, or an empty list. */
    static List<VesselRules.Vessel> library(Context c) {
        SharedPreferences p = of(c);
        String s = p.getString("library", null);
        // A stale library is migrated; the original is kept under library_before_o17.
        if (s != null && VesselRules.stale(s)) {
            String fixed = VesselRules.migrate(s);
            // The original and the migrated text are written in one edit. A later migration
            // overwrites library_before_o17.
            p.edit().putString("library_before_o17", s)
                    .putString("library", fixed).apply();
            s = fixed;
        }
        try {
            return VesselRules.library(s == null ? null : Arc.map(Json.parse(s)));
        } catch (RuntimeException e) {
            // Unreadable library text reads as no vessels rather than throwing.
            return new ArrayList<>();
        }
    }

    /** Is this code in the stored library? */
    static boolean accepted(Context c, String code) {
        // A null code is never accepted. Each call reads and parses the stored library again.
        return code != null && VesselRules.codes(library(c)).contains(code);
    }

    // --- One-time flags ----------------------------------------------------------------------------

    static boolean emptied(Context c) {
        return of(c).getBoolean("emptied_26", false);
    }

    static void setEmptied(Context c) {
        // This flag is only ever set here, never cleared.
        of(c).edit().putBoolean("emptied_26", true).apply();
    }

    /** What has already been asked, as one string; empty when nothing. */
    static String seenAsk(Context c) {
        return of(c).getString("seen_ask", "");
    }

    static void setSeenAsk(Context c, String joined) {
        // Null is stored as "" so the reader's default and a stored empty value match.
        of(c).edit().putString("seen_ask", joined == null ? "" : joined).apply();
    }
}
