/*
 * Builds the two side screens beside the launcher's pages and redraws them from scratch each time.
 * The left screen shows the sky, the panes, the TV, the door state and links for this phone. The
 * right screen shows the table's asks, flares and keys. Each draw builds a new padded column and
 * swaps it into a scroll view that is reused, keeping the scroll position. ARC calls are handed to
 * LauncherActivity.BG and their results come back through runOnUiThread. After each table or flare
 * action, a note shows the reply and aboard(true) fetches and redraws again. Only tvLine and
 * settledOpen carry state from one draw to the next.
 */
package io.torrafen.arc.alpha2;

import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The two doorways beside the pages: Here on the left (sky, panes, the TV, the door, this
 *  phone) and Aboard on the right (the table, flares, keys). */
final class Doorways {

    /**
     * The activity passed to the constructor, used as the view context and for insets, navigation,
     * the chosen seat and the shared asks list.
     */
    final LauncherActivity L;

    /**
     * Scroll view for the left screen, created once; drawHere replaces its single child on every
     * draw.
     */
    final ScrollView here;
    /**
     * Scroll view for the right screen, created once; drawAboard replaces its single child on
     * every draw.
     */
    final ScrollView aboard;
    /**
     * The last TV line, kept between draws. It shows this placeholder until the first fetch
     * finishes, and here() compares against it to skip redraws that would change nothing.
     */
    private String tvLine = "Asking the ARC…";
    /**
     * Whether the settled pile is expanded. It lives here rather than in the views, so it survives
     * each rebuild; tapping the pile header toggles it.
     */
    private boolean settledOpen = false;

    Doorways(LauncherActivity activity) {
        this.L = activity;
        here = scroll();
        aboard = scroll();
    }

    private ScrollView scroll() {
        ScrollView sv = new ScrollView(L);
        // Fill-viewport stretches a short page to the full height of the scroll view.
        sv.setBackgroundColor(-653981422);
        sv.setFillViewport(true);
        return sv;
    }

    /**
     * Returns a new empty column each call. It is padded 18dp at the sides, the activity's top
     * inset plus 18dp at the top, and the bottom inset plus 40dp at the bottom.
     */
    private LinearLayout body() {
        LinearLayout box = Ui.column(L);
        int pad = Plain.dp(L, 18);
        box.setPadding(pad, L.topInset + Plain.dp(L, 18), pad,
                L.bottomInset + Plain.dp(L, 40));
        return box;
    }

