/*
 * Builds one scrolling page for whichever doorway the launching intent names in EXTRA, defaulting
 * to SHIPS when the extra is missing. build() sets up the scroll view and the body column, then a
 * switch hands off to one page method. Each page method fills body through the small helpers
 * head(), words() and muted(). Pages that talk to the ARC do their network calls on
 * LauncherActivity.BG through run(), and touch views again only inside runOnUiThread. The DOG and
 * watch pages redraw by clearing body and calling their page method again.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A doorway the Launcher opens: My ARC (My islands + the store), Metallica and
 *  Dogstar's night islands, Sinsationull, Learn/Make (theory), and the sky tonight. */
public class RoomActivity extends Activity implements Look.World {

    /**
     * Intent extra key under which open() and outside callers pass the doorway kind; the value
     * must be one of the constants below.
     */
    static final String EXTRA = "io.torrafen.arc.alpha2.ROOM";
    /**
     * Doorway kinds matched by the switch in build(); any other string, as well as SHIPS itself,
     * falls through to ships().
     */
    static final String SHIPS = "ships", SKY = "sky", DOG = "dog", MET = "met",
                        ANOTHER = "another", WATCH = "watch", WORLD = "world",
                        LEARN = "learn", MAKE = "make";

    /**
     * Read once in onCreate and never changed afterwards, so one activity instance always shows
     * one doorway.
     */
    private String kind;
    /**
     * Root column of the page. Every page method appends to it, and the redraw paths empty it with
     * removeAllViews() before rebuilding.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Opening a doorway with no extra, such as a plain launch of this activity, leads to the
        // My ARC page.
        kind = getIntent().getStringExtra(EXTRA);
        if (kind == null) kind = SHIPS;
        build();
    }

    /**
     * Look uses this value when styling the page, and the result comes from Look.homeOrWork, not
     * from kind.
     */
    @Override public int lookWorld() {
        return Look.homeOrWork(this);
    }

    private void build() {
        // Look.enter runs before any view is created, so every widget made below is built after
        // it.
        Look.enter(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Look.bg(this));
        // body has to exist before the switch, because head(), words() and every page method add
        // straight to it.
        body = Ui.column(this);
        int pad = Plain.dp(this, 18);
        body.setPadding(pad, Plain.dp(this, 24), pad, Plain.dp(this, 48));
        scroll.addView(body);
        setContentView(scroll);

        // LEARN and MAKE get only a header and one line of text; the other kinds each have a page
        // method of their own.
        switch (kind) {
            case SKY:     sky(); break;
            case DOG:     dog(); break;
            case MET:     met(); break;
            case WORLD:   world(); break;
            case WATCH:   watch(); break;
            case ANOTHER: another(); break;
            case LEARN:
                head("Learn", "the Book, one page at a time", "Theory");
                words("Learning on the ARC: guides from the Book, one page at a time. Comes with a later ALPHA 2 build.");
                break;
            case MAKE:
                head("Make", "bottles, faces and pages", "Theory");
                words("Making on the ARC: bottles, faces and pages you build and hand around. Comes with a later ALPHA 2 build.");
                break;
            default:      ships(); break;   // My ARC: kept things, islands, store
        }
    }

    // --- page building ---

