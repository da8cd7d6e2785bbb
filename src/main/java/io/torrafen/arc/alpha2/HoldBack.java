package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** Hold Back to leave: a dim grows while Back is held and the host leaves
 *    once the hold is long enough; shorter presses go to the host as a
 *    short Back. */
final class HoldBack {
    interface Host {
        /** A short Back; millis is how long it was held. */
        void shortBack(long millis);
        /** Called once when the hold lasts long enough to leave. */
        void leave();
    }

    private final Activity activity;
    private final Host host;
    private final View dim;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean holding;
    private boolean on;
    /** The registered back callback, if any. */
    private Object callback;
    private long downAt;

    /**
     * Runs on the main looper about every 16 ms; clearing holding ends the chain at its next run.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!holding) return;
            long held = SystemClock.uptimeMillis() - downAt;
            dim.setAlpha(VesselRules.dim(held));
            if (VesselRules.leaves(held)) {
                holding = false;
                // The release after leaving is swallowed once.
                swallow = true;
                dim.setAlpha(0f);
                host.leave();
            } else {
                main.postDelayed(this, 16);
            }
        }
    };

    HoldBack(Activity activity, FrameLayout root, Host host) {
        this.activity = activity;
        this.host = host;
        dim = new View(activity);
        dim.setBackgroundColor(0xFF000000);
        dim.setAlpha(0f);
        // The dim never takes touches, focus or accessibility.
        dim.setClickable(false);
        dim.setFocusable(false);
        dim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Added last, the dim covers the root's earlier children; top() restores that after later
        // additions.
        root.addView(dim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Brings the dim back above views added later. */
    void top() { dim.bringToFront(); }

    void start() {
        if (holding) return;
        holding = true;
        // A new hold clears a swallow left by a leave whose release never came.
        swallow = false;
        downAt = SystemClock.uptimeMillis();
        dim.bringToFront();
        // Removing first keeps a single tick chain running.
        main.removeCallbacks(tick);
        main.post(tick);
    }

    /** True when the next release follows a leave and is to be ignored. */
    private boolean swallow;

    void end(boolean canceled) {
        // After a leave, exactly one release is dropped instead of becoming a short Back.
        if (swallow) {
            swallow = false;
            return;
        }
        if (!holding) {
            // A release with no hold seen, as after reset(), still reaches the host as a short
            // Back of 0 ms.
            if (!canceled) host.shortBack(0);
            return;
        }
        holding = false;
        main.removeCallbacks(tick);
        dim.setAlpha(0f);
        if (!canceled) host.shortBack(SystemClock.uptimeMillis() - downAt);
    }

    /** Handles the Back key; true when the event was consumed. */
    boolean key(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Repeats are ignored, so keeping the key down does not restart the timer.
            if (event.getRepeatCount() == 0) start();
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            end(event.isCanceled());
        }
        // Every Back event is consumed, repeats and other actions included.
        return true;
    }

    /** Registers or removes the back callback on API 34 and above. */
    void on(boolean gate) {
        // Below API 34 the flag is still recorded but nothing is registered; Back must then arrive
        // through key().
        if (gate == on) return;
        on = gate;
        if (Build.VERSION.SDK_INT >= 34) {
            if (gate) {
                OnBackAnimationCallback cb = new OnBackAnimationCallback() {
                    @Override public void onBackStarted(BackEvent e) { start(); }
                    @Override public void onBackProgressed(BackEvent e) {}
                    // A cancelled gesture clears the dim without a short Back; only onBackInvoked
                    // counts as a release.
                    @Override public void onBackCancelled() { end(true); }
                    @Override public void onBackInvoked() { end(false); }
                };
                callback = cb;
                activity.getOnBackInvokedDispatcher()
                        .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
            } else if (callback != null) {
                activity.getOnBackInvokedDispatcher()
                        .unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
                callback = null;
            }
        }
    }

    /** Stops any hold and clears the dim. */
    void reset() {
        // With swallow cleared, a release after this becomes a short Back of 0 ms.
        holding = false;
        swallow = false;
        main.removeCallbacks(tick);
        dim.setAlpha(0f);
    }
}