    private static void swap(ScrollView sv, View page) {
        // The offset must be read before removeAllViews, while the old page is still attached.
        int at = sv.getScrollY();
        sv.removeAllViews();
        // Full width and wrap-content height let the new page grow taller than the scroll view so
        // it can scroll.
        sv.addView(page, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Keep the scroll position across the rebuild, and again once the new page is laid out.
        sv.scrollTo(0, at);
        sv.post(() -> sv.scrollTo(0, at));
    }

    // ── Here: beside your pages, what the glass shows, what the TV shows, this phone ──

    void here(boolean fresh) {
        // Draws at once from local values and the cached tvLine, so the screen never waits on the
        // network.
        drawHere();
        Arc arc = Prefs.arc(L);
        // With no ARC configured, only the local draw happens and tvLine keeps its previous text.
        if (arc == null) return;
        LauncherActivity.BG.execute(() -> {
            // What the TV is doing now, in one line.
            String line;
            try {
                // An empty "now" map means nothing has been sent to the TV yet.
                Map<String, Object> now = arc.tvQueue().map("now");
                String state = Arc.str(now, "state");
                String title = Arc.str(now, "title");
                // States are checked in order; a null or unknown state ends in "nothing playing".
                // For example, state "paused" with title "News" gives "The TV · News · paused",
                // and with a null title it gives "The TV · paused".
                line = now.isEmpty() ? "The TV · nothing sent yet"
                        : "playing".equals(state) ? "The TV · playing "
                                + (title == null ? "" : title)
                        : "paused".equals(state) ? "The TV · "
                                + (title == null ? "" : title + " · ") + "paused"
                        : "sleep".equals(state) ? "The TV · asleep"
                        : "home".equals(state) ? "The TV · on its glass (Home)"
                        : "The TV · nothing playing";
            } catch (IOException e) {
                // A failed call still produces a line, so an old state is not left on screen.
                line = "The TV · the ARC isn't answering";
            }
            String shown = line;
            L.runOnUiThread(() -> {
                // drawHere rebuilds the whole page, so an unchanged line skips it.
                if (shown.equals(tvLine)) return;
                tvLine = shown;
                drawHere();
            });
        });
    }

    private void drawHere() {
        LinearLayout box = body();
        String[] head = LauncherRules.doorWords("here");
        box.addView(Ui.doorHead(L, "Doorway · left of your pages", head[0], head[1]));
        box.addView(Ui.handle(L, "Back to your pages →", v -> L.goHome()),
                Ui.wide(L, 14));

        // The sky line; tapping opens the sky room.
        box.addView(Ui.sec(L, "The sky", null));
        LinearLayout sky = Ui.panel(L);
        sky.addView(Ui.line(L, skyWords(), false));
        sky.addView(Ui.line(L, "Tap for the sky tonight", true));
        // The whole sky panel is the tap target; setFocusable makes it reachable without touch.
        sky.setOnClickListener(v -> L.room("sky"));
        sky.setFocusable(true);
        sky.setBackground(Plain.pressable(L, -653256148, 1205460968, 1.0f, 18));
        box.addView(sky);

        // One chip per pane; the chosen one is marked and explained below.
        box.addView(Ui.sec(L, "Panes · what the glass shows", null));
        LinearLayout panes = Ui.panel(L);
        // Read once per draw; a chip is marked when its pane id equals this stored value.
        String storedPane = Prefs.pane(L);
        List<View> chips = new ArrayList<>();
        for (String p : LauncherRules.panes(L.chosen)) {
            // Each chip's listener captures its own p, so a tap passes that pane to L.pane.
            chips.add(Ui.chip(L, LauncherRules.paneName(p), p.equals(storedPane),
                    v -> L.pane(p)));
        }
        panes.addView(Ui.acts(L, chips.toArray(new View[0])));
        // The note describes the stored pane, which is the same one the marked chip shows.
        panes.addView(Ui.line(L, LauncherRules.paneNote(storedPane), true),
                Ui.wide(L, 8));
        box.addView(panes);

        // The TV: its state line and three verbs.
        box.addView(Ui.sec(L, "The TV", null));
        LinearLayout tv = Ui.panel(L);
        tv.addView(Ui.line(L, tvLine, false));
        tv.addView(Ui.acts(L,
                Ui.act(L, "Pause / Play", false, v -> L.tvVerb("toggle")),
                Ui.act(L, "Home", false, v -> L.tvVerb("home")),
                Ui.act(L, "Sleep", false, v -> L.tvVerb("sleep"))));
        box.addView(tv);

        // The door: whether the phone is registered with the ARC on this Wi-Fi.
        box.addView(Ui.sec(L, "The door", null));
        LinearLayout door = Ui.panel(L);
        // Read from a static field on PhoneDoor.
        boolean registered = PhoneDoor.registered;
        boolean wifi = Place.onWifi(L);
        // Checks run in priority order: door off, registered, no Wi-Fi, fallback, then no answer.
        // For example, a door that is on but not registered while Wi-Fi is off shows "Shut: not on
        // Wi-Fi" even when fallback is set.
        String state = !PhoneDoor.on(L)
                ? "The door is off (Settings → Keys)"
                : registered ? "Door open on this Wi-Fi"
                : !wifi ? "Shut: not on Wi-Fi"
                : PhoneDoor.fallback
                        ? "Couldn't open here; Aboard asks the table while it shows"
                        : "Shut: the ARC doesn't answer on this Wi-Fi";
        // Filled or hollow dot and the text colour both follow the registered flag.
        TextView sline = Ui.line(L, (registered ? "● " : "○ ") + state, false);
        sline.setTextColor(registered ? -10500982 : -789000);
        door.addView(sline);
        door.addView(Ui.line(L, registered
                ? "The phone, the TV and the PC on this Wi-Fi can reach the ARC; it can "
                + "wake this phone."
                : "Nothing listens, nothing polls.", true));
        box.addView(door);

        // This phone: settings, watch faces and the library.
        box.addView(Ui.sec(L, "This phone", null));
        // Settings opens a separate activity; watch faces and the library stay inside the
        // launcher.
        box.addView(Ui.acts(L,
                Ui.act(L, "Settings", false, v -> L.startActivity(
                        new Intent(L, SettingsActivity.class))),
                Ui.act(L, "Watch faces", false, v -> L.room("watch")),
                Ui.act(L, "Your library", false, v -> L.chooser())));

        swap(here, box);
    }

    /** One line on the sun and moon over the saved place, right now: day, blue hour or
     *  night from the sun's altitude, then the moon's lit share and its compass direction. */
    private String skyWords() {
        // The first two entries of the saved place are passed to Sky.sun and Sky.moon.
        double[] where = Prefs.where(L);
        long now = System.currentTimeMillis();
        double[] sun = Sky.sun(where[0], where[1], now);
        double[] moon = Sky.moon(where[0], where[1], now);
        // SimpleDateFormat formats in the device's default time zone; Locale.US fixes the AM/PM
        // words.
        String clock = new SimpleDateFormat("h:mm a", Locale.US).format(new Date(now));
        StringBuilder sky = new StringBuilder("Over ").append(Prefs.placeName(L))
                .append(" at ").append(clock).append(": ");
        // sun[0] is taken as the altitude in degrees. Above 0 is day, above -6 is the blue hour,
        // and anything else is night. For example, 12.6 gives "day, the sun 13° up", and -3.4
        // gives "the blue hour".
        sky.append(sun[0] > 0 ? String.format(Locale.US, "day, the sun %d° up",
                        Math.round(sun[0]))
                : sun[0] > -6 ? "the blue hour" : "night");
        // moon[2] is a fraction of 0 to 1, scaled and rounded; 0.476 gives "48% lit". The %%
        // prints a literal percent sign.
        sky.append(String.format(Locale.US, "; the moon %d%% lit",
                Math.round(moon[2] * 100)));
        // A moon above the horizon (moon[0] > 0) gets a direction from its azimuth in moon[1].
        sky.append(moon[0] > 0 ? ", up in the " + compass(moon[1]) + "." : ", below the horizon.");
        return sky.toString();
    }

    /** An azimuth in degrees as one of eight compass words. */
    static String compass(double az) {
        String[] dirs = {"north", "northeast", "east", "southeast",
                "south", "southwest", "west", "northwest"};
        // The double modulo maps any azimuth, negative included, into 0 to 360 before dividing
        // into 45° sectors. The final % 8 folds a rounded 8 back to north. For example, 350 gives
        // 7.78, which rounds to 8 and becomes 0, "north"; -90 becomes 270, which gives 6, "west".
        int i = (int) Math.round((((az % 360) + 360) % 360) / 45) % 8;
        return dirs[i];
    }

    // ── Aboard: the table, your seat's flares, asking from here, the keys ──

    void aboard(boolean fresh) {
        Arc arc = Prefs.arc(L);
        // The empty loading page is drawn only on a non-fresh call when nothing is shown yet.
        // Otherwise the old page stays until the fetch returns.
        if (!fresh && aboard.getChildCount() == 0) {
            drawAboard(new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), true);
        }
        // With no ARC, the screen keeps the loading page or whatever was last drawn.
        if (arc == null) return;
        LauncherActivity.BG.execute(() -> {
            List<Object> asks;
            List<Map<String, Object>> taken = new ArrayList<>();
            List<Map<String, Object>> work = new ArrayList<>();
            try {
                // If the table call fails, the whole refresh is dropped: no redraw happens and
                // L.asks is left as it was.
                asks = arc.table().list("asks");
            } catch (IOException e) {
                return;
            }
            try {
                List<Object> mine = arc.flares().list("flares");
                for (Object o : mine) {
                    Map<String, Object> f = Arc.map(o);
                    // Only flares in the "taken" state are kept; they wait on this phone's yes or
                    // no.
                    if ("taken".equals(Arc.str(f, "state"))) taken.add(f);
                }
            } catch (IOException ignored) {
                // A failed flares call still shows the table.
            }
            // Work flares only for a seat that does work; ones already seen stay hidden.
            if (L.chosen.work()) {
                try {
                    for (Object o : arc.work().list("flares")) {
                        Map<String, Object> f = Arc.map(o);
                        // Ids marked with the "Seen" button are filtered out here, so they never
                        // reach the draw.
                        if (!Prefs.seen(L, Arc.str(f, "id"))) work.add(f);
                    }
                } catch (IOException ignored) {
                }
            }
            L.runOnUiThread(() -> {
                // The asks are stored on the activity and tableChanged is called before the
                // redraw, so other views see the same list.
                L.asks = asks;
                L.tableChanged();
                drawAboard(asks, taken, work, false);
            });
        });
    }

