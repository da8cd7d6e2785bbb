/*
 * Drives RoomActivity under Robolectric against the server on arc.port() that the Phone.StandIn
 * rule provides, and opens each room through the ROOM extra. The tests cover the kept things and
 * the age gate in the ships room, keeping an island after a failed try, keeping the sky, the
 * one-time code for another device, and a watch toggle that reaches the server's pages. State
 * passes through Prefs: the server's address, the phone's Arc and the chosen pages are set there
 * before a room is opened or a button is tapped.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();

    /** The room the Launcher's room(name) opens. */
    private static RoomActivity room(String name) {
        return Phone.open(RoomActivity.class, new Intent(Phone.context(), RoomActivity.class)
                .putExtra("io.torrafen.arc.alpha2.ROOM", name));
    }

    @Test
    public void myArcShowsKeptThingsAndTheStoreAnswersUnpaidPastTheAgeGate() throws Exception {
        // Keeps an island through the phone's Arc before the room opens, so My ARC has a kept
        // thing to list beside the store items.
        Prefs.arc(Phone.context()).keepIsland("dogstar night", "Dogstar's night");
        RoomActivity ships = room("ships");
        Phone.until(ships, "an island you kept");
        Phone.until(ships, "Dogstar's night");
        Phone.until(ships, "Night sky print");
        Phone.until(ships, "$12.00");

        // Buy does not buy at once; it opens a dialog, and the latest dialog shown is that age
        // gate.
        Phone.tap(ships, "Buy");
        Dialog gate = ShadowDialog.getLatestDialog();
        View card = gate.getWindow().getDecorView();
        assertNotNull(Phone.find(card, "Buying is for adults"));
        assertNotNull(Phone.find(card, "Night sky print · $12.00."));
        // Confirming the age sends the purchase on, the server's refusal is shown as a note, and
        // the gate must be closed afterward.
        Phone.find(card, "I'm 18 or older · Buy").performClick();
        Phone.noted("Not bought: this ARC stand-in takes no payments.");
        assertFalse(gate.isShowing());
    }

    @Test
    public void anIslandTheArcNeverKeptCanBeKeptAgain() throws Exception {
        RoomActivity dog = room("dog");
        int shut;
        // Binding port 0 picks a free local port, and closing the socket at once leaves that port
        // most likely with nothing listening, so the first Keep fails to connect.
        try (ServerSocket s = new ServerSocket(0)) { shut = s.getLocalPort(); }
        Prefs.setWhere(Phone.context(), "127.0.0.1", shut);
        Phone.tap(dog, "Keep");
        // The failure note names the exact host and port that Prefs points at.
        Phone.noted("The ARC isn't answering at 127.0.0.1:" + shut
                + ". Is ALPHA 2 running on the PC, and is this on the same Wi-Fi?");
        // Pointing Prefs back at the live server lets a second tap of Keep succeed for the same
        // island, after which Share appears.
        Prefs.setWhere(Phone.context(), "127.0.0.1", arc.port());
        Phone.tap(dog, "Keep");
        Phone.noted("Kept in My ARC · Dogstar's night");
        Phone.until(dog, "Share");
    }

    @Test
    public void theSkyKeptShowsInMyArc() {
        RoomActivity sky = room("sky");
        Phone.until(sky, "over Des Moines");
        Phone.tap(sky, "Keep this sky");
        Phone.noted("Kept in My ARC · the sky tonight");
        // A newly opened ships room lists the sky kept from the sky room, so a kept thing shows
        // outside the room that kept it.
        Phone.until(room("ships"), "The sky over Des Moines");
    }

    @Test
    public void anotherDeviceGetsAOneTimeCode() throws Exception {
        RoomActivity another = room("another");
        // The code view is found by its dash, and its text is redeemed through a signed-out Arc's
        // take(), which shows the server issued that code.
        TextView code = (TextView) Phone.until(another, "-");
        assertTrue(new Arc("127.0.0.1", arc.port(), null).take(code.getText().toString(), "Watch").ok());
    }

    @Test
    public void aWatchToggleGoesToThePages() throws Exception {
        // Turns CCC's pages on in Prefs first, so the watch room shows the CCC line before the
        // toggle is tapped.
        LauncherRules.Chosen ch = Prefs.chosen(Phone.context());
        ch.on.put("ccc", true);
        Prefs.setChosen(Phone.context(), ch);
        RoomActivity watch = room("watch");
        Phone.until(watch, "Work · CCC");

        Phone.tap(watch, "Also on my watch: CCC — work");
        // The line leaves the screen right after the tap, while the server's record is updated
        // later.
        assertNull(Phone.find(Phone.root(watch), "Work · CCC"));
        Arc arc = Prefs.arc(Phone.context());
        // Polls the server's watch pages every 20 ms for up to 15 s until ccc reads false; the
        // final assert then reports the last value seen.
        long end = System.currentTimeMillis() + 15000;
        Map<String, Object> sent;
        while (!Boolean.FALSE.equals((sent = Arc.map(arc.pages().map("watch"))).get("ccc"))
                && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(false, sent.get("ccc"));
    }
}