    private void head(String title, String sub, String stamp) {
        // Header row: the back control takes all spare width (weight 1), and the stamp, when there
        // is one, sits at the right after a 10dp gap.
        LinearLayout top = new LinearLayout(this);
        top.setGravity(android.view.Gravity.CENTER_VERTICAL);
        top.addView(Ui.handle(this, "← Back to your pages", v -> finish()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A null stamp leaves out both the spacer and the stamp, as on the SHIPS, another-device
        // and watch pages.
        if (stamp != null) {
            top.addView(new View(this), new LinearLayout.LayoutParams(Plain.dp(this, 10), 1));
            top.addView(Ui.stamp(this, stamp));
        }
        body.addView(top);
        body.addView(Ui.doorHead(this, "Doorway", title, sub), Ui.wide(this, 16));
    }

    /**
     * Body text with a 12dp wide layout; muted() below uses the muted flag and a 4dp layout
     * instead.
     */
    private void words(String s) {
        body.addView(Ui.line(this, s, false), Ui.wide(this, 12));
    }

    private void muted(String s) {
        body.addView(Ui.line(this, s, true), Ui.wide(this, 4));
    }

    // --- network ---

    private static void run(Activity a, Runnable job) {
        // Queues the job on the shared LauncherActivity.BG executor. The job must not touch views
        // directly and has to go through runOnUiThread or note().
        LauncherActivity.BG.execute(job);
    }

    private void note(String msg) {
        // Posts the message to the UI thread, so background jobs can report either a result or an
        // exception message.
        runOnUiThread(() -> Plain.note(this, msg));
    }

    // --- My ARC: My islands + the store ---

    private void ships() {
        // ht[0] and ht[1] become the page title and subtitle; with a null stamp, no stamp is
        // shown.
        String[] ht = LauncherRules.doorWords(SHIPS);
        head(ht[0], ht[1], null);

        // The three host columns are added in order before any content exists, so the sections
        // keep their order even though the kept and store hosts are filled later by the background
        // reply.
        LinearLayout keptHost = Ui.column(this);
        LinearLayout islandsHost = Ui.column(this);
        LinearLayout storeHost = Ui.column(this);
        body.addView(Ui.sec(this, "My ARC · kept things", null));
        body.addView(keptHost);
        body.addView(Ui.sec(this, "My islands", null));
        body.addView(islandsHost);
        body.addView(Ui.sec(this, "The store", null));
        body.addView(storeHost);

        body.addView(Ui.sec(this, "Records", null));
        LinearLayout arch = Ui.panel(this);
        arch.addView(Ui.line(this, "The ARChive", false));
        arch.addView(Ui.line(this, "ALPHA 1, read-only · every old build, by name and date, in Claude\\ARChive\\ALPHA 1\\ on the PC", true));
        body.addView(arch);

        // What you chose in the Launcher room: the bones, as tiles.
        LauncherRules.Chosen ch = Prefs.chosen(this);
        // Island tiles come only from local choices (Prefs.chosen), so they appear at once, even
        // when there is no ARC.
        if (ch.on("dog")) islandsHost.addView(
                card("Dogstar's night", "Val Air · 18 Oct 2026 · Reality", v -> open(DOG)),
                Ui.wide(this, 8));
        if (ch.on("met")) islandsHost.addView(
                card("Metallica Island", "unclaimed · the empty chair · Theory", v -> open(MET)),
                Ui.wide(this, 8));
        // A single "sins" choice adds two tiles, and both open the WORLD doorway.
        if (ch.on("sins")) {
            islandsHost.addView(
                card("Twyn Kiels' island", "in Sinsationull", v -> open(WORLD)),
                Ui.wide(this, 8));
            islandsHost.addView(
                card("The saga's rooms", "in Sinsationull", v -> open(WORLD)),
                Ui.wide(this, 8));
        }
        // Runs after all three checks. An empty host means nothing was chosen, so it gets the
        // styled illustration or a plain panel, depending on Look.styled.
        if (islandsHost.getChildCount() == 0) {
            islandsHost.addView(Look.styled(this)
                    ? Look.empty(this, R.drawable.o24_ill_doorway, "No vessels here yet: they are in Your library (hold the page → Your library).")
                    : empty("No vessels here yet: they are in Your library (hold the page → Your library)."));
        }

        Arc arc = Prefs.arc(this);
        // With no ARC connection the page stops here: the kept and store sections stay as bare
        // headings with no content under them.
        if (arc == null) return;
        run(this, () -> {
            Arc.Reply keep;
            Arc.Reply st;
            // Both requests share one try. If store() throws after keep() succeeded, nothing at
            // all is shown except the error message.
            try {
                keep = arc.keep();
                st = arc.store();
            } catch (IOException e) {
                note(e.getMessage());
                return;
            }
            // Views may only change on the UI thread, so the whole fill happens in one posted
            // block after both replies have arrived.
            runOnUiThread(() -> {
                for (Object o : keep.list("islands")) {
                    Map<String, Object> it = Arc.map(o);
                    keptHost.addView(card(Arc.str(it, "title"), "an island you kept", null),
                            Ui.wide(this, 8));
                }
                // Each kept sky becomes a card titled from its place, with date and time joined by
                // a space on the second line. Cards built with a null tap are not clickable.
                for (Object o : keep.list("skies")) {
                    Map<String, Object> sk = Arc.map(o);
                    keptHost.addView(card("The sky over " + Arc.str(sk, "place"),
                            Arc.str(sk, "date") + " " + Arc.str(sk, "time") + " · Reality", null),
                            Ui.wide(this, 8));
                }
                for (Object o : keep.list("uploads")) {
                    Map<String, Object> u = Arc.map(o);
                    keptHost.addView(card(Arc.str(u, "title"), "your upload · kept on the PC, never public", null),
                            Ui.wide(this, 8));
                }
                // This check reads the flag stored on this phone, not the ARC reply, so a MET keep
                // made on the MET page shows up here even though the server never heard of it.
                if (Prefs.kept(this, "met"))
                    keptHost.addView(card("Metallica Island", "kept on this phone", null), Ui.wide(this, 8));
                // The empty state is checked only after the ARC items and the local MET flag have
                // been added.
                if (keptHost.getChildCount() == 0)
                    keptHost.addView(Look.styled(this) ? Look.empty(this, R.drawable.o24_ill_night, "Nothing kept yet.") : empty("Nothing kept yet."));

                // The store has no big art: it stays text, listing by listing.
                List<Object> ls = st.list("listings");
                // Shows at most six listings: with 10 listings only the first 6 appear, and with 3
                // all 3 appear. subList with min() never goes past the end.
                for (Object o : ls.subList(0, Math.min(6, ls.size()))) {
                    Map<String, Object> l = Arc.map(o);
                    LinearLayout row = Ui.panel(this);
                    LinearLayout head = new LinearLayout(this);
                    head.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    LinearLayout info = Ui.column(this);
                    info.addView(Plain.text(this, Arc.str(l, "title"), 17, Look.ink(this), Plain.uiBold(this)));
                    info.addView(Plain.text(this, "from " + Arc.str(l, "seller") + " · fake ledger", 14, Look.ink2(this), Plain.ui(this)));
                    head.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    // Cents become dollars in US format: 1999 gives $19.99. A missing price_cents
                    // counts as 0 and shows $0.00.
                    head.addView(Plain.text(this, String.format(Locale.US, "$%.2f",
                                    Arc.num(l, "price_cents", 0L) / 100.0),
                            18, Look.accent(this), Plain.uiBold(this)));
                    row.addView(head);
                    // id and title are copied into locals so the Buy lambda keeps this listing's
                    // values. The price is looked up from the map l again when the button is
                    // tapped.
                    String id = Arc.str(l, "id");
                    String title = Arc.str(l, "title");
                    row.addView(Ui.acts(this, Tiles.act(this, "Buy", true,
                            v -> gate(arc, id, title, Arc.num(l, "price_cents", 0L)))));
                    storeHost.addView(row, Ui.wide(this, 8));
                }
                // The empty check uses the whole listing, and the message is a plain panel, with
                // no styled variant.
                if (ls.isEmpty()) storeHost.addView(empty("Nothing for sale."));
            });
        });
    }

    /** A tile with a picture, a title and a line. */
    private View card(String title, String line, View.OnClickListener onTap) {
        // Every card gets the same untitled NightPoster at 64×64 dp; only the title and line
        // differ.
        LinearLayout card = Tiles.card(this);
        card.setGravity(android.view.Gravity.CENTER_VERTICAL);
        card.addView(new Tiles.NightPoster(this, null),
                new LinearLayout.LayoutParams(Plain.dp(this, 64), Plain.dp(this, 64)));
        LinearLayout words = Ui.column(this);
        words.setPadding(Plain.dp(this, 12), 0, 0, 0);
        words.addView(Plain.text(this, title, 17, Look.ink(this), Plain.uiBold(this)));
        words.addView(Plain.text(this, line, 14, Look.ink2(this), Plain.ui(this)));
        card.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Only cards with a tap handler are made clickable and focusable; cards with a null
        // handler just display.
        if (onTap != null) {
            card.setOnClickListener(onTap);
            card.setFocusable(true);
        }
        return card;
    }

    /**
     * Plain muted panel, used on the unstyled path and for an empty store.
     */
    private View empty(String why) {
        LinearLayout p = Ui.panel(this);
        p.addView(Ui.line(this, why, true));
        return p;
    }

    private void open(String next) {
        // Starts a new instance of this same activity for the other doorway, so Back returns to
        // the page that opened it.
        startActivity(new Intent(this, RoomActivity.class).putExtra(EXTRA, next));
    }

    /**
     * The buy happens only after the confirm action in the Plain.card dialog; Cancel passes null
     * and does nothing. The purchase uses the listing id as the SKU.
     */
    private void gate(Arc arc, String sku, String title, long cents) {
        Plain.card(this, "Buying is for adults",
            title + String.format(Locale.US, " · $%.2f.", cents / 100.0)
                + " Your seat says who you are; the ARC checks it. No money moves: the ledger is fake.",
            null, "I'm 18 or older · Buy", () -> run(this, () -> {
                String msg;
                try {
                    Arc.Reply r = arc.buy(sku);
                    // On success the fixed text is shown; otherwise the server's say() is shown,
                    // or a fallback when say() is null.
                    msg = r.ok() ? "Bought (fake ledger)." : (r.say() != null ? r.say() : "The store said no.");
                } catch (IOException e) {
                    msg = e.getMessage();
                }
                note(msg);
            }), "Cancel", null);
    }

    // --- Dogstar's night: an island ---

    private void dog() {
        // The Keep/Share label below is decided once, when the page is built; keepDog() rebuilds
        // the page so that the label can change.
        head("Dogstar's night", "an island · the sky over Val Air that night", "Reality");
        Tiles.NightPoster sky = new Tiles.NightPoster(this, "Dogstar's night\nVal Air · 18 Oct 2026");
        body.addView(sky, new LinearLayout.LayoutParams(-1, Plain.dp(this, 260)));
        muted("The show is Dogstar's. The film is Twyn Kiels'. Shot in Val Air Ballroom, West Des Moines.");
        body.addView(Ui.acts(this,
            Ui.act(this, "Play here", true, v -> startActivity(new Intent(this, PageActivity.class)
                    .putExtra("io.torrafen.arc.alpha2.URL",
                            "https://northlight.example/vessel/salt-lagoon-zephyr-92/paddle-rook-sunset-87")
                    .putExtra("io.torrafen.arc.alpha2.TITLE", "Dogstar's night"))),
            Ui.act(this, "Play on the TV", false, v -> tv()),
            Ui.act(this, Prefs.kept(this, DOG) ? "Share" : "Keep", false, v -> keepDog())));
    }

    /**
     * With no ARC the TV button does nothing, not even a note.
     */
    private void tv() {
        Arc arc = Prefs.arc(this);
        if (arc == null) return;
        run(this, () -> {
            String msg;
            try {
                Arc.Reply r = arc.tvPlay("dogstar night");
                // The order here differs from gate(): any server message comes first, and only
                // when say() is null do ok() and the two fallbacks decide the text.
                msg = r.say() != null ? r.say() : (r.ok() ? "Sent to the TV." : "The TV queue said no.");
            } catch (IOException e) {
                msg = e.getMessage();
            }
            note(msg);
        });
    }

    /** Keep an island: the first tap keeps it in My ARC and redraws the page,
     *  where the row reads "Share"; a second tap hands it on. */
    private void keepDog() {
        // Once kept, the same button shares the island's link instead of calling the ARC again.
        if (Prefs.kept(this, DOG)) {
            share("Dogstar's night", "https://northlight.example/vessel/salt-lagoon-zephyr-92/paddle-rook-sunset-87");
            return;
        }
        Arc arc = Prefs.arc(this);
        if (arc == null) return;
        run(this, () -> {
            String msg;
            try {
                Arc.Reply r = arc.keepIsland("dogstar night", "Dogstar's night");
                msg = r.ok() ? "Kept in My ARC · Dogstar's night" : r.say();
                // The local flag is set only when the ARC accepts, so a refused or failed keep
                // leaves the button reading Keep.
                if (r.ok()) Prefs.keep(this, DOG);
            } catch (IOException e) {
                msg = e.getMessage();
            }
            note(msg);
            // Redraws after every attempt, whether it worked or not. Clearing body first keeps the
            // header from being added twice, and dog() reads the kept flag again to pick the
            // label.
            runOnUiThread(() -> { body.removeAllViews(); dog(); });
        });
    }

    private void share(String title, String line) {
        // Plain-text send intent whose subject is the title and whose text is the title and the
        // line joined with a dot.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title + " · " + line);
        try {
            startActivity(Intent.createChooser(send, "Share " + title));
        } catch (RuntimeException e) { Plain.note(this, "Nothing on this phone shares that."); }
    }

    // --- Metallica Island: fans' covers, unclaimed, the empty chair ---

    private void met() {
        // A page built only on this phone: nothing here reaches the ARC.
        head("Metallica Island", "a community island", "Theory");
        body.addView(new Tiles.MetPoster(this), new LinearLayout.LayoutParams(-1, Plain.dp(this, 220)));
        words("Fans' covers · unclaimed · the empty chair");

        body.addView(Ui.sec(this, "Fans' covers", null));
        LinearLayout covers = Ui.panel(this);
        covers.addView(Ui.line(this, "Covers that fans bring to the island, each credited to the one who played it.", false));
        covers.addView(Ui.line(this, "Bring yours from My ARC.", true));
        body.addView(covers);

        body.addView(Ui.sec(this, "The empty chair", null));
        LinearLayout chair = Ui.panel(this);
        chair.addView(Ui.line(this, "Nobody has claimed this island. The chair at its table waits for the band. If they claim it, it is theirs.", false));
        body.addView(chair);

        body.addView(Ui.acts(this,
            Ui.act(this, Prefs.kept(this, MET) ? "Kept" : "Keep", true, v -> {
                Prefs.keep(this, MET);
                Plain.note(this, "Kept in My ARC · Metallica Island");
                ((TextView) v).setText("Kept");
            })));
    }

    // --- a world on the engine: Sinsationull and its saga ---

    private void world() {
        // Both island rows share the "sins-" key prefix that room() uses, so their kept state is
        // separate from the SHIPS-page "sins" choice.
        head("Sinsationull", "a world on the ARC Engine", "Creative");
        words("A game on the engine. Its places are islands you can keep, and its sky can be a pane behind your icons.");

        body.addView(Ui.sec(this, "Islands in the world", null));
        room("tk", "Twyn Kiels' island", "The band inside the world · the mask, two as one");
        room("saga", "The saga's rooms", "Rooms open as they are made");

        body.addView(Ui.sec(this, "The world's sky", null));
        LinearLayout skyPanel = Ui.panel(this);
        skyPanel.addView(Ui.line(this, "Put Sinsationull's sky behind your icons.", false));
        skyPanel.addView(Ui.acts(this,
            Ui.act(this, "Use the Sinsationull pane", true, v -> {
                // Saves "sins" as the pane choice, then finishes this doorway and goes back to
                // whatever opened it.
                Prefs.setPane(this, "sins");
                Plain.note(this, "The glass: Sinsationull");
                finish();
            })));
        body.addView(skyPanel);
    }

    /** One island row: a painted gradient, its name and line, and Enter, Keep
     *  and Share. */
    private void room(String island, String name, String line) {
        // Vertical card: a 90dp painted banner, then the name, the line, and the three actions.
        LinearLayout card = Tiles.card(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.addView(new View(this) {
            // The paint is made once per view, but the shader is rebuilt on every draw because it
            // uses the view's current width and height.
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                // Diagonal gradient from the top-left to the bottom-right corner, clamped, inside
                // a rectangle with 12dp rounded corners.
                p.setShader(new LinearGradient(0, 0, getWidth(), getHeight(),
                        0xFF5A28AA, 0xFF14082A, Shader.TileMode.CLAMP));
                c.drawRoundRect(0, 0, getWidth(), getHeight(), Plain.dp(getContext(), 12),
                        Plain.dp(getContext(), 12), p);
            }
        }, new LinearLayout.LayoutParams(-1, Plain.dp(this, 90)));
        card.addView(Plain.text(this, name, 18, Look.ink(this), Plain.uiBold(this)), Ui.wide(this, 8));
        card.addView(Plain.text(this, line, 14, Look.ink2(this), Plain.ui(this)));
        // Enter only shows a note; it does not open anything.
        card.addView(Ui.acts(this,
            Tiles.act(this, "Enter", true, v -> Plain.note(this,
                    "The world opens here when Sinsationull is installed: it is its own app on the engine.")),
            Tiles.act(this, Prefs.kept(this, "sins-" + island) ? "Kept" : "Keep", false, v -> {
                // The key is per island, e.g. room("tk", ...) stores "sins-tk", so each row keeps
                // its own state.
                Prefs.keep(this, "sins-" + island);
                Plain.note(this, "Kept in My ARC · " + name);
                ((TextView) v).setText("Kept");
            }),
            Tiles.act(this, "Share", false, v -> share(name, "an island in Sinsationull"))));
        body.addView(card, Ui.wide(this, 10));
    }

    // --- The sky tonight: over your place, through your seat ---

    private void sky() {
        // The header and the numbers below are computed once; the drawn sky reads the place again
        // on each onDraw.
        head("The sky tonight", "over " + Prefs.placeName(this), "Reality");
        View skyView = new View(this) {
            final SkyHome sky = new SkyHome();
            @Override protected void onDraw(Canvas c) {
                // ll[0] and ll[1] are passed to SkyHome.draw with the current time, so every
                // redraw shows the sky at that moment.
                double[] ll = Prefs.where(getContext());
                sky.draw(getContext(), c, getWidth(), getHeight(), ll[0], ll[1],
                        System.currentTimeMillis(), Float.NaN, false, false, true);
            }
        };
        body.addView(skyView, new LinearLayout.LayoutParams(-1, Plain.dp(this, 340)));

        double[] ll = Prefs.where(this);
        long now = System.currentTimeMillis();
        // The same place and time go to Sky.sun and Sky.moon, so the text matches one instant.
        double[] sun = Sky.sun(ll[0], ll[1], now), moon = Sky.moon(ll[0], ll[1], now);
        StringBuilder line = new StringBuilder();
        // sun[0] is treated as degrees above the horizon: -12.4 gives "Night: the sun is 12° below
        // the horizon." Exactly 0 counts as night.
        line.append(sun[0] > 0 ? "Day: the sun is " + Math.round(sun[0]) + "° up."
                               : "Night: the sun is " + Math.round(-sun[0]) + "° below the horizon.");
        // moon[2] is a lit fraction: 0.734 shows 73%. The direction word comes from moon[1]
        // through Doorways.compass, and only when moon[0] is above 0.
        line.append(" The moon is ").append(Math.round(moon[2] * 100)).append("% lit")
            .append(moon[0] > 0 ? ", up in the " + Doorways.compass(moon[1]) + "." : ", below the horizon.");
        words(line.toString());

        body.addView(Ui.acts(this, Ui.act(this, "Keep this sky", true, v -> {
            Arc arc = Prefs.arc(this);
            if (arc == null) return;
            // Formatters and the Date are made on the tap and captured before the background job,
            // so the date and time kept are those of the tap.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat tm = new SimpleDateFormat("HH:mm", Locale.US);
            Date here = new Date();
            run(this, () -> {
                String msg;
                try {
                    Arc.Reply r = arc.keepSky(Prefs.placeName(this), day.format(here),
                            tm.format(here), "the sky tonight");
                    msg = r.ok() ? "Kept in My ARC · the sky tonight" : "The ARC didn't keep it.";
                } catch (IOException e) {
                    msg = e.getMessage();
                }
                note(msg);
            });
        })));
    }

    // --- Sign in another device: one code, for another device or the watch ---

    private void another() {
        // The code text starts as a placeholder and is replaced by the background reply once it
        // arrives.
        head("Sign in another device", "one code, no password", null);
        LinearLayout panel = Ui.panel(this);
        panel.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        panel.addView(Ui.line(this, "On the other device, open Northlight ALPHA 2 → Sign in with Kestrel, and type:", true));
        TextView code = Plain.text(this, "…", 40, 0xFFF2DFB2, Plain.display(this));
        code.setLetterSpacing(0.12f);
        code.setGravity(android.view.Gravity.CENTER);
        panel.addView(code, Ui.wide(this, 10));
        panel.addView(Ui.line(this, "The code works once, for ten minutes. The watch too (ALPHA 2.6): on the watch, tap the O and type it; it then talks to the ARC straight, on any network.", true));
        // Tell the watch which host to type when it isn't the default one.
        String host = Prefs.host(this);
        // A null host or the default host (any letter case) gives the short line; any other host
        // is shown for the watch to type first.
        String watchLine = (host == null || "my.northlight.example".equalsIgnoreCase(host))
                ? "On the watch: type the code."
                : "On the watch: type  " + host + "  then the code.";
        panel.addView(Ui.line(this, watchLine, true));
        body.addView(panel);

        Arc arc = Prefs.arc(this);
        // With no ARC the big text stays as the placeholder.
        if (arc == null) return;
        run(this, () -> {
            String c;
            try {
                Arc.Reply r = arc.linkStart();
                // The same TextView shows the code, the server's message, or the exception
                // message, whichever comes back.
                c = r.ok() ? r.str("code") : r.say();
            } catch (IOException e) {
                c = e.getMessage();
            }
            // An effectively final copy of c, because the UI lambda cannot capture c, which is
            // assigned in more than one branch.
            String shown = c;
            runOnUiThread(() -> code.setText(shown));
        });
    }

    // --- Watch faces: the O and one face for each thing you chose ---

    private void watch() {
        // Rebuilt from scratch on every toggle, so the face list above always matches the latest
        // choices.
        head("Watch faces", "the O, and one face for each thing you chose", null);
        LauncherRules.Chosen ch = Prefs.chosen(this);
        words("On the watch: open Northlight ALPHA 2 and swipe sideways between the faces. "
            + "A face shows and never asks; a tap does the one thing named on it.");

        LinearLayout list = Ui.panel(this);
        // LauncherRules.faces(ch) decides which faces are listed and in what order; each row gets
        // its text from faceLine.
        for (String face : LauncherRules.faces(ch)) {
            list.addView(Ui.setRow(this, LauncherRules.faceName(face), faceLine(face, ch), null));
        }
        body.addView(list, Ui.wide(this, 12));
        body.addView(Ui.sec(this, "Also on my watch", null));
        // The things that can take a face, each toggleable below; saved to the pages.
        LinearLayout also = Ui.panel(this);
        // Pairs of choice key and shown name; a pair gets a toggle row only if that key is on in
        // ch.
        String[][] others = {
                {"sins", "Sinsationull"},
                {"dog", "Dogstar's night"},
                {"met", "Metallica Island"},
                {"ccc", "CCC — work"}};
        for (String[] pr : others) {
            if (!ch.on(pr[0])) continue;
            also.addView(Ui.setRow(this, pr[1], null,
                    new Ui.Toggle(this, "Also on my watch: " + pr[1],
                            Boolean.TRUE.equals(ch.watch.get(pr[0])), on -> {
                        // Saves the change locally before the network call, so the rebuilt page
                        // shows it whatever the ARC does.
                        ch.watch.put(pr[0], on);
                        Prefs.setChosen(this, ch);
                        Arc arc = Prefs.arc(this);
                        if (arc != null) run(this, () -> {
                            // Sends only the watch map, passing null for the other two arguments;
                            // an IOException is swallowed, with no note.
                            try { arc.setPages(null, Arc.map(ch.toMap().get("watch")), null); }
                            catch (IOException ignored) { }
                        });
                        // Runs right after the job is queued, without waiting for the ARC reply.
                        body.removeAllViews();
                        watch();
                    })));
        }
        if (also.getChildCount() == 0)
            also.addView(Ui.line(this, "Nothing chosen yet. Turn things on in What's on my pages.", true));
        body.addView(also);
    }

    /** The line a face carries: which island it opens, or the board's line. */
    private static String faceLine(String face, LauncherRules.Chosen ch) {
        // Face keys not listed here, including any unknown ones, fall to "a pane"; only "work"
        // depends on ch.lang, where "es" picks Español and anything else English.
        switch (face) {
            case "dog":  return "Val Air · 18 Oct 2026 · Play on the TV";
            case "sins": return "the world's sky";
            case "met":  return "the empty chair";
            case "work": return "the board's line · Clock in ("
                    + ("es".equals(ch.lang) ? "Español" : "English") + ")";
            case "o":    return "tap: Say it";
            default:     return "a pane";
        }
    }
}
