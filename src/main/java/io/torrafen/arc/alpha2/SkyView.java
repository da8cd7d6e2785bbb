package io.torrafen.arc.alpha2;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Map;
import java.util.TimeZone;

/**
 * The sky scene. Drawing lives in SkyRenderer and pacing in SkyScene; this
 * view coordinates frames, power state, sun/moon scrubbing and building taps.
 */
final class SkyView extends View {

    /**
     * Receives the facts of each drawn frame: the shown instant, the wall
     * clock, the first value of {@code Sky.sun} for the shown instant, the
     * latest alert and the pace.
     */
    interface Watcher {
        void sky(long at, long now, double sunAngle, Map<String, Object> alert, int pace);
    }

    private final SkyRenderer sky = new SkyRenderer();
    private final SkyRenderer.Frame frame = new SkyRenderer.Frame();

    /**
     * The only repaint runnable; every path calls removeCallbacks(tick) before posting it again,
     * so at most one delayed repaint is ever pending.
     */
    private final Runnable tick = () -> invalidate();

    // wall time of the last draw and animation time of the last frame
    private long lastDraw = -1L;
    private long lastAnim = -1L;
    private Watcher watcher;
    private float dockTop = -1f;
    private float dockPx;
    private boolean charging = true;
    private boolean screenOn = true;
    private boolean saver;
    private int battery = 100;
    private boolean live;
    /**
     * Origin of the animation clock: frame.anim is uptime minus this, so motion starts at zero
     * when the view is built.
     */
    private long born = SystemClock.uptimeMillis();

    // ghost: lay out the scene without drawing it; scrubs go to the wallpaper
    private boolean ghost;

    SkyView(Context context) {
        super(context);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // motion is on by default on TV
        live = Plain.tv(context);
    }

    /** Ghost mode: lay out only, and forward scrubs to the wallpaper. */
    void setGhost(boolean on) {
        if (on == ghost) return;
        ghost = on;
        kick();
    }

    /** Same as {@link #live(boolean)}. */
    void drift(boolean on) {
        live(on);
    }

    /** Turns scene motion on or off. */
    void live(boolean on) {
        if (on == live) return;
        live = on;
        kick();
    }

    /** Sets the renderer's weather band and redraws. */
    void band(float b) {
        sky.band = b;
        invalidate();
    }

    /** The dock's top and height; touches there are left to the dock. */
    void setDock(float top, float px) {
        if (top == dockTop && px == dockPx) return;
        dockTop = top;
        dockPx = px;
        invalidate();
    }

    void watch(Watcher w) { watcher = w; }

    /** The current frame pace from power, motion and ambient state. */
    int pace() {
        // onDraw treats STILL as still: motion is off and scrub offsets snap to zero.
        return SkyScene.capped(SkyScene.paceInLight(SkyScene.pace(charging, battery, saver,
                Pace.stop(), Plain.motion(), Plain.tv(getContext())), SkyScene.ambient()));
    }

    /** Paint only while actually displayed on a lit screen. */
    private boolean shown() {
        return isShown() && getWindowVisibility() == View.VISIBLE && screenOn && !SkyScene.eyesOff();
    }

    /**
     * Restarts pacing after a state change. A hidden view gets no invalidate, so no repaint chain
     * runs until visibility returns.
     */
    private void kick() {
        removeCallbacks(tick);
        if (shown()) invalidate();
    }

    // -- after a release the scrub offsets ease back to zero ----------------
    private long sunOff;
    private long moonOff;
    private long releasedSun;
    private long releasedMoon;
    private long releasedAt = -1L;

