/*
 * Follows a widget from the gallery into a room. The gallery forwards to OneHomeActivity with the
 * widgets drawer open and finishes itself. The test places Parts count in Finance through the
 * sheets stacked on top. It then closes the drawer, opens Finance, and expects the tile and the
 * saved placement.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WidgetSheetTest {

    @Before
    public void noSheetLeftOpen() {
        // dismissOpen is static, so a sheet from an earlier test could still be open. Clearing it
        // keeps tapOnTop on this test's own sheets.
        HoldMenu.Sheet.dismissOpen();
    }

    @Test
    public void theGalleryOpensTheWidgetDrawerAndAWidgetPlacedInARoomShowsItsTile() {
        WidgetGalleryActivity gallery = Phone.open(WidgetGalleryActivity.class);
        Intent drawer = Phone.next(gallery);
        assertEquals(OneHomeActivity.class.getName(), drawer.getComponent().getClassName());
        assertEquals("widgets", drawer.getStringExtra(OneHomeActivity.EXTRA_OPEN));
        // The gallery finishes as it forwards, so Back does not return to it.
        assertTrue(gallery.isFinishing());

        OneHomeActivity home = Phone.open(OneHomeActivity.class, drawer);
        Phone.until(home, "Triolume widgets");
        Phone.tap(home, "Parts count");
        tapOnTop(home, "Not in a room");
        tapOnTop(home, "Finance");
        assertEquals("Parts count is in Finance.", ShadowToast.getTextOfLatestToast());

        home.onBackPressed();   // the drawer closes
        Phone.tap(home, "Finance");
        View tile = Phone.until(home, "Parts count.");
        assertTrue(tile instanceof Tile);
        // The placement is saved in Prefs under PREF_PLACED, with the widget's slug in the string.
        assertTrue(Prefs.of(home).getString(OneHomeActivity.PREF_PLACED, "").contains("parts-count"));
    }

    /** Taps the words in the sheet on top, not in the home beneath it. */
    private static void tapOnTop(OneHomeActivity home, String words) {
        // The last child of the content frame was added most recently, which here is the top
        // sheet.
        ViewGroup content = home.findViewById(android.R.id.content);
        View v = Phone.find(content.getChildAt(content.getChildCount() - 1), words);
        assertNotNull("not on top: " + words, v);
        while (!v.isClickable()) v = (View) v.getParent();
        // v is now the nearest clickable ancestor of the text. Idling afterwards lets the click's
        // posted work run before the next step.
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
