/*
 * Builds the shared dark-theme views for the BETA 1 screens: a palette of ARGB colours, a root
 * column whose padding grows with the system bars, buttons, labels, single-line fields, layout
 * params, a spacer, a letter avatar and a drawn ring mark. Each factory takes a Context and
 * returns a new view. Text goes through text and sizes go through dp, so font choice and density
 * conversion each live in one place. The screen language comes from DoorsRules.lang, which is
 * given the device language, a test-build flag and the language saved in Prefs.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Shared BETA 1 surface primitives. */
final class Beta1Ui {
    /**
     * Packed ARGB ints with a full 0xFF alpha byte, so they can go straight to setColor,
     * setBackgroundColor and setTextColor.
     */
    static final int WHITE = 0xFFFFFFFF;
    static final int BG = 0xFF0B0E14;
    static final int INK = 0xFFE8ECF2;
    static final int SUB = 0xFFB4BCC8;
    static final int FAINT = 0xFF5E6878;      // hint text
    static final int LINE = 0xFF2A3240;       // hairlines and outlines
    static final int EDGE = 0xFF1F2733;
    static final int CARD = 0xFF121722;
    static final int GRAY = 0xFF8A93A3;       // labels
    static final int SOFT = 0xFFC9D1DC;       // text of an inactive button
    static final int CYAN = 0xFF8FE3FF;
    static final int ON_CYAN = 0xFF06131A;    // ink on the cyan
    static final int GREEN = 0xFF8FE3B5;
    static final int CHAIR = 0xFF16231F;
    static final int CHAIR_EDGE = 0xFF2E6B5A;
    static final int AVATAR = 0xFF1C2535;

    /**
     * A holder of static helpers only; the private constructor keeps it from being instantiated.
     */
    private Beta1Ui() {}

    /**
     * Hands three candidates to DoorsRules.lang, which picks among them: the device's default
     * language, whether SettingsActivity reports a test build, and the language chosen in Prefs.
     */
    static String lang(Activity a) {
        return DoorsRules.lang(Locale.getDefault().getLanguage(),
                SettingsActivity.testBuild(a), Prefs.chosen(a).lang);
    }

    /**
     * Resolves the language on every call, so a newly saved language shows up in the next string
     * looked up.
     */
    static String t(Activity a, String english) {
        return Words.t(lang(a), english);
    }

    static int dp(Context c, float value) {
        return Plain.dp(c, value);
    }

    /**
     * Only the face varies here: medium picks the medium sans, otherwise the regular sans.
     */
    static TextView text(Context c, CharSequence value, float sp, int color, boolean medium) {
        return HoldMenu.t(c, value, sp, color,
                medium ? Look.sansMedium() : Look.sans());
    }

