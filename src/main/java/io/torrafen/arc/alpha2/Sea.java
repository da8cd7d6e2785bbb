package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A loading indicator: one animated picture, a caption line and an optional row of buttons.
 * It can sit inline or be mounted as an overlay over an activity's content with {@link #over}.
 * Timing curves live in {@link SeaRules}.
 */
final class Sea extends LinearLayout {

    /** The picture kinds. */
    static final int BUOY = 0, WAKE = 1, TIDE = 2, LIGHTHOUSE = 3, ANCHOR = 4, HORIZON = 5, HARBOR = 6, LATCH = 7;
    /** Kind names, indexed by kind. */
    static final String[] NAMES = {"Buoy", "Wake", "Tide", "Lighthouse", "Anchor", "Horizon", "Harbor", "Latch"};

    private static final int RUN = 0, DONE = 1, FAIL = 2, OFF = 3;

    /** Delays in ms: before the view appears, before "Still working", and after done before fading. */
    private static final long SILENCE = 300, STILL = 10000, HOLD = 300;

    private final Pic pic;
    private final TextView line;
    private final LinearLayout buttons;

    private int kind;
    private String words, doneWords;
    /**
     * Starts OFF, so fail() and stop() do nothing until show().
     */
    private int state = OFF;
    private long showAt, phaseAt, endAt, heldAt, known;
    /**
     * -1 means no percent was given.
     */
    private float endPercent, percent = -1, shownPercent;
    private boolean held, revealed, stillShown;

    private Runnable cancel, retry, onGone;

    private final boolean tv;

    /** Builds the view: the picture, the caption below it and a hidden button row. */
    Sea(Context c, int kind, String words) {
        super(c);
        this.kind = kind;
        this.words = words == null ? "" : words;
        tv = Plain.tv(c);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The whole view is read as one item by accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setFocusable(false);

        pic = new Pic(c);
        pic.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        int s = Plain.dp(c, tv ? 160 : 120);
        addView(pic, new LayoutParams(s, s));

        line = Plain.text(c, this.words, tv ? 18f : Look.styled(c) ? 14f : 13f,
                Look.ink2(c), Plain.ui(c));
        line.setGravity(Gravity.CENTER);
        line.setMaxWidth(Plain.dp(c, tv ? 420 : 280));
        // The parent's content description carries the words.
        line.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Plain.dp(c, 8);
        addView(line, lp);

        buttons = new LinearLayout(c);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.setVisibility(GONE);
        LayoutParams bp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bp.topMargin = Plain.dp(c, 10);
        addView(buttons, bp);

        setContentDescription(this.words);
        setVisibility(GONE);
    }

    // ---- the verbs ----

    /** Called when the user presses Stop, which is offered once the call runs long. Without
     *  it no Stop button is shown. */
    Sea onStop(Runnable r) { cancel = r; return this; }

    /** Called when the user presses "Try again" after a failure. */
    Sea onRetry(Runnable r) { retry = r; return this; }

    /** Runs when the view goes away. */
    Sea onGone(Runnable r) { onGone = r; return this; }

    /** Expected duration in ms; it delays the "Still working" notice. Zero is unknown. */
    Sea known(long ms) { known = Math.max(0, ms); return this; }

    /** Changes the caption; shown right away while running, unless "Still working" is up. */
    void words(String s) {
        words = s == null ? "" : s;
        // The words are stored even when not running and appear at the next show() or become().
        if (state == RUN && !stillShown) setLine(words);
    }

    /** Sets the percent, clamped to 0..100. */
    void percent(float p) {
        percent = Math.max(0, Math.min(100, p));
        if (revealed) pic.invalidate();
    }

    /** Marks the call as held; pictures that react to it ease to rest. */
    void hold() {
        // A second hold() keeps the first heldAt, so the ease to rest is not restarted.
        if (held) return;
        held = true;
        heldAt = SystemClock.uptimeMillis();
        pic.invalidate();
    }

