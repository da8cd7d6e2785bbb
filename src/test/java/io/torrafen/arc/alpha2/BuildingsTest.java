/*
 * Unit tests for Buildings, built from a small hand-made Skyline model with a horizon at 100. The
 * model holds a scene, two rect towers, an item with no runs and a four-point fill bridge. of must
 * keep only items with a roof. at must hit-test a point against them.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildingsTest {

    /**
     * Each item gets one shape. The run goes in only when values are given, so a call without them
     * makes a shape with no runs.
     */
    private static Skyline.Item item(String id, int kind, int type, float... run) {
        Skyline.Item i = new Skyline.Item();
        i.id = id;
        i.kind = kind;
        Skyline.Shape s = new Skyline.Shape();
        s.type = type;
        if (run.length > 0) s.runs.add(run);
        i.shapes.add(s);
        return i;
    }

    private static Buildings.City city() {
        Skyline.Model m = new Skyline.Model();
        m.horizon = 100;
        m.items.add(item("sky", Skyline.SCENE, Skyline.RECTS, 0, 0, 200, 100));
        // Rect runs read as x, y, width, height. back spans x 10 to 40 with its roof at 20. front
        // spans x 30 to 50 with its roof at 50.
        m.items.add(item("back", Skyline.BUILDING, Skyline.RECTS, 10, 20, 30, 80));
        m.items.add(item("front", Skyline.LANDMARK, Skyline.RECTS, 30, 50, 20, 50));
        m.items.add(item("empty", Skyline.BUILDING, Skyline.RECTS));
        // The bridge's points are (60,90), (120,90), (120,95) and (60,95): top 90 and a deck 5
        // deep.
        m.items.add(item("bridge", Skyline.BRIDGE, Skyline.FILL, 60, 90, 120, 90, 120, 95, 60, 95));
        return Buildings.of(m);
    }

    @Test public void ofMapsTowersAndBridgesFromTheSkyline() {
        Buildings.City c = city();
        // The scene and an item without runs have no roof.
        assertEquals(3, c.list.size());
        Buildings.Building back = c.list.get(0), bridge = c.list.get(2);
        assertEquals(10f, back.x, 0);
        assertEquals(30f, back.width, 0);
        assertEquals(80f, back.height, 0);   // roof at 20 over a horizon at 100
        assertTrue(bridge.bridge());
        assertEquals(90f, bridge.top, 0);
        assertEquals(5f, bridge.height, 0);  // the deck's depth
        // An empty model gives null, not an empty city.
        assertNull(Buildings.of(new Skyline.Model()));
    }

    @Test public void atHitsFromTheRoofDownAndTheFrontOneWins() {
        Buildings.City c = city();
        assertEquals("back", Buildings.at(c, 15, 25).id);
        assertEquals("front", Buildings.at(c, 35, 60).id);   // both hold it; front is drawn later
        // At x 35 both towers stand, but y 30 is over front's roof at 50 and under back's at 20.
        assertEquals("back", Buildings.at(c, 35, 30).id);    // above the front roof
        assertEquals("bridge", Buildings.at(c, 100, 92).id);
        assertNull(Buildings.at(c, 100, 98));                // under the deck
        assertNull(Buildings.at(c, 15, 10));                 // sky over the roof
        assertNull(Buildings.at(c, 55, 90));                 // between them
    }
}
