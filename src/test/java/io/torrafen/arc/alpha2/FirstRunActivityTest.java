package io.torrafen.arc.alpha2;

import static io.torrafen.arc.alpha2.DeviceInActivityTest.press;
import static io.torrafen.arc.alpha2.DeviceInActivityTest.started;
import static io.torrafen.arc.alpha2.DeviceInActivityTest.type;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import arcstandin.ArcStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstRunActivityTest {
    private ArcStandIn arc;

    @Before
    public void arc() throws Exception {
        arc = ArcStandInTrust.start();   // the phone doesn't know where it is yet
    }

    @After
    public void stop() {
        arc.stop();
    }

    @Test
    public void theArcsAddressThenACodeFromASeatThatsInThenOnward() throws Exception {
        FirstRunActivity first = Phone.open(FirstRunActivity.class);
        Phone.until(first, "Where is the ARC?");
        // Neither an address nor a code, so the screen answers with a toast and stays on the
        // address step.
        type(Phone.root(first), 0, "my arc!");
        press(Phone.root(first), "Go on");
        assertEquals("That isn't an address or a code.", ShadowToast.getTextOfLatestToast());

        type(Phone.root(first), 0, "127.0.0.1:" + arc.port());
        press(Phone.root(first), "Go on");
        Phone.until(first, "The ARC at 127.0.0.1:" + arc.port());

        // Another seat, already in, asks the ARC for a code.
        Arc.Reply owner = new Arc("127.0.0.1", arc.port(), null).ownerBind(arc.ownerCode(), "123456", "PC");
        String code = new Arc("127.0.0.1", arc.port(), owner.str("token")).linkStart().str("code");
        type(Phone.root(first), 0, code);
        press(Phone.root(first), "Sign in with the code");
        Intent start = started(first);
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());

        // Signed in, a phone whose way isn't chosen yet comes back to the first run's ways step.
        Intent next = started(Phone.open(StartActivity.class, start));
        assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes a missing step extra fail the check instead of passing.
        assertEquals(3, next.getIntExtra(FirstRunActivity.EXTRA_STEP, 0));
    }
}
