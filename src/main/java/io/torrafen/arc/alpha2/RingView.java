/*
 * Draws the launcher's radial ring of doors and the round O button that opens it, and turns
 * touches on each into door choices. The O reports a quick press as tap; a press held for 600 ms
 * reports hold, then each move as slide and the release as lift, all in screen coordinates. The
 * ring lights the door under a screen point passed to slide, ticks when a new door lights, and
 * hands the lit door to its Pick on lift. Tapping the ring directly picks the door under the
 * finger, or "close". Hit testing, door names, subtitles and angles come from LauncherRules.
 */
package io.torrafen.arc.alpha2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.Objects;

/** The ring of doors the O opens onto, and the O dock that opens it when held. */
final class RingView {
    private RingView() {}

    interface Pick { void picked(String door); }

    static final class Ring extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Pick pick;
        /**
         * The door lit by sliding; never "say", and cleared on lift.
         */
        String hot;
        boolean sliding; // not read by the ring itself
        Ring(Context c, Pick pick) { super(c); this.pick = pick;
            setClickable(true); setFocusable(true);
            setContentDescription("The ring: Tools up, Aboard right, Ships down, Here left, Say it in the center. Tap outside to close.");
        }
        float cx() { return getWidth() / 2f; }
        /**
         * The center sits a little above the middle. On a 1080 by 2000 view, cy is 960, outer is
         * 475.2 and inner is about 156.8.
         */
        float cy() { return getHeight() * 0.48f; }
        float outer() { return Math.min(getWidth(), getHeight()) * 0.44f; }
        float inner() { return outer() * 0.33f; }
        /** The door under a point in view coordinates, or null. */
        String under(float x, float y) {
            return LauncherRules.ring(x, y, cx(), cy(), inner(), outer());
        }
        /** Update the lighted door as the finger moves (screen coordinates), ticking as it crosses. */
        void slide(float x, float y) {
            // The view's top-left corner on screen; subtracting it turns the raw finger position
            // into the view coordinates that under expects.
            int[] w = new int[2];
            getLocationOnScreen(w);
            String door = under(x - w[0], y - w[1]);
            String keep = "say".equals(door) ? null : door; // the O itself isn't a door
            // Reacting only to a change makes the tick fire once per crossing rather than on every
            // move; moving into a gap or the center clears the light without a tick.
            if (!Objects.equals(keep, hot)) {
                hot = keep;
                invalidate();
                if (keep != null) performHapticFeedback(
                        HapticFeedbackConstants.CLOCK_TICK);
            }
        }
        /** Let go: pick whatever was lit. */
        void lift() {
            // Clearing hot before calling pick makes the repaint show no lit door, and a second
            // lift picks nothing.
            String door = hot; hot = null; invalidate();
            if (door != null) pick.picked(door);
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            // Direct taps act only on the release, and returning true for every event keeps the
            // down so the up arrives here. A miss becomes "close"; the center gives "say", which
            // slide never lights.
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                String d = under(e.getX(), e.getY());
                pick.picked(d == null ? "close" : d);
            }
            return true;
        }
        @Override protected void onDraw(Canvas g) {
            g.drawColor(0xCC050912);
            final float cx = cx(), cy = cy(), R = outer(), r = inner() * 1.15f;
            for (int i = 0; i < LauncherRules.RING.length; i++) {
                String s = LauncherRules.RING[i];
                float mid = LauncherRules.RING_AT[i];
                Path wedge = new Path();
                RectF big = new RectF(cx - R, cy - R, cx + R, cy + R);
                RectF small = new RectF(cx - r, cy - r, cx + r, cy + r);
                // Canvas angles run clockwise from three o'clock because y grows downward. The
                // outer arc spans mid-44 to mid+44, starting a new contour, and the inner arc runs
                // back; close then joins the ends into one wedge. Scaling the inner radius by 1.15
                // leaves space around the O.
                wedge.arcTo(big, mid - 44, 88, true);
                wedge.arcTo(small, mid + 44, -88, false);
                wedge.close();
                p.setStyle(Paint.Style.FILL);
                p.setColor(s.equals(hot) ? 0xF0E3B24A : 0xE6142238);
                g.drawPath(wedge, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Plain.dp(getContext(), 1));
                p.setColor(0x47D9DFE8);
                g.drawPath(wedge, p);
                // the door's name, midway between the inner and outer radii
                float tr = (R + r) / 2;
                // The same clockwise angle fed to cos and sin puts the label mid-wedge. For mid
                // 90, cos is 0 and sin is 1, so the label sits straight below the center.
                float tx = cx + (float) Math.cos(Math.toRadians(mid)) * tr;
                float ty = cy + (float) Math.sin(Math.toRadians(mid)) * tr;
                p.setStyle(Paint.Style.FILL);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(Plain.display(getContext()));
                p.setTextSize(Plain.dp(getContext(), 22));
                p.setColor(s.equals(hot) ? 0xFF1A1405 : 0xFFF3F5F8);
                g.drawText(LauncherRules.ringName(s), tx, ty, p);
                p.setTypeface(Plain.ui(getContext()));
                p.setTextSize(Plain.dp(getContext(), 12));
                p.setColor(s.equals(hot) ? 0xFF1A1405 : 0xFFAEB8C8);
                // The subtitle's baseline sits 18 dp below the name's.
                g.drawText(LauncherRules.ringSub(s), tx, ty + Plain.dp(getContext(), 18), p);
            }
            // the O at the ring's center
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFF1D9A6);
            g.drawCircle(cx, cy, inner(), p);
            p.setColor(0xFF1A1405);
            p.setTypeface(Plain.display(getContext()));
            p.setTextSize(Plain.dp(getContext(), 20));
            // Lowering the baseline by 7 dp puts the text roughly centered on cy.
            g.drawText("Say it", cx, cy + Plain.dp(getContext(), 7), p);
            p.setTypeface(Plain.ui(getContext()));
            p.setTextSize(Plain.dp(getContext(), 14));
            p.setColor(0xFFAEB8C8);
            g.drawText("Slide to a door and let go, or tap one. Tap outside to close.",
                    cx, cy + R + Plain.dp(getContext(), 40), p);
        }
    }

    /** The O: tap to say it, hold to open the ring and slide to a door. */
    static final class ODock extends View {
        /**
         * All coordinates passed here are raw screen coordinates.
         */
        interface Does {
            void tap();
            void hold(float x, float y);
            void slide(float x, float y);
            void lift(float x, float y);
        }
        final Does does;
        ODock(Context c, Does does) { super(c); this.does = does;
            setFocusable(true); setClickable(true);
            setContentDescription("The O. Tap to say it. Hold for the ring: Tools, Here, Aboard, Ships.");
        }
        /** Fill color inside the rim. */
        int face; // 0 = none, else the ARGB fill
        private float lastX, lastY;

        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int rim = 0xFFF2DFB2;
        String score;               // null = no score drawn
        private boolean holding, held; // held: the 600 ms hold fired before the finger lifted
        /**
         * Runs 600 ms after the down. The holding check means a run that was not removed after an
         * up or cancel does nothing.
         */
        private final Runnable holdIt = new Runnable() {
            @Override public void run() {
                if (!holding) return;
                held = true;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                does.hold(lastX, lastY);
            } };
        @Override public boolean onTouchEvent(MotionEvent e) {
            // The position is recorded before the switch so holdIt, which gets no event, reports
            // where the finger last was.
            lastX = e.getRawX(); lastY = e.getRawY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    holding = true; held = false;
                    downAt = SystemClock.uptimeMillis();
                    // Stops a parent such as a scroller from taking the gesture, so moves after
                    // the hold keep arriving here.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    postDelayed(holdIt, 600);
                    // Starts the hold-fill drawing, which onDraw keeps going frame by frame.
                    invalidate(); postInvalidateOnAnimation();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (held) does.slide(lastX, lastY); // pre-hold wobble changes nothing
                    return true;
                case MotionEvent.ACTION_UP:
                    removeCallbacks(holdIt);
                    holding = false; invalidate();
                    // A release before 600 ms counts as a tap, reported through performClick.
                    if (held) does.lift(lastX, lastY); else performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancel only stops the hold; no Does callback fires.
                    removeCallbacks(holdIt); holding = false; invalidate();
                    return true;
            }
            return true;
        }
        /**
         * super.performClick runs the usual click handling and accessibility event. Accessibility
         * activation also comes through here, so it reaches tap too.
         */
        @Override public boolean performClick() { super.performClick(); does.tap(); return true; }
        private long downAt;

        @Override protected void onDraw(Canvas g) {
            // r is 40% of the smaller side. A 200 by 200 view gives r 80 and a halo of radius
            // 94.4.
            float w = getWidth(), h = getHeight(), cx = w / 2, cy = h / 2, r = Math.min(w, h) * 0.40f;
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x33F2DFB2); // soft halo behind the mark
            g.drawCircle(cx, cy, r * 1.18f, p);
            if (face != 0) { p.setColor(face); g.drawCircle(cx, cy, r, p); }
            if (holding && !held) { // the hold filling up
                // f is the share of the 600 ms hold gone by. After 300 ms, f is 0.5 and the disc
                // reaches half the radius. Frames keep being posted until the hold fires or the
                // finger lifts.
                float f = Math.min(1f, (SystemClock.uptimeMillis() - downAt) / 600f);
                p.setColor(face != 0 ? 0x331A1405 : 0x40F2DFB2);
                g.drawCircle(cx, cy, r * f, p);
                postInvalidateOnAnimation();
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(4, r * 0.12f));
            // At r 80 the dark band is 16 wide, and the gold rim drawn over it at the same radius
            // is 5.6 wide. Without a score, the rim color is drawn 9.6 wide.
            if (score != null) { // a dark outer band under a thin light rim
                p.setColor(0xFF0B0B0B);
                p.setStrokeWidth(Math.max(6, r * 0.2f));
                g.drawCircle(cx, cy, r, p);
                p.setStrokeWidth(Math.max(3, r * 0.07f));
                p.setColor(0xFFFFB612);
            } else p.setColor(rim);
            g.drawCircle(cx, cy, r, p);
            if (score != null) { // the score inside the ring
                // The text keeps the gold color set for the rim. Dropping the baseline by 0.15r
                // roughly centers it vertically.
                p.setStyle(Paint.Style.FILL);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTextSize(r * 0.42f);
                p.setTypeface(Plain.uiBold(getContext()));
                g.drawText(score, cx, cy + r * 0.15f, p);
            }
        }
    }
}
