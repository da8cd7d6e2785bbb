package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A building's door sheet, and the city data behind the sky's buildings. */
final class DoorSheet {

    private DoorSheet() {}

    private static Skyline.Model from;
    private static Buildings.City city;
    private static Object list;

    /** The drawn skyline's buildings, made once per skyline model; null without any. Needs no
     *  Activity, so the wallpaper service may call it every frame. */
    static synchronized Buildings.City city(Context c) {
        Skyline.Model m = SkyHome.city(c);
        if (m != from) {
            from = m;
            city = Buildings.of(m);
        }
        return city;
    }

    /** The building list as parsed JSON: ArRules.LIST, else ArRules.FALLBACK when the first
     *  holds no building; an empty list when neither does. Read once. */
    static synchronized Object list(Context c) {
        if (list != null) return list;
        for (String asset : new String[]{ArRules.LIST, ArRules.FALLBACK}) {
            try (InputStream in = c.getAssets().open(asset)) {
                Object root = Json.parse(WeatherFeed.read(in));
                if (!ArRules.read(root).isEmpty()) return list = root;
            } catch (Exception ignored) {
                // a missing or broken list falls through to the next
            }
        }
        return list = new ArrayList<>();
    }

    /** Shows the sheet of a building with a door (a non-empty "arc" entry): its name and that
     *  line. False, showing nothing, for an unknown id, a building without a door or no
     *  Activity behind the context. */
    static boolean show(Context c, String id) {
        Activity a = Look.activity(c);
        if (a == null || id == null) return false;
        Object root = list(a);
        Object items = root instanceof Map ? ((Map<?, ?>) root).get("buildings") : root;
        if (!(items instanceof List)) return false;
        for (Object o : (List<?>) items) {
            if (!(o instanceof Map<?, ?> m) || !id.equals(m.get("id"))
                    || !(m.get("arc") instanceof String arc) || arc.isEmpty()) continue;
            String name = m.get("name") instanceof String s && !s.trim().isEmpty()
                    ? s : ArRules.BRACKET_NAME;
            HoldMenu.Sheet sheet = new HoldMenu.Sheet(a);
            sheet.add(HoldMenu.t(a, name, 19, HoldMenu.INK, Look.sansMedium()));
            sheet.add(HoldMenu.t(a, arc, 13, HoldMenu.INK2, Look.sans()));
            sheet.show(0.42f, 0);
            return true;
        }
        return false;
    }
}
