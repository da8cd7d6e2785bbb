package io.torrafen.arc.alpha2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The doorway and room kit: sections, panels, lines and actions, in the colours of the screen's
 * world (night for the launcher's doorways, the world's own palette on a styled room).
 */
final class Ui {
    /** The night panel fill; styled worlds use their surface. */
    private static final int NIGHT_PANEL = 0xD9101A2C;

    private Ui() {}

    static LinearLayout.LayoutParams wide(Context c, float topDp) {
        return Beta1Ui.wide(c, topDp);
    }

    /** A body line; a muted one is smaller and in the second ink. */
    static TextView line(Context c, String text, boolean muted) {
        TextView t = Plain.text(c, text, muted ? 14 : 16, muted ? Look.ink2(c) : Look.ink(c),
                Plain.ui(c));
        t.setPadding(0, Plain.dp(c, 2), 0, Plain.dp(c, 2));
        return t;
    }

    /** A section header with an optional note at its right; it carries its own space above. */
    static View sec(Context c, String title, String meta) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.BOTTOM);
        row.setPadding(0, Plain.dp(c, 22), 0, Plain.dp(c, 8));
        TextView head = Plain.text(c, title, 13, Look.ink2(c), Plain.uiBold(c));
        head.setLetterSpacing(.12f);
        head.setAllCaps(true);
        Plain.heading(head);
        row.addView(head, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (meta != null) row.addView(Plain.text(c, meta, 13, Look.hint(c), Plain.ui(c)));
        return row;
    }

    /** A vertical card: the panel fill, a hairline edge, 16dp inside. */
    static LinearLayout panel(Context c) {
        LinearLayout p = column(c);
        p.setBackground(Plain.bg(Look.styled(c) ? Look.surface(c) : NIGHT_PANEL, Look.edge(c), 1, 18, c));
        int pad = Plain.dp(c, 16);
        p.setPadding(pad, pad, pad, pad);
        Look.lift(p, 2);
        return p;
    }

    static LinearLayout column(Context c) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        return col;
    }

    /** An action: Plain's button (accent when primary), a step smaller to sit several to a row. */
    static TextView act(Context c, String label, boolean primary, View.OnClickListener onTap) {
        TextView b = Plain.button(c, label, primary ? 1 : 0, onTap);
        b.setTextSize(Plain.sp(15));
        b.setMinHeight(Plain.dp(c, 48));
        b.setPadding(Plain.dp(c, 16), Plain.dp(c, 8), Plain.dp(c, 16), Plain.dp(c, 8));
        return b;
    }

    /** A wrapping row of actions; null ones are left out. */
    static View acts(Context c, View... actions) {
        Flow row = new Flow(c);
        row.setPadding(0, Plain.dp(c, 10), 0, 0);
        for (View v : actions) if (v != null) row.addView(v);
        return row;
    }

    /** The way back out of a doorway or sheet: a quiet tappable line. */
    static View handle(Context c, String label, View.OnClickListener onTap) {
        TextView h = Plain.text(c, label, 15, Look.ink2(c), Plain.uiBold(c));
        h.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        h.setMinHeight(Plain.dp(c, 48));
        h.setPadding(Plain.dp(c, 4), 0, Plain.dp(c, 12), 0);
        h.setBackground(Plain.pressable(c, 0, 0, 0, 14));
        tappable(h, onTap);
        return h;
    }

    /** A settings row: a title, an optional line under it, an optional view at its end. */
    static View setRow(Context c, String title, String line, View trailing) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Plain.dp(c, 56));
        row.setPadding(0, Plain.dp(c, 6), 0, Plain.dp(c, 6));
        LinearLayout words = column(c);
        words.addView(Plain.text(c, title, 16, Look.ink(c), Plain.uiBold(c)));
        if (line != null) words.addView(line(c, line, true));
        row.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (trailing != null) {
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.leftMargin = Plain.dp(c, 12);
            row.addView(trailing, tp);
        }
        return row;
    }

    /** A doorway's header: a small kicker, the big title (a heading), and its meaning. */
    static View doorHead(Context c, String kicker, String title, String sub) {
        LinearLayout head = column(c);
        TextView k = Plain.text(c, kicker, 12, Look.accent(c), Plain.uiBold(c));
        k.setLetterSpacing(.12f);
        k.setAllCaps(true);
        head.addView(k);
        TextView t = Plain.title(c, title, 34);
        Plain.heading(t);
        head.addView(t, wide(c, 6));
        TextView s = Plain.text(c, sub, 16, Look.ink2(c), Plain.ui(c));
        s.setTypeface(Plain.ui(c), Typeface.ITALIC);
        head.addView(s, wide(c, 2));
        return head;
    }

    /** A pill to choose with (14dp corners when styled); the chosen one takes the accent and reads as selected. */
    static View chip(Context c, String label, boolean on, View.OnClickListener onTap) {
        TextView b = Plain.text(c, label, 14, on ? Look.onAccent(c) : Look.ink(c), Plain.uiBold(c));
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(Plain.dp(c, 40));
        b.setMinWidth(Plain.dp(c, 48));
        b.setPadding(Plain.dp(c, 14), 0, Plain.dp(c, 14), 0);
        b.setBackground(Plain.pressable(c, on ? Look.accent(c) : Look.plainFill(c),
                on ? Look.accent(c) : Look.line(c), 1, Look.styled(c) ? 14 : 28));
        b.setSelected(on);
        tappable(b, onTap);
        return b;
    }

    /** A small tag for what a room is: Reality, Theory, Creative. */
    static View stamp(Context c, String word) {
        return HoldMenu.stamp(c, word, Look.soft(c), Look.accent(c), 11);
    }

    /** Clickable, focusable and announced as a button. */
    private static void tappable(View v, View.OnClickListener onTap) {
        v.setOnClickListener(onTap);
        v.setFocusable(true);
        v.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
    }

    /** Children left to right, wrapping to a new row when the next one doesn't fit; 8dp apart. */
    static final class Flow extends ViewGroup {
        private final int gap;
        private int widest;

        Flow(Context c) {
            super(c);
            gap = Plain.dp(c, 8);
        }

        @Override
        protected void onMeasure(int ws, int hs) {
            int max = MeasureSpec.getMode(ws) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                    : MeasureSpec.getSize(ws) - getPaddingLeft() - getPaddingRight();
            measureChildren(ws, hs);
            int h = walk(max, false);
            setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), ws),
                    resolveSize(h + getPaddingTop() + getPaddingBottom(), hs));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            walk(r - l - getPaddingLeft() - getPaddingRight(), true);
        }

        /** Rows no wider than max; places the children when lay is set. Returns the used height. */
        private int walk(int max, boolean lay) {
            int x = 0, y = 0, rowH = 0;
            widest = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v.getVisibility() == GONE) continue;
                int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
                // The first child of a row stays on it even when it is wider than the row.
                if (x > 0 && x + w > max) {
                    x = 0;
                    y += rowH + gap;
                    rowH = 0;
                }
                if (lay) v.layout(getPaddingLeft() + x, getPaddingTop() + y,
                        getPaddingLeft() + x + w, getPaddingTop() + y + h);
                x += w + gap;
                rowH = Math.max(rowH, h);
                widest = Math.max(widest, x - gap);
            }
            return y + rowH;
        }
    }

    /** A drawn switch that speaks its description and state, and tells flip each new state. */
    static final class Toggle extends View {
        interface Flip { void flip(boolean on); }

        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean on;

        Toggle(Context c, String description, boolean on, Flip flip) {
            super(c);
            this.on = on;
            setContentDescription(description);
            setFocusable(true);
            setOnClickListener(v -> {
                this.on = !this.on;
                invalidate();
                flip.flip(this.on);
            });
        }

        @Override
        protected void onMeasure(int ws, int hs) {
            // A 48dp touch target around the 34×18dp track.
            setMeasuredDimension(resolveSize(Plain.dp(getContext(), 52), ws),
                    resolveSize(Plain.dp(getContext(), 48), hs));
        }

        @Override
        protected void onDraw(Canvas cv) {
            Context c = getContext();
            float w = Plain.dp(c, 34), h = Plain.dp(c, 18), r = h / 2f;
            float left = (getWidth() - w) / 2f, top = (getHeight() - h) / 2f;
            p.setColor(on ? Look.accent(c) : Look.edge(c));
            cv.drawRoundRect(left, top, left + w, top + h, r, r, p);
            // The knob is 7/18 of the track's height, 2/18 in from its end.
            float kr = h * 7 / 18f, inset = h * 2 / 18f;
            p.setColor(on ? Look.onAccent(c) : Look.ink2(c));
            cv.drawCircle(on ? left + w - inset - kr : left + inset + kr, top + r, kr, p);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName("android.widget.Switch");
            info.setCheckable(true);
            info.setChecked(on);
        }
    }
}
