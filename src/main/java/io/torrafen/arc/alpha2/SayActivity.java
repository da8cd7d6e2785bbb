/*
 * Takes one line from the quick buttons, the typed field, the phone's speech recognizer or a
 * listening view, and either acts on it on the phone or sends it to the ARC. With EXTRA_LISTEN
 * set, only a SenseListen view is shown. Once words are heard, the activity restarts itself with
 * them in EXTRA_LINE and closes, and the new page sends them on its first create. send() is the
 * shared funnel: it trims the line, tries LauncherRules.local and local(), then calls Relay.say on
 * the BG thread. It posts the reply back to the UI thread and reloads the history through said().
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Say: give a line to the ARC, typed, spoken, or heard through SenseListen.
 */
public class SayActivity extends Activity implements Look.World {

    /**
     * The line to send as soon as the page is first created; null, empty or whitespace-only values
     * are ignored.
     */
    static final String EXTRA_LINE = "io.torrafen.arc.alpha2.SAY_LINE";
    /**
     * When true, onCreate shows only the listening view and builds none of the page.
     */
    static final String EXTRA_LISTEN = "io.torrafen.arc.alpha2.SAY_LISTEN";
    /**
     * Carries the work flag across the listen-then-restart hop; on the page it is ORed with the
     * chosen kit flag to pick the quick lines.
     */
    static final String EXTRA_WORK = "io.torrafen.arc.alpha2.SAY_WORK";

    /**
     * Request code that onActivityResult matches to pick out the recognizer's answer.
     */
    private static final int SPEECH = 3;
    /**
     * One thread shared by every instance, so history loads and sends run one at a time in queued
     * order and never on the UI thread.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    private Sea wait;
    private TextView answer;
    private LinearLayout lines;
    private EditText line;
    /**
     * Non-null only in listen mode; onResume and onPause test it to tell the two modes apart.
     */
    private SenseListen listen;

    @Override
    public int lookWorld() { return Look.homeOrWork(this); }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (getIntent().getBooleanExtra(EXTRA_LISTEN, false)) {
            // On hearing words, a fresh page is started with them and this listening instance
            // finishes, so the sending happens in the new page's onCreate.
            listen = new SenseListen(this, words -> {
                startActivity(new Intent(this, SayActivity.class)
                        .putExtra(EXTRA_LINE, words)
                        .putExtra(EXTRA_WORK, getIntent().getBooleanExtra(EXTRA_WORK, false)));
                finish();
            });
            setContentView(listen);
            return;
        }

        LauncherRules.Chosen chosen = Prefs.chosen(this);
        // Work lines are used when either the caller asked for them or the chosen kit is set.
        boolean work = getIntent().getBooleanExtra(EXTRA_WORK, false) || chosen.kit;
        Plain.Page page = new Plain.Page(this, "Say it", null);
        page.icon(R.drawable.o24_ic_message_square_text);
        page.scroll.setBackground(Plain.bg(Look.sheet(this), Look.edge(this),
                1f, 28f, this));

        List<View> quick = new ArrayList<>();
        for (String words : LauncherRules.sayLines(work, chosen.lang, chosen.on("dog"))) {
            TextView btn = Ui.act(this, words, false, v -> send(words));
            btn.setMinHeight(Plain.dp(this, 56));
            quick.add(btn);
        }
        page.add(Ui.acts(this, quick.toArray(new View[0])));

