/*
 * Shows the user's invite code with buttons to send it or replace it, a card for answering a taken
 * code, and the list of people who joined through this seat. build() creates the views once from
 * onCreate. onResume, repaint and the reloads after newCode and answer all call load, which shows
 * the stored code at once, then lists flares, mints if needed and fetches the tree on a single
 * worker thread. Results return to the UI thread, which stores the code in prefs and rebuilds the
 * chair card and branch rows. The fields code and shared are read and written only on the UI
 * thread.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Invite screen: the current invite code, a pending seat handoff when a code has been taken,
// and the branch of people who came aboard through this seat.
public class InviteActivity extends Activity implements Wakes.Shown {

    // the last minted code and its expiry, shown at once while the server is asked again
    static final String PREF_CODE = "b1_invite_code";
    /**
     * Epoch milliseconds. load reads it with a default of 0, so a missing expiry counts as already
     * passed and a new mint is tried.
     */
    static final String PREF_EXPIRES = "b1_invite_expires";

    // the share link; the code is appended to it
    static final String GET = "https://get.invites.example/?code=";

    // a single thread, so flare and tree calls run one after another in order
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Stays null when onCreate sends a signed-out user away; onResume checks it to skip all
     * loading.
     */
    private LinearLayout body;
    private TextView codeView;
    /**
     * Holds the taken-code card; chair() clears and refills it on every load.
     */
    private LinearLayout chair;
    /**
     * Shows the share hint, the sent message or the last error, whichever load or share set last.
     */
    private TextView note;
    private LinearLayout branch;
    /**
     * Shows the branch size through the b1.aboardThrough format.
     */
    private TextView count;

    /**
     * Changed only through showCode and newCode; share refuses to send while it is null.
     */
    private String code;        // the shown code, null until one is known
    /**
     * Only picks which note text load shows; reset when newCode runs or load gets a different
     * code.
     */
    private boolean shared;     // set once the current code has been sent

    /**
     * Looks up the screen text for a key through Beta1Ui.
     */
    private String t(String key) {
        return Beta1Ui.t(this, key);
    }

    // dp to pixels
    private int dp(float v) {
        return Plain.dp(this, v);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A signed-out user gets a note and the settings screen, and this activity finishes
        // without build, so body stays null.
        if (!Prefs.signedIn(this)) {
            Plain.note(this, t("b1.signInFirst"));
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
            return;
        }
        build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null body means onCreate returned early, so there is nothing to show or register.
        if (body == null) return;
        PhoneDoor.front(this);
        // Points Wakes.shown at this screen while it is in front; onPause clears it only while it
        // still points here, so another screen's registration is kept.
        Wakes.shown = this;
        load(false);
    }

    @Override
    protected void onPause() {
        if (Wakes.shown == this) Wakes.shown = null;
        PhoneDoor.back(this);
        super.onPause();
    }

    @Override
    public void repaint() {
        // Refreshes with fresh false, so the kept code is reused if it is still lit and unexpired.
        load(false);
    }

    private void build() {
        // Runs once from onCreate and assigns every view field that load, chair and branch update
        // later.
        LinearLayout root = Beta1Ui.page(this, 24, 20, 0);

        // one scrolling column
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFF0B0E14);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the column grows with its content inside
        // the scroll.
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 gives the scroll all space left above the bottom tabs.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // header: back button, then the screen's title
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Beta1Ui.text(this, "\u2039", 22, 0xFFC9D1DC, false);
        back.setGravity(Gravity.CENTER);
        back.setBackground(roundEdge());
        back.setContentDescription(t("b1.back"));
        back.setClickable(true);
        back.setOnClickListener(v -> finish());
        head.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));

        LinearLayout headText = new LinearLayout(this);
        headText.setOrientation(LinearLayout.VERTICAL);
        headText.setPadding(dp(12), 0, 0, 0);
        TextView kicker = Beta1Ui.text(this, t("b1.theArc"), 12, 0xFF8A93A3, false);
        kicker.setLetterSpacing(0.16f);
        headText.addView(kicker);
        TextView title = Beta1Ui.text(this, t("b1.invite"), 22, 0xFFE8ECF2, true);
        Plain.heading(title);
        headText.addView(title);
        head.addView(headText);
        body.addView(head);

        // the pending handoff, hidden until the server reports a taken code
        chair = new LinearLayout(this);
        chair.setOrientation(LinearLayout.VERTICAL);
        chair.setVisibility(View.GONE);
        body.addView(chair, Beta1Ui.wide(this, 16));

        // the current code with the send and new-code buttons
        LinearLayout mint = new LinearLayout(this);
        mint.setOrientation(LinearLayout.VERTICAL);
        mint.setGravity(Gravity.CENTER_HORIZONTAL);
        mint.setPadding(dp(16), dp(18), dp(16), dp(18));
        mint.setBackground(Plain.bg(0xFF121722, 0xFF1F2733, 1, 18, this));
        mint.addView(Beta1Ui.text(this, t("b1.yourCode"), 13, 0xFF8A93A3, false));
        // The em dash is the same placeholder showCode(null) uses until a code is known.
        codeView = Beta1Ui.text(this, "\u2014", 40, Color.WHITE, true);
        codeView.setLetterSpacing(0.16f);
        codeView.setPadding(0, dp(10), 0, dp(10));
        // A polite live region lets screen readers announce each new code without the user moving
        // focus.
        codeView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        mint.addView(codeView);
        TextView once = Beta1Ui.text(this, t("b1.codeLine"), 13, 0xFF8A93A3, false);
        once.setGravity(Gravity.CENTER);
        mint.addView(once);
        LinearLayout actions = new LinearLayout(this);
        TextView send = Beta1Ui.button(this, t("b1.sendIt"), true, 48, v -> share());
        TextView again = Beta1Ui.button(this, t("b1.newCode"), false, 48, v -> newCode());
        // The send button takes the remaining width through weight 1, while the new-code button
        // wraps its text.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, -2, 1);
        half.rightMargin = dp(10);
        actions.addView(send, half);
        actions.addView(again, new LinearLayout.LayoutParams(-2, -2));
        mint.addView(actions, Beta1Ui.wide(this, 14));
        note = Beta1Ui.text(this, t("b1.shareNote"), 12, 0xFF5E6878, false);
        note.setGravity(Gravity.CENTER);
        note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        mint.addView(note, Beta1Ui.wide(this, 10));
        body.addView(mint, Beta1Ui.wide(this, 16));

        // the branch of people invited through this seat
        LinearLayout head2 = new LinearLayout(this);
        head2.setGravity(Gravity.BOTTOM);
        TextView h2 = Beta1Ui.text(this, t("b1.myBranch"), 13, 0xFF8A93A3, false);
        h2.setLetterSpacing(0.12f);
        Plain.heading(h2);
        head2.addView(h2, new LinearLayout.LayoutParams(0, -2, 1));
        count = Beta1Ui.text(this, "", 12, 0xFF5E6878, false);
        head2.addView(count);
        body.addView(head2, Beta1Ui.wide(this, 20));

        branch = new LinearLayout(this);
        branch.setOrientation(LinearLayout.VERTICAL);
        body.addView(branch, Beta1Ui.wide(this, 8));

        TextView rule = Beta1Ui.text(this, t("b1.branchRule"), 12, 0xFF5E6878, false);
        rule.setLineSpacing(0, 1.45f);
        rule.setPadding(dp(2), dp(4), dp(2), dp(16));
        body.addView(rule, Beta1Ui.wide(this, 4));

        root.addView(nav());
        setContentView(root);
    }

    private GradientDrawable roundEdge() {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        // Keeps the outline at least one pixel wide even where one dp rounds to zero.
        g.setStroke(Math.max(1, dp(1)), 0xFF2A3240);
        return g;
    }

    // the four bottom tabs
    private View nav() {
        LinearLayout nav = new LinearLayout(this);
        nav.setPadding(0, dp(8), 0, dp(10));
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(0xFF0B0E14);
        LayerDrawable bg = new LayerDrawable(
                new Drawable[]{new ColorDrawable(0xFF1F2733), fill});
        // Insetting the fill layer by one dp from the top leaves a thin strip of the lower color
        // as a top border.
        bg.setLayerInset(1, 0, Math.max(1, dp(1)), 0, 0);
        nav.setBackground(bg);
        // the last tab is this screen and announces itself as the current one
        String[] label = {t("b1.apps"), t("b1.here"), t("b1.shows"), t("b1.people")};
        for (int i = 0; i < 4; i++) {
            final int dest = i;
            // Only index 3 counts as this screen, so only that tab is bold, white, selected and
            // described as current.
            boolean mine = i == 3;
            TextView tab = Beta1Ui.text(this, label[i], 11, mine ? Color.WHITE : 0xFF8A93A3, mine);
            tab.setGravity(Gravity.CENTER);
            tab.setMinHeight(dp(44));
            tab.setClickable(true);
            tab.setSelected(mine);
            tab.setContentDescription(label[i] + (mine ? ", " + t("b1.here.now") : ""));
            tab.setOnClickListener(v -> go(dest));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.leftMargin = p.rightMargin = dp(2);
            nav.addView(tab, p);
        }
        return nav;
    }

    private void go(int dest) {
        // Tab 0 opens OneHomeActivity with ONE_OPEN "az", reusing an existing instance through
        // clear-top and single-top. Tabs 1 and 2 open BayActivity with BAY 3 and 2, and tab 3 does
        // nothing.
        switch (dest) {
            case 0:
                startActivity(new Intent(this, OneHomeActivity.class)
                        .putExtra("io.torrafen.arc.alpha2.ONE_OPEN", "az")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            case 1:
                startActivity(new Intent(this, BayActivity.class)
                        .putExtra("io.torrafen.arc.alpha2.BAY", 3));
                break;
            case 2:
                startActivity(new Intent(this, BayActivity.class)
                        .putExtra("io.torrafen.arc.alpha2.BAY", 2));
                break;
            default:
                break;      // here.
        }
    }

    // ── the code ─────────────────────────────────────────────────────────────────────────────

    private void showCode(String c) {
        // Sets the field and the display together. Dashes become spaces in the description, so a
        // code such as "K7-Q2" is read as "K7 Q2".
        code = c;
        codeView.setText(c == null ? "\u2014" : c);
        codeView.setContentDescription(c == null ? t("b1.noCodeYet") :
                t("b1.yourCode") + " " + c.replace("-", " "));   // dashes out so it is read as separate parts
    }

    // Reads the flares and the tree on the worker. A new code is minted when none is kept,
    // the kept one is no longer lit, or it has expired.
    private void load(boolean fresh) {
        // Without an Arc client from Prefs there is nothing to ask, and the screen stays as it is.
        final Arc api = Prefs.arc(this);
        if (api == null) return;
        final String kept = Prefs.of(this).getString(PREF_CODE, null);
        final long kneed = Prefs.of(this).getLong(PREF_EXPIRES, 0);
        // The kept code fills an empty screen at once; a shown code is not replaced until the
        // worker answers.
        if (code == null && kept != null) showCode(kept);
        // This device's name is passed to flareMint along with the "family" argument.
        final String self = PhoneDoor.name(this);
        worker.execute(() -> {
            // fresh true drops the kept code, which forces a mint below.
            String minted = fresh ? null : kept;
            long kmin = kneed;
            String err = null;
            Map<String, Object> tree = null;
            Map<String, Object> spent = null;
            try {
                String state = null;
                // A single pass records the state of the kept code's flare and picks the first
                // flare that is taken and names a taker.
                for (Object o : api.flares().list("flares")) {
                    Map<String, Object> f = Arc.map(o);
                    String st = Arc.str(f, "state");
                    if (minted != null && minted.equals(Arc.str(f, "code"))) state = st;
                    if (spent == null && "taken".equals(st)
                            && Arc.str(f, "taken_by") != null) spent = f;
                }
                // Example: kept code lit, expiry an hour ahead: no mint. The same code marked
                // taken, missing from the list (state stays null) or past its expiry: a new mint.
                if (minted == null || !"lit".equals(state) || System.currentTimeMillis() >= kmin) {
                    Arc.Reply r = api.flareMint("family", self);
                    if (r.ok() && r.str("code") != null) {
                        minted = r.str("code");
                        // Without "expires" in the reply, the code is treated as valid for
                        // 86,400,000 ms, that is 24 hours from now.
                        kmin = Arc.num(r.m, "expires", System.currentTimeMillis() + 86_400_000L);
                    } else {
                        minted = null;
                        // A 403 shows the can't-invite text. Any other failure shows the server's
                        // message if it sent one, otherwise the generic no-code text.
                        err = r.code == 403 ? t("b1.cantInvite")
                                : r.say() != null ? r.say() : t("b1.noCode");
                    }
                }
                // The tree is fetched even after a failed mint. A failed reply leaves tree null,
                // so the branch keeps its previous rows.
                Arc.Reply t = api.tree();
                if (t.ok()) tree = t.m;
            } catch (IOException e) {
                // An IOException skips the rest of the try: tree stays null, and minted keeps the
                // kept code if the failure came before a mint.
                err = e.getMessage();
            }
            final String fCode = minted;
            final long fKexp = kmin;
            final String fErr = err;
            final Map<String, Object> fSpent = spent;
            final Map<String, Object> fTree = tree;
            runOnUiThread(() -> {
                // A finishing activity skips the update; the worker's results are dropped.
                if (isFinishing()) return;
                if (fCode != null) {
                    // a new code has not been sent yet
                    if (!fCode.equals(code)) shared = false;
                    // Persisting code and expiry lets the next load reuse the code without
                    // minting.
                    Prefs.of(InviteActivity.this).edit()
                            .putString(PREF_CODE, fCode)
                            .putLong(PREF_EXPIRES, fKexp).apply();
                    showCode(fCode);
                } else if (fresh || kept == null) {
                    // no code to show
                    showCode(null);
                }
                // With no code, fresh false and a kept code, the kept code stays on screen and
                // this note carries the error.
                note.setText(fErr != null ? fErr
                        : t(shared ? "b1.sent" : "b1.shareNote"));
                // Called even when spent is null, which hides the card.
                chair(fSpent);
                if (fTree != null) branch(fTree);
            });
        });
    }

    // retire the current flare, then load a fresh code
    private void newCode() {
        // Captured before showCode(null) clears the field, so the right flare is retired.
        final String old = code;
        final Arc api = Prefs.arc(this);
        if (api == null) return;
        shared = false;
        showCode(null);    // cleared before the background work runs
        // Clearing the prefs first means any load that runs in the meantime finds no kept code and
        // mints.
        Prefs.of(this).edit().remove(PREF_CODE).remove(PREF_EXPIRES).apply();
        worker.execute(() -> {
            if (old != null) {
                try {
                    // A failed retirement is ignored, and a new code is loaded anyway.
                    api.flareOut(old);
                } catch (IOException ignored) { /* mint anyway */ }
            }
            runOnUiThread(() -> {
                // Cleared again because a load in between may have shown a code; load(true) then
                // forces a mint.
                code = null;
                load(true);
            });
        });
    }

    // sends the code with the download link through the system chooser
    private void share() {
        if (code == null) {
            Plain.note(this, t("b1.noCode"));
            return;
        }
        // The message is built in English regardless of the screen language and ends with the link
        // plus the code.
        String msg = "Scan this, download, open, put in your code, then tap Invite"
                + " and send one to each person. " + GET + code;
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg);
        try {
            // With no app able to receive the intent, startActivity throws, so shared and the sent
            // note are set only once the chooser opened.
            startActivity(Intent.createChooser(send, t("b1.sendIt")));
            shared = true;
            note.setText(t("b1.sent"));
        } catch (RuntimeException noApp) {
            Plain.note(this, t("b1.noShare"));
        }
    }

    // ── the people who came through the code ─────────────────────────────────────────────────

    // shown only for a flare the server reports as taken, naming who took it
    private void chair(Map<String, Object> spent) {
        // Cleared first so repeated loads do not stack cards.
        chair.removeAllViews();
        if (spent == null) {
            chair.setVisibility(View.GONE);
            return;
        }
        // load picks spent only when taken_by is not null, so fTaker is safe to measure below.
        final String fTaker = Arc.str(spent, "taken_by");
        final String fCode = Arc.str(spent, "code");
        chair.setVisibility(View.VISIBLE);
        chair.setPadding(dp(16), dp(14), dp(16), dp(14));
        chair.setBackground(Plain.bg(0xFF16231F, 0xFF2E6B5A, 1, 16, this));
        TextView said = Beta1Ui.text(this, t("b1.chairHead"), 13, 0xFF8FE3B5, false);
        said.setLetterSpacing(0.08f);
        Plain.heading(said);
        chair.addView(said);
        SpannableStringBuilder who = new SpannableStringBuilder();
        who.append(fTaker);
        // The bold span covers only the taker's name, not the line after it.
        who.setSpan(new StyleSpan(Typeface.BOLD), 0, fTaker.length(), 0);
        // The b1.chairLine format receives the taken code as its one argument.
        who.append(" ").append(String.format(t("b1.chairLine"), fCode));
        TextView line = Beta1Ui.text(this, who, 16, 0xFFE8ECF2, false);
        line.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        chair.addView(line, Beta1Ui.wide(this, 10));
        LinearLayout acts = new LinearLayout(this);
        // Both buttons answer for the same code, one with yes true and one with false.
        TextView sit = Beta1Ui.button(this, t("b1.yes"), true, 44,
                v -> answer(fCode, true));
        TextView stand = Beta1Ui.button(this, t("b1.notNow"), false, 44,
                v -> answer(fCode, false));
        LinearLayout.LayoutParams r = new LinearLayout.LayoutParams(0, -2, 1);
        r.rightMargin = dp(10);
        acts.addView(sit, r);
        acts.addView(stand, new LinearLayout.LayoutParams(0, -2, 1));
        chair.addView(acts, Beta1Ui.wide(this, 10));
    }

    // sends the yes/no answer for a taken flare
    private void answer(String fCode, boolean yes) {
        final Arc api = Prefs.arc(this);
        // Without a client or code the tap does nothing, and the card is not dimmed.
        if (api == null || fCode == null) return;
        chair.setAlpha(0.5f);           // dimmed until the server answers
        worker.execute(() -> {
            String err = null;
            try {
                Arc.Reply r = api.flareConfirm(fCode, yes);
                if (!r.ok()) {
                    // Same error choice as a failed mint, but the generic fallback is the
                    // try-again text.
                    err = r.code == 403 ? t("b1.cantInvite")
                            : r.say() != null ? r.say() : t("b1.tryAgain");
                }
            } catch (IOException e) {
                err = e.getMessage();
            }
            final String fErr = err;
            runOnUiThread(() -> {
                // Alpha is restored whether or not the answer went through. The reload then
                // rebuilds or hides the card from the server's new flare states.
                chair.setAlpha(1f);
                if (fErr != null) Plain.note(this, fErr);
                load(false);    // reload to show the result
            });
        });
    }

    // ── the tree, drawn ──────────────────────────────────────────────────────────────────────

    // Finds this seat in the tree (or takes the first root unless the tree is whole) and
    // flattens its referrals into rows. selfDepth gets 1 when that node has no "made" date, else 2.
    static List<Person> flatten(Map<String, Object> tree, String self, int[] selfDepth) {
        // The top-level nodes sit under the "tree" key.
        List<Object> roots = Arc.list(tree.get("tree"));
        Map<String, Object> mine = null;
        for (Object o : roots) {
            // A depth-first search of each root for this seat's id, stopping at the first hit.
            mine = find(Arc.map(o), self);
            if (mine != null) break;
        }
        // When this seat is not found, the first root stands in unless the tree is flagged whole,
        // in which case the list stays empty.
        if (mine == null && !roots.isEmpty() && !Arc.yes(tree, "whole")) {
            mine = Arc.map(roots.get(0));
        }
        List<Person> out = new ArrayList<>();
        // With no node found, selfDepth keeps the caller's value and the list is empty.
        if (mine == null) return out;
        selfDepth[0] = Arc.str(mine, "made") == null ? 1 : 2;
        // Direct referrals start at depth 1 with the node's own name as "through".
        walk(mine, 1, Arc.str(mine, "name"), out);
        return out;
    }

    private static Map<String, Object> find(Map<String, Object> node, String id) {
        // A null id never matches, so the whole tree is searched and null is returned.
        if (id != null && id.equals(Arc.str(node, "id"))) return node;
        for (Object o : Arc.list(node.get("referrals"))) {
            Map<String, Object> hit = find(Arc.map(o), id);
            if (hit != null) return hit;
        }
        return null;
    }

    private static void walk(Map<String, Object> node, int depth, String through, List<Person> out) {
        for (Object o : Arc.list(node.get("referrals"))) {
            Map<String, Object> k = Arc.map(o);
            Person p = new Person();
            // Falls back to the id when a referral has no name.
            p.name = Arc.str(k, "name") != null ? Arc.str(k, "name") : Arc.str(k, "id");
            p.depth = depth;
            p.through = through;
            p.made = Arc.str(k, "made");
            // Counts only direct referrals, not the whole subtree below this person.
            p.invited = Arc.list(k.get("referrals")).size();
            out.add(p);
            // Pre-order: each person is followed by their own subtree. If B referred C, the rows
            // are B (depth 1) then C (depth 2, through B).
            walk(k, depth + 1, p.name, out);
        }
    }

    static String day(String made, String lang) {
        // Expects text starting with a year-month-day date in fixed positions; anything shorter
        // than ten characters gives "".
        if (made == null || made.length() < 10) return "";
        try {
            Calendar c = Calendar.getInstance();
            // Month minus one because Calendar months start at zero. The time of day stays at now,
            // but only the weekday is printed.
            c.set(Integer.parseInt(made.substring(0, 4)),
                    Integer.parseInt(made.substring(5, 7)) - 1,
                    Integer.parseInt(made.substring(8, 10)));
            // Spanish weekday names for "es", US English for every other language.
            Locale L = "es".equals(lang) ? new Locale("es") : Locale.US;
            String d = new SimpleDateFormat("EEE", L).format(c.getTime());
            return d.endsWith(".") ? d.substring(0, d.length() - 1) : d;   // "Thu." → "Thu"
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void branch(Map<String, Object> tree) {
        branch.removeAllViews();
        // Stays 1 when flatten finds no node for this seat.
        int[] selfDepth = {1};
        List<Person> flat = flatten(tree, Prefs.seatId(this), selfDepth);
        final String lang = Beta1Ui.lang(this);
        count.setText(String.format(t("b1.aboardThrough"), flat.size()));
        if (flat.isEmpty()) {
            TextView empty = Beta1Ui.text(this, t("b1.nobodyYet"), 13, 0xFF8A93A3, false);
            empty.setPadding(dp(2), dp(6), dp(2), dp(6));
            branch.addView(empty);
            return;
        }
        for (Person p : flat) {
            // Example: with selfDepth 1, a direct referral is at depth 2 and can invite, but their
            // referral at depth 3 gets the seat badge. With selfDepth 2, even direct referrals are
            // at depth 3.
            final int depth = selfDepth[0] + p.depth;
            boolean mayMint = depth <= 2;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setMinimumHeight(dp(44));
            row.setBackground(Plain.bg(0xFF121722, 0xFF1F2733, 1, 12, this));
            row.addView(Beta1Ui.initial(this, p.name, 30, 13, 0xFF1C2535, 0, false));
            LinearLayout who = new LinearLayout(this);
            who.setOrientation(LinearLayout.VERTICAL);
            who.setPadding(dp(10), 0, dp(10), 0);
            who.addView(Beta1Ui.text(this, p.name, 15, 0xFFE8ECF2, true));
            String day = day(p.made, lang);
            // Direct referrals show came-aboard text, the weekday and an invited count when above
            // zero. Deeper rows show who they came through and the weekday.
            String sub = p.depth == 1
                    ? t("b1.cameAboard") + (day.isEmpty() ? "" : " " + day)
                    + (p.invited > 0 ? " \u00b7 " + String.format(t("b1.invitedN"), p.invited) : "")
                    : String.format(t("b1.through"), p.through) + (day.isEmpty() ? "" : " \u00b7 " + day);
            TextView detail = Beta1Ui.text(this, sub, 12, 0xFF8A93A3, false);
            detail.setPadding(0, dp(2), 0, 0);
            who.addView(detail);
            row.addView(who, new LinearLayout.LayoutParams(0, -2, 1));
            int badgeColor = mayMint ? 0xFF8FE3FF : 0xFF8A93A3;
            TextView badge = Beta1Ui.text(this,
                    t(mayMint ? "b1.canInvite" : "b1.seat"), 11, badgeColor, false);
            badge.setPadding(dp(8), dp(3), dp(8), dp(3));
            // A radius of 999 is far above the badge's height, which rounds the ends into a pill.
            badge.setBackground(Plain.bg(0, badgeColor, 1, 999, this));
            row.addView(badge);
            // One description for the whole row, so a screen reader reads name, detail and badge
            // together.
            row.setContentDescription(p.name + ". " + sub + ". " + badge.getText());
            row.setFocusable(true);
            // indent by tree depth so the nesting is visible
            LinearLayout.LayoutParams p2 = Beta1Ui.wide(this, branch.getChildCount() == 0 ? 0 : 6);
            // Indents 22 dp per level below direct referrals, so depth 1 gets none and depth 3
            // gets 44 dp.
            p2.leftMargin = dp((p.depth - 1) * 22);
            branch.addView(row, p2);
        }
    }

    @Override
    public int bay() {
        return 1;
    }

    // one row of the branch, flattened out of the tree
    static final class Person {
        /**
         * The referral's name, or its id when it has no name; also used for the initial and in
         * later rows' "through".
         */
        String name;
        String through;     // name of the one whose referral this is
        /**
         * Raw date text from the tree, turned into a weekday by day().
         */
        String made;
        /**
         * 1 for this seat's direct referrals, one more per level below them.
         */
        int depth;
        int invited;        // number of direct referrals of this one
    }
}
