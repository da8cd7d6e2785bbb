package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BayActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();

    /**
     * setup takes the activity through create, start and resume until it is visible, so its first
     * rows can be read at once.
     */
    private static ActivityController<BayActivity> bay(int n) {
        return Robolectric.buildActivity(BayActivity.class,
                new Intent(Phone.context(), BayActivity.class).putExtra(BayActivity.EXTRA_BAY, n)).setup();
    }

    /** Taps the card's button that says just the words. */
    private static void card(String words) {
        // performClick returns true only when a click listener ran, so the assert also shows the
        // button did something.
        assertTrue(button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), words).performClick());
        ShadowLooper.idleMainLooper();
    }

    private static View button(View v, String words) {
        // A match needs all three at once: clickable, a TextView, and text exactly equal to the
        // words. A longer label that contains them does not match.
        if (v.isClickable() && v instanceof TextView && words.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View in = button(((ViewGroup) v).getChildAt(i), words);
            if (in != null) return in;
        }
        return null;
    }

    @Test
    public void theToolsAboardShipsAndHereBaysDoTheirWork() throws Exception {
        BayActivity tools = bay(0).get();
        Phone.until(tools, "Apps on this phone");
        Phone.until(tools, "Settings");
        Phone.tap(tools, "Say it");
        assertEquals(SayActivity.class.getName(), Phone.next(tools).getComponent().getClassName());

        // Aboard: another seat's ask, and a flare of ours that Ben took.
        Arc me = Prefs.arc(Phone.context()), other = Phone.seat(arc, "Ana");
        other.ask("A ladder", null, null);
        Arc.Reply flare = me.flareMint("guest", "Robolectric");
        // An Arc with no token spends the guest flare as Ben, which makes the "Ben took your
        // flare" row tapped later.
        new Arc("127.0.0.1", arc.port(), null).aboard("ask", "Ben", flare.str("code"), "pw", "Ben's phone");
        BayActivity aboard = bay(1).get();
        Phone.tap(aboard, "Put an ask on the table");
        ((EditText) Phone.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "What is missing?"))
                .setText("A drill");
        card("Put it on the table");
        Phone.noted("It's on the table with your suit.");
        Phone.until(aboard, "Your ask. The chair is empty.");
        Phone.tap(aboard, "Tap to sit in it");
        Phone.noted("You're in the chair.");
        String drill = null;
        // The drill's id is found by its text among the asks as Ana's seat sees them. If none
        // matches, drill stays null.
        for (Object o : other.table().list("asks")) {
            if ("A drill".equals(Arc.str(Arc.map(o), "text"))) drill = Arc.str(Arc.map(o), "id");
        }
        other.sit(drill);                                  // sitting is Ana's yes; the wake repaints the bay
        Phone.tap(aboard, Arc.str(other.me().map("seat"), "suit") + " sat in the chair. Tap to say yes");
        Phone.noted("Both said yes.");
        Phone.until(aboard, "Both said yes: Owner and Ana");
        Phone.tap(aboard, "Ben took your flare");
        card("Yes");
        Phone.noted("Yes: they have a key.");

        // An island and a sky are kept before the ships bay is built, so its rows can list them.
        me.keepIsland("dogstar night", "Dogstar's night");
        me.keepSky("Des Moines", "2025-01-02", "21:00", "Night");
        BayActivity ships = bay(2).get();
        Phone.until(ships, "An island you kept");
        Phone.until(ships, "Porch at dusk");                // what the ARC held already: an upload, a credit
        Phone.until(ships, "Credit: Ana");
        Phone.until(ships, "Reality · Claimed · in Owner");
        // My ARC lists the one island kept, not the community island beside it.
        assertEquals(1, java.util.Collections.frequency(Phone.texts(Phone.root(ships)), "An island you kept"));
        Phone.until(ships, "The sky over Des Moines");
        Phone.tap(ships, "tap to play it on the TV");
        Phone.noted("Playing Harbor lights on the TV.");

        // The controller is kept so the bay can be paused and resumed at the end.
        ActivityController<BayActivity> c = bay(3);
        BayActivity here = c.get();
        Phone.until(here, "Shut: not on Wi-Fi");
        Phone.tap(here, "The PC (ALPHA 2)");
        Phone.noted("The ARC answered at 127.0.0.1. Owner is signed in here.");
        Phone.until(here, "Harbor lights: waiting for the TV");
        Phone.tap(here, "The TV: Pause / Play");
        Phone.noted("The TV will toggle.");
        // After pause and resume, the TV row must show the toggle as waiting for the TV.
        c.pause().resume();
        Phone.until(here, "toggle: waiting for the TV");
    }
}
