package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceInActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn(false);

    /* ---- the sign-in screens' hands (FirstRun, Aboard and Settings tests use them too) ---- */

    /** Types into the n-th shown text field. */
    static void type(View root, int n, String text) {
        // The index n counts only visible EditText views, in the depth-first order that fields
        // builds, so a hidden field doesn't shift the numbering; an n past the last field throws
        // IndexOutOfBoundsException rather than failing an assertion.
        fields(root, new ArrayList<>()).get(n).setText(text);
    }

    private static List<EditText> fields(View v, List<EditText> out) {
        // A view that isn't VISIBLE prunes its whole subtree, so fields inside a hidden container
        // are never counted.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof EditText) out.add((EditText) v);
        // Children are visited in child-index order, which makes this a pre-order walk: a parent's
        // fields come before those of any later sibling.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Clicks the clickable view whose text is exactly the words (a button, not a heading that says the same). */
    static void press(View v, String words) {
        View b = button(v, words);
        assertNotNull("no button: " + words, b);
        b.performClick();
        // Idling the main looper runs whatever the click posted, so the caller sees its direct
        // effect as soon as press returns.
        ShadowLooper.idleMainLooper();
    }

    private static View button(View v, String words) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Requiring isClickable skips a plain TextView with the same words, and the first match in
        // pre-order wins if two buttons share a label.
        if (v.isClickable() && v instanceof TextView && ((TextView) v).getText().toString().equals(words)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View in = button(((ViewGroup) v).getChildAt(i), words);
                if (in != null) return in;
            }
        }
        return null;
    }

    /** Waits (up to 15 s) for the screen to start another, running the main thread meanwhile. */
    static Intent started(Activity a) throws InterruptedException {
        // Polls every 20 ms until Phone.next yields an intent or 15000 ms pass, idling the looper
        // each round so results posted back from background work get to run.
        long end = System.currentTimeMillis() + 15000;
        Intent i;
        while ((i = Phone.next(a)) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // On timeout the failure message lists every text on the screen, which shows the message
        // the screen stopped on.
        assertNotNull("nothing started\n" + String.join("\n", Phone.texts(Phone.root(a))), i);
        return i;
    }

    static Intent mode(String mode) {
        return new Intent(Phone.context(), DeviceInActivity.class).putExtra(DeviceInActivity.EXTRA_MODE, mode);
    }

    @Test
    public void ownersCodeThenChangeThePinUnlockWithItAndShowACode() throws Exception {
        DeviceInActivity owner = Phone.open(DeviceInActivity.class, mode(DeviceInActivity.OWNER));
        // The owner code is lowercased and its dashes turned to spaces, so the test expects the
        // screen to accept a loosely typed code.
        type(Phone.root(owner), 0, arc.ownerCode().toLowerCase().replace("-", " "));
        // Fields 1 and 2 both get the same new PIN.
        type(Phone.root(owner), 1, "123456");
        type(Phone.root(owner), 2, "123456");
        press(Phone.root(owner), "Make this phone mine");
        assertEquals(StartActivity.class.getName(), started(owner).getComponent().getClassName());
        assertEquals("This phone is yours now. Your PIN is set.", ShadowToast.getTextOfLatestToast());
        assertTrue(Prefs.signedIn(Phone.context()));

        DeviceInActivity change = Phone.open(DeviceInActivity.class, mode(DeviceInActivity.CHANGE));
        type(Phone.root(change), 0, "123456");
        type(Phone.root(change), 1, "654321");
        type(Phone.root(change), 2, "654321");
        press(Phone.root(change), "Change my PIN");
        // The change screen opens no further screen for started to catch, so the test waits up to
        // 15 s for it to finish instead.
        long end = System.currentTimeMillis() + 15000;
        while (!change.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("PIN changed.", ShadowToast.getTextOfLatestToast());

        // Signed out, the device stays: the PIN opens it; the old PIN no longer does.
        Prefs.signOut(Phone.context());
        DeviceInActivity unlock = Phone.open(DeviceInActivity.class, DeviceInActivity.start(change));
        Phone.until(unlock, "Welcome back, Owner");
        type(Phone.root(unlock), 0, "123456");
        press(Phone.root(unlock), "Open my ARC");
        // A wrong PIN leaves the screen up with a message, so field 0 is typed again on the same
        // activity.
        Phone.until(unlock, "That PIN isn't right.");
        type(Phone.root(unlock), 0, "654321");
        press(Phone.root(unlock), "Open my ARC");
        assertEquals(StartActivity.class.getName(), started(unlock).getComponent().getClassName());
        assertTrue(Prefs.signedIn(Phone.context()));

        // The code shown here lets another device in, once.
        DeviceInActivity show = Phone.open(DeviceInActivity.class, mode(DeviceInActivity.SHOW));
        // The view found by its dash is read as the code on show.
        String code = ((TextView) Phone.until(show, "-")).getText().toString();
        Arc other = new Arc("127.0.0.1", arc.port(), null);
        assertTrue(other.take(code, "Tablet").ok());

        // A device the ARC doesn't know is forgotten: back to the chooser, which says so.
        Prefs.signOut(Phone.context());
        Prefs.keepDevice(Phone.context(), "gone", null);
        DeviceInActivity lost = Phone.open(DeviceInActivity.class, DeviceInActivity.start(unlock));
        type(Phone.root(lost), 0, "654321");
        press(Phone.root(lost), "Open my ARC");
        Phone.until(lost, "This phone was turned off for your seat");
        Phone.until(lost, "Permission to come aboard");
        // The unknown device was dropped from the phone's record.
        assertFalse(Prefs.hasDevice(Phone.context()));
    }
}
