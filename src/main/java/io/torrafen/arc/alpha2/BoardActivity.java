/*
 * Shows a board fetched through Arc for the signed-in user: action rows, the next shift, each
 * crew's week, the crews, the sites, and a card that puts an ask on the table. onCreate sends
 * anyone not signed in to first run. onResume registers the wake listener and runs load, which
 * shows a waiting notice, fetches on one background thread and then calls draw on the UI thread.
 * repaint fetches without a notice, draws into a fresh page and passes it to the visible page's
 * adopt. busy and again collapse overlapping repaint requests into one follow-up.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The board: crews, sites and the week's shifts, and an ask to the table. */
public class BoardActivity extends Activity implements Look.World {
    /**
     * Null when onCreate sent the user to first run; onResume and repaint both check for it.
     */
    private Plain.Page page;
    /**
     * The last successful reply's map; it stays empty until the first successful fetch.
     */
    private Map<String, Object> board = new LinkedHashMap<>();

    /** While the board is shown, a wake repaints it. */
    private final Wakes.Shown shown = new Wakes.Shown() {
        @Override public void repaint() { BoardActivity.this.repaint(); }
        @Override public int bay() { return WakeRules.BOARD; }
    };

    /**
     * Used for the first page and for every repaint's fresh page, so both carry the same icon and
     * hero image.
     */
    private Plain.Page dress(Plain.Page p) {
        return p.icon(R.drawable.o24_ic_clipboard_list)
                .hero(R.drawable.o24_photo_office);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Not signed in: first run starts and this activity finishes with page still null, so
        // onResume returns early.
        if (!Prefs.signedIn(this)) {
            startActivity(new Intent(this, FirstRunActivity.class));
            finish();
            return;
        }
        page = dress(new Plain.Page(this, "The board",
                "CCC \u00b7 everything here is fake test data"));
        setContentView(page.scroll);
    }

    @Override protected void onResume() {
        super.onResume();
        if (page == null) return;
        PhoneDoor.front(this);
        // Registered here and cleared in onPause, so wakes repaint the board only while it is in
        // front.
        Wakes.shown = shown;
        load();
    }

    @Override protected void onPause() {
        // Cleared only if the listener is still this one, so a listener another screen registered
        // meanwhile is kept.
        if (Wakes.shown == shown) Wakes.shown = null;
        PhoneDoor.back(this);
        super.onPause();
    }

