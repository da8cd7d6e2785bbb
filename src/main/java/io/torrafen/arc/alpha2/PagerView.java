package io.torrafen.arc.alpha2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * A horizontal pager of full-width pages: it follows a drag, settles on
 * one page, and reports its gestures to the {@link Host}.
 */
final class PagerView extends ViewGroup {

    interface Host {
        /**
         * The finger's horizontal travel during a drag, with the edge strip
         * it began in (-1 left, 1 right, 0 neither); 0, 0 once it ends.
         */
        void dragging(float dx, int edge);

        /** A long press on {@code page} at (x, y). */
        void longPressed(int page, float x, float y);

        /** The kind of gesture that just ended, as LauncherRules.swipe reads it; 0 for none. */
        void swiped(int kind);

        /** Whether a vertical drag on {@code page} may be claimed by the pager. */
        boolean grid(int page);

        /** The page the pager settled on. */
        void settled(int page);

        /** How far (0..1) across the pages the pager is scrolled. */
        void scrolled(float fraction);

        /** Space kept clear below {@code page}'s content. */
        int bottomInset(int page);
    }

    private Host host;
    /**
     * In page units: 1.5 is halfway between the second and third pages.
     */
    private float scroll;          // 0..pages-1; a settle animates it
    private int index;
    private ValueAnimator anim;

    private float downX, downY, lastDx;
    private long downAt;
    private int fromEdge;
    private boolean dragging;
    private boolean vertical;   // a vertical drag
    private boolean locked;     // the pager takes no touches
    private final int slop;

    PagerView(Context c, Host host) {
        super(c);
        this.host = host;
        this.slop = ViewConfiguration.get(c).getScaledTouchSlop();
        setClipChildren(true);
    }

    int index() { return index; }

    /**
     * Stops the pager from taking touches, and cancels a pending long press.
     */
    void lock(boolean locked) {
        this.locked = locked;
        if (locked) removeCallbacks(longPress);
    }

