/*
 * Builds a single screen whose body depends on a bay number from the launching intent: 1 shows the
 * table of asks, 2 shows kept things and islands, 3 shows the sky, panes and room devices, and any
 * other value shows tools and the phone's apps. fill() clears or reuses the current page and
 * dispatches on the bay. Bays 1 and 2 run their ARC requests on the shared single-thread BG
 * executor and post results back with runOnUiThread, ending in settle() or unsettle(). Three flags
 * coordinate this. busy marks a request in flight, again records a repaint asked for meanwhile,
 * and quiet marks a repaint whose page is built off-screen and then adopted whole into onScreen.
 * onResume registers the shown callback with Wakes and fills; onPause removes it. Row taps start
 * other activities, or send a request to the ARC on BG and show the reply as a note.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The bays. One screen, four rooms: tools, ships, here, aboard.
 * Aboard and ships need a signed-in device and say so when there
 * isn't one.
 */
public class BayActivity extends Activity implements Look.World {

    /**
     * Intent extra key for the bay number; a missing extra reads as 0, which falls to the default
     * (tools) branch of every switch here.
     */
    static final String EXTRA_BAY = "io.torrafen.arc.alpha2.BAY";

    /**
     * The Look.World hook: reports Look.homeOrWork for this activity.
     */
    @Override public int lookWorld() { return Look.homeOrWork(this); }

