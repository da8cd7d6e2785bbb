/*
 * Stateless static helpers that turn decoded map data, read through the Arc accessors, into
 * Vessel, Thing and Offer records, and decide Back-button and playback outcomes. library and
 * offers drop entries whose codes fail CODE, and library rewrites old-site thing URLs through
 * fresh. pages collects the normalized page of every thing URL so that keeperMay can check whether
 * a URL belongs to the library. dim, leaves and back all read the same held duration, measured
 * against HOLD_MS.
 */
package io.torrafen.arc.alpha2;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Vessel Library rules: parsing the library and offers, site addresses,
 * and the Back-button and watch-path decisions.
 */
final class VesselRules {
    static final String SHOW = "https://site.example/vessel/salt-lagoon-zephyr-92/paddle-rook-sunset-87";

    /**
     * Outcomes returned by back.
     */
    static final int STAY = 0;
    static final int WEB_BACK = 1;
    static final int TOP = 2;
    static final int LEAVE = 3;

    /**
     * Playback routes returned by watchVia.
     */
    static final int VIA_NONE = 0;
    static final int VIA_SHIP = 1;
    static final int VIA_LAN_DOOR = 2;

    static final float DIM_MAX = 0.75f;
    static final String HINT = "Hold Back to leave";
    static final long HOLD_MS = 1000L;

    /** Old site prefix; rewritten to SITE. */
    static final String OLD_SITE = "https://site.example/dome/";
    static final String SITE = "https://site.example/vessel/";

    /** Three lowercase words of 3 to 12 letters and two digits, joined by hyphens. */
    static final Pattern CODE = Pattern.compile("[a-z]{3,12}-[a-z]{3,12}-[a-z]{3,12}-\\d{2}");

    /**
     * The quoted "/dome/" form catches relative paths embedded in markup, and migrate rewrites
     * both forms this checks.
     */
    static boolean stale(String url) {
        return url != null && (url.contains("\"" + "/dome/") || url.contains(OLD_SITE));
    }

    /**
     * Replaces every occurrence anywhere in the text, unlike fresh, which rewrites only a leading
     * prefix.
     */
    static String migrate(String url) {
        if (url == null) return null;
        return url.replace(OLD_SITE, SITE)
                .replace("\"" + "/dome/", "\"" + "/vessel/");
    }

    /**
     * For example, OLD_SITE + "x" becomes SITE + "x"; any other URL, including null, is returned
     * unchanged.
     */
    static String fresh(String url) {
        if (url != null && url.startsWith(OLD_SITE))
            return SITE + url.substring(OLD_SITE.length());
        return url;
    }

    static boolean code(String s) {
        return s != null && CODE.matcher(s).matches();
    }

    /**
     * Expects a path rather than a full URL, because the first split segment must be empty. For
     * example, "/vessel/abc-def-ghi-12/" loses its trailing slash and splits into ["", "vessel",
     * code]. An optional fourth segment must also match CODE.
     */
    static boolean address(String url) {
        if (url == null) return false;
        String s = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        String[] p = s.split("/");
        return p.length >= 3 && p.length <= 4 && p[0].isEmpty()
                && "vessel".equals(p[1]) && code(p[2])
                && (p.length == 3 || code(p[3]));
    }

    static final class Thing {
        String code;
        String title;
        String kind;
        String url;
        String date;
        String address;
        boolean footage;
    }

    static final class Vessel {
        String code;
        String sign;
        String shows;
        String kind;
        String kit;
        boolean keeper;
        final List<Thing> things = new ArrayList<>();
    }

    static final class Offer {
        String id;
        String vessel;
        String shows;
        String from;
        String kind;
        boolean own;
    }

    /**
     * Vessels and things whose code fails CODE are skipped. shows falls back to sign, then to "A
     * vessel". A thing keeps its url only when TvRules.pageUrl accepts it, after fresh moves it to
     * SITE.
     */
    static List<Vessel> library(Map<String, Object> root) {
        List<Vessel> out = new ArrayList<>();
        for (Object x : Arc.list(root == null ? null : root.get("library"))) {
            Map<String, Object> vm = Arc.map(x);
            if (!code(Arc.str(vm, "code"))) continue;
            Vessel v = new Vessel();
            v.code = Arc.str(vm, "code");
            v.sign = Arc.str(vm, "sign");
            v.shows = Arc.str(vm, "shows") != null
                    ? Arc.str(vm, "shows") : (v.sign != null ? v.sign : "A vessel");
            v.kind = Arc.str(vm, "kind");
            v.kit = Arc.str(vm, "kit");
            v.keeper = Arc.yes(vm, "keeper");
            for (Object y : Arc.list(vm.get("things"))) {
                Map<String, Object> tm = Arc.map(y);
                if (!code(Arc.str(tm, "code"))) continue;
                Thing t = new Thing();
                t.code = Arc.str(tm, "code");
                t.title = Arc.str(tm, "title");
                t.kind = Arc.str(tm, "kind");
                t.url = TvRules.pageUrl(Arc.str(tm, "url")) ? fresh(Arc.str(tm, "url")) : null;
                t.date = Arc.str(tm, "date");
                t.address = Arc.str(tm, "address");
                t.footage = Arc.yes(tm, "footage");
                v.things.add(t);
            }
            out.add(v);
        }
        return out;
    }