    @Override protected void onMeasure(int ws, int hs) {
        int w = MeasureSpec.getSize(ws), h = MeasureSpec.getSize(hs);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(pageHeight(i, h), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(w, h);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        // Pages sit side by side, one width apart.
        for (int i = 0; i < getChildCount(); i++) {
            // Children stay fixed at i * w; the pager moves by scrolling itself.
            getChildAt(i).layout(i * w, 0, (i + 1) * w, pageHeight(i, h));
        }
        place();
    }

    /**
     * How tall page {@code i} is: the parent's height less the page's bottom inset.
     */
    private int pageHeight(int i, int parent) {
        // A negative inset counts as 0, and the height never goes below 0.
        return Math.max(0, parent - Math.max(0, host.bottomInset(i)));
    }

    private void place() {
        int w = getWidth();
        // Before the first layout there is no width to scroll by.
        if (w == 0) return;
        // For example, scroll 1.5 at width 1080 gives scrollX 1620.
        setScrollX(Math.round(scroll * w));
        // 0 on the first page, 1 on the last.
        host.scrolled(getChildCount() > 1
                ? Math.max(0f, Math.min(1f, scroll / (getChildCount() - 1))) : 0f);
    }

    void go(final int to, boolean animate) {
        final int target = Math.max(0, Math.min(getChildCount() - 1, to));
        // Set at once, before any animation ends; settled fires only at the end.
        index = target;
        // Cancelling calls onAnimationEnd, so the earlier target's settled still fires.
        if (anim != null) anim.cancel();
        // Jumps when motion is off or the view isn't laid out yet.
        if (!animate || !Plain.motion() || getWidth() == 0) {
            scroll = target;
            place();
            host.settled(target);
            return;
        }
        anim = ValueAnimator.ofFloat(scroll, target);
        anim.setDuration(260);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> {
            scroll = (float) a.getAnimatedValue();
            place();
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                host.settled(target);
            }
        });
        anim.start();
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        if (locked) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX(); downY = e.getY();
                downAt = e.getEventTime();
                vertical = false;
                dragging = false;
                // A 16dp strip at either side marks an edge drag.
                float strip = 16 * getResources().getDisplayMetrics().density;
                fromEdge = e.getX() < strip ? -1
                        : e.getX() > getWidth() - strip ? 1 : 0;
                // A touch during a settle stops the pager where it is until the touch ends.
                if (anim != null) anim.cancel();   // stop and catch it
                return false;   // child first; we steal on MOVE
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - downX, dy = e.getY() - downY;
                // Horizontal wins past one slop; vertical needs twice the slop, so diagonal drags
                // lean horizontal.
                if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    // Keeps ancestors from taking the drag once the pager has it.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                // A vertical drag is taken only on a page the host calls a grid.
                if (Math.abs(dy) > slop * 2 && Math.abs(dy) > Math.abs(dx)
                        && host.grid(index)) {
                    vertical = true;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A child kept the touch; finish a settle that the down stopped.
                if (scroll != index) go(index, true);
                return false;
            default:
                return false;
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (locked) return false;
        float dx = e.getX() - downX, dy = e.getY() - downY;
        switch (e.getActionMasked()) {
            // Reached when no child took the down; resets the gesture and arms the long press.
            case MotionEvent.ACTION_DOWN:
                downX = e.getX(); downY = e.getY();
                downAt = e.getEventTime();
                vertical = false;
                dragging = false;
                float strip = 16 * getResources().getDisplayMetrics().density;
                fromEdge = e.getX() < strip ? -1
                        : e.getX() > getWidth() - strip ? 1 : 0;
                removeCallbacks(longPress);
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !vertical) {
                    // A tie counts as horizontal here, unlike in onInterceptTouchEvent.
                    if (Math.abs(dx) > slop && Math.abs(dx) >= Math.abs(dy)) {
                        dragging = true;
                    } else if (Math.abs(dy) > slop * 2) {
                        vertical = true;
                    }
                    if (dragging || vertical) removeCallbacks(longPress);
                }
                if (dragging) {
                    lastDx = LauncherRules.drag(dx, index, getChildCount());
                    // Converts to pages: index 1 with lastDx 540 at width 1080 gives scroll 0.5.
                    // Max(1, …) avoids dividing by zero.
                    scroll = index - lastDx / Math.max(1, getWidth());
                    place();
                    host.dragging(dx, fromEdge);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                // 0, 0 tells the host the drag is over.
                host.dragging(0, 0);
                int kind = LauncherRules.swipe(dx, dy,
                        e.getEventTime() - downAt, getWidth(),
                        getResources().getDisplayMetrics().density, fromEdge,
                        !host.grid(index), host.grid(index));
                // A nudge within the slop is no gesture.
                if (!dragging && !vertical) kind = LauncherRules.STAY;
                // A vertical drag can't end as NEXT or PREV.
                if (vertical && (kind == LauncherRules.NEXT || kind == LauncherRules.PREV)) kind = LauncherRules.STAY;
                vertical = false;
                dragging = false;
                // Other kinds leave the pager where the drag stopped and let the host act on them.
                if (kind == LauncherRules.STAY || kind == LauncherRules.DRAWER || kind == LauncherRules.SHADE) {
                    go(index, true);   // spring back
                }
                host.swiped(kind);
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                host.dragging(0, 0);
                vertical = false;
                dragging = false;
                // A cancelled touch springs back and reports no swipe.
                go(index, true);
                return true;
            default: return true;
        }
    }

    @Override public boolean performClick() { return super.performClick(); }

    View page(int i) { return i >= 0 && i < getChildCount() ? getChildAt(i) : null; }

    /**
     * Fires after the long-press timeout unless the touch became a drag
     * or the pager was locked.
     */
    private final Runnable longPress = () -> {
        if (!dragging && !vertical && !locked) host.longPressed(index, downX, downY);
    };
}
