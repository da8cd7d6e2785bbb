package io.torrafen.arc.alpha2;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * A Triolume industry widget drawn from its WidgetDef: icon, title and status stamp, then the
 * fields its size shows, cols to a row, filled from the room's widget.json or, while there is
 * none, from the def's sample (marked "Example").
 */
final class Tile extends LinearLayout {
    private Tile(Context c) { super(c); }

    static Tile industry(Context c, WidgetDef def, Map<String, Object> data, String size, int cols, String lang) {
        Tile t = new Tile(c);
        t.setOrientation(VERTICAL);
        int p = Plain.dp(c, 12);
        t.setPadding(p, p, p, p);
        t.setBackground(Plain.bg(HoldMenu.CARD, HoldMenu.CARD_EDGE, 1, 18, c));
        boolean example = data == null || data.isEmpty();
        Map<String, Object> d = example ? def.sample : data;

        LinearLayout head = new LinearLayout(c);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(HoldMenu.ic(c, drawable(c, def.icon), HoldMenu.IC, 22, 7),
                new LayoutParams(Plain.dp(c, 22), Plain.dp(c, 22)));
        TextView title = line(c, def.title(lang), 13, HoldMenu.INK);
        title.setTypeface(Look.sansBold());
        LayoutParams tl = new LayoutParams(0, -2, 1);
        tl.leftMargin = Plain.dp(c, 8);
        head.addView(title, tl);
        // The status stamp reads the state field, which then isn't repeated below.
        String stateKey = def.stateKey();
        Object state = stateKey == null || d == null ? null : d.get(stateKey);
        if (state != null) head.addView(HoldMenu.stamp(c, shown(state), HoldMenu.ON, HoldMenu.CYAN, 9));
        t.addView(head);
        StringBuilder said = new StringBuilder(def.title(lang));
        if (state != null) said.append(". ").append(shown(state));

        List<String> keys = def.cut(size);
        keys.remove(stateKey);
        int n = Math.max(1, Math.min(cols, keys.size()));
        LinearLayout row = null;
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            String v = shown(d == null ? null : d.get(k));
            if ("time".equals(def.type(k))) v = WidgetDef.clock(v);
            if (i % n == 0) {
                row = new LinearLayout(c);
                LayoutParams rl = new LayoutParams(-1, -2);
                rl.topMargin = Plain.dp(c, 8);
                t.addView(row, rl);
            }
            LinearLayout cell = new LinearLayout(c);
            cell.setOrientation(VERTICAL);
            cell.addView(line(c, def.label(k), 10, HoldMenu.INK3));
            cell.addView(line(c, v, "small".equals(size) ? 18 : 14, HoldMenu.INK));
            row.addView(cell, new LayoutParams(0, -2, 1));
            said.append(". ").append(def.label(k)).append(": ").append(v);
        }

        String foot = def.senseTag() + (example ? (def.senseTag().isEmpty() ? "" : " · ") + "Example" : "");
        if (!"small".equals(size) && !foot.isEmpty()) {
            TextView f = line(c, foot, 10, HoldMenu.INK3);
            f.setPadding(0, Plain.dp(c, 8), 0, 0);
            t.addView(f);
        }
        t.setContentDescription(said + (example ? ". Example" : ""));
        return t;
    }

    /** A drawable's id by its name, as WidgetDef and RoomSpec name icons; 0 when there is none. */
    static int drawable(Context c, String name) {
        return name == null ? 0 : c.getResources().getIdentifier(name, "drawable", c.getPackageName());
    }

    private static TextView line(Context c, String s, float sp, int color) {
        TextView t = HoldMenu.t(c, s, sp, color, Look.sans());
        t.setSingleLine();
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /** A value as shown: whole numbers without ".0", nothing as a dash. */
    private static String shown(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return o == null ? "—" : String.valueOf(o);
    }
}
