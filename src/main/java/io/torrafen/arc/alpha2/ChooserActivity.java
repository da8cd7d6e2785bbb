/*
 * Builds the library screen from saved preferences and refreshes it from the server. fill()
 * redraws everything below the header each time: the page switches, then, when signed in, the
 * pending offers and the saved vessels with their things. flip(), refresh(), answer() and play()
 * run their network calls on one shared single-thread worker, so those tasks run in the order they
 * were queued. Each then comes back on the UI thread with a note, or with a redraw for refresh().
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Your library: the switches for what's on your pages, the vessels offered to you (accept or
 * later), and the vessels you accepted with their things, played on the TV or opened here.
 * The Launcher reads the saved choices again when this closes.
 */
public class ChooserActivity extends Activity implements Look.World {

    /** One background worker for the whole process. */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    /** The page switches (LauncherRules.ALL) and their names. */
    private static final String[][] SWITCHES = {
            {"ccc", "CCC \u2014 work"}, {"where", "The where-line"}, {"weather", "Weather"}, {"cal", "Calendar"}};

    private Plain.Page page;
    /**
     * The last offers fetched; empty until refresh() returns, and left as they were when a refresh
     * fails.
     */
    private List<VesselRules.Offer> offers = new ArrayList<>();

    /**
     * Picks the home or work look through Look.homeOrWork.
     */
    @Override public int lookWorld() { return Look.homeOrWork(this); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        page = new Plain.Page(this, "Your library", "What's on your pages, and the vessels offered to you");
        page.icon(R.drawable.o24_ic_library);
        setContentView(page.scroll);
        // Drawn first from saved data so the screen is never blank; refresh() then redraws with
        // the server's answer.
        fill();
        refresh();
    }

    private void fill() {
        page.clearAfterHeader();
        page.heading("What's on my pages");
        LauncherRules.Chosen ch = Prefs.chosen(this);
        for (String[] s : SWITCHES) {
            // Each row's tap flips the state it had when drawn; fill() redraws afterwards, so that
            // state stays current.
            boolean on = ch.on(s[0]);
            page.add(Plain.row(this, 0, on ? "\u25cf" : "\u25cb", s[1],
                    on ? "On \u00b7 tap to take it off" : "Off \u00b7 tap to put it on", v -> flip(ch, s[0], !on)));
        }
        // Without sign-in only the switches show, and there are no offers or vessels.
        if (!Prefs.signedIn(this)) { page.words("Sign this device in first: Settings \u2192 Keys."); return; }
        if (!offers.isEmpty()) page.heading("Offered to you");
        for (VesselRules.Offer o : offers) {
            page.add(Plain.row(this, R.drawable.o24_ic_circle_plus, "+", o.shows,
                    (o.kind == null ? "" : o.kind + " \u00b7 ") + "tap to accept it or leave it for later",
                    v -> Plain.card(this, o.shows, "Accept puts it in your library. Later leaves it offered.",
                            null, "Accept", () -> answer(o.id, true), "Later", () -> answer(o.id, false))));
        }
        page.heading("Your vessels");
        List<VesselRules.Vessel> library = Prefs.library(this);
        if (library.isEmpty()) page.empty(R.drawable.o24_ill_room, "No vessels yet: accept one that's offered to you.");
        for (VesselRules.Vessel v : library) {
            // The vessel's own row plays its top thing: the first with a page, else the first.
            VesselRules.Thing top = VesselRules.top(v);
            // The vessel row is tappable only when VesselRules.top finds a thing.
            page.add(Plain.row(this, R.drawable.o24_ic_archive, "", v.shows,
                    (v.kind == null ? "" : v.kind + " \u00b7 ") + v.things.size() + (v.things.size() == 1 ? " thing" : " things"),
                    top == null ? null : x -> thing(v, top)));
            for (VesselRules.Thing t : v.things) {
                // A thing without a title shows its code; without a date it shows its kind.
                page.add(Plain.row(this, R.drawable.o24_ic_play, "", t.title == null ? t.code : t.title,
                        t.date != null ? t.date : t.kind, x -> thing(v, t)));
            }
        }
    }

