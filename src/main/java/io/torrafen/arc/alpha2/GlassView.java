package io.torrafen.arc.alpha2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

// The whole glass, drawn: sky, the O's rim, the line under it, the notch and
// the four end words. A lean moves the O toward its bay and brightens that
// bay's word.
final class GlassView extends View {
    private final SkyHome sky = new SkyHome();

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private Panes.Out out = new Panes.Out();
    private boolean notch;          // the table has something on it you haven't seen
    private boolean simple;         // the four words show at rest
    private boolean tv;             // TV layout: a smaller O, larger text
    private boolean saver;          // screensaver: the sky, darkened, and nothing else
    private int leanDir = -1;       // the dial, underway: bay 0/1/2/3, or -1 = resting
    private long leanAt;            // when (uptime) the lean last changed
    private float dim = 1f;         // the rim's dim

    private final Runnable minute = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            invalidate();
            long ms = System.currentTimeMillis();
            // ms % 60000 = 12000 gives a delay of 48050, landing 50 ms past the minute.
            postDelayed(this, 60050 - (ms % 60000));  // just past the next minute
        }
    };
    private boolean visible;

    GlassView(Context c) {
        super(c);
        tv = Plain.tv(c);
        textPaint.setTextAlign(Paint.Align.CENTER);
        out.line = "Say it.";
        out.city = true;                    // paints a sky before any fetch returns
        setContentDescription("The glass. Tap the O to say it. Hold the O for Settings.");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void set(Panes.Out o, boolean simple) {
        out = o;
        this.simple = simple;
        setContentDescription(o.line + ". Tap the O to say it. Hold the O for Settings.");
        invalidate();
    }

    /**
     * Redraws only on a change.
     */
    void notch(boolean shown) { if (notch != shown) { notch = shown; invalidate(); } }
    // The screensaver: the sky only, darkened.
    void saver(boolean dimmed) { saver = dimmed; invalidate(); }

    // The dial leans toward a bay; -1 lets go.
    void lean(int dir) { leanDir = dir; leanAt = SystemClock.uptimeMillis(); invalidate(); }
    int leaning() { return leanDir; }

    // A breath dimmer, then back.
    void dimOnce() {
        dim = 0.55f;
        invalidate();
        postDelayed(() -> { dim = 1f; invalidate(); }, 300);
    }

    // The O's centre and radius, in px.
    float[] o() {
        int w = getWidth(), h = getHeight();
        // A share of the shorter side: 0.21, or 0.16 on TV. With w = 1080, r = 226.8 px.
        float r = Math.min(w, h) * (tv ? 0.16f : 0.21f);
        return new float[] { w / 2f, h * 0.5f, r };
    }

    @Override
    protected void onAttachedToWindow() { super.onAttachedToWindow(); }

    @Override
    protected void onDetachedFromWindow() {
        // Minute tick can't survive the view: the handler posts to the main
        // looper, so both ends run on the same thread.
        visible = false;
        removeCallbacks(minute);
        sky.recycle();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int v) {
        super.onWindowVisibilityChanged(v);
        visible = v == View.VISIBLE;
        // Removed before re-posting, so two ticks never run at once.
        removeCallbacks(minute);
        if (visible) post(minute);
    }

    @Override
    protected void onDraw(Canvas c) {
        Context ctx = getContext();
        int w = getWidth(), h = getHeight();
        double[] place = Prefs.where(ctx);
        LookTable.Colors k = LookTable.now(ctx);
        boolean dark = "tri".equals(k.id);
        sky.draw(ctx, c, w, h, place[0], place[1], System.currentTimeMillis(), Float.NaN,
                dark, false, out.city);

        // Returns before the O, the line and the words are drawn.
        if (saver) { c.drawColor(0x99000000); return; }  // the screensaver: sky only

        long age = SystemClock.uptimeMillis() - leanAt;
        boolean motion = Plain.motion();
        boolean whisper = !motion;
        float[] o = o();
        float cx = o[0], cy = o[1], r = o[2];
        if (leanDir != -1) {
            // The O travels toward the leaning bay, as far as SeaRules says.
            float travel = SeaRules.leanOffset(age,
                    (leanDir == 3 || leanDir == 1) ? w : h, Pace.stop() == 0, whisper);
            if (leanDir == 0) cy -= travel;
            else if (leanDir == 2) cy += travel;
            else if (leanDir == 3) cx -= travel;
            else cx += travel;
        }

        // The rim: the pane's color if it has one, else the look's.
        int rim = out.rim != 0 ? out.rim : k.near;
        // At least 3 px. At r = 226.8 it is 17.01 px.
        float stroke = Math.max(3f, r * 0.075f);
        ringPaint.setShader(null);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(LookTable.alpha(rim, dim));
        c.drawCircle(cx, cy, r, ringPaint);
        // A fainter inner arc along the bottom, and a short tick out to the right.
        ringPaint.setStrokeWidth(stroke * 0.5f);
        ringPaint.setColor(LookTable.alpha(rim, dim * 0.35f));
        arcRect.set(cx - r * 0.82f, cy - r * 0.82f, cx + r * 0.82f, cy + r * 0.82f);
        // Angles run clockwise from 3 o'clock, so 10° to 170° is the lower half.
        c.drawArc(arcRect, 10f, 160f, false, ringPaint);
        ringPaint.setStrokeWidth(stroke * 0.6f);
        ringPaint.setColor(LookTable.alpha(k.far, dim * 0.9f));
        c.drawLine(cx + r * 0.86f, cy, cx + r * 1.18f, cy, ringPaint);
        if (notch) {
            ringPaint.setStyle(Paint.Style.FILL);
            ringPaint.setColor(0xFF4FD1C5);
            // The notch dot sits on the top of the rim.
            c.drawCircle(cx, cy - r, stroke * 1.1f, ringPaint);
        }

        // The face: a short line under the O.
        textPaint.setTypeface(Plain.ui(ctx));
        textPaint.setColor(LookTable.alpha(k.text, 0.92f));
        // scaledDensity makes the line follow the user's font size.
        textPaint.setTextSize(Plain.sp(tv ? 26f : 19f) * getResources().getDisplayMetrics().scaledDensity);
        String line = out.line == null ? "" : out.line;
        float maxw = w * 0.86f;
        c.drawText(fit(line, maxw), cx, cy + r + textPaint.getTextSize() * 1.9f, textPaint);

        // The four end words: at rest only in simple mode; the leaning one
        // brightens with the lean.
        textPaint.setTypeface(Plain.uiBold(ctx));
        textPaint.setTextSize(Plain.sp(tv ? 28f : 18f) * getResources().getDisplayMetrics().scaledDensity);
        for (int i = 0; i < 4; i++) {
            // Faint at rest in simple mode. Anything at or below 0.01 isn't drawn.
            float rest = simple ? 0.38f : 0f;
            if (i == leanDir) rest = Math.max(rest, SeaRules.leanWord(age, Pace.stop() == 0, whisper));
            if (rest <= 0.01f) continue;
            textPaint.setColor(LookTable.alpha(i == leanDir
                    ? LookTable.lean(k, Math.min(1f, age / 300f)) : k.text, rest));
            // inset from the edges
            float X = w / 2f, Y = h / 2f, m = textPaint.getTextSize() * 1.6f;
            if (i == 0) Y = m + textPaint.getTextSize();
            else if (i == 2) Y = h - m * 1.2f;
            else if (i == 3) X = m * 1.4f;
            else X = w - m * 1.4f;
            c.drawText(HelmRules.word(tv, i), X, Y, textPaint);
        }

        // Keep animating while a lean is underway.
        if (leanDir != -1 && motion && age < 350) postInvalidateOnAnimation();
    }

    private String fit(String s, float maxw) {
        if (textPaint.measureText(s) <= maxw) return s;
        // Trims one character at a time but keeps at least four plus the ellipsis, even if that is
        // still too wide.
        while (s.length() > 4 && textPaint.measureText(s + "…") > maxw)
            s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    // Whether a touch at x,y is on the O; the hit circle is a bit larger
    // than the drawn one.
    boolean onO(float x, float y) {
        float[] o = o();
        // Hit radius is 1.35 × r. At r = 226.8 px that is about 306 px.
        return Math.hypot(x - o[0], y - o[1]) <= o[2] * 1.35f;
    }
}
