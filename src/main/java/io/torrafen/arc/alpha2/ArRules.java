package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *  The bearing math for the AR view: where on the screen a building
 *  with a compass bearing sits, given which way the phone points and
 *  how wide the camera sees. Plain Java, no Android anywhere.
 */
final class ArRules {

    /** The horizontal field of view of the saved panorama, in degrees. */
    static final double VIEW_FOV = 117.0;

    /** The city the building labels are drawn from. */
    static final String CITY = "Des Moines";

    /** Bearing at the centre of the saved panorama, in degrees. */
    static final double VIEW_HEADING = -16.0;

    /** How many labels are drawn at once. */
    static final int LABELS = 40;

    /**
     * The %s is filled only when the city equals CITY, so this hint always names Des Moines.
     */
    static final String HINT = "Seen from the riverfront in %s, your set city · no GPS";
    static final String HINT_OTHER =
            "The labels are drawn from Des Moines' riverfront · set the city to Des Moines to use them";

    /** The label of a building that has no name. */
    static final String BRACKET_NAME = "[BUILDING]";

    static final String BRACKET_BEARING = "[BEARING]";

    /** Asset paths of the building lists. */
    static final String LIST = "buildings/des-moines.json";
    static final String FALLBACK = "buildings/bearings.json";

    private ArRules() {}

    /** The viewing hint for the set city. */
    static String hint(String city) {
        // The match is exact and case-sensitive, so null or "des moines" gets HINT_OTHER.
        return CITY.equals(city) ? String.format(HINT, city) : HINT_OTHER;
    }

    /** The bearing of a point at u (0-1 across the saved panorama). */
    static double bearingOfX(double u) {
        // For example, u = 0.5 gives -16, normalised to 344; u = 0 gives -74.5, or 285.5; u = 1
        // gives 42.5. Values outside 0-1 extend past the panorama's edges.
        return norm((u - 0.5) * VIEW_FOV + VIEW_HEADING);
    }

    /** The bearing a building draws at: its own, else derived from where
        it stood in the panorama. NaN = no place to draw it. */
    static double bearing(Building b) {
        // A stored bearing wins; x is only consulted when the bearing is NaN.
        if (!Double.isNaN(b.bearing)) return norm(b.bearing);
        if (!Double.isNaN(b.x)) return bearingOfX(b.x);
        return Double.NaN;
    }

    /** Where a bearing falls across the screen, or NaN when it is outside
        the field of view (plus a 2 degree margin) or 89 degrees or more
        off the heading. */
    static double screenX(double bearing, double heading, double hfov, double w) {
        double delta = diff(bearing, heading);
        // The 2 degree margin still places a label whose centre sits just past the edge, so its
        // box can show partly.
        if (Math.abs(delta) >= hfov / 2 + 2) return Double.NaN;
        // This keeps tan away from its pole at 90 degrees; it only bites when hfov / 2 + 2 exceeds
        // 89.
        if (Math.abs(delta) >= 89) return Double.NaN;
        // This is a flat-screen projection: delta 0 gives w / 2, and delta = hfov / 2 gives w.
        // With hfov 60, w 1000 and delta 15, x = 500 + 500 × 0.268 / 0.577 ≈ 732.
        return w / 2 + (w / 2) * (Math.tan(Math.toRadians(delta))
                / Math.tan(Math.toRadians(hfov / 2)));
    }

    /** Vertical placement for a pitch against a reference pitch, or NaN
        when the two are 89 degrees or more apart. */
    static double screenY(double pitch, double pitch0, double vfov, double h) {
        // Pitches are subtracted directly, not wrapped through diff() like bearings.
        double p = pitch - pitch0;
        if (Math.abs(p) >= 89) return Double.NaN;
        // Screen y grows downward, so a pitch above the reference lands above the centre.
        return h / 2 - (h / 2) * (Math.tan(Math.toRadians(p))
                / Math.tan(Math.toRadians(vfov / 2)));
    }

    /** Degrees of view per pixel across a width. */
    static double degPerPx(int w) {
        // The max guards a zero or negative width; 1170 px gives 0.1 degree per pixel.
        return VIEW_FOV / Math.max(1, w);
    }

    final static class Building {
        String id;
        String name;
        double height;
        boolean door;                 // has a non-empty "arc" entry
        double bearing = Double.NaN;  // degrees
        double x = Double.NaN;        // 0-1 across the panorama

        /** The label: the building's own name, or the bracket. */
        String label() {
            // A whitespace-only name also takes the bracket; a real name comes back untrimmed.
            return (name == null || name.trim().isEmpty()) ? BRACKET_NAME : name;
        }
    }

