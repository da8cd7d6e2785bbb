/*
 * Builds the scrolling Worlds page from the bundled index in assets and a JSON list of world ids
 * the user has left, which is kept in preferences. `fill` re-reads both, filters with
 * `WorldsRules.shown` and rebuilds the column as a heading, one card per remaining world, then the
 * key card. The page records the raw position of each touch-down without consuming it, so a card's
 * long press can pass that point to `Host.worldHeld`. The host supplies the insets and receives
 * every tap and hold. A change to the left list shows only after `fill` runs again.
 */
package io.torrafen.arc.alpha2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The Worlds page: a scrolling column with one card per shown world, then a
    card to enter a key. Tap a card to open its world; hold it for more. */
final class WorldsPage extends FrameLayout {
    /**
     * Callbacks and insets supplied by the owner; the insets are read only inside `fill`, so new
     * inset values take effect on the next `fill`.
     */
    interface Host {
        int topInset();
        int bottomInset();
        /** Tap on a world card. */
        void openWorld(WorldsRules.World world, View anchor);
        /** Hold on a world card, with the raw position of the touch. */
        void worldHeld(WorldsRules.World world, View anchor, float x, float y);
        /** Tap on the key card. */
        void enterKey();
    }

    /**
     * Preference key whose value is a JSON array of the ids of worlds the user has left; `setLeft`
     * writes it and `left` reads it.
     */
    static final String PREF_LEFT = "o26_worlds_left";

    /** The bundled worlds index; empty on any failure. */
    static List<WorldsRules.World> load(Context ctx) {
        // Try-with-resources closes the asset stream, and any exception (missing asset, bad JSON,
        // unexpected shape) yields an empty list, leaving the page with only the key card.
        try (InputStream in = ctx.getAssets().open("worlds/index.json")) {
            return WorldsRules.all(Arc.map(Json.parse(WeatherFeed.read(in))));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * When the key is unset, the default "[]" parses to an empty list. A `RuntimeException` while
     * parsing also gives an empty list, so no world is hidden.
     */
    static List<String> left(Context ctx) {
        try {
            return DrawerRules.strings(Json.parse(Prefs.of(ctx).getString(PREF_LEFT, "[]")));
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    /**
     * The ids are copied into a `List<Object>` for `Json.write`, and `apply` saves asynchronously;
     * the cards on screen stay as they are until `fill` runs.
     */
    static void setLeft(Context ctx, List<String> ids) {
        Prefs.of(ctx).edit().putString(PREF_LEFT, Json.write(new ArrayList<Object>(ids)))
                .apply();
    }

    private final Host host;
    /** The radial sky behind the page; its radius follows the view size. */
    private final android.graphics.drawable.GradientDrawable sky;
    /** The scrollable column holding the cards. */
    private final LinearLayout col;
    /**
     * Raw screen coordinates of the last `ACTION_DOWN` that reached this page, recorded in
     * `onInterceptTouchEvent` and handed to `worldHeld` on a long press.
     */
    private float downX;
    private float downY;

    WorldsPage(Context ctx, Host host) {
        super(ctx);
        this.host = host;
        this.sky = new android.graphics.drawable.GradientDrawable();
        sky.setGradientType(android.graphics.drawable.GradientDrawable.RADIAL_GRADIENT);
        sky.setColors(new int[] {0xff1a1030, 0xff07060c});
        // Gradient centre sits at the horizontal middle, a fifth of the way down.
        sky.setGradientCenter(0.5f, 0.2f);
        setBackground(sky);
        android.widget.ScrollView scroll = new android.widget.ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        // The column is full width with wrap-content height inside the scroll view, so it can grow
        // taller than the page and scroll.
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));
        addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        setContentDescription("Worlds. Each card is a world you can enter.");
        // The first build runs here, so `host` must be non-null and able to report its insets at
        // construction.
        fill();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Radius is 70% of the longer side; for example 1080×2400 gives 1680. The max with 1 keeps
        // the radius positive when the view has zero size.
        sky.setGradientRadius(Math.max(1f, Math.max(w, h) * 0.7f));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Only the down event is noted, and returning false never claims the gesture, so the cards
        // still receive their clicks and long clicks.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getRawX();
            downY = e.getRawY();
        }
        return false;
    }

    void fill() {
        Context ctx = getContext();
        // Clearing first keeps repeated `fill` calls from stacking duplicate cards.
        col.removeAllViews();
        int pad = Plain.dp(ctx, 14);
        // Top padding adds 72dp below the host's top inset and bottom padding adds 16dp above its
        // bottom inset. Because clipping to padding is off, cards scroll through these areas.
        col.setPadding(pad, host.topInset() + Plain.dp(ctx, 72),
                pad, host.bottomInset() + Plain.dp(ctx, 16));
        TextView head = HoldMenu.t(ctx, "WORLDS \u00b7 reached by wormhole"
                + " \u00b7 never drawn on the sky", 11, HoldMenu.INK2, Look.sans());
        head.setLetterSpacing(0.14f);
        Plain.heading(head);
        col.addView(head);
        List<String> left = left(ctx);
        // Cards follow the index order; both the index and the left list are read again on every
        // `fill`.
        for (WorldsRules.World world : WorldsRules.shown(load(ctx), left)) {
            col.addView(card(world), gap());
        }
        // The key card is always added last, even when the index failed to load.
        col.addView(keyCard(), gap());
    }

    /**
     * Each child gets its own params: full width, wrap-content height and a 12dp top margin.
     */
    private LinearLayout.LayoutParams gap() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Plain.dp(getContext(), 12);
        return lp;
    }

