package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The classic pages, as the home way opens them, and their two doorways against the ARC. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();

    @Before
    public void signIn() throws Exception {
        // With the way set to HOME and one_home false, the first test expects StartActivity to
        // start LauncherActivity.
        Prefs.setWay(Phone.context(), Prefs.HOME);
        Prefs.of(Phone.context()).edit().putBoolean("one_home", false).apply();
    }

    /** The next started intent for that screen, past any others started before it. */
    static Intent started(Activity a, Class<?> screen) {
        // Drains Phone.next, skipping intents with no component or another class, and throws once
        // the queue runs out.
        for (Intent i = Phone.next(a); i != null; i = Phone.next(a)) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("never started: " + screen.getSimpleName());
    }

    @Test
    public void hereShowsTheSkyPanesTheTvAndTheDoor() {
        LauncherActivity home = Phone.open(LauncherActivity.class, started(Phone.open(StartActivity.class), LauncherActivity.class));
        Phone.tap(home, "Here, a doorway");
        assertEquals("here", home.currentId());
        // The Here page's lines are awaited in turn after the tap.
        Phone.until(home, "Over Des Moines at");
        Phone.until(home, "The TV · on its glass (Home)");
        Phone.until(home, "○ Shut: not on Wi-Fi");

        Phone.tap(home, "Away");
        // The tap on Away must first note the change, then show its line, and store "away" as the
        // pane.
        Phone.noted("The glass: Away");
        Phone.until(home, "Away: the city. The Skyview comes forward.");
        assertEquals("away", Prefs.pane(home));
        Phone.tap(home, "Pause / Play");
        Phone.noted("The TV will toggle.");

        // The library answers a home that Android made again, before that home resumes.
        Phone.tap(home, "Your library");
        Intent library = started(home, ChooserActivity.class);
        // The chooser's result goes to a home that is only created and started, as when Android
        // recreates it while the chooser is up; resuming must still show the sky.
        ActivityController<LauncherActivity> again =
                Robolectric.buildActivity(LauncherActivity.class, home.getIntent()).create().start();
        shadowOf(again.get()).receiveResult(library, Activity.RESULT_OK, null);
        Phone.until(again.resume().get(), "Over Des Moines at");
    }

    @Test
    public void aboardPutsAnAskConfirmsATakenFlareAndSignsInAnotherDevice() throws Exception {
        Context c = Phone.context();
        // This seat mints a family flare, and a tokenless client asks aboard with its code as Kim.
        String code = Prefs.arc(c).flareMint("family", "Robolectric").str("code");
        new Arc("127.0.0.1", arc.port(), null).aboard("ask", "Kim", code, "pw", "Kim's phone");
        LauncherActivity home = Phone.open(LauncherActivity.class,
                new Intent(c, LauncherActivity.class).putExtra(LauncherActivity.EXTRA_PAGE, "aboard"));
        assertEquals("aboard", home.currentId());

        Phone.tap(home, "Put an ask on the table");
        // The ask's text goes on the card and is put on the table with the card's button.
        Phone.onCard("A ladder", "Put it on the table");
        Phone.noted("It's on the table with your suit.");
        Phone.until(home, "Your ask. The chair is empty.");

        Phone.until(home, "✦ Kim took your flare");
        // tapExactly matches "Yes" as the whole text, not a line that merely contains it.
        Phone.tapExactly(Phone.root(home), "Yes");
        Phone.noted("Yes: they have a key.");
        Phone.until(home, "No flares waiting.");

        Phone.until(home, "127.0.0.1 · the ALPHA 2 server");
        Phone.tap(home, "Sign in another device");
        // Signing in another device opens RoomActivity with "another" in the ROOM extra.
        assertEquals("another", started(home, RoomActivity.class).getStringExtra("io.torrafen.arc.alpha2.ROOM"));
    }
}