    /** Starts a new run: resets the state and schedules the reveal and the still-working notice. */
    void show() {
        // Clears timers and any fade from an earlier run, so show() can be called again at any
        // time.
        removeCallbacks(reveal); removeCallbacks(still); removeCallbacks(fadeOut);
        animate().cancel();
        state = RUN; revealed = false; held = false; stillShown = false; doneWords = null;
        showAt = phaseAt = SystemClock.uptimeMillis(); shownPercent = 0;
        buttons.removeAllViews(); buttons.setVisibility(GONE);
        // Alpha is reset because an earlier run may have ended mid-fade.
        setLine(words); setAlpha(1f); setVisibility(INVISIBLE); // keeps its space until revealed
        postDelayed(reveal, SILENCE);
        // The notice comes STILL after the expected duration: known 5000 puts it at 15000 ms.
        postDelayed(still, known + STILL);
    }

    /** Switches to another kind mid-run, optionally with new words. The phase clock restarts. */
    void become(int kind, String words) {
        this.kind = kind;
        if (words != null) this.words = words;
        // Clearing held lets the Anchor rope sway again in the new phase.
        held = false;
        // Only STILL is waited from here on, so the notice comes 10000 ms after the switch.
        known = 0; // the new phase has no known duration
        stillShown = false;
        phaseAt = SystemClock.uptimeMillis();
        if (state == RUN) {
            removeCallbacks(still);
            postDelayed(still, STILL);
            buttons.removeAllViews(); buttons.setVisibility(GONE); // previous-phase buttons are gone
            setLine(this.words);
            if (revealed) {
                // Announced only if already revealed; otherwise reveal() announces the words.
                Senses.say(getContext(), this.words, false);
                pic.invalidate();
            }
        }
    }

    /** Success with the current words. */
    void done() { done(null); }

    /** Success, optionally with its own words. Plays the settling motion, then fades out. A
     *  run that was never revealed just goes away. */
    void done(String words) {
        if (state != RUN) return;
        removeCallbacks(still);
        // A run finished within SILENCE was never on screen, so it skips the settling motion;
        // onGone still runs.
        if (!revealed) { removeCallbacks(reveal); finish(); return; }
        state = DONE; doneWords = words; endAt = SystemClock.uptimeMillis();
        // Without a percent the shown value is where the fill to 100 starts.
        endPercent = percent < 0 ? shownPercent : percent;
        buttons.removeAllViews(); buttons.setVisibility(GONE);
        if (words != null) setLine(words);
        Senses.pattern(getContext(), new long[]{0, 10});
        Senses.say(getContext(), words != null ? words : this.words, false);
        pic.invalidate();
        // Waits out the 400 ms settling motion before HOLD; with no motion the fade starts after
        // HOLD alone.
        long wait = still() ? 0 : SeaRules.period(400, slow());
        postDelayed(fadeOut, wait + HOLD);
    }

    /** Failure: shows the reason and, when a retry callback is set, a "Try again" button. */
    void fail(String why) {
        // Allowed after done too. The pending fadeOut then does nothing, because it checks for
        // DONE.
        if (state == OFF || state == FAIL) return;
        removeCallbacks(still); removeCallbacks(reveal);
        state = FAIL; endAt = SystemClock.uptimeMillis();
        animate().cancel(); setAlpha(1f);
        if (why == null || why.isEmpty()) why = "That didn't work.";
        // A view that was not revealed yet is shown now.
        if (!revealed) { revealed = true; setAlpha(1f); setVisibility(VISIBLE); }
        setLine(why);
        buttons.removeAllViews();
        if (retry != null) {
            TextView r = Plain.button(getContext(), "Try again", 1, v -> {
                // show() runs first so the retry starts a fresh run with new timers before the
                // callback works.
                Runnable ro = retry;
                show();
                if (ro != null) ro.run();
            });
            r.setMinWidth(Plain.dp(getContext(), 140));
            buttons.addView(r, new LayoutParams(LayoutParams.WRAP_CONTENT, Plain.dp(getContext(), 48)));
            buttons.setVisibility(VISIBLE);
            // On TV the button takes focus so the remote can reach it.
            if (tv) r.requestFocus();
        } else buttons.setVisibility(GONE);
        Senses.pattern(getContext(), new long[]{0, 10, 70, 10});
        Senses.say(getContext(), why, false);
        pic.invalidate();
    }