    /** Saved as chosen, and sent as LauncherActivity.pushPages sends them. */
    private void flip(LauncherRules.Chosen ch, String key, boolean on) {
        // The shared Chosen object is changed in place, and chosenYet marks that a choice was
        // made.
        ch.on.put(key, on);
        ch.chosenYet = true;
        Prefs.setChosen(this, ch);
        Arc arc = Prefs.arc(this);
        // Sent only when signed in; a failed send is ignored and the local save stands.
        if (Prefs.signedIn(this)) BG.execute(() -> {
            try { arc.setPages(Arc.map(ch.toMap().get("chosen")), Arc.map(ch.toMap().get("watch")), ch.lang); }
            catch (IOException ignored) { }
        });
        fill();
    }

    /** The library and its offers, kept as the Launcher keeps them. */
    private void refresh() {
        if (!Prefs.signedIn(this)) return;
        Arc arc = Prefs.arc(this);
        BG.execute(() -> {
            List<VesselRules.Offer> got = null;
            String err = null;
            try {
                Arc.Reply r = arc.library();
                // Only an ok reply saves the library and replaces the offers; any other reply
                // shows the server's line or a fallback.
                if (r.ok()) { Prefs.setLibrary(this, r.m); got = VesselRules.offers(r.m); }
                else err = r.say() != null ? r.say() : "The ARC said no.";
            } catch (IOException e) { err = e.getMessage(); }
            List<VesselRules.Offer> now = got;
            String out = err;
            runOnUiThread(() -> {
                // Skips the redraw once the activity is finishing.
                if (isFinishing()) return;
                if (out != null) Plain.note(this, out);
                // On failure the old offers are kept, but the screen still redraws from the saved
                // library.
                if (now != null) offers = now;
                fill();
            });
        });
    }

    private void answer(String rid, boolean yes) {
        Arc arc = Prefs.arc(this);
        BG.execute(() -> {
            String line;
            try {
                Arc.Reply r = arc.answer(rid, yes);
                // The server's own line wins over the ok/not-ok fallback.
                line = r.say() != null ? r.say()
                        : r.ok() ? (yes ? "It's in your library." : "Left for later.") : "The ARC said no.";
            } catch (IOException e) { line = e.getMessage(); }
            String out = line;
            runOnUiThread(() -> Plain.note(this, out));
        });
        // The same worker runs this after the answer.
        refresh();
    }

    /** Play it on the TV, or open its page here when it has one. */
    private void thing(VesselRules.Vessel v, VesselRules.Thing t) {
        String title = t.title == null ? t.code : t.title;
        // A one-slot array, so the button's lambda can dismiss the card, which is made after the
        // button.
        Dialog[] card = {null};
        // The open-here button exists only when the thing has a URL.
        View here = t.url == null ? null : Plain.button(this, "Open it here", 0, x -> {
            card[0].dismiss();
            startActivity(PageActivity.open(this, t.url, v.code, t.code, title));
        });
        card[0] = Plain.card(this, title, "From " + v.shows, here, "Play it on the TV", () -> play(v.code, t.code),
                "Not now", null);
    }

    private void play(String vessel, String thing) {
        Arc arc = Prefs.arc(this);
        BG.execute(() -> {
            String line;
            try {
                Arc.Reply r = arc.tvPlayThing(vessel, thing);
                // The server's line wins; otherwise ok says it was sent and anything else says the
                // queue refused.
                line = r.say() != null ? r.say() : r.ok() ? "Sent to the TV." : "The TV queue said no.";
            } catch (IOException e) { line = e.getMessage(); }
            String out = line;
            runOnUiThread(() -> Plain.note(this, out));
        });
    }
}
