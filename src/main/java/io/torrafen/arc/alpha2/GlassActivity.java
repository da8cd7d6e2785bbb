package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The front door: the glass with its O. You tap the O; you say it. You hold
// the O; you take Settings. You drag out of the O; you lean into a bay.
public class GlassActivity extends Activity {
    /**
     * Stays null when onCreate hands off to first run, which is why the lifecycle and back
     * handling check it before use.
     */
    private GlassView glass;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Static and single-threaded, so ARC calls from every instance run one at a time in the order
     * they were submitted.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    // Whether we're at home, as Place reports it; null until it says.
    private Boolean atHome;
    // Who Company reports as near, if anyone.
    private String near;
    private Place place;
    private Company company;

    // True while we're on the glass, so the table poll only runs while
    // there's somewhere to show it.
    private boolean front;
    /**
     * Runs on the main looper. It re-posts itself every 30 s only while front is set and
     * PhoneDoor.polls agrees, and onPause removes it.
     */
    private final Runnable table = new Runnable() {
        @Override public void run() {
            if (!front) return;
            checkTable();
            // Keep polling only while PhoneDoor says so; onResume() starts
            // it again.
            if (PhoneDoor.polls(GlassActivity.this)) main.postDelayed(this, 30000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Not signed in: hand off and finish before any view or listener exists, leaving glass,
        // place and company null.
        if (!Prefs.signedIn(this)) {
            startActivity(new Intent(this, FirstRunActivity.class));
            finish();
            return;
        }
        // Must come before setContentView, since Android refuses window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        glass = new GlassView(this);
        setContentView(glass);
        glass.setOnTouchListener(new Drag());

        // These keep themselves fresh and re-draw us; we just hold them.
        place = new Place(this, at -> { atHome = at; show(); });
        // Only a non-null code that differs from the last one counts as an arrival. A repeat or a
        // null (nobody near) updates the glass but is never relayed.
        company = new Company(this, who -> { boolean arrival = who != null && !who.equals(near); near = who; show(); if (arrival) relayNear(who); });

        show();                                   // so the very first frame is right
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (glass == null) return;                // onCreate finished the trip to setup; nothing to hold yet
        front = true;
        hideStatusBar();
        place.start();
        company.start();
        PhoneDoor.front(this);
        // A wake meant for the table raises the notch.
        Wakes.front = who -> { if (WakeRules.table(who) && glass != null) glass.notch(true); };
        refreshMe();                              // fresh you, off the ARC
        main.postDelayed(table, 1500);            // see the ask-table, a breath after we land
        show();
    }

    @Override
    protected void onPause() {
        // Cleared first so a table run already queued on the looper returns without work.
        front = false;
        Wakes.front = null;
        main.removeCallbacks(table);
        if (place != null) place.stop();
        if (company != null) company.stop();
        PhoneDoor.back(this);                     // back to normal
        super.onPause();
    }

    // Back first lets go of a lean; on the "home" way it only dims the glass
    // once; otherwise it leaves.
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // -1 means resting, so only an active lean is let go here.
        if (glass != null && glass.leaning() != -1) { glass.lean(-1); return; }  // steps the dial out
        if ("home".equals(Prefs.way(this))) {
            if (glass != null) glass.dimOnce();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideStatusBar();
    }

    // Hides the status bar, and on Q and up claims the side edges back from
    // the system's gestures.
    private void hideStatusBar() {
        Window w = getWindow();
        // API 30 and up use the insets controller; the bar can be swiped back briefly. Older
        // versions use the immersive flags.
        if (Build.VERSION.SDK_INT >= 30) {
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController wic = w.getInsetsController();
            if (wic != null) {
                wic.hide(WindowInsets.Type.statusBars());
                wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Gesture exclusion rects exist only from API 29.
        if (Build.VERSION.SDK_INT >= 29 && glass != null) {
            // post, because exclusion rects need a laid-out view to size them to
            glass.post(this::claimEdges);
        }
    }

    // The middle band of each side edge, claimed against the system's swipes:
    // 28dp wide, the middle ~200dp of each edge.
    private void claimEdges() {
        if (Build.VERSION.SDK_INT < 29 || glass == null) return;
        int w = glass.getWidth(), h = glass.getHeight();
        int band = Plain.dp(this, 28f), zone = Plain.dp(this, 200f);
        // With h = 2000 px and zone = 600 px (200dp at density 3), top = 700 and bot = 1300. If h
        // < zone, top clamps to 0 and the band runs to zone.
        int top = Math.max(0, h / 2 - zone / 2), bot = top + zone;
        List<Rect> rects = new ArrayList<>();
        rects.add(new Rect(0, top, band, bot));                // left edge
        rects.add(new Rect(w - band, top, w, bot));           // right edge
        glass.setSystemGestureExclusionRects(rects);
    }

    // Paint the glass from what we know, via Panes.
    private void show() {
        Panes.In in = new Panes.In();
        in.signedIn = Prefs.signedIn(this);
        in.seat = Prefs.seatLabel(this);
        in.home = Prefs.homeLabel(this);
        in.placeOn = Prefs.placeOn(this);
        in.companyOn = Prefs.companyOn(this);
        in.atHome = atHome;
        in.near = near;
        Panes.Out out = Panes.glass(in, 0xFFC9A0FF);
        // Only appended when there is a line to append to.
        if (Plain.kitCcc(this) && out.line != null) out.line += " · work";
        glass.set(out, Prefs.simple(this));       // simple wears the words
    }

    // A fresh read off the ARC: does it still know this phone's key.
    // Quietly (the Settings screen does its own).
    private void refreshMe() {
        Arc arc = Prefs.arc(this);
        if (arc == null) return;
        background.execute(() -> {
            try {
                Arc.Reply r = arc.me();
                // Boolean.FALSE.equals treats a missing or non-boolean signed_in as not false.
                if (r.code == 401 || (r.code == 200 && Boolean.FALSE.equals(r.m.get("signed_in")))) {
                    // a 401, or signed_in:false: both are "the ARC doesn't
                    // know you", not "can't reach it"
                    main.post(() -> Plain.note(GlassActivity.this,
                            "The ARC doesn't know this phone's key any more. Hold the O → Keys → Sign in again."));
                    return;
                }
                // Any other code leaves the saved profile and the glass as they were.
                if (r.ok()) {
                    Prefs.saveMe(GlassActivity.this, r.m);
                    main.post(GlassActivity.this::show);
                }
            } catch (IOException e) {
                // offline: the glass keeps what it last said
            }
        });
    }

    // Tell the ARC who's near. Fire-and-forget; a miss is ignored.
    private void relayNear(String code) {
        Arc arc = Prefs.arc(this);
        if (arc == null) return;
        background.execute(() -> {
            try { arc.near(code); } catch (IOException ignored) {}
        });
    }

    // Fetch the table, skip what's mine, and raise the notch only if there's
    // something on it past where we last looked.
    private void checkTable() {
        Arc arc = Prefs.arc(this);
        if (arc == null) return;
        background.execute(() -> {
            try {
                Arc.Reply r = arc.table();
                // Stays empty when no ask from anyone else carries a t, which keeps fresh false.
                String newest = "";
                for (Object o : r.list("asks")) {
                    Map<String, Object> a = Arc.map(o);
                    // Your own asks never raise the notch.
                    if (Arc.yes(a, "mine")) continue;
                    String t = Arc.str(a, "t");
                    if (t != null) {
                        // keep the newest timestamp seen
                        if (t.compareTo(newest) > 0) newest = t;
                    }
                }
                // Timestamps are compared as plain strings against the last one seen.
                boolean fresh = !newest.isEmpty() && newest.compareTo(Prefs.seenAsk(this)) > 0;
                // Back to the main thread to touch the view. notch() only redraws when the value
                // changes.
                main.post(() -> glass.notch(fresh));
            } catch (IOException e) {
                // offline: leave the notch as it is
            }
        });
    }

    // Move into a bay: let go of the lean and open it, fading if motion is on.
    void openBay(int bay) {
        // Let go before leaving, so the O is resting when we come back.
        glass.lean(-1);
        startActivity(new Intent(this, BayActivity.class).putExtra("io.torrafen.arc.alpha2.BAY", bay));
        if (Plain.motion()) overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // The helm: tap the O = say it; hold it = Settings; drag = lean into a
    // bay, and let go far or fast enough to open it.
    private final class Drag implements View.OnTouchListener {
        /**
         * Per-gesture state, reset on every ACTION_DOWN.
         */
        boolean onO, moved, held;
        long down;
        int dir = -1;
        float x0, y0;
        VelocityTracker vt;

        // Hold the O for Settings, with a short buzz so it's felt.
        final Runnable hold = () -> {
            held = true;
            Senses.pattern(GlassActivity.this, new long[] { 0, 20 });
            startActivity(new Intent(GlassActivity.this, SettingsActivity.class));
        };

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Divide by density, so HelmRules gets distances in dp and velocities in dp/s.
            float s = getResources().getDisplayMetrics().density;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    x0 = e.getX(); y0 = e.getY(); down = e.getEventTime();
                    onO = glass.onO(x0, y0);
                    moved = false; held = false; dir = -1;
                    // Frees the last gesture's tracker before taking a new one.
                    if (vt != null) vt.recycle();
                    vt = VelocityTracker.obtain();
                    vt.addMovement(e);
                    // The hold is only armed when the touch starts on the O.
                    if (onO) main.postDelayed(hold, 500);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (vt != null) vt.addMovement(e);
                    float dx = (e.getX() - x0) / s;
                    float dy = (e.getY() - y0) / s;
                    int want = HelmRules.dragDir(dx, dy);
                    if (want == HelmRules.NONE) return true;     // no direction yet
                    moved = true;
                    main.removeCallbacks(hold);      // a dragging O isn't a standing one
                    // Can be -1 when the start point doesn't suit the direction; the lean then
                    // lets go.
                    int bay = bayFor(want);
                    // Lean only on a change, so leanAt, and with it the animation, isn't restarted
                    // on every move.
                    if (bay != dir) { dir = bay; glass.lean(bay); }
                    return true;
                case MotionEvent.ACTION_UP:
                    main.removeCallbacks(hold);
                    if (held) return true;           // the hold ran; nothing more
                    if (!moved) {
                        if (onO) {                   // a tap on the O = say it
                            v.performClick();
                            startActivity(new Intent(GlassActivity.this, SayActivity.class));
                        }
                        return true;
                    }
                    // 1000 gives px per second, which the division by s below turns into dp/s.
                    if (vt != null) { vt.addMovement(e); vt.computeCurrentVelocity(1000); }
                    float rx = (e.getX() - x0) / s, ry = (e.getY() - y0) / s;
                    float vx = vt == null ? 0 : vt.getXVelocity() / s;
                    float vy = vt == null ? 0 : vt.getYVelocity() / s;
                    // A quarter of the span along the drag: width for bays 1 and 3, height for 0
                    // and 2. At 1080 px wide and density 3 that is 360dp / 4 = 90dp.
                    float full = (dir == 3 || dir == 1 ? glass.getWidth() : glass.getHeight()) / s / 4f;
                    // dir is -1 when the drag moved but never matched a bay; that release only
                    // lets go.
                    if (dir != -1 && HelmRules.goes(rx, ry, vx, vy, full)) openBay(dir);
                    else glass.lean(-1);             // let go short: back, no bay
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // Handled like a short let-go: no bay, and no pending hold.
                    main.removeCallbacks(hold);
                    glass.lean(-1);
                    return true;
            }
            return true;
        }

        // Which bay a drag direction leans into, given where the drag
        // started; -1 when the start doesn't fit that direction.
        int bayFor(int dir) {
            // Direction 1 from the left edge opens bay 3, and 3 from the right edge opens bay 1.
            // Direction 0 must start at or below 72% of the height (1440 px of 2000). Direction 2
            // must start above that line and more than 40dp from the top.
            int w = glass.getWidth(), h = glass.getHeight();
            float edge = Plain.dp(GlassActivity.this, 32f);
            if (dir == HelmRules.RIGHT && x0 <= edge) return 3;
            if (dir == HelmRules.LEFT && x0 >= w - edge) return 1;
            if (dir == HelmRules.UP && y0 >= h * 0.72f) return 0;
            if (dir == HelmRules.DOWN && y0 <= h * 0.72f && y0 > Plain.dp(GlassActivity.this, 40f)) return 2;
            return -1;
        }
    }
}
