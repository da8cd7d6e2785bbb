package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Your library, opened from the classic pages: page switches, offers, the TV. */
@RunWith(RobolectricTestRunner.class)
public class ChooserActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();

    @Before
    public void signIn() throws Exception {
        Prefs.setWay(Phone.context(), Prefs.HOME);
        // Turning one_home off keeps the classic launcher pages that this test taps through.
        Prefs.of(Phone.context()).edit().putBoolean("one_home", false).apply();
    }

    @Test
    public void switchesAreSavedAndSentOffersAnsweredAndAThingPlaysOnTheTv() throws Exception {
        Context c = Phone.context();
        LauncherActivity home = Phone.open(LauncherActivity.class,
                LauncherActivityTest.started(Phone.open(StartActivity.class), LauncherActivity.class));
        Phone.tap(home, "Here, a doorway");
        Phone.tap(home, "Your library");
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        // The launcher must ask for the library with request code 71. The same intent is used to
        // send the result back below.
        assertEquals(71, asked.requestCode);
        ChooserActivity library = Phone.open(ChooserActivity.class, asked.intent);

        Phone.tap(library, "Weather");
        assertTrue(Prefs.chosen(c).on("weather"));
        Arc.Reply pages = Prefs.arc(c).pages();
        // The ARC's pages may not show the switch at once, so they are fetched again until
        // chosen_yet is set or 15 seconds pass.
        for (long end = System.currentTimeMillis() + 15000; !Arc.yes(pages.m, "chosen_yet") && System.currentTimeMillis() < end; )
            pages = Prefs.arc(c).pages();
        assertEquals(true, Arc.map(pages.m.get("chosen")).get("weather"));

        Phone.tap(library, "Salt Lagoon");
        Phone.onCard(null, "Accept");
        Phone.noted("It's in your library.");
        Phone.tap(library, "Paddle at sunset");
        // The accepted offer is first in the library, with its code.
        assertEquals("salt-lagoon-zephyr-92", Prefs.library(c).get(0).code);
        Phone.onCard(null, "Play it on the TV");
        Phone.noted("Playing Paddle at sunset on the TV.");

        Phone.tap(library, "CCC crew board");
        Phone.onCard(null, "Later");
        Phone.noted("Left for later.");
        Phone.until(library, "CCC crew board");

        // receiveResult hands the result to the launcher's onActivityResult, matched to the
        // request by the intent started for it.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(home.chosen.on("weather"));
    }
}
