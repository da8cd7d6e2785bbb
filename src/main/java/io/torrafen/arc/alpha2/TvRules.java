package io.torrafen.arc.alpha2;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The TV's rules, Android-free: what the ARC sent, what a verb leaves showing, Back on the wall,
 * which addresses and certificates a page may use, and the scripts that press play.
 */
final class TvRules {
    private TvRules() {}

    /** What TvActivity is showing. */
    static final int HOME = 0, VIDEO = 1, PAGE = 2;
    /** Play is pressed for this long after a load; from FORCE on, the page's middle is tapped too. */
    static final long PRESS_FOR = 20000, FORCE = 6000;

    /** 1 a verb, 2 a page, 3 footage, 4 footage that isn't there, 5 a page that isn't https; 0 nothing. */
    static int what(Map<String, Object> next) {
        if (next == null || next.isEmpty()) return 0;
        if (str(next, "verb") != null) return 1;
        String url = str(next, "url");
        if (url == null) return 4;
        // Footage is a path on the ARC (or marked as footage); a page has an address of its own.
        if (Boolean.TRUE.equals(next.get("footage")) || !url.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) return 3;
        return pageUrl(url) ? 2 : 5;
    }

    /** 1 home, 2 sleep, 3 nothing to pause or play, 4 pause, 5 play. An unknown verb keeps what shows as it is. */
    static int verb(String verb, int showing, boolean pausedNow) {
        if ("home".equals(verb)) return 1;
        if ("sleep".equals(verb)) return 2;
        if (showing == HOME) return 3;
        boolean pause = "toggle".equals(verb) ? !pausedNow
                : "pause".equals(verb) || !"play".equals(verb) && pausedNow;
        return pause ? 4 : 5;
    }

    /** The state told to the ARC after a verb; nothing playing reads as home. */
    static String state(int resting) {
        return resting == 2 ? "sleep" : resting == 4 ? "paused" : resting == 5 ? "playing" : "home";
    }

    /** 1 wakes, 2 stops footage, 3 stops a page, 4 steps the helm back, 0 goes to the system. */
    static int back(boolean sleeping, int showing, boolean helmAway) {
        if (sleeping) return 1;
        if (showing == VIDEO) return 2;
        if (showing == PAGE) return 3;
        return helmAway ? 4 : 0;
    }

    /** While something of a set shows, the ARC is asked to hold back the rest of that set. */
    static String hold(boolean showing, String playingSet) {
        return showing && playingSet != null && !playingSet.isEmpty() ? playingSet : null;
    }

    /** Space toggles a page, so it is sent for a toggle, or when the page isn't already as asked (4 pause, 5 play). */
    static boolean space(int want, boolean lastPaused, boolean toggle) {
        return toggle || (want == 4) != lastPaused;
    }

    /** Pauses or plays the page's own media; with none in reach (say, inside a frame), a space press when asked. */
    static String pageVerbJs(boolean pause, boolean space) {
        return "(function(){var m=document.querySelectorAll('video,audio'),i;"
                + "for(i=0;i<m.length;i++)try{m[i]." + (pause ? "pause" : "play") + "()}catch(e){}"
                + (space ? "if(!m.length){var t=document.activeElement||document.body;"
                + "['keydown','keyup'].forEach(function(k){t.dispatchEvent(new KeyboardEvent(k,"
                + "{key:' ',code:'Space',keyCode:32,bubbles:true}))})}" : "")
                + "})()";
    }

    /** Only https addresses with a host open; false for null. */
    static boolean pageUrl(String url) {
        if (url == null) return false;
        String s = url.trim();
        return s.regionMatches(true, 0, "https://", 0, 8) && s.length() > 8 && "/?#".indexOf(s.charAt(8)) < 0;
    }

    /** The WebView's untrusted-issuer error is accepted only when that is its sole error and
     *  the leaf is signed by our CA and valid now. */
    static boolean trust(String host, boolean onlyUntrusted, X509Certificate leaf, X509Certificate ca, Date now) {
        if (!onlyUntrusted || host == null || leaf == null || ca == null) return false;
        try {
            if (!leaf.getIssuerX500Principal().equals(ca.getSubjectX500Principal())) return false;
            leaf.verify(ca.getPublicKey());
            leaf.checkValidity(now);
            ca.checkValidity(now);
            return true;
        } catch (Exception refused) {
            return false;
        }
    }

    /** A failed load's description as a clause: "Couldn't open it: …". */
    static String unreachable(String description) {
        String d = description == null ? "" : description.toUpperCase(Locale.ROOT);
        if (d.contains("NAME_NOT_RESOLVED")) return "its address wasn't found";
        if (d.contains("INTERNET_DISCONNECTED")) return "this device isn't online";
        if (d.contains("TIMED_OUT")) return "it took too long to answer";
        if (d.contains("REFUSED") || d.contains("UNREACHABLE")) return "nothing answered at its address";
        return "it didn't load (" + description + ")";
    }

    /** An HTTP error status of the page as a clause. */
    static String httpError(int status) {
        if (status == 404 || status == 410) return "the page isn't there (" + status + ")";
        if (status == 401 || status == 403) return "the page is closed to this device (" + status + ")";
        if (status >= 500) return "the page's server failed (" + status + ")";
        return "the page answered " + status;
    }

    static boolean pressAgain(long loadedAt, long now) {
        return now - loadedAt < PRESS_FOR;
    }

    static boolean pressForce(long loadedAt, long now) {
        return now - loadedAt >= FORCE;
    }

    /** True once media plays or a play button took the press; forced, it taps the page's middle. */
    static String pressPlayJs(boolean force) {
        return "(function(){var m=document.querySelectorAll('video,audio'),i;"
                + "for(i=0;i<m.length;i++)try{m[i].play()}catch(e){}"
                + "for(i=0;i<m.length;i++)if(!m[i].paused)return true;"
                + "var b=document.querySelector('button[aria-label^=\"play\" i],[role=button][aria-label^=\"play\" i],"
                + "button[title^=\"play\" i]');if(b){b.click();return true}"
                + (force ? "b=document.elementFromPoint(innerWidth/2,innerHeight/2);if(b){b.click();return true}" : "")
                + "return false})()";
    }

    /** The script's result, as WebView hands it back (JSON). */
    static boolean pressed(String result) {
        return "true".equals(result);
    }

    private static String str(Map<String, Object> m, String k) {
        Object o = m.get(k);
        String s = o == null ? null : String.valueOf(o).trim();
        return s == null || s.isEmpty() ? null : s;
    }
}