    static LinearLayout page(Activity a, int topDp, int sideDp, int bottomDp) {
        // The status and navigation bars get BG so they blend into the root's background.
        a.getWindow().setStatusBarColor(BG);
        a.getWindow().setNavigationBarColor(BG);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG);
        // The base paddings are computed once and captured by the listener, so each insets pass
        // adds to the originals instead of stacking on padding set by an earlier pass.
        int top = dp(a, topDp), side = dp(a, sideDp), bottom = dp(a, bottomDp);
        root.setPadding(side, top, side, bottom);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int systemTop, systemBottom;
            // On API 30 and up the ime type is ORed in, so the bottom padding also grows by the
            // keyboard's height while it is shown; older versions read the system-window insets
            // instead.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets i = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime());
                systemTop = i.top;
                systemBottom = i.bottom;
            } else {
                systemTop = insets.getSystemWindowInsetTop();
                systemBottom = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(side, top + systemTop, side, bottom + systemBottom);
            // The insets are returned as they came, so child views still receive them.
            return insets;
        });
        return root;
    }

    /** One high-contrast active choice; an inactive one is outlined. */
    static TextView button(Context c, String value, boolean active, float minHeightDp,
                           View.OnClickListener click) {
        // Active: 17sp medium ON_CYAN text on a cyan fill with radius 14. Inactive: 15sp SOFT text
        // on a transparent fill with a 1dp LINE outline and radius 12.
        TextView button = text(c, value, active ? 17f : 15f,
                active ? ON_CYAN : SOFT, active);
        button.setGravity(Gravity.CENTER);
        // The height never drops below 44dp: minHeightDp 36 gives 44dp, and 56 gives 56dp.
        button.setMinHeight(dp(c, Math.max(44f, minHeightDp)));
        button.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        button.setBackground(active
                ? Plain.bg(CYAN, Color.TRANSPARENT, 0, 14f, c)
                : Plain.bg(Color.TRANSPARENT, LINE, 1f, 12f, c));
        button.setClickable(true);
        button.setFocusable(true);
        button.setContentDescription(value);
        button.setOnClickListener(click);
        // Screen readers are told the class is Button, so this TextView is announced as a button.
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        return button;
    }

    static TextView label(Context c, String value) {
        TextView label = text(c, value, 13f, GRAY, false);
        // A 6dp bottom gap separates the label from the control under it.
        label.setPadding(0, 0, 0, dp(c, 6));
        return label;
    }

    static EditText field(Context c, String hint, int input, float sp, float spacing) {
        EditText field = new EditText(c);
        field.setHint(hint);
        field.setHintTextColor(FAINT);
        field.setTextColor(WHITE);
        field.setTextSize(sp);
        field.setTypeface(Look.sans());
        field.setSingleLine(true);
        // Passing 0 for input means plain text.
        field.setInputType(input == 0 ? InputType.TYPE_CLASS_TEXT : input);
        // Letter spacing is applied only when positive; 0 or less keeps the default.
        if (spacing > 0) field.setLetterSpacing(spacing);
        field.setBackground(Plain.bg(CARD, LINE, 1f, 12f, c));
        field.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        field.setMinHeight(dp(c, 48));
        return field;
    }

    static LinearLayout.LayoutParams wide(Context c, float topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(c, topDp);
        return p;
    }

    static View grow(Context c) {
        View view = new View(c);
        // Width 1, height 0 and weight 1: in a vertical LinearLayout it takes the leftover height
        // and pushes later children to the bottom.
        view.setLayoutParams(new LinearLayout.LayoutParams(
                1, 0, 1f));
        return view;
    }

    static TextView initial(Context c, String name, float diameterDp,
                            float sp, int fill, int border, boolean dashed) {
        // The first char of the trimmed name is upper-cased with Locale.US, so "  x-ray" gives
        // "X"; a null or blank name gives "?".
        String letter = name == null || name.trim().isEmpty()
                ? "?" : name.trim().substring(0, 1).toUpperCase(Locale.US);
        TextView view = text(c, letter, sp, CYAN, true);
        view.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(fill);
        // A TRANSPARENT border means no stroke at all. A dashed stroke is 1.5dp wide with 6dp
        // dashes and 4dp gaps. Either stroke width is clamped to at least 1px.
        if (border != Color.TRANSPARENT) {
            if (dashed) shape.setStroke(Math.max(1, dp(c, 1.5f)), border,
                    dp(c, 6), dp(c, 4));
            else shape.setStroke(Math.max(1, dp(c, 1)), border);
        }
        view.setBackground(shape);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                dp(c, diameterDp), dp(c, diameterDp)));
        // Hidden from accessibility, since the letter repeats a name shown elsewhere.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /** The O mark: a dashed ring, a short white arc and a dot at the top. */
    static final class OMark extends View {
        /**
         * The paints and the RectF are made once and reused on every onDraw, so drawing allocates
         * no new Paint or RectF.
         */
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        OMark(Context context) {
            super(context);
            ring.setStyle(Paint.Style.STROKE);
            ring.setColor(Beta1Ui.CYAN);
            // 230 of 255, so the ring is slightly translucent.
            ring.setAlpha(230);
            ring.setStrokeCap(Paint.Cap.ROUND);
            arc.setStyle(Paint.Style.STROKE);
            arc.setColor(Beta1Ui.WHITE);
            arc.setStrokeCap(Paint.Cap.ROUND);
            dot.setColor(Beta1Ui.WHITE);
            setContentDescription("The Triolume O");
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing uses a 112-unit design square scaled to the view's shorter side, so the mark
            // stays round and centred. A 224×300 view gives unit 2 and radius 92px.
            float unit = Math.min(getWidth(), getHeight()) / 112f;
            float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = 46f * unit;
            ring.setStrokeWidth(2.5f * unit);
            // Dashes of 282 on and 7 off total 289 units, about the ring's circumference of 2π·46
            // ≈ 289, so the ring shows a single gap. The 141-unit phase sets where that gap falls.
            ring.setPathEffect(new DashPathEffect(
                    new float[]{282f * unit, 7f * unit}, 141f * unit));
            canvas.drawCircle(cx, cy, radius, ring);
            arc.setStrokeWidth(4f * unit);
            box.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // The arc starts at -135° and sweeps 45° clockwise, ending at -90°, the top of the
            // ring where the dot sits.
            canvas.drawArc(box, -135f, 45f, false, arc);
            canvas.drawCircle(cx, cy - radius, 3.5f * unit, dot);
        }
    }
}