    /** Stops without a completion and hides the view. */
    void stop() {
        if (state == OFF) return;
        removeCallbacks(reveal); removeCallbacks(still);
        finish();
    }

    boolean running() { return state == RUN; }
    boolean failed() { return state == FAIL; }

    private void finish() {
        state = OFF;
        animate().cancel();
        setVisibility(GONE);
        // Read once, with state already OFF, so running() is false inside the hook.
        Runnable onGone = this.onGone;
        if (onGone != null) onGone.run();
    }

    private void setLine(String s) {
        line.setText(s);
        setContentDescription(s);
    }

    // ---- timing ----

    private final Runnable reveal = this::reveal;

    private final Runnable still = this::stillWorking;

    private void reveal() {
        if (state != RUN) return;
        revealed = true;
        setVisibility(VISIBLE);
        // With no motion the view appears at full alpha without a fade.
        if (!still()) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(SeaRules.period(150, slow())).start();
        }
        Senses.say(getContext(), words, false);
        pic.invalidate();
    }

    private void stillWorking() {
        if (state == RUN) {
            stillShown = true;
            // stillShown keeps words() from overwriting this line; become() and show() clear it.
            setLine("Still working");
            // A Stop button only when there is a callback for it.
            if (cancel != null) {
                buttons.removeAllViews();
                TextView s = Plain.button(getContext(), "Stop", 0, v -> {
                    // The view is hidden and onGone has run before the callback is called.
                    Runnable co = cancel;
                    stop();
                    if (co != null) co.run();
                });
                s.setMinWidth(Plain.dp(getContext(), 120));
                buttons.addView(s, new LayoutParams(LayoutParams.WRAP_CONTENT, Plain.dp(getContext(), 48)));
                buttons.setVisibility(VISIBLE);
                if (tv) s.requestFocus();
            }
        }
    }

    /** After a done, fade, then go. */
    private final Runnable fadeOut = () -> {
        if (state != DONE) return;
        long f = still() ? 0 : SeaRules.period(300, slow());
        if (f <= 0) { finish(); return; }
        animate().alpha(0f).setDuration(f).withEndAction(() -> {
            // Checked again because fail() can take over while the fade runs.
            if (state == DONE) finish();
        }).start();
    };

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(reveal); removeCallbacks(still); removeCallbacks(fadeOut);
        super.onDetachedFromWindow();
    }

    // ---- motion policy ----

    private static boolean slow() { return Pace.stop() == 0; }

    /** Still means no motion: every picture shows its resting frame. */
    private static boolean still() { return Pace.stop() == 3 || !Plain.motion(); }

    // ---- overlay mount ----

    /** Mounts a card centered over the activity's content, shows it, and removes the mount
     *  when the card goes away. */
    static Sea over(Activity a, int kind, String words) {
        // Without a content root the card is still built and run, but added to no window.
        ViewGroup root = a.findViewById(android.R.id.content);
        FrameLayout scrim = new FrameLayout(a);

        Sea sea = new Sea(a, kind, words);
        int p = Plain.dp(a, 20);
        sea.setPadding(p, p, p, p);
        sea.setBackground(Plain.bg(Look.sheet(a), Look.edge(a), 1, 24, a));
        Look.lift(sea, 8);
        scrim.addView(sea, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        if (root != null) root.addView(scrim, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Assigned directly, so a later onGone() call replaces the unmount; then() keeps it and
        // runs after it.
        sea.onGone = () -> {
            ViewGroup parent = (ViewGroup) scrim.getParent();
            if (parent != null) parent.removeView(scrim);
        };
        // Lets failAndGo() remove the overlay on its own.
        sea.overlay = true;
        sea.show();
        return sea;
    }

    private boolean overlay;

    /** Fails; an overlay without a retry then goes away on its own after four seconds. */
    void failAndGo(String why) {
        fail(why);
        if (overlay && retry == null) {
            // Does nothing if a retry or stop has moved the state out of FAIL by then.
            postDelayed(() -> { if (state == FAIL) finish(); }, 4000);
        }
    }

    /** Runs something once the view goes away, after any earlier hook. */
    Sea then(Runnable after) {
        // Chains onto the current hook: earlier hooks run first, in the order added.
        Runnable prior = onGone;
        onGone = () -> {
            if (prior != null) prior.run();
            if (after != null) after.run();
        };
        return this;
    }

    // ---- picture ----

    private final class Pic extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF r = new RectF();

        Pic(Context c) { super(c); }

        @Override protected void onDraw(Canvas gfx) {
            // A failure draws even before the reveal; fail() also sets revealed itself.
            if (!revealed && state != FAIL) return; // nothing to draw before the reveal
            long now = SystemClock.uptimeMillis();
            boolean still = still();
            boolean slow = slow();
            // Time since the phase began; it stops at the end of the run.
            long t = (state == RUN ? now : endAt) - phaseAt;
            if (still) t = 0; // the frozen instant

            // Drawing happens in a 120x120 box, scaled and centered.
            float s = Math.min(getWidth(), getHeight()) / 120f;
            gfx.save();
            gfx.translate((getWidth() - 120f * s) / 2f, (getHeight() - 120f * s) / 2f);
            gfx.scale(s, s);

            // Failure dims most pictures; without motion a running picture breathes instead.
            float alpha = state == FAIL && kind != BUOY && kind != ANCHOR ? 0.45f : 1f;
            if (still && state == RUN) alpha = SeaRules.breath(now - showAt);
            boolean dim = alpha < 1f;
            // An offscreen layer makes overlapping strokes dim as one image; dc is only used when
            // dim.
            int dc = dim ? gfx.saveLayerAlpha(0, 0, 120, 120, Math.round(alpha * 255)) : -1;

            // 0..1 progress of the ending motion after done or fail; 0 while running.
            float settle = state == RUN ? 0 : still ? 1
                    : SeaRules.once(now - endAt, 400, slow);

            // The styled look replaces every kind with the ring.
            if (Look.styled(getContext())) {
                ring(gfx, t, slow, settle);
            } else switch (kind) {
                case BUOY:    buoy(gfx, t, slow, settle); break;
                case WAKE:    wake(gfx, t, slow, settle); break;
                case TIDE:    tide(gfx, t, slow, settle, still); break;
                case LIGHTHOUSE: lighthouse(gfx, t, slow); break;
                case ANCHOR:  anchor(gfx, now, t, slow, settle, still); break;
                case LATCH:   latch(gfx, t, slow, settle, still); break;
                // Unknown kinds draw the Horizon; the HARBOR case after default still matches its
                // own label.
                case HORIZON:
                default:      horizon(gfx, t, slow, settle); break;
                case HARBOR:  harbor(gfx, t, slow, settle, still); break;
            }

            if (dim) gfx.restoreToCount(dc);
            gfx.restore();
            // Keep animating while running or while the ending motion is unfinished, but only
            // while visible and attached.
            if (state == RUN || state != OFF && settle < 1)
                if (getVisibility() == VISIBLE && isAttachedToWindow())
                    postInvalidateOnAnimation();
        }

        private void stroke(int color, float w) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(w);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(color);
            // Forces full opacity and undoes any earlier setAlpha on the shared paint.
            p.setAlpha(255);
        }

        private void fill(int color) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(color);
        }

        /** A sine wave of wavelength 60 from x0 to x1; closed downward when filling. */
        private void wave(Canvas gfx, float y0, float amp, float phase,
                          float x0, float x1, boolean close) {
            path.reset();
            boolean begun = false;
            // Steps of 2; the 0.01 slack keeps x1 in despite float drift, so 0..120 gives 61
            // points.
            for (float x = x0; x <= x1 + 0.01f; x += 2f) {
                // Subtracted because canvas y grows downward; a positive sine raises the line.
                float yy = y0 - (float) Math.sin((x + phase) * 2 * Math.PI / 60) * amp;
                if (!begun) { path.moveTo(x, yy); begun = true; } else path.lineTo(x, yy);
            }
            if (close) {
                // 140 lies below the 120 box, so the filled area reaches past its bottom edge.
                path.lineTo(x1, 140);
                path.lineTo(x0, 140);
                path.close();
            }
            gfx.drawPath(path, p);
        }

        // ---- Ring: the styled look, for every kind ----
        private void ring(Canvas g, long t, boolean slow, float settle) {
            Look.Pal pal = Look.pal(getContext());
            stroke(pal.line, 6);
            g.drawCircle(60, 60, 38, p);
            r.set(22, 22, 98, 98);
            if (state == FAIL) {
                // A short arc in the failure color.
                stroke(pal.bad, 6);
                g.drawArc(r, -90, 60, false, p);
                return;
            }
            if (state == DONE) {
                // The arc completes and a check mark fades in.
                stroke(pal.accent, 6);
                // Never less than a quarter arc, so at settle 0 the arc matches the running
                // quarter.
                g.drawArc(r, -90, 360 * Math.max(0.25f, settle), false, p);
                stroke(pal.accent, 6);
                path.reset();
                path.moveTo(44, 61); path.lineTo(55, 72); path.lineTo(77, 49);
                // Set after stroke(), which resets alpha to full.
                p.setAlpha(Math.round(255 * settle));
                g.drawPath(path, p);
                return;
            }
            stroke(pal.accent, 6);
            if (kind == TIDE && percent >= 0) {
                // A known percent fills the ring.
                g.drawArc(r, -90, 3.6f * Math.max(2, percent), false, p);
                return;
            }
            // Otherwise a quarter arc turns.
            float head = SeaRules.phase(t, 1600, slow) * 360 - 90;
            g.drawArc(r, head, 90, false, p);
        }

        // ---- Buoy: a float bobbing on a wave ----
        private void buoy(Canvas g, long t, boolean slow, float settle) {
            float ph = SeaRules.phase(t, 2400, slow) * 60;
            stroke(0xFFD9DFE8, 3);
            wave(g, 70, 5, ph, 0, 120, false);

            // The bob fades out on done; on failure the buoy sinks a little.
            float bob = SeaRules.bob(SeaRules.phase(t, 1200, slow));
            // On done the bob shrinks to nothing as settle reaches 1.
            float buoyY = 66 - bob * (state == DONE ? 1 - settle : 1);
            if (state == FAIL) buoyY = 66 + settle * 4;
            fill(goldColor());
            g.drawCircle(60, buoyY, 7, p);
        }

        // ---- Wake: an arc turning around a ring ----
        private void wake(Canvas g, long t, boolean slow, float settle) {
            stroke(0xFF1D2D47, 4);
            g.drawCircle(60, 60, 42, p);
            float head = SeaRules.phase(t, 1600, slow) * 360 - 90;
            stroke(goldColor(), 4);
            if (state == DONE) p.setAlpha(Math.round(255 * (1 - settle)));
            r.set(18, 18, 102, 102);
            g.drawArc(r, head, 82, false, p);
            fill(0xFFD9DFE8);
            g.drawCircle(60, 60, 4, p);
        }

        // ---- Tide: water rising to the percent ----
        private void tide(Canvas g, long t, boolean slow, float settle, boolean still) {
            // The shown level eases toward the target; on done it fills to 100.
            float pct = percent < 0 ? 0 : percent;
            if (state == DONE) pct = endPercent + (100 - endPercent) * settle;
            // Eases 18% of the remaining gap per frame, then snaps once within 0.2; from 0 toward
            // 50 the first frames show 9, then about 16.4. Only this picture advances
            // shownPercent, so for other kinds done() starts its fill from 0.
            shownPercent = still ? pct : shownPercent + (pct - shownPercent) * 0.18f;
            if (Math.abs(pct - shownPercent) < 0.2f) shownPercent = pct;

            fill(0xFF1D2D47);
            g.drawCircle(60, 60, 42, p);
            g.save();
            path.reset();
            path.addCircle(60, 60, 42, Path.Direction.CW);
            g.clipPath(path);
            // 0% puts the level at y 102, the bottom of the circle, and 100% at y 18, the top; 50%
            // gives 60.
            float fy = 102 - (shownPercent / 100f) * 84;
            fill(0xFF4FD1C5);
            // No wave when empty, so no wavy line shows at the bottom.
            float amp = shownPercent <= 0 ? 0 : 4;
            wave(g, fy, amp, SeaRules.phase(t, 2400, slow) * -60, 18, 102, true);
            g.restore();
            stroke(0xFFD9DFE8, 3);
            g.drawCircle(60, 60, 42, p);

            fill(0xFFF3F5F8);
            p.setTypeface(Plain.display(getContext()));
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(22);
            g.drawText(Math.round(shownPercent) + "%", 60, 68, p);
        }

        // ---- Lighthouse: a beam sweeping around a lamp ----
        private void lighthouse(Canvas g, long t, boolean slow) {
            stroke(0xFF1D2D47, 3);
            g.drawCircle(60, 60, 42, p);
            float beam = SeaRules.beam(SeaRules.phase(t, 3000, slow));
            g.save();
            g.rotate(beam, 60, 60);
            fill(goldColor());
            p.setAlpha(Math.round(255 * 0.35f));
            path.reset();
            path.moveTo(60, 60); // the wedge's tip at the center
            // The wedge reaches past the ring of radius 42; its arc spans -26.6 to 26.6 degrees.
            r.set(60 - 53.7f, 60 - 53.7f, 60 + 53.7f, 60 + 53.7f);
            path.arcTo(r, -26.6f, 53.2f);
            path.close();
            g.drawPath(path, p);
            g.restore();
            fill(goldColor());
            g.drawCircle(60, 60, 6, p);
        }

        // ---- Anchor: an anchor sinking on a rope ----
        private void anchor(Canvas g, long now, long t, boolean slow, float settle, boolean still) {
            // 0 to 1 over 1300 ms: the anchor starts 44 units higher and settles in place.
            float sink = still ? 1 : SeaRules.out(SeaRules.once(t, 1300, slow));
            float drift = state == FAIL ? settle * 6 : 0; // sideways on failure
            float top = 20, fall = 38;
            float curve = top + fall * sink;
            float sx = 0, sway;
            if (held || state == DONE) {
                // The rope's sway eases back to rest.
                sway = still ? 0 : 1 - SeaRules.once(now - (held ? heldAt : endAt), 300, slow);
                sx = 3 * sway;
            } else if (sink >= 1) {
                // Once down, the rope sways gently.
                sx = 3 * (float) Math.sin(SeaRules.phase(t, 2400, slow) * 2 * Math.PI);
            }
            stroke(0xFFD9DFE8, 3);
            path.reset();
            path.moveTo(60, top);
            path.quadTo(60 + sx + drift / 2, (top + curve) / 2, 60 + drift, curve);
            g.drawPath(path, p);

            g.save();
            g.translate(drift, -(1 - sink) * 44);
            stroke(goldColor(), 3);
            // Faint while falling, solid once down.
            p.setAlpha(Math.round(255 * (0.3f + 0.7f * sink)));
            path.reset();
            path.moveTo(60, 62); path.lineTo(60, 88); // shank
            path.moveTo(48, 80); path.quadTo(60, 94, 72, 80); // crown
            path.moveTo(52, 66); path.lineTo(68, 66); // stock bar
            g.drawPath(path, p);
            g.drawCircle(60, 60, 4, p); // the ring the rope goes through
            g.restore();
        }

        // ---- Harbor: a lantern drifting in to a pier and being tied ----
        private void harbor(Canvas g, long t, boolean slow, float settle, boolean still) {
            g.save();
            path.reset();
            r.set(0, 0, 120, 120);
            path.addRoundRect(r, 16, 16, Path.Direction.CW);
            g.clipPath(path);
            fill(0xFF142238); // sky
            g.drawRect(0, 0, 120, 120, p);
            fill(0xFF0B1424); // water
            g.drawRect(0, 74, 120, 120, p);

            // Two waves swinging back and forth, the far one less.
            float swing = still ? 0.5f : SeaRules.swing(SeaRules.phase(t, 32000, slow));
            stroke(0xFFD9DFE8, 2);
            wave(g, 74, 2.5f, -60 + swing * 60, -60, 180, false);
            stroke(0xFF8F9BB0, 1);
            p.setAlpha(Math.round(255 * 0.35f));
            wave(g, 80, 1.5f, -30 + swing * 30, -60, 180, false);

            // The pier.
            fill(0xFF8F9BB0);
            g.drawRect(92, 54, 97, 80, p);

            // The lantern comes in from the left edge; at rest it sits at the pier.
            float arrive = still || state == DONE ? 1 : SeaRules.lantern(t, slow);
            // The lantern moves from x -10 to 86, just left of the pier at 92.
            float lx = -10 + 96 * arrive;
            float ly = 70 - (float) Math.sin(arrive * Math.PI) * 2; // the slight bob
            fill(goldColor());
            // Fully opaque once arrive reaches 0.125, so it fades in at the left edge.
            p.setAlpha(Math.round(255 * Math.min(1f, arrive * 8)));
            g.drawCircle(lx, ly, 4.5f, p);
            // A faint glow around the lantern.
            p.setAlpha(Math.round(255 * 0.22f * Math.min(1f, arrive * 8)));
            g.drawCircle(lx, ly, 10, p);

            // The knot is drawn as a growing arc, then the line to the lantern.
            float tie = still || state == DONE ? 1 : SeaRules.knot(t, slow);
            if (tie > 0) {
                float pulled = still || state == DONE ? 1 : SeaRules.pull(t, slow);
                g.save();
                // Scales about (94.5, 64), the centre of the knot's arc box.
                g.scale(pulled, pulled, 94.5f, 64);
                stroke(goldColor(), 1.6f);
                r.set(88, 58, 101, 70);
                // The knot arc starts at its left point, where the line to the lantern begins.
                g.drawArc(r, 180, tie * 360, false, p);
                if (tie >= 1) {
                    path.reset();
                    path.moveTo(88, 64); path.lineTo(lx + 3, ly);
                    g.drawPath(path, p);
                }
                g.restore();
            }
            g.restore();
        }

        // ---- Latch: two padlocks opening one after the other ----
        private void latch(Canvas g, long t, boolean slow, float settle, boolean still) {
            for (int i = 0; i < 2; i++) {
                float lift = still || state == DONE ? 1
                        : state == FAIL ? 0 // a failed latch stays shut
                        : SeaRules.latch(i, t, slow);
                // Two locks, at x 36 and 64.
                float tx = 36 + i * 28;
                stroke(lift >= 1 ? goldColor() : 0xFF8F9BB0, 3);
                // The lock body.
                r.set(tx, 58, tx + 20, 80);
                g.drawRoundRect(r, 3, 3, p);
                g.save();
                g.translate(0, -4 * lift);
                // Turns about the top right of the body, so the shackle's left leg swings up.
                g.rotate(lift * 28, tx + 18, 58);
                path.reset();
                // shackle: left upright, up, across the top, down the right
                path.moveTo(tx + 3, 58); path.lineTo(tx + 3, 50);
                path.quadTo(tx + 10, 40, tx + 17, 50); path.lineTo(tx + 17, 58);
                g.drawPath(path, p);
                g.restore();
            }
        }

        // ---- Horizon: the sun rising over the water ----
        private void horizon(Canvas g, long t, boolean slow, float settle) {
            g.save();
            path.reset();
            r.set(0, 0, 120, 120);
            path.addRoundRect(r, 16, 16, Path.Direction.CW);
            g.clipPath(path);
            fill(0xFF142238); // sky
            g.drawRect(0, 0, 120, 120, p);

            // The sun climbs; on done it finishes its rise.
            float rise = SeaRules.out(SeaRules.once(t, 1800, slow));
            if (state == DONE) rise = rise + (1 - rise) * settle;
            // The sun's centre climbs from y 92 to 60; at the start it lies wholly under the water
            // line at 72.
            float sy = 92 - rise * 32, sx = 60, sr = 12;
            fill(goldColor());
            g.drawCircle(sx, sy, sr, p);

            // The water below the horizon line, with one wave.
            fill(0xFF0B1424);
            g.drawRect(0, 72, 120, 120, p);
            stroke(0xFFD9DFE8, 2.5f);
            wave(g, 76, 3, SeaRules.phase(t, 2400, slow) * 60, 0, 120, false);
            g.restore();
        }

        private int goldColor() { return 0xFFE3B24A; }
    }
}
