package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;

/**
 * Routes widget sense requests through Senses. A request that maps to no
 * sense is allowed, except contacts, which goes to the Fallback.
 */
final class SenseWidgetHook implements WidgetSheetSense {

    // Request code for the proof photo.
    static final int PHOTO = 95;

    /**
     * The widget gate -> the sense id, or null for a gate that maps to none.
     * Bare sense ids pass straight through.
     */
    static String sense(String gate) {
        if (gate == null) return null;
        switch (gate) {
            case "camera": case "scan": case "photo": return SenseRules.CAMERA;
            // "thermometer" is routed to the barometer sense, not to TEMPERATURE.
            case "barometer": case "thermometer":      return SenseRules.BAROMETER;
            case "light":                              return SenseRules.LIGHT;
            case "compass":                            return SenseRules.COMPASS;
            case "steps": case "motion":               return SenseRules.MOTION;
            case "mic": case "microphone":             return SenseRules.MIC;
            case "nfc": case "tag":                    return SenseRules.NFC;
            case "bluetooth":                          return SenseRules.BLUETOOTH;
            default:
                // Any id in SenseRules.ALL passes unchanged, including "gps", which Senses.reach
                // always answers with false.
                return SenseRules.of(gate) != null ? gate : null;   // a bare sense id
        }
    }

    /** Asks for the sense and reports the answer through Then. Contacts defer
     *  to Fallback; other requests without a sense are allowed. */
    @Override public void reach(Activity a, String gate, String why, Then then) {
        String sense = sense(gate);
        if (sense == null) {
            // contacts has no entry among the senses, so the Fallback decides it.
            if ("contacts".equals(gate)) { new WidgetSheetSense.Fallback().reach(a, gate, why, then); return; }
            then.then(true);                                  // no sense to ask for: allow
            return;
        }
        // Senses.reach posts its answer later; its immediate return value is not used here.
        Senses.reach(a, sense, why, then::then);
    }

    /** Opens ScanActivity in proof mode for the given slot. */
    @Override public void photo(Activity a, String slot, String why) {
        // The result comes back to the activity's onActivityResult with request code PHOTO.
        a.startActivityForResult(new Intent(a, ScanActivity.class)
                .putExtra("io.torrafen.arc.alpha2.SCAN_MODE", "proof")
                .putExtra("io.torrafen.arc.alpha2.SCAN_SLUG", slot), PHOTO);
    }
}
