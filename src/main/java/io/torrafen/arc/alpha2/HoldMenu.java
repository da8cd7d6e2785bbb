/*
 * A long-press popup menu and a bottom sheet, both drawn as overlays added to the activity's
 * android.R.id.content view. A HoldMenu is built by chained calls that add rows to one vertical
 * column, and show then places that column near the touch point inside a dimmed FrameLayout. Red
 * rows are held back and appended only at show time, below a separator. A static field records the
 * open menu so that a new show first dismisses it, and Sheet keeps its own separate record in the
 * same way. The static helpers build styled text, icon tiles, toggles and settings rows that the
 * menu and sheet use and that other code can also call.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class HoldMenu {
    /**
     * ARGB colour palette shared by the menu, the sheet and the static view helpers.
     */
    static final int WHITE = 0xffffffff;
    static final int RED = 0xffff8a8a;
    static final int BG = 0xf712151e;
    static final int CARD = 0xdb1c202c;
    static final int EDGE = 0x29ffffff;
    static final int SEP = 0x14ffffff;
    static final int INK = 0xffe8e6df;
    static final int INK2 = 0xff9aa0ad;
    static final int INK3 = 0xff8f95a3;
    static final int INK4 = 0xffb0b5c0;
    static final int RED_IC = 0xff5a1f1f;
    static final int IC = 0xff223044;
    static final int CYAN = 0xff9fe6ff;
    static final int GREEN = 0xff2b7a57;
    static final int ON = 0x80284664;
    static final int CARD_EDGE = 0x1affffff;
    static final int SHEET = 0xf50e1016;
    static final int HANDLE = 0xff555555;
    static final int TAB_ON = 0x99284664;
    static final int TOG_OFF = 0xff2a3140;
    static final int KNOB_OFF = 0xff777777;
    static final int PAGE = 0xff0e1118;
    static final int IC_PURPLE = 0xff4a2a7a;
    static final int IC_FOREST = 0xff1f6f52;
    static final int IC_GRAY = 0xff444444;
    static final int IC_GOLD = 0xff7a6a2a;
    static final int IC_NAVY = 0xff3b4a8a;
    static final int IC_GREEN = 0xff2a7a5a;
    static final int BLUE = 0xff5ec8ff;
    static final int SCRIM = 0x59000000;
    static final int TIP_BG = 0xffffffff;
    static final int TIP_INK = 0xff111111;

    private final Activity a;
    /**
     * Holds every row in display order and is measured in show to size the popup.
     */
    private final LinearLayout col;
    /**
     * Destructive rows wait here until show appends them, so they end up last no matter when red
     * was called.
     */
    private final List<View> reds = new ArrayList<>();
    /**
     * True when the last view added to col was a separator, so show does not stack a second rule
     * above the red rows.
     */
    private boolean lastSep;
    /**
     * Non-null only while the menu is on screen; help anchors tooltips in it.
     */
    private FrameLayout overlay;
    /**
     * The current tooltip, kept so that a new long-press replaces it and only one is shown at a
     * time.
     */
    private TextView tip;
    /**
     * Requested width in dp, which show clamps to the root width minus 32 dp.
     */
    private int widthDp = 250;

    /**
     * Builds the header row through line, then finds its label through the tag that line sets and
     * restyles it as a larger heading. The accessory is the last child only when accessoryText is
     * non-null, which is why that resize is guarded. The closing sep leaves lastSep true.
     */
    HoldMenu(Activity activity, String title, int glyph, Drawable app, int glyphColor, String accessoryText) {
        a = activity;
        col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, dp(8), 0, dp(8));
        LinearLayout head = line(glyph, app, glyphColor, title, accessoryText, WHITE);
        TextView label = (TextView) head.getTag();
        label.setTextSize(15f);
        label.setTypeface(Look.sansMedium());
        Plain.heading(label);
        if (accessoryText != null) ((TextView) head.getChildAt(head.getChildCount() - 1)).setTextSize(11f);
        col.addView(head);
        sep();
    }

    HoldMenu(Activity activity, String title, int glyph, Drawable app, int glyphColor) {
        this(activity, title, glyph, app, glyphColor, null);
    }

    private int dp(float v) {
        return Plain.dp(a, v);
    }

    HoldMenu width(int value) {
        widthDp = value;
        return this;
    }

    /**
     * Adds a tappable row; help is the key for the long-press tooltip, and a null action leaves a
     * row that only shows help and never dismisses the menu.
     */
    HoldMenu item(String help, int glyph, int tint, String label, String detail, Runnable action) {
        LinearLayout row = line(glyph, null, tint, label, detail, INK);
        wire(row, help, label, action);
        col.addView(row);
        lastSep = false;
        return this;
    }

    /**
     * Builds the row now but leaves it out of col and leaves lastSep unchanged, because the row is
     * only placed by show.
     */
    HoldMenu red(String help, int glyph, String label, String detail, Runnable action) {
        LinearLayout row = line(glyph, null, RED_IC, label, detail, RED);
        wire(row, help, label, action);
        reds.add(row);
        return this;
    }

    HoldMenu sep() {
        View rule = new View(a);
        rule.setBackgroundColor(SEP);
        // Height is at least one pixel, so the rule still shows when dp(1) rounds to zero.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Math.max(1, dp(1)));
        params.topMargin = params.bottomMargin = dp(6);
        col.addView(rule, params);
        lastSep = true;
        return this;
    }

    HoldMenu label(String value) {
        TextView text = k(a, value);
        text.setPadding(dp(16), 0, dp(16), 0);
        col.addView(text);
        lastSep = false;
        return this;
    }

    /**
     * Adds caller-built content with no click or help wiring.
     */
    HoldMenu view(View content) {
        col.addView(content);
        lastSep = false;
        return this;
    }

    /**
     * Shared row builder; an app drawable takes priority over a glyph, and with neither one the
     * label starts at the left padding.
     */
    private LinearLayout line(int glyph, Drawable app, int tint, String label, String detail, int labelColor) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(11), dp(16), dp(11));
        row.setMinimumHeight(dp(48));
        if (glyph != 0 || app != null) {
            View mark = app != null ? appIcon(a, app, 28) : ic(a, glyph, tint, 28, 8);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(dp(28), dp(28));
            mp.rightMargin = dp(12);
            row.addView(mark, mp);
        }
        TextView text = t(a, label, 14, labelColor, Look.sans());
        text.setSingleLine(false);
        // Zero width with weight 1 gives the label all remaining space, so the accessory keeps its
        // wrapped width at the end of the row.
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        // The label is stored as the tag so the constructor can restyle the header text.
        row.setTag(text);
        if (detail != null) {
            TextView accessory = t(a, detail, 12, INK3, Look.sans());
            accessory.setGravity(Gravity.END);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-2, -2);
            ap.leftMargin = dp(8);
            row.addView(accessory, ap);
        }
        // Screen readers hear label and detail together, for example "Copy" and "3 items" become
        // "Copy, 3 items".
        row.setContentDescription(label + (detail == null ? "" : ", " + detail));
        return row;
    }

    private void wire(View view, String help, String label, Runnable action) {
        view.setBackground(Plain.pressable(a, 0x00000000, 0, 0, 12));
        view.setFocusable(true);
        // The menu is dismissed before the action runs, so the action starts with the overlay
        // removed and open cleared and can show another menu.
        if (action != null) view.setOnClickListener(v -> {
            dismiss();
            action.run();
        });
        // Returning true consumes the long-press, so a click does not also fire after the tooltip
        // appears.
        view.setOnLongClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            help(v, help, label);
            return true;
        });
    }

    /**
     * Looks up tooltip text by key and falls back to the row label, replaces any visible tip, and
     * positions the new one centred above the anchor.
     */
    private void help(View anchor, String key, String fallback) {
        String tip = HelpTips.tip(a, key);
        if (tip == null) tip = fallback;
        if (this.tip != null) overlay.removeView(this.tip);
        this.tip = tip(a, tip);
        int[] root = new int[2];
        int[] cell = new int[2];
        overlay.getLocationOnScreen(root);
        anchor.getLocationOnScreen(cell);
        // Width is limited to the overlay minus 32 dp; a height spec of 0 means unspecified, so
        // the tip takes its natural height.
        this.tip.measure(View.MeasureSpec.makeMeasureSpec(overlay.getWidth() - dp(32), View.MeasureSpec.AT_MOST),
                0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        // The tip is centred on the anchor and clamped into 16 dp side margins; with 1 px per dp,
        // an overlay 400 wide, a tip 200 wide and an anchor centre at 380, the centred 280 is cut
        // to 400-200-16=184.
        params.leftMargin = Math.max(dp(16), Math.min(overlay.getWidth() - this.tip.getMeasuredWidth()
                - dp(16), cell[0] - root[0] + anchor.getWidth() / 2 - this.tip.getMeasuredWidth() / 2));
        // The tip sits 8 dp above the anchor and is pushed down to at least 8 dp from the top when
        // there is no room.
        params.topMargin = Math.max(dp(8), cell[1] - root[1] - this.tip.getMeasuredHeight() - dp(8));
        overlay.addView(this.tip, params);
        Senses.say(a, tip, false);
        TextView placed = this.tip;
        // After 2.6 s the tip is removed only if it is still the current one and the menu is still
        // open, so a newer tip or a dismissed menu is left untouched.
        placed.postDelayed(() -> {
            if (this.tip == placed && overlay != null) {
                overlay.removeView(placed);
                this.tip = null;
            }
        }, 2600);
    }

    void show(float x, float y) {
        // Any other open HoldMenu is closed first; open holds at most one menu.
        dismissOpen();
        // Destructive items always go last, below a separator.
        if (!reds.isEmpty()) {
            if (!lastSep) sep();
            for (View button : reds) col.addView(button);
        }
        ViewGroup root = a.findViewById(android.R.id.content);
        if (root == null) return;
        overlay = new FrameLayout(a);
        overlay.setBackgroundColor(SCRIM);
        overlay.setClickable(true);
        // Tapping the scrim dismisses the menu, while the empty listener on the scroll view
        // consumes taps on the card so they never reach the overlay.
        overlay.setOnClickListener(v -> dismiss());
        overlay.setElevation(dp(24));
        ScrollView scroll = new ScrollView(a);
        scroll.setBackground(Plain.bg(BG, EDGE, 1, 20, a));
        scroll.setElevation(dp(14));
        scroll.setClipToOutline(true);
        scroll.addView(col);
        scroll.setOnClickListener(v -> {
        });
        // Width is the requested size or the root width minus 32 dp, whichever is smaller.
        int rootW = root.getWidth(), rootH = root.getHeight(), width = Math.min(dp(widthDp),
                rootW - dp(32));
        // An exact width with unspecified height gives the column's full natural height, which is
        // then capped at the root height minus 96 dp; the scroll view handles any overflow.
        col.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0);
        int height = Math.min(col.getMeasuredHeight(), rootH - dp(96)), left, top;
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        // The incoming x and y are screen coordinates, converted here into the root view's
        // coordinates.
        x -= loc[0];
        y -= loc[1];
        // The card is centred on x and kept 16 dp from each side; with 1 px per dp, rootW 360,
        // width 250 and x 300, the centred 175 is cut to 360-250-16=94.
        left = (int) Math.max(dp(16), Math.min(rootW - width - dp(16), x - width / 2f));
        // A touch in the lower half opens the card 24 dp above the finger, and a touch in the
        // upper half opens it 24 dp below.
        top = (int) (y > rootH / 2f ? y - height - dp(24) : y + dp(24));
        // The top is clamped between 48 dp and 24 dp above the bottom, and the 48 dp floor wins
        // when both limits cannot be met.
        top = Math.max(dp(48), Math.min(rootH - height - dp(24), top));
        FrameLayout.LayoutParams osp = new FrameLayout.LayoutParams(width, height);
        osp.leftMargin = left;
        osp.topMargin = top;
        overlay.addView(scroll, osp);
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        open = this;
        // The scale-and-fade entrance runs only when Plain.motion() allows animation.
        if (Plain.motion()) {
            scroll.setAlpha(0);
            scroll.setScaleX(.96f);
            scroll.setScaleY(.96f);
            scroll.animate().alpha(1).scaleX(1).scaleY(1).setDuration(140).start();
        }
        // The accessibility event comes from the header row, the first child of col, so screen
        // readers start at the title.
        col.getChildAt(0).sendAccessibilityEvent(8);
    }

    /**
     * Can be called more than once, and open is cleared only when it still points at this menu.
     */
    void dismiss() {
        if (overlay != null && overlay.getParent() instanceof ViewGroup)
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        overlay = null;
        if (open == this) open = null;
    }

    private static HoldMenu open;

    static boolean dismissOpen() {
        if (open == null) return false;
        open.dismiss();
        return true;
    }

    /**
     * A null text is shown as empty; font padding is removed and line spacing is set to 1.2 times
     * the text size.
     */
    static TextView t(Context a, CharSequence s, float size, int color, Typeface type) {
        TextView t = new TextView(a);
        t.setText(s == null ? "" : s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setTypeface(type);
        t.setIncludeFontPadding(false);
        t.setLineSpacing(0, 1.2f);
        return t;
    }

    /**
     * Small, bold, spaced, all-caps heading marked as a heading for accessibility.
     */
    static TextView k(Context a, String value) {
        TextView text = t(a, value, 10, INK3, Look.sansBold());
        text.setLetterSpacing(.15f);
        text.setAllCaps(true);
        text.setPadding(0, Plain.dp(a, 12), 0, Plain.dp(a, 6));
        Plain.heading(text);
        return text;
    }

    /**
     * A rounded colour tile with the glyph drawn white at 56% of the tile size, so a 28 dp tile
     * gets a 15.68 dp glyph; glyph 0 gives a plain tile.
     */
    static View ic(Context a, int glyph, int color, int size, int radius) {
        FrameLayout wrap = new FrameLayout(a);
        wrap.setBackground(Plain.bg(color, 0, 0, radius, a));
        wrap.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (glyph != 0) {
            float glyphDp = size * .56f;
            int px = Plain.dp(a, glyphDp);
            wrap.addView(Look.icon(a, glyph, WHITE, glyphDp), new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
        }
        return wrap;
    }

    static View appIcon(Context a, Drawable app, int size) {
        ImageView icon = new ImageView(a);
        icon.setImageDrawable(app);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    /**
     * A decorative switch 34 by 18 dp, hidden from accessibility; when on, the knob sits at the
     * end on green, and when off it sits at the start in gray.
     */
    static View toggle(Context a, boolean on) {
        FrameLayout track = new FrameLayout(a);
        track.setBackground(Plain.bg(on ? GREEN : TOG_OFF, 0, 0, 9, a));
        View knob = new View(a);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(on ? WHITE : KNOB_OFF);
        knob.setBackground(shape);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Plain.dp(a, 14), Plain.dp(a, 14),
                (on ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        params.leftMargin = params.rightMargin = Plain.dp(a, 2);
        track.addView(knob, params);
        track.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        track.setLayoutParams(new LinearLayout.LayoutParams(Plain.dp(a, 34), Plain.dp(a, 18)));
        return track;
    }

    /**
     * A settings-style row with a hairline along its top. An icon tile appears when glyph or tint
     * is non-zero. A View value is placed as a trailing widget, and any other non-null value is
     * shown as text and appended to the spoken label. The row is focusable only when it has an
     * action.
     */
    static LinearLayout row(Context a, int glyph, int tint, String label, Object value, boolean danger,
            View.OnClickListener action) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Plain.dp(a, 9), 0, Plain.dp(a, 9));
        row.setMinimumHeight(Plain.dp(a, 48));
        // The press highlight is the bottom layer and the top hairline is drawn over it.
        row.setBackground(new LayerDrawable(new Drawable[]{Plain.pressable(a, 0x00000000, 0, 0, 8),
                topLine(a)}));
        if (glyph != 0 || tint != 0) {
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(Plain.dp(a, 30), Plain.dp(a, 30));
            mp.rightMargin = Plain.dp(a, 10);
            row.addView(ic(a, glyph, tint, 30, 9), mp);
        }
        TextView text = t(a, label, 13, danger ? RED : INK, Look.sans());
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        if (value instanceof View) {
            View trailing = (View) value;
            // The trailing view's own LinearLayout params are reused, so a toggle keeps its 34 by
            // 18 dp size; only the left margin is changed.
            LinearLayout.LayoutParams ap = trailing.getLayoutParams() instanceof LinearLayout.LayoutParams
                    ? (LinearLayout.LayoutParams) trailing.getLayoutParams()
                    : new LinearLayout.LayoutParams(-2, -2);
            ap.leftMargin = Plain.dp(a, 8);
            row.addView(trailing, ap);
        } else if (value != null) {
            TextView meta = t(a, String.valueOf(value), 13, danger ? RED : INK, Look.sans());
            meta.setMaxLines(1);
            // Long values are truncated at the start, so the end of the text stays visible.
            meta.setEllipsize(TextUtils.TruncateAt.START);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
            mp.leftMargin = Plain.dp(a, 8);
            row.addView(meta, mp);
            // The description gets the value too, so "Size" with value 12 is read as "Size, 12".
            label += ", " + value;
        }
        row.setContentDescription(label);
        if (action != null) {
            row.setOnClickListener(action);
            row.setFocusable(true);
        }
        return row;
    }

    /**
     * A band at least one pixel high, pinned by layer height and gravity to the top edge of
     * whatever it is drawn behind.
     */
    private static Drawable topLine(Context a) {
        ShapeDrawable line = new ShapeDrawable(new RectShape());
        line.getPaint().setColor(SEP);
        InsetDrawable inset = new InsetDrawable(line, 0);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{inset});
        layers.setLayerHeight(0, Math.max(1, Plain.dp(a, 1)));
        layers.setLayerGravity(0, Gravity.TOP);
        return layers;
    }

    static TextView stamp(Context a, String value, int fill, int color, float size) {
        TextView text = t(a, value, size, color, Look.sansBold());
        text.setLetterSpacing(.15f);
        text.setPadding(Plain.dp(a, 8), Plain.dp(a, 3), Plain.dp(a, 8), Plain.dp(a, 3));
        text.setBackground(Plain.bg(fill, 0, 0, 6, a));
        return text;
    }

    /**
     * The selected state swaps both the fill and the edge colour, and the corners use the given
     * radius.
     */
    static GradientDrawable choice(Context a, boolean selected, float radius) {
        return Plain.bg(selected ? ON : CARD, selected ? BLUE : CARD_EDGE, 1, radius, a);
    }

    static TextView tip(Context a, String value) {
        TextView text = t(a, value, 12.5f, TIP_INK, Look.sansMedium());
        text.setPadding(Plain.dp(a, 12), Plain.dp(a, 9), Plain.dp(a, 12), Plain.dp(a, 9));
        text.setBackground(Plain.bg(TIP_BG, 0, 0, 12, a));
        text.setElevation(Plain.dp(a, 16));
        // The polite live region lets accessibility services announce the tip when it appears.
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return text;
    }

    /**
     * A bottom sheet whose body starts with a drag-handle bar; add appends full-width children,
     * show slides the body up inside a scrim, and onClose runs on every dismiss, including a scrim
     * tap or a dismissOpen call.
     */
    static final class Sheet {
        final Activity a;
        final LinearLayout body;
        Runnable onClose;
        private FrameLayout overlay;
        /**
         * Kept separately from HoldMenu.open, so showing a sheet does not close an open menu, and
         * a menu does not close a sheet.
         */
        private static Sheet open;

        Sheet(Activity activity) {
            a = activity;
            body = new LinearLayout(a);
            body.setOrientation(LinearLayout.VERTICAL);
            int h = Plain.dp(a, 18);
            body.setPadding(h, Plain.dp(a, 16), h, Plain.dp(a, 24));
            View handle = new View(a);
            handle.setBackground(Plain.bg(HANDLE, 0, 0, 2, a));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Plain.dp(a, 44), Plain.dp(a, 4));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = Plain.dp(a, 12);
            body.addView(handle, lp);
        }

        Sheet add(View child) {
            body.addView(child, new LinearLayout.LayoutParams(-1, -2));
            return this;
        }

        /**
         * The body is at most maxFraction of the root height, and extraBottom is added to the
         * bottom padding.
         */
        void show(float maxFraction, int extraBottom) {
            dismissOpen();
            ViewGroup root = a.findViewById(android.R.id.content);
            if (root == null) return;
            overlay = new FrameLayout(a);
            overlay.setClickable(true);
            overlay.setBackgroundColor(0x33000000);
            overlay.setOnClickListener(v -> dismiss());
            overlay.setElevation(Plain.dp(a, 24));
            ScrollView scroll = new ScrollView(a);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(SHEET);
            float r = Plain.dp(a, 28);
            bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
            bg.setStroke(Math.max(1, Plain.dp(a, 1)), EDGE);
            scroll.setBackground(bg);
            scroll.setClipToOutline(true);
            // The bottom padding is set again from 24 dp on each show, so repeated shows do not
            // add extraBottom twice.
            body.setPadding(body.getPaddingLeft(), body.getPaddingTop(), body.getPaddingRight(),
                    Plain.dp(a, 24) + extraBottom);
            // The body is detached from the scroll view of any earlier show, so the same Sheet can
            // be shown again.
            if (body.getParent() instanceof ViewGroup) ((ViewGroup) body.getParent()).removeView(body);
            scroll.addView(body);
            scroll.setOnClickListener(v -> {
            });
            // Before the first layout the root reports a size of 0, so the display size is used
            // instead.
            int rootH = root.getHeight() > 0 ? root.getHeight() : a.getResources()
                    .getDisplayMetrics().heightPixels;
            int rootW = root.getWidth() > 0 ? root.getWidth() : a.getResources()
                    .getDisplayMetrics().widthPixels;
            body.measure(View.MeasureSpec.makeMeasureSpec(rootW, View.MeasureSpec.EXACTLY), 0);
            // The natural height is capped by the fraction; for example, rootH 2000 with 0.6
            // allows at most 1200 px.
            int height = Math.min(body.getMeasuredHeight(), (int) (rootH * maxFraction));
            // The sheet is pinned to the bottom of the scrim at the computed height.
            overlay.addView(scroll, new FrameLayout.LayoutParams(-1, height, Gravity.BOTTOM));
            root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
            open = this;
            if (Plain.motion()) {
                // The sheet starts one full height below its place and slides up.
                scroll.setTranslationY(height);
                scroll.animate().translationY(0).setDuration(220)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
        }

        void dismiss() {
            if (overlay != null && overlay.getParent() instanceof ViewGroup)
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
            if (open == this) open = null;
            // onClose runs on every call, even when the sheet was not showing.
            if (onClose != null) onClose.run();
        }

        boolean showing() {
            return overlay != null;
        }

        static boolean dismissOpen() {
            if (open == null) return false;
            open.dismiss();
            return true;
        }
    }
}
