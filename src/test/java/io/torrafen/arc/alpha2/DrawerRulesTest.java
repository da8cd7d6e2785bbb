/*
 * Checks the pure rules for drawer rooms: strings turns a parsed list into strings while keeping
 * every position, and moveApp takes an app out of every room's list before putting it in the
 * target room.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DrawerRulesTest {

    @Test public void stringsKeepPositionsAndMalformedReadsAsEmpty() {
        // The non-string 3L becomes null in its place, so indices still line up with the source
        // list.
        assertEquals(Arrays.asList("say", null, "apps"), DrawerRules.strings(Arrays.asList("say", 3L, "apps")));
        // Malformed JSON reaches here as null.
        assertTrue(DrawerRules.strings(null).isEmpty());
    }

    @Test public void moveTakesTheAppOutOfEveryRoom() {
        Map<String, List<String>> lists = new LinkedHashMap<>();
        // "a/A" appears twice in home; both copies must go.
        lists.put("home", new ArrayList<>(Arrays.asList("a/A", "b/B", "a/A")));
        lists.put("music", new ArrayList<>(Arrays.asList("c/C")));
        Map<String, List<String>> moved = DrawerRules.moveApp(lists, "a/A", "music");
        assertEquals(Arrays.asList("b/B"), moved.get("home"));
        assertEquals(Arrays.asList("c/C", "a/A"), moved.get("music"));

        // With a null room the app only leaves: music drops to ["a/A"] and home still holds
        // ["b/B"], so both rooms remain and size stays 2.
        Map<String, List<String>> out = DrawerRules.moveApp(moved, "c/C", null);
        assertEquals(Arrays.asList("a/A"), out.get("music"));
        assertEquals(2, out.size());
        // A room with no list yet gets one holding the app.
        assertEquals(Arrays.asList("c/C"), DrawerRules.moveApp(out, "c/C", "pets").get("pets"));
    }
}
