/*
 * Walks a new device through coming aboard with an invite code, on three screens that are each
 * rebuilt into one scrolling body: ask, wait and first PIN. ask() checks the name, code and
 * password, and send() posts them on the shared background worker. answer() then runs on the UI
 * thread and does one of three things: it ends the round with a line, moves to the wait screen and
 * keeps polling through poll(), or on a yes calls pin(). The int round ties these together,
 * because every screen change or end bumps it and any reply or poll carrying an older round is
 * dropped. Once a PIN is set, or its window has passed, open() fetches the profile and starts
 * StartActivity on a cleared task.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Permission to come aboard, with an invite code: ask (name, code, password), wait for the
 * inviter's yes, then set the first PIN. Every ask and wait goes to /app/aboard with the same
 * four fields; a reply's "state" is "yes" (with the seat's token) or "no", anything else waits.
 */
public class AboardActivity extends Activity {

    /** One background worker for the whole process. */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    /**
     * The column that every screen fills; top() empties it first, so each screen fully replaces
     * the last.
     */
    private LinearLayout body;
    /**
     * The current screen's status line, set by status(); clicks write here, so each screen must
     * call status() before a click can arrive.
     */
    private TextView status;
    /**
     * Kept from the last valid ask: a wait poll resends these same fields, and going back refills
     * name and code (never the password).
     */
    private String name, code, password;
    /** A new ask (or leaving the wait) starts a new round; replies and polls of an old one are dropped. */
    private int round;

    private String t(String k) { return Beta1Ui.t(this, k); }

    /**
     * The body sits in a ScrollView that takes the page's remaining height (weight 1), so a long
     * screen scrolls.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout root = Beta1Ui.page(this, 28, 24, 24);
        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        sc.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        ask();
    }

    /* ---- the look, as DeviceInActivity's ---------------------------------- */

    private void top(String h, String sub) {
        // Every screen starts here, so nothing from the previous screen survives.
        body.removeAllViews();
        LinearLayout mark = new LinearLayout(this);
        mark.setGravity(Gravity.CENTER_HORIZONTAL);
        mark.addView(new Beta1Ui.OMark(this), new LinearLayout.LayoutParams(Plain.dp(this, 84), Plain.dp(this, 84)));
        body.addView(mark);
        TextView head = Beta1Ui.text(this, h, 26, Beta1Ui.INK, true);
        head.setGravity(Gravity.CENTER);
        Plain.heading(head);
        body.addView(head, Beta1Ui.wide(this, 18));
        line(sub, 15, Beta1Ui.SUB, 6);
    }

    private TextView line(String m, float sp, int color, float topDp) {
        TextView v = Beta1Ui.text(this, m, sp, color, false);
        v.setGravity(Gravity.CENTER);
        v.setLineSpacing(0, 1.5f);
        body.addView(v, Beta1Ui.wide(this, topDp));
        return v;
    }

    private EditText field(String label, String hint, int input) {
        body.addView(Beta1Ui.label(this, label), Beta1Ui.wide(this, 14));
        EditText e = Beta1Ui.field(this, hint, input, 18, 0);
        e.setContentDescription(label);
        body.addView(e);
        return e;
    }

    private void button(String text, boolean active, View.OnClickListener go) {
        // The active button is taller (52 against 44) and set further from what is above it (18
        // against 10).
        body.addView(Beta1Ui.button(this, text, active, active ? 52 : 44, go), Beta1Ui.wide(this, active ? 18 : 10));
    }