    @Override
    protected void onDraw(Canvas canvas) {
        long nowReal = System.currentTimeMillis();
        int pace = pace();
        boolean live = this.live && pace != SkyScene.STILL;
        // a released scrub eases back to the real instant
        if (releasedAt >= 0) {
            // Time since release, on the uptime clock, so wall-clock changes do not disturb the
            // easing.
            long t = SystemClock.uptimeMillis() - releasedAt;
            sunOff = pace == SkyScene.STILL ? 0 : SkyScene.eased(releasedSun, t);
            moonOff = pace == SkyScene.STILL ? 0 : SkyScene.eased(releasedMoon, t);
            // Only when both offsets reach zero is the release over; at STILL this happens on the
            // first frame.
            if (sunOff == 0 && moonOff == 0) releasedAt = -1;
        }
        // While easing, frames keep coming at the current pace, even with motion off.
        boolean busy = releasedAt >= 0;
        long anim = SystemClock.uptimeMillis() - born;
        frame.now = nowReal;
        frame.sunOffset = sunOff;
        frame.moonOffset = moonOff;
        frame.anim = anim;
        frame.live = live;
        frame.pace = pace;
        frame.dockTop = dockTop;
        frame.dockPx = dockPx;
        frame.heading = SkyScene.heading();
        frame.dim = SkyScene.dim(SkyScene.ambient());
        // a pending alert flash shows on this frame, never in ghost mode
        frame.flash = flashNext && !ghost;
        // Needs a previous frame time, so the first frame after construction never strikes.
        frame.bolt = live && lastAnim >= 0 && SkyScene.strike(lastAnim, anim);
        // The pending flash is used up by this frame, even in ghost mode where it is not shown.
        flashNext = false;
        String key = SkyRenderer.cityName(getContext());
        double[] home = SkyScene.city(key);
        TimeZone zone = SkyScene.zone(key);
        if (ghost) place(home, zone);
        else sky.draw(getContext(), canvas, getWidth(), getHeight(), frame);

        lastDraw = nowReal;
        lastAnim = anim;

        // a new alert id may flash the next frame, if the alert rules allow it
        Map<String, Object> latest = sky.lastAlert;
        String id = latest == null ? null : Arc.str(latest, "id");
        // alertId is updated even while hidden, so an alert that arrives unseen never flashes
        // later.
        if (id != null && !id.equals(alertId) && shown())
            flashNext = Alerts.met(this, latest, zone);
        alertId = id;

        // The watcher gets the scrubbed instant (real time plus the sun offset). The moon offset
        // is not included.
        if (watcher != null) watcher.sky(nowReal + sunOff, nowReal,
                Sky.sun(home[0], home[1], nowReal + sunOff)[0], latest, pace);

        removeCallbacks(tick);
        boolean pulse = live && !ghost
                || latest != null && AlertsRules.pulses(latest, pace);
        // With no pulse and no easing the pace passed is STILL. A result of zero or less schedules
        // nothing; the view then waits for kick or invalidate.
        long next = SkyScene.nextRepaint(nowReal, lastDraw, shown(),
                pulse || busy ? pace : SkyScene.STILL, busy || flashNext);
        // a pending flash repaints soon
        if (flashNext && next > 0) next = SkyScene.FULL_MS;
        if (next > 0) postDelayed(tick, next);
    }

    // ghost mode: lay out the scene without drawing it
    private void place(double[] home, TimeZone zone) {
        sky.place(getContext(), getWidth(), getHeight(), frame, home[0], home[1]);
    }

    // touch state: the sun or moon is hit-tested like a slider thumb and
    // dragged sideways; plain taps may open a building
    private float downX, downY;
    private boolean tap;
    private int drag;
    private long downAt;

    boolean skyTouch(MotionEvent e) { return skyTouch(e, true); }

