package io.torrafen.arc.alpha2;

import java.util.regex.Pattern;

/** Keeper's rules, Android-free. */
final class KeeperRules {
    private KeeperRules() {}

    /** Vessel codes as VesselRules.CODE has them. */
    private static final String CODE = "[a-z]{3,12}-[a-z]{3,12}-[a-z]{3,12}-\\d{2}";
    private static final Pattern VESSEL = Pattern.compile(
            "(?i:https)://[^/?#@\\s]+/vessel/" + CODE + "(/" + CODE + ")?/?([?#].*)?");

    /** An https address of a vessel on a Triolume site: /vessel/<code> or /vessel/<code>/<code>; false for null. */
    static boolean triolume(String url) {
        return url != null && VESSEL.matcher(url.trim()).matches();
    }
}
