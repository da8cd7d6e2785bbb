package io.torrafen.arc.alpha2;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The plain building blocks every screen uses: units, the build switches, the app's faces, the
 * main thread, short notes, shapes, text, buttons, fields, cards, rows, and a page of rows.
 * Colors come from the screen's world (see {@link Look}).
 */
final class Plain {
    private Plain() {}

    // -- units and switches -------------------------------------------------

    /** dp to whole pixels, rounded; small values may round to 0. */
    static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** The smallest text size, in sp; read from R.integer.min_text_sp on first use of a face or text. */
    private static float minSp;

    private static void floor(Context c) {
        if (minSp == 0) minSp = c.getResources().getInteger(R.integer.min_text_sp);
    }

    /** A text size in sp, never under the app's smallest. */
    static float sp(float sp) { return Math.max(sp, minSp); }

    static boolean tv(Context c) { return c.getResources().getBoolean(R.bool.tv_build); }
    static boolean watch(Context c) { return c.getResources().getBoolean(R.bool.wear_build); }
    static boolean kitCcc(Context c) { return c.getResources().getBoolean(R.bool.kit_ccc); }

    /** Whether animation is on (the system's animator setting). */
    static boolean motion() { return ValueAnimator.areAnimatorsEnabled(); }

    // -- the faces ------------------------------------------------------------

    private static Typeface display, ui, uiBold;

    /** The big face: codes, suits, rings, titles. */
    static synchronized Typeface display(Context c) {
        if (display == null) display = face(c, R.font.bricolage_bold);
        return display;
    }
    static synchronized Typeface ui(Context c) {
        if (ui == null) ui = face(c, R.font.atkinson_regular);
        return ui;
    }
    static synchronized Typeface uiBold(Context c) {
        if (uiBold == null) uiBold = face(c, R.font.atkinson_bold);
        return uiBold;
    }

    private static Typeface face(Context c, int font) {
        floor(c);
        return c.getResources().getFont(font);
    }

    // -- the main thread ------------------------------------------------------

    /** The main thread's handler, made on first use. */
    private static final class Main { static final Handler H = new Handler(Looper.getMainLooper()); }

    /** Always posted, never run inline. */
    static void post(Runnable r) { Main.H.post(r); }
    static void later(Runnable r, long delayMs) { Main.H.postDelayed(r, delayMs); }

    /** A short message to the user; a null message shows nothing. Call on the main thread. */
    static void note(Context c, String text) {
        if (text == null) return;
        Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
    }

