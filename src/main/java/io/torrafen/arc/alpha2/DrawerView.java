package io.torrafen.arc.alpha2;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app drawer over the home, in sections: "az" (every app A to Z, with the work apps and
 * the rooms above), "widgets" (Triolume widgets and the apps' widgets), "hidden" (the hidden
 * apps), and "room:<id>" (one room's apps, reached from az). Each tab or room opened is a step
 * back() walks back; a search is a step too. The drawer keeps the hidden-app set.
 */
final class DrawerView extends FrameLayout {

    interface Host {
        /** Whether work is on: the Work apps lead the A to Z. */
        boolean workKey();
        /** Room id -> the components of the apps in that room. */
        Map<String, List<String>> roomApps();
        List<String> workApps();
        void openApp(String component, View anchor);
        /** A hold on an app, with the raw position of the touch. */
        void appHeld(Apps.App app, View anchor, float rawX, float rawY);
        /** Puts an app in a room (null: in none). */
        void moveAppToRoom(String component, String toId);
        void triolumeWidget(WidgetDef def);
        void appWidget(AppWidgetProviderInfo info);
        /** The drawer asks to be closed. */
        void closeDrawer();
        void openRoom(String id);
        String title(String id);
        String lang();
        Widgets widgets();
    }

    /** Preference key for a JSON array of the hidden apps' components. */
    static final String PREF_HIDDEN = "o26_hidden_apps";
    private static final String[][] TABS = {{"az", "Apps"}, {"widgets", "Widgets"}, {"hidden", "Hidden"}};

    private final Host host;
    private final List<String> hidden;
    /** The sections opened since open(), the shown one last. */
    private final List<String> trail = new ArrayList<>();
    private final LinearLayout body, tabs, list;
    private final EditText search;
    private float downX, downY;

    DrawerView(Context c, Host host) {
        super(c);
        this.host = host;
        hidden = DrawerRules.strings(parse(Prefs.of(c).getString(PREF_HIDDEN, "[]")));
        setBackgroundColor(0xF20B1424);
        setClickable(true); // taps behind it do not reach the home
        body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        addView(body, new FrameLayout.LayoutParams(-1, -1));

        TextView close = HoldMenu.t(c, "\u2193 Back to the home", 13, 0xFFAEB8C8, Look.sans());
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, Plain.dp(c, 10), 0, Plain.dp(c, 10));
        close.setOnClickListener(v -> host.closeDrawer());
        body.addView(close, new LinearLayout.LayoutParams(-1, -2));
        tabs = new LinearLayout(c);
        for (String[] tab : TABS) {
            TextView t = HoldMenu.t(c, tab[1], 15, 0xFFE8E6DF, Look.sansMedium());
            t.setPadding(Plain.dp(c, 4), Plain.dp(c, 8), Plain.dp(c, 18), Plain.dp(c, 8));
            t.setOnClickListener(v -> step(tab[0]));
            tabs.addView(t);
        }
        body.addView(tabs);
        search = new EditText(c);
        search.setHint("Find an app");
        search.setHintTextColor(0xFF8F95A3);
        search.setTextColor(0xFFFFFFFF);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setBackground(Plain.bg(0xDB1C202C, 0x1AFFFFFF, 1, 12, c));
        search.setPadding(Plain.dp(c, 14), Plain.dp(c, 10), Plain.dp(c, 14), Plain.dp(c, 10));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int n) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int n) {}
            @Override public void afterTextChanged(Editable e) { if (!trail.isEmpty()) show(); }
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = sp.bottomMargin = Plain.dp(c, 8);
        body.addView(search, sp);
        ScrollView scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /** A null or malformed JSON string gives null. */
    private static Object parse(String json) {
        try { return Json.parse(json); } catch (RuntimeException e) { return null; }
    }

    /** Shows the drawer at a section, as a fresh start: no search, no steps behind it. */
    void open(String section) {
        trail.clear();
        search.setText("");
        trail.add(section);
        place();
        show();
        setVisibility(VISIBLE);
    }

    /** One step back: the search first, then the last section opened; false at the first. */
    boolean back() {
        if (search.length() > 0 && !trail.isEmpty() && "az".equals(trail.get(trail.size() - 1))) {
            search.setText("");
            return true;
        }
        if (trail.size() < 2) return false;
        trail.remove(trail.size() - 1);
        show();
        return true;
    }

    /** Clears the system bars, as the window's insets now stand. */
    void place() {
        WindowInsets in = getRootWindowInsets();
        int pad = Plain.dp(getContext(), 16);
        body.setPadding(pad, in == null ? pad : in.getSystemWindowInsetTop(),
                pad, in == null ? pad : in.getSystemWindowInsetBottom() + pad);
    }

    /** An app was launched from anywhere: the drawer closes, as the old one did. */
    void opened(String component) {
        host.closeDrawer();
    }

    boolean isHidden(String component) { return hidden.contains(component); }

    /** Hides a shown app or shows a hidden one; the set is saved at once. */
    void toggleHidden(String component) {
        if (!hidden.remove(component)) hidden.add(component);
        Prefs.of(getContext()).edit().putString(PREF_HIDDEN, Json.write(new ArrayList<Object>(hidden)))
                .apply();
        if (!trail.isEmpty()) show();
    }

    private void step(String section) {
        if (section.equals(trail.get(trail.size() - 1))) return;
        trail.add(section);
        show();
    }

    /** Keeps where each touch began, for the hold menu's anchor. */
    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = e.getRawX(); downY = e.getRawY(); }
        return false;
    }

    private void show() {
        String at = trail.get(trail.size() - 1);
        for (int i = 0; i < TABS.length; i++)
            ((TextView) tabs.getChildAt(i)).setTextColor(TABS[i][0].equals(at) ? 0xFFFFFFFF : 0x80E8E6DF);
        search.setVisibility("az".equals(at) ? VISIBLE : GONE);
        list.removeAllViews();
        Context c = getContext();
        if ("widgets".equals(at)) {
            heading("Triolume widgets");
            for (WidgetDef d : WidgetGalleryActivity.all(c))
                list.addView(HoldMenu.row(c, Tile.drawable(c, d.icon), 0xFF2A3344, d.title(host.lang()),
                        d.sector, false, v -> host.triolumeWidget(d)));
            heading("Widgets from your apps");
            Widgets w = host.widgets();
            if (w != null) for (AppWidgetProviderInfo p : w.providers())
                list.addView(HoldMenu.row(c, 0, 0, w.label(p), w.appName(p), false, v -> host.appWidget(p)));
        } else if ("hidden".equals(at)) {
            heading("Hidden apps");
            if (hidden.isEmpty()) line("Nothing is hidden. Hold an app to hide it.");
            for (String component : new ArrayList<>(hidden)) {
                Apps.App a = Apps.get(c, component);
                if (a != null) row(a, "Show", v -> toggleHidden(component));
            }
        } else if (at.startsWith("room:")) {
            String id = at.substring(5);
            heading(host.title(id));
            list.addView(HoldMenu.row(c, R.drawable.o25_ic_folder, 0xFF3B4A8A, "Open the room", "\u203a",
                    false, v -> host.openRoom(id)));
            List<String> in = host.roomApps().get(id);
            List<Apps.App> apps = new ArrayList<>(), others = new ArrayList<>();
            for (Apps.App a : Apps.all(c))
                if (in != null && in.contains(a.component)) apps.add(a);
                else if (!hidden.contains(a.component)) others.add(a);
            icons(apps);
            heading("Put an app here");
            for (Apps.App a : others) row(a, "Add \u203a", v -> { host.moveAppToRoom(a.component, id); show(); });
        } else {
            String q = search.getText().toString();
            if (q.trim().isEmpty()) {
                if (host.workKey()) {
                    heading("Work");
                    List<Apps.App> work = new ArrayList<>();
                    for (String component : host.workApps()) {
                        Apps.App a = Apps.get(c, component);
                        if (a != null) work.add(a);
                    }
                    icons(work);
                }
                boolean any = false;
                for (Map.Entry<String, List<String>> room : host.roomApps().entrySet()) {
                    if (room.getValue().isEmpty()) continue;
                    if (!any) heading("Rooms");
                    any = true;
                    list.addView(HoldMenu.row(c, R.drawable.o25_ic_folder, 0xFF3B4A8A,
                            host.title(room.getKey()), room.getValue().size() + " \u203a", false,
                            v -> step("room:" + room.getKey())));
                }
                heading("All apps \u00b7 A to Z");
            }
            List<Apps.App> found = new ArrayList<>();
            for (Apps.App a : Apps.find(c, q)) if (!hidden.contains(a.component)) found.add(a);
            if (found.isEmpty()) line("No app called \u201c" + q.trim() + "\u201d.");
            icons(found);
        }
    }

    private void heading(String text) {
        list.addView(HoldMenu.k(getContext(), text));
    }

    private void line(String text) {
        list.addView(HoldMenu.t(getContext(), text, 13, 0xFFAEB8C8, Look.sans()));
    }

    /** A list row for an app: its icon, its name, and one act. */
    private void row(Apps.App a, String act, View.OnClickListener tap) {
        Context c = getContext();
        LinearLayout r = HoldMenu.row(c, 0, 0, a.label, act, false, tap);
        ImageView icon = new ImageView(c);
        icon.setImageDrawable(Apps.icon(c, a));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Plain.dp(c, 30), Plain.dp(c, 30));
        ip.rightMargin = Plain.dp(c, 10);
        r.addView(icon, 0, ip);
        list.addView(r);
    }

    /** Apps four to a row: tap opens, hold asks the host for the app's menu. */
    private void icons(List<Apps.App> apps) {
        Context c = getContext();
        LinearLayout row = null;
        for (int i = 0; i < apps.size(); i++) {
            if (i % 4 == 0) {
                row = new LinearLayout(c);
                list.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            Apps.App a = apps.get(i);
            LinearLayout cell = new LinearLayout(c);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(0, Plain.dp(c, 10), 0, Plain.dp(c, 10));
            int s = Plain.dp(c, 48);
            cell.addView(HoldMenu.appIcon(c, Apps.icon(c, a), 48), new LinearLayout.LayoutParams(s, s));
            TextView name = HoldMenu.t(c, a.label, 11, 0xFFE8E6DF, Look.sans());
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER);
            name.setPadding(Plain.dp(c, 2), Plain.dp(c, 4), Plain.dp(c, 2), 0);
            cell.addView(name, new LinearLayout.LayoutParams(-1, -2));
            cell.setContentDescription(a.label);
            cell.setOnClickListener(v -> host.openApp(a.component, v));
            cell.setOnLongClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                host.appHeld(a, v, downX, downY);
                return true;
            });
            row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        // The last row is padded so its cells keep a quarter of the width.
        if (row != null) for (int i = row.getChildCount(); i < 4; i++)
            row.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));
    }
}
