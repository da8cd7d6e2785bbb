/*
 * Runs TvActivity against the ARC from the Phone.StandIn rule, while a second client signed in as
 * a phone queues items and verbs for the TV. The TV polls the server, so the helpers idle the main
 * looper and sleep until the expected words show or a queue entry reaches its state, failing after
 * 15 s. The first test follows a page, a toggle verb, footage and a playback error through both
 * the screen and the queue the phone reads back. The second signs out first and checks the message
 * about a forgotten key.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import java.util.concurrent.TimeUnit;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The TV build (R.bool.tv_build) is off in this phone build, so TvActivity is started with the
 *  intent StartActivity gives a signed-in TV. */
@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();
    /** Another Arc: a phone with its own seat, feeding the TV's queue. */
    private Arc phone;

    @Before
    public void signIn() throws Exception {
        // Links a second device: the TV's Arc starts a link and gets a code, a tokenless Arc takes
        // that code as "Phone" and gets a token, and phone is built with that token.
        String code = Prefs.arc(Phone.context()).linkStart().str("code");
        String token = new Arc("127.0.0.1", arc.port(), null).take(code, "Phone").str("token");
        phone = new Arc("127.0.0.1", arc.port(), token);
    }

    /** Waits for the words, letting the TV's poll (every 2 s) come round. */
    private static View seen(TvActivity tv, String words) {
        // Idles the main looper 250 ms at a time, with short real sleeps so replies from other
        // threads arrive, until the words show or 15 s pass. On timeout the assertion prints every
        // text on screen.
        long end = System.currentTimeMillis() + 15000;
        View v;
        while ((v = Phone.find(Phone.root(tv), words)) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // On interrupt it stops waiting, and the assertion below fails unless the words
                // were already found.
                break;
            }
        }
        assertNotNull("never shown: " + words + "\n" + String.join("\n", Phone.texts(Phone.root(tv))), v);
        return v;
    }

    /**
     * A depth-first search returning the first view of the given type that is itself VISIBLE. Only
     * the view's own visibility is checked, not its parents', and hidden groups are still
     * searched.
     */
    private static <T extends View> T shown(View v, Class<T> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T in = shown(((ViewGroup) v).getChildAt(i), type);
                if (in != null) return in;
            }
        }
        return null;
    }

    /** The queue entry with the title, once the TV has set its state. */
    private Map<String, Object> entry(String title, String state) throws Exception {
        // Re-reads the phone's copy of the queue until one entry matches both the title and the
        // state, throwing AssertionError after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            for (Object o : phone.tvQueue().list("queue")) {
                Map<String, Object> t = Arc.map(o);
                if (title.equals(Arc.str(t, "title")) && state.equals(Arc.str(t, "state"))) return t;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + state + " " + title);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void theQueueHandsOutAPageAVerbAndFootageAndTheTvReportsBack() throws Exception {
        TvActivity tv = Phone.open(TvActivity.class, new Intent(Phone.context(), TvActivity.class));
        // The seat id, which the TV's captions name as the sender.
        String seat = Arc.str(phone.me().map("seat"), "id");

        phone.tvPlay("the saga");
        seen(tv, "the saga · from " + seat + "'s ARC");
        WebView page = shown(Phone.root(tv), WebView.class);
        // A page item opens in a WebView. Its URL is built from the server port and the title with
        // spaces replaced by hyphens.
        assertEquals("https://127.0.0.1:" + arc.port() + "/vessel/the-saga", shadowOf(page).getLastLoadedUrl());

        phone.tvDo("toggle");
        seen(tv, "Paused · from " + seat + "'s phone");
        // The verb's own queue entry must reach done before the now-playing state is read.
        entry("toggle", "done");
        // Waits on its own for the queue's now state to read paused. After 15 s the assertions
        // below show what was there instead.
        long end = System.currentTimeMillis() + 15000;
        Map<String, Object> now;
        while (!"paused".equals(Arc.str(now = phone.tvQueue().map("now"), "state"))
                && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals("paused", Arc.str(now, "state"));
        assertEquals("the saga", Arc.str(now, "title"));

        phone.keepIsland("dogstar night", "Dogstar's night");
        phone.tvPlay("dogstar night");
        // Once the island is kept, playing it shows a VideoView instead of a page.
        seen(tv, "dogstar night · from " + seat + "'s ARC");
        // Starting something new marks the previous item done.
        entry("the saga", "done");
        VideoView video = shown(Phone.root(tv), VideoView.class);
        // Robolectric shadows only the one-argument setVideoURI; the two-argument one keeps its own field.
        assertEquals("https://127.0.0.1:" + arc.port() + "/carry/dogstar-night",
                String.valueOf((Object) ReflectionHelpers.getField(video, "mUri")));
        // The footage request carries the TV's own token as a Bearer Authorization header.
        assertEquals("Bearer " + Prefs.arc(Phone.context()).token,
                ReflectionHelpers.<Map<String, String>>getField(video, "mHeaders").get("Authorization"));

        // Fires the video's error listener with MEDIA_ERROR_IO as the extra. The TV must say the
        // reason on screen and report the same reason in a failed queue entry.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        seen(tv, "Couldn't play dogstar night: the file couldn't be read from the ARC.");
        assertEquals("the file couldn't be read from the ARC", entry("dogstar night", "failed").get("reason"));
    }

    @Test
    public void aKeyTheArcForgotIsSaidOnTheWall() throws Exception {
        // The TV's Arc signs out before the screen opens, so the server no longer accepts its key
        // when the TV polls.
        Prefs.arc(Phone.context()).signOut();
        TvActivity tv = Phone.open(TvActivity.class, new Intent(Phone.context(), TvActivity.class));
        seen(tv, "The ARC doesn't know this TV's key any more. Settings → Keys → Sign in again.");
    }
}