    /**
     * An offer is kept only with a non-null id and a vessel matching CODE.
     */
    static List<Offer> offers(Map<String, Object> root) {
        List<Offer> out = new ArrayList<>();
        for (Object x : Arc.list(root == null ? null : root.get("offers"))) {
            Map<String, Object> m = Arc.map(x);
            if (Arc.str(m, "id") == null || !code(Arc.str(m, "vessel"))) continue;
            Offer o = new Offer();
            o.id = Arc.str(m, "id");
            o.vessel = Arc.str(m, "vessel");
            o.from = Arc.str(m, "from");
            o.kind = Arc.str(m, "kind");
            o.own = Arc.yes(m, "own");
            o.shows = offerTitle(Arc.str(m, "sign"), o.from);
            out.add(o);
        }
        return out;
    }

    /**
     * For example, ("  Dawn ", x) gives "Dawn", and (null, "") gives "from a keeper".
     */
    static String offerTitle(String sign, String from) {
        if (sign != null && !sign.trim().isEmpty()) return sign.trim();
        return "from " + (from == null || from.isEmpty() ? "a keeper" : from);
    }

    /**
     * Prefers the first thing with a URL, else the first thing; null for a null vessel or no
     * things.
     */
    static Thing top(Vessel v) {
        if (v == null || v.things.isEmpty()) return null;
        for (Thing t : v.things) if (t.url != null) return t;
        return v.things.get(0);
    }

    static Set<String> codes(List<Vessel> vessels) {
        Set<String> s = new LinkedHashSet<>();
        for (Vessel v : vessels) s.add(v.code);
        return s;
    }

    /** The normalized pages of every thing that has a URL. */
    static Set<String> pages(List<Vessel> vessels) {
        Set<String> s = new LinkedHashSet<>();
        for (Vessel v : vessels) for (Thing t : v.things) if (t.url != null) s.add(page(t.url));
        return s;
    }

    /**
     * A page is origin plus path, without query or fragment; "" when the URL
     * can't be parsed.
     */
    static String page(String url) {
        try {
            URI uri = new URI(url.trim());
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty()
                    ? "/" : uri.getRawPath();
            if (path.length() > 1 && path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
            String origin = (uri.getScheme() + "://" + uri.getHost()).toLowerCase(java.util.Locale.US)
                    + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
            return origin + path;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Both sides go through page, so a URL with a query or fragment still matches the stored page.
     */
    static boolean keeperMay(String url, Set<String> pages) {
        return KeeperRules.triolume(url)
                && pages != null && pages.contains(page(url));
    }

    static final String[] MINOR_KINDS = new String[] { "library", "laboratory" };

    /**
     * Outside env mode every kind passes; inside it, only kinds in MINOR_KINDS pass, so a null
     * kind fails.
     */
    static boolean minorMay(boolean envMode, String kind) {
        if (!envMode) return true;
        for (String s : MINOR_KINDS) if (s.equals(kind)) return true;
        return false;
    }

    static boolean work(List<Vessel> vessels) {
        for (Vessel v : vessels) if ("work".equals(v.kit)) return true;
        return false;
    }

    /**
     * A linear ramp: 500 ms gives 0.375, and 1000 ms or more is capped at DIM_MAX.
     */
    static float dim(long heldMs) {
        if (heldMs <= 0) return 0f;
        return Math.min(DIM_MAX, DIM_MAX * heldMs / (float) HOLD_MS);
    }

    /**
     * A long hold wins first; otherwise web history is used, and only when there is none does it
     * go to the top, or stay if already there.
     */
    static int back(long heldMs, boolean canGoBack, boolean atTop) {
        if (leaves(heldMs)) return LEAVE;
        if (canGoBack) return WEB_BACK;
        return atTop ? STAY : TOP;
    }

    /**
     * The link must match exactly. A saved BSSID of null matches any network.
     */
    static boolean resume(String link, String bssid,
                          String savedLink, String savedBssid) {
        return link != null && link.equals(savedLink)
                && (savedBssid == null || savedBssid.equals(bssid));
    }

    /**
     * The ship is used directly only when the exhibit plays there. Otherwise the LAN door wins if
     * playable, falling back to VIA_SHIP when on the ship; for example, (true, false, false) gives
     * VIA_SHIP.
     */
    static int watchVia(boolean onShip, boolean exhibitPlayable, boolean lanDoorPlayable) {
        int via = onShip ? VIA_SHIP : VIA_NONE;
        if (via != VIA_NONE && exhibitPlayable) return VIA_SHIP;
        return lanDoorPlayable ? VIA_LAN_DOOR : via;
    }

    /**
     * Reaching exactly HOLD_MS counts as leaving, the same point where dim reaches DIM_MAX.
     */
    static boolean leaves(long heldMs) {
        return heldMs >= HOLD_MS;
    }

    private VesselRules() {}
}
