/*
 * Runs the launcher's home screen: a pager of doorway, board and grid pages over a painted
 * backdrop, with a dock, page dots, a ring opened from the O, and a searchable app drawer.
 * onResume reads the stored choices and layout, and rebuild turns them into pager pages,
 * rebuilding only when a key built from the pages, layout, choices, pane, table line and top inset
 * changes; edits to the layout blank that key, save and rebuild. Items move by hold-and-drag
 * through startDrag, dragMove and dragEnd, or by the hold menu's tap-to-place mode, which
 * dispatchTouchEvent catches. Network work runs in order on one background thread and returns to
 * the main thread through runOnUiThread before touching views or choices.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHostView;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The home screen: the doorways (Here and Aboard), the home and work pages,
 * the dock with the O and its ring, and the app drawer.
 *
 *   here | HOME 1..n | WORK 1..n | aboard
 */
public class LauncherActivity extends Activity implements PagerView.Host {

    /**
     * Extra naming a page id such as "here", "aboard", "w1" or a grid page id. onResume and
     * onNewIntent both go to it, and onResume removes it from the start intent so a later resume
     * does not jump there again.
     */
    static final String EXTRA_PAGE = "io.torrafen.arc.alpha2.PAGE";
    /**
     * Request code for the chooser activity; onActivityResult re-reads the choices whenever a
     * result comes back with it, whatever the result code.
     */
    private static final int CHOOSER = 71;

    /** One background thread for the network. */
    static final ExecutorService BG = Executors.newSingleThreadExecutor();

    /**
     * Handler on the main looper: app-change callbacks are delivered on it, and the rebuilds after
     * a drop and the delayed Here refresh are posted to it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Helpers made once in onCreate. doors and board own views that pageView moves into the pager
     * again on every full rebuild, so they must exist before the first rebuild.
     */
    private Widgets widgets;
    private Doorways doors;
    private WorkBoard board;

    /** The laid-out pages and dock, loaded on resume. */
    HomeLayout layout;
    /** The chosen pages and cards. */
    LauncherRules.Chosen chosen;

    /** The people asking at the table, read by the where-line. */
    List<Object> asks = new ArrayList<>();

    // The window's system bar insets.
    int bottomInset;
    /**
     * Set only by the window insets listener. topInset pushes grid rows, work titles and the
     * remove bar down; bottomInset lifts the dock, dots and strip.
     */
    int topInset;

    // The surface.
    private FrameLayout root;
    private View backdrop;
    /**
     * The pager holds one child per entry of pages, in the same order, so pager.index() indexes
     * both pages and grids.
     */
    private PagerView pager;
    private LinearLayout dots;
    private LinearLayout dock;
    private View strip;
    /**
     * The O sits in the dock between slots 1 and 2 and is re-parented by dockDraw on each redraw;
     * holding it shows the ring.
     */
    private RingView.ODock theO;
    private RingView.Ring ring;
    /**
     * Full-screen overlay added last to root, so when visible it covers every other view.
     */
    private FrameLayout drawer;
    private LinearLayout drawerGrid;
    private EditText search;
    private TextView edgeL, edgeR;

    /** The shape the pages were last built for; blanked to force a rebuild. */
    private String shape = "";
    /**
     * The page ids in pager order, as last chosen by rebuild; an index into it matches a pager
     * child and a key of grids.
     */
    private List<String> pages = new ArrayList<>();
    /**
     * Grid views by pager index, cleared on every full rebuild. Doorway and board pages have no
     * entry, which is how the drag, placement and widget code tells a doorway from a grid page.
     */
    private final Map<Integer, CellGrid> grids = new HashMap<>();
    /**
     * Target set and page for a widget being picked, kept across the bind and configure activities
     * until placeWidget reads them.
     */
    private String widgetSet;
    private int widgetPage;

    /** Tells the wake-ups which bay the shown page stands for, and repaints it. */
    private final Wakes.Shown shown = new Wakes.Shown() {
        // Fixed bay numbers for the Here and Aboard doorways and WakeRules.BOARD for the board
        // page; any other page, or no page at all, answers -1.
        @Override public int bay() {
            String id = currentId();
            if ("here".equals(id)) return 3;
            if ("aboard".equals(id)) return 1;
            if ("w1".equals(id)) return WakeRules.BOARD;
            return -1;
        }
        // Repaints only the doorway or board now shown, with a forced refresh; grid pages are left
        // alone.
        @Override public void repaint() {
            String id = currentId();
            if ("here".equals(id)) doors.here(true);
            else if ("aboard".equals(id)) doors.aboard(true);
            else if ("w1".equals(id)) board.refresh(true);
        }
    };
    /** The set last shown on a page that is not a doorway. */
    private String lastSet = "home";

    /**
     * Screen position of the last ACTION_DOWN on any item view. touch cancels a pending hold when
     * the finger moves past the slop from it, and dragEnd measures from it whether the drag really
     * moved.
     */
    private float downRawX, downRawY;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Lay out behind the system bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // Built before any rebuild can run, since the insets listener and onResume both lead to
        // pageView, which asks doors and board for their views.
        widgets = new Widgets(this);
        doors = new Doorways(this);
        board = new WorkBoard(this);
        build();

