/*
 * Opens one world full-screen, either by id from the extras or, failing that, by matching the
 * intent's data URI against the loaded catalog, and removes it from the stored "left" list. After
 * building the scene and name card, it posts a step that schedules the door sheet and grows a
 * circular reveal out of the tapped circle. Pinch-in or back runs the same reveal in reverse and
 * finishes with no window transition. The tapped centre and radius (cx, cy, r0) are set in
 * onCreate and read by both opened() and home(), and leaving makes the exit run at most once.
 */
package io.torrafen.arc.alpha2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Random;

/**
 * A world's own screen: a scene drawn in code (gradient sky tinted with the world's color)
 * that circular-reveals from the tapped circle, shows the world's door when it has one,
 * and goes home by pinch or back, tracing the reveal out again.
 */
public class WorldActivity extends Activity implements Look.World {

    static final String EXTRA_ID = "io.torrafen.arc.alpha2.WORLD", EXTRA_X = "io.torrafen.arc.alpha2.WORLD_X",
            EXTRA_Y = "io.torrafen.arc.alpha2.WORLD_Y", EXTRA_R = "io.torrafen.arc.alpha2.WORLD_R";

    /**
     * The centre is taken in screen coordinates and the radius is half the circle's width; with a
     * null circle no X/Y/R extras are sent, so cx stays -1 and the world appears without a reveal.
     */
    static void open(Activity from, String worldId, View tappedCircle) {
        Intent i = new Intent(from, WorldActivity.class).putExtra(EXTRA_ID, worldId);
        if (tappedCircle != null) {
            int[] loc = new int[2]; tappedCircle.getLocationOnScreen(loc);
            i.putExtra(EXTRA_X, loc[0] + tappedCircle.getWidth() / 2f)
                    .putExtra(EXTRA_Y, loc[1] + tappedCircle.getHeight() / 2f)
                    .putExtra(EXTRA_R, tappedCircle.getWidth() / 2f);
        }
        from.startActivity(i);
        from.overridePendingTransition(0, 0); // the reveal animation IS the transition
    }