    @Override public void onBackPressed() {
        if (Plain.kitCcc(this)) {
            // With CCC's kit, back brings the glass home to the front.
            startActivity(new Intent(this, GlassActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            // The fade is used only when Plain.motion() allows it; otherwise the default
            // transition plays.
            if (Plain.motion()) {
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
            return;
        }
        super.onBackPressed();
    }

    /**
     * A single static thread, so board fetches and asks from every instance run one at a time in
     * submission order.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();
    /**
     * busy marks a repaint fetch in flight; again records that another repaint was asked for
     * during it.
     */
    private boolean busy;
    private boolean again;

    /** Redraws the board from a fresh reply without a loading notice; a
     *  repaint asked for while one runs follows it. */
    void repaint() {
        if (isFinishing() || page == null) return;
        if (busy) { again = true; return; }
        busy = true;
        Arc arc = Prefs.arc(this);
        BG.execute(() -> {
            Arc.Reply r = null;
            // On IOException r stays null, so a failed refresh quietly keeps the board already
            // shown.
            try { r = arc.board(); } catch (IOException ignored) {}
            Arc.Reply reply = r;
            runOnUiThread(() -> {
                busy = false;
                if (reply != null && reply.ok()) {
                    board = reply.m;
                    // draw writes into the page field, so the field is pointed at the fresh page
                    // while drawing. The fresh page is then handed to old.adopt, and the field is
                    // restored to the page whose scroll is the content view.
                    Plain.Page old = page;
                    page = dress(new Plain.Page(this, "The board",
                            "CCC \u00b7 everything here is fake test data"));
                    draw();
                    old.adopt(page);
                    page = old;
                }
                // Any number of requests made during a fetch collapse into one more repaint.
                if (again) { again = false; repaint(); }
            });
        });
    }

    private void load() {
        // Clears everything under the header, so each resume replaces the body instead of stacking
        // a second copy.
        page.clearAfterHeader();
        Sea wait = new Sea(this, 0, "Reading the board");
        page.add(wait);
        wait.show();
        Arc arc = Prefs.arc(this);
        BG.execute(() -> {
            Arc.Reply reply;
            try { reply = arc.board(); }
            catch (IOException e) {
                String message = e.getMessage();
                runOnUiThread(() -> wait.failAndGo(message));
                return;
            }
            runOnUiThread(() -> {
                if (!reply.ok()) {
                    // A refusal shows the reply's say text, or a default when say is null.
                    wait.fail(reply.say() == null
                            ? "The board is CCC's kit." : reply.say());
                    return;
                }
                wait.done();
                board = reply.m;
                draw();
            });
        });
    }

    private void draw() {
        page.line("CCC \u00b7 the week of " + Arc.str(board, "week_of")
                + " \u00b7 all fake");

        page.add(Plain.row(this, R.drawable.o24_ic_circle_plus,
                "\u2666", "Put an ask on the table",
                "A flare to the table: who and where, and what is missing. "
                        + "Your suit shows, not a name.", v -> askCard()));
        page.add(Plain.row(this, R.drawable.o24_ic_users, "",
                "The table", "The empty chair, who sat in it, the two yeses",
                v -> startActivity(new Intent(this, BayActivity.class)
                        .putExtra("io.torrafen.arc.alpha2.BAY", 1))));

        List<Map> week = new ArrayList<>();
        for (Object o : Arc.list(board.get("schedule")))
            week.add(Arc.map(o));
        // Sorts on date plus start time as one string. This is chronological only while both are
        // fixed-width and zero-padded, as yyyy-MM-dd and HH:mm are.
        week.sort((a, b) -> (Arc.str(a, "date") + Arc.str(a, "from"))
                .compareTo(Arc.str(b, "date") + Arc.str(b, "from")));

        // The next shift is the first one dated today or later.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date());
        Map next = null;
        for (Map s : week) {
            // The date strings compare correctly as text because both use yyyy-MM-dd in the
            // device's time zone.
            if (Arc.str(s, "date").compareTo(today) >= 0) {
                next = s;
                break;
            }
        }
        // Nothing left this week: fall back to the week's first shift.
        if (next == null && !week.isEmpty()) next = week.get(0);
        page.heading("Next shift");
        if (next != null) {
            page.add(Plain.row(this, R.drawable.o24_ic_clock, "",
                    Arc.str(next, "crew_name") + " at "
                            + Arc.str(next, "site_name"),
                    shift(next), null));
        } else {
            page.empty(R.drawable.o24_ill_office,
                    "No shifts this week.");
        }

        page.heading("The week by crew");
        // A shift belongs to a crew when its crew_name equals the crew's name exactly. Because
        // week is sorted, each crew's lines come in time order, and a crew with no match reads
        // "Nothing this week".
        for (Object o : Arc.list(board.get("crews"))) {
            String crew = Arc.str(Arc.map(o), "name");
            StringBuilder lines = new StringBuilder();
            for (Map s : week) {
                if (crew.equals(Arc.str(s, "crew_name"))) {
                    if (lines.length() > 0) lines.append('\n');
                    lines.append(shift(s)).append(" \u00b7 ")
                            .append(Arc.str(s, "site_name"));
                }
            }
            page.add(Plain.row(this, R.drawable.o24_ic_calendar_days, "",
                    crew, lines.length() == 0 ? "Nothing this week"
                            : lines.toString(), null));
        }

        page.heading("Crews");
        for (Object o : Arc.list(board.get("crews"))) {
            Map c = Arc.map(o);
            List<String> members = new ArrayList<>();
            // Members are turned into text with String.valueOf, whatever type they arrive as.
            for (Object m : Arc.list(c.get("members")))
                members.add(String.valueOf(m));
            page.add(Plain.row(this, R.drawable.o24_ic_hard_hat, "",
                    Arc.str(c, "name"),
                    "Lead: " + Arc.str(c, "lead")
                            + (members.isEmpty() ? "" : " \u00b7 with "
                            + String.join(", ", members)), null));
        }

        page.heading("Sites");
        for (Object o : Arc.list(board.get("sites"))) {
            Map s = Arc.map(o);
            // A site without sq_ft shows 0 sq ft.
            page.add(Plain.row(this, R.drawable.o24_ic_building_2, "",
                    Arc.str(s, "name"),
                    Arc.str(s, "address") + " \u00b7 "
                            + Arc.num(s, "sq_ft", 0L) + " sq ft", null));
        }

        page.words("CCC is a fictitious company for testing. Every person, "
                + "site, address and shift here is made up.");
    }

    /**
     * A yyyy-MM-dd date becomes weekday, month abbreviation and day. A date that fails to parse is
     * kept as given, and the rest of the line is still built.
     */
    private static String shift(Map s) {
        String date = Arc.str(s, "date");
        try {
            date = new SimpleDateFormat("EEE MMM d", Locale.US).format(
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (Exception ignored) {}
        return date + " \u00b7 " + clock(Arc.str(s, "from")) + " to "
                + clock(Arc.str(s, "to")) + " \u00b7 supervisor "
                + Arc.str(s, "supervisor_name");
    }

    /** "06:00" \u2192 "6 AM", "13:30" \u2192 "1:30 PM"; anything else as given. */
    static String clock(String hhmm) {
        try {
            // The hour is read from chars 0–1 and the minute from 3–4; the separator is not
            // checked. "00:15" gives "12:15 AM" and "12:00" gives "12 PM". A null, short or
            // non-numeric value throws a RuntimeException and comes back unchanged.
            int h = Integer.parseInt(hhmm.substring(0, 2));
            int m = Integer.parseInt(hhmm.substring(3, 5));
            return (h % 12 == 0 ? 12 : h % 12)
                    + (m == 0 ? "" : String.format(Locale.US, ":%02d", m))
                    + (h < 12 ? " AM" : " PM");
        } catch (RuntimeException e) {
            return hhmm;
        }
    }

    /** The ask card: a text, and a crew and a site from the board to point
     *  it at. An empty text sends the hint. */
    private void askCard() {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);

        // One-element arrays let the chip listeners record a choice. A null entry means nothing
        // was picked, and that null is what ask receives.
        String[] crew = {null};
        String[] site = {null};
        body.addView(Plain.text(this, "Which crew?", 16, Look.ink2(this), Plain.ui(this)));
        body.addView(chips(Arc.list(board.get("crews")), crew));
        body.addView(Plain.text(this, "Which site?", 16, Look.ink2(this), Plain.ui(this)));
        body.addView(chips(Arc.list(board.get("sites")), site));

        EditText text = Plain.field(this, "Need one more cleaner tonight",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = Plain.dp(this, 10);
        body.addView(text, p);

        Plain.card(this, "A flare to the table", "Everyone at CCC's table sees it with "
                + "the suit \u2666, not a name.", body, "Put it on the table", () -> {
            String typed = text.getText().toString().trim();
            // An empty or all-space text sends the hint instead, so an ask is never blank.
            String ask = typed.isEmpty() ? text.getHint().toString() : typed;
            Arc arc = Prefs.arc(this);
            BG.execute(() -> {
                String message;
                try {
                    Arc.Reply r = arc.ask(ask, site[0], crew[0]);
                    // woke defaults to 0 and is then pluralised: 1 gives "1 phone was woken", 3
                    // gives "3 phones were woken", and 0 adds nothing.
                    long woke = Arc.num(r.m, "woke", 0L);
                    message = r.ok() ? "It's on the table with \u2666."
                            + (woke > 0 ? " " + woke + (woke == 1 ? " phone was" : " phones were")
                            + " woken." : "")
                            : r.say() == null ? "The table said no." : r.say();
                } catch (IOException e) { message = e.getMessage(); }
                // An effectively final copy, so the UI-thread lambda can capture the message.
                String shown = message;
                runOnUiThread(() -> Plain.note(this, shown));
            });
        }, "Not now", null);
    }

    /**
     * Each tap stores the chip's name and restyles every chip. The tapped one gets the accent
     * fill, accent outline and onAccent text; the rest get the plain fill, line outline and ink
     * text, with corners of 14 or 28 depending on Look.styled. A choice can be changed but not
     * cleared.
     */
    private View chips(List<Object> names, String[] chosen) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, Plain.dp(this, 6), 0, Plain.dp(this, 10));
        // Listeners read this list when tapped, by which time the loop has added every chip.
        List<TextView> buttons = new ArrayList<>();
        for (Object raw : names) {
            String name = Arc.str(Arc.map(raw), "name");
            TextView b = Plain.button(this, name, 0, null);
            b.setOnClickListener(v -> {
                chosen[0] = name;
                for (TextView other : buttons) other.setBackground(Plain.pressable(this,
                        other == v ? Look.accent(this) : Look.plainFill(this),
                        other == v ? Look.accent(this) : Look.line(this), 1,
                        Look.styled(this) ? 14 : 28));
                for (TextView other : buttons) other.setTextColor(
                        other == v ? Look.onAccent(this) : Look.ink(this));
            });
            buttons.add(b);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Plain.dp(this, 52));
            bp.rightMargin = Plain.dp(this, 8);
            row.addView(b, bp);
        }
        scroll.addView(row);
        return scroll;
    }

    @Override public int lookWorld() { return Look.OFFICE; }
}
