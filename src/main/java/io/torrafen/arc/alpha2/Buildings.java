package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.List;

/** The city's roofs in the skyline's model units (y down), for roof snow and building taps. */
final class Buildings {

    private Buildings() {}

    /** One roof: its left x and width, its top, and its height above the horizon; for a bridge,
     *  top is the deck and height the deck's depth. */
    static final class Building {
        final String id;
        final float x, width, top, height;
        private final boolean bridge;

        Building(String id, float x, float width, float top, float height, boolean bridge) {
            this.id = id; this.x = x; this.width = width; this.top = top; this.height = height;
            this.bridge = bridge;
        }

        boolean bridge() { return bridge; }
    }

    /** A city's buildings, landmarks and bridges, in drawing order. */
    static final class City {
        final List<Building> list;

        City(List<Building> list) { this.list = list; }
    }

    /** The buildings of a skyline model, from its items' bounds; null when it has none. */
    static City of(Skyline.Model m) {
        List<Building> out = new ArrayList<>();
        for (Skyline.Item i : m.items) {
            boolean bridge = i.kind == Skyline.BRIDGE;
            if (!i.building() && !bridge) continue;
            float[] b = i.bounds();
            // An item without runs has inverted bounds and no roof.
            if (b[2] < b[0]) continue;
            out.add(new Building(i.id, b[0], b[2] - b[0], b[1],
                    bridge ? b[3] - b[1] : m.horizon - b[1], bridge));
        }
        return out.isEmpty() ? null : new City(out);
    }

    /** The building whose face, from its top down top + height (a tower's reaches the horizon),
     *  holds the point; on overlap the last drawn, the front one, wins. Null when none. */
    static Building at(City city, float x, float y) {
        Building hit = null;
        for (Building b : city.list)
            if (x >= b.x && x <= b.x + b.width && y >= b.top && y <= b.top + b.height) hit = b;
        return hit;
    }
}
