/*
 * Follows a keeper from the Tools bay's board row into BoardActivity and through the ask card. The
 * card gets crew North, site Elm St and a typed text. The test then polls toasts until the
 * confirmation shows. Last, it reads the first ask back from the ARC table to check that text,
 * crew and site were all stored.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoardActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();

    @Test
    public void aKeeperPutsAnAskOnTheTableFromTheBoard() throws Exception {
        // Not the CCC kit here: a keeper reaches the board from the Tools bay's row.
        BayActivity tools = Phone.open(BayActivity.class, new Intent(Phone.context(), BayActivity.class)
                .putExtra("io.torrafen.arc.alpha2.BAY", 0));
        Phone.tap(tools, "CCC's board");
        Intent toBoard = Phone.next(tools);
        assertEquals(BoardActivity.class.getName(), toBoard.getComponent().getClassName());
        BoardActivity board = Phone.open(BoardActivity.class, toBoard);
        Phone.until(board, "North at Elm St");

        Phone.tap(board, "Put an ask on the table");
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The crew and the site are picked by clicking their labels on the card before the text is
        // typed.
        Phone.find(card, "North").performClick();
        Phone.find(card, "Elm St").performClick();
        ((EditText) Phone.find(card, "Need one more cleaner tonight")).setText("Two more hands at noon");
        Phone.find(card, "Put it on the table").performClick();

        // The confirmation does not come at once. The main looper is idled every 20 ms, for up to
        // 15 seconds, until the latest toast matches; the assert after the loop reports a timeout.
        long end = System.currentTimeMillis() + 15000;
        while (!"It's on the table with \u2666.".equals(ShadowToast.getTextOfLatestToast())
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("It's on the table with \u2666.", ShadowToast.getTextOfLatestToast());
        Map<String, Object> ask = Arc.map(Prefs.arc(Phone.context()).table().list("asks").get(0));
        assertEquals("Two more hands at noon", Arc.str(ask, "text"));
        assertEquals("North", Arc.str(ask, "crew"));
        assertEquals("Elm St", Arc.str(ask, "site"));
    }
}
