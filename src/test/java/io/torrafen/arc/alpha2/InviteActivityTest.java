package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();

    /** The state the ARC keeps for one of this seat's flares. */
    private static String state(String code) throws Exception {
        // Lists this seat's flares through Prefs.arc and returns the state of the one whose code
        // matches, or null when none does.
        for (Object o : Prefs.arc(Phone.context()).flares().list("flares")) {
            if (code.equals(Arc.str(Arc.map(o), "code"))) return Arc.str(Arc.map(o), "state");
        }
        return null;
    }

    /** The code the screen shows, once the ARC minted it. */
    private static String shownCode(InviteActivity invite, String not) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        String code;
        // Polls the screen's prefs until a code is stored that differs from not; passing null
        // accepts the first code stored.
        while (((code = Prefs.of(invite).getString(InviteActivity.PREF_CODE, null)) == null || code.equals(not))
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The stored code must then also show on screen.
        Phone.until(invite, code);
        return code;
    }

    @Test
    public void aCodeANewOneAYesForTheChairAndTheBranch() throws Exception {
        Context c = Phone.context();
        ActivityController<InviteActivity> screen = Robolectric.buildActivity(InviteActivity.class,
                new Intent(c, InviteActivity.class)).setup();
        InviteActivity invite = screen.get();
        String first = shownCode(invite, null);
        assertEquals("lit", state(first));

        Phone.tap(invite, "New code");
        String code = shownCode(invite, first);
        assertNotEquals(first, code);
        // Asking for a new code puts the old flare out.
        assertEquals("out", state(first));
        assertEquals("lit", state(code));

        // Someone else's phone takes the code; the ARC wakes this one and the chair shows.
        Arc other = new Arc("127.0.0.1", arc.port(), null);
        // A client with no token asks aboard with the code; the flare then waits for this seat's
        // answer.
        assertEquals("waiting", other.aboard("ask", "Mara", code, "pw-mara", "Mara's phone").str("state"));
        Phone.until(invite, "SOMEONE IS IN YOUR EMPTY CHAIR");
        Phone.until(invite, "used your code " + code);
        Phone.tap(invite, "Yes");
        long end = System.currentTimeMillis() + 15000;
        while (!"confirmed".equals(state(code)) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals("confirmed", state(code));

        // She comes aboard; back on the screen, she is in the branch.
        Map<String, Object> seat = other.aboard("join", "Mara", code, "pw-mara", "Mara's phone").map("seat");
        assertEquals("Mara", Arc.str(seat, "label"));
        // Pause and resume put the screen through its resume again after she joined.
        screen.pause().resume();
        Phone.until(invite, "1 aboard through you");
        Phone.until(invite, "Mara");
    }
}