    private void drawAboard(List<Object> asks, List<Map<String, Object>> taken,
            List<Map<String, Object>> work, boolean loading) {
        LinearLayout box = body();
        String[] head = LauncherRules.doorWords("aboard");
        box.addView(Ui.doorHead(L, "Doorway · right of your pages", head[0], head[1]));
        box.addView(Ui.handle(L, "← Back to your pages", v -> L.goHome()),
                Ui.wide(L, 14));

        // The table: open asks as cards, then the settled pile.
        // The result is used as open asks at index 0 and settled asks at index 1. Both the header
        // count and the pile depend on that order.
        List<List<Map<String, Object>>> groups = LauncherRules.split(asks);
        box.addView(Ui.sec(L, "The table",
                loading ? "asking the ARC…" : groups.get(0).size() + " on it"));
        // The "clear" panel waits until loading is over; while loading, only the header text
        // "asking the ARC…" shows.
        if (groups.get(0).isEmpty() && !loading) {
            LinearLayout none = Ui.panel(L);
            none.addView(Ui.line(L, "The table is clear.", true));
            box.addView(none);
        }
        // Counting down from the last index draws the last open ask at the top.
        for (int i = groups.get(0).size() - 1; i >= 0; i--) {
            // Drawn in reverse order.
            box.addView(askCard(groups.get(0).get(i)), Ui.wide(L, 10));
        }
        // The settled pile: collapsed by default, opened by tapping its header.
        List<Map<String, Object>> settled = groups.get(1);
        LinearLayout pile = Ui.panel(L);
        LinearLayout pileHead = new LinearLayout(L);
        pileHead.setGravity(Gravity.CENTER_VERTICAL);
        pileHead.setMinimumHeight(Plain.dp(L, 48));
        // The arrow shows settledOpen, and the count shows even when the pile is collapsed.
        pileHead.addView(Plain.text(L, (settledOpen ? "▾ " : "▸ ")
                + "Settled (" + settled.size() + ")", 16, -5326648, Plain.uiBold(L)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!settled.isEmpty()) {
            // The clear button is added only when there is something to clear.
            pileHead.addView(Tiles.act(L, "Clear settled", false, v -> clearSettled()));
        }
        // Toggling refetches through aboard(true) rather than redrawing from the current lists.
        pileHead.setOnClickListener(v -> {
            settledOpen = !settledOpen;
            aboard(true);
        });
        pileHead.setFocusable(true);
        pile.addView(pileHead);
        if (settledOpen) {
            for (Object o : settled) {
                Map<String, Object> t = (Map<String, Object>) o;
                List<Object> nm = Arc.list(t.get("names"));
                // Names show only when at least two are present, and only the first two are used;
                // fewer than two shows just the suit and text.
                String names = nm.size() >= 2
                        ? nm.get(0) + " · " + nm.get(1) + " · " : "";
                pile.addView(Ui.line(L, Arc.str(t, "suit") + " "
                        + names + Arc.str(t, "text"), true));
            }
        }
        box.addView(pile, Ui.wide(L, 12));
        box.addView(Ui.act(L, "Put an ask on the table", true, v -> askCard()),
                Ui.wide(L, 12));

        // Flares: taken ones to confirm or burn, then unseen work flares.
        box.addView(Ui.sec(L, "Flares", null));
        if (taken.isEmpty() && work.isEmpty()) {
            LinearLayout none = Ui.panel(L);
            none.addView(Ui.line(L, "No flares waiting.", true));
            box.addView(none);
        }
        // Each taken flare gets its own Yes and No buttons, which pass its code to confirm.
        for (Map<String, Object> f : taken) {
            String code = Arc.str(f, "code");
            String who = Arc.str(f, "taken_by");
            LinearLayout row = Ui.panel(L);
            row.addView(Ui.line(L, "✦ " + (who == null ? "Someone" : who)
                    + " took your flare", false));
            row.addView(Ui.line(L, "Yes gives them a key to this ARC as "
                    + Arc.str(f, "role") + ". No burns it.", true));
            row.addView(Ui.acts(L,
                    Tiles.act(L, "Yes", true, v -> confirm(code, true)),
                    Tiles.act(L, "No", false, v -> confirm(code, false))));
            box.addView(row, Ui.wide(L, 8));
        }
        for (Map<String, Object> f : work) {
            String kind = Arc.str(f, "kind");
            String id = Arc.str(f, "id");
            // Flares of kind "help" get their own colours and a "!" mark; all other kinds get "✦".
            boolean help = "help".equals(kind);
            LinearLayout ping = new LinearLayout(L);
            ping.setGravity(Gravity.CENTER_VERTICAL);
            ping.setBackground(Plain.bg(help ? 870869867 : -653256148,
                    help ? -1545365 : 1205460968, 1f, 18, L));
            ping.setPadding(Plain.dp(L, 14), Plain.dp(L, 8),
                    Plain.dp(L, 8), Plain.dp(L, 8));
            ping.addView(Plain.text(L, help ? "!" : "✦", 20,
                    help ? -1545365 : -1854902, Plain.uiBold(L)));
            ping.addView(Plain.text(L, "  " + workWords(f), 15, -789000,
                    Plain.ui(L)), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Marking a flare seen records its id, then refetches so the filter in aboard drops
            // it.
            ping.addView(Tiles.act(L, "Seen", false, v -> {
                Prefs.see(L, id);
                aboard(true);
            }));
            box.addView(ping, Ui.wide(L, 8));
        }

        // Keys: what this phone is and which ARC it talks to.
        box.addView(Ui.sec(L, "Keys", null));
        LinearLayout keys = Ui.panel(L);
        keys.addView(Ui.setRow(L, "This phone",
                PhoneDoor.name(L) + " · " + (Prefs.seatLabel(L) == null
                ? "not signed in" : Prefs.seatLabel(L) + "'s key held"), null));
        keys.addView(Ui.setRow(L, "The ARC", (Prefs.host(L) == null
                ? "not set" : Prefs.host(L)) + " · the ALPHA 2 server", null));
        box.addView(keys);
        box.addView(Ui.act(L, "Sign in another device", false, v -> L.room("another")),
                Ui.wide(L, 10));

        swap(aboard, box);
    }

    /** A work flare in one line: the suit, what happened, the site and the time. */
    private static String workWords(Map<String, Object> f) {
        // Assembles the line from site, suit and kind, plus part of the t field.
        String site = Arc.str(f, "site_name");
        String suit = Arc.str(f, "suit");
        String t = Arc.str(f, "t");
        // For a t of at least 16 characters, characters 11 through 15 are added after a dot. A
        // null or shorter t adds nothing.
        String clock = t != null && t.length() >= 16 ? " · " + t.substring(11, 16) : "";
        // String.valueOf turns a null kind into "null", which falls to the default case instead of
        // throwing in the string switch.
        switch (String.valueOf(Arc.str(f, "kind"))) {
            case "clockin": return suit + " clocked in · " + site + clock;
            case "clockout": return suit + " clocked out · " + site + clock;
            case "here": return suit + " is here · " + site + clock;
            case "help": return suit + " needs help at " + site + clock;
            case "done": return suit + " done · " + site + clock;
            default: return suit + " · " + site + clock;
        }
    }

    /**
     * Builds one open ask's card. Its actions are chosen in order: met, then mine with an empty
     * chair, then mine, then an empty chair, else waiting.
     */
    private View askCard(Map<String, Object> ask) {
        String id = Arc.str(ask, "id");
        String suit = Arc.str(ask, "suit");
        String text = Arc.str(ask, "text");
        String state = LauncherRules.askState(ask);
        boolean mine = Arc.yes(ask, "mine");
        boolean kept = Arc.yes(ask, "kept");
        Map<String, Object> chair = Arc.map(ask.get("chair"));
        // No chair value means the chair is empty.
        boolean empty = ask.get("chair") == null;
        // Only a met ask is drawn in green.
        LinearLayout card = Ui.column(L);
        boolean met = "met".equals(state);
        // A met ask also gets a 2f border instead of 1f.
        card.setBackground(Plain.bg(met ? 710919306 : -653256148, met ? -10500982 : 1205460968,
                met ? 2f : 1f, 18, L));
        int pad = Plain.dp(L, 16);
        card.setPadding(pad, pad, pad, pad);

        LinearLayout head = new LinearLayout(L);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Plain.text(L, suit, 24, -1854902, Plain.display(L)));
        List<Object> names = Arc.list(ask.get("names"));
        // The two names replace "An ask" only on a met card with at least two names.
        head.addView(Plain.text(L, "  " + (met && names.size() >= 2
                        ? names.get(0) + " · " + names.get(1) : "An ask"),
                16, -789000, Plain.uiBold(L)), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(Plain.text(L, met ? "met · two yeses" : "open", 13,
                met ? -10500982 : -7365712, Plain.ui(L)));
        card.addView(head);

        // Crew and site are joined; for example, crew "North" and site "Yard" give "North · Yard",
        // and an empty result leaves the text alone.
        String place = join(Arc.str(ask, "crew"), Arc.str(ask, "site"));
        card.addView(Ui.line(L, text + (place.isEmpty() ? "" : " · " + place), false),
                Ui.wide(L, 6));

        if (met) {
            if (kept) card.addView(Ui.line(L, "Kept on the table.", true));
            card.addView(Ui.acts(L,
                    Tiles.act(L, "Done", true, v -> settle(id, "settled")),
                    kept ? null : Tiles.act(L, "Keep on the table", false, v -> settle(id, "kept"))));
        } else if (mine && empty) {
            card.addView(Ui.line(L, "Your ask. The chair is empty.", true));
            card.addView(Ui.acts(L,
                    Tiles.act(L, "Done", false, v -> settle(id, "settled"))));
        } else if (mine) {
            // Names the suit of whoever sat in the chair of this phone's own ask.
            card.addView(Ui.line(L, Arc.str(chair, "suit")
                    + " sat in the chair. Say yes and you see each other's names.", true));
            card.addView(Ui.acts(L,
                    Tiles.act(L, "Say yes", true, v -> act(id, false))));
        } else if (empty) {
            card.addView(Ui.line(L, "Names show after two yeses.", true));
            card.addView(Ui.acts(L,
                    Tiles.act(L, "Sit in the empty chair", true, v -> act(id, true))));
        } else {
            card.addView(Ui.line(L, "Someone sat in the chair. Waiting for the other yes…",
                    true));
        }
        return card;
    }

    private static String join(String crew, String site) {
        StringBuilder b = new StringBuilder();
        if (crew != null && !crew.isEmpty()) b.append(crew);
        // The separator goes in only when crew was already added; a null or empty part is skipped.
        if (site != null && !site.isEmpty()) b.append(b.length() > 0 ? " · " : "").append(site);
        return b.toString();
    }

    private void act(String id, boolean sit) {
        Arc arc = Prefs.arc(L);
        LauncherActivity.BG.execute(() -> {
            String say;
            try {
                // sit true calls arc.sit, false calls arc.yes. The server's own say text wins;
                // then an ok reply reads its "unmasked" flag; anything else is a refusal.
                Arc.Reply r = sit ? arc.sit(id) : arc.yes(id);
                say = r.say() != null ? r.say()
                        : r.ok() ? (sit ? "You sat in the chair."
                            : Arc.yes(r.m, "unmasked")
                                ? "Two yeses. You see each other's names." : "You said yes.")
                        : "The table said no.";
            } catch (IOException e) {
                // An IOException's message is shown as the note.
                say = e.getMessage();
            }
            String done = say;
            L.runOnUiThread(() -> {
                Plain.note(L, done);
                aboard(true);
            });
        });
    }

    private void settle(String id, String status) {
        Arc arc = Prefs.arc(L);
        LauncherActivity.BG.execute(() -> {
            String say;
            try {
                // The status is "settled" or "kept", as passed from the card buttons.
                say = arc.settle(id, status).say();
            } catch (IOException e) {
                say = e.getMessage();
            }
            String done = say;
            L.runOnUiThread(() -> {
                // A note shows only when the reply carries text, unlike the other actions, which
                // always show one.
                if (done != null) Plain.note(L, done);
                aboard(true);
            });
        });
    }

    private void clearSettled() {
        Arc arc = Prefs.arc(L);
        LauncherActivity.BG.execute(() -> {
            String say;
            try {
                // The call is made on the ARC, then the reply text is shown as a note.
                say = arc.clearSettled().say();
            } catch (IOException e) {
                say = e.getMessage();
            }
            String done = say;
            L.runOnUiThread(() -> {
                Plain.note(L, done);
                aboard(true);
            });
        });
    }

    private void confirm(String flare, boolean yes) {
        Arc arc = Prefs.arc(L);
        LauncherActivity.BG.execute(() -> {
            String say;
            try {
                Arc.Reply r = arc.flareConfirm(flare, yes);
                // Here ok is checked before the server's say text, the reverse of act; a refusal
                // with no text shows "The ARC said no."
                say = r.ok() ? (yes ? "Yes: they have a key." : "No: the flare burned.")
                        : r.say() != null ? r.say() : "The ARC said no.";
            } catch (IOException e) {
                say = e.getMessage();
            }
            String done = say;
            L.runOnUiThread(() -> {
                Plain.note(L, done);
                aboard(true);
            });
        });
    }

    // ── Put an ask on the table ──

    void askCard() {
        // Opens a card with one text field; the lambda runs on "Put it on the table", while "Not
        // now" passes null.
        LinearLayout fields = Ui.column(L);
        EditText text = Plain.field(L, "What is missing?",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        fields.addView(text);
        Plain.card(L, "Put an ask on the table",
                "Everyone at the table sees it with your suit "
                        + Prefs.seatSuit(L) + ", not your name.", fields,
                "Put it on the table", () -> {
                    String question = text.getText().toString().trim();
                    // Trimmed input that is empty stops here with a note, and no ARC call is made.
                    if (question.isEmpty()) {
                        Plain.note(L, "Say what is missing first.");
                        return;
                    }
                    Arc arc = Prefs.arc(L);
                    // With no ARC configured, the button does nothing.
                    if (arc == null) return;
                    LauncherActivity.BG.execute(() -> {
                        String say;
                        try {
                            // Passes only the question, with null for the other two arguments.
                            Arc.Reply r = arc.ask(question, null, null);
                            say = r.ok() ? "It's on the table with your suit."
                                    : r.say() != null ? r.say() : "The table said no.";
                        } catch (IOException e) {
                            say = e.getMessage();
                        }
                        String done = say;
                        L.runOnUiThread(() -> {
                            Plain.note(L, done);
                            aboard(true);
                        });
                    });
                }, "Not now", null);
    }

}
