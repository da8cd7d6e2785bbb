package io.torrafen.arc.alpha2;

import android.view.View;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** The Android side of AlertsRules: a new alert is met once, with a buzz and a spoken line. */
final class Alerts {

    private Alerts() {}

    /** Alert ids already met; kept for the process, so a view built again meets none twice. */
    private static final Set<String> MET = new HashSet<>();

    /** Meets an alert the view shows. The first sighting of a warning vibrates its kind's
     *  pattern and speaks its line; the answer is whether the next frame flashes. */
    static boolean met(View v, Map<String, Object> alert, TimeZone zone) {
        boolean[] once = AlertsRules.once(alert, MET);
        if (once[0]) Senses.pattern(v.getContext(), AlertsRules.pattern(alert));
        if (once[1]) Senses.say(v.getContext(), AlertsRules.spoken(alert, zone), true);
        return once[2];
    }
}
