package io.torrafen.arc.alpha2;

import static io.torrafen.arc.alpha2.DeviceInActivityTest.press;
import static io.torrafen.arc.alpha2.DeviceInActivityTest.started;
import static io.torrafen.arc.alpha2.DeviceInActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboardActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn(false);

    @Test
    public void anInviteAskedTheInviterSaysYesThenTheFirstPin() throws Exception {
        Arc.Reply owner = new Arc("127.0.0.1", arc.port(), null).ownerBind(arc.ownerCode(), "123456", "PC");
        Arc inviter = new Arc("127.0.0.1", arc.port(), owner.str("token"));
        String code = inviter.flareMint("family", "PC").str("code");

        DeviceInActivity in = Phone.open(DeviceInActivity.class, DeviceInActivityTest.mode(DeviceInActivity.CHOOSE));
        Phone.tap(in, "Permission to come aboard");
        AboardActivity aboard = Phone.open(AboardActivity.class, Phone.next(in));
        // The index picks a field by its position, so the name, the code and the password fill the
        // form's fields in order.
        type(Phone.root(aboard), 0, "Kim");
        type(Phone.root(aboard), 1, code);
        type(Phone.root(aboard), 2, "long enough");
        press(Phone.root(aboard), "Ask to come aboard");
        Phone.until(aboard, "You're in the empty chair");

        assertTrue(inviter.flareConfirm(code, true).ok());
        // idleFor moves Robolectric's clock ahead, so main-thread work posted with a delay in that
        // span runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));   // the next wait
        Phone.until(aboard, "Welcome aboard, Kim");
        // Index 0 again, now on the welcome screen, where the PIN field comes first.
        type(Phone.root(aboard), 0, "246802");
        press(Phone.root(aboard), "Open my ARC");
        Intent start = started(aboard);
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(Prefs.signedIn(Phone.context()));

        // The first PIN opens the new seat again.
        assertTrue(new Arc("127.0.0.1", arc.port(), null).unlock("246802", Prefs.deviceKey(Phone.context()), "x").ok());
    }
}