    /** With {@code allowDoor} false a tap never opens a building's door sheet. */
    boolean skyTouch(MotionEvent e, boolean allowDoor) {
        float x = e.getX(), y = e.getY();
        // the dock claims its own area; before the first layout the dock is
        // taken to start 110dp above the bottom
        float guard = dockTop > 0 ? dockTop : getHeight() - Plain.dp(getContext(), 110);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drag = NONE;
                tap = false;
                // Touches in the dock band are not consumed, so the dock receives them.
                if (DockRules.zone(y, guard, guard + dockPx) != 0)
                    return false;
                downX = x; downY = y; downAt = SystemClock.uptimeMillis();
                // the sun wins over the moon at the same spot
                if (!Float.isNaN(sky.sunX) && SkyScene.onBody(x, y, sky.sunX, sky.sunY, sky.sunR))
                    drag = SUN;
                else if (!Float.isNaN(sky.moonX) && SkyScene.onBody(x, y, sky.moonX, sky.moonY, sky.moonR))
                    drag = MOON;
                if (drag != NONE) {
                    releasedAt = -1;              // dragging cancels a release
                    // The drag resumes from the current, possibly half-eased offsets. This avoids
                    // a jump back to where the last drag ended.
                    sunBase = sunOff; moonBase = moonOff;
                    // Stops a scrolling parent from taking over the sideways drag.
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                // This is only a tap candidate. DOWN is not consumed, so the caller keeps the
                // gesture.
                tap = true;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (drag == SUN) {
                    // The offset follows the total distance from the down point, added to the
                    // base, so small moves do not add up error.
                    sunOff = sunBase + SkyScene.scrubSun(x - downX, getWidth());
                    scrubbed(false);
                    return true;
                }
                if (drag == MOON) {
                    moonOff = moonBase + SkyScene.scrubMoon(x - downX, getWidth());
                    scrubbed(false);
                    return true;
                }
                // Moving beyond touch slop turns the tap into a scroll, so no door opens.
                if (Math.hypot(x - downX, y - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) tap = false;
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL ends a drag the same way as UP, so an interrupted scrub still eases back.
                if (drag != NONE) {
                    // release: the offsets ease back to the real instant
                    drag = NONE;
                    releasedAt = SystemClock.uptimeMillis();
                    releasedSun = sunOff; releasedMoon = moonOff;
                    scrubbed(true);
                    return true;
                }
                // A door opens only on a real UP within the long-press timeout. CANCEL and long
                // presses never open one.
                if (allowDoor && tap && e.getActionMasked() == MotionEvent.ACTION_UP
                        && SystemClock.uptimeMillis() - downAt < ViewConfiguration.getLongPressTimeout()) {
                    tap = false;
                    // a plain tap on a building opens its door sheet
                    Buildings.Building door = buildingAt(x, y);
                    if (door != null) return DoorSheet.show(getContext(), door.id);
                }
                tap = false;
                return false;
            default:
                return false;
        }
    }

    private static final int NONE = 0, SUN = 1, MOON = 2;
    private long sunBase, moonBase;
    private String alertId;
    // the next drawn frame flashes for a newly arrived alert
    private boolean flashNext;

    /**
     * The building under a point of the laid-out skyline; null without a
     * layout, on the dock, without city data or when no building is hit.
     */
    Buildings.Building buildingAt(float x, float y) {
        float[] l = sky.lastLay;
        if (l == null || sky.lastModel == null) return null;
        // Points at or below the dock top never hit a building.
        if (dockTop > 0 && y >= dockTop) return null;   // the dock owns the lower shelf
        Buildings.City city = DoorSheet.city(getContext());
        if (city == null) return null;
        // lastLay holds scale and origin: screen to layout is (x - l[1]) / l[0]. With l = {2, 10,
        // 20}, point (50, 60) maps to (20, 20).
        float a = x - l[1], b = y - l[2];
        return Buildings.at(city, a / l[0], b / l[0]);
    }

    /** In ghost mode forwards the scrubbed offsets to the wallpaper; then redraws. */
    private void scrubbed(boolean release) {
        if (ghost) {
            try {
                Bundle b = new Bundle();
                b.putLong("sun", sunOff);
                b.putLong("moon", moonOff);
                b.putBoolean("release", release);
                // Needs this view's window token. Send failures are swallowed so a scrub still
                // redraws locally.
                WallpaperManager.getInstance(getContext()).sendWallpaperCommand(
                        getWindowToken(), "io.torrafen.arc.alpha2.SCRUB", 0, 0, 0, b);
            } catch (RuntimeException ignored) {}
        }
        removeCallbacks(tick);
        invalidate();
    }

    /** Follows battery, power-save and screen changes. */
    private final BroadcastReceiver power = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { readPower(i); kick(); }
    };

    private void readPower(Intent intent) {
        Context c = getContext();
        if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Percentage: level 37 of scale 50 gives 74. A missing level or zero scale keeps the
            // previous value.
            if (level >= 0 && scale > 0) battery = Math.round(level * 100f / scale);
            charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }
        if (intent != null && Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            screenOn = false;
        if (intent != null && Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
            screenOn = true;
        // Read on every call, including null. isInteractive overrides the screen on/off actions
        // just handled.
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            saver = pm.isPowerSaveMode();
            screenOn = pm.isInteractive();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        f.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        try {
            // ACTION_BATTERY_CHANGED is sticky, so registering returns the current battery state
            // at once. If registration fails, battery and charging keep their defaults.
            readPower(getContext().registerReceiver(power, f));
        } catch (RuntimeException e) { readPower(null); }
        // repaint when the scene's inputs change
        SkyScene.listen(() -> post(this::kick));
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        try { getContext().unregisterReceiver(power); }
        catch (RuntimeException ignored) {}
        // Paired with the listen call in onAttachedToWindow.
        SkyScene.listen(null);
        sky.recycle();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int vis) {
        super.onWindowVisibilityChanged(vis);
        // Becoming visible restarts the repaint chain. Hiding drops the pending tick so nothing
        // repaints unseen.
        if (vis == View.VISIBLE) invalidate();
        else removeCallbacks(tick);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int vis) {
        super.onVisibilityChanged(changedView, vis);
        if (vis == View.VISIBLE) invalidate();
        else removeCallbacks(tick);
    }
}