    /** One background worker for the whole process. */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    /**
     * Set once in onCreate and read by dress, lineFor, fill and the shown callback, so a page
     * never changes bay.
     */
    private int bay;
    /**
     * The page that fill writes into. It is normally the same object as onScreen; during a quiet
     * repaint it is a separate hidden page until settle adopts it.
     */
    private Plain.Page page;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        bay = getIntent().getIntExtra(EXTRA_BAY, 0);
        // The title comes from HelmRules.word for the TV flag and bay, and the subtitle from
        // lineFor; repaint builds pages the same way.
        Plain.Page dressed = dress(new Plain.Page(this, HelmRules.word(Plain.tv(this), bay), lineFor(bay)));
        // Both references start on the one page, so the first fill writes straight onto what is
        // shown.
        onScreen = dressed;
        page = dressed;
        // Only this first page's scroll view is ever set as content; later quiet pages are adopted
        // into it rather than set.
        setContentView(dressed.scroll);
    }

    /** Dress a screen's header by its bay: the topbar icon and the
     *  hero picture, which depends on the look's world. */
    private Plain.Page dress(Plain.Page p) {
        // In the OFFICE world, bays 2 and 3 pass 0 as the hero, while bay 1 and the default switch
        // to the office photo.
        boolean w = Look.world(this) == Look.OFFICE;
        switch (bay) {
            case 2:
                return p.icon(R.drawable.o24_ic_archive)
                        .hero(w ? 0 : R.drawable.o24_ill_night);
            case 3:
                return p.icon(R.drawable.o24_ic_house)
                        .hero(w ? 0 : R.drawable.o24_photo_living);
            case 1:
                return p.icon(R.drawable.o24_ic_users)
                        .hero(w ? R.drawable.o24_photo_office : R.drawable.o24_photo_table);
            default:
                return p.icon(R.drawable.o24_ic_layout_grid)
                        .hero(w ? R.drawable.o24_photo_office : R.drawable.o24_photo_studio);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // PhoneDoor.front here pairs with PhoneDoor.back in onPause.
        PhoneDoor.front(this);
        // While in front, this bay is the one that gets asked to repaint.
        Wakes.shown = shown;
        // Refills on every resume, so coming back from a row's activity shows fresh rows.
        fill();
    }

    @Override protected void onPause() {
        // Clears the hook only when it still holds this activity's callback, so one set by another
        // screen is left in place.
        if (Wakes.shown == shown) Wakes.shown = null;
        PhoneDoor.back(this);
        super.onPause();
    }

    /**
     * Subtitle per bay; any unknown number, including 0, gets the tools line.
     */
    private static String lineFor(int b) {
        switch (b) {
            case 1: return "The round table: seats show suits, not names";
            case 2: return "Your ARC and the islands you hold a key to";
            case 3: return "Where you are, right now";
            default: return "Things to do";
        }
    }

    /**
     * Set by repaint or fill while busy or quiet. settle consumes it; unsettle drops it without
     * retrying.
     */
    private boolean again;     // a repaint was asked for while we were busy
    /**
     * While true, fill does not clear the visible page, and the wait row is neither added nor
     * failed visibly.
     */
    private boolean quiet;     // an updated page is being built

    /**
     * The callback handed to Wakes in onResume; it lets a wake ask for this screen's bay and
     * trigger a repaint.
     */
    private final Wakes.Shown shown = new Wakes.Shown() {
        @Override public int bay() { return bay; }
        @Override public void repaint() { BayActivity.this.repaint(); }
    };

    /**
     * Only bays 1 and 2 set this, because only they finish later on a background callback.
     */
    private boolean busy;      // a bay's request to the ARC is under way

    /** Rebuild the page quietly and fill it again; while a fill is
     *  under way, remember to do it once that one settles. */
    void repaint() {
        // A signed-out device or a finishing activity ignores repaints in every bay, including the
        // ones that need no sign-in.
        if (isFinishing() || !Prefs.signedIn(this)) return;
        // Any number of repaints during a fill collapse into one pending again flag.
        if (busy || quiet) { again = true; return; }
        quiet = true; // the new page builds hidden, and swaps in whole
        // After this, page differs from onScreen, and rows go to the hidden page.
        page = dress(new Plain.Page(this, HelmRules.word(Plain.tv(this), bay), lineFor(bay)));
        // Because quiet is already set, fill skips clearAfterHeader and fills the fresh page.
        // Example: busy from a bay 1 fill, repaint sets again. When the table reply settles, again
        // triggers this repaint, quiet becomes true, and this fill builds a new page.
        fill();
    }

    /** The fill is done: swap in a quietly built page, then repaint
     *  again if that was asked for meanwhile. */
    private void settle() {
        busy = false;
        // Only a quiet fill has a separate page to swap in; a visible fill has been writing onto
        // onScreen all along.
        if (quiet) { // paint the page we built quietly, whole
            quiet = false;
            // Adopts the hidden page into the shown one, then points page back at onScreen so
            // later fills write to the visible page.
            onScreen.adopt(page);
            page = onScreen;
        }
        // again is cleared before calling repaint, so that repaint can set it anew if it finds
        // itself blocked.
        if (again) { again = false; repaint(); }
    }

    /** The fill failed: drop the half-built page (the screen keeps
     *  what it had; the wait row shows the failure). */
    private void unsettle() {
        busy = false;
        // Discards the hidden page by pointing page back at onScreen; the screen keeps its old
        // rows.
        if (quiet) {
            quiet = false;
            page = onScreen;
        }
        // A repaint requested during a failed fill is dropped, not retried.
        again = false;
    }

    /**
     * The page whose scroll view is the content view; it is set only in onCreate.
     */
    private Plain.Page onScreen;

    private void fill() {
        // A fill asked for while one is running waits for that one to settle.
        if (busy) { again = true; return; }
        // A visible fill wipes the body under the header; a quiet fill writes onto its fresh page
        // instead.
        if (!quiet) page.clearAfterHeader();
        // A new waiting row for every fill. Only aboard and ships add it to the page, and only on
        // a visible fill.
        wait = new Sea(this, Sea.BUOY, "Asking the ARC");
        // Returns without setting busy or calling settle, so nothing is pending afterwards; the
        // body holds just this sign-in line.
        if ((bay == 1 || bay == 2) && !Prefs.signedIn(this)) {
            page.words("Sign this device in first: Settings → Keys → Sign in with Harborline.");
            return;
        }
        switch (bay) {
            // Bays 1 and 2 stay busy until their background reply calls settle or unsettle.
            case 1: busy = true; aboard(); return;
            case 2: busy = true; ships(); return;
            // Bay 3 and the tools bay build synchronously, so they settle at once, which also
            // swaps in a quiet page immediately.
            case 3: here(); settle(); return;
            default: tools(); settle();
        }
    }

    /** Start the activity this bay's rows are for. */
    private void go(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    /* ---- tools ---------------------------------------------------------- */

    private void tools() {
        // "Say it" and Settings are always listed; the board row between them is conditional.
        page.add(Plain.row(this, R.drawable.o24_ic_message_square_text, "O", "Say it",
                "Type a line or say it out loud", v -> go(SayActivity.class)));
        // Any one of three conditions shows the board row: the kit flag, the keeper preference, or
        // seat id "ccc".
        if (Plain.kitCcc(this) || Prefs.keeper(this) || "ccc".equals(Prefs.seatId(this))) {
            page.add(Plain.row(this, R.drawable.o24_ic_clipboard_list, "\u2666", "CCC's board",
                    "Next shift, the week by crew, crews and sites (all fake)",
                    v -> go(BoardActivity.class)));
        }
        page.add(Plain.row(this, R.drawable.o24_ic_settings, "", "Settings",
                "Look, panes, keys, words", v -> go(SettingsActivity.class)));
        // The TV build skips the installed-apps list entirely.
        if (!Plain.tv(this)) {
            page.heading("Apps on this phone");
            PackageManager pm = getPackageManager();
            // Matches launcher entries, the same kind of intent each row later launches
            // explicitly.
            Intent probe = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            // The query result is copied into a new list before use.
            List<ResolveInfo> apps = new ArrayList<>(pm.queryIntentActivities(probe, 0));
            // Sort by name first: the quick-jump letter is the name's
            // own first letter, and only on a real change.
            List<Object[]> named = new ArrayList<>();
            for (ResolveInfo ri : apps) {
                // Leaves out this app's own launcher activities.
                if (getPackageName().equals(ri.activityInfo.packageName)) continue;
                // Each label is loaded once and paired with its ResolveInfo, so the sort compares
                // strings and does not reload labels.
                named.add(new Object[] { String.valueOf(ri.loadLabel(pm)), ri });
            }
            // Case-insensitive, so "apple" sorts with "Atlas" rather than after every capitalised
            // name.
            Collections.sort(named, (a, b) -> ((String) a[0]).compareToIgnoreCase((String) b[0]));
            String last = "";
            for (Object[] app : named) {
                String label = (String) app[0];
                ResolveInfo ri = (ResolveInfo) app[1];
                // Example: sorted labels "apple", "Atlas", "Bell" give letters A, A, B and marks
                // "A", "", "B". An empty label gets "#". last starts as "" and a letter is never
                // empty, so the first app is always marked.
                String letter = label.isEmpty() ? "#" : label.substring(0, 1).toUpperCase(Locale.US);
                String mark = letter.equals(last) ? "" : letter;
                last = letter;
                // The styled look blanks the letter mark, because it shows each app's icon chip
                // instead.
                LinearLayout r = Plain.row(this, 0, null,
                        Look.styled(this) ? "" : mark, label, null, v -> {
                    // The launch is explicit by package and class name, with a new-task flag, so
                    // the app opens in its own task.
                    Intent launch = new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                            .setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A failed start, such as ActivityNotFoundException, is a RuntimeException; it
                    // becomes a short note instead of a crash.
                    try { startActivity(launch); }
                    catch (RuntimeException missing) {
                        Plain.note(this, label + " didn't open.");
                    }
                });
                page.add(r);
                // The styled look shows each app's own icon, loaded in the background.
                if (Look.styled(this)) appIcon(r, ri, pm);
            }
        }
    }

    /* ---- here ----------------------------------------------------------- */

    /**
     * Here: the sky over the saved place right now, the panes' lines,
     * and what is in this room (the PC, the TV, this phone, the watch).
     */
    private void here() {
        // place[0] and place[1] are passed to Sky as the saved coordinates. sun[0] is read as the
        // sun's height in degrees, moon[2] as the lit fraction, and moon[0] > 0 as the moon being
        // up.
        double[] place = Prefs.where(this);
        long now = System.currentTimeMillis();
        double[] sun = Sky.sun(place[0], place[1], now);
        double[] moon = Sky.moon(place[0], place[1], now);

        // A height of exactly 0 counts as night. Example: sun[0] = -12.4 rounds to 12, giving
        // "Night: the sun is 12° below the horizon."
        String skyLine = sun[0] > 0
                ? String.format(Locale.US, "Day: the sun is %d° up.", Math.round(sun[0]))
                : String.format(Locale.US, "Night: the sun is %d° below the horizon.", Math.round(-sun[0]));
        // Example: moon[2] = 0.376 gives 38, and with moon[0] <= 0 the line ends "38% lit, below
        // the horizon."
        skyLine += String.format(Locale.US, " The moon is %d%% lit%s.",
                Math.round(moon[2] * 100), moon[0] > 0 ? " and up" : ", below the horizon");
        page.add(Plain.row(this, sun[0] > 0 ? R.drawable.o24_ic_sun : R.drawable.o24_ic_moon, "",
                "The sky over " + Prefs.placeName(this), skyLine, null));

        // Place pane: being on Wi-Fi is not enough; home is where the
        // ARC answers, as the last answer says.
        boolean wifi = Place.onWifi(this);
        // A three-state verdict: null means no answer has come yet, which gets its own "asking"
        // line below.
        Boolean verdict = Panes.atHome(wifi, Place.lastAnswer);
        String home = Prefs.homeLabel(this) == null ? "home" : Prefs.homeLabel(this);
        // The checks run in order. A switched-off pane wins over everything; then no Wi-Fi means
        // away; then no verdict yet; then the verdict itself.
        String placeLine = !Prefs.placeOn(this)
                ? "The Place pane is off (Settings → Look → Panes)" : !wifi
                        ? "Away: the city (not on Wi-Fi)"
                        : verdict == null
                                ? "On Wi-Fi; the glass is asking whether the ARC answers here"
                        : verdict ? "Home: " + home + " (the ARC answers here)"
                        : "Away: the city (the ARC doesn't answer on this Wi-Fi)";
        page.add(Plain.row(this, R.drawable.o24_ic_house, "", "Where you are", placeLine, null));

        String nowLine = !Prefs.companyOn(this)
                ? "Company is off (Settings → Look → Panes)"
                : "Looking for " + (Prefs.companyName(this) == null
                        ? "the named device" : Prefs.companyName(this) + "'s device")
                        + " while the glass shows";
        page.add(Plain.row(this, R.drawable.o24_ic_users, "", "Who's near", nowLine, null));
        page.add(Plain.row(this, R.drawable.o24_ic_radio, "", "What's on",
                "Off: ALPHA 2 has no feed yet", null));

        // And here in the room: the PC can be checked with a tap.
        page.heading("In this room");
        // With no ARC saved, the row says "Not set", and its tap still calls checkPc, which
        // returns at once.
        Arc arc = Prefs.arc(this);
        page.add(Plain.row(this, R.drawable.o24_ic_monitor, "", "The PC (ALPHA 2)",
                arc == null ? "Not set" : arc.host + ":" + arc.port + " · tap to check it",
                v -> checkPc())).setTag("pc");
        if (!Plain.tv(this)) {
            // The first match wins: door off, then registered, then no Wi-Fi, then the fallback
            // flag, then a shut door.
            String holder = !PhoneDoor.on(this)
                    ? "Off (Settings → Keys)" : PhoneDoor.registered
                            ? "Open on this Wi-Fi: the ARC can wake this phone"
                    : !wifi ? "Shut: not on Wi-Fi. Nothing listens, nothing polls."
                    : PhoneDoor.fallback
                            ? "Couldn't open here; the glass asks the table while it shows"
                    : "Shut: this Wi-Fi isn't one where the ARC answers";
            page.add(Plain.row(this, R.drawable.o24_ic_smartphone, "", "This phone's door", holder, null));
            page.add(Plain.row(this, R.drawable.o24_ic_play, "", "The TV: play something from your library",
                    "A thing in a vessel you accepted (On the TV)",
                    v -> startActivity(new Intent(this, ChooserActivity.class))));
            page.add(Plain.row(this, R.drawable.o24_ic_circle_pause, "", "The TV: Pause / Play",
                    "Pauses what is playing, or plays it again",
                    v -> tvVerb("toggle")));
            page.add(Plain.row(this, R.drawable.o24_ic_tv, "", "The TV: Home",
                    "Stops it and shows the TV's glass",
                    v -> tvVerb("home")));
            page.add(Plain.row(this, R.drawable.o24_ic_moon_star, "", "The TV: Sleep screen",
                    "The sky, dimmed, until a key is pressed",
                    v -> tvVerb("sleep")));
            // lastTvText keeps the previous fill's answer, so a refill shows it at once instead of
            // "Asking the ARC…" while lastTv fetches again.
            lastTv(page.add(Plain.row(this, R.drawable.o24_ic_history, "", "The TV did",
                    lastTvText == null ? "Asking the ARC…" : lastTvText,
                    null)));
        } else {
            // On the set itself: playing is asked for from the phone or watch.
            page.add(Plain.row(this, R.drawable.o24_ic_tv, "", "The TV",
                    "Say what to play (a thing in a vessel you accepted): say it on your phone or watch",
                    null));
        }
        // The watch line and the pairing code are phone-only; the code is shown split after its
        // third character.
        if (!Plain.tv(this)) {
            List<String> paired = PhoneDoor.watches(this);
            String code = PhoneDoor.code(this);
            page.add(Plain.row(this, R.drawable.o24_ic_watch, "", "The watch",
                    paired.isEmpty()
                            ? "None paired yet. Open Triolume ALPHA 2 on the watch and tap the O"
                                    + (code == null ? "" : "; the watch will show "
                                            + code.substring(0, 3) + " " + code.substring(3))
                            : "Paired: " + String.join(", ", paired), null));
        } else {
            // On the set itself: finish with the sleep result for the caller.
            page.add(Plain.row(this, R.drawable.o24_ic_moon_star, "", "Sleep screen",
                    "The sky, dimmed, until a key is pressed", v -> {
                        // On the set, this row ends the activity with result code 7 for whoever
                        // started it.
                        setResult(7);
                        finish();
                    }));
        }
    }

    /**
     * The app's own icon, loaded on its own worker; the row exists
     * already and only gains a chip when an icon actually came.
     */
    private static final ExecutorService ICONS = Executors.newSingleThreadExecutor();

    /**
     * Icon loading runs on ICONS, a separate single worker, so slow icons never queue ahead of ARC
     * requests on BG.
     */
    private void appIcon(LinearLayout row, ResolveInfo ri, PackageManager pm) {
        ICONS.execute(() -> {
            Drawable d;
            // If the icon fails to load, the row simply stays without a chip.
            try { d = ri.loadIcon(pm); }
            catch (RuntimeException missing) { return; }
            runOnUiThread(() -> {
                // Skips a finishing activity, or a row that already begins with a FrameLayout. The
                // chip is 48dp square on a TV and 40dp elsewhere, with a 14dp right margin,
                // inserted at index 0.
                if (isFinishing() || row.getChildAt(0) instanceof FrameLayout) return;
                View chip = Look.chip(this, 0, d, null);
                int px = Plain.dp(this, Plain.tv(this) ? 48f : 40f);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
                lp.rightMargin = Plain.dp(this, 14f);
                row.addView(chip, 0, lp);
            });
        });
    }

    /** Ask the PC's ARC whether it answers, and say what came back. */
    private void checkPc() {
        // With no ARC saved, nothing happens and no note is shown.
        Arc arc = Prefs.arc(this);
        if (arc == null) return;
        BG.execute(() -> {
            String note;
            try {
                // An answer that is not ok still counts as answering, but gets the "not as ALPHA
                // 2" line; an IOException's message becomes the note as is.
                note = arc.hello().ok()
                        ? "The ARC answered at " + arc.host + ". "
                        + Prefs.seatLabel(this) + " is signed in here."
                        : "The ARC answered, but not as ALPHA 2.";
            } catch (IOException e) {
                note = e.getMessage();
            }
            final String out = note;
            runOnUiThread(() -> Plain.note(this, out));
        });
    }

    /**
     * Sends the spoken text through Relay.say tagged "phone", then shows whatever line comes back
     * as a note.
     */
    private void sayLine(String spoken) {
        Arc arc = Prefs.arc(this);
        BG.execute(() -> {
            String line = Relay.say(arc, spoken, "phone");
            runOnUiThread(() -> Plain.note(this, line));
        });
    }

    /** A plain verb to the TV's queue. */
    private void tvVerb(String verb) {
        Arc arc = Prefs.arc(this);
        if (arc == null) return;
        BG.execute(() -> {
            String line;
            try {
                Arc.Reply r = arc.tvDo(verb);
                // The server's own say text is preferred; otherwise the note depends on ok.
                line = r.say() != null ? r.say()
                        : r.ok() ? "Sent to the TV." : "The TV queue said no.";
            } catch (IOException e) { line = e.getMessage(); }
            String out = line;
            runOnUiThread(() -> Plain.note(this, out));
        });
    }

    /**
     * Survives refills of this activity, so the TV row can start with its last known text.
     */
    private String lastTvText;

    /** What became of the last thing this seat sent to the TV, and
     *  what the TV is doing now; written into the given row. */
    private void lastTv(View view) {
        Arc arc = Prefs.arc(this);
        if (arc == null) return;
        // A null seat id matches no queue entry, so the line reads "Nothing sent to the TV yet".
        String me = Prefs.seatId(this);
        BG.execute(() -> {
            String line;
            try {
                Arc.Reply r = arc.tvQueue();
                Map<String, Object> mine = null;
                for (Object o : r.list("queue")) {
                    Map<String, Object> q = Arc.map(o);
                    if (me != null && me.equals(Arc.str(q, "by"))) mine = q; // latest wins
                }
                Map<String, Object> now = r.map("now");
                String st = mine == null ? null : Arc.str(mine, "state");
                String title = mine == null ? null : Arc.str(mine, "title");
                // Example: the last entry by this seat has state "taken" and title "Dusk", and now
                // has state "playing". The row reads "Dusk: the TV has it · now: playing". An
                // unknown state prints as "Dusk: <state>".
                line = mine == null ? "Nothing sent to the TV yet"
                        : "failed".equals(st) ? "Couldn't play " + title + ": " + Arc.str(mine, "reason")
                        : "queued".equals(st) ? title + ": waiting for the TV (it asks while its glass is in front)"
                        : "taken".equals(st) ? title + ": the TV has it"
                        : title + ": " + st;
                // The now part is appended only when the reply's now map is non-empty.
                if (!now.isEmpty()) line += " · now: " + Arc.str(now, "state");
            } catch (IOException e) { line = e.getMessage(); }
            final String out = line;
            // The text is cached and the row retexted on the UI thread, so the next fill starts
            // from this answer.
            runOnUiThread(() -> { lastTvText = out; Plain.retext(view, out); });
        });
    }

    /* ---- aboard --------------------------------------------------------- */

    /** The row that shows a bay waiting on the ARC. */
    private Sea wait;

    private void aboard() {
        // The suit is passed as the row's mark; the label falls back to "Not signed in".
        String suit = Prefs.seatSuit(this);
        page.add(Plain.row(this, suit, Prefs.seatLabel(this) == null ? "Not signed in" : Prefs.seatLabel(this),
                "Your seat at this table. Others see your suit " + suit + ", not your name, until you both say yes.", null));

        // Opens the ask card with no bay and no site.
        page.add(Plain.row(this, R.drawable.o24_ic_circle_plus, "+", "Put an ask on the table",
                "What is missing; your suit shows, not your name", v -> askCard(null, null)));

        // Flares waiting for our yes: each one is a card to show.
        Arc arc = Prefs.arc(this);
        // Queued on the single BG worker ahead of the table request, so the flares fetch runs
        // first; its rows come in from its own callback.
        flares(arc);

        page.heading("On the table");
        // In a quiet fill the wait row is not added, so only a visible fill shows the progress
        // row.
        if (!quiet) { page.add(wait); wait.show(); }
        BG.execute(() -> {
            Arc.Reply r;
            try { r = arc.table(); }
            catch (IOException e) {
                String why = e.getMessage();
                // quiet is read before unsettle resets it. Only a visible fill reports the failure
                // on the wait row, since a quiet fill never added it.
                runOnUiThread(() -> { boolean f = quiet; unsettle(); if (!f) wait.failAndGo(why); });
                return;
            }
            runOnUiThread(() -> {
                wait.done();
                // The reply's list is copied before reversing.
                List<Object> asks = new ArrayList<>(r.list("asks"));
                Collections.reverse(asks); // newest first
                // An empty table shows a placeholder; the loop below then adds nothing.
                if (asks.isEmpty()) page.empty(R.drawable.o24_ill_table, "Nothing is on the table. The chair is empty.");
                String newest = "";
                for (Object o : asks) {
                    Map<String, Object> ask = Arc.map(o);
                    String t = Arc.str(ask, "t");
                    // newest is the greatest t as a string; it starts at "", so any non-empty t
                    // replaces it, and with no asks "" is stored.
                    if (t != null && t.compareTo(newest) > 0) newest = t;
                    page.add(askRow(ask));
                }
                // Everything on the table is now seen.
                Prefs.setSeenAsk(this, newest);
                settle();
            });
        });
    }

    /** Flares others took, each waiting for this seat's yes or no. */
    private void flares(Arc arc) {
        // With no ARC the flares section is left out entirely.
        if (arc == null) return;
        BG.execute(() -> {
            List<Map<String, Object>> waiting = new ArrayList<>();
            try {
                for (Object o : arc.flares().list("flares")) {
                    Map<String, Object> f = Arc.map(o);
                    // Only flares in state "taken" wait for this seat's answer; the rest are
                    // ignored.
                    if ("taken".equals(Arc.str(f, "state")) ) waiting.add(f);
                }
            } catch (IOException ignored) { return; }
            if (waiting.isEmpty()) return;
            runOnUiThread(() -> {
                page.heading("Flares waiting for your yes");
                for (Map<String, Object> f : waiting) {
                    String code = Arc.str(f, "code"), from = Arc.str(f, "taken_by");
                    page.add(Plain.row(this, R.drawable.o24_ic_flame, "",
                            (from == null ? "Someone" : from) + " took your flare", code + " · tap to say yes or no",
                            v -> Plain.card(this, (from == null ? "Someone" : from) + " took your flare",
                                    "Yes gives them a key to this ARC as " + Arc.str(f, "role") + ". No burns it.",
                                    null, "Yes", () -> confirm(arc, code, true),
                                    "No", () -> confirm(arc, code, false))));
                }
            });
        });
    }

    /**
     * Sends the yes or no, then notes the result and calls fill; if a fill is already busy, that
     * call only sets again.
     */
    private void confirm(Arc arc, String code, boolean yes) {
        BG.execute(() -> {
            String line;
            try {
                Arc.Reply r = arc.flareConfirm(code, yes);
                line = r.ok() ? (yes ? "Yes: they have a key." : "No: the flare burned.")
                        : (r.say() == null ? "The ARC said no." : r.say());
            } catch (IOException e) { line = e.getMessage(); }
            final String out = line;
            runOnUiThread(() -> { Plain.note(this, out); fill(); });
        });
    }

    /**
     * The cases are checked in order and the first match wins. Revealed names come first; then an
     * empty chair, whether the ask is this seat's or not; then both yeses; then this seat's ask
     * with a sitter; then the rest.
     */
    private View askRow(Map<String, Object> ask) {
        String id = Arc.str(ask, "id"), suit = Arc.str(ask, "suit"),
                text = Arc.str(ask, "text"),
                tag = join(Arc.str(ask, "crew"), Arc.str(ask, "site"));
        Map<String, Object> chair = Arc.map(ask.get("chair"));
        boolean mine = Arc.yes(ask, "mine"), empty = ask.get("chair") == null,
                twoYes = Arc.yes(chair, "both_yes");
        List<Object> names = Arc.list(ask.get("names"));

        String line;
        View.OnClickListener tap = null;
        if (!names.isEmpty()) {
            line = "Both said yes: " + names.get(0) + " and " + names.get(1)
                    + (tag.isEmpty() ? "" : " · " + tag);
        } else if (empty && mine) {
            line = "Your ask. The chair is empty." + (tag.isEmpty() ? "" : " · " + tag);
        } else if (empty) {
            line = "The chair is empty. Tap to sit in it: “I can do this part.”"
                    + (tag.isEmpty() ? "" : " · " + tag);
            // Only an empty chair on someone else's ask can be tapped to sit.
            tap = v -> act(id, true);
        } else if (twoYes) {
            line = "Both said yes" + (tag.isEmpty() ? "" : " · " + tag);
        } else if (mine) {
            line = Arc.str(chair, "suit") + " sat in the chair. Tap to say yes: then you see each other's names."
                    + (tag.isEmpty() ? "" : " · " + tag);
            // Only this seat's own ask with someone in the chair can be tapped, to say yes.
            tap = v -> act(id, false);
        } else {
            line = "Someone sat in the chair; waiting for the two yeses." + (tag.isEmpty() ? "" : " · " + tag);
        }
        return Plain.row(this, suit, text, line, tap);
    }

    /**
     * Example: ("North", "Dock") gives "North · Dock", and (null, "Dock") gives "Dock". Two nulls
     * or empties give "", which askRow reads as no tag.
     */
    private static String join(String a, String b) {
        StringBuilder s = new StringBuilder();
        if (a != null && !a.isEmpty()) s.append(a);
        if (b != null && !b.isEmpty()) s.append(s.length() > 0 ? " · " : "").append(b);
        return s.toString();
    }

    /**
     * sit chooses between arc.sit and arc.yes. With no say text, an ok yes reports unmasking when
     * the reply's unmasked flag is set.
     */
    private void act(String id, boolean sit) {
        Arc arc = Prefs.arc(this);
        BG.execute(() -> {
            String line;
            try {
                Arc.Reply r = sit ? arc.sit(id) : arc.yes(id);
                line = r.say() != null ? r.say()
                        : r.ok() ? (sit ? "You sat in the chair."
                                : Arc.yes(r.m, "unmasked")
                                        ? "Both said yes: the two of you see each other's names."
                                        : "You said yes.")
                        : "The table said no.";
            } catch (IOException e) { line = e.getMessage(); }
            final String out = line;
            runOnUiThread(() -> { Plain.note(this, out); fill(); });
        });
    }

    /** The card for putting a new ask on the table. */
    void askCard(String bay, String site) {
        // The bay parameter shadows the field and is passed to arc.ask as given, together with
        // site.
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        EditText what = Plain.field(this, "What is missing?",
                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        body.addView(what);
        Plain.card(this, "Put an ask on the table",
                "Everyone at the table sees it with your suit " + Prefs.seatSuit(this) + ", not your name.",
                body, "Put it on the table", () -> {
                    String text = what.getText().toString().trim();
                    // A blank ask is refused with a note before any request is sent.
                    if (text.isEmpty()) { Plain.note(this, "Say what is missing first."); return; }
                    Arc arc = Prefs.arc(this);
                    BG.execute(() -> {
                        String line;
                        try {
                            Arc.Reply r = arc.ask(text, site, bay);
                            line = r.ok() ? "It's on the table with your suit."
                                    : (r.say() == null ? "The table said no." : r.say());
                        } catch (IOException e) { line = e.getMessage(); }
                        final String out = line;
                        runOnUiThread(() -> { Plain.note(this, out); fill(); });
                    });
                }, "Not now", null);
    }

    /* ---- ships ---------------------------------------------------------- */

    private void ships() {
        // As in aboard, the wait row appears only on a visible fill.
        if (!quiet) { page.add(wait); wait.show(); }
        Arc arc = Prefs.arc(this);
        BG.execute(() -> {
            Arc.Reply keep, islands;
            // Both requests share one try, so a keep failure skips the islands request, and either
            // failure takes the error path.
            try { keep = arc.keep(); islands = arc.islands(); }
            catch (IOException e) { {
                String why = e.getMessage();
                runOnUiThread(() -> { boolean f = quiet; unsettle(); if (!f) wait.failAndGo(why); });
            }
                return; }
            runOnUiThread(() -> {
                wait.done();
                page.heading("My ARC");
                // n counts uploads, kept islands and saved skies together; only all three empty
                // shows the placeholder.
                int n = 0;
                for (Object o : keep.list("uploads")) {
                    Map<String, Object> u = Arc.map(o);
                    page.add(Plain.row(this, R.drawable.o24_ic_upload, "",
                            Arc.str(u, "title"),
                            "Your upload · " + stamp(Arc.str(u, "stamp")) + " · kept on the PC, never public", null));
                    n++;
                }
                for (Object o : keep.list("islands")) {
                    Map<String, Object> k = Arc.map(o);
                    page.add(Plain.row(this, R.drawable.o24_ic_bookmark, "",
                            Arc.str(k, "title"), "An island you kept", null));
                    n++;
                }
                for (Object o : keep.list("skies")) {
                    Map<String, Object> s = Arc.map(o);
                    page.add(Plain.row(this, R.drawable.o24_ic_moon_star, "",
                            "The sky over " + Arc.str(s, "place"),
                            Arc.str(s, "date") + " " + Arc.str(s, "time") + " · Reality", null));
                    n++;
                }
                if (n == 0) page.empty(R.drawable.o24_ill_night, "Nothing kept yet. On the PC: say a name at the doorway and keep it.");

                page.heading("Islands");
                // Every island from the second reply becomes a row, tappable when it is playable.
                for (Object o : islands.list("islands")) page.add(islandRow(Arc.map(o)));

                // The same kit-or-keeper test as the tools bay, without the seat id check.
                if (Plain.kitCcc(this) || Prefs.keeper(this)) {
                    page.heading("Ships you hold a key to");
                    page.add(Plain.row(this, R.drawable.o24_ic_building_2, "\u2666", "CCC's ship",
                            "The board (all fake)", v -> go(BoardActivity.class)));
                }
                settle();
            });
        });
    }

    /**
     * One island: its stamp, where it is claimed, credits and split.
     * With a page or media it is tappable and goes to the TV.
     */
    private View islandRow(Map<String, Object> m) {
        String title = Arc.str(m, "title");
        StringBuilder meta = new StringBuilder(stamp(Arc.str(m, "stamp")));
        // Any state other than "claimed", including a missing one, is shown as a community island.
        if ("claimed".equals(Arc.str(m, "state"))) {
            meta.append(" · Claimed · in ").append(Arc.str(m, "studio"));
        } else meta.append(" · a community island");
        List<Object> credits = Arc.list(m.get("credits"));
        if (!credits.isEmpty()) meta.append(" · Credit: ").append(String.join(", ", strs(credits)));
        Map<String, Object> split = Arc.map(m.get("split"));
        Map<String, Object> named = Arc.map(split.get("named"));
        // Example: named {"crew": 50, "site": 33.33} appends " · Split: crew 50% · site 33.3%", in
        // the map's iteration order.
        if (!named.isEmpty()) {
            meta.append(" · Split: ");
            boolean first = true;
            for (Map.Entry<String, Object> e : named.entrySet()) {
                meta.append(first ? "" : " · ").append(e.getKey()).append(' ').append(pct(e.getValue())).append('%');
                first = false;
            }
        }
        // Playable when there is a page or any media. The hint prefers "open" when a page exists,
        // and the tap sends only the title to tvPlay.
        boolean playable = Arc.str(m, "page") != null || !Arc.list(m.get("media")).isEmpty();
        if (playable) meta.append(Arc.str(m, "page") != null
                ? " · tap to open it on the TV" : " · tap to play it on the TV");
        return Plain.row(this, playable ? R.drawable.o24_ic_play : R.drawable.o24_ic_map, "", title,
                meta.toString(), playable ? v -> tvPlay(title) : null);
    }

    /** A whole number prints without a decimal point. */
    private static String pct(Object v) {
        // Example: 50.0 prints "50" and 33.333 prints "33.3"; a non-number is printed with
        // String.valueOf.
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d)
                    ? String.valueOf((long) d)
                    : String.format(Locale.US, "%.1f", d);
        }
        return String.valueOf(v);
    }

    private static List<String> strs(List<Object> xs) {
        List<String> out = new ArrayList<>();
        for (Object x : xs) out.add(String.valueOf(x));
        return out;
    }

    /**
     * Null means "Reality". The four known stamps match case-insensitively, so "THEORY" becomes
     * "Theory", and any other value passes through unchanged.
     */
    static String stamp(String s) {
        if (s == null) return "Reality";
        switch (s.toLowerCase(Locale.US)) {
            case "creative": return "Creative";
            case "private": return "Private";
            case "theory": return "Theory";
            case "reality": return "Reality";
            default: return s;
        }
    }

    /**
     * The reply's say text takes priority; otherwise the note depends on ok, and an IOException's
     * message is shown as is.
     */
    private void tvPlay(String title) {
        Arc arc = Prefs.arc(this);
        BG.execute(() -> {
            String line;
            try {
                Arc.Reply r = arc.tvPlay(title);
                line = r.say() != null ? r.say()
                        : r.ok() ? "Sent to the TV." : "The TV queue said no.";
            } catch (IOException e) { line = e.getMessage(); }
            final String out = line;
            runOnUiThread(() -> Plain.note(this, out));
        });
    }
}