    /** Replaced on each screen; screen readers hear it change. */
    private void status() {
        status = line("", 14, Beta1Ui.INK, 10);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    /* ---- 1. ask ----------------------------------------------------------- */

    private void ask() {
        // Bumping the round makes any reply or queued poll from an earlier wait stale, including
        // after back on the wait screen.
        round++;
        top(t("b1.aboardTitle"), t("b1.aboardLine"));
        EditText n = field(t("b1.callYou"), t("b1.firstName"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        line(t("b1.keyLine"), 12, Beta1Ui.FAINT, 6);
        EditText c = field(t("b1.yourCode"), "ABC-123", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Caps the code at 9 characters and upper-cases it as it is typed.
        c.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9), new InputFilter.AllCaps()});
        EditText p = field(t("b1.makePw"), "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Back from the wait keeps what was typed.
        if (name != null) { n.setText(name); c.setText(code); }
        button(t("b1.askAboard"), true, v -> {
            // A null from Link.norm counts as an unusable code. Checks run name, code, then a
            // password of at least 8 characters, and the first failure shows its line and focuses
            // that field.
            String nm = n.getText().toString().trim(), cd = Link.norm(c.getText().toString()), pw = p.getText().toString();
            if (nm.isEmpty()) { status.setText(t("b1.needName")); n.requestFocus(); return; }
            if (cd == null) { status.setText(t("b1.needCode")); c.requestFocus(); return; }
            if (pw.length() < 8) { status.setText(t("b1.needPw")); p.requestFocus(); return; }
            // Stored before sending, because the worker reads these fields, not the locals.
            name = nm; code = cd; password = pw;
            status.setText(t("b1.asking"));
            send("ask", round);
        });
        status();
        line(t("b1.noCamera"), 12, Beta1Ui.FAINT, 8);
        button(t("b1.back"), false, v -> { startActivity(DeviceInActivity.start(this)); finish(); });
    }

    private void send(String action, int at) {
        // The client comes from the stored host and port and is built on the UI thread; only the
        // aboard call runs on BG.
        Arc c = new Arc(Prefs.host(this), Prefs.port(this), null);
        String device = PhoneDoor.name(this) + " (Northwind)";
        BG.execute(() -> {
            Arc.Reply r = null;
            String err = null;
            try { r = c.aboard(action, name, code, password, device); }
            catch (IOException e) { err = e.getMessage(); }
            Arc.Reply got = r;
            String problem = err;
            // polling is true only for a "wait" send, and it decides whether a failed call retries
            // or simply shows the error.
            runOnUiThread(() -> answer(got, problem, "wait".equals(action), at));
        });
    }

    /** What one reply means: an end with its line, the seat, or (still) waiting. */
    private void answer(Arc.Reply r, String err, boolean polling, int at) {
        // Drops stale answers. For example, a poll sent in round 3 that returns after back has
        // moved to round 4 is ignored.
        if (at != round || isFinishing()) return;
        if (r == null) {
            // Unreachable while waiting is not an end: the wait goes on.
            if (polling) { status.setText(t("b1.offline")); poll(); } else status.setText(err);
            return;
        }
        String state = r.str("state");
        boolean yes = "yes".equals(state);
        // Ends are tested in order. A 429 gives the too-many line, and any other non-ok reply
        // gives the server's say() or a fallback. A "no" state gives not-now, and a "yes" without
        // a token is not a seat. Anything else leaves end null.
        String end = r.code == 429 ? t("b1.tooMany")
                : !r.ok() ? (r.say() != null ? r.say() : t("b1.noOpen"))
                : "no".equals(state) ? t("b1.saidNotNow")
                : yes && r.str("token") == null ? t("b1.notASeat") : null;
        // Bumping the round on an end stops the poll chain, since poll() and answer() both compare
        // against it.
        if (end != null) { round++; status.setText(end); return; }
        if (yes) { pin(r); return; }
        // The first open reply to an ask switches to the wait screen; replies to polls keep it.
        // Either way the next poll is queued.
        if (!polling) waitFor();
        poll();
    }

    /* ---- 2. wait ---------------------------------------------------------- */

    private void waitFor() {
        top(t("b1.inChair"), t("b1.waitLine"));
        body.addView(Beta1Ui.label(this, t("b1.whileWait")), Beta1Ui.wide(this, 22));
        line(t("b1.whileWaitLine"), 13, Beta1Ui.SUB, 0);
        status();
        // ask() bumps the round, which abandons this wait, and refills name and code.
        button(t("b1.back"), false, v -> ask());
    }

    private void poll() {
        int at = round;
        // Captures the round now and checks it again when the delay of 4000 runs out, so a poll
        // queued before back or an end never sends.
        Plain.later(() -> { if (at == round && !isFinishing()) send("wait", at); }, 4000);
    }

    /* ---- 3. the first PIN --------------------------------------------------- */

    /** The yes: the seat is kept at once (as DeviceInActivity keeps one), then the first PIN. */
    private void pin(Arc.Reply r) {
        // A yes ends the round at once, so a poll still in flight cannot redraw this screen.
        round++;
        // The seat is kept and signed in before the PIN is asked, so leaving here still leaves the
        // device signed in.
        Prefs.keepDevice(this, r.device, Arc.str(r.map("seat"), "label"));
        Prefs.signIn(this, r.str("token"), r.map("seat"));
        top(String.format(t("b1.welcome"), name == null ? t("b1.friend") : name), t("b1.pinLine"));
        EditText pin = field(t("b1.yourPin"), "\u2022\u2022\u2022\u2022\u2022\u2022",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setGravity(Gravity.CENTER);
        // Allows at most 12 digits; DeviceInActivity.pinShape decides which PINs are accepted.
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        button(t("b1.openArc"), true, v -> {
            String p = pin.getText().toString().trim();
            if (!DeviceInActivity.pinShape(p)) { status.setText(t("b1.needPin")); pin.requestFocus(); return; }
            status.setText(t("b1.saving"));
            Arc arc = Prefs.arc(this);
            String device = Prefs.deviceKey(this);
            BG.execute(() -> {
                Arc.Reply s = null;
                String err = null;
                try { s = arc.pinSet(p, device); } catch (IOException e) { err = e.getMessage(); }
                Arc.Reply set = s;
                String problem = err;
                runOnUiThread(() -> {
                    // An IOException shows its message, and ok keeps the device the reply names,
                    // then opens. A 429 or 400 stays here for another try, and any other status
                    // notes the late window and opens anyway.
                    if (set == null) status.setText(problem);
                    else if (set.ok()) { Prefs.keepDevice(this, set.device, null); open(); }
                    else if (set.code == 429) status.setText(t("b1.tooMany"));
                    else if (set.code == 400) status.setText(set.say() != null ? set.say() : t("b1.needPin"));
                    // Past the first PIN's window: signed in all the same.
                    else { Plain.note(this, t("b1.pinLate")); open(); }
                });
            });
        });
        status();
        line(t("b1.pinRule"), 12, Beta1Ui.FAINT, 8);
    }

    /** Signed in as DeviceInActivity signs in: the profile, then StartActivity on a clear task. */
    private void open() {
        // A failed or refused profile fetch is ignored; StartActivity starts either way, on a
        // cleared task, so back cannot return here.
        Arc arc = Prefs.arc(this);
        BG.execute(() -> {
            try { Arc.Reply me = arc.me(); if (me.ok()) Prefs.saveMe(this, me.m); }
            catch (IOException ignored) { }
            runOnUiThread(() -> {
                startActivity(new Intent(this, StartActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            });
        });
    }
}
