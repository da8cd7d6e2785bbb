package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import arcstandin.ArcStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** What a person does with the phone in the tests: start screens, read them, tap, wait for the ARC. */
final class Phone {
    private Phone() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The ARC stand-in on a free port, trusted, and the phone pointed at it. Stop it after. */
    static ArcStandIn arc() throws Exception {
        ArcStandIn arc = ArcStandInTrust.start();
        Prefs.setWhere(context(), "127.0.0.1", arc.port());
        freshStream();
        return arc;
    }

    /** The wake stream is built once a process, on the first test's application: let it go. */
    private static void freshStream() throws Exception {
        Field f = PhoneDoor.class.getDeclaredField("stream");
        f.setAccessible(true);
        WakeStream old = (WakeStream) f.get(null);
        if (old != null) for (String who : new String[] {"front", "door", "clock"}) old.release(who);
        f.set(null, null);
    }

    /** The ARC stand-in for one test, with the phone pointed at it and, unless told not to, signed in
     *  with the owner code and PIN 123456. */
    static final class StandIn extends ExternalResource {
        private final boolean signIn;
        ArcStandIn arc;

        StandIn() {
            this(true);
        }

        StandIn(boolean signIn) {
            this.signIn = signIn;
        }

        @Override
        protected void before() throws Exception {
            arc = arc();
            if (signIn) signIn(arc.ownerCode(), "123456");
        }

        @Override
        protected void after() {
            arc.stop();
        }

        int port() {
            return arc.port();
        }

        String ownerCode() {
            return arc.ownerCode();
        }
    }

    /** Signs the phone in with the stand-in's owner code, doing with the reply all that
     *  DeviceInActivity.signedIn does (a private step of that screen): the device, the seat, /api/me. */
    static void signIn(String ownerCode, String pin) throws Exception {
        Context c = context();
        Arc.Reply bound = Prefs.arc(c).ownerBind(ownerCode, pin, "Robolectric");
        if (!bound.ok()) throw new IllegalStateException("The ARC said: " + bound.say());
        Map<String, Object> seat = bound.map("seat");
        Prefs.keepDevice(c, bound.device, Arc.str(seat, "label"));
        Prefs.signIn(c, bound.str("token"), seat);
        Arc.Reply me = Prefs.arc(c).me();
        if (me.ok()) Prefs.saveMe(c, me.m);
    }

    /** Another seat at the table: signed in through a link code from the phone's seat, as a plain Arc. */
    static Arc seat(StandIn arc, String label) throws Exception {
        Arc.Reply code = Prefs.arc(context()).linkStart();
        Arc.Reply took = new Arc("127.0.0.1", arc.port(), null).take(code.str("code"), label);
        return new Arc("127.0.0.1", arc.port(), took.str("token"));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(context(), type));
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The first shown view whose text or description contains the words. */
    static View find(View v, String words) {
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence said = v instanceof TextView ? ((TextView) v).getText() : null;
        if (said != null && said.toString().contains(words)) return v;
        CharSequence desc = v.getContentDescription();
        if (desc != null && desc.toString().contains(words)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View in = find(((ViewGroup) v).getChildAt(i), words);
                if (in != null) return in;
            }
        }
        return null;
    }

    /** Waits (up to 15 s) for the words to show, running the main thread meanwhile. */
    static View until(Activity a, String words) {
        long end = System.currentTimeMillis() + 15000;
        View v;
        while ((v = find(root(a), words)) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        ShadowLooper.idleMainLooper();
        assertNotNull("never shown: " + words + "\n" + String.join("\n", texts(root(a))), v);
        return v;
    }

    /** Taps the view that shows the words, or the nearest clickable view around it. */
    static void tap(Activity a, String words) {
        View v = until(a, words);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits (up to 15 s) for a note (a toast) that says exactly the words. */
    static void noted(String words) {
        long end = System.currentTimeMillis() + 15000;
        while (!ShadowToast.showedToast(words) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue("never noted: " + words + " (last: " + ShadowToast.getTextOfLatestToast() + ")",
                ShadowToast.showedToast(words));
    }

    /** Types into the field of the card (dialog) shown last, then taps its button with exactly the words. */
    static void onCard(String typed, String words) {
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (typed != null) field(card).setText(typed);
        tapExactly(card, words);
    }

    /** Taps the first shown clickable view whose text is exactly the words. */
    static void tapExactly(View v, String words) {
        View hit = exactly(v, words);
        assertNotNull("never shown: " + words + "\n" + String.join("\n", texts(v)), hit);
        hit.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View exactly(View v, String words) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && words.contentEquals(((TextView) v).getText()) && v.isClickable()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View in = exactly(((ViewGroup) v).getChildAt(i), words);
            if (in != null) return in;
        }
        return null;
    }

    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText in = field(((ViewGroup) v).getChildAt(i));
            if (in != null) return in;
        }
        return null;
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        texts(v, out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
