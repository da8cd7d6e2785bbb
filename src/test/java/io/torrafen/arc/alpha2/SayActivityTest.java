/*
 * Drives SayActivity, where a line is typed or heard and is then answered by the server from the
 * Phone.StandIn rule, handled on the phone, or turned into a page to open. type() sends a line
 * from the keyboard and idles the main looper so the send is handled; heard() hands a result to
 * the latest speech recognizer Robolectric created. The tests check a reply and the list of lines
 * said, listening with an empty result and then a real one, lines that open settings or My ARC or
 * refuse sites without reaching the server, and an open reply that starts PageActivity, whose
 * WebView loads the given URL.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SayActivityTest {
    @Rule
    public final Phone.StandIn arc = new Phone.StandIn();

    /** Opens Say it, types the words into its field and sends them from the keyboard. */
    private static SayActivity type(String words) {
        SayActivity say = Phone.open(SayActivity.class);
        EditText field = (EditText) Phone.until(say, "Or type a line");
        field.setText(words);
        // Calling onEditorAction with IME_ACTION_SEND plays the keyboard's send key, and idling
        // then runs the work the send posted to the main thread.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        ShadowLooper.idleMainLooper();
        return say;
    }

    @Test
    public void aTypedLineIsAnsweredAndShowsAmongTheLinesSaid() {
        SayActivity say = type("dim the hall");
        Phone.until(say, "The ARC heard: dim the hall.");
        // The same reply also shows among the lines said, prefixed with its source, the phone, and
        // a middle dot.
        Phone.until(say, "via the phone \u00b7 The ARC heard: dim the hall.");
    }

    /** What the phone's speech recognizer gives back as the result. */
    private static void heard(String words) {
        Bundle results = new Bundle();
        // RESULTS_RECOGNITION holds the candidate lines, and exactly one is given here, which may
        // be empty.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void byEarAnEmptyResultAsksAgainAndAHeardLineGoesToTheArc() {
        Application app = (Application) Phone.context();
        // The phone gets a microphone, the mic permission and a service that answers
        // RecognitionService's interface, so listening can start and heard() has a recognizer to
        // answer.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app).grantPermissions(SenseRules.P_MIC);
        ComponentName ears = new ComponentName("com.example.ears", "com.example.ears.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(ears);
        shadowOf(app.getPackageManager()).addIntentFilterForService(ears, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        SayActivity listen = Phone.open(SayActivity.class, new Intent(app, SayActivity.class)
                .putExtra(SayActivity.EXTRA_LISTEN, true));
        ShadowLooper.idleMainLooper();

        // An empty result asks to listen again instead of sending anything to the server.
        heard("");
        Phone.until(listen, "I didn't catch that.");
        Phone.tap(listen, "Listen again");
        heard("lights on");
        // The heard line goes out through the next started SayActivity intent, and opening that
        // intent shows the server's answer.
        Phone.until(Phone.open(SayActivity.class, Phone.next(listen)), "The ARC heard: lights on.");
    }

    @Test
    public void settingsSitesAndShipsStayOnThePhone() throws Exception {
        SayActivity say = type("Open settings");
        // "Open settings" starts SettingsActivity and finishes Say it.
        assertEquals(SettingsActivity.class.getName(), Phone.next(say).getComponent().getClassName());
        assertTrue(say.isFinishing());
        say = type("show my ARC");
        // "show my ARC" opens the ships room through the ROOM extra.
        assertEquals("ships", Phone.next(say).getStringExtra("io.torrafen.arc.alpha2.ROOM"));
        // Not the CCC kit, and CCC's work isn't chosen: the sites aren't on this phone's pages.
        Phone.until(type("Today's sites"), "CCC \u2014 work isn't on your pages.");
        // None of the three lines reached the server, so its list of lines said is still empty.
        assertTrue(Prefs.arc(Phone.context()).said().list("lines").isEmpty());
    }

    @Test
    public void anOpenReplyStartsThePageWhichLoadsIt() throws Exception {
        SayActivity say = type("open dogstar");
        // The open reply is handled off the main thread, so the loop idles the looper and sleeps
        // until a next intent has started or 15 s have passed.
        long end = System.currentTimeMillis() + 15000;
        Intent page;
        while ((page = Phone.next(say)) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The page URL is the server's https address followed by the vessel path, and the reply
        // text becomes the page title.
        String url = "https://127.0.0.1:" + arc.port() + "/vessel/dogstar";
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra(PageActivity.EXTRA_URL));
        assertEquals("The ARC heard: open dogstar", page.getStringExtra(PageActivity.EXTRA_TITLE));

        PageActivity shown = Phone.open(PageActivity.class, page);
        ShadowLooper.idleMainLooper();
        ViewGroup content = shown.findViewById(android.R.id.content);
        // PageActivity's content view holds a group whose first child is the WebView, so this path
        // depends on that layout.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
