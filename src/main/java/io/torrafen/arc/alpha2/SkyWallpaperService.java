/*
 * Runs the Sky as a live wallpaper: each engine paints one frame with SkyRenderer, then posts the
 * next repaint on the main looper after a delay that SkyScene.nextRepaint picks from pace,
 * visibility and screen state. Power-save and battery broadcasts refresh the charging, level and
 * saver fields that pace() reads. Visibility changes pair SenseSky.on/off and start or cancel the
 * repaint loop. Scrub commands set the sun and moon offsets directly, and a released throw eases
 * them back to zero over later frames.
 */
package io.torrafen.arc.alpha2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

/** The Sky as a live wallpaper: the app's Sky renderer drawn onto the wallpaper surface, repainted on a
 *  schedule that follows charging, battery level and battery saver. */
public class SkyWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() { return new SkyEngine(); }

    private final class SkyEngine extends Engine {
        private final SkyRenderer sky = new SkyRenderer();
        private final SkyRenderer.Frame fr = new SkyRenderer.Frame();
        /**
         * Every tick is posted here, so paint always runs on the main thread.
         */
        private final Handler h = new Handler(Looper.getMainLooper());
        /**
         * Base for the animation clock: anim counts uptime since this engine was created, so
         * wall-clock changes never make it jump.
         */
        private final long born = SystemClock.uptimeMillis();
        private boolean visible;
        private boolean saver;       // OS power-save mode
        /**
         * These defaults hold until the first battery broadcast is read.
         */
        private boolean charging = true;   // read from the sticky battery broadcast
        private int battery = 100;
        private int bottomInset;
        private long lastDraw = -1;
        /**
         * -1 means no frame has been drawn yet; lastAnim at -1 keeps lightning off the first
         * frame.
         */
        private long lastAnim = -1;
        // thumb-scrub: where the layers are (signed offsets), and a released throw
        private long sunOff, moonOff;
        /**
         * releasedAt is -1 when no throw is easing; releasedSun and releasedMoon are the offsets
         * at release, where the easing starts.
         */
        private long releasedAt = -1, releasedSun, releasedMoon;
        /**
         * Each evaluation of a method reference makes a new object, so reusing this one instance
         * is what lets removeCallbacks(tick) cancel the posted repaint.
         */
        private final Runnable tick = this::paint;       // bound once, never re-allocated

        // The Sky's pace from charging, battery level and battery saver; STILL means stopped.
        private int pace() {
            return io.torrafen.arc.alpha2.SkyScene.pace(charging, battery, saver, Pace.stop(), Plain.motion(), false);
        }

        // Power-save and battery changes re-read the power state and reschedule the next repaint.
        private final BroadcastReceiver power = new BroadcastReceiver() {
            // When visible, paint() calls schedule() again; the second call removes the tick
            // posted by the first, so only one repaint is ever pending.
            @Override public void onReceive(Context c, Intent it) { readPower(it); schedule(); if (visible) paint(); }
        };

        @Override public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // Scrub input arrives through onCommand, not touch events.
            setTouchEventsEnabled(false);
            saver = saverOn();
            IntentFilter f = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            f.addAction(Intent.ACTION_BATTERY_CHANGED);
            // For ACTION_BATTERY_CHANGED, registerReceiver returns the current sticky intent, so
            // battery and charging are known at once; if this throws, the defaults stay.
            try { readPower(registerReceiver(power, f)); } catch (RuntimeException ignored) { }
        }

        @Override public void onDestroy() {
            // SenseSky is only switched off if visibility had switched it on, keeping the two
            // calls paired.
            if (visible) SenseSky.off(SkyWallpaperService.this);
            // Cancels any pending repaint so nothing draws after the renderer is recycled.
            h.removeCallbacks(tick);
            try { unregisterReceiver(power); } catch (RuntimeException ignored) { }
            sky.recycle();
            super.onDestroy();
        }

        boolean saverOn() {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            return pm != null && pm.isPowerSaveMode();
        }
        boolean screenOn() {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            return pm == null || pm.isInteractive();
        }
        /** Read the sticky ACTION_BATTERY_CHANGED — plugged state and the battery percentage. */
        void readPower(Intent it) {
            saver = saverOn();
            // A power-save broadcast or a null sticky intent only refreshes saver.
            if (it == null || !Intent.ACTION_BATTERY_CHANGED.equals(it.getAction())) return;
            int lvl = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scl = it.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // For example, level 37 with scale 50 gives 74; a missing level or zero scale keeps
            // the last value.
            if (lvl >= 0 && scl > 0) battery = Math.round(lvl * 100f / scl);
            // Any nonzero plugged source counts as charging.
            charging = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }

        @Override public void onVisibilityChanged(boolean nowVisible) {
            if (nowVisible) SenseSky.on(SkyWallpaperService.this); else SenseSky.off(SkyWallpaperService.this);
            visible = nowVisible;
            if (visible) paint(); else h.removeCallbacks(tick);
        }

        @Override public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // The new inset takes effect on the next paint, where it lifts dockTop.
            bottomInset = insets.getSystemWindowInsetBottom();
        }

        @Override public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            if (visible) paint();
        }

        @Override public void onSurfaceDestroyed(SurfaceHolder holder) {
            if (visible) SenseSky.off(SkyWallpaperService.this);
            // Clearing visible stops broadcasts and scrub commands from painting onto a surface
            // that is gone.
            visible = false;
            h.removeCallbacks(tick);
            super.onSurfaceDestroyed(holder);
        }

        @Override public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean sync) {
            // Without the release flag, any easing throw is cancelled so the layers stay where the
            // finger put them.
            if ("io.torrafen.arc.alpha2.SCRUB".equals(action) && extras != null) {
                sunOff = extras.getLong("sun", 0);
                moonOff = extras.getLong("moon", 0);
                if (extras.getBoolean("release", false)) {
                    releasedAt = SystemClock.uptimeMillis();
                    releasedSun = sunOff; releasedMoon = moonOff;
                } else releasedAt = -1;
                if (visible) paint();
            }
            return null;
        }

        private void schedule() {
            h.removeCallbacks(tick);
            // A non-positive delay posts nothing, which ends the repaint loop until something
            // calls paint or schedule again.
            long next = SkyScene.nextRepaint(System.currentTimeMillis(), lastDraw, visible && screenOn(), pace(), releasedAt >= 0);
            if (next > 0) h.postDelayed(tick, next);
        }

        private void paint() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                // lockCanvas may return null while the surface is not ready; the frame is then
                // skipped, but the next repaint is still scheduled.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    long now = System.currentTimeMillis();
                    int pace = pace();
                    if (releasedAt >= 0) {               // the throw eases the layers home, not cuts them
                        long dt = SystemClock.uptimeMillis() - releasedAt;
                        // When stopped (STILL), a throw snaps home instead of easing.
                        sunOff = pace == SkyScene.STILL ? 0 : SkyScene.eased(releasedSun, dt);
                        moonOff = pace == SkyScene.STILL ? 0 : SkyScene.eased(releasedMoon, dt);
                        // Once both offsets reach zero the throw ends, and later frames keep using
                        // sunOff and moonOff as they are.
                        if (sunOff == 0 && moonOff == 0) releasedAt = -1;
                    }
                    long anim = SystemClock.uptimeMillis() - born;
                    fr.now = now; fr.sunOffset = sunOff; fr.moonOffset = moonOff;
                    fr.anim = anim;
                    fr.live = pace != SkyScene.STILL;      // nothing is animated when stopped
                    fr.pace = pace;
                    float dp = getResources().getDisplayMetrics().density;
                    fr.dockPx = 92f * dp;
                    // For example, a height of 2400, an inset of 126 and a density of 3 give 2400
                    // - 126 - 330 = 1944.
                    fr.dockTop = canvas.getHeight() - bottomInset - 110f * dp;
                    // Lightning only on a live frame that follows an earlier one.
                    fr.bolt = fr.live && lastAnim >= 0 && SkyScene.strike(lastAnim, anim);
                    sky.draw(SkyWallpaperService.this, canvas, canvas.getWidth(), canvas.getHeight(), fr);
                    lastDraw = now;
                    // The strike check compares this value with the next frame's anim.
                    lastAnim = anim;
                }
            } catch (RuntimeException ignored) {
            } finally {
                // The canvas must be posted back whenever it was locked, even if drawing threw.
                if (canvas != null) try { holder.unlockCanvasAndPost(canvas); } catch (RuntimeException ignored) { }
            }
            // Runs after every attempt, drawn or not, so the loop keeps going.
            schedule();
        }
    }
}