        // Insets arrive after the first frame; layout follows when they do.
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            // Work is done only when the top or bottom inset actually changed; an unchanged pair
            // returns the insets untouched, so repeated dispatches cost nothing.
            int t = ins.getSystemWindowInsetTop(), bb = ins.getSystemWindowInsetBottom();
            if (t != topInset || bb != bottomInset) {
                topInset = t; bottomInset = bb;
                placeChrome();
                shape = "";                 // force a rebuild for the new insets
                rebuild();
            }
            return ins;
        });

        // Watch the profile for apps added, removed or changed.
        LauncherApps la = getSystemService(LauncherApps.class);
        // Without LauncherApps no callback is registered, and installed-app changes then show only
        // when something else forces a full rebuild.
        if (la != null) {
            appsChanged = new LauncherApps.Callback() {
                @Override public void onPackageRemoved(String p, android.os.UserHandle u) { appsMoved(); }
                @Override public void onPackageAdded(String p, android.os.UserHandle u) { appsMoved(); }
                @Override public void onPackageChanged(String p, android.os.UserHandle u) { appsMoved(); }
                @Override public void onPackagesAvailable(String[] p, android.os.UserHandle u, boolean r) { appsMoved(); }
                @Override public void onPackagesUnavailable(String[] p, android.os.UserHandle u, boolean r) { appsMoved(); }
            };
            // Registered with the main handler, so appsMoved runs on the main thread and can touch
            // views directly.
            la.registerCallback(appsChanged, main);
        }
    }

    private LauncherApps.Callback appsChanged;

    /**
     * Drops the cached app list and blanks the rebuild key, so every page is built again even
     * though layout and choices did not change; itemView then removes items whose app is gone.
     */
    private void appsMoved() {
        Apps.forget();
        shape = "";
        rebuild();
    }

    /**
     * The widget host listens only while the screen is started: on in onStart, off again in
     * onStop.
     */
    @Override protected void onStart() { super.onStart(); if (widgets != null) widgets.listen(true); }
    @Override protected void onStop() {
        if (widgets != null) widgets.listen(false);
        super.onStop();
    }
    @Override protected void onDestroy() {
        // Unregisters the same callback object registered in onCreate; if none was made, there is
        // nothing to remove.
        LauncherApps la = getSystemService(LauncherApps.class);
        if (la != null && appsChanged != null) la.unregisterCallback(appsChanged);
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
        // root is made by build in onCreate; while it is null nothing of the surface exists, so
        // the resume work is skipped.
        if (root == null) return;

        // Choices are read before loadLayout because firstLayout and layout.sync both read chosen.
        chosen = Prefs.chosen(this);
        loadLayout();
        // The backdrop is hidden while the live wallpaper draws the sky.
        backdrop.setVisibility(Ways.skyIsWallpaper(this) ? View.GONE : View.VISIBLE);
        backdrop.invalidate();
        // With layout now loaded, paneLook also redraws the dock; rebuild then fits the pages to
        // the current choices, pane and insets.
        paneLook();
        rebuild();
        // A page named when this screen was started is gone to once, as onNewIntent goes to it.
        String to = getIntent().getStringExtra(EXTRA_PAGE);
        // Runs after rebuild, so pages already holds the id; an id not among the pages is ignored
        // by goPage.
        if (to != null) { getIntent().removeExtra(EXTRA_PAGE); goPage(to); }
        PhoneDoor.front(this);
        // Wakes.shown points at this screen only while resumed; onPause clears it only if it still
        // points here, so a newer screen's hook is not wiped.
        Wakes.shown = shown;
        // refreshData and fetchPages return early without a stored connection; otherwise both
        // queue work on BG.
        refreshData();
        fetchPages();
    }

    @Override protected void onPause() {
        if (Wakes.shown == shown) Wakes.shown = null;
        PhoneDoor.back(this);
        // The layout is written on every pause, so edits held only in memory survive the activity
        // being stopped.
        save();
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A page extra wins: overlays are closed and the page is shown. Without one, the first
        // arrival closes an overlay, and only when none was open does the pager go to the first
        // work page on a kit or the first home page otherwise.
        String to = intent == null ? null : intent.getStringExtra(EXTRA_PAGE);
        if (to != null) { closeOverlays(); goPage(to); return; }
        if (!closeOverlays() && pager != null) {
            int home = LauncherRules.first(pages, chosen != null && chosen.kit ? "work" : "home");
            if (pager.index() != home) pager.go(home, true);
        }
    }

    /** Back closes what is open, then walks out of a doorway. */
    @Override public void onBackPressed() {
        if (closeOverlays()) return;
        // Back on a grid page with nothing open does nothing; only doorways walk back through
        // goHome.
        if (LauncherRules.door(currentId())) goHome();
    }

    private boolean closeOverlays() {
        // Closes only the topmost open thing and reports whether it did: a pending placement
        // first, then the ring, then the drawer. False means nothing was open.
        if (placing != null) { placing = null; Plain.note(this, "Left where it was."); return true; }
        if (ring.getVisibility() == View.VISIBLE) { ring.setVisibility(View.GONE); return true; }
        if (drawer.getVisibility() == View.VISIBLE) { closeDrawer(); return true; }
        return false;
    }

    /// building

    private void build() {
        // Children are added bottom to top, so later ones draw over earlier ones: backdrop, pager,
        // the two edge labels, strip, dots, dock, ring, and the drawer over everything.
        root = new FrameLayout(this);

        // The backdrop: the glass, drawn for the pane; a Float tag moves it with the pages.
        backdrop = new View(this) {
            // Horizontal offset handed to GlassPaint, set through setTag by scrolled in the range
            // -1 to 1.
            float offset;
            final GlassPaint glass = new GlassPaint();
            @Override protected void onDraw(android.graphics.Canvas c) {
                glass.paint(getContext(), c, getWidth(), getHeight(),
                        Prefs.pane(getContext()), offset);
            }
            // A Float tag is taken as the offset and redraws the glass; it is never stored as a
            // tag. Any other tag is kept as an ordinary View tag.
            @Override public void setTag(Object t) {
                if (t instanceof Float) { offset = (Float) t; invalidate(); }
                else super.setTag(t);
            }
        };
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

        pager = new PagerView(this, this);
        root.addView(pager, new FrameLayout.LayoutParams(-1, -1));

        // The open edges, shown while swiping towards a doorway.
        edgeL = edge(true);
        edgeR = edge(false);

        // The strip behind the dock: a dark fade with a thin rule on top.
        strip = new View(this);
        ShapeDrawable rule = new ShapeDrawable();
        rule.getPaint().setColor(0x33d9dfe8);
        LayerDrawable scrim = new LayerDrawable(new Drawable[] {
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { 0xf20b1424, 0xff070d18 }),
                rule });
        // The rule layer is one dp tall but never under one pixel, and is pinned to the top across
        // the full width of the fade.
        scrim.setLayerHeight(1, Math.max(1, Plain.dp(this, 1)));
        scrim.setLayerGravity(1, android.view.Gravity.TOP | android.view.Gravity.FILL_HORIZONTAL);
        strip.setBackground(scrim);
        // The strip starts 150 dp tall at the bottom; placeChrome replaces that height with
        // stripInset("w1") once insets arrive.
        root.addView(strip, new FrameLayout.LayoutParams(-1, Plain.dp(this, 150), Gravity.BOTTOM));

        // The dots sit above the dock.
        dots = new LinearLayout(this);
        dots.setGravity(Gravity.CENTER);
        root.addView(dots, new FrameLayout.LayoutParams(-1, Plain.dp(this, 40), Gravity.BOTTOM));

        dock = new LinearLayout(this);
        dock.setGravity(Gravity.CENTER_VERTICAL);
        dock.setBackground(Plain.bg(0x660b1424, 0x22d9dfe8, 1, 30, this));
        // The dock is 92 dp high with 12 dp side margins; its bottom margin is set later by
        // placeChrome from the bottom inset.
        FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(-1, Plain.dp(this, 92), Gravity.BOTTOM);
        dp.leftMargin = dp.rightMargin = Plain.dp(this, 12);
        root.addView(dock, dp);

        // The O in the dock, and the ring it opens when held.
        theO = new RingView.ODock(this, new RingView.ODock.Does() {
            // Tap opens Say; hold shows the ring with nothing highlighted; slide and lift are
            // forwarded to it, and the ring reports a choice through ringPicked, which hides it
            // again.
            public void tap() { say(); }
            public void hold(float x, float y) { ring.hot = null; ring.setVisibility(View.VISIBLE); ring.invalidate(); }
            public void slide(float x, float y) { ring.slide(x, y); }
            public void lift(float x, float y) { ring.lift(); }
        });

        ring = new RingView.Ring(this, this::ringPicked);
        ring.setVisibility(View.GONE);
        root.addView(ring, new FrameLayout.LayoutParams(-1, -1));

        // The drawer: every app, and the tools.
        drawer = buildDrawer();
        // The drawer starts hidden and is filled only when openDrawer shows it.
        drawer.setVisibility(View.GONE);
        root.addView(drawer, new FrameLayout.LayoutParams(-1, -1));

        setContentView(root);
    }

    /**
     * Builds one doorway label: the leading edge shows the Here words, the trailing edge the
     * Aboard words, one per line. It starts fully transparent and is added to root at once;
     * dragging sets its alpha and slide.
     */
    private TextView edge(boolean leadingEdge) {
        String[] w = LauncherRules.doorWords(leadingEdge ? "here" : "aboard");
        TextView v = Plain.text(this, w[0] + "\n" + w[1], 18, 0xff1a1405, Plain.uiBold(this));
        v.setBackground(Plain.bg(0xf2f1d9a6, 0, 0, 18, this));
        v.setPadding(Plain.dp(this, 16), Plain.dp(this, 12), Plain.dp(this, 16), Plain.dp(this, 12));
        v.setAlpha(0);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                -2, -2, (leadingEdge ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        root.addView(v, lp);
        return v;
    }

    /// layout

    /** The gesture band, by what ends there (see {@link LauncherRules#stripInset}). */
    int stripInset(String pageId) {
        // The display density goes along so the rules can turn dp into pixels; pageId may be null,
        // as bottomInset passes for an index out of range.
        return LauncherRules.stripInset(pageId, bottomInset, getResources().getDisplayMetrics().density);
    }

    /** The window's insets arrived (or changed): put the chrome clear of them. */
    private void placeChrome() {
        // The strip takes the gesture band height of the board page. The pager lays out again
        // because its per-page bottom insets come from bottomInset through the host.
        strip.getLayoutParams().height = stripInset("w1");
        strip.requestLayout();
        pager.requestLayout();
        ((FrameLayout.LayoutParams) dock.getLayoutParams()).bottomMargin = bottomInset + Plain.dp(this, 10);
        ((FrameLayout.LayoutParams) dots.getLayoutParams()).bottomMargin = bottomInset + Plain.dp(this, 108);
        dock.requestLayout();
        dots.requestLayout();
    }

    private void loadLayout() {
        // The stored layout is parsed only the first time; later resumes keep the in-memory
        // layout, which save has already written out.
        if (layout == null) layout = HomeLayout.fromJson(Prefs.layout(this));
        // No stored layout means a first run; this is read before the save below writes one, so
        // the check is not fooled by it.
        boolean fresh = Prefs.layout(this) == null;
        if (fresh) firstLayout();
        // Save when the layout is new or the sync changed it.
        if (layout.sync(chosen) || fresh) save();
    }

    /** Fills a fresh layout: the dock, a few home apps, and the first work page. */
    private void firstLayout() {
        // Copies exactly four entries, so Apps.defaultDock and layout.dock must each hold at least
        // four.
        System.arraycopy(Apps.defaultDock(this), 0, layout.dock, 0, 4);

        // On a kit the home pages are not filled; only the work page below is.
        if (!chosen.kit) {
            String[] home = { "maps", "gallery", "photos", "music", "spotify", "plex" };
            int added = 0;
            for (String role : home) {
                String component = Apps.named(this, role);
                // A role is skipped when no app fills it, the app is already placed or docked, or
                // four have been added; the loop continues rather than breaking, but nothing is
                // added after the fourth.
                if (component == null || layout.has(component) || isDock(component) || added >= 4) continue;
                // Asks for a free 1×1 place on home page 0; when the page has none that app is
                // left out and the next role is tried.
                int[] slot = layout.lastFree("home", 0, 1, 1);
                if (slot == null) continue;
                // Components are "package/class" strings, split into the two parts HomeLayout.app
                // takes.
                layout.put(HomeLayout.app(component.split("/")[0], component.split("/")[1], Apps.get(this, component).label),
                        "home", 0, slot[0], slot[1]);
                added++;
            }
            String[] drawerRoles = { "calculator", "calendar", "clock", "contacts", "files", "mail", "gmail",
                    "notes", "settings", "weather", "youtube" };
            // The second group goes onto home page 1 through add, which picks the place itself,
            // with no count limit.
            for (String role : drawerRoles) {
                String component = Apps.named(this, role);
                if (component == null || layout.has(component) || isDock(component)) continue;
                layout.add(HomeLayout.app(component.split("/")[0], component.split("/")[1], Apps.get(this, component).label),
                        "home", 1);
            }
        }

        // The work page gets its own copies: hasIn looks only at the work set, so an app already
        // on a home page or in the dock is still added here.
        String[] work = { "clock", "calendar", "maps", "camera", "phone", "messages" };
        for (String role : work) {
            String component = Apps.named(this, role);
            if (component != null && !hasIn(component, "work"))
                layout.add(HomeLayout.app(component.split("/")[0], component.split("/")[1], Apps.get(this, component).label), "work", 0);
        }
    }

    /**
     * Linear scan of every item for one in the given set whose component matches.
     */
    private boolean hasIn(String component, String set) {
        for (HomeLayout.Item item : layout.items)
            if (set.equals(item.set) && component.equals(item.component())) return true;
        return false;
    }

    private boolean isDock(String component) {
        for (String current : layout.dock) if (component.equals(current)) return true;
        return false;
    }

    /**
     * Writes the whole layout as JSON; before a layout is loaded it does nothing.
     */
    void save() { if (layout != null) Prefs.setLayout(this, layout.toJson()); }

    /// pages

    String currentId() {
        // Null before build or while there are no pages; the pager index is clamped into the list,
        // so an index past the end gives the last page.
        if (pager == null || pages.isEmpty()) return null;
        return pages.get(Math.max(0, Math.min(pages.size() - 1, pager.index())));
    }

    void rebuild() {
        // Needs both layout and choices; insets can arrive before onResume loads them, and then
        // nothing is built yet.
        if (layout == null || chosen == null) return;
        boolean work = chosen.work();
        List<String> want = LauncherRules.pages(chosen.kit, work, layout.pages("home"), layout.pages("work"));
        // Pages are rebuilt only when their shape changes.
        String shape = want + "|" + layout.toJson() + "|" + chosen.toMap() + "|" + Prefs.pane(this) + "|" + tableLine() + "|" + topInset;
        // The child count check also catches a pager that lost its pages under an unchanged key.
        // When both match only the dots and dock are redrawn; callers who change something outside
        // the key, such as the installed apps, blank shape first to force the full path.
        if (shape.equals(this.shape) && pager.getChildCount() == want.size()) {
            dots(); dockDraw(); return;
        }
        this.shape = shape;
        // The current id is read before pages is replaced, so the same page can be shown again
        // afterwards at its new index.
        String now = currentId();
        pages = want;
        // Old grids are dropped because pager indexes may all shift with the new page list.
        grids.clear();
        pager.removeAllViews();
        for (int i = 0; i < pages.size(); i++) pager.addView(pageView(i, pages.get(i)));
        // Example: on "w1" at index 3, and the new list has "w1" at index 4, so the pager jumps to
        // 4 without animation. If the old page is gone, it goes to the first work page on a kit,
        // else the first home page.
        int keep = now == null ? -1 : pages.indexOf(now);
        int target = keep >= 0 ? keep : LauncherRules.first(pages, chosen.kit ? "work" : "home");
        pager.go(target, false);
        dots();
        dockDraw();
    }

    // The doorway pages reuse their views; the grid pages are built fresh.
    private View pageView(int index, String id) {
        // The doorway and board views are reused, so each is first taken off its old parent, since
        // a view may have only one, and refreshed without forcing before it joins the pager again.
        if ("here".equals(id)) { detach(doors.here); doors.here(false); return doors.here; }
        if ("aboard".equals(id)) { detach(doors.aboard); doors.aboard(false); return doors.aboard; }
        if ("w1".equals(id)) { detach(board.view); board.refresh(false); return board.view; }

        // Ids starting with "g" are work grid pages; any other id reaching here is a home grid
        // page. Either way the text after the first character is the page number, so "g2" is work
        // page 2.
        boolean work = id.startsWith("g");
        int page = Integer.parseInt(id.substring(1));
        String set = work ? "work" : "home";

        CellGrid g = new CellGrid(this, set, page);
        int side = Plain.dp(this, 10);
        g.setPadding(side, 0, side, 0);
        // Rows start below the top inset; work pages leave room for their title.
        g.insets(topInset + Plain.dp(this, work ? 64 : 16), Plain.dp(this, 8));
        grids.put(index, g);
        // Iterates a copy because itemView may remove stale items from the layout while the page
        // is being filled.
        for (HomeLayout.Item it : new ArrayList<>(layout.on(set, page))) {
            View v = itemView(it);
            if (v != null) g.addView(v, new CellGrid.Cell(it.x, it.y, it.w, it.h));
        }
        // A home page's pager child is the grid itself; a work page wraps the grid in a frame with
        // the title, and grids still maps the index to the inner grid.
        if (!work) return g;

        // Work pages carry a title above the grid.
        FrameLayout f = new FrameLayout(this);
        TextView crown = Plain.title(this, Words.t(chosen.lang, "tools"), 26);
        Plain.heading(crown);
        FrameLayout.LayoutParams ct = new FrameLayout.LayoutParams(-2, -2);
        ct.topMargin = topInset + Plain.dp(this, 16); ct.leftMargin = Plain.dp(this, 18);
        f.addView(crown, ct);
        f.addView(g, new FrameLayout.LayoutParams(-1, -1));
        return f;
    }

    private static void detach(View v) {
        if (v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
    }

    private View itemView(final HomeLayout.Item it) {
        switch (it.kind) {
            case "app": {
                // An app no longer installed is removed from the in-memory layout and gives no
                // view; the next save writes that out.
                Apps.App a = Apps.get(this, it.component());
                if (a == null) { layout.remove(it); return null; }
                View v = Tiles.icon(this, Apps.icon(this, a), a.label, false);
                // touch sends a tap to open the app and a hold to the drag code.
                touch(v, it, view -> Apps.open(this, it.component(), view));
                return v;
            }
            case "folder": {
                List<Drawable> face = new ArrayList<>();
                // Iterates a copy so apps that are gone can be removed from the folder; face
                // collects icons of the apps still present.
                for (HomeLayout.Item app : new ArrayList<>(it.inside)) {
                    Apps.App a = Apps.get(this, app.component());
                    if (a == null) { it.inside.remove(app); continue; }
                    face.add(Apps.icon(this, a));
                }
                // A folder left with no apps is removed from the layout rather than drawn empty.
                if (it.inside.isEmpty()) { layout.remove(it); return null; }
                View v = Tiles.icon(this, Tiles.folder(this, face), it.label, false);
                touch(v, it, view -> folder(it));
                return v;
            }
            case "widget": {
                AppWidgetHostView hv = widgets.view(it.widget);
                if (hv == null) { layout.remove(it); return null; }
                // Only the app's own host view type takes a long-press hook, which opens the item
                // menu.
                if (hv instanceof Widgets.HostView) {
                    ((Widgets.HostView) hv).onLong = () -> itemMenu(it, hv);
                }
                return hv;
            }
            case "arc":
                // Items of this kind are no longer shown; they are dropped.
                layout.remove(it);
                return null;
            default:
                return cardView(it);
        }
    }

    private View cardView(final HomeLayout.Item it) {
        View v;
        // Only three card kinds have views. Any other returns null and is not placed on the grid,
        // but unlike an uninstalled app it stays in the layout.
        switch (it.card) {
            case "where": v = whereLineView(false); break;
            // The calendar and weather cards are empty slots; tapping one starts the widget picker
            // filtered to that card, and the widget picked takes the card's place.
            case "cal": v = Tiles.slot(this, "Calendar", b -> slotWidget(it, "calendar")); break;
            case "weather": v = Tiles.slot(this, "Weather", b -> slotWidget(it, "weather")); break;
            default: return null;   // other cards have no view
        }
        // Holding a card opens the item menu with the card as its subject.
        v.setOnLongClickListener(b -> { itemMenu(it, b); return true; });
        return v;
    }

    /** The where-line: where you are, who is at the table, and the ways home and to work. */
    View whereLineView(boolean hint) {
        // The day words come from the local weekday and hour of the device clock.
        java.util.Calendar c = java.util.Calendar.getInstance();
        String day = LauncherRules.dayWords(c.get(java.util.Calendar.DAY_OF_WEEK), c.get(java.util.Calendar.HOUR_OF_DAY));
        // hint forces the work wording even when the current page is not a work page.
        boolean work = LauncherRules.workPage(currentId()) || hint;
        String line = LauncherRules.where(Prefs.pane(this), Prefs.homeLabel(this), day, false, work, chosen.lang);
        // The three callbacks go to the Aboard doorway, the home set and the work set.
        return Tiles.whereLine(this, line, tableLine(), chosen.work() && !chosen.kit, work, chosen.lang,
                v -> goPage("aboard"), v -> goSet("home"), v -> goSet("work"));
    }

    /** The line naming who is at the table, from the asks. */
    private String tableLine() { return LauncherRules.tableLine(asks); }

    /** The table changed: a shown where-line is rebuilt. */
    void tableChanged() { if (chosen != null && chosen.on("where")) rebuild(); }

    /// layout mode: hold an item, then touch another place to send it there

    /** The item being moved is remembered until a free place is touched. */
    private HomeLayout.Item placing;

    interface Tap { void tap(View v); }

    /**
     * A tap opens the item only when no placement is pending. Each view gets its own pending-hold
     * runnable and began flag, held in one-element arrays so the lambdas can change them.
     * Returning false on down and ordinary moves leaves clicks to the view; once a drag has begun,
     * moves and the lift are consumed here.
     */
    private void touch(View view, HomeLayout.Item item, Tap tap) {
        view.setOnClickListener(v -> { if (placing == null) tap.tap(v); });
        // Holding starts a drag; moving past the touch slop first cancels it.
        float slop = android.view.ViewConfiguration.get(this).getScaledTouchSlop();
        Runnable[] lift = new Runnable[1];
        boolean[] began = new boolean[1];
        view.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = e.getRawX(); downRawY = e.getRawY(); began[0] = false;
                    float sx = e.getRawX(), sy = e.getRawY();
                    // The hold runnable keeps the down position and starts the drag with a haptic
                    // tick after the system long-press timeout.
                    lift[0] = () -> { began[0] = true; v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS); startDrag(item, v, sx, sy); };
                    v.postDelayed(lift[0], android.view.ViewConfiguration.getLongPressTimeout());
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (dragging != null && began[0]) { dragMove(e.getRawX(), e.getRawY()); return true; }
                    // Moving farther than the touch slop before the timeout cancels the hold, so
                    // scrolls and page swipes do not start a drag.
                    if (Math.hypot(e.getRawX() - downRawX, e.getRawY() - downRawY) > slop) v.removeCallbacks(lift[0]);
                    return false;
                case MotionEvent.ACTION_UP:
                    v.removeCallbacks(lift[0]);
                    if (dragging != null && began[0]) { dragEnd(e.getRawX(), e.getRawY()); return true; }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    v.removeCallbacks(lift[0]);
                    // A cancelled gesture that had started a drag still ends it at the last point,
                    // so the ghost and remove bar do not stay on screen.
                    if (dragging != null && began[0]) dragEnd(e.getRawX(), e.getRawY());
                    return false;
            }
            return false;
        });
    }

    /// dragging: the item follows the finger, the cells under it light up,
    // the dock takes apps, and the bar at the top removes it from the page.

    private HomeLayout.Item dragging;
    private View dragSource, ghost;
    private TextView removeBar;
    /** Where in the item the finger met it, so it rides where it was held. */
    private float ghostDx, ghostDy;
    /** An edge must be held a moment before it flips a page. */
    private int edgeDir;
    private long edgeSince;

    private void startDrag(HomeLayout.Item item, View source, float rawX, float rawY) {
        // A source not yet laid out has no size to copy into a picture, so the hold is ignored and
        // no drag starts.
        if (source.getWidth() == 0) return;       // not laid out yet
        dragging = item;
        dragSource = source;
        // Stops the parents from stealing the gesture and locks the pager, so moves keep reaching
        // this view's listener instead of turning pages.
        source.getParent().requestDisallowInterceptTouchEvent(true);
        pager.lock(true);
        // A picture of the held item, above the page.
        android.graphics.Bitmap pic = android.graphics.Bitmap.createBitmap(
                source.getWidth(), source.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        source.draw(new android.graphics.Canvas(pic));
        ImageView g = new ImageView(this);
        g.setImageBitmap(pic);
        g.setScaleX(1.1f); g.setScaleY(1.1f); g.setAlpha(0.9f);
        int[] s = new int[2], r = new int[2];
        source.getLocationOnScreen(s); root.getLocationOnScreen(r);
        // The offset of the finger inside the item, kept so the ghost rides under the finger at
        // the same spot it was held.
        ghostDx = rawX - s[0]; ghostDy = rawY - s[1];
        root.addView(g, new FrameLayout.LayoutParams(source.getWidth(), source.getHeight()));
        ghost = g;
        source.setAlpha(0.3f);
        // The bar across the top: letting go on it takes the item off the page.
        TextView bar = Plain.text(this, "Remove from the page", 17, 0xfff3f5f8, Plain.uiBold(this));
        bar.setGravity(Gravity.CENTER);
        bar.setBackground(Plain.bg(0xcc2a0f14, 0xffe86b6b, 1, 0, this));
        // The bar is topInset plus 64 dp tall and padded down by topInset so its words sit below
        // the status bar; dragMove and dragEnd use the same height as the drop zone.
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, topInset + Plain.dp(this, 64), Gravity.TOP);
        bar.setPadding(0, topInset, 0, 0);
        root.addView(bar, bp);
        removeBar = bar;
        // Places the ghost and highlights at once, before any move arrives.
        dragMove(rawX, rawY);
    }

    private void dragMove(float rawX, float rawY) {
        if (ghost == null) return;
        int[] r = new int[2];
        root.getLocationOnScreen(r);
        // Example: root at screen x 0, finger at x 300, item held 40 px in from its left, so the
        // ghost's left edge sits at 260.
        ghost.setX(rawX - r[0] - ghostDx);
        ghost.setY(rawY - r[1] - ghostDy);
        boolean atBar = rawY - r[1] < topInset + Plain.dp(this, 64);
        removeBar.setAlpha(atBar ? 1f : 0.7f);
        // Light up the cells the item would land on.
        CellGrid g = grids.get(pager.index());
        if (g != null) {
            int[] q = new int[2];
            g.getLocationOnScreen(q);
            // The point is the ghost's top-left in grid coordinates plus half a cell. Example:
            // cells 200 wide and the item's left edge at grid x 330 give 430, so the item goes to
            // column 2 rather than column 1.
            int[] cell = g.cellAt(rawX - q[0] - ghostDx + g.cellW() / 2f,
                    rawY - q[1] - ghostDy + g.cellH() / 2f);
            // Over the bar or the dock no cell lights; otherwise the item's full width and height
            // in cells light from the found cell.
            if (!atBar && !overDock(rawY)) g.hot(cell[0], cell[1], dragging.w, dragging.h);
            else g.hot(-1, -1, 1, 1);
        }
        // Holding at an edge turns the page.
        float edge = Plain.dp(this, 28);
        // Only the outer 28 dp on either side of root counts as an edge.
        int side = rawX - r[0] < edge ? -1
                : rawX - r[0] > root.getWidth() - edge ? 1 : 0;
        long now = android.os.SystemClock.uptimeMillis();
        // A change of side restarts the timer; coming back to the middle also withdraws a new-page
        // offer and restores the bar's words.
        if (side != edgeDir) { edgeDir = side; edgeSince = now; if (side == 0 && dropNew) { dropNew = false; removeBar.setText("Remove from the page"); } }
        else if (side != 0 && now - edgeSince > 700) {
            edgeSince = now;
            flipWhileDragging(side);
        }
    }

    /** Holding at an edge turns the page; holding past the last page offers a new one. */
    private boolean dropNew;

    private void flipWhileDragging(int side) {
        int to = pager.index() + side;
        String face = to >= 0 && to < pages.size() ? pages.get(to) : null;
        // Flips only onto grid pages; doorways and the board are never entered while dragging.
        if (face != null && !LauncherRules.door(face) && !"w1".equals(face)) {
            clearHot();
            pager.go(to, true);
            return;
        }
        // At the last page of a set, offer a new page of that set.
        String here = currentId();
        // Only moving right from a grid page can offer a new page, and only from the last page of
        // its set. Example: with three home pages, being on home page 2 arms dropNew.
        if (side > 0 && here != null && (LauncherRules.homePage(here) || here.startsWith("g"))) {
            String set = here.startsWith("g") ? "work" : "home";
            if (Integer.parseInt(here.substring(1)) == layout.pages(set) - 1 && !dropNew) {
                dropNew = true;
                removeBar.setText("Let go here: it goes on a new page");
            }
        }
    }

    private void clearHot() {
        for (CellGrid g : grids.values()) g.hot(-1, -1, 1, 1);
    }

    private boolean overDock(float rawY) {
        int[] d = new int[2];
        dock.getLocationOnScreen(d);
        return rawY >= d[1] && rawY <= d[1] + dock.getHeight();
    }

    private void dragEnd(float rawX, float rawY) {
        // Drag state, ghost, bar, dimming and highlights are cleared first, so every later return
        // leaves nothing of the drag on screen.
        HomeLayout.Item item = dragging;
        dragging = null;
        pager.lock(false);
        if (ghost != null) root.removeView(ghost);
        if (removeBar != null) root.removeView(removeBar);
        ghost = null; removeBar = null;
        if (dragSource != null) dragSource.setAlpha(1f);
        clearHot();
        if (item == null) { dropNew = false; return; }
        // A lift within 12 dp of the down point counts as a hold without a move and opens the item
        // menu instead.
        if (Math.hypot(rawX - downRawX, rawY - downRawY) <= Plain.dp(this, 12)) {
            itemMenu(item, dragSource);              // a hold that did not move opens the menu
            return;
        }
        int[] r = new int[2];
        root.getLocationOnScreen(r);

        // The remove zone is the same band as the bar; while a new page is armed the bar says so,
        // and a drop there goes to the new page instead.
        if (rawY - r[1] < topInset + Plain.dp(this, 64) && !dropNew) {   // Remove from the page
            takeOff(item);
            return;
        }
        // The new page joins the set of the current page and the item goes to cell 0,0. Posting
        // the rebuild lets the current touch dispatch finish before the pager's views, including
        // the one touched, are removed.
        if (dropNew) {                               // past the last page
            dropNew = false;
            String here = currentId();
            String set = here != null && here.startsWith("g") ? "work" : "home";
            int page = layout.addPage(set);
            layout.move(item, set, page, 0, 0);
            save();
            shape = "";
            main.post(this::rebuild);
            Plain.note(this, "On a new page.");
            return;
        }
        // Only apps go into the dock; a drop over the O gives -1 and falls through to the page
        // drop below.
        if (overDock(rawY) && "app".equals(item.kind)) {
            int slot = dockSlotAt(rawX);
            if (slot >= 0) {
                String displaced = layout.dock[slot];
                layout.dock[slot] = item.component();
                layout.remove(item);
                // A displaced app is added to the page the dragged item came from, not the page
                // now shown.
                if (displaced != null)               // what was there goes onto the page
                    layout.add(HomeLayout.app(displaced.split("/")[0], displaced.split("/")[1],
                            label(displaced)), item.set, item.page);
                save();
                shape = "";
                main.post(this::rebuild);
                return;
            }
        }
        // On a doorway or the board there is no grid at the current index, and the item stays
        // where it was.
        CellGrid g = grids.get(pager.index());
        if (g == null) {                             // a doorway page: no grid to put it on
            Plain.note(this, "Things go on the home pages, not the doorways.");
            return;
        }
        int[] q = new int[2];
        g.getLocationOnScreen(q);
        // Same half-cell arithmetic as in dragMove, so the drop lands on the cells that were lit.
        int[] cell = g.cellAt(rawX - q[0] - ghostDx + g.cellW() / 2f, rawY - q[1] - ghostDy + g.cellH() / 2f);
        // move answers NO when there was no room and FOLDED when the item joined another into a
        // folder.
        // The layout is saved and rebuilt either way.
        int moved = layout.move(item, g.set, g.page, cell[0], cell[1]);
        if (moved == HomeLayout.NO) Plain.note(this, "No room there.");
        else if (moved == HomeLayout.FOLDED) Plain.note(this, "A folder.");

        save();
        shape = "";
        main.post(this::rebuild);
    }

    /**
     * Gives an empty label when the app is no longer installed.
     */
    private String label(String component) {
        Apps.App a = Apps.get(this, component);
        return a == null ? "" : a.label;
    }

    /**
     * A widget also frees its host id. A card or an arc item is switched off in the choices, which
     * are saved and sent to the server, before the item leaves the layout.
     */
    private void takeOff(HomeLayout.Item item) {
        if ("widget".equals(item.kind)) widgets.delete(item.widget);
        if ("card".equals(item.kind) || "arc".equals(item.kind)) {
            // A card taken off is turned off in the choices too.
            chosen.on.put(item.card, false);
            Prefs.setChosen(this, chosen);
            pushPages();
        }
        layout.remove(item);
        save();
        shape = "";
        main.post(this::rebuild);
        Plain.note(this, "Taken off the page.");
    }

    /** The hold menu, for a drag that never moved. */
    private void itemMenu(HomeLayout.Item item, View source) {
        // Labels and actions are parallel lists paired by index in menu. Apps get App info, cards
        // and widgets get tap-to-move, folders get renaming, and every kind can be taken off.
        List<String> l = new ArrayList<>();
        List<Runnable> r = new ArrayList<>();
        if ("app".equals(item.kind)) { l.add("App info"); r.add(() -> Apps.info(this, item.component())); }
        if (!"app".equals(item.kind) && !"folder".equals(item.kind)) {
            l.add("Move it (then tap where it goes)");
            r.add(() -> { placing = item; Plain.note(this, "Tap an empty spot on a page. Back leaves it where it was."); });
        }
        if ("folder".equals(item.kind)) { l.add("Name the folder"); r.add(() -> nameFolder(item)); }
        l.add("Take it off the page");
        r.add(() -> takeOff(item));
        // The title is the item's label, else its card's name, else a plain fallback.
        menu(item.label != null ? item.label : item.card != null ? cardName(item.card) : "On the page", l, r);
    }

    /**
     * Any key not listed here, the sins card's among them, gets the default name.
     */
    private static String cardName(String card) {
        switch (card) {
            case "cal": return "Calendar";
            case "dog": return "Dogstar's night";
            case "met": return "Metallica Island";
            case "where": return "The where-line";
            case "weather": return "Weather";
            default: return "Sinsationull";
        }
    }

    /** A touch landing on a page while one is being moved is the destination. */
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        // Only the lift of a touch is the destination, and only over a grid page; on a doorway the
        // touch passes on as usual and placing stays set.
        if (placing != null && e.getActionMasked() == MotionEvent.ACTION_UP) {
            CellGrid g = grids.get(pager.index());
            if (g != null) {
                int[] q = new int[2];
                g.getLocationOnScreen(q);
                // Unlike a drag there is no half-cell offset: the cell under the finger becomes
                // the item's top-left.
                int[] cell = g.cellAt(e.getRawX() - q[0], e.getRawY() - q[1]);
                // Cancel the gesture underneath before moving.
                HomeLayout.Item held = placing;
                placing = null;
                // A cancelled copy sent down the view tree ends any click or hold the views began
                // on this touch, so the lift does not also open whatever lies under the finger.
                MotionEvent cancel = MotionEvent.obtain(e);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                // Clamped so the item stays inside the 4×6 grid.
                int kx = Math.min(cell[0], HomeLayout.COLS - held.w);
                int ky = Math.min(cell[1], HomeLayout.ROWS - held.h);
                int moved = layout.move(held, g.set, g.page, kx, ky);
                // A move answering NO leaves the item where it was; either way the layout is saved
                // and rebuilt.
                Plain.note(this, moved == HomeLayout.NO ? "No room there: it stays where it was." : "Moved.");
                save();
                shape = "";
                rebuild();
                return true;
            }
        }
        return super.dispatchTouchEvent(e);
    }

    private void folder(final HomeLayout.Item it) {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout b = Ui.column(this);
        int p = Plain.dp(this, 20);
        b.setPadding(p, p, p, p);
        b.setBackground(Plain.bg(0xff111c30, 0x47d9dfe8, 1, 28, this));
        b.addView(Plain.title(this, it.label == null ? "Folder" : it.label, 24));
        Ui.Flow grid = new Ui.Flow(this);
        grid.setPadding(0, Plain.dp(this, 12), 0, 0);
        // Iterates a copy, and apps no longer installed are skipped rather than shown.
        for (final HomeLayout.Item app : new ArrayList<>(it.inside)) {
            Apps.App a = Apps.get(this, app.component());
            if (a == null) continue;
            View tile = Tiles.icon(this, Apps.icon(this, a), a.label, true);
            tile.setMinimumWidth(Plain.dp(this, 76));
            // The dialog is dismissed before the app opens.
            tile.setOnClickListener(v -> { d.dismiss(); Apps.open(this, app.component(), v); });
            tile.setOnLongClickListener(v -> {
                d.dismiss();
                // Out of the folder, back onto the page.
                layout.outOfFolder(it, app);
                save();
                shape = "";
                rebuild();
                Plain.note(this, a.label + " is on the page again.");
                return true;
            });
            grid.addView(tile);
        }
        b.addView(grid);
        b.addView(Ui.line(this, "Hold an app to take it out of the folder.", true), Ui.wide(this, 10));
        d.setContentView(b);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // The dialog is the screen width less 32 dp, but never wider than 480 dp.
            d.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - Plain.dp(this, 32), Plain.dp(this, 480)), -2);
        }
        d.show();
    }

    private void nameFolder(final HomeLayout.Item it) {
        final EditText name = Plain.field(this, "Folder", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setText(it.label);
        Plain.card(this, "Name the folder", null, name, "Done", () -> {
            String v = name.getText().toString().trim();
            // Example: "  Travel  " becomes "Travel", a blank entry becomes "Folder", and a
            // 40-character name keeps its first 30.
            it.label = v.isEmpty() ? "Folder" : v.substring(0, Math.min(30, v.length()));
            save(); shape = ""; rebuild();
        }, "Not now", null);
    }

    /**
     * Four slots with the O put in before slot 2, giving weights 1, 1, 1.3, 1, 1; dockSlotAt's 5.3
     * units mirror this. The O is detached first because it is reused, and an empty slot gets a
     * blank view of the same weight so spacing holds.
     */
    private void dockDraw() {
        dock.removeAllViews();
        for (int i = 0; i < 4; i++) {
            if (i == 2) { detach(theO); dock.addView(theO, new LinearLayout.LayoutParams(0, -1, 1.3f)); }
            final String component = layout.dock[i];
            final Apps.App a = Apps.get(this, component);
            final int slot = i;
            View v;
            if (a == null) {
                v = new View(this);
                v.setContentDescription("An empty place in the dock. Drag an app here.");
            } else {
                v = Tiles.icon(this, Apps.icon(this, a), null, false);
                v.setContentDescription(a.label);
                v.setOnClickListener(b -> Apps.open(this, component, b));
                v.setOnLongClickListener(b -> {
                    List<String> l = new ArrayList<>(); List<Runnable> r = new ArrayList<>();
                    l.add("App info"); r.add(() -> Apps.info(this, component));
                    l.add("Take it out of the dock");
                    // Taking an app out of the dock empties its slot and adds it to home page 0.
                    r.add(() -> { layout.dock[slot] = null; layout.add(HomeLayout.app(component.split("/")[0], component.split("/")[1], a.label), "home", 0); save(); shape = ""; rebuild(); });
                    menu(a.label, l, r);
                    return true;
                });
            }
            dock.addView(v, new LinearLayout.LayoutParams(0, -1, 1));
        }
        String pane = Prefs.pane(this);
        // The O's score and rim color follow the pane name; any pane not named gets the last rim
        // color.
        theO.score = "steelers".equals(pane) ? "24–17" : null;
        theO.rim = "leanna".equals(pane) ? 0xfff0a37a
                : "sins".equals(pane) ? 0xffc7a6ff
                : "work".equals(pane) ? 0xff5fc48a : 0xfff2dfb2;
        theO.invalidate();
    }

    /** The dock slot under a screen x, for a drag ending there. */
    private int dockSlotAt(float rawX) {
        int[] d = new int[2];
        dock.getLocationOnScreen(d);
        float x = rawX - d[0];
        // The O takes the weight-1.3 slot in the middle.
        float unit = dock.getWidth() / 5.3f;
        if (x < unit) return 0;
        if (x < 2 * unit) return 1;
        if (x < 3.3f * unit) return -1;          // over the O: not an app spot
        if (x < 4.3f * unit) return 2;
        return 3;
    }

    /**
     * The rungs: [here] Home 1..n  work 1..m [aboard].
     * Here and Aboard are doors, the rest are pages you can count to.
     */
    private void dots() {
        // Rebuilt from scratch on each call. The first and last glyphs are the doorways, lit by
        // index 0 and the last index, relying on the doorways sitting at the ends of the page
        // list.
        dots.removeAllViews();
        int current = pager.index();
        dots.addView(doorGlyph(true, current == 0));

        // The set labels show only when both home and work pages exist (or on a kit, Work).
        List<Integer> h = new ArrayList<>(), w = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            String id = pages.get(i);
            if (LauncherRules.homePage(id)) h.add(i); else if (LauncherRules.workPage(id)) w.add(i);
        }
        boolean split = !h.isEmpty() && !w.isEmpty();
        // The Home label is lit when the current page is neither a work page nor a doorway.
        if (split) dots.addView(setLabel("Home", !LauncherRules.workPage(currentId()) && !LauncherRules.door(currentId()), "home"));
        for (int i : h) dots.addView(dot(i == current));
        if (split) dots.addView(Plain.text(this, "  ⟷  ", 14, 0xff8f9bb0, Plain.ui(this)));
        for (int i : w) dots.addView(dot(i == current));
        // On a kit the Work label shows even with no home pages.
        if (split || chosen.kit) dots.addView(setLabel(Words.t(chosen.lang, "work"), LauncherRules.workPage(currentId()), "work"));

        dots.addView(doorGlyph(false, current == pages.size() - 1));
    }

    /**
     * The current dot is 9 dp and opaque, the others 7 dp and half transparent, with 4 dp on each
     * side.
     */
    private View dot(boolean on) {
        View d = new View(this);
        d.setBackground(Plain.bg(on ? 0xfff3f5f8 : 0x80f3f5f8, 0, 0, 4, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Plain.dp(this, on ? 9 : 7), Plain.dp(this, on ? 9 : 7));
        lp.leftMargin = lp.rightMargin = Plain.dp(this, 4);
        d.setLayoutParams(lp);
        return d;
    }

    private View setLabel(String word, boolean on, final String set) {
        TextView t = Plain.text(this, " " + word + " ", 14, on ? 0xfff3f5f8 : 0xff8f9bb0,
                on ? Plain.uiBold(this) : Plain.ui(this));
        t.setMinHeight(Plain.dp(this, 40));
        t.setGravity(Gravity.CENTER);
        t.setOnClickListener(v -> goSet(set));
        t.setContentDescription(word + " pages");
        return t;
    }

    private View doorGlyph(boolean here, boolean current) {
        ImageView v = new ImageView(this);
        // The glyph for the doorway now shown is drawn lit; the other stays faint.
        v.setImageDrawable(Tiles.glyph(this, "door", current ? 0xffe3b24a : 0x40d9dfe8));
        int s = Plain.dp(this, 28);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
        lp.leftMargin = lp.rightMargin = Plain.dp(this, 10);
        v.setLayoutParams(lp);
        v.setContentDescription(here ? "Here, a doorway" : "Aboard, a doorway");
        v.setOnClickListener(x -> goPage(here ? "here" : "aboard"));
        return v;
    }

    /**
     * lastSet is the set of the last non-doorway page settled on, so leaving a doorway returns to
     * home or work as last seen.
     */
    void goHome() {
        // Work on a work page or a kit; otherwise the set last shown.
        goSet((LauncherRules.workPage(currentId()) || chosen.kit) ? "work" : lastSet);
    }

    /**
     * Goes to the first page of the set; going to home while the work pane is up also puts the
     * home pane back.
     */
    void goSet(String set) {
        int to = LauncherRules.first(pages, set);
        pager.go(to, true);
        // Going home from the work pane puts the home pane back.
        if ("home".equals(set) && "work".equals(Prefs.pane(this))) {
            Prefs.setPane(this, "home");
            paneLook();
        }
    }

    /**
     * An id not among the pages is ignored.
     */
    void goPage(String id) { int at = pages.indexOf(id); if (at >= 0) pager.go(at, true); }

    void room(String name) {
        startActivity(new Intent(this, RoomActivity.class).putExtra("io.torrafen.arc.alpha2.ROOM", name));
    }

    void chooser() {
        startActivityForResult(new Intent(this, ChooserActivity.class), CHOOSER);
    }

    /// the PagerView.Host contract

    @Override public boolean grid(int pageIndex) {
        // Grid pages are home pages and ids starting with "g"; an index out of range answers
        // false.
        String id = pageIndex >= 0 && pageIndex < pages.size() ? pages.get(pageIndex) : null;
        return id != null && (LauncherRules.homePage(id) || id.startsWith("g"));
    }

    @Override public int bottomInset(int pageIndex) {
        // An index out of range passes null to stripInset.
        return stripInset(pageIndex >= 0 && pageIndex < pages.size() ? pages.get(pageIndex) : null);
    }

    @Override public void dragging(float offset, int pageIndex) {
        // The open edge lights on the side a doorway is coming from.
        String next = null;
        // The neighbour looked at lies in the drag's direction: a positive offset looks at the
        // previous page, a negative one at the next.
        int idx = pager.index();
        if (offset != 0 && idx + (offset > 0 ? -1 : 1) >= 0 && idx + (offset > 0 ? -1 : 1) < pages.size())
            next = pages.get(idx + (offset > 0 ? -1 : 1));

        float amount;
        // The label lights when that neighbour is a doorway, or under the second test on
        // pageIndex, the offset's sign and a non-doorway current page; otherwise amount 0 hides
        // it.
        if (next != null && LauncherRules.door(next)
                || pageIndex != 0 && !LauncherRules.door(currentId())
                && Math.signum(offset) == -pageIndex)
            amount = LauncherRules.edgeLight(offset, pager.getWidth());
        else amount = 0;

        TextView which = offset > 0 ? edgeL : edgeR;
        TextView other = offset > 0 ? edgeR : edgeL;
        other.setAlpha(0);
        which.setAlpha(amount);
        // The label slides in from beyond its edge as amount grows. Example: amount 0.4 leaves it
        // half its width out; from amount 0.8 on it sits fully in place.
        which.setTranslationX((1 - Math.min(1, amount * 1.25f)) * which.getWidth() * (offset > 0 ? -1 : 1));
        if (offset == 0) { edgeL.setAlpha(0); edgeR.setAlpha(0); }
    }

    @Override public void settled(int pageIndex) {
        String id = currentId();
        // Only grid and board pages update lastSet, so goHome from a doorway returns to the set
        // last seen.
        if (id != null && !LauncherRules.door(id)) lastSet = LauncherRules.set(id);
        dots();
        boolean door = LauncherRules.door(id);
        // INVISIBLE keeps the dock, dots and strip in the layout on doorways, so nothing shifts
        // when they come back.
        dock.setVisibility(door ? View.INVISIBLE : View.VISIBLE);
        dots.setVisibility(door ? View.INVISIBLE : View.VISIBLE);
        strip.setVisibility(door ? View.INVISIBLE : View.VISIBLE);
        dock.setAlpha("w1".equals(id) ? 0.35f : 1f);   // dimmed, not gone
        // A doorway is repainted with a forced refresh each time the pager settles on it.
        if ("here".equals(id)) doors.here(true);
        if ("aboard".equals(id)) doors.aboard(true);
    }

    @Override public void scrolled(float fraction) {
        try {
            // The wallpaper follows the scroll fraction across and stays centred vertically; a
            // runtime failure here is ignored.
            WallpaperManager.getInstance(this).setWallpaperOffsets(root.getWindowToken(), fraction, 0.5f);
        } catch (RuntimeException ignored) { }
        // Maps the fraction from 0..1 onto -1..1 through the Float tag. Example: 0.25 gives -0.5.
        if (backdrop.getVisibility() == View.VISIBLE) backdrop.setTag(fraction * 2f - 1f);
    }

    @Override public void longPressed(int pageIndex, float rawX, float rawY) {
        // Long presses on doorways and the board open no menu.
        if (!grid(pageIndex)) return;
        String id = pages.get(pageIndex);
        String set = id.startsWith("g") ? "work" : "home";
        int page = Integer.parseInt(id.substring(1));
        pager.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        List<String> l = new ArrayList<>();
        List<Runnable> r = new ArrayList<>();
        l.add("Wallpaper: the glass"); r.add(this::wallpaper);
        l.add("Widgets");
        // No card is given, so every widget provider is offered.
        r.add(() -> pickWidget(set, page, null, null));
        l.add("Your library"); r.add(this::chooser);
        l.add("Settings"); r.add(() -> startActivity(new Intent(this, SettingsActivity.class)));
        l.add("Add a page");
        // The jump assumes a set's pages stand side by side with the new one last, so it lies
        // layout.pages(set) - 1 - page pages ahead. On home page 1 at index 2, with three home pages
        // after adding, the pager goes to 2 + (3 - 1 - 1) = 3.
        r.add(() -> { layout.addPage(set); save(); shape = ""; rebuild(); pager.go(pageIndex + (layout.pages(set) - 1 - page), true); });
        // Removing is offered only for an empty page, and never for the last page of its set.
        if (layout.on(set, page).isEmpty() && layout.pages(set) > 1) {
            l.add("Remove this page (it is empty)");
            r.add(() -> { layout.removePage(set, page); save(); shape = ""; rebuild(); });
        }
        menu("This page", l, r);
    }

    /// the drawer: every app, and the tools

    private FrameLayout buildDrawer() {
        FrameLayout scrim = new FrameLayout(this);
        scrim.setBackgroundColor(0xf20b1424);
        // The drawer sits over the pages; being clickable, it takes taps so they do not reach the
        // views beneath.
        scrim.setClickable(true);              // taps behind it do not reach the pages
        LinearLayout body = Ui.column(this);
        int pad = Plain.dp(this, 16);
        body.setPadding(pad, 0, pad, 0);

        body.addView(Ui.handle(this, "↓ Back to your pages", v -> closeDrawer()), Ui.wide(this, 8));

        String[] tw = LauncherRules.doorWords("tools");
        LinearLayout head = Ui.column(this);
        TextView crown = Plain.title(this, tw[0], 34);
        Plain.heading(crown);
        head.addView(crown);
        TextView meaning = Plain.text(this, tw[1], 16, 0xffaeb8c8, Plain.ui(this));
        meaning.setTypeface(Plain.ui(this), Typeface.ITALIC);
        head.addView(meaning);
        body.addView(head, Ui.wide(this, 10));
        // Swiping down on the heading closes the drawer.
        float[] gesture = new float[1];
        head.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) gesture[0] = e.getRawY();
            if (e.getActionMasked() == MotionEvent.ACTION_UP && e.getRawY() - gesture[0] > Plain.dp(this, 60)) closeDrawer();
            return true;
        });

        search = Plain.field(this, "Find an app", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int n) { }
            public void onTextChanged(CharSequence s, int a, int c, int n) { }
            // Every edit refills the list for the new text.
            public void afterTextChanged(android.text.Editable e) { fillDrawer(e.toString()); }
        });
        body.addView(search, Ui.wide(this, 12));

        ScrollView sv = new ScrollView(this);
        drawerGrid = Ui.column(this);
        sv.addView(drawerGrid);
        // The list takes whatever height the handle, heading and search leave, through a weight of
        // 1.
        body.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        scrim.addView(body, new FrameLayout.LayoutParams(-1, -1));
        // The body pads itself clear of the status and navigation bars from the insets the drawer
        // receives.
        scrim.setOnApplyWindowInsetsListener((v, ins) -> {        // clear the system bars
            body.setPadding(pad, ins.getSystemWindowInsetTop(), pad, ins.getSystemWindowInsetBottom());
            return ins;
        });
        return scrim;
    }

    private void openDrawer() {
        // The search is cleared and the full list shown each time the drawer opens.
        search.setText("");
        fillDrawer("");
        drawer.setVisibility(View.VISIBLE);
        if (Plain.motion()) {                              // slides up from the floor
            // When Plain.motion() allows, the drawer rises from 30% of the screen height below and
            // fades in over 200 ms.
            drawer.setTranslationY(root.getHeight() * 0.3f);
            drawer.setAlpha(0);
            drawer.animate().translationY(0).alpha(1).setDuration(200).start();
        }
        // Asks for insets again so the padding listener runs now that the drawer is shown.
        drawer.requestApplyInsets();
    }

    private void closeDrawer() {
        drawer.setVisibility(View.GONE);
        InputMethodManager im = getSystemService(InputMethodManager.class);
        // The soft keyboard is hidden along with the drawer, using the search field's window.
        if (im != null) im.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    private void fillDrawer(String text) {
        drawerGrid.removeAllViews();
        // The tools row and the section heading show only with no query; a search shows results
        // alone.
        if (text.isEmpty()) {
            // The tools, in a row above the apps.
            LinearLayout row = row();
            String[][] tools = { { "Say it", "o" }, { "the Sky", "sky" },
                    { "the TV", "tv" }, { "Learn", "learn" }, { "Make", "make" } };
            for (final String[] n : tools) {
                View v = Tiles.icon(this, Tiles.glyph(this, n[1], 0xff1d2d47), n[0], true);
                v.setOnClickListener(x -> tool(n[1]));
                row.addView(v, new LinearLayout.LayoutParams(0, -2, 1));
            }
            drawerGrid.addView(row, Ui.wide(this, 14));
            drawerGrid.addView(Ui.sec(this, "All apps · A to Z", null));
        }
        List<Apps.App> found = Apps.find(this, text);

        // Sinsationull lives here like an app and opens its room when tapped.
        if (chosen.on("sins") && "sinsationull".contains(text.toLowerCase(Locale.US))) {
            LinearLayout sinsRow = row();
            View sv = Tiles.icon(this, Tiles.glyph(this, "sins", 0xff4a2a7a), "Sinsationull", true);
            sv.setOnClickListener(x -> { closeDrawer(); room("world"); });
            sinsRow.addView(sv, new LinearLayout.LayoutParams(0, -2, 1));
            // Pad the row to four so the lone tile keeps a tile's width.
            for (int i = 1; i < 4; i++) sinsRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            drawerGrid.addView(sinsRow, Ui.wide(this, 8));
        }

        if (found.isEmpty())
            drawerGrid.addView(Ui.line(this, "No app called “" + text + "”.", true));
        LinearLayout row = null;
        for (int i = 0; i < found.size(); i++) {
            // Rows hold four tiles. Example: ten apps give rows of 4, 4 and 2, and the last is
            // padded with two blank views below.
            if (i % 4 == 0) { row = row(); drawerGrid.addView(row, Ui.wide(this, 10)); }
            final Apps.App a = found.get(i);
            View v = Tiles.icon(this, Apps.icon(this, a), a.label, true);
            v.setOnClickListener(b -> { Apps.open(this, a.component, b); closeDrawer(); });
            v.setOnLongClickListener(b -> {
                List<String> l = new ArrayList<>(); List<Runnable> r = new ArrayList<>();
                l.add("Add to this page"); r.add(() -> addToPage(a));
                l.add("App info"); r.add(() -> Apps.info(this, a.component));
                menu(a.label, l, r);
                return true;
            });
            row.addView(v, new LinearLayout.LayoutParams(0, -2, 1));
        }
        // Pad the last row so a short row does not stretch to fill the width.
        if (row != null) for (int i = row.getChildCount(); i < 4; i++)
            row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        return r;
    }

    private void addToPage(Apps.App a) {
        // Onto the page you came from, or the first home page.
        String here = currentId();
        String set = here != null && here.startsWith("g") ? "work" : "home";
        // On a grid page the number after the first character is the page; anywhere else, a
        // doorway included, the app goes onto home page 0.
        int page = here != null && (LauncherRules.homePage(here) || here.startsWith("g"))
                ? Integer.parseInt(here.substring(1)) : 0;
        String[] p = a.component.split("/");
        layout.add(HomeLayout.app(p[0], p[1], a.label), set, page);
        save(); shape = ""; closeDrawer(); rebuild();
        Plain.note(this, a.label + " is on your page.");
    }

    /** Opens a tool from the drawer's row. */
    private void tool(String t) {
        closeDrawer();
        switch (t) {
            case "o": say(); break;
            case "tv": goPage("here"); break;
            case "sky": room("sky"); break;
            case "learn": room("learn"); break;
            // Any tool name not listed opens the make room.
            default: room("make"); break;
        }
    }

    /** Opens the notification shade through the hidden status bar service. */
    private void shade() {
        try {
            // Reaches the status bar service by reflection; any failure, whatever its kind, shows
            // a note telling how to pull the shade down.
            Object bar = getSystemService("statusbar");
            Class.forName("android.app.StatusBarManager").getMethod("expandNotificationsPanel").invoke(bar);
        } catch (Exception e) {
            Plain.note(this, "Pull down from the very top of the screen for the notifications.");
        }
    }

    /// small pieces

    private void ringPicked(String entry) {
        // The ring is hidden first; an entry not listed only hides it.
        ring.setVisibility(View.GONE);
        switch (entry) {
            case "here": goPage("here"); break;
            case "aboard": goPage("aboard"); break;
            case "tools": openDrawer(); break;
            case "ships": room("ships"); break;
            case "say": say(); break;
        }
    }

    private void say() {
        // Say starts in work mode on a work page or under the work pane.
        boolean work = LauncherRules.workPage(currentId()) || "work".equals(Prefs.pane(this));
        startActivity(new Intent(this, SayActivity.class).putExtra("io.torrafen.arc.alpha2.SAY_WORK", work));
    }

    @Override public void swiped(int direction) {
        switch (direction) {
            // Each step passes the pager an index one past or before the current one.
            case LauncherRules.NEXT: pager.go(pager.index() + 1, true); break;
            case LauncherRules.PREV: pager.go(pager.index() - 1, true); break;
            case LauncherRules.DRAWER: openDrawer(); break;
            case LauncherRules.SHADE: shade(); break;
            case LauncherRules.TO_HERE: goPage("here"); break;
            case LauncherRules.TO_ABOARD: goPage("aboard"); break;
        }
    }

    /**
     * labels and actions must be the same length and order. Each option dismisses the dialog
     * before its action runs, and a failure to show the dialog is ignored.
     */
    void menu(String title, List<String> labels, final List<Runnable> actions) {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout b = Ui.column(this);
        int p = Plain.dp(this, 20);
        b.setPadding(p, p, p, p);
        b.setBackground(Plain.bg(0xff111c30, 0x47d9dfe8, 1, 28, this));
        b.addView(Plain.title(this, title, 22));
        ScrollView sv = new ScrollView(this);
        LinearLayout column = Ui.column(this);
        for (int i = 0; i < labels.size(); i++) {
            final Runnable act = actions.get(i);
            TextView option = Plain.text(this, labels.get(i), 17, 0xfff3f5f8, Plain.uiBold(this));
            option.setMinHeight(Plain.dp(this, 56));
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setPadding(Plain.dp(this, 12), 0, Plain.dp(this, 12), 0);
            option.setBackground(Plain.pressable(this, 0, 0, 0, 14));
            option.setFocusable(true);
            option.setOnClickListener(v -> { d.dismiss(); act.run(); });
            column.addView(option, Ui.wide(this, 4));
        }
        sv.addView(column);
        b.addView(sv, new LinearLayout.LayoutParams(-1, -2));
        d.setContentView(b);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            d.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - Plain.dp(this, 32), Plain.dp(this, 480)), -2);
        }
        try { d.show(); } catch (RuntimeException ignored) { }
    }

    /// the wallpaper and the pane

    /**
     * Opens the live wallpaper preview for this app's sky, or the general
     * live wallpaper chooser when that is missing.
     */
    private void wallpaper() {
        android.content.Intent direct = new android.content.Intent(
                android.app.WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(android.app.WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new android.content.ComponentName(this, SkyWallpaper.class));
        // The direct preview of this app's sky is tried first; if no activity takes it, the
        // general chooser is tried, and if that fails too, a note says the glass is drawn here.
        try { startActivity(direct); return; } catch (RuntimeException ignored) { }
        try { startActivity(new android.content.Intent(android.app.WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)); }
        catch (RuntimeException e) { Plain.note(this, "This phone has no live wallpaper picker. The glass is drawn here instead."); }
    }

    /** The glass, from the menu. Walks to the work or home pages when the pane changes sides. */
    void pane(String name) {
        String was = Prefs.pane(this);
        Prefs.setPane(this, name);
        paneLook();
        shape = "";
        rebuild();
        boolean workPage = LauncherRules.workPage(currentId());
        // Switching to the work pane walks to the work pages when work is chosen and this is not a
        // kit; leaving the work pane while on a work page walks home; otherwise it only names the
        // new pane.
        if ("work".equals(name) && chosen.work() && !chosen.kit) {
            goSet("work");
            Plain.note(this, "You're at CCC — Work pages");
        } else if ("work".equals(was) && !"work".equals(name) && workPage) {
            goSet("home");
            Plain.note(this, "Home pages");
        } else Plain.note(this, "The glass: " + LauncherRules.paneName(name));
        // Here is repainted with a forced refresh whichever branch ran.
        doors.here(true);
    }

    /** The backdrop, the wallpaper and the dock follow the pane. */
    private void paneLook() {
        backdrop.invalidate();
        try {
            // The wallpaper command needs a window token, so before the window is attached it is
            // skipped; runtime failures are ignored.
            if (root.getWindowToken() != null)
                android.app.WallpaperManager.getInstance(this).sendWallpaperCommand(
                        root.getWindowToken(), "io.torrafen.arc.alpha2.PANE", 0, 0, 0, null);
        } catch (RuntimeException ignored) { }
        // The dock is redrawn only once the O and the layout both exist, which onResume ensures by
        // loading the layout first.
        if (theO != null && layout != null) dockDraw();
    }

    void language(String lang) {
        // The language is saved in the choices and sent to the server, then the pages and board
        // are rebuilt in it.
        chosen.lang = lang;
        Prefs.setChosen(this, chosen);
        pushPages();
        shape = "";
        rebuild();
        board.refresh(true);
        Plain.note(this, "es".equals(lang) ? "Español en las páginas de trabajo" : "English on the Work pages");
    }

    /// the TV verbs

    /** Sends a verb to the TV and shows the answer. */
    void tvVerb(final String verb) {
        // Without a stored connection nothing is sent.
        Arc a = Prefs.arc(this);
        if (a == null) return;
        BG.execute(() -> {
            String said;
            try {
                Arc.Reply r = a.tvDo(verb);
                // The reply's own words are shown when it has some; otherwise an ok or refusal
                // line. An IOException shows its message instead.
                said = r.say() != null ? r.say() : r.ok() ? "Sent to the TV." : "The TV queue said no.";
            } catch (IOException e) {
                said = e.getMessage();
            }
            final String note = said;
            runOnUiThread(() -> {
                // The note is shown on the main thread, and Here is refreshed 2500 ms later.
                Plain.note(this, note);
                // Refresh Here once the TV has had time to act.
                main.postDelayed(() -> doors.here(true), 2500);
            });
        });
    }

    /// the share sheet

    /** Shares a title and a line of text through the share sheet. */
    void share(String title, String saying) {
        // The subject is the title alone; the body joins the title and the saying with a middle
        // dot.
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_SUBJECT, title)
                .putExtra(android.content.Intent.EXTRA_TEXT, title + " · " + saying);
        try { startActivity(android.content.Intent.createChooser(send, "Share " + title)); }
        catch (RuntimeException e) { Plain.note(this, "Nothing on this phone shares that."); }
    }

    /// widgets

    private void pickWidget(String set, int page, final HomeLayout.Item replace, String card) {
        // With a card, only providers fitting it are offered, falling back to every provider when
        // none fit; no providers at all ends with a note.
        List<android.appwidget.AppWidgetProviderInfo> offered =
                card == null ? widgets.providers() : widgets.providers(card);
        // Nothing fits the card: offer every widget.
        if (offered.isEmpty() && card != null) offered = widgets.providers();
        if (offered.isEmpty()) {
            Plain.note(this, "This phone has no widgets to put on a page.");
            return;
        }
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (final android.appwidget.AppWidgetProviderInfo p : offered) {
            labels.add(widgets.label(p) + " · " + widgets.appName(p));
            actions.add(() -> {
                // The target is stored before begin, so placement can still find it if it finishes
                // later through the BIND or CONFIGURE results in onActivityResult. A non-negative
                // id is placed at once.
                widgetSet = set; widgetPage = page; widgetSlot = replace;
                int id = widgets.begin(p, replace == null ? null : replace.card);
                if (id >= 0) placeWidget(id);
            });
        }
        menu(card == null ? "Widgets" : "Pick the widget", labels, actions);
    }

    /** The card being replaced by a widget, carried between the picker and the
        placement. Null is an ordinary widget. */
    private HomeLayout.Item widgetSlot;

    private void slotWidget(final HomeLayout.Item it, String card) {
        pickWidget(it.set, it.page, it, card);
    }

    private void placeWidget(int id) {
        // A widget id with no provider info is deleted and not placed.
        android.appwidget.AppWidgetManager mgr = android.appwidget.AppWidgetManager.getInstance(this);
        android.appwidget.AppWidgetProviderInfo info = mgr.getAppWidgetInfo(id);
        if (info == null) { widgets.delete(id); return; }

        // Size it to the cells of the page where it will go.
        CellGrid g = null;
        // Finds the grid for the target set and page among the pages now built.
        for (CellGrid c : grids.values()) if (c.set.equals(widgetSet) && c.page == widgetPage) g = c;
        // Without that grid, or before it is measured, cells of 80 by 100 dp are assumed for
        // sizing.
        int w = g != null && g.cellW() != 0 ? g.cellW() : Plain.dp(this, 80);
        int h = g != null && g.cellH() != 0 ? g.cellH() : Plain.dp(this, 100);
        int[] span = Widgets.span(info, w, h);
        HomeLayout.Item it = HomeLayout.widget(id, span[0], span[1]);

        // A widget replacing a card takes its cell, at least two wide; if it
        // cannot fit there, it goes elsewhere on the page.
        if (widgetSlot != null && layout.items.contains(widgetSlot)) {
            it.card = widgetSlot.card;
            int slotX = widgetSlot.x, slotY = widgetSlot.y;
            layout.remove(widgetSlot);
            it.w = Math.max(it.w, 2);
            if (!layout.put(it, widgetSlot.set, widgetSlot.page, slotX, slotY)) {
                it.w = 2; it.h = 1;
                if (!layout.put(it, widgetSlot.set, widgetSlot.page, slotX, slotY))
                    layout.add(it, widgetSlot.set, widgetSlot.page);
            }
        } else if (layout.add(it, widgetSet == null ? "home" : widgetSet, widgetPage) == null) {
            widgets.delete(id);                       // no room: free the widget id
            Plain.note(this, "No room for that widget.");
            return;
        }
        // The slot is cleared after each placement, so a later ordinary widget does not replace a
        // card.
        widgetSlot = null;
        save();
        shape = "";
        rebuild();
    }

    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        if (req == CHOOSER) {
            // The chooser saved new choices: read them and rebuild.
            chosen = Prefs.chosen(this);
            if (layout != null) layout.sync(chosen);
            save();
            shape = "";
            rebuild();
            return;
        }
        // The widget requests started by Widgets.
        if (req == Widgets.BIND || req == Widgets.CONFIGURE) {
            // The pending id is read and reset at once, so a repeated result does not place the
            // same widget twice.
            int id = widgets.pendingId;
            widgets.pendingId = -1;
            if (id < 0) return;
            // Any result other than OK deletes the widget id, freeing it.
            if (code != RESULT_OK) { widgets.delete(id); Plain.note(this, "The widget wasn't put on."); return; }
            // After binding, a widget that needs configuring is placed later.
            if (req == Widgets.BIND) {
                // A widget needing configuration is placed when the CONFIGURE result arrives, not
                // now.
                if (widgets.configure(id)) return;
            }
            placeWidget(id);
        }
    }

    /// the data, fetched off the main thread

    private void refreshData() {
        // Aboard is refreshed only when the where card is on.
        if (chosen.on("where")) doors.aboard(true);
        Arc a = Prefs.arc(this);
        if (a == null) return;

        // Fetches the user's record on BG and stores it; network failures are ignored.
        BG.execute(() -> {
            try {
                Arc.Reply me = a.me();
                if (me.ok()) Prefs.saveMe(this, me.m);
            } catch (IOException ignored) { }
        });
    }

    /** Fetches the library, follows its work choice, and tells about offered vessels. */
    private void fetchLibrary(Arc a) {
        Arc.Reply r;
        try { r = a.library(); } catch (IOException e) { return; }
        if (!r.ok()) return;
        Prefs.setLibrary(this, r.m);
        List<VesselRules.Offer> offers = VesselRules.offers(r.m);
        boolean work = VesselRules.work(VesselRules.library(r.m));
        // first is true only before the emptied flag has ever been set, and every successful fetch
        // sets it.
        boolean first = !Prefs.emptied(this);
        Prefs.setEmptied(this);
        runOnUiThread(() -> {
            // Outside a kit, the work choice follows the library's work flag; a change is saved
            // and forces a full rebuild.
            if (!chosen.kit && chosen.on("ccc") != work) {
                chosen.on.put("ccc", work);
                Prefs.setChosen(this, chosen);
                shape = ""; rebuild();
            }
            // Offers are told at most once for each instance of this activity.
            if (offers.isEmpty() || offersSaid) return;
            offersSaid = true;
            if (first && !Plain.kitCcc(this)) chooser();
            else Plain.note(this, offers.size() == 1
                    ? "A vessel is offered to you: " + offers.get(0).shows + ". Hold the page → Your library."
                    : offers.size() + " vessels are offered to you. Hold the page → Your library.");
        });
    }

    /** Offers are told only once. */
    private boolean offersSaid;

    /**
     * Both tasks go to the single-thread BG, so the library fetch always completes before the
     * pages fetch begins.
     */
    private void fetchPages() {
        Arc a = Prefs.arc(this);
        if (a == null) return;
        BG.execute(() -> fetchLibrary(a));

        BG.execute(() -> {
            Arc.Reply r;
            try { r = a.pages(); } catch (IOException e) { return; }   // no network: keep what is shown
            // With no answer, or no choices on the server yet: if choices were made here they are
            // sent up; otherwise the chooser opens once per install, recorded by the chooser_asked
            // flag.
            if (!r.ok() || !Arc.yes(r.m, "chosen_yet")) {
                if (Prefs.chosenYet(this)) { pushPages(); return; }
                // Nothing chosen yet: open the chooser, once for this install.
                if (r.ok() && !Plain.kitCcc(this) && !Prefs.of(this).getBoolean("chooser_asked", false)) {
                    Prefs.of(this).edit().putBoolean("chooser_asked", true).apply();
                    runOnUiThread(this::chooser);
                }
                return;
            }

            // The server's choices, forced to kit on a kit device; when they equal the current
            // ones nothing changes.
            LauncherRules.Chosen theirs = LauncherRules.Chosen.of(r.m);
            if (Plain.kitCcc(this)) theirs.kit = true;
            if (theirs.toMap().equals(chosen.toMap())) return;

            runOnUiThread(() -> {
                // Applied on the main thread, where chosen is read by rebuild and the views.
                chosen = theirs;
                Prefs.setChosen(this, theirs);
                if (layout.sync(theirs)) save();
                shape = ""; rebuild();
            });
        });
    }

    /** Sends the chosen pages to the server, off the main thread. */
    void pushPages() {
        Arc a = Prefs.arc(this);
        if (a == null) return;
        // The choices object at this moment is captured for the send; failures are ignored, and a
        // later push sends newer choices.
        LauncherRules.Chosen c = chosen;
        BG.execute(() -> {
            try { a.setPages(Arc.map(c.toMap().get("chosen")), Arc.map(c.toMap().get("watch")), c.lang); }
            catch (IOException ignored) { }
        });
    }
}