    private View card(WorldsRules.World world) {
        Context ctx = getContext();
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Plain.dp(ctx, 16), Plain.dp(ctx, 14),
                Plain.dp(ctx, 16), Plain.dp(ctx, 14));
        // `world.card` is the fallback from `WorldsRules.of` when the index gives no valid card
        // colour.
        row.setBackground(Plain.bg(world.card, 0x1fffffff, 1, 20, ctx));
        Ring ring = new Ring(ctx, world.color, false);
        LinearLayout.LayoutParams ringLp = new LinearLayout.LayoutParams(
                Plain.dp(ctx, 54), Plain.dp(ctx, 54));
        ringLp.rightMargin = Plain.dp(ctx, 14);
        row.addView(ring, ringLp);
        LinearLayout text = new LinearLayout(ctx);
        text.setOrientation(LinearLayout.VERTICAL);
        text.addView(HoldMenu.t(ctx, world.title, 15, HoldMenu.INK, Look.sansMedium()));
        TextView line = HoldMenu.t(ctx, world.line, 11, HoldMenu.INK4, Look.sans());
        line.setPadding(0, Plain.dp(ctx, 3), 0, 0);
        text.addView(line);
        // A missing or unknown stamp gets `REALITY_COLORS`, while `stampWord` shows empty text for
        // a missing stamp.
        int[] stamp = WorldsRules.stampColors(world.stamp);
        TextView badge = HoldMenu.stamp(ctx, world.stampWord(), stamp[0], stamp[1],
                10);
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeLp.topMargin = Plain.dp(ctx, 6);
        text.addView(badge, badgeLp);
        // Zero width with weight 1 lets the text take all the space beside the fixed 54dp ring.
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // The row carries the whole spoken description, because the ring is excluded from
        // accessibility.
        row.setContentDescription(world.title + ". " + world.stampWord() + ". "
                + world.line + ". Tap to enter. Hold for more.");
        row.setFocusable(true);
        // The ring, not the row, is passed to the host as the anchor.
        row.setOnClickListener(v -> host.openWorld(world, ring));
        // Returning true consumes the long press, so the click listener does not also fire for the
        // same hold.
        row.setOnLongClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // `downX` and `downY` come from the down event the page intercepted when this press
            // began.
            host.worldHeld(world, ring, downX, downY);
            return true;
        });
        return row;
    }

    private View keyCard() {
        Context ctx = getContext();
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Plain.dp(ctx, 16), Plain.dp(ctx, 14),
                Plain.dp(ctx, 16), Plain.dp(ctx, 14));
        // Uses the dashed drawable instead of the world-card background, since there is no world
        // colour here.
        row.setBackground(new Dashed(ctx));
        Ring ring = new Ring(ctx, 0xff555555, false);
        LinearLayout.LayoutParams ringLp = new LinearLayout.LayoutParams(
                Plain.dp(ctx, 54), Plain.dp(ctx, 54));
        ringLp.rightMargin = Plain.dp(ctx, 14);
        row.addView(ring, ringLp);
        LinearLayout text = new LinearLayout(ctx);
        text.setOrientation(LinearLayout.VERTICAL);
        text.addView(HoldMenu.t(ctx, "Enter a key", 15, HoldMenu.INK2,
                Look.sansMedium()));
        TextView line = HoldMenu.t(ctx, "A creator's or an employer's door opens"
                + " a world here", 11, HoldMenu.INK4, Look.sans());
        line.setPadding(0, Plain.dp(ctx, 3), 0, 0);
        text.addView(line);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.setContentDescription("Enter a key. A creator's or an employer's door"
                + " opens a world here.");
        row.setFocusable(true);
        row.setOnClickListener(v -> host.enterKey());
        return row;
    }

    /** The bundled worlds minus those the user has left. */
    static List<WorldsRules.World> shown(Context ctx) {
        return WorldsRules.shown(load(ctx), left(ctx));
    }

    /** An outline ring in the world's colour, with a fainter inner ring. */
    static final class Ring extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int color;

        Ring(Context ctx, int color, boolean dashed) {
            super(ctx);
            this.color = color;
            p.setStyle(Paint.Style.STROKE);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas c) {
            // Density converts the dp sizes below to pixels.
            float d = getResources().getDisplayMetrics().density;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The radius is pulled in by half the 3dp outer stroke so the stroke stays inside the
            // view; for example, a 54dp view at density 2 gives cx 54 and r 51.
            float r = Math.min(cx, cy) - 1.5f * d;
            p.setColor(color);
            p.setStrokeWidth(3f * d);
            c.drawCircle(cx, cy, r, p);
            p.setStrokeWidth(2f * d);
            // `setColor` at the start of each draw restores full alpha, so halving it here affects
            // only the inner ring, drawn 8dp further in and at least 1px.
            p.setAlpha(128);
            c.drawCircle(cx, cy, Math.max(1f, r - 8f * d), p);
        }
    }

    /** A rounded translucent fill with a dashed edge, behind the key card. */
    static final class Dashed extends android.graphics.drawable.Drawable {
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * `r` is the 20dp corner radius in pixels; `d` is the display density, also used as the
         * edge width and inset.
         */
        final float r;
        final float d;

        Dashed(Context c) {
            this.d = c.getResources().getDisplayMetrics().density;
            this.r = 20 * d;
            fill.setColor(0x0affffff);
            edge.setColor(0x1fffffff);
            edge.setStyle(Paint.Style.STROKE);
            // The edge is at least one pixel wide, even on displays with density below 1.
            edge.setStrokeWidth(Math.max(1f, d));
            // Dashes are 4dp drawn, then 3dp gap, starting at phase 0.
            edge.setPathEffect(new android.graphics.DashPathEffect(
                    new float[] {4f * d, 3f * d}, 0));
        }

        @Override
        public void draw(Canvas c) {
            android.graphics.RectF box = new android.graphics.RectF(getBounds());
            c.drawRoundRect(box, r, r, fill);
            // Insetting by half a dp keeps the stroke, centred on the path, inside the bounds when
            // its width is one dp.
            box.inset(d / 2f, d / 2f);
            c.drawRoundRect(box, r, r, edge);
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(android.graphics.ColorFilter cf) {}

        @Override
        public int getOpacity() {
            // Reported as translucent because both paints use partly transparent colours.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