    /** Parse a decoded JSON list (or an object holding a "buildings" list)
        into buildings. Entries that are not objects with a string id are
        skipped. */
    static List<Building> read(Object root) {
        List<Building> out = new ArrayList<>();
        Object items = root;
        // A map without a "buildings" list yields null here and so an empty result.
        if (root instanceof Map) items = ((Map<?, ?>) root).get("buildings");
        if (!(items instanceof List)) return out;
        for (Object o : (List<?>) items) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            Object id = m.get("id");
            if (!(id instanceof String)) continue;
            Building b = new Building();
            b.id = (String) id;
            b.name = m.get("name") instanceof String ? (String) m.get("name") : null;
            // A missing or non-numeric bearing stays NaN; x is never set here, so such a building
            // gets NaN from bearing() and is not drawn.
            if (m.get("bearing") instanceof Number) b.bearing = ((Number) m.get("bearing")).doubleValue();
            b.door = m.get("arc") instanceof String && !((String) m.get("arc")).isEmpty();
            // A missing height stays 0, so it sorts last in pick().
            if (m.get("height") instanceof Number) b.height = ((Number) m.get("height")).doubleValue();
            out.add(b);
        }
        return out;
    }

    /** The anchor set: everything when it fits the cap; else every
        building with a door, then the tallest of the rest up to the cap. */
    static List<Building> pick(List<Building> all, int cap) {
        // A copy is returned so the caller can change the result without touching the input.
        if (all.size() <= cap) return new ArrayList<>(all);
        List<Building> withDoor = new ArrayList<>();
        List<Building> rest = new ArrayList<>();
        // Every door building is kept even when there are more than cap, so the result can exceed
        // cap.
        for (Building b : all) (b.door ? withDoor : rest).add(b);
        // Tallest first; the stable sort keeps input order among equal heights.
        Collections.sort(rest, (a, b) -> Double.compare(b.height, a.height));
        List<Building> out = new ArrayList<>(withDoor);
        for (Building b : rest) {
            if (out.size() >= cap) break;
            out.add(b);
        }
        return out;
    }

    /** One label the view wants: a building with a screen x. */
    final static class Placed {
        Building b;
        double x;
        int row;      // assigned by the stagger pass
        double y;     // render pass writes this
    }

    /** Every anchor with a place on screen, ordered by x, then staggered
        into the first of maxRows rows where its box clears the previous
        box by the gap; boxes that fit no row are dropped. */
    static List<Placed> place(List<Building> anchors, double heading,
                              double hfov, double w, double[] boxW,
                              double gap, int maxRows) {
        List<Placed> seen = new ArrayList<>();
        for (int i = 0; i < anchors.size(); i++) {
            double sx = screenX(bearing(anchors.get(i)), heading, hfov, w);
            if (Double.isNaN(sx)) continue;
            Placed p = new Placed();
            p.b = anchors.get(i);
            p.x = sx;
            // The anchor index lets the boxW lookup survive the sort by x; it is overwritten with
            // the real row below.
            p.row = i;        // boxW index while sorting, not the row
            seen.add(p);
        }
        Collections.sort(seen, (a, b) -> Double.compare(a.x, b.x));
        // A maxRows of 0 or less still gives one row.
        int rows = Math.max(1, maxRows);
        double[] rightEdge = new double[rows];
        // The far-left start means every row accepts its first box.
        Arrays.fill(rightEdge, -1e9);
        List<Placed> out = new ArrayList<>();
        for (Placed p : seen) {
            // 80 px is used when no width is known for this anchor.
            double bw = boxW != null && p.row < boxW.length ? boxW[p.row] : 80;
            double left = p.x - bw / 2;
            int chosen = -1;
            for (int r = 0; r < rows; r++) {
                // Boxes arrive in x order, so checking only the row's last right edge is enough;
                // the first row that fits wins, so lower rows fill first.
                if (left >= rightEdge[r] + gap) { chosen = r; break; }
            }
            // -1 marks a dropped box; those are not returned.
            p.row = chosen;
            if (chosen >= 0) {
                rightEdge[chosen] = p.x + bw / 2;
                out.add(p);
            }
        }
        return out;
    }

    /** Hit-test a tap against placed rows (render-pass y's). Returns the
        building whose box holds the point, or null. */
    static Building hit(List<Placed> placed, double[] boxW,
                         List<Building> anchors, double tx, double ty,
                         double boxH, double rowGap) {
        for (Placed p : placed) {
            int idx = anchors.indexOf(p.b);
            double bw = boxW != null && idx >= 0 && idx < boxW.length
                    ? boxW[idx] : 80;
            double top = p.y - (p.row + 1) * (boxH + rowGap);
            if (tx >= p.x - bw / 2 && tx <= p.x + bw / 2
                    && ty >= top && ty <= top + boxH) return p.b;
        }
        return null;
    }

    /** Smallest signed difference, in [-180, 180]. */
    static double diff(double a, double b) {
        double d = (a - b) % 360;
        if (d > 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    /** Into [0, 360). */
    static double norm(double d) {
        double r = d % 360;
        return r < 0 ? r + 360 : r;
    }
}