        line = Plain.field(this, "Or type a line",
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        line.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        // Handles both the keyboard's Send action and a hardware Enter key; returning true stops
        // the field from handling the event further.
        line.setOnEditorActionListener((v, id, k) -> {
            if (id == android.view.inputmethod.EditorInfo.IME_ACTION_SEND
                    || (k != null && k.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                send(line.getText().toString());
                return true;
            }
            return false;
        });
        page.add(line);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView mouth = Plain.button(this, "Say it out loud", 0, v -> speak());
        TextView say = Plain.button(this, "Say", 1,
                v -> send(line.getText().toString()));
        // Both buttons get zero width and weight 1, so they split the row evenly; only the left
        // one carries the 10dp right margin that makes the gap.
        LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(0,
                Plain.dp(this, 56), 1f);
        w.rightMargin = Plain.dp(this, 10);
        row.addView(mouth, w);
        row.addView(say, new LinearLayout.LayoutParams(0, Plain.dp(this, 56), 1f));
        page.add(row);

        wait = new Sea(this, 1, "Asking the ARC");
        page.add(wait);

        // The ARC's reply, announced politely to accessibility services.
        answer = Plain.text(this, "", Plain.tv(this) ? 24f : Look.styled(this) ? 18f : 21f,
                Look.ink(this), Plain.ui(this));
        answer.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.add(answer);
        // The sign-in hint is shown up front; send() repeats the same check before any network
        // call.
        if (!Prefs.signedIn(this)) {
            answer.setText("Sign this phone in first: hold the O \u2192 Keys.");
        }

        page.heading("Lines said");
        lines = new LinearLayout(this);
        lines.setOrientation(LinearLayout.VERTICAL);
        page.add(lines);

        page.add(Ui.handle(this, "Close", v -> finish()));

        android.widget.FrameLayout lay = new android.widget.FrameLayout(this);
        // A full-screen scrim behind the sheet; a tap outside the sheet lands on it and closes the
        // activity.
        View scrim = new View(this);
        scrim.setOnClickListener(v -> finish());
        lay.addView(scrim, new android.widget.FrameLayout.LayoutParams(-1, -1));
        // The sheet is 82% of the display height, e.g. a 2000 px tall screen gives a 1640 px sheet
        // pinned to the bottom.
        int h = (int) (getResources().getDisplayMetrics().heightPixels * 0.82f);
        lay.addView(page.scroll, new android.widget.FrameLayout.LayoutParams(-1, h,
                android.view.Gravity.BOTTOM));
        setContentView(lay);

        String incoming = getIntent().getStringExtra(EXTRA_LINE);
        // Only on a fresh create, so a rotation or restore with saved state does not send the same
        // line a second time.
        if (state == null && incoming != null && !incoming.trim().isEmpty()) {
            line.setText(incoming);
            send(incoming);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // History is reloaded each time the page comes back to the front; listen mode has no list
        // to fill.
        if (listen == null) said();
    }

    @Override
    protected void onPause() {
        // Passes the pause on to the listening view before the activity itself pauses.
        if (listen != null) listen.lost();
        super.onPause();
    }

    /** Shows up to twelve of the lines already said to the ARC. */
    private void said() {
        final Arc arc = Prefs.arc(this);
        // Without a signed-in ARC the list is left as it is.
        if (arc == null || arc.token == null) return;
        BG.execute(() -> {
            final java.util.List<Object> all;
            // A failed fetch returns early and leaves the current list untouched instead of
            // clearing it.
            try { all = arc.said().list("lines"); }
            catch (IOException e) { return; }
            runOnUiThread(() -> {
                lines.removeAllViews();
                if (all.isEmpty()) {
                    lines.addView(Look.styled(this)
                            ? io.torrafen.arc.alpha2.Look.empty(this,
                                    io.torrafen.arc.alpha2.R.drawable.o24_ill_record,
                                    "Nothing said yet.")
                            : Plain.text(this, "Nothing said yet.", 16f,
                                    -5326648, Plain.ui(this)));
                    return;
                }
                // Only the first twelve entries, in the order the ARC returned them, are shown;
                // e.g. 30 entries show entries 0 to 11.
                int shown = Math.min(12, all.size());
                for (Object o : all.subList(0, shown)) {
                    Map<String, Object> e = Arc.map(o);
                    String via = Arc.str(e, "via");
                    String their = Arc.str(e, "answer");
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                    lp.bottomMargin = Plain.dp(this, 8);
                    // The subtitle reads a null via as phone and upper-cases pc and tv; any other
                    // value appears as given. A non-empty answer follows a middle dot, e.g. via pc
                    // with answer Done gives "via the PC · Done".
                    lines.addView(Plain.row(this, viaIcon(via), mark(via),
                            Arc.str(e, "line"),
                            "via the " + (via == null ? "phone" : via.equals("pc") ? "PC" : via.equals("tv") ? "TV" : via)
                                    + (their == null || their.isEmpty() ? "" : " \u00b7 " + their),
                            null), lp);
                }
            });
        });
    }

    /** The icon for the device a line was said through. */
    static int viaIcon(String via) {
        // Any value other than watch, pc or tv, null included, falls back to the phone icon;
        // calling equals on the literal keeps null from throwing.
        if ("watch".equals(via)) return R.drawable.o24_ic_watch;
        if ("pc".equals(via)) return R.drawable.o24_ic_monitor;
        if ("tv".equals(via)) return R.drawable.o24_ic_tv;
        return R.drawable.o24_ic_smartphone;
    }

    /** The glyph for the device a line was said through. */
    static String mark(String via) {
        // Uses the same four cases and null handling as viaIcon, so the glyph and the icon always
        // pick the same device.
        if ("watch".equals(via)) return "\u25ef";
        if ("pc".equals(via)) return "\u25ad";
        if ("tv".equals(via)) return "\u25ac";
        return "\u25af";
    }

    // ──────────────────────────────────────────────────────── the ears

    /** Asks the phone's speech recognizer for one line. */
    private void speak() {
        // Asks for free-form speech and a single result, so only the first entry of the results
        // list is ever used.
        Intent rec = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT,
                        "Say it")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // Without an activity to handle the intent this throws; the message then replaces any
        // earlier reply.
        try { startActivityForResult(rec, SPEECH); }
        catch (android.content.ActivityNotFoundException absent) {
            answer.setText("This phone has no speech recognizer. Type it instead.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled recognizer, missing data or another request code does nothing.
        if (request == SPEECH && result == RESULT_OK && data != null) {
            ArrayList<String> heard = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            if (heard != null && !heard.isEmpty()) {
                line.setText(heard.get(0));
                send(heard.get(0));
            } else {
                answer.setText("I didn't hear it. Try again, or type it.");
            }
        }
    }

    // ───────────────────────────────────────────────────────── the send

    private void send(String words) {
        // Null and blank input both stop here with a hint, before any rule check or network work.
        String clean = words == null ? "" : words.trim();
        if (clean.isEmpty()) {
            answer.setText("Type a line first, or say it out loud.");
            return;
        }

        // Lines the phone can handle itself never reach the ARC.
        String rule = LauncherRules.local(clean, Prefs.chosen(this));
        // A rule string that local() does not know falls through and is sent to the ARC as an
        // ordinary line.
        if (rule != null && local(rule)) return;

        final Arc arc = Prefs.arc(this);
        if (arc == null || arc.token == null) {
            answer.setText("Sign this phone in first: hold the O \u2192 Keys.");
            return;
        }
        // The old reply is cleared and the waiting view shown before the job is queued; the posted
        // block ends it with wait.done.
        answer.setText("");
        wait.show();
        BG.execute(() -> {
            // This one-slot array lets Relay.say hand back the raw reply alongside the text it
            // returns.
            Arc.Reply[] keep = new Arc.Reply[1];
            String say = Relay.say(arc, clean, "phone", keep);
            // When the ARC opened a page, show that page here too.
            final Arc.Reply r = keep[0];
            // A page opens only for a successful reply whose did field is open and whose url
            // passes TvRules.pageUrl; anything else just shows the text.
            final boolean opened = r != null && r.ok() && "open".equals(r.str("did"))
                    && TvRules.pageUrl(r.str("url"));
            runOnUiThread(() -> {
                wait.done();
                answer.setText(say);
                // History is refreshed after every send, queued behind this job on the same BG
                // thread.
                said();
                if (opened) {
                    // The page's title is the reply without "Opening " and the final period.
                    startActivity(PageActivity.open(this,
                            r.str("url"), r.str("vessel"), r.str("thing"),
                            say.replaceFirst("^Opening ", "")
                                    .replaceFirst("\\.$", "")));
                    // The sheet closes once the page has been started, leaving the page in front.
                    finish();
                }
            });
        });
    }

    /** Acts on a line the phone handles itself; false when it isn't one. */
    private boolean local(String rule) {
        // The name follows the prefix, e.g. noton:Maps shows "Maps isn't on your pages…", and the
        // sheet stays open.
        if (rule.startsWith("noton:")) {
            answer.setText(rule.substring("noton:".length())
                    + " isn't on your pages. Add it from your library (hold the page \u2192 Your library).");
            return true;
        }
        // Each known rule acts and returns true; office and settings start something and close
        // here, while the room cases leave closing to room().
        switch (rule) {
            case "office":
                Apps.dial(this);
                finish();
                return true;
            case "ships":
                room("ships", null);
                return true;
            case "sky":
                room("sky", null);
                return true;
            case "sites":
                room(null, "w1");
                return true;
            case "aboard":
                room(null, "aboard");
                return true;
            case "settings":
                startActivity(new Intent(this, SettingsActivity.class));
                finish();
                return true;
            default:
                return false;
        }
    }

    /** Open a room, or the page it lives on when this app is the home screen. */
    private void room(String id, String shelf) {
        // A room id opens that room directly; otherwise the shelf decides which page to show.
        if (id != null) {
            startActivity(new Intent(this, RoomActivity.class)
                    .putExtra("io.torrafen.arc.alpha2.ROOM", id));
        } else if (Ways.isHome(this)) {
            startActivity(new Intent(this, LauncherActivity.class)
                    .putExtra("io.torrafen.arc.alpha2.PAGE", shelf)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } else {
            // Outside home mode, the w1 shelf opens the board when Plain.kitCcc holds; every other
            // case opens the bay, always with BAY set to 1.
            boolean board = "w1".equals(shelf) && Plain.kitCcc(this);
            startActivity(new Intent(this, board ? BoardActivity.class : BayActivity.class)
                    .putExtra("io.torrafen.arc.alpha2.BAY", 1));
        }
        // All three branches end by closing the sheet.
        finish();
    }

    @Override
    public boolean bars() { return false; }
}
