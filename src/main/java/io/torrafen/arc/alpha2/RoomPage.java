package io.torrafen.arc.alpha2;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One room's page, opened over the pager: the entry tile, the app widgets and the icons on the
 * room's 4x6 grid (OneRules), then the room's small widgets. Holding the tile edits the room:
 * drag the tile to move it, drag a corner dot to size it. {@link Grid} is the pager's page of
 * room tiles.
 */
final class RoomPage extends FrameLayout {

    interface Host {
        /** Insets are read at each layout, so a requestLayout follows a change. */
        int topInset();
        int bottomInset();
        Widgets widgets();
        /** Tap on an app. */
        void open(String component, View anchor);
        /** Tap on a tool: a RoomSpec.TOOLS name or "folder:<room>". */
        void tool(String act, View anchor);
        /** Tap on the entry tile. */
        void tileTapped(RoomPage page);
        /** The layout changed; the host refills the page. */
        void changed(RoomPage page);
        /** Edit mode began or ended. */
        void editing(RoomPage page, boolean on);
        /** The page's add cell. */
        void addTo(RoomPage page);
        /** A hold on hosted app widget {@code id}. */
        void widgetHeld(RoomPage page, int id);
        /** Say something about this room; the context line may be null. */
        void say(String context);
    }

    /** One thing in the room's folder: an app (component set) or a tool (act set). */
    static final class Item {
        final String component, label, act;

        Item(String component, String label, String act) {
            this.component = component;
            this.label = label;
            this.act = act;
        }
    }

    /**
     * The room's folder: the spec's apps and system apps that this phone has, the apps the user
     * put in, then the tools. An app is listed once.
     */
    static List<Item> resolve(Context c, RoomSpec spec, OneRules.RoomLayout layout) {
        List<Item> out = new ArrayList<>();
        List<String> keys = new ArrayList<>(spec.apps), seen = new ArrayList<>();
        keys.addAll(spec.system);
        keys.addAll(layout.apps);
        for (String key : keys) {
            Apps.App a = find(c, key);
            if (a == null || seen.contains(a.component)) continue;
            seen.add(a.component);
            out.add(new Item(a.component, a.label, null));
        }
        for (String t : spec.tools) out.add(new Item(null, toolLabel(t), t));
        return out;
    }

    /** A folder entry on this phone: a "pkg/Class" key, else a package's first app. */
    private static Apps.App find(Context c, String key) {
        if (key.indexOf('/') > 0) return Apps.get(c, key);
        for (Apps.App a : Apps.all(c)) if (a.pkg.equals(key)) return a;
        return null;
    }

    private static String toolLabel(String act) {
        if (act.startsWith("folder:")) return RoomSpec.faceName(act.substring(7));
        if ("say".equals(act)) return "Say it";
        if ("myday".equals(act)) return "My day";
        return RoomSpec.faceName(act);
    }

    private static int toolGlyph(String act) {
        switch (act) {
            case "say": return R.drawable.o24_ic_message_square_text;
            case "settings": return R.drawable.o24_ic_settings;
            case "library": return R.drawable.o24_ic_library;
            case "here": return R.drawable.o24_ic_house;
            case "aboard": return R.drawable.o24_ic_users;
            case "sync": return R.drawable.o24_ic_history;
            case "myday": return R.drawable.o24_ic_calendar_days;
            case "gallery": return R.drawable.o24_ic_layout_grid;
            default: return R.drawable.o25_ic_folder;
        }
    }

    final String room;
    final RoomSpec spec;
    /** The host's own layout object: edits land in it directly. */
    final OneRules.RoomLayout layout;
    /** The look's world (Look.HOME or Look.OFFICE). */
    final int world;
    private final Host host;
    private final Look.Pal pal;
    private final ScrollView scroll;
    private final LinearLayout col;
    private final TextView title, editButton;
    private final Cells cells;
    /** Hosted app widget views by id, kept across fills. */
    private final Map<Integer, AppWidgetHostView> hosted = new HashMap<>();
    private View tile;
    private boolean editing;
    // The tile drag: where it began, the box it began from, and the corner (-1 = a move).
    private float grabX, grabY;
    private OneRules.Box grabbed;
    private int corner;

