package io.torrafen.arc.alpha2;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The senses screen's look, in HoldMenu's palette. */
final class SenseLook {
    private SenseLook() {}

    static int dp(Context c, float v) { return Plain.dp(c, v); }

    static TextView text(Context c, String s, float sp, int color, boolean bold) {
        return HoldMenu.t(c, s, sp, color, bold ? Look.sansBold() : Look.sans());
    }

    /** A small capitals section label. */
    static View key(Context c, String label) { return HoldMenu.k(c, label); }

    /** A label on the left and its value on the right, in the value's color. */
    static View row(Context c, String label, String value, int valueColor) {
        LinearLayout row = HoldMenu.row(c, 0, 0, label, value, false, null);
        if (row.getChildCount() > 1) ((TextView) row.getChildAt(1)).setTextColor(valueColor);
        return row;
    }

    /** A hairline along the top edge. */
    static Drawable topLine(Context c) {
        LayerDrawable line = new LayerDrawable(new Drawable[]{new ColorDrawable(HoldMenu.SEP)});
        line.setLayerHeight(0, Math.max(1, dp(c, 1)));
        line.setLayerGravity(0, Gravity.TOP);
        return line;
    }

    /** A rounded fill; a non-zero stroke color draws a 1dp edge. */
    static Drawable fill(int color, int stroke, float radiusDp, Context c) {
        return Plain.bg(color, stroke, stroke == 0 ? 0 : 1, radiusDp, c);
    }

    static Drawable screen() { return new ColorDrawable(HoldMenu.PAGE); }

    /** The title chip at the top of the screen, centered; heading marks it as the screen's heading. */
    static View chip(Context c, String title, boolean heading) {
        TextView t = text(c, title, 13, HoldMenu.INK, false);
        t.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        t.setBackground(Plain.bg(HoldMenu.CARD, HoldMenu.CARD_EDGE, 1, 999, c));
        if (heading) Plain.heading(t);
        FrameLayout wrap = new FrameLayout(c);
        wrap.addView(t, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL));
        return wrap;
    }
}