    private WorldsRules.World world;
    private FrameLayout root;
    /**
     * cx and cy are screen coordinates, and -1 means there is no tapped origin; r0 is the radius
     * the reveal starts from and the exit shrinks back to.
     */
    private float cx = -1, cy = -1, r0 = 0;
    /**
     * Set once by home(), so repeated onScale calls and a back press during the exit animation do
     * nothing.
     */
    private boolean leaving;
    private ScaleGestureDetector pinch;
    /**
     * A running product of scale factors, reset to 1 at each gesture start.
     */
    private float pinchScale = 1f;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Window w = getWindow();
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // lay out under the status and navigation bars
        w.setStatusBarColor(0);
        w.setNavigationBarColor(0);
        Intent in = getIntent();
        String id = in.getStringExtra(EXTRA_ID);
        List<WorldsRules.World> catalog = WorldsPage.load(this);
        Uri d = in.getData();
        if (id == null && d != null) id = WorldsRules.keyWorld(d.toString(), catalog);
        world = id == null ? null : WorldsRules.byId(catalog, id);
        // The early return skips build(), so every later method can rely on world being non-null.
        if (world == null) { Plain.note(this, "That key doesn't open here."); finish(); return; }
        // stepping into a world takes it off the "left" list
        List<String> lf = WorldsPage.left(this);
        // The list is only written back when remove found the id in it.
        if (lf.remove(world.id)) WorldsPage.setLeft(this, lf);
        cx = in.getFloatExtra(EXTRA_X, -1); cy = in.getFloatExtra(EXTRA_Y, -1);
        // Without an R extra the reveal starts from a 27dp radius.
        r0 = in.getFloatExtra(EXTRA_R, Plain.dp(this, 27));
        build();
        pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector d) { pinchScale = 1f; return true; }
            @Override public boolean onScale(ScaleGestureDetector d) {
                pinchScale *= d.getScaleFactor();
                // The factors multiply since onScaleBegin: 0.9, 0.9 and 0.85 give 0.81 and then
                // 0.6885, which is below 0.72, so the exit starts.
                if (pinchScale < 0.72f && !leaving) home(); // the wormhole home
                return true;
            }
        });
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before the views do, so a pinch is tracked even when a
        // child would take the touch.
        if (pinch != null) pinch.onTouchEvent(ev);
        if (ev.getPointerCount() > 1) return true; // pinch isn't close / long-press
        return super.dispatchTouchEvent(ev);
    }

    @Override public void onBackPressed() {
        // A back press first closes an open sheet; only the next one goes home.
        if (HoldMenu.Sheet.dismissOpen()) return;
        home(); // the wormhole, traced out
    }

    private void build() {
        root = new FrameLayout(this);
        // Added first, so the scene fills the root and sits under the card.
        root.addView(new Scene(this, world), new FrameLayout.LayoutParams(-1, -1));
        // the name card rides the TOP, below the status bar
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER);
        TextView name = HoldMenu.t(this, world.title + " \u00b7 ", 14, 0xFFE9D8FF, Look.sans());
        name.setShadowLayer(4, 0, 1, 0x99000000);
        card.addView(name);
        int[] sc = WorldsRules.stampColors(world.stamp);
        TextView stamp = HoldMenu.stamp(this, world.stampWord(), sc[0], sc[1], 9);
        stamp.setPadding(Plain.dp(this,6), Plain.dp(this,1), Plain.dp(this,6), Plain.dp(this,1));
        card.addView(stamp);
        card.setContentDescription(world.title + ", " + world.stampWord() + ". Pinch or go back to come home.");
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        root.addView(card, clp);
        // The window is laid out under the status bar, so the card's top margin is the inset plus
        // 22dp, recomputed on each inset dispatch.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            clp.topMargin = insets.getSystemWindowInsetTop() + Plain.dp(this, 22);
            card.setLayoutParams(clp);
            return insets;
        });
        setContentView(root);
        // Posted so the root is attached and measured before opened() reads its location and size.
        root.post(this::opened);
    }

    private void opened() {
        if (world.hasDoor())
            root.postDelayed(this::doorSheet, Plain.motion() ? 420 : 0); // the world opens first, then the door
        if (!Plain.motion() || cx < 0) return; // no motion or no tapped origin: no reveal
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        // The reveal takes root-local coordinates. For a 1080x2340 root at the screen origin
        // tapped at (270, 600), far is hypot(810, 1740), about 1919.
        float x = cx - loc[0], y = cy - loc[1];
        // farthest corner, so the reveal covers and never undershoots an edge
        float far = (float) Math.hypot(Math.max(x, root.getWidth() - x), Math.max(y, root.getHeight() - y));
        try {
            Animator a = ViewAnimationUtils.createCircularReveal(root, (int) x, (int) y, r0, far);
            a.setDuration(420);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.start();
        } catch (RuntimeException e) { /* the scene is simply there */ }
    }

    private void home() {
        if (leaving) return;
        leaving = true;
        // When no animation can run (motion off, no origin, root missing or detached), the
        // activity finishes at once.
        if (!Plain.motion() || cx < 0 || root == null || !root.isAttachedToWindow()) {
            finish(); overridePendingTransition(0, 0); return;
        }
        int[] loc = new int[2]; root.getLocationOnScreen(loc);
        float x = cx - loc[0], y = cy - loc[1];
        float far = (float) Math.hypot(Math.max(x, root.getWidth() - x), Math.max(y, root.getHeight() - y));
        try {
            // The radii are swapped from opened(), so the scene collapses from the far corner back
            // onto the tapped circle.
            Animator a = ViewAnimationUtils.createCircularReveal(root, (int) x, (int) y, far, r0);
            a.setDuration(320);
            a.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator an) {
                    // Hiding the root before finish keeps the collapsed scene from showing again
                    // once the animator ends.
                    root.setVisibility(View.INVISIBLE); finish();
                    overridePendingTransition(0, 0);
                }
            });
            a.start();
        } catch (RuntimeException e) { finish(); overridePendingTransition(0, 0); }
    }

    private void doorSheet() {
        // The delayed post can land after home() has started, so no sheet is shown on a finishing
        // activity.
        if (isFinishing()) return;
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(this);
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(HoldMenu.stamp(this, "REALITY", WorldsRules.REALITY_COLORS[0], WorldsRules.REALITY_COLORS[1], 10));
        TextView cap = HoldMenu.t(this, "a real door standing inside a world", 12, HoldMenu.INK2, Look.sans());
        cap.setPadding(Plain.dp(this,6), 0, 0, 0);
        head.addView(cap);
        sheet.add(head);
        TextView title = HoldMenu.t(this, world.doorTitle, 19, HoldMenu.INK, Look.sansMedium());
        title.setPadding(0, Plain.dp(this,6), 0, Plain.dp(this,2));
        sheet.add(title);
        if (world.doorLine != null) sheet.add(HoldMenu.t(this, world.doorLine, 12, HoldMenu.INK2, Look.sans()));
        // one button per action; the first one is colored as the main one
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, Plain.dp(this,14), 0, Plain.dp(this,10));
        // Every button gets equal weight. Index 0 is green and the rest are dark, with an 8dp gap
        // before each button after the first. An empty list leaves an empty row.
        for (int i = 0; i < world.actions.size(); i++) {
            final String a = world.actions.get(i);
            TextView b = HoldMenu.t(this, a, 13, HoldMenu.WHITE, Look.sansMedium());
            b.setGravity(Gravity.CENTER);
            b.setPadding(Plain.dp(this,6), Plain.dp(this,12), Plain.dp(this,6), Plain.dp(this,12));
            b.setBackground(Plain.pressable(this, i == 0 ? 0xFF2B7A57 : 0xFF223044, 0, 0, 12));
            b.setFocusable(true);
            // A tap only shows a note; no action is performed.
            b.setOnClickListener(v -> Plain.note(this, a + " opens here when this world's door is on the ship."));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) p.leftMargin = Plain.dp(this, 8);
            row.addView(b, p);
        }
        sheet.add(row);
        sheet.add(HoldMenu.t(this, "Pinch = wormhole home. Nothing from here is ever drawn onto the sky page.",
                12, HoldMenu.INK2, Look.sans()));
        sheet.show(0.42f, 0);
    }

    @Override public boolean bars() { return false; }
    @Override public int lookWorld() { return Look.NIGHT; }

    // ── the scene: a grounded world drawn in code ────────────────────────────
    static final class Scene extends View {
        /**
         * One Paint is reused for every shape, so each block below sets its own style, colour,
         * alpha and text settings.
         */
        private final WorldsRules.World w; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] stars;
        Scene(Context c, WorldsRules.World world) { super(c); w = world;
            // Seeding with the id's hash gives each world the same star layout every time it is
            // drawn or recreated.
            Random r = new Random(w.id.hashCode());
            // There are 20 stars stored as triples: an x fraction of the width, a y fraction
            // within the top 40% of the height, and a radius of 0.8 to 1.6 dp.
            stars = new float[20 * 3];
            for (int i = 0; i < stars.length; i += 3) { stars[i] = r.nextFloat(); stars[i + 1] = r.nextFloat() * 0.4f; stars[i + 2] = 0.8f + r.nextFloat() * 0.8f; }
            setContentDescription(world.title + ": " + (world.inside == null ? "" : world.inside));
        }
        @Override protected void onDraw(Canvas c) {
            float W = getWidth(), H = getHeight(), density = getResources().getDisplayMetrics().density;
            // The middle stop is the dark top colour mixed toward the world's colour at 0.28,
            // which tints only the band around 60% down.
            int top = 0xFF0D0618, mid = Plain.mix(0xFF0D0618, w.color, 0.28f), horizon = 0xFF120A1C;
            p.setStyle(Paint.Style.FILL);
            p.setShader(new LinearGradient(0, 0, 0, H, new int[]{top, mid, horizon}, new float[]{0, 0.6f, 1f}, Shader.TileMode.CLAMP));
            // The shader is cleared after the fill so the later solid-colour shapes aren't drawn
            // with the gradient.
            c.drawRect(0, 0, W, H, p); p.setShader(null);
            p.setColor(0xCCFFFFFF);
            // Positions are fractions of the current size, so the sky rescales with the view.
            for (int i = 0; i < stars.length; i += 3) c.drawCircle(stars[i] * W, stars[i + 1] * H, stars[i + 2] * density, p);
            // the planet over the horizon: ringed, in the world's own color
            p.setStyle(Paint.Style.STROKE); p.setColor(w.color); p.setAlpha(128); p.setStrokeWidth(3 * density);
            // The planet is centred at half the width and 37% of the height, with rings of 33% and
            // 27% of the width.
            float pc = W * 0.5f, py = H * 0.37f;
            c.drawCircle(pc, py, W * 0.33f, p);
            p.setAlpha(77); p.setStrokeWidth(1.5f * density);
            c.drawCircle(pc, py, W * 0.27f, p);
            // terraced ground, distant → near
            p.setStyle(Paint.Style.FILL);
            // The far terrace is wider (0.46W half-width) and lower; the nearer one is drawn over
            // it at 0.41W.
            p.setColor(0xFF1F3326); c.drawOval(pc - W * 0.46f, H * 0.69f - H * 0.074f, pc + W * 0.46f, H * 0.69f + H * 0.074f, p);
            p.setColor(0xFF2C4A33); c.drawOval(pc - W * 0.41f, H * 0.678f - H * 0.057f, pc + W * 0.41f, H * 0.678f + H * 0.057f, p);
            // a tiny cottage with a gabled roof
            float hx = W * 0.38f, hy = H * 0.594f, hw = W * 0.245f, hh = H * 0.087f;
            // The cottage spans 38% to 62.5% of the width and sits just above the terraces.
            p.setColor(0xFF2A2330); c.drawRect(hx, hy, hx + hw, hy + hh, p);
            Path roof = new Path();
            // The roof overhangs each wall by 2.7% of the width and peaks 5% of the height above
            // the wall top.
            roof.moveTo(hx - W * 0.027f, hy); roof.lineTo(hx + hw / 2, hy - H * 0.05f); roof.lineTo(hx + hw + W * 0.027f, hy); roof.close();
            p.setColor(0xFF3A2F44); c.drawPath(roof, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(density); p.setColor(w.color);
            // The same rect and path are stroked in the world's colour to outline the filled
            // shapes.
            c.drawRect(hx, hy, hx + hw, hy + hh, p); c.drawPath(roof, p);
            // the world's door: a lit doorway labelled SHOP
            if (w.hasDoor()) {
                // The door sits left of the cottage, from 16.3% to 29.9% of the width.
                float dx = W * 0.163f, dy = H * 0.625f, dw = W * 0.136f, dh = H * 0.056f;
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF1A1A22); c.drawRect(dx, dy, dx + dw, dy + dh, p);
                // The lit opening is the middle 28% of the door's width and its lower 56%.
                p.setColor(0xB34FD18B); c.drawRect(dx + dw * 0.36f, dy + dh * 0.44f, dx + dw * 0.64f, dy + dh, p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2 * density); p.setColor(0xFF4FD18B);
                c.drawRect(dx, dy, dx + dw, dy + dh, p);
                p.setStyle(Paint.Style.FILL); p.setColor(0xFFDFFFE9);
                p.setTextSize(9 * density); p.setTextAlign(Paint.Align.CENTER); p.setLetterSpacing(0.10f);
                // The label's baseline is 4dp above the door's top edge.
                c.drawText("SHOP", dx + dw / 2, dy - 4 * density, p);
            }
            // The inside line is centred under the planet at 78% of the height and drawn only when
            // present.
            if (w.inside != null) {
                p.setStyle(Paint.Style.FILL); p.setColor(0xCCD9C7FF);
                p.setTextSize(11 * density); p.setTextAlign(Paint.Align.CENTER); p.setLetterSpacing(0);
                c.drawText(w.inside, pc, H * 0.78f, p);
            }
        }
    }
}