    RoomPage(Context c, String room, RoomSpec spec, OneRules.RoomLayout layout, int world,
            Host host) {
        super(c);
        this.room = room;
        this.spec = spec;
        this.layout = layout;
        this.world = world;
        this.host = host;
        pal = Look.palOf(c, world);
        // A spec with a tile kind starts with its entry tile at its own size.
        if (layout.tile == null && spec.tile != null) layout.tile = OneRules.start(spec.size);
        setBackgroundColor(pal.bg);
        setClickable(true); // touches stay off the pager underneath
        scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));
        addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout head = new LinearLayout(c);
        head.setGravity(Gravity.CENTER_VERTICAL);
        title = HoldMenu.t(c, spec.title, 24, pal.ink, Look.sansMedium());
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        Plain.heading(title);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(pill("Say it", v -> host.say(null)));
        editButton = pill("Edit", v -> edit(!editing));
        head.addView(editButton);
        col.addView(head, new LinearLayout.LayoutParams(-1, Plain.dp(c, 48)));
        cells = new Cells(c, OneRules.ROWS);
        cells.topLeft = true;
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
        gp.topMargin = Plain.dp(c, 8);
        col.addView(cells, gp);
    }

    private TextView pill(String label, View.OnClickListener tap) {
        Context c = getContext();
        TextView p = HoldMenu.t(c, label, 13, pal.ink, Look.sansMedium());
        p.setPadding(Plain.dp(c, 14), Plain.dp(c, 8), Plain.dp(c, 14), Plain.dp(c, 8));
        p.setBackground(Plain.bg(pal.surface, pal.line, 1, 999, c));
        p.setOnClickListener(tap);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = Plain.dp(c, 8);
        p.setLayoutParams(lp);
        return p;
    }

    @Override protected void onMeasure(int ws, int hs) {
        Context c = getContext();
        int pad = Plain.dp(c, 16);
        col.setPadding(pad, host.topInset() + pad, pad, pad);
        // The scroll stops above the dock, so nothing in the room slides under it.
        scroll.setPadding(0, 0, 0, host.bottomInset());
        // The six rows share the height left under the header; never under 56dp a row.
        int free = MeasureSpec.getSize(hs) - col.getPaddingTop() - col.getPaddingBottom()
                - scroll.getPaddingBottom()
                - Plain.dp(c, 56) - 5 * cells.gap;
        cells.rowH = Math.max(Plain.dp(c, 56), free / OneRules.ROWS);
        super.onMeasure(ws, hs);
    }

    /**
     * Rebuilds the page: the tile from the room's data (and the weather, for the weather tile),
     * hosted app widgets at their boxes, the items on the free cells in order, then the add cell;
     * items past the grid go on extra rows below it. The small widgets follow the grid.
     */
    void fill(Map<String, Object> data, Map<String, Object> weather, List<Item> items,
            List<View> widget) {
        Context c = getContext();
        String named = Arc.str(data, "title");
        title.setText(named != null ? named : spec.title != null ? spec.title : room);
        cells.removeAllViews();
        tile = null;
        if (layout.tile != null) {
            tile = tile(data, weather);
            cells.addView(tile, new At(layout.tile));
        }
        hosted.keySet().retainAll(layout.widgets.keySet());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int cellDp = (int) ((dm.widthPixels / dm.density - 32 - 3 * OneRules.GUTTER_DP) / OneRules.COLS);
        for (Map.Entry<Integer, OneRules.Box> e : layout.widgets.entrySet()) {
            int id = e.getKey();
            OneRules.Box b = e.getValue();
            AppWidgetHostView v = hosted.get(id);
            if (v == null && host.widgets() != null) {
                v = host.widgets().view(id);
                if (v == null) continue; // an id the system no longer knows
                if (v instanceof Widgets.HostView)
                    ((Widgets.HostView) v).onLong = () -> host.widgetHeld(this, id);
                host.widgets().sized(v, b.w * cellDp, b.h * cellDp);
                hosted.put(id, v);
            }
            if (v != null) cells.addView(v, new At(b));
        }
        List<int[]> free = OneRules.iconCells(layout.tile, new ArrayList<>(layout.widgets.values()));
        int i = 0;
        for (Item item : items) cells.addView(icon(item), new At(spot(free, i++)));
        cells.addView(icon(null), new At(spot(free, i)));
        cells.dotted.clear();
        if (editing && tile != null) cells.dotted.add(tile);

        while (col.getChildCount() > 2) col.removeViewAt(2);
        // While an alert is up, the Weather room shows the top one's headline and its full text.
        Map<String, Object> alert = RoomSpec.WEATHER.equals(room)
                ? AlertsRules.top(weather, System.currentTimeMillis()) : null;
        if (alert != null) for (String s : new String[] {Arc.str(alert, "headline"), Arc.str(alert, "text")}) {
            TextView t = HoldMenu.t(c, s, 15, pal.ink, col.getChildCount() == 2 ? Look.sansBold() : Look.sans());
            t.setPadding(0, Plain.dp(c, 12), 0, 0);
            col.addView(t);
        }
        for (View w : widget) {
            if (w.getParent() instanceof ViewGroup) ((ViewGroup) w.getParent()).removeView(w);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Plain.dp(c, 12);
            col.addView(w, lp);
        }
    }

    /** The i-th icon's cell: a free grid cell, else a row below the grid. */
    private static OneRules.Box spot(List<int[]> free, int i) {
        if (i < free.size()) return new OneRules.Box(free.get(i)[0], free.get(i)[1], 1, 1);
        int past = i - free.size();
        return new OneRules.Box(past % OneRules.COLS, OneRules.ROWS + past / OneRules.COLS, 1, 1);
    }

    /** The entry tile: RoomSpec's three glance lines, then the data's own lines. */
    private View tile(Map<String, Object> data, Map<String, Object> weather) {
        Context c = getContext();
        LinearLayout t = new LinearLayout(c);
        t.setOrientation(LinearLayout.VERTICAL);
        int pad = Plain.dp(c, 16);
        t.setPadding(pad, pad, pad, pad);
        t.setBackground(Plain.bg(pal.surface, pal.line, 1, 20, c));
        String[] glance = RoomSpec.glance(spec.tile, data, WeatherRules.chip(weather));
        List<String> lines = new ArrayList<>();
        if (RoomSpec.FINANCE.equals(spec.tile))
            for (Object a : Arc.list(data.get("accounts")))
                lines.add(Arc.str(Arc.map(a), "name") + " · " + Arc.str(Arc.map(a), "value"));
        else for (Object l : Arc.list(data.get("lines"))) if (l instanceof String) lines.add((String) l);
        StringBuilder said = new StringBuilder();
        for (int i = 0; i < glance.length + lines.size(); i++) {
            String s = i < glance.length ? glance[i] : lines.get(i - glance.length);
            if (s == null || s.isEmpty()) continue;
            TextView line = HoldMenu.t(c, s, i == 0 ? 13 : i == 1 ? 26 : 13,
                    i == 0 || i >= glance.length ? pal.ink2 : pal.ink,
                    i == 1 ? Look.sansBold() : Look.sans());
            line.setPadding(0, i == 0 ? 0 : Plain.dp(c, 6), 0, 0);
            t.addView(line);
            said.append(s).append(". ");
        }
        t.setContentDescription(said + "Tap to refresh. Hold to edit the room.");
        t.setOnClickListener(v -> { if (!editing) host.tileTapped(this); });
        t.setOnLongClickListener(v -> {
            if (editing) return false;
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            edit(true);
            return true;
        });
        t.setOnTouchListener(this::drag);
        return t;
    }

    /** While editing, the tile follows the finger a cell at a time; a corner dot sizes it. The
     *  host hears of the change once, when the finger lifts. */
    private boolean drag(View v, MotionEvent e) {
        if (!editing || layout.tile == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                grabX = e.getRawX();
                grabY = e.getRawY();
                grabbed = layout.tile.copy();
                int r = Plain.dp(getContext(), 32);
                corner = e.getX() < r && e.getY() < r ? 0
                        : e.getX() > v.getWidth() - r && e.getY() > v.getHeight() - r ? 1 : -1;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (grabbed == null) return true;
                int dx = Math.round((e.getRawX() - grabX) / cells.stepX());
                int dy = Math.round((e.getRawY() - grabY) / cells.stepY());
                OneRules.Box b = corner < 0 ? OneRules.move(grabbed, dx, dy)
                        : OneRules.resize(grabbed, corner, dx, dy);
                if (!b.toString().equals(layout.tile.toString())) {
                    layout.tile = b;
                    ((At) v.getLayoutParams()).box = b;
                    cells.requestLayout();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean moved = grabbed != null && !grabbed.toString().equals(layout.tile.toString());
                grabbed = null;
                if (moved) host.changed(this);
                return true;
            }
            default: return true;
        }
    }

    /** An item's icon cell; null is the add cell. */
    private View icon(Item item) {
        Context c = getContext();
        LinearLayout cell = new LinearLayout(c);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        Apps.App app = item == null || item.component == null ? null : Apps.get(c, item.component);
        View mark = app != null ? HoldMenu.appIcon(c, Apps.icon(c, app), 44)
                : HoldMenu.ic(c, item == null ? R.drawable.o25_ic_plus : toolGlyph(item.act),
                        item == null ? pal.line : pal.accent, 44, 12);
        int size = Plain.dp(c, 44);
        cell.addView(mark, new LinearLayout.LayoutParams(size, size));
        String label = item == null ? "Add" : item.label;
        TextView name = HoldMenu.t(c, label, 11, pal.ink, Look.sans());
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, Plain.dp(c, 4), 0, 0);
        cell.addView(name, new LinearLayout.LayoutParams(-1, -2));
        cell.setContentDescription(item == null ? "Add a widget or app to this room" : label);
        cell.setOnClickListener(v -> {
            if (item == null) host.addTo(this);
            else if (item.component != null) host.open(item.component, v);
            else host.tool(item.act, v);
        });
        return cell;
    }

    boolean editing() { return editing; }

    /** Edit mode: the tile wears its corner dots, and the host is told. */
    void edit(boolean on) {
        if (editing == on) return;
        editing = on;
        editButton.setText(on ? "Done" : "Edit");
        cells.dotted.clear();
        if (on && tile != null) cells.dotted.add(tile);
        cells.invalidate();
        host.editing(this, on);
    }

    /** Shown: back to the top, and the room is announced. Put away: a tile drag in progress
     *  is dropped. */
    void onScreen(boolean on) {
        if (on) {
            scroll.scrollTo(0, 0);
            announceForAccessibility(title.getText());
        } else {
            grabbed = null;
        }
    }

    /** A child's place on a {@link Cells} grid, in cells. */
    static final class At extends ViewGroup.LayoutParams {
        OneRules.Box box;

        At(OneRules.Box box) {
            super(-2, -2);
            this.box = box;
        }
    }

    /**
     * Children laid out by their {@link At} boxes on four columns of rows {@code rowH} tall, with
     * the OneRules gutter between. Its height covers the lowest child and at least minRows.
     * Corner dots are drawn on the dotted children: bottom-right, and top-left too when asked.
     */
    static final class Cells extends ViewGroup {
        final int gap;
        final int minRows;
        int rowH;
        boolean topLeft;
        final List<View> dotted = new ArrayList<>();
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

        Cells(Context c, int minRows) {
            super(c);
            this.minRows = minRows;
            gap = Plain.dp(c, OneRules.GUTTER_DP);
            dot.setColor(0xFFFFFFFF);
            dot.setShadowLayer(Plain.dp(c, 2), 0, 0, 0x99000000);
        }

        private int cellW(int width) {
            return Math.max(1, (width - getPaddingLeft() - getPaddingRight() - 3 * gap) / OneRules.COLS);
        }

        float stepX() { return cellW(getWidth()) + gap; }

        float stepY() { return Math.max(1, rowH + gap); }

        @Override protected void onMeasure(int ws, int hs) {
            int w = MeasureSpec.getSize(ws), cw = cellW(w), rows = minRows;
            for (int i = 0; i < getChildCount(); i++) {
                OneRules.Box b = ((At) getChildAt(i).getLayoutParams()).box;
                rows = Math.max(rows, b.y + b.h);
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(b.w * cw + (b.w - 1) * gap, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(b.h * rowH + (b.h - 1) * gap, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(w, getPaddingTop() + getPaddingBottom()
                    + Math.max(0, rows * (rowH + gap) - gap));
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int cw = cellW(r - l);
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                OneRules.Box box = ((At) v.getLayoutParams()).box;
                int x = getPaddingLeft() + box.x * (cw + gap), y = getPaddingTop() + box.y * (rowH + gap);
                v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
            }
        }

        @Override protected void dispatchDraw(Canvas c) {
            super.dispatchDraw(c);
            float r = Plain.dp(getContext(), 6), in = r * 2;
            for (View v : dotted) {
                c.drawCircle(v.getX() + v.getWidth() - in, v.getY() + v.getHeight() - in, r, dot);
                if (topLeft) c.drawCircle(v.getX() + in, v.getY() + in, r, dot);
            }
        }
    }

    /**
     * The pager's rooms page: one tile per shown room, packed on four columns by RoomSpec.pack at
     * the sizes the person chose. Tap opens a room; hold opens its menu and, where arranging is
     * allowed, lifts the tile. While arranging, dragging a tile onto another moves it there and
     * dragging its corner dot picks the nearest size; each act is handed to the host at once.
     */
    static final class Grid extends FrameLayout {

        interface Host {
            /** Insets are read each time fill() runs. */
            int topInset();
            int bottomInset();
            List<String> shownRooms();
            /** The shared arrangement; acts change it in place, then call arranged(). */
            RoomSpec.Arrange arrange();
            void arranged();
            String title(String id);
            int icon(String id);
            boolean canArrange();
            /** The three short lines a room's tile shows. */
            String[] glance(String id);
            void openRoom(String id, View anchor);
            /** A hold on a room's tile, with the raw position of the touch. */
            void roomHeld(String id, View anchor, float rawX, float rawY);
        }

        private final Host host;
        private final Cells cells;
        private final List<String> ids = new ArrayList<>();
        private boolean arranging;
        private String lifted;
        // The touch: its raw start, and while arranging the tile it took and whether by the dot.
        private float downX, downY;
        private View picked;
        private boolean sizing;

        Grid(Context c, Host host) {
            super(c);
            this.host = host;
            ScrollView scroll = new ScrollView(c);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setClipToPadding(false);
            cells = new Cells(c, 0);
            cells.rowH = Plain.dp(c, 88);
            scroll.addView(cells, new FrameLayout.LayoutParams(-1, -2));
            addView(scroll, new FrameLayout.LayoutParams(-1, -1));
            setContentDescription("Your rooms. Tap a room to open it; hold it for more.");
            fill();
        }

        /** Rebuilds every tile from the host. */
        void fill() {
            Context c = getContext();
            int pad = Plain.dp(c, 14);
            cells.setPadding(pad, host.topInset() + Plain.dp(c, 72), pad,
                    host.bottomInset() + Plain.dp(c, 16));
            cells.removeAllViews();
            ids.clear();
            ids.addAll(host.shownRooms());
            RoomSpec.Arrange a = host.arrange();
            List<String> sizes = new ArrayList<>();
            for (String id : ids) sizes.add(RoomSpec.gridSize(a.size.get(id)));
            List<int[]> boxes = RoomSpec.pack(sizes);
            for (int i = 0; i < ids.size(); i++) {
                int[] b = boxes.get(i);
                cells.addView(tile(ids.get(i), b[2], a.color.get(ids.get(i))),
                        new At(new OneRules.Box(b[0], b[1], b[2], b[3])));
            }
            marks();
        }

        private View tile(String id, int cols, String color) {
            Context c = getContext();
            LinearLayout t = new LinearLayout(c);
            t.setOrientation(LinearLayout.VERTICAL);
            int pad = Plain.dp(c, 12);
            // Less above and below, so the name and three glance lines fit a row one high.
            t.setPadding(pad, Plain.dp(c, 8), pad, Plain.dp(c, 8));
            t.setBackground(Plain.bg(WorldsRules.color(color, 0xDB1C202C), 0x1FFFFFFF, 1, 18, c));
            LinearLayout top = new LinearLayout(c);
            top.setGravity(Gravity.CENTER_VERTICAL);
            int icon = host.icon(id);
            if (icon != 0) {
                int s = Plain.dp(c, 20);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(s, s);
                ip.rightMargin = Plain.dp(c, 8);
                top.addView(Look.icon(c, icon, 0xFFFFFFFF, 20), ip);
            }
            String name = host.title(id);
            TextView title = HoldMenu.t(c, name, 14, 0xFFFFFFFF, Look.sansMedium());
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            top.addView(title);
            t.addView(top);
            StringBuilder said = new StringBuilder(name == null ? id : name).append(". ");
            // A one-column tile has room for its name alone.
            if (cols > 1) for (String s : host.glance(id)) {
                if (s == null || s.isEmpty()) continue;
                TextView line = HoldMenu.t(c, s, 11, 0xCCFFFFFF, Look.sans());
                line.setMaxLines(1);
                line.setEllipsize(TextUtils.TruncateAt.END);
                line.setPadding(0, Plain.dp(c, 2), 0, 0);
                t.addView(line);
                said.append(s).append(". ");
            }
            t.setContentDescription(said + "Tap to open. Hold for more.");
            t.setOnClickListener(v -> { if (!arranging) host.openRoom(id, v); });
            t.setOnLongClickListener(v -> {
                if (arranging) return false;
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                if (host.canArrange()) { lifted = id; arrange(true); }
                host.roomHeld(id, v, downX, downY);
                return true;
            });
            return t;
        }

        /** Arranging shows every tile's corner dot and dims all but the lifted one. */
        private void marks() {
            cells.dotted.clear();
            for (int i = 0; i < cells.getChildCount(); i++) {
                View v = cells.getChildAt(i);
                if (arranging) cells.dotted.add(v);
                v.setAlpha(arranging && lifted != null && !lifted.equals(ids.get(i)) ? 0.7f : 1f);
            }
            cells.invalidate();
        }

        boolean arranging() { return arranging; }

        /** Arranging starts only where the host allows it. */
        void arrange(boolean on) {
            if (on && !host.canArrange()) return;
            arranging = on;
            if (!on) lifted = null;
            marks();
        }

        /** The tile picked up, shown above the others. */
        void lift(String id) {
            lifted = id;
            marks();
        }

        /** The tile under a raw screen point other than {@code skip}, or null. */
        private View at(float rawX, float rawY, View skip) {
            int[] xy = new int[2];
            for (int i = 0; i < cells.getChildCount(); i++) {
                View v = cells.getChildAt(i);
                if (v == skip) continue;
                v.getLocationOnScreen(xy);
                if (rawX >= xy[0] && rawX < xy[0] + v.getWidth()
                        && rawY >= xy[1] && rawY < xy[1] + v.getHeight()) return v;
            }
            return null;
        }

        /** Remembers where each touch began; while arranging, a touch on a tile is taken. */
        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return picked != null;
            downX = e.getRawX();
            downY = e.getRawY();
            picked = arranging ? at(downX, downY, null) : null;
            if (picked == null) return false;
            int[] xy = new int[2];
            picked.getLocationOnScreen(xy);
            int r = Plain.dp(getContext(), 32);
            sizing = downX > xy[0] + picked.getWidth() - r && downY > xy[1] + picked.getHeight() - r;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (picked == null) return false;
            float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    picked.setTranslationX(dx);
                    picked.setTranslationY(dy);
                    cells.invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    View v = picked;
                    picked = null;
                    v.setTranslationX(0);
                    v.setTranslationY(0);
                    String id = ids.get(cells.indexOfChild(v));
                    lifted = id;
                    float slop = android.view.ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (e.getActionMasked() == MotionEvent.ACTION_CANCEL
                            || Math.abs(dx) < slop && Math.abs(dy) < slop) { marks(); return true; }
                    RoomSpec.Arrange a = host.arrange();
                    if (sizing) {
                        OneRules.Box b = ((At) v.getLayoutParams()).box;
                        a.size.put(id, RoomSpec.sizeFor(b.w + dx / cells.stepX(), b.h + dy / cells.stepY()));
                    } else {
                        View onto = at(e.getRawX(), e.getRawY(), v);
                        if (onto == null) { marks(); return true; }
                        a.move(new ArrayList<>(ids), id, cells.indexOfChild(onto));
                    }
                    host.arranged();
                    fill();
                    return true;
                }
                default: return true;
            }
        }
    }
}
