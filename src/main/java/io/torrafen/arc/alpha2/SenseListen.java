/*
 * Shows a listening screen that runs at most one platform speech recognizer at a time. The
 * constructor starts listen(), which asks for the mic through Senses.reach. On a grant it starts a
 * recognizer with partial results and at most one result. Ears shows partial text, hands a
 * non-blank final line on, or falls back to miss() with a "Listen again" button. hand() sets done,
 * so the Heard callback fires at most once, with either a line or null from "Type it".
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Say it by ear: the screen listens through the mic sense with the phone's own speech
 * recognizer, shows what it hears, and hands the line on. "Type it" hands on nothing.
 */
final class SenseListen extends LinearLayout {

    interface Heard {
        /** The line heard, or null to type it instead. */
        void heard(String words);
    }

    /**
     * The activity that owns the view, used for context, the mic request and the finishing check.
     */
    private final Activity a;
    private final Heard heard;
    private final TextView state, words;
    private final View again;
    private SpeechRecognizer ears;
    /**
     * Once set, listen and hand do nothing and lost only releases the recognizer.
     */
    private boolean done;

    SenseListen(Activity a, Heard heard) {
        super(a);
        this.a = a;
        this.heard = heard;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = Plain.dp(a, 28);
        setPadding(pad, pad, pad, pad);
        setBackgroundColor(Look.sheet(a));
        state = Plain.text(a, "Listening…", 26, Look.ink(a), Plain.display(a));
        state.setGravity(Gravity.CENTER);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(state);
        words = Plain.text(a, "", 18, Look.ink2(a), Plain.ui(a));
        words.setGravity(Gravity.CENTER);
        words.setPadding(0, Plain.dp(a, 12), 0, Plain.dp(a, 24));
        addView(words);
        // Hidden while listening; shown after a miss or a pause.
        again = Plain.button(a, "Listen again", 1, v -> listen());
        again.setVisibility(GONE);
        addView(again);
        addView(Plain.button(a, "Type it", 0, v -> hand(null)));
        // Listening starts as soon as the view is built.
        listen();
    }

    /** The screen went out of sight: the recognizer is let go, and a tap listens again. */
    void lost() {
        // Released even after done, so no recognizer outlives the screen.
        stop();
        if (done) return;
        state.setText("Paused");
        again.setVisibility(VISIBLE);
    }

    private void listen() {
        if (done) return;
        // The screen shows "Listening…" while the permission answer is awaited.
        again.setVisibility(GONE);
        state.setText("Listening…");
        words.setText("");
        Senses.reach(a, SenseRules.MIC, "The microphone hears the line you say to the ARC.", granted -> {
            // The answer can arrive after the permission screen, when a line may already be handed
            // on or the activity closing.
            if (done || a.isFinishing()) return;
            if (!granted) { miss("The microphone is off or not allowed. Type it instead."); return; }
            if (!SpeechRecognizer.isRecognitionAvailable(a)) { miss("This phone has no speech recognizer. Type it instead."); return; }
            // Any earlier recognizer is released first, so repeated taps never leave two running.
            stop();
            again.setVisibility(GONE);
            state.setText("Listening…");
            ears = SpeechRecognizer.createSpeechRecognizer(a);
            ears.setRecognitionListener(new Ears());
            ears.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1));
        });
    }

    private void miss(String why) {
        stop();
        state.setText(why);
        again.setVisibility(VISIBLE);
    }

    private void stop() {
        // Called freely: with no recognizer it returns, and nulling the field makes a second call
        // a no-op.
        if (ears == null) return;
        ears.cancel();
        ears.destroy();
        ears = null;
    }

    private void hand(String line) {
        // Guards against a result arriving after "Type it", or a second tap.
        if (done) return;
        done = true;
        stop();
        heard.heard(line);
    }

    private static String first(Bundle b) {
        // Null for a missing bundle, a missing list or an empty one; otherwise the top result.
        ArrayList<String> got = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return got == null || got.isEmpty() ? null : got.get(0);
    }

    private final class Ears implements RecognitionListener {
        @Override public void onPartialResults(Bundle b) {
            String w = first(b);
            if (w != null) words.setText(w);
        }
        @Override public void onResults(Bundle b) {
            String w = first(b);
            // A blank or missing final result counts as a miss, not a line.
            if (w == null || w.trim().isEmpty()) miss("I didn't catch that.");
            else hand(w);
        }
        @Override public void onError(int error) {
            // Only a permission error gets its own message; every other error reads as not caught.
            miss(error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                    ? "The microphone isn't allowed. Type it instead." : "I didn't catch that.");
        }
        @Override public void onReadyForSpeech(Bundle b) { state.setText("Listening…"); }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float db) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        /**
         * Shown until onResults or onError replaces it.
         */
        @Override public void onEndOfSpeech() { state.setText("Heard"); }
        @Override public void onEvent(int type, Bundle b) {}
    }
}
