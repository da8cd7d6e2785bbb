package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pure rules for the drawer's lists: stored string arrays and apps moved between rooms.
 *  No Android here. */
final class DrawerRules {
    private DrawerRules() {}

    /**
     * A parsed JSON array as strings, always a new list the caller may change. Anything that is
     * not an array (null included) gives an empty list; entries that are not strings stay as null,
     * so positions hold (the dial reads seat i from entry i).
     */
    static List<String> strings(Object parsed) {
        List<String> out = new ArrayList<>();
        if (parsed instanceof List)
            for (Object o : (List<?>) parsed) out.add(o instanceof String ? (String) o : null);
        return out;
    }

    /**
     * Every room's list with {@code component} taken out of all of them and added at the end of
     * {@code toId}'s; a null toId leaves it in none. Every room comes back, emptied ones too,
     * plus toId's when it had no list. The given lists are not changed.
     */
    static Map<String, List<String>> moveApp(Map<String, List<String>> lists, String component,
            String toId) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : lists.entrySet()) {
            List<String> apps = new ArrayList<>(e.getValue());
            while (apps.remove(component)) { /* every copy goes */ }
            out.put(e.getKey(), apps);
        }
        if (toId != null) {
            if (!out.containsKey(toId)) out.put(toId, new ArrayList<>());
            out.get(toId).add(component);
        }
        return out;
    }
}
