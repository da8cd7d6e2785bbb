/*
 * Builds the launcher's home screen and hosts every view on it: a full-bleed root holding a sky
 * backdrop, a three-page pager (sky, rooms grid, worlds), a room overlay, a clock chip, page dots,
 * a dock and, once first needed, a drawer. The activity implements the host and callback
 * interfaces those views call back through. Their acts change shared state: per-room layouts saved
 * to one/layout.json, the room arrangement and placed widgets saved as JSON preferences, and the
 * dock layout. onCreate reads saved state before build(). onResume re-reads the arrangement and
 * refreshes every surface. onPause ends editing and writes the layouts file.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The home: a sky page, then the rooms, then the worlds, in one pager. */
public class OneHomeActivity extends Activity
        implements Look.World, OnePager.Host, RoomPage.Host, RoomPage.Grid.Host,
        WorldsPage.Host, DrawerView.Host, WidgetSheet.Host, DoorsDock.Chip {

    /**
     * Preference key for RoomSpec.Arrange as JSON. onCreate and onResume read it; arranged()
     * writes it after every arrangement act.
     */
    static final String PREF_ARRANGE = "o26_rooms";   // order, size, color, name, away
    /**
     * Preference key for the placed-widget map as JSON. onCreate reads it into placed;
     * placedChanged() writes it back.
     */
    static final String PREF_PLACED = "o26_room_widgets"; // which WidgetDefs sit in rooms
    /**
     * Preference key for a JSON list of role strings, one per dial seat. dialSeats() lays each
     * non-empty entry over the default seat at the same index.
     */
    static final String PREF_DIAL = "o26_dial";        // the O's seats
    /**
     * handle() accepts only "widgets" or "az" under this extra; any other value is removed from
     * the intent and then ignored.
     */
    static final String EXTRA_OPEN = "io.torrafen.arc.alpha2.ONE_OPEN"; // widgets | az
    /**
     * say() adds this extra only when it gets a non-empty context line.
     */
    static final String SAY_LINE = "io.torrafen.arc.alpha2.SAY_LINE";
    /** The dock's own seats. */
    static final String DOCK = "one_dock";
    static final String CENTER = "one_center";
    /**
     * The pager's children are added in this order in build(). The array's length sets how many
     * dots dotsAgain() draws and the divisor for the wallpaper offset in settled().
     */
    static final String[] PAGES = {"sky", "rooms", "worlds"};

    /**
     * Main-thread handler that carries the clock chip's once-a-minute tick; onPause removes the
     * pending tick.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * RoomPage cache keyed by room id, filled by page(). A room's page object is reused each time
     * it opens, so its layout and editing state carry over.
     */
    private final Map<String, RoomPage> rooms = new LinkedHashMap<>();
    /**
     * Per-room layouts parsed from one/layout.json. page() and roomApps() add an empty layout for
     * any room id that lacks one, and writeLayout() saves the whole map.
     */
    private Map<String, OneRules.RoomLayout> layouts = new LinkedHashMap<>();
    /** The rooms as the user arranged them — order, size, color, name, away. */
    private RoomSpec.Arrange arrange = new RoomSpec.Arrange();
    /** The room folders' small widgets, by room id. */
    private Map<String, List<WidgetDef.Placed>> placed = new LinkedHashMap<>();

    private FrameLayout root;
    private SkyView backdrop;
    private OnePager pager;
    private RoomPage.Grid grid;
    private WorldsPage worlds;
    private FrameLayout skyPage;
    private DrawerView drawer;
    private TextView chip, dots;
    private DoorsDock dock; // a DockForHome
    private HomeLayout dockLayout;
    private FrameLayout roomOverlay;
    /**
     * openRoomPage is the page currently shown in roomOverlay; editingPage is set and cleared by
     * editing().
     */
    private RoomPage openRoomPage, editingPage;
    /**
     * While non-null, the root intercepts every touch (see build()), locked() reports true, and
     * closeOverlays() cancels the drag first.
     */
    private String dragging; // an app waiting for a dock seat
    /**
     * Last finger position in screen pixels. The sky-widget tile and the drag listener update it,
     * and hold menus use it as their anchor; addTo() treats zero as unknown and falls back to the
     * screen centre.
     */
    private float lastRawX, lastRawY;
    // While an app is dragged to the dock, its icon follows the finger.
    private View ghost;
    /**
     * System-bar insets in pixels. They stay 0 until the first insets dispatch, and the insets
     * listener updates them only when they change.
     */
    private int topInset, bottomInset;
    /**
     * Set on ACTION_DOWN to whether the sky's touch handler claimed the touch, and cleared on UP
     * or CANCEL.
     */
    private boolean skyHolding; // a touch the sky claimed owns the finger
    /**
     * Recomputed on every onResume; dialSeats(), pickRole(), oOpen() and the door choice depend on
     * it.
     */
    private boolean workKey;
    /**
     * Door name used by DoorsRules to gate arranging, dock folders and O programming; replaced
     * from preferences on each onResume.
     */
    private String door = "beginner";

    /**
     * Builds the slug-to-definition map from the gallery's list on the first call and keeps it for
     * the activity's life. An unknown slug returns null, which every caller here checks.
     */
    private WidgetDef def(String slug) {
        if (defs == null) {
            defs = new LinkedHashMap<>();
            for (WidgetDef d : WidgetGalleryActivity.all(this)) defs.put(d.slug, d);
        }
        return defs.get(slug);
    }
    private Map<String, WidgetDef> defs;
    private String lang = "en";
    /**
     * While non-null, clock.run() and time() leave the chip's text alone, and dotsAgain() tints
     * the dots.
     */
    private String alert; // while this is up the chip wears it

    @Override public int lookWorld() { return Look.homeOrWork(this); }

    /**
     * Returns null for null input, and also when Json.parse throws a RuntimeException, so a
     * corrupt preference string never throws out of onCreate or onResume.
     */
    private static Object parse(String json) {
        if (json == null) return null;
        try { return Json.parse(json); } catch (RuntimeException e) { return null; }
    }

    /**
     * The saved layouts, arrangement and placed widgets are read before build() creates the pages
     * that query this host.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Full bleed: the status and navigation bars are transparent.
        Window w = getWindow();
        // These layout flags let the content draw under the status and navigation bars; the insets
        // listener below then moves the chrome clear of them.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        w.setStatusBarColor(0);
        w.setNavigationBarColor(0);

        widgets = new Widgets(this);
        // The language comes from the device locale, the test-build flag and the user's chosen
        // language; onResume recomputes it the same way.
        lang = DoorsRules.lang(Locale.getDefault().getLanguage(),
                SettingsActivity.testBuild(this), Prefs.chosen(this).lang);
        layouts = RoomSpec.layouts(readLayout());
        arrange = RoomSpec.Arrange.of(Arc.map(
                parse(Prefs.of(this).getString(PREF_ARRANGE, "{}"))));
        placed = WidgetDef.placed(Arc.map(
                parse(Prefs.of(this).getString(PREF_PLACED, "{}"))));
        // build() creates root, so the insets listener can only be attached after it.
        build();
        // Reacts only when the top or bottom inset actually changes: it re-places the chrome,
        // refills both pages and asks every cached room page for layout. It returns the insets
        // unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int t = insets.getSystemWindowInsetTop(), b = insets.getSystemWindowInsetBottom();
            if (t != topInset || b != bottomInset) {
                topInset = t; bottomInset = b;
                placeChrome();
                grid.fill();
                worlds.fill();
                for (RoomPage r : rooms.values()) r.requestLayout();
            }
            return insets;
        });
        // Registers this activity as the current chip host; onDestroy clears the slot only if it
        // still points here, so a newer instance keeps its registration.
        DoorsDock.Chips.current = this;
        WidgetSheetSense.Use.it = new SenseWidgetHook();
        ArActivity.doors = (act, door, orOpen) -> {
            // A card's door sheet first, else one plain note.
            if (!DoorSheet.show(act, door)) Plain.note(act, orOpen);
        };
        // Handles the launching intent too, so an EXTRA_OPEN start opens the drawer section right
        // away.
        handle(getIntent());
    }

    @Override protected void onStart() {
        super.onStart();
        // Widget updates are listened for only while the activity is started; onStop turns
        // listening off.
        if (widgets != null) widgets.listen(true);
    }

    @Override protected void onStop() {
        if (widgets != null) widgets.listen(false);
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Only clears the shared slot when this instance still owns it.
        if (DoorsDock.Chips.current == this) DoorsDock.Chips.current = null;
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
        // Without a built root there is nothing to refresh, so the sensors are not started either;
        // onPause checks root the same way before stopping them.
        if (root == null) return;
        SenseSky.on(this);
        NfcDispatch.enable(this);
        DrivingWatch.resume(this);
        lang = DoorsRules.lang(Locale.getDefault().getLanguage(),
                SettingsActivity.testBuild(this), Prefs.chosen(this).lang);
        // workKey is computed before door because DoorsRules.door takes it as input.
        workKey = OneRules.workKey(Look.work(this), Prefs.me(this));
        door = DoorsRules.door(Prefs.of(this).getString("o26_door", null), workKey);
        backdrop.setVisibility(View.VISIBLE);
        backdrop.setGhost(Ways.skyIsWallpaper(this));
        String depth = DoorsRules.depth(Prefs.of(this).getString("o26_sky_depth", null));
        // "still" maps to STILL and "breathing" to BREATHING; any other depth gives FULL.
        SkyScene.setMaxPace("still".equals(depth) ? SkyScene.STILL : "breathing".equals(depth) ? SkyScene.BREATHING : SkyScene.FULL);
        // Read again: Settings' "Put away" brings rooms back in the same preference, and every
        // arrangement act here is saved at once, so nothing unsaved is lost.
        arrange = RoomSpec.Arrange.of(Arc.map(parse(Prefs.of(this).getString(PREF_ARRANGE, "{}"))));
        grid.fill();
        worlds.fill();
        // Rebuilds the sky widget so a change made elsewhere shows, and so its top margin picks up
        // the current top inset.
        skyWidgetAgain();
        if (openRoomPage != null) fill(openRoomPage, WeatherFeed.cached(this));
        dockAgain();
        // Starts the chip's tick; run() reposts itself each minute until onPause removes it.
        clock.run();
        // Refreshes the dots and the wallpaper offset for whatever page the pager is on.
        settled(pager.index());
        // A connected rooms folder syncs quietly when you come back, at most every 15 minutes.
        if (RoomData.tree(this) != null
                && System.currentTimeMillis() - RoomData.lastSync(this) > 900000) {
            RoomData.sync(this, (n, out, notice) -> {
                if (n > 0) roomsAgain();
            });
        }
    }

    /** The chip ticks itself each minute: the clock, the weather and the city, unless an
     *  alert is up. */
    private final Runnable clock = new Runnable() {
        // The chip text is "time · weather · city", with the weather part left out when
        // WeatherRules.chip returns an empty string.
        @Override public void run() {
            if (chip == null) return;
            if (alert == null) {
                String head = WeatherRules.chip(WeatherFeed.cached(OneHomeActivity.this));
                // Capitalize the first letter after the first separator.
                if (!head.isEmpty()) {
                    // A separator is needed past index 0, and a character must follow it. For
                    // example "12° · cloudy" becomes "12° · Cloudy"; a string with no separator is
                    // left as it is.
                    int sep = head.indexOf(" · ");
                    if (sep > 0) {
                        int at = sep + 3;
                        if (at < head.length())
                            head = head.substring(0, at) + Character.toUpperCase(head.charAt(at))
                                    + head.substring(at + 1);
                    }
                }
                // Time uses a fixed US "h:mm a" pattern, for example "9:05 PM", whatever the
                // device locale.
                String line = new SimpleDateFormat("h:mm a", Locale.US).format(new Date())
                        + (head.isEmpty() ? "" : " · " + head)
                        + " · " + SkyRenderer.cityName(OneHomeActivity.this);
                chip.setText(line);
                chip.setTextColor(0xFFFFFFFF);
                chip.setTypeface(Look.sans());
                chip.setContentDescription(line + ". Tap for the Weather room.");
            }
            // Alerts are refreshed on every tick, even while one is showing; the backdrop is
            // redrawn only when the callback's flag is true.
            WeatherFeed.refreshAlerts(OneHomeActivity.this,
                    (p, rose) -> { if (rose) backdrop.invalidate(); });
            // Aims at just past the next minute boundary. At 23.4 s into a minute, the remainder
            // is 23400, the delay 36600, and the post lands 50 ms after the minute turns.
            long delay = 60000 - (System.currentTimeMillis() % 60000);
            // Removing first keeps exactly one pending tick, even though alert(null), time() and
            // weather callbacks also call run() directly.
            main.removeCallbacks(this);
            main.postDelayed(this, delay + 50);
        }
    };

    @Override protected void onPause() {
        main.removeCallbacks(clock);
        // Editing is ended on every cached page before writeLayout() below, so edits made this
        // session are saved.
        for (RoomPage r : rooms.values()) { if (r.editing()) r.edit(false); r.onScreen(false); }
        if (grid.arranging()) grid.arrange(false);
        writeLayout(); // whatever was arranged this session is saved
        if (root != null) {
            SenseSky.off(this);
            NfcDispatch.disable(this);
            DrivingWatch.pause(this);
        }
        super.onPause();
    }

    /* ---- entries: NFC, shortcuts, the home press ---- */

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // NFC dispatch gets the first look, then EXTRA_OPEN requests; anything else is treated as
        // a home press.
        if (NfcDispatch.handle(this, intent)) return;
        if (handle(intent)) return;
        // A home press: peel every overlay, then come back to the sky.
        if (closeOverlays()) { while (closeOverlays()) {/* peel every layer */} }
        if (pager != null && pager.index() != 0) pager.go(0, true);
    }

    /** Act on an EXTRA_OPEN request; returns whether the intent was ours. */
    private boolean handle(Intent intent) {
        // The extra is removed once read, so a later getIntent() re-handling does not reopen the
        // drawer.
        String open = intent == null ? null : intent.getStringExtra(EXTRA_OPEN);
        if (open == null) return false;
        intent.removeExtra(EXTRA_OPEN); // consumed once
        // Posting defers opening the drawer until after the current message, for example until
        // onCreate has finished.
        if ("widgets".equals(open)) root.post(() -> drawer("widgets"));
        else if ("az".equals(open)) root.post(() -> drawer("az"));
        else return false;
        return true;
    }

    /* ---- system back ---- */

    @Override public void onBackPressed() {
        // Back closes one layer, else returns to the sky. On the sky with nothing open it does
        // nothing, because super is never called and the home is never finished.
        if (closeOverlays()) return;
        if (pager.index() != 0) pager.go(0, true);
    }

    /** Closes the topmost thing on screen; false when nothing was open. */
    private boolean closeOverlays() {
        // The checks run in priority order: hold menus, sheets, a drag, room editing, grid
        // arranging, the drawer, then the room overlay. Each branch closes one thing and returns.
        if (HoldMenu.dismissOpen()) return true;
        if (HoldMenu.Sheet.dismissOpen()) return true;
        // dragEnd with drop false cancels the drag without touching the dock.
        if (dragging != null) { dragEnd(lastRawX, lastRawY, false); return true; }
        if (editingPage != null) { editingPage.edit(false); return true; }
        if (grid != null && grid.arranging()) { grid.arrange(false); return true; }
        if (drawer != null && drawer.getVisibility() == View.VISIBLE) {
            // The drawer walks back a step first; only then does it close.
            if (!drawer.back()) drawer.setVisibility(View.GONE);
            return true;
        }
        if (roomOverlay != null && roomOverlay.getVisibility() == View.VISIBLE) {
            closeRoom();
            return true;
        }
        return false;
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Passes the permission answer to the sense widget's fallback as well as to the
        // superclass.
        WidgetSheetSense.Fallback.answered(request, results);
    }

    /* ---- build: sky + the one pager + chrome ---- */

    private void build() {
        // The order of addView calls below sets the drawing order: backdrop at the bottom, then
        // pager, room overlay, chip, dots and dock. The drawer and the drag ghost are added later
        // and land on top.
        root = new FrameLayout(this) {
            // While an app is dragged, the touch goes to the root's own listener (dragStart), past
            // the drawer and the dock's seats.
            @Override public boolean onInterceptTouchEvent(MotionEvent e) {
                return dragging != null || super.onInterceptTouchEvent(e);
            }
        };
        backdrop = new SkyView(this);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        pager = new OnePager(this, this);
        root.addView(pager, new FrameLayout.LayoutParams(-1, -1));

        // The pages are added in the same order as PAGES, so pager index 0 is the sky, 1 the rooms
        // and 2 the worlds.
        pager.addView(skyPage());
        grid = new RoomPage.Grid(this, this);
        pager.addView(grid);
        worlds = new WorldsPage(this, this);
        pager.addView(worlds);

        // Stays gone until openRoom() puts a room page in it and shows it.
        roomOverlay = new FrameLayout(this);
        roomOverlay.setVisibility(View.GONE);
        root.addView(roomOverlay, new FrameLayout.LayoutParams(-1, -1));

        chip = HoldMenu.t(this, "", 14, 0xFFFFFFFF, Look.sans());
        chip.setGravity(Gravity.CENTER);
        chip.setLetterSpacing(0.02f);
        // The shadow radius is 4dp and the vertical offset 1dp, both converted with the display
        // density.
        chip.setShadowLayer(4 * getResources().getDisplayMetrics().density, 0,
                getResources().getDisplayMetrics().density, 0x99000000);
        chip.setPadding(Plain.dp(this, 16), Plain.dp(this, 6), Plain.dp(this, 16), Plain.dp(this, 6));
        chip.setOnClickListener(v -> openRoom("weather", v)); // tap the chip, read the day
        root.addView(chip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        dots = HoldMenu.t(this, "", 9, 0xB3FFFFFF, Look.sans());
        dots.setLetterSpacing(0.45f);
        dots.setGravity(Gravity.CENTER);
        dots.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(dots, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // The dock's callbacks are routed to this activity's own methods: seat taps open apps,
        // held seats show the app menu, and the O opens its role or its dial.
        dock = new DockForHome(this, new DoorsDock.Does() {
            @Override public void open(String component, View anchor) { openApp(component, anchor); }
            @Override public void seatHeld(int seat, String component, View anchor) {
                dockSeatMenu(seat, component, anchor); }
            @Override public void tapO(View anchor) { oOpen(oRole(), anchor); }
            @Override public void holdO(float rawX, float rawY) { oDial(rawX, rawY); }
            @Override public void dialChose(String role) { if (role != null) setORole(role); }
        }, this::folderComponents, this::roomTitle, this::pickRole);
        // Full width minus 14dp on each side, at the dock's own height; the bottom margin is set
        // in placeChrome() once the insets are known.
        FrameLayout.LayoutParams dockp = new FrameLayout.LayoutParams(-1, Dock.height(this),
                Gravity.BOTTOM);
        dockp.leftMargin = dockp.rightMargin = Plain.dp(this, 14);
        root.addView(dock.view(), dockp);

        setContentView(root);
        // Wiring happens after setContentView, with the backdrop and the same dock instance.
        DockForHome.wire(this, backdrop, (DockForHome) dock);
    }

    /**
     * Offsets each piece of chrome from the current insets. With a 24px top inset at density 2,
     * the chip sits at 24+32=56px and the dots at 24+92=116px.
     */
    private void placeChrome() {
        ((FrameLayout.LayoutParams) dock.view().getLayoutParams()).bottomMargin =
                bottomInset + Plain.dp(this, 18);
        ((FrameLayout.LayoutParams) chip.getLayoutParams()).topMargin =
                topInset + Plain.dp(this, 16);
        ((FrameLayout.LayoutParams) dots.getLayoutParams()).topMargin =
                topInset + Plain.dp(this, 46);
        dock.view().requestLayout();
        chip.requestLayout();
        // The drawer is laid out again only if it has already been built.
        if (drawer != null) drawer.place();
    }

    @Override public int topInset() { return topInset; }

    /**
     * Reports the navigation inset plus a fixed 122dp to hosts that ask; navInset() reports the
     * raw inset.
     */
    @Override public int bottomInset() { return bottomInset + Plain.dp(this, 122); }

    @Override public String lang() { return lang; }
    @Override public Widgets widgets() { return widgets; }

    /* ---- page 0: the sky — its empty middle is the gesture surface ---- */

    private View skyPage() {
        skyPage = new FrameLayout(this);
        float[] down = new float[2]; // where the finger went down
        skyPage.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                down[0] = e.getRawX();
                down[1] = e.getRawY();
            }
            // DoorsDock.SkyTouch sees every event, but only its answer on ACTION_DOWN decides
            // whether this touch is claimed.
            boolean claimed = DoorsDock.SkyTouch.it.touch(this, e);
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) skyHolding = claimed;
            // Returning true for a claimed touch consumes the whole stream, so the page's own
            // click and long-click handling never fires for it. An unclaimed touch returns false
            // and falls through to them.
            if (e.getActionMasked() != MotionEvent.ACTION_UP
                    && e.getActionMasked() != MotionEvent.ACTION_CANCEL) return skyHolding;
            // On UP or CANCEL the claim is returned one last time and then reset for the next
            // touch.
            boolean held = skyHolding;
            skyHolding = false;
            return held;
        });
        skyPage.setOnClickListener(v -> DoorsDock.SkyTouch.it.tap(this, down[0], down[1]));
        skyPage.setOnLongClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            skyMenu(down[0], down[1]);
            return true;
        });
        skyPage.setContentDescription("The sky. Swipe up for your apps, left for the rooms and the worlds. Hold for the sky menu.");
        return skyPage;
    }

    private Widgets widgets;
    /** The one widget on the sky (a WidgetDef by slug), or none. */
    private View skyWidget;

    /**
     * Removes any previous tile, then rebuilds it from the "o26_sky_widget" preference. A missing
     * preference or an unknown slug leaves the sky empty.
     */
    private void skyWidgetAgain() {
        if (skyWidget != null) skyPage.removeView(skyWidget);
        skyWidget = null;
        String slug = Prefs.of(this).getString("o26_sky_widget", null);
        if (slug == null) return;
        WidgetDef def = def(slug);
        if (def == null) return;
        // The tile is built at "half" size with 9 as the column argument, in the current language.
        Tile tile = Tile.industry(this, def, RoomData.industry(this, slug), "half",
                9, this.lang);
        tile.setOnLongClickListener(u -> {
            HoldMenu sm = new HoldMenu(this, def.title(lang), Tile.drawable(this, def.icon),
                    null, 0xFF2E4F8A);
            sm.item("widget.size", R.drawable.o26_ic_home_maximize_2, HoldMenu.IC,
                    "The widget sheet", null, () -> WidgetSheet.show(this, def, this));
            sm.red("widget.off", R.drawable.o26_ic_home_x, "Take it off the sky", null, () -> {
                Prefs.of(this).edit().remove("o26_sky_widget").apply();
                skyWidgetAgain();
            });
            // The menu is anchored at the finger position recorded by the tile's touch listener.
            sm.show(lastRawX, lastRawY);
            return true;
        });
        // Remember the finger for the menu's anchor (the long click carries no position).
        tile.setOnTouchListener((v, e) -> { lastRawX = e.getRawX(); lastRawY = e.getRawY(); return false; });
        FrameLayout.LayoutParams skyWidgetLp = new FrameLayout.LayoutParams(-1, Plain.dp(this, 112),
                Gravity.TOP);
        skyWidgetLp.leftMargin = skyWidgetLp.rightMargin = Plain.dp(this, 14);
        // The margin uses topInset at build time; onResume rebuilds the tile.
        skyWidgetLp.topMargin = topInset + Plain.dp(this, 76); // below the clock chip
        skyPage.addView(tile, skyWidgetLp);
        skyWidget = tile;
    }

    /**
     * A positive time shows a held moment of the sky on the chip; zero or less goes back to the
     * live clock. Both are skipped while an alert is up.
     */
    @Override public void time(long atMillis) {
        if (chip == null || alert != null) return;
        if (atMillis <= 0) { clock.run(); return; } // now = the sky is live again
        // A held hour; a day other than today shows its date too.
        java.util.Date hour = new java.util.Date(atMillis);
        // Same-day is decided by comparing "yyyyMMdd" strings in the device time zone. Another day
        // gets a weekday, month and day prefix before the time.
        boolean today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(hour)
                .equals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new java.util.Date()));
        String line = (today ? "" : new SimpleDateFormat("EEE MMM d", Locale.US)
                .format(hour) + " · ")
                + new SimpleDateFormat("h:mm a", Locale.US).format(hour)
                + " · " + SkyRenderer.cityName(OneHomeActivity.this);
        chip.setText(line);
        chip.setTextColor(0xFFFFFFFF);
        chip.setContentDescription("The sky at " + line
                + ". Let go and it comes back to now.");
    }

    /**
     * A non-null line replaces the chip text with a bold, pinkish warning and tints the dots. Null
     * clears the alert, and clock.run() then puts back the normal text and typeface.
     */
    @Override public void alert(String line) {
        alert = line;
        if (line == null) { clock.run(); dotsAgain(); return; }
        chip.setText(line);
        chip.setTextColor(0xFFFFB4B4);
        chip.setTypeface(Look.sansBold());
        chip.setContentDescription(line + ". Tap for the full text in the Weather room.");
        dotsAgain();
    }

    /**
     * Draws one filled circle for the current page and hollow ones for the others; on the rooms
     * page this gives "○ ● ○".
     */
    private void dotsAgain() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < PAGES.length; i++)
            sb.append(i == 0 ? "" : " ").append(i == pager.index() ? "●" : "○");
        dots.setText(sb);
        dots.setTextColor(alert != null ? 0xFFFFB4B4 : 0xB3FFFFFF);
    }

    /* ---- the pager's contract ---- */

    @Override public void settled(int index) {
        dotsAgain();
        if (index != 1 && grid.arranging()) grid.arrange(false); // arranging belongs to the rooms page
        // Move the wallpaper with the page.
        try {
            // The offset is index/(3-1), so the wallpaper scrolls 0, 0.5 and 1 across the sky,
            // rooms and worlds pages.
            WallpaperManager.getInstance(this).setWallpaperOffsets(pager.getWindowToken(),
                    (float) index / (PAGES.length - 1), 0);
        } catch (RuntimeException ignored) { /* the wallpaper may refuse offsets */ }
    }

    @Override public void up() { drawer("az"); }
    @Override public void down() { shade(this); } // the system shade from every page of the home

    /** Opens the notification shade through StatusBarManager, by reflection. */
    static void shade(Context context) {
        try {
            Object bar = context.getSystemService("statusbar");
            Class.forName("android.app.StatusBarManager")
                    .getMethod("expandNotificationsPanel").invoke(bar);
        } catch (Exception | LinkageError e) { /* refused: nothing happens */ }
    }

    /**
     * Reported to the pager host as true while the sky owns the finger, a room is being edited, an
     * app is being dragged, the grid is being arranged, or the drawer or a room overlay is
     * showing.
     */
    @Override public boolean locked() {
        return skyHolding || editingPage != null || dragging != null
                || (grid != null && grid.arranging())
                || (drawer != null && drawer.getVisibility() == View.VISIBLE)
                || (roomOverlay != null && roomOverlay.getVisibility() == View.VISIBLE);
    }

    /* ==== Rooms: order, visibility, tiles ==== */

    @Override public List<String> rooms() { return shownRooms(); }

    /**
     * DoorsRules picks the room ids for the door, the work key and the single-room preference
     * (defaulting to "finance"); the user's arrangement then gives their shown order.
     */
    @Override public List<String> shownRooms() {
        return arrange.shown(DoorsRules.rooms(door, workKey,
                Prefs.of(this).getString("o26_one_room", "finance")));
    }

    @Override public RoomSpec.Arrange arrange() { return arrange; }

    /**
     * Writes the whole arrangement at once, so onResume can safely re-read the preference without
     * losing anything.
     */
    @Override public void arranged() { // every arrangement act is saved at once
        Prefs.of(this).edit().putString(PREF_ARRANGE, Json.write(arrange.toMap())).apply();
    }

    @Override public String title(String id) { return roomTitle(id); }

    /**
     * A name the user gave in rename() wins over the spec's localised title.
     */
    @Override public String roomTitle(String id) {
        String override = arrange.name.get(id); // the user's name wins
        if (override != null) return override;
        return RoomSpec.of(RoomData.spec(this, id)).title(lang);
    }

    @Override public int icon(String id) {
        return Tile.drawable(this, RoomSpec.of(RoomData.spec(this, id)).icon);
    }

    @Override public boolean canArrange() { return DoorsRules.canArrange(door); }

    /**
     * For the music room, the device's USB audio state picks a face, and that face's entries from
     * "faces" are merged into a copy of the room map. The work room gets its day title and status
     * the same way before the glance is built.
     */
    @Override public String[] glance(String id) {
        Map<String, Object> room = RoomData.read(this, id);
        if ("music".equals(id)) { // the USB audio state picks the face the glance shows
            String face = RoomSpec.face(usbAudio(), false);
            Map<String, Object> byState = Arc.map(Arc.map(room.get("faces")).get(face));
            // With no entries for the chosen face, the room map is passed on unchanged.
            if (!byState.isEmpty()) {
                room = new LinkedHashMap<>(room);
                room.put("face", face);
                room.putAll(byState);
            }
        }
        if ("work".equals(id)) room = workDay(room);
        return RoomSpec.glance(id, room, WeatherRules.chip(WeatherFeed.cached(this)));
    }

    /** Is a USB audio device plugged in right now? */
    private boolean usbAudio() {
        try {
            for (AudioDeviceInfo d : getSystemService(AudioManager.class)
                    .getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_USB_DEVICE || t == AudioDeviceInfo.TYPE_USB_HEADSET)
                    return true;
            }
        } catch (RuntimeException ignored) { /* the query may be refused */ }
        return false;
    }

    /** Refresh the grid and the open room page. */
    private void roomsAgain() {
        grid.fill();
        if (openRoomPage != null) fill(openRoomPage, WeatherFeed.cached(this));
    }

    /**
     * Builds a room's page on first use and caches it. A missing layout is created and stored in
     * layouts, so later edits are saved by writeLayout(). The work room gets the office look, all
     * others the home look.
     */
    private RoomPage page(String id) {
        RoomPage page = rooms.get(id);
        if (page != null) return page;
        RoomSpec spec = RoomSpec.of(RoomData.spec(this, id));
        OneRules.RoomLayout layout = layouts.get(id);
        if (layout == null) { layout = new OneRules.RoomLayout(); layouts.put(id, layout); }
        page = new RoomPage(this, id, spec, layout, "work".equals(id) ? Look.OFFICE : Look.HOME, this);
        rooms.put(id, page);
        return page;
    }

    /**
     * Shows a room as a full-screen overlay: the drawer is hidden, the chip and dots are hidden,
     * and the dock is raised above the overlay.
     */
    @Override public void openRoom(String id, View anchor) {
        if (drawer != null) drawer.setVisibility(View.GONE);
        RoomPage page = page(id);
        roomOverlay.removeAllViews();
        // The cached page may still be attached to an earlier parent, and a view can have only one
        // parent.
        if (page.getParent() instanceof ViewGroup) ((ViewGroup) page.getParent()).removeView(page);
        roomOverlay.addView(page, new FrameLayout.LayoutParams(-1, -1));
        roomOverlay.setVisibility(View.VISIBLE);
        dock.view().bringToFront();
        chip.setVisibility(View.GONE);
        dots.setVisibility(View.GONE);
        openRoomPage = page;

        fill(page, WeatherFeed.cached(this));
        page.onScreen(true);
        // The refresh callback refills only if this page is still the open one, so a late answer
        // does not paint a room already closed. The chip is updated either way.
        if ("weather".equals(id)) // an open Weather room asks quietly for fresh weather
            WeatherFeed.refresh(this, false, (p, err) ->
                    { if (openRoomPage == page) fill(page, p); clock.run(); });

        // The 160 ms fade runs only when Plain.motion() allows animation.
        if (Plain.motion()) {
            roomOverlay.setAlpha(0f);
            roomOverlay.animate().alpha(1f).setDuration(160).start();
        }
    }

    @Override public void openRoom(String id) { openRoom(id, null); }

    /**
     * Ends editing before taking the page off screen, then clears the overlay, brings the chip and
     * dots back, saves the layouts and refills the grid so it reflects changes made inside the
     * room.
     */
    private void closeRoom() {
        if (openRoomPage != null) {
            if (openRoomPage.editing()) openRoomPage.edit(false);
            openRoomPage.onScreen(false);
        }
        openRoomPage = null;
        roomOverlay.setVisibility(View.GONE);
        roomOverlay.removeAllViews();
        chip.setVisibility(View.VISIBLE);
        dots.setVisibility(View.VISIBLE);
        writeLayout();
        grid.fill();
    }

    /**
     * Collects the widget views for a room, then hands them to the page with the room data, the
     * weather and the resolved app items.
     */
    private void fill(RoomPage page, Map<String, Object> weather) {
        Map<String, Object> room = RoomData.read(this, page.room);
        java.util.List<android.view.View> widget = new java.util.ArrayList<>();
        if ("work".equals(page.room)) {
            room = workDay(room);
            // The industry's own widgets come before the user's.
            for (String slug : OneRules.industryPack(Prefs.me(this))) {
                WidgetDef d = def(slug);
                if (d != null) widget.add(widgetTile(d, "small", page, 2));
            }
        }
        // The widgets the user placed in this room.
        for (WidgetDef.Placed p : placed.getOrDefault(page.room, new java.util.ArrayList<>())) {
            WidgetDef d = def(p.slug);
            if (d != null) widget.add(widgetTile(d, p.size, page, page.world));
        }
        page.fill(room, weather, RoomPage.resolve(this, page.spec, page.layout), widget);
    }

    /** A WidgetDef room tile; holding it opens the widget's own sheet. */
    private View widgetTile(WidgetDef d, String size, RoomPage page, int cols) {
        Tile tile = Tile.industry(this, d, RoomData.industry(this, d.slug), size, cols, lang);
        tile.setOnLongClickListener(u -> {
            u.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            WidgetSheet.show(this, d, this);
            return true;
        });
        return tile;
    }

    /** The work room's title says the day, and its status says when you came on site. */
    private Map<String, Object> workDay(Map<String, Object> room) {
        long in = Prefs.of(this).getLong("noc_in_at", 0);
        Map<String, Object> r = new LinkedHashMap<>(room);
        r.put("title", "My day · " + new SimpleDateFormat("EEE", Locale.US).format(new Date()));
        if (in > 0)
            r.put("status", "On site · " + new SimpleDateFormat("h:mm a", Locale.US).format(new Date(in)));
        return r;
    }

    /** The rooms' layouts live in one file, one/layout.json. */
    private String readLayout() {
        java.io.File f = new java.io.File(new java.io.File(getFilesDir(), "one"), "layout.json");
        if (!f.exists()) return null;
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            return WeatherFeed.read(in);
        } catch (Exception e) { return null; }
    }

    /**
     * Serialises every entry of layouts as UTF-8, replacing the file. If the directory cannot be
     * made or the write throws, nothing is saved and the method returns quietly.
     */
    private void writeLayout() {
        java.io.File dir = new java.io.File(getFilesDir(), "one");
        if (!dir.exists() && !dir.mkdirs()) return;
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir, "layout.json"))) {
            out.write(OneRules.write(layouts).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception ignored) { /* the next save tries again */ }
    }

    /* ---- room grid acts ---- */

    @Override public void roomHeld(String id, View anchor, float rawX, float rawY) {
        RoomPage page = page(id);
        boolean canArrange = DoorsRules.canArrange(door);

        List<String> members = new ArrayList<>();
        // Only resolved items with a component count as members. Placed widget titles are then
        // inserted at index 0, so the last placed widget ends up first.
        for (RoomPage.Item item : RoomPage.resolve(this, page.spec, page.layout))
            if (item.component != null) members.add(item.label);
        for (WidgetDef.Placed p : placed.getOrDefault(id, new java.util.ArrayList<>())) {
            WidgetDef def = def(p.slug);
            if (def != null) members.add(0, def.title(lang));
        }
        // Two or fewer members are joined in full. With four, for example "Clock · Maps · 2 more";
        // with none, "empty".
        String summary = members.isEmpty() ? "empty"
                : members.size() <= 2 ? String.join(" · ", members)
                : members.get(0) + " · " + members.get(1) + " · " + (members.size() - 2) + " more";

        HoldMenu m = new HoldMenu(this, roomTitle(id), icon(id), null, 0xFF2E4F8A,
                canArrange ? "drag to move · corner dots to size" : null).width(348);
        m.item("room.folder", R.drawable.o25_ic_folder, HoldMenu.IC,
                "Open the folder", summary, () -> openRoom(id, anchor));
        if (canArrange) {
            m.item("room.add", R.drawable.o25_ic_plus, HoldMenu.IC, "Add a widget or app", null,
                    () -> addTo(page));
            // The current size is shown in brackets, with each "x" displayed as "×".
            String size = RoomSpec.gridSize(arrange.size.get(id));
            StringBuilder choices = new StringBuilder();
            for (String s : RoomSpec.GRID_SIZES)
                choices.append(choices.length() == 0 ? "" : " · ")
                        .append(s.equals(size) ? "[" + s.replace('x', '×') + "]" : s.replace('x', '×'));
            m.item("room.size", R.drawable.o26_ic_home_maximize_2, HoldMenu.IC, "Size", choices.toString(), () -> {
                List<String> sizes = Arrays.asList(RoomSpec.GRID_SIZES);
                // Steps to the next size, wrapping at the end. A size missing from GRID_SIZES
                // gives index -1, so the step lands on the first size.
                arrange.size.put(id, RoomSpec.GRID_SIZES[(sizes.indexOf(size) + 1) % RoomSpec.GRID_SIZES.length]);
                arranged();
                grid.fill();
                // After saving and refilling, the room is lifted and the grid enters arranging
                // mode, ready for a drag.
                grid.lift(id);
                grid.arrange(true);
            });
            m.item("room.rename", R.drawable.o26_ic_home_type, HoldMenu.IC, "Rename", null,
                    () -> rename(id));
            m.view(colors(id));
        }
        long synced = RoomData.lastSync(this);
        // With no rooms folder chosen the row reads "example ›"; with a folder that has never
        // synced, "Folder · not synced ›"; otherwise it shows the last sync time.
        String dataRow = RoomData.tree(this) == null
                ? "example \u203a"
                : "Folder · "
                + (synced == 0 ? "not synced"
                : new SimpleDateFormat("h:mm a", Locale.US).format(new Date(synced))) + " \u203a";
        m.item("room.data", R.drawable.o24_ic_history, HoldMenu.IC_FOREST,
                "Data", dataRow, this::syncRooms);
        if (DoorsRules.dockFolders(door))
            m.item("room.dock", R.drawable.o24_ic_layout_grid, HoldMenu.IC_NAVY,
                    "Put its folder in the dock", null, () -> toDock(id, null));
        if (canArrange) // put away here; Settings brings it back
            m.red("room.away", R.drawable.o26_ic_home_x, "Put the room away",
                    "(kept in \"Put away\")", () -> {
                        // The id is added to the away list only once, and the arrangement is saved
                        // before the grid is refilled without the room.
                        if (!arrange.away.contains(id)) arrange.away.add(id);
                        arranged();
                        grid.arrange(false);
                        grid.fill();
                        Plain.note(this, roomTitle(id) + " is put away. Settings, Put away, brings it back.");
                    });
        m.show(rawX, rawY);
    }

    /** One row of color chips on the room menu. */
    private View colors(String id) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Plain.dp(this, 16), Plain.dp(this, 8), Plain.dp(this, 16), Plain.dp(this, 8));
        LinearLayout.LayoutParams ic = new LinearLayout.LayoutParams(Plain.dp(this, 28), Plain.dp(this, 28));
        ic.rightMargin = Plain.dp(this, 12);
        row.addView(HoldMenu.ic(this, R.drawable.o24_ic_palette, HoldMenu.IC, 28, 8), ic);
        TextView label = HoldMenu.t(this, "Color", 14, HoldMenu.INK, Look.sans());
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        String current = arrange.color.get(id);
        for (String name : RoomSpec.COLORS) {
            View chip = new View(this);
            chip.setBackground(Plain.bg(WorldsRules.color(name, 0xFF444444),
                    name.equals(current) ? 0xFFFFFFFF : 0, 2, 3, this));
            chip.setContentDescription("Color " + name);
            chip.setOnClickListener(v -> {
                arrange.color.put(id, name);
                arranged();
                HoldMenu.dismissOpen();
                grid.fill();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Plain.dp(this, 18), Plain.dp(this, 18));
            p.leftMargin = Plain.dp(this, 6);
            row.addView(chip, p);
        }
        return row;
    }

    /**
     * Opens a sheet with a text field prefilled with the room's current title.
     */
    private void rename(String id) {
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(this);
        sheet.add(HoldMenu.t(this, "Rename " + roomTitle(id), 18, HoldMenu.INK, Look.sansMedium()));
        android.widget.EditText edit = new android.widget.EditText(this);
        edit.setText(roomTitle(id));
        edit.setTextColor(0xFFFFFFFF);
        edit.setSingleLine(true);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        edit.setBackground(Plain.bg(HoldMenu.CARD, HoldMenu.CARD_EDGE, 1, 12, this));
        edit.setPadding(Plain.dp(this, 14), Plain.dp(this, 12), Plain.dp(this, 14), Plain.dp(this, 12));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2);
        ep.topMargin = Plain.dp(this, 12);
        sheet.body.addView(edit, ep);
        sheet.add(HoldMenu.row(this, 0, 0, "Keep this name", "›", false, v -> {
            // An empty name or the default title drops the custom name.
            String name = edit.getText().toString().trim();
            String def = RoomSpec.of(RoomData.spec(this, id)).title(lang);
            if (name.isEmpty() || name.equals(def)) arrange.name.remove(id);
            else arrange.name.put(id, name);
            arranged();
            sheet.dismiss();
            grid.fill();
        }));
        sheet.show(0.6f, bottomInset);
    }

    @Override public void open(String component, View anchor) { openApp(component, anchor); }

    /** A tool by name: "folder:" opens that room, the others their screens; an unknown
     *  name does nothing. */
    @Override public void tool(String act, View anchor) {
        if (act.startsWith("folder:")) { openRoom(act.substring(7), anchor); return; }
        switch (act) {
            case "aboard": {
                startActivity(new Intent(this, LauncherActivity.class).putExtra("io.torrafen.arc.alpha2.PAGE", "aboard"));
                break;
            }
            case "settings": startActivity(new Intent(this, SettingsActivity.class)); break;
            case "library": startActivity(new Intent(this, ChooserActivity.class)); break;
            case "here": {
                startActivity(new Intent(this, LauncherActivity.class)
                        .putExtra("io.torrafen.arc.alpha2.PAGE", "here"));
                break;
            }
            case "gallery": drawer("widgets"); break;
            case "say": say(null); break;
            case "myday": myDay(); break;
            case "sync": syncRooms(); break;
        }
    }

    /** The day screen, absent where the work kit isn't installed. */
    private void myDay() {
        try {
            startActivity(new Intent().setClassName(this, "io.torrafen.arc.alpha2.DayActivity"));
        } catch (RuntimeException absent) {
            Plain.note(this, "My day comes with the work kit (the noc build).");
        }
    }

    /**
     * Refuses without a chosen folder. Otherwise it shows a note, and the callback reports the in
     * and out counts, or the error, and refreshes the rooms in both cases.
     */
    @Override public void syncRooms() {
        if (RoomData.tree(this) == null) {
            Plain.note(this, "Choose the rooms' folder first: Settings, Rooms folder.");
            return;
        }
        Plain.note(this, "Syncing the rooms\u2026");
        RoomData.sync(this, (in, out, error) -> {
            Plain.note(this, error == null ? "Rooms synced: " + in + " in, " + out + " out." : error);
            roomsAgain();
        });
    }

    /**
     * Weather forces a fresh request and repaints the chip. Work opens the day screen. Any other
     * room reports its "updated" value, cut to 16 characters with "T" turned into a space, so a
     * "yyyy-MM-ddTHH:mm:ss" value shows to the minute.
     */
    @Override public void tileTapped(RoomPage page) {
        switch (page.room) {
            case "weather":
                Plain.note(this, "Asking the weather service\u2026");
                WeatherFeed.refresh(this, true, (p, err) -> {
                    fill(page, p);
                    clock.run();
                    if (err != null) Plain.note(this, err);
                });
                break;
            case "work": myDay(); break;
            default: {
                String at = Arc.str(RoomData.read(this, page.room), "updated");
                Plain.note(this, page.spec.title(lang) + ": the last answer from its folder"
                        + (at == null ? "" : ", " + at.substring(0, Math.min(16, at.length())).replace('T', ' '))
                        + ".");
            }
        }
    }

    /**
     * While the page is being edited, saving waits until editing(false).
     */
    @Override public void changed(RoomPage page) {
        if (!page.editing()) writeLayout();
        fill(page, WeatherFeed.cached(this));
    }

    /**
     * Tracks the single page being edited, dims the dock while it lasts, and on finishing saves
     * the layouts and refills that page.
     */
    @Override public void editing(RoomPage page, boolean on) {
        editingPage = on ? page : null;
        dock.view().setAlpha(on ? 0.4f : 1f); // the dock dims while a room is edited
        if (!on) { writeLayout(); fill(page, WeatherFeed.cached(this)); }
    }

    @Override public void addTo(RoomPage page) {
        HoldMenu m = new HoldMenu(this, "Add to " + roomTitle(page.room), R.drawable.o25_ic_plus, null, HoldMenu.IC);
        m.item("app.room", R.drawable.o24_ic_layout_grid, HoldMenu.IC, "An app", "›",
                () -> pickApp("Put an app in " + roomTitle(page.room), pkg -> moveAppToRoom(pkg, page.room)));
        m.item("app.widget", R.drawable.o24_ic_layout_grid, HoldMenu.IC, "A Triolume widget", "›",
                () -> pickTriolume(page.room));
        m.item("app.widget", R.drawable.o24_ic_layout_grid, HoldMenu.IC, "A widget from your apps", "›",
                () -> pickWidget(page));
        // The menu is anchored at the last finger position, or at the screen centre when none has
        // been recorded (zero).
        float x = lastRawX > 0 ? lastRawX : getResources().getDisplayMetrics().widthPixels / 2f;
        float y = lastRawY > 0 ? lastRawY : getResources().getDisplayMetrics().heightPixels / 2f;
        m.show(x, y);
    }

    /**
     * Lists every gallery widget. Choosing one moves it from the room WidgetSheet.roomOf reports
     * into this room, then saves and refreshes through placedChanged().
     */
    private void pickTriolume(String room) {
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(this);
        sheet.add(HoldMenu.t(this, "A Triolume widget for " + roomTitle(room),
                18, HoldMenu.INK, Look.sansMedium()));
        for (WidgetDef d : WidgetGalleryActivity.all(this)) {
            sheet.add(HoldMenu.row(this, Tile.drawable(this, d.icon), 0xFF2A3344, d.title(lang),
                    d.sector, false, v -> {
                WidgetDef.moveTo(placed, d.slug, WidgetSheet.roomOf(placed, d.slug), room);
                placedChanged();
                sheet.dismiss();
            }));
        }
        sheet.show(0.8f, bottomInset);
    }

    /* ==== app widgets in rooms ==== */

    // The page an app widget is being bound for.
    private RoomPage widgetFor;

    /**
     * Taking a widget off deletes its binding, removes its box from the page layout, saves the
     * layouts and refills the page.
     */
    @Override public void widgetHeld(RoomPage page, int id) {
        HoldMenu m = new HoldMenu(this, "Widget", R.drawable.o24_ic_layout_grid,
                null, HoldMenu.IC);
        m.red("widget.off", R.drawable.o26_ic_home_x, "Take this widget off", null,
                () -> {
                    widgets.delete(id);
                    page.layout.widgets.remove(id);
                    writeLayout();
                    fill(page, WeatherFeed.cached(this));
                });
        m.show(lastRawX, lastRawY);
    }

    /** Choose an installed app widget and bind it into the page. */
    private void pickWidget(RoomPage page) {
        List<android.appwidget.AppWidgetProviderInfo> ps = widgets.providers();
        if (ps.isEmpty()) { Plain.note(this, "This phone has no widgets to put in a room."); return; }
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(this);
        sheet.add(HoldMenu.t(this, "Widgets from your apps", 18, HoldMenu.INK, Look.sansMedium()));
        for (android.appwidget.AppWidgetProviderInfo p : ps)
            sheet.add(HoldMenu.row(this, 0, 0, widgets.label(p), widgets.appName(p), false, v -> {
                sheet.dismiss(); bindWidget(page, p);
            }));
        sheet.show(0.8f, bottomInset);
    }

    /**
     * A non-negative id from begin() is placed at once. Otherwise placement waits for
     * onActivityResult, which reads widgets.pendingId.
     */
    private void bindWidget(RoomPage page, android.appwidget.AppWidgetProviderInfo p) {
        widgetFor = page;
        int id = widgets.begin(p, null);
        if (id >= 0) placeWidget(id);
    }

    // Puts a bound widget into a free spot of the waiting page; with no page, no info or
    // no room, the binding is deleted.
    private void placeWidget(int id) {
        RoomPage page = this.widgetFor;
        this.widgetFor = null;
        android.appwidget.AppWidgetProviderInfo info =
                AppWidgetManager.getInstance(this).getAppWidgetInfo(id);
        if (page == null || info == null) { widgets.delete(id); return; }
        // On a 1080px-wide screen at density 2.625, 56dp is 147px, giving (1080-147)/4 = 233px per
        // column; the Math.max keeps it at least 1px.
        int[] span = Widgets.span(info, Math.max(1,
                (getResources().getDisplayMetrics().widthPixels - Plain.dp(this, 56)) / 4),
                Plain.dp(this, 96));
        // The widget takes at least two columns, and widgetSpot searches around the page's tile
        // and the boxes already placed.
        int[] spot = OneRules.widgetSpot(page.layout.tile,
                new ArrayList<>(page.layout.widgets.values()), Math.max(2, span[0]), span[1]);
        // With no free spot the binding is deleted, so no bound widget is left without a box.
        if (spot == null) {
            widgets.delete(id);
            Plain.note(this, "No room for that widget here. Hold the tile and make it smaller first.");
            return;
        }
        page.layout.widgets.put(id, new OneRules.Box(spot[0], spot[1], Math.max(2, span[0]), span[1]));
        writeLayout();
        fill(page, WeatherFeed.cached(this));
        Plain.note(this, widgets.label(info) + " is in " + roomTitle(page.room) + ".");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only results for the request codes BIND and CONFIGURE concern widget binding; every other result is
        // left to the superclass.
        if (request != Widgets.BIND && request != Widgets.CONFIGURE) return;
        // pendingId is reset to -1 at once, so one result can only be acted on a single time.
        int id = widgets.pendingId;
        widgets.pendingId = -1;
        if (id < 0) return;
        // A cancelled bind or configure deletes the binding and forgets the waiting page.
        if (result != RESULT_OK) {
            widgets.delete(id);
            widgetFor = null;
            Plain.note(this, "The widget wasn't put on.");
        } else if (request != Widgets.BIND || !widgets.configure(id)) {
            placeWidget(id);
        }
    }

    /* ==== rooms' small widgets ==== */

    @Override public java.util.Map<String, List<WidgetDef.Placed>> placed() { return placed; }

    @Override public int navInset() { return bottomInset; }

    /**
     * Saves the whole placed-widget map, then refreshes the grid and any open room.
     */
    @Override public void placedChanged() {
        Prefs.of(this).edit().putString(PREF_PLACED, Json.write(WidgetDef.placedMap(placed))).apply();
        roomsAgain();
    }

    /* ==== dock and the O ==== */

    /** Only a door with dock folders may put a room's folder in the dock. */
    @Override public void toDock(String room, String slug) {
        if (!DoorsRules.dockFolders(door)) {
            Plain.note(this, "Folders in the dock come with the Advanced door (Settings, Your door).");
            return;
        }
        if (!DoorsDock.Folders.it.put(this, room))
            Plain.note(this, "Hold a seat in the dock and choose " + roomTitle(room) + "'s folder.");
    }

    /**
     * The stored preference may be null; DoorsRules.oRole normalises it either way.
     */
    private String oRole() {
        return DoorsRules.oRole(Prefs.of(this).getString("o26_o_opens", null));
    }

    /** Saves what the O opens and shows it on the dock. */
    void setORole(String role) {
        if (!DoorsRules.canProgramO(door)) {
            Plain.note(this, "The O opens all apps at the Beginner door. Settings, Your door: Advanced lets you choose."); return;
        }
        Prefs.of(this).edit().putString("o26_o_opens", DoorsRules.oRole(role)).apply();
        ((DockForHome) dock).opens(oRole());
        Plain.note(this, "The O opens " + oName(role) + ".");
    }

    /** A readable name for an O role. */
    String oName(String role) {
        String r = DoorsRules.oRole(role);
        String name = null;
        if (r.startsWith("room:")) name = roomTitle(r.substring(5));
        else if (r.startsWith("world:")) {
            WorldsRules.World w = WorldsRules.byId(WorldsPage.load(this), r.substring(6));
            name = w == null ? "a world" : w.title;
        } else if (r.startsWith("app:")) {
            Apps.App a = Apps.get(this, r.substring(4));
            name = a == null ? "an app" : a.label;
        }
        return DoorsRules.oName(r, name);
    }

    /** Opens what an O role points at. */
    void oOpen(String role, View anchor) {
        String r = DoorsRules.oRole(role);
        if ("apps".equals(r)) { drawer("az"); return; }
        if ("say".equals(r)) {
            startActivity(new Intent(this, SayActivity.class)
                    .putExtra("io.torrafen.arc.alpha2.SAY_LISTEN", true));
            return;
        }
        if ("classic".equals(r)) { startActivity(new Intent(this, LauncherActivity.class)); return; }
        // Without the work key, the work role only explains how to get one.
        if ("work".equals(r)) {
            if (workKey) openRoom("work", anchor);
            else Plain.note(this, "Work comes with a key (Settings, Your door).");
            return;
        }
        if (r.startsWith("room:")) { openRoom(r.substring(5), anchor); return; }
        if (r.startsWith("world:")) { WorldActivity.open(this, r.substring(6), anchor); return; }
        if (r.startsWith("app:")) openApp(r.substring(4), anchor);
    }

    /** Holding the O: choose what it opens from the dial's seats. */
    private void oDial(float rawX, float rawY) {
        String[] seats = dialSeats();
        HoldMenu m = new HoldMenu(this, "Hold the O · what it should open", R.drawable.o25_ic_target,
                null, HoldMenu.IC_FOREST).width(300);
        String now = oRole();
        for (String s : seats) {
            String role = DoorsRules.oRole(s);
            m.item("o", seatIcon(role), HoldMenu.IC, oName(role),
                    role.equals(now) ? "now" : "apps".equals(role) ? "default" : null,
                    () -> setORole(role));
        }
        if (DoorsRules.canProgramO(door))
            m.item("o", R.drawable.o24_ic_settings, HoldMenu.IC_GRAY, "Change a seat", "›", this::changeSeat);
        m.show(rawX, rawY);
    }

    /**
     * For names {"A","B","C"} with current 1 this returns "A · [B] · C"; a current of -1 brackets
     * none.
     */
    static String choices(String[] names, int current) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++)
            sb.append(i == 0 ? "" : " · ").append(i == current ? "[" + names[i] + "]" : names[i]);
        return sb.toString();
    }

    /** The dial's seats: the defaults, with stored choices winning per seat. */
    private String[] dialSeats() {
        String[] seats = DoorsRules.dialSeats(workKey, firstWorld());
        List<String> saved = DrawerRules.strings(parse(Prefs.of(this).getString(PREF_DIAL, "[]")));
        for (int i = 0; i < seats.length && i < saved.size(); i++)
            if (saved.get(i) != null && !saved.get(i).isEmpty()) seats[i] = saved.get(i);
        return seats;
    }

    /**
     * The first shown world's id, or null when no world is shown; it is passed on for the default
     * dial seats.
     */
    private String firstWorld() {
        List<WorldsRules.World> shown = WorldsPage.shown(this);
        return shown.isEmpty() ? null : shown.get(0).id;
    }

    private void changeSeat() {
        String[] seats = dialSeats();
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(this);
        sheet.add(HoldMenu.t(this, "Which seat of the six?", 18, HoldMenu.INK, Look.sansMedium()));
        for (int i = 0; i < seats.length; i++) {
            final int seat = i;
            sheet.add(HoldMenu.row(this, seatIcon(seats[i]), HoldMenu.IC,
                    "Seat " + (i + 1) + " · " + oName(seats[i]), "›", false,
                    v -> { sheet.dismiss(); pickRole(seat); }));
        }
        sheet.show(0.7f, bottomInset);
    }

    /** Every role a seat can take. */
    private void pickRole(int seat) {
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(this);
        sheet.add(HoldMenu.t(this, "Seat " + (seat + 1) + " opens", 18, HoldMenu.INK, Look.sansMedium()));
        List<String> roles = new ArrayList<>();
        roles.add("apps");
        roles.add("say");
        if (workKey) roles.add("work");
        for (String room : shownRooms()) roles.add("room:" + room);
        for (WorldsRules.World w : WorldsPage.shown(this)) roles.add("world:" + w.id);
        roles.add("classic");
        for (String role : roles)
            sheet.add(HoldMenu.row(this, seatIcon(role), HoldMenu.IC, oName(role), null, false,
                    v -> { setSeat(seat, role); sheet.dismiss(); }));
        sheet.add(HoldMenu.row(this, R.drawable.o24_ic_layout_grid, HoldMenu.IC, "An app…", "›", false,
                v -> { sheet.dismiss(); pickApp("Seat " + (seat + 1) + " opens",
                        pkg -> setSeat(seat, "app:" + pkg)); }));
        sheet.show(0.8f, bottomInset);
    }

    /**
     * Writes the full seat array back, defaults included, so each saved list covers every seat. It
     * then pushes the re-read seats to the dock.
     */
    private void setSeat(int seat, String role) {
        String[] seats = dialSeats();
        seats[seat] = DoorsRules.oRole(role);
        List<String> out = new ArrayList<>();
        for (String s : seats) out.add(s);
        Prefs.of(this).edit().putString(PREF_DIAL, Json.write(out)).apply();
        ((DockForHome) dock).dial(dialSeats());
    }

    /**
     * Rooms use their own icon. App roles, and anything unrecognised, fall back to the phone icon.
     */
    private int seatIcon(String role) {
        String r = DoorsRules.oRole(role);
        if ("apps".equals(r)) return R.drawable.o26_ic_home_grip;
        if ("say".equals(r)) return R.drawable.o26_ic_sense_mic;
        if ("work".equals(r)) return R.drawable.o25_ic_briefcase;
        if ("classic".equals(r)) return R.drawable.o24_ic_layout_grid;
        if (r.startsWith("room:")) return icon(r.substring(5));
        if (r.startsWith("world:")) return R.drawable.o26_ic_home_orbit;
        return R.drawable.o24_ic_smartphone;
    }

    /**
     * The dock layout is loaded once per activity, then width, seats, dial and the O's role are
     * pushed to the dock on every call.
     */
    private void dockAgain() {
        if (dockLayout == null) {
            // With no saved dock yet, start from the home layout's dock, else the default dock.
            String own = Prefs.of(this).getString(DOCK, null);
            dockLayout = HomeLayout.fromJson(own);
            // Without a saved dock, the home layout's dock is copied if any of its seats is
            // filled, otherwise the default dock; DOCK_SLOTS entries are copied. Nothing is saved
            // until dockSave().
            if (own == null) {
                HomeLayout fresh = HomeLayout.fromJson(Prefs.layout(this));
                boolean any = false;
                for (String s : fresh.dock) any |= s != null;
                System.arraycopy(any ? fresh.dock : Apps.defaultDock(this), 0, dockLayout.dock, 0, OneRules.DOCK_SLOTS);
            }
        }
        dock.width(DoorsRules.width(Prefs.of(this).getInt("o26_dock_width", 2), door));
        dock.seats(dockLayout.dock);
        ((DockForHome) dock).dial(dialSeats());
        ((DockForHome) dock).opens(oRole());
    }

    private void dockSave() { Prefs.of(this).edit().putString(DOCK, dockLayout.toJson()).apply(); }

    /**
     * Returns -1 for a null component or one not in the dock.
     */
    private int dockIndex(String component) {
        for (int i = 0; i < dockLayout.dock.length; i++) if (component != null && component.equals(dockLayout.dock[i])) return i;
        return -1;
    }

    /** A held dock seat: the app's hold menu, anchored on the seat. */
    private void dockSeatMenu(int seat, String component, View anchor) {
        Apps.App app = Apps.get(this, component);
        if (app == null) return;
        int[] xy = new int[2];
        anchor.getLocationOnScreen(xy);
        appHeld(app, anchor, xy[0] + anchor.getWidth() / 2f, xy[1]);
    }

    /** Drag an app to a dock seat: the drawer fades, an icon follows the finger, and the
     *  release on a seat puts it there. */
    private void dragStart(Apps.App app) {
        if (drawer == null || drawer.getVisibility() != View.VISIBLE) drawer("az");
        dragging = app.component;
        drawer.setAlpha(0f);
        ImageView ghost = new ImageView(this);
        ghost.setImageDrawable(Apps.icon(this, app));
        ghost.setAlpha(0.9f);
        int sz = Plain.dp(this, 56);
        root.addView(ghost, new FrameLayout.LayoutParams(sz, sz));
        this.ghost = ghost;
        dragMove(lastRawX, lastRawY);
        // Every event records the finger. UP drops on the dock, CANCEL abandons the drag, and all
        // other actions move the ghost.
        root.setOnTouchListener((v, e) -> {
            lastRawX = e.getRawX();
            lastRawY = e.getRawY();
            if (dragging == null) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: dragMove(lastRawX, lastRawY); break;
                case MotionEvent.ACTION_UP: dragEnd(lastRawX, lastRawY, true); break;
                case MotionEvent.ACTION_CANCEL: dragEnd(lastRawX, lastRawY, false); break;
                default: dragMove(lastRawX, lastRawY); break;
            }
            return true;
        });
        Plain.note(this, "Touch a seat in the dock to put " + app.label + " there.");
    }

    /** The ghost follows the finger; the dock is full only while a seat is under it. */
    private void dragMove(float rawX, float rawY) {
        if (ghost == null) return;
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        int sz = Plain.dp(this, 56);
        ghost.setX(rawX - loc[0] - sz / 2f);
        ghost.setY(rawY - loc[1] - sz);
        // The dock is fully opaque only while the finger is over it and over a seat; otherwise it
        // stays at 75%.
        dock.view().setAlpha(dock.over(rawY) && dock.seatAt(rawX) >= 0 ? 1f : 0.75f);
    }

    /**
     * Clears the drag state first, so the root stops intercepting, then restores alphas and
     * removes the ghost.
     */
    private void dragEnd(float rawX, float rawY, boolean drop) {
        String component = dragging;
        dragging = null;
        root.setOnTouchListener(null);
        if (ghost != null) root.removeView(ghost);
        ghost = null;
        dock.view().setAlpha(1f);
        if (drawer != null) drawer.setAlpha(1f);
        // A cancelled drag, or one with no component, ends here and leaves the drawer as it was.
        if (!drop || component == null) return;
        boolean inDock = dock.over(rawY);
        int seat = inDock ? dock.seatAt(rawX) : -1;
        if (drawer != null) drawer.setVisibility(View.GONE);
        // A drop outside a seat hides the drawer and only explains where to let go.
        if (seat < 0) {
            Plain.note(this, "Let go on one of the seats in the dock to put it there.");
            return;
        }
        // dropOnDock returns the new seat array, which is copied into the layout, saved and pushed
        // back to the dock.
        System.arraycopy(OneRules.dropOnDock(dockLayout.dock, seat, component), 0,
                dockLayout.dock, 0, OneRules.DOCK_SLOTS);
        dockSave();
        dockAgain();
    }

    /**
     * SAY_WORK is true only when the open room is the work room.
     */
    @Override public void say(String context) {
        Intent say = new Intent(this, SayActivity.class).putExtra("io.torrafen.arc.alpha2.SAY_WORK",
                openRoomPage != null && "work".equals(openRoomPage.room));
        if (context != null && !context.isEmpty()) say.putExtra(SAY_LINE, context);
        startActivity(say);
    }

    /* ---- sky ---- */

    /** The sky's own settings, from a long press on the sky. */
    private void skyMenu(float rawX, float rawY) {
        HoldMenu sky = new HoldMenu(this, "The sky", 0, null, 0).width(348);
        sky.item("sky.city", R.drawable.o24_ic_house, HoldMenu.IC_GREEN, "City",
                SkyRenderer.cityName(this) + " \u203a", () -> startActivity(new Intent(this, SettingsActivity.class)
                .putExtra("io.torrafen.arc.alpha2.SETTINGS_AT", "city")));

        int paceIndex = DoorsRules.paceIndex(Pace.stop());
        sky.item("sky.pace", R.drawable.o24_ic_activity, 0xFF2E4F8A, "Pace",
                choices(DoorsRules.PACE_NAMES, paceIndex),
                () -> { Pace.set(this, DoorsRules.PACE_STOPS[(paceIndex + 1) % 3]);
                        Pace.init(this); skyMenu(rawX, rawY); });

        String depthKey = DoorsRules.depth(Prefs.of(this).getString("o26_sky_depth", null));
        // A depth key not found in DEPTHS gives index -1, so the next tap stores the first depth.
        int depth = java.util.Arrays.asList(DoorsRules.DEPTHS).indexOf(depthKey);
        sky.item("sky.depth", R.drawable.o24_ic_moon, HoldMenu.IC_NAVY, "Depth",
                choices(DoorsRules.DEPTH_NAMES, depth),
                () -> { Prefs.of(this).edit().putString("o26_sky_depth",
                        DoorsRules.DEPTHS[(depth + 1) % 3]).apply();
                        skyMenu(rawX, rawY); });

        sky.item("sky.wallpaper", R.drawable.o24_ic_sun, HoldMenu.IC_GOLD, "Set the live sky as wallpaper", null,
                () -> setLiveSky(this));

        int width = DoorsRules.width(Prefs.of(this).getInt("o26_dock_width", 2), door);
        sky.item("sky.width", R.drawable.o24_ic_layout_grid, HoldMenu.IC_GRAY, "Dock width",
                DoorsRules.widthName(width) + " \u203a", () -> startActivity(new Intent(this, SettingsActivity.class)
                .putExtra("io.torrafen.arc.alpha2.SETTINGS_AT", "width")));

        // One picked widget rides the sky above the roofs.
        String pinned = Prefs.of(this).getString("o26_sky_widget", null);
        sky.item("sky.widget", R.drawable.o26_ic_home_grip, HoldMenu.IC_GRAY, "Put a widget on the sky",
                pinned == null ? "one, above the roofs" : "on: " + (def(pinned) != null ? def(pinned).title(lang) : pinned),
                this::pickSkyWidget);

        sky.sep();
        // Shows only the part of the door's name before the first " · ", followed by "· key" when
        // the work key is held.
        sky.item("sky.door", R.drawable.o24_ic_key_round, HoldMenu.IC_FOREST, "Your door",
                DoorsRules.DOOR_NAMES[DoorsRules.index(door)].split(" · ")[0]
                        + (workKey ? " · key" : "") + " \u203a",
                () -> startActivity(new Intent(this, SettingsActivity.class)));
        sky.item("sky.senses", R.drawable.o24_ic_eye, HoldMenu.IC_PURPLE, "The phone's senses \u203a", null,
                () -> SettingsActivity.senses(this));
        sky.item("sky.ar", R.drawable.o26_ic_sense_compass, HoldMenu.IC_GREEN, "Point at downtown",
                "camera + compass \u203a", () -> startActivity(new Intent(this, ArActivity.class)));
        sky.item("sky.classic", R.drawable.o24_ic_layout_grid, HoldMenu.IC_GRAY, "The classic pages", null,
                () -> startActivity(new Intent(this, LauncherActivity.class)));
        sky.item("sky.help", R.drawable.o26_ic_home_info, HoldMenu.IC, "Help \u00b7 hold any button for what it does",
                null, () -> Plain.note(this, HelpTips.tip(this, "sky.help")));
        sky.show(rawX, rawY);
    }

    /**
     * Lists every gallery widget for the sky. A "Nothing on the sky" row appears only while one is
     * set, and every choice rebuilds the tile.
     */
    private void pickSkyWidget() {
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(this);
        sheet.add(HoldMenu.t(this, "One widget on the sky, above the roofs",
                18, HoldMenu.INK, Look.sansMedium()));
        for (WidgetDef d : WidgetGalleryActivity.all(this))
            sheet.add(HoldMenu.row(this, Tile.drawable(this, d.icon), 0xFF2A3344, d.title(lang),
                    d.sector, false, v -> {
                        Prefs.of(this).edit().putString("o26_sky_widget", d.slug).apply();
                        sheet.dismiss();
                        skyWidgetAgain();
                    }));
        if (Prefs.of(this).getString("o26_sky_widget", null) != null)
            sheet.add(HoldMenu.row(this, 0, 0, "Nothing on the sky", "\u203a", true, v -> {
                Prefs.of(this).edit().remove("o26_sky_widget").apply();
                sheet.dismiss();
                skyWidgetAgain();
            }));
        sheet.show(0.8f, bottomInset);
    }

    /** Asks the system to set the live sky as wallpaper: its own screen first, else the
     *  live wallpaper chooser, else a note. */
    static void setLiveSky(Activity activity) {
        Intent live = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(activity.getPackageName(),
                                "io.torrafen.arc.alpha2.SkyWallpaperService"));
        try { activity.startActivity(live); return; } catch (RuntimeException ignored) {}
        try { activity.startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)); }
        catch (RuntimeException e) {
            Plain.note(activity, "This phone has no live wallpaper picker. The sky is drawn behind the home instead.");
        }
    }

    /**
     * Callback that receives the component of the app picked in pickApp().
     */
    interface Picked { void picked(String component); }

    /**
     * Lists every app from Apps.all with its icon placed in front of the label. A tap dismisses
     * the sheet and passes the app's component to the callback.
     */
    private void pickApp(String title, Picked picked) {
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(this);
        sheet.add(HoldMenu.t(this, title, 18, HoldMenu.INK, Look.sansMedium()));
        for (Apps.App app : Apps.all(this)) {
            LinearLayout row = HoldMenu.row(this, 0, 0, app.label, null, false, v -> {
                sheet.dismiss();
                picked.picked(app.component);
            });
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(Apps.icon(this, app));
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Plain.dp(this, 30), Plain.dp(this, 30));
            ip.rightMargin = Plain.dp(this, 10);
            row.addView(icon, 0, ip);
            sheet.add(row);
        }
        sheet.show(0.85f, bottomInset);
    }

    /* ---- drawer ---- */

    private void drawer(String section) {
        if (drawer == null) {
            drawer = new DrawerView(this, this);
            root.addView(drawer, new FrameLayout.LayoutParams(-1, -1));
        }
        drawer.open(section);
    }

    @Override public boolean workKey() { return workKey; }

    /* ---- the drawer's host ---- */

    /** Room id -> the components of the apps in that room, for every shown room. */
    @Override public java.util.Map<String, List<String>> roomApps() {
        java.util.Map<String, List<String>> out = new LinkedHashMap<>();
        for (String id : shownRooms()) {
            List<String> members = new ArrayList<>();
            OneRules.RoomLayout layout = layouts.get(id);
            if (layout == null) { layout = new OneRules.RoomLayout(); layouts.put(id, layout); }
            for (RoomPage.Item item : RoomPage.resolve(this, RoomSpec.of(RoomData.spec(this, id)), layout))
                if (item.component != null) members.add(item.component);
            out.put(id, members);
        }
        return out;
    }

    /** A room folder's apps, or an empty list. */
    List<String> folderComponents(String name) {
        // Unknown or hidden room names get a fresh empty list, not null.
        List<String> all = roomApps().get(name);
        return all == null ? new ArrayList<>() : all;
    }

    /** The work room's apps. */
    @Override public List<String> workApps() {
        List<String> work = roomApps().get("work");
        return work == null ? new ArrayList<>() : work;
    }

    /**
     * The drawer is told about the open, if it exists, before the app is started.
     */
    @Override public void openApp(String component, View anchor) {
        if (drawer != null) drawer.opened(component);
        Apps.open(this, component, anchor);
    }

    /**
     * Builds an app's hold menu: its shortcuts, then its widgets, then room, dock, info and hide
     * actions.
     */
    @Override public void appHeld(Apps.App app, View anchor, float rawX, float rawY) {
        HoldMenu m = new HoldMenu(this, app.label, 0, Apps.icon(this, app), 0);

        // The app's own shortcuts, at most four; a failing query shows none.
        try {
            LauncherApps la = getSystemService(LauncherApps.class);
            // The shortcut query is made only when LauncherApps grants shortcut host permission,
            // which the platform gives the default launcher.
            if (la != null && la.hasShortcutHostPermission()) {
                List<ShortcutInfo> shortcuts = la.getShortcuts(new LauncherApps.ShortcutQuery()
                                .setPackage(app.pkg)
                                .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
                                        | LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                                        | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED),
                        android.os.Process.myUserHandle());
                int shown = 0;
                if (shortcuts != null) for (ShortcutInfo s : shortcuts) {
                    // The counter stops the loop at the fifth shortcut, so at most four are
                    // listed; the separator follows only if one was.
                    if (shown++ >= 4) break;
                    // Falls back to the shortcut id when there is no short label.
                    CharSequence label = s.getShortLabel() != null ? s.getShortLabel() : s.getId();
                    m.item("app.shortcut", s.isPinned() ? R.drawable.o24_ic_bookmark : R.drawable.o25_ic_plus,
                            HoldMenu.IC, String.valueOf(label), null,
                            () -> {
                                try {
                                    la.startShortcut(s, null, null);
                                } catch (RuntimeException e) {
                                    Plain.note(this, "That shortcut didn't open.");
                                }
                            });
                }
                if (shown > 0) m.sep();
            }
        } catch (RuntimeException ignored) {
            // No shortcuts when the query is refused.
        }

        // The app's own widgets, as a horizontal strip.
        List<android.appwidget.AppWidgetProviderInfo> ws = new java.util.ArrayList<>();
        try {
            // If the query throws, the list stays empty and no widget strip is shown.
            ws = AppWidgetManager.getInstance(this)
                    .getInstalledProvidersForPackage(app.pkg, android.os.Process.myUserHandle());
        } catch (RuntimeException ignored) {}
        if (ws != null && !ws.isEmpty()) {
            m.label("Widgets");
            android.widget.HorizontalScrollView strip = new android.widget.HorizontalScrollView(this);
            strip.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(this);
            row.setPadding(Plain.dp(this, 16), Plain.dp(this, 8), Plain.dp(this, 16), Plain.dp(this, 8));
            for (final android.appwidget.AppWidgetProviderInfo p : ws) {
                FrameLayout cell = new FrameLayout(this);
                cell.setBackground(Plain.bg(0xFF243044, HoldMenu.CARD_EDGE, 1, 9, this));
                try {
                    // The preview is loaded at the display's density; if there is none, or loading
                    // throws, the cell shows only its label.
                    Drawable preview = p.loadPreviewImage(this,
                            getResources().getDisplayMetrics().densityDpi);
                    if (preview != null) {
                        ImageView pic = new ImageView(this);
                        pic.setImageDrawable(preview);
                        pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        pic.setAlpha(0.85f);
                        cell.addView(pic, new FrameLayout.LayoutParams(-1, -1));
                    }
                } catch (RuntimeException ignored) {}
                TextView lab = HoldMenu.t(this, widgets.label(p), 9, HoldMenu.INK4, Look.sans());
                lab.setPadding(Plain.dp(this, 5), 0, Plain.dp(this, 5), Plain.dp(this, 5));
                lab.setMaxLines(1);
                cell.addView(lab, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
                cell.setContentDescription(widgets.label(p) + ". Tap to put it in a room.");
                // Tapping a widget asks which room hosts it.
                cell.setOnClickListener(v -> { HoldMenu.dismissOpen(); appWidget(p); });
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(Plain.dp(this, 70), Plain.dp(this, 46));
                cp.rightMargin = Plain.dp(this, 8);
                row.addView(cell, cp);
            }
            strip.addView(row);
            m.view(strip);
            m.sep();
        }
        Map<String, List<String>> byRoom = roomApps();
        // The first shown room whose apps include this component is reported in the row.
        String inRoom = null;
        for (String id : shownRooms())
            if (byRoom.getOrDefault(id, new ArrayList<>()).contains(app.component)) { inRoom = id; break; }
        m.item("app.room", R.drawable.o25_ic_folder, HoldMenu.IC_NAVY, "Put in a room",
                (inRoom == null ? "none" : roomTitle(inRoom)) + " \u203a", () -> pickRoomFor(app));
        m.item("app.dock", R.drawable.o26_ic_home_move, HoldMenu.IC_FOREST, "Move in the dock",
                null, () -> dragStart(app));
        // Hidden apps get "Show in the drawer". Docked apps get a hide item, unless hidden, plus
        // "Take out of the dock". Apps neither docked nor hidden get hide as the red item.
        boolean isHidden = drawer != null && drawer.isHidden(app.component);
        boolean docked = dockIndex(app.component) >= 0;
        m.item("app.info", R.drawable.o26_ic_home_info, HoldMenu.IC_GRAY, "App info",
                null, () -> Apps.info(this, app.component));
        if (isHidden) m.item("app.show", R.drawable.o24_ic_eye, HoldMenu.IC_GRAY, "Show in the drawer", null,
                () -> { drawer("hidden"); drawer.toggleHidden(app.component); });
        if (docked) {
            if (!isHidden) m.item("app.hide", R.drawable.o26_ic_home_eye_off, HoldMenu.IC_GRAY, "Hide from the drawer",
                    null, () -> hide(app));
            m.red("app.undock", R.drawable.o26_ic_home_x, "Take out of the dock", null, () -> {
                // Undocking empties the seat rather than shifting the others along.
                dockLayout.dock[dockIndex(app.component)] = null;
                dockSave();
                dockAgain();
            });
        } else if (!isHidden)
            m.red("app.hide", R.drawable.o26_ic_home_eye_off, "Hide from the drawer", null, () -> hide(app));
        m.show(rawX, rawY);
    }

    /** The drawer is built here if needed before the app is hidden. */
    private void hide(Apps.App app) {
        if (drawer == null) drawer("az");
        drawer.toggleHidden(app.component);
        Plain.note(this, app.label + " is hidden. The drawer's Hidden tab keeps it.");
    }

    /** Put an app in one room, or in none. */
    private void pickRoomFor(Apps.App app) {
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(this);
        sheet.add(HoldMenu.t(this, "Which room holds " + app.label + "?",
                18, HoldMenu.INK, Look.sansMedium()));
        for (String id : shownRooms())
            sheet.add(HoldMenu.row(this, icon(id), HoldMenu.IC_NAVY, roomTitle(id), null, false,
                    v -> { moveAppToRoom(app.component, id); sheet.dismiss(); }));
        sheet.add(HoldMenu.row(this, 0, 0, "Not in a room", null, false,
                v -> { moveAppToRoom(app.component, null); sheet.dismiss(); }));
        sheet.show(0.8f, bottomInset);
    }

    /** Moves an app into a room (or out of all of them) via DrawerRules.moveApp, then saves
     *  the layouts and refreshes the rooms. */
    @Override public void moveAppToRoom(String component, String toId) {
        // Copies the app lists of every room in RoomSpec.ORDER, shown or not, so DrawerRules works
        // on copies. A null target removes the app from every room.
        Map<String, List<String>> lists = new LinkedHashMap<>();
        for (String id : RoomSpec.ORDER) {
            OneRules.RoomLayout layout = layouts.get(id);
            lists.put(id, layout == null ? new ArrayList<>() : new ArrayList<>(layout.apps));
        }
        for (Map.Entry<String, List<String>> moved
                : DrawerRules.moveApp(lists, component, toId).entrySet()) {
            OneRules.RoomLayout layout = layouts.get(moved.getKey());
            // A room with no layout gets one only if its new list is non-empty, so moving apps
            // never creates empty layouts.
            if (layout == null) {
                if (moved.getValue().isEmpty()) continue;
                layout = new OneRules.RoomLayout();
                layouts.put(moved.getKey(), layout);
            }
            layout.apps.clear();
            layout.apps.addAll(moved.getValue());
        }
        writeLayout();
        roomsAgain();
        Apps.App app = Apps.get(this, component);
        // The closing note names the app's new room, or says it is in none; unknown components get
        // no note.
        if (app != null) Plain.note(this, app.label
                + (toId == null ? " is not in a room." : " is in " + roomTitle(toId) + "."));
    }

    /* ---- worlds hub + widgets gallery acts ---- */

    @Override public void openWorld(WorldsRules.World world, View anchor) {
        WorldActivity.open(this, world.id, anchor);
    }

    @Override public void triolumeWidget(WidgetDef def) {
        WidgetSheet.show(this, def, this);
    }

    /**
     * Asks which shown room should host an app widget. Choosing one hides the drawer and binds
     * into that room's page, building the page if needed.
     */
    @Override public void appWidget(android.appwidget.AppWidgetProviderInfo info) {
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(this);
        sheet.add(HoldMenu.t(this, "Which room hosts " + widgets.label(info) + "?",
                18, HoldMenu.INK, Look.sansMedium()));
        for (String id : shownRooms())
            sheet.add(HoldMenu.row(this, icon(id), HoldMenu.IC_NAVY, roomTitle(id), null, false,
                    v -> {
                        sheet.dismiss();
                        if (drawer != null) drawer.setVisibility(View.GONE);
                        bindWidget(page(id), info);
                    }));
        sheet.show(0.8f, bottomInset);
    }

    @Override public void closeDrawer() {
        if (drawer != null) drawer.setVisibility(View.GONE);
    }

    /**
     * Builds a world's hold menu, coloured by the first of its stamp colours.
     */
    @Override public void worldHeld(WorldsRules.World world, View anchor, float rawX, float rawY) {
        HoldMenu m = new HoldMenu(this, world.title, R.drawable.o26_ic_home_orbit, null,
                WorldsRules.stampColors(world.stamp)[0], world.stampWord());
        m.item("world.enter", R.drawable.o24_ic_door_open, HoldMenu.IC, "Enter", null,
                () -> WorldActivity.open(this, world.id, anchor));
        m.item("world.who", R.drawable.o24_ic_users, HoldMenu.IC, "Who is inside", null,
                () -> Plain.note(this, "Who is inside shows here when " + world.title + " is on the ship: [WHO]."));
        // Share a key to the world as plain text.
        m.item("world.share", R.drawable.o26_ic_home_share_2, HoldMenu.IC, "Share a key", null, () -> {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, world.title + ": triolume://world/" + world.id);
            try { startActivity(Intent.createChooser(share, "Share a key to " + world.title)); }
            catch (RuntimeException nowhere) { Plain.note(this, "Nothing on this phone can share it."); }
        });
        // Leaving a world hides it; its key brings it back.
        m.red("world.leave", R.drawable.o24_ic_log_out, "Leave this world", null, () -> {
            // The id is added to the left list only once; the worlds page is refilled so the world
            // disappears.
            List<String> left = WorldsPage.left(this);
            if (!left.contains(world.id)) left.add(world.id);
            WorldsPage.setLeft(this, left);
            worlds.fill();
            Plain.note(this, "You left " + world.title + ". Its key brings it back.");
        });
        m.show(rawX, rawY);
    }

    /** Typing or scanning a key opens its world. */
    @Override public void enterKey() {
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(this);
        sheet.add(HoldMenu.t(this, "Enter a key", 18, HoldMenu.INK, Look.sansMedium()));
        sheet.add(HoldMenu.t(this, "A creator's or an employer's door opens a world here. "
                + "Type the key, or scan its card.", 12, HoldMenu.INK2, Look.sans()));
        android.widget.EditText key = new android.widget.EditText(this);
        key.setHint("The key, or triolume://world/\u2026");
        key.setHintTextColor(HoldMenu.INK3);
        key.setTextColor(0xFFFFFFFF);
        key.setSingleLine(true);
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        key.setBackground(Plain.bg(HoldMenu.CARD, HoldMenu.CARD_EDGE, 1, 12, this));
        key.setPadding(Plain.dp(this, 14), Plain.dp(this, 12), Plain.dp(this, 14), Plain.dp(this, 12));
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(-1, -2);
        kp.topMargin = Plain.dp(this, 12);
        sheet.body.addView(key, kp);
        sheet.add(HoldMenu.row(this, R.drawable.o24_ic_key_round, HoldMenu.IC_FOREST,
                "Open the world", "›", false, v -> {
            // WorldsRules.keyWorld resolves the typed text against the loaded worlds. Null keeps
            // the sheet open with a note; otherwise the worlds page is refilled before the world
            // opens.
            String id = WorldsRules.keyWorld(key.getText().toString(), WorldsPage.load(this));
            if (id == null) { Plain.note(this, "That key doesn't open here."); return; }
            sheet.dismiss();
            worlds.fill();
            WorldActivity.open(this, id, null);
        }));
        sheet.add(HoldMenu.row(this, R.drawable.o26_ic_sense_scan_qr_code, HoldMenu.IC,
                "Scan a QR card", "›", false, v -> {
            sheet.dismiss();
            // If the scanner activity cannot be started, the exception is caught and a note shown.
            try { startActivity(new Intent(this, ScanActivity.class)
                    .putExtra("io.torrafen.arc.alpha2.SCAN_MODE", "card")); }
            catch (RuntimeException noScanner)
                { Plain.note(this, "The scanner isn't in this build."); }
        }));
        sheet.show(0.7f, bottomInset);
    }

    /**
     * This host reports false for bars().
     */
    @Override public boolean bars() { return false; }

    @Override public void scrolled(float fraction) {}
}