    /** An ARGB blend of a toward b, t clamped to 0..1. */
    static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int out = 0;
        for (int s = 0; s < 32; s += 8) {
            int x = (a >>> s) & 0xFF, y = (b >>> s) & 0xFF;
            out |= Math.round(x + (y - x) * t) << s;
        }
        return out;
    }

    // -- shapes ---------------------------------------------------------------

    /** A rounded fill with an optional outline; sizes in dp, a radius of 999 makes a pill. */
    static GradientDrawable bg(int fill, int stroke, float strokeDp, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radiusDp * c.getResources().getDisplayMetrics().density);
        if (stroke != 0 && strokeDp > 0) g.setStroke(Math.max(1, dp(c, strokeDp)), stroke);
        return g;
    }

    /** The same shape that answers a press or focus with a ripple in the world's ink. */
    static Drawable pressable(Context c, int fill, int stroke, float strokeDp, float radiusDp) {
        int press = (Look.ink(c) & 0x00FFFFFF) | 0x29000000;
        return new RippleDrawable(ColorStateList.valueOf(press), bg(fill, stroke, strokeDp, radiusDp, c),
                bg(0xFFFFFFFF, 0, 0, radiusDp, c));
    }

    // -- text, buttons, fields ------------------------------------------------

    static TextView text(Context c, String s, float sp, int color, Typeface face) {
        floor(c);
        TextView t = new TextView(c);
        t.setText(s == null ? "" : s);
        t.setTextSize(sp(sp));
        t.setTextColor(color);
        t.setTypeface(face);
        t.setIncludeFontPadding(false);
        t.setLineSpacing(0, 1.2f);
        return t;
    }

    /** A title in the display face and the world's ink. */
    static TextView title(Context c, String s, float sp) {
        return text(c, s, sp, Look.ink(c), display(c));
    }

    /** Marks a view as a heading for screen readers. */
    static void heading(View v) {
        if (Build.VERSION.SDK_INT >= 28) v.setAccessibilityHeading(true);
    }

    /** kind 1: the accent fill; 0: plain, outlined. A pill at night, 14dp corners in styled worlds. */
    static TextView button(Context c, String label, int kind, View.OnClickListener onTap) {
        boolean on = kind == 1;
        TextView b = text(c, label, tv(c) ? 20 : 17, on ? Look.onAccent(c) : Look.ink(c), uiBold(c));
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(c, tv(c) ? 60 : 52));
        b.setPadding(dp(c, 20), 0, dp(c, 20), 0);
        b.setBackground(pressable(c, on ? Look.accent(c) : Look.plainFill(c),
                on ? Look.accent(c) : Look.line(c), 1, Look.styled(c) ? 14 : 28));
        b.setFocusable(true);
        b.setOnClickListener(onTap);
        // Screen readers announce it as a button, not as text.
        b.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        return b;
    }

    static EditText field(Context c, String hint, int inputType) {
        EditText e = new EditText(c);
        e.setInputType(inputType);
        e.setHint(hint);
        e.setContentDescription(hint);
        floor(c);
        e.setTextSize(sp(tv(c) ? 20 : 17));
        e.setTypeface(ui(c));
        e.setTextColor(Look.ink(c));
        e.setHintTextColor(Look.hint(c));
        e.setMinHeight(dp(c, 52));
        e.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        e.setBackground(bg(Look.plainFill(c), Look.edge(c), 1, 14, c));
        return e;
    }

    // -- the card ---------------------------------------------------------------

    /**
     * A modal card: title, an optional line and body, and two buttons. Either button closes it
     * first, then runs its action (null runs nothing); backing out counts as the no.
     */
    static Dialog card(Activity a, String title, String line, View body, String yes, Runnable onYes,
            String no, Runnable onNo) {
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.VERTICAL);
        int p = dp(a, 20);
        b.setPadding(p, p, p, p);
        b.setBackground(bg(Look.sheet(a), Look.edge(a), 1, 28, a));
        TextView t = title(a, title, 22);
        heading(t);
        b.addView(t);
        if (line != null) b.addView(text(a, line, 16, Look.ink2(a), ui(a)), wide(a, 8));
        if (body != null) b.addView(body, wide(a, 14));
        LinearLayout acts = new LinearLayout(a);
        acts.setBaselineAligned(false); // the buttons' tops align, however many lines they take
        acts.addView(button(a, no, 0, v -> { d.dismiss(); if (onNo != null) onNo.run(); }),
                new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams yp = new LinearLayout.LayoutParams(0, -2, 1);
        yp.leftMargin = dp(a, 10);
        acts.addView(button(a, yes, 1, v -> { d.dismiss(); if (onYes != null) onYes.run(); }), yp);
        b.addView(acts, wide(a, 18));
        d.setOnCancelListener(x -> { if (onNo != null) onNo.run(); });
        d.setContentView(b);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            d.getWindow().setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels - dp(a, 32),
                    dp(a, 480)), -2);
        }
        // show throws when the activity's window is gone; the card is then dropped.
        try { d.show(); } catch (RuntimeException ignored) { }
        return d;
    }

    private static LinearLayout.LayoutParams wide(Context c, float topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(c, topDp);
        return lp;
    }

    // -- rows -------------------------------------------------------------------

    static LinearLayout row(Context c, int iconRes, String mark, String title, String line,
            View.OnClickListener onTap) {
        return row(c, iconRes, null, mark, title, line, onTap);
    }

    static LinearLayout row(Context c, String mark, String title, String line, View.OnClickListener onTap) {
        return row(c, 0, null, mark, title, line, onTap);
    }

    /**
     * A row: a leading mark, then the title over its line. Styled worlds show a chip (the image,
     * the icon, or the mark on a disk), and no chip at all when there is none of those; the night
     * world shows the mark as text, or the icon when there is no mark. A null tap is not clickable.
     */
    static LinearLayout row(Context c, int iconRes, Drawable image, String mark, String title, String line,
            View.OnClickListener onTap) {
        boolean tv = tv(c), noMark = mark == null || mark.isEmpty();
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(dp(c, tv ? 72 : 64));
        r.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        View lead = null;
        int side = dp(c, tv ? 48 : 40);
        if (Look.styled(c) || image != null) {
            if (iconRes != 0 || image != null || !noMark) lead = Look.chip(c, iconRes, image, mark);
        } else if (iconRes != 0 && noMark) {
            lead = Look.icon(c, iconRes, Look.accent(c), 24);
            lead.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
        } else {
            TextView m = text(c, noMark ? "" : mark, tv ? 26 : 22, Look.accent(c), display(c));
            m.setGravity(Gravity.CENTER);
            m.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            lead = m;
        }
        if (lead != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(side, side);
            lp.rightMargin = dp(c, 14);
            r.addView(lead, lp);
        }
        LinearLayout words = new LinearLayout(c);
        words.setOrientation(LinearLayout.VERTICAL);
        words.addView(text(c, title, tv ? 22 : 17, Look.ink(c), uiBold(c)));
        r.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
        r.setContentDescription(title);
        retext(r, line);
        if (onTap != null) {
            r.setBackground(pressable(c, Look.plainFill(c), 0, 0, 16));
            r.setFocusable(true);
            r.setOnClickListener(onTap);
        } else {
            r.setBackground(bg(Look.plainFill(c), 0, 0, 16, c));
        }
        return r;
    }

    /** Rewrites a row's secondary line (null leaves it as it is) and what the row says aloud. */
    static void retext(View row, String line) {
        if (line == null) return;
        ViewGroup r = (ViewGroup) row;
        ViewGroup words = (ViewGroup) r.getChildAt(r.getChildCount() - 1);
        Context c = row.getContext();
        if (words.getChildCount() < 2) {
            TextView l = text(c, "", tv(c) ? 18 : 14, Look.ink2(c), ui(c));
            l.setPadding(0, dp(c, 3), 0, 0);
            words.addView(l);
        }
        ((TextView) words.getChildAt(1)).setText(line);
        row.setContentDescription(((TextView) words.getChildAt(0)).getText() + ". " + line);
    }

    // -- the page ---------------------------------------------------------------

    /**
     * A screen of rows: a header (topbar icon, title, line, hero picture) and, below it, what the
     * screen adds. The scroll is the view to show.
     */
    static final class Page {
        final ScrollView scroll;
        private final Activity a;
        private final LinearLayout col;
        private final ImageView icon, hero;

        Page(Activity a, String title, String line) {
            this.a = a;
            Look.enter(a);
            boolean tv = tv(a);
            scroll = new ScrollView(a);
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(Look.bg(a));
            col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            int side = dp(a, tv ? 48 : 20), top = dp(a, 20), bottom = dp(a, 28);
            col.setPadding(side, top, side, bottom);
            // The bars' insets are added to the base padding on each pass.
            scroll.setOnApplyWindowInsetsListener((v, in) -> {
                col.setPadding(side, top + in.getSystemWindowInsetTop(), side,
                        bottom + in.getSystemWindowInsetBottom());
                return in;
            });
            scroll.addView(col, new ScrollView.LayoutParams(-1, -2));

            LinearLayout head = new LinearLayout(a);
            head.setOrientation(LinearLayout.VERTICAL);
            LinearLayout bar = new LinearLayout(a);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            icon = new ImageView(a);
            icon.setVisibility(View.GONE);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            icon.setImageTintList(ColorStateList.valueOf(Look.accent(a)));
            int is = dp(a, tv ? 36 : 28);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(is, is);
            ip.rightMargin = dp(a, 12);
            bar.addView(icon, ip);
            TextView t = title(a, title, tv ? 34 : 26);
            Plain.heading(t);
            bar.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
            head.addView(bar);
            if (line != null) head.addView(text(a, line, tv ? 20 : 15, Look.ink2(a), ui(a)), wide(a, 6));
            hero = new ImageView(a);
            hero.setVisibility(View.GONE);
            hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
            hero.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            hero.setBackground(bg(Look.surface(a), 0, 0, 20, a));
            hero.setClipToOutline(true);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, dp(a, tv ? 200 : 160));
            hp.topMargin = dp(a, 16);
            head.addView(hero, hp);
            col.addView(head);
        }

        /** The topbar icon. */
        Page icon(int drawableRes) {
            icon.setImageResource(drawableRes);
            icon.setVisibility(View.VISIBLE);
            return this;
        }

        /** The hero picture under the header; 0 shows none. */
        Page hero(int drawableRes) {
            if (drawableRes != 0) hero.setImageResource(drawableRes);
            hero.setVisibility(drawableRes == 0 ? View.GONE : View.VISIBLE);
            return this;
        }

        /** Adds a view below what is there and hands it back. */
        View add(View v) {
            col.addView(v, wide(a, 10));
            return v;
        }

        void heading(String text) {
            TextView h = Plain.text(a, text, tv(a) ? 22 : 18, Look.ink(a), uiBold(a));
            Plain.heading(h);
            col.addView(h, wide(a, 26));
        }

        /** A paragraph. */
        void words(String text) {
            TextView w = Plain.text(a, text, tv(a) ? 20 : 16, Look.ink(a), ui(a));
            w.setLineSpacing(0, 1.4f);
            add(w);
        }

        /** A short secondary line. */
        void line(String text) {
            add(Plain.text(a, text, tv(a) ? 18 : 14, Look.ink2(a), ui(a)));
        }

        /** Nothing to show: the picture and line in styled worlds, the line alone at night. */
        void empty(int illustrationRes, String line) {
            add(Look.styled(a) ? Look.empty(a, illustrationRes, line)
                    : Plain.text(a, line, 16, Look.ink2(a), ui(a)));
        }

        void clearAfterHeader() {
            col.removeViews(1, col.getChildCount() - 1);
        }

        /** Takes over the other page's rows in place of its own; this page stays on screen. */
        void adopt(Page other) {
            clearAfterHeader();
            while (other.col.getChildCount() > 1) {
                View v = other.col.getChildAt(1);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                other.col.removeViewAt(1);
                col.addView(v, lp);
            }
        }
    }
}
