package io.torrafen.arc.alpha2;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The home's one pager: sky, rooms, worlds. PagerView does the paging; this asks the host
 * whether it is locked before every touch, and turns the swipes into page moves, up (the
 * drawer) and down (the shade). Pages added here go into the PagerView.
 */
final class OnePager extends FrameLayout {

    interface Host {
        /** The page the pager settled on. */
        void settled(int index);
        /** A swipe up: the drawer. */
        void up();
        /** A swipe down: the notification shade. */
        void down();
        /** While true the pager takes no touches; asked again before each one. */
        boolean locked();
        /** How far (0..1) across the pages the pager is scrolled. */
        void scrolled(float fraction);
    }

    private final Host host;
    private final PagerView pages;

    OnePager(Context c, Host host) {
        super(c);
        this.host = host;
        pages = new PagerView(c, new PagerView.Host() {
            @Override public void dragging(float dx, int edge) {}
            @Override public void longPressed(int page, float x, float y) {}
            @Override public void swiped(int kind) { swipe(kind); }
            // Up and down are taken on every page.
            @Override public boolean grid(int page) { return true; }
            @Override public void settled(int page) { OnePager.this.host.settled(page); }
            @Override public void scrolled(float f) { OnePager.this.host.scrolled(f); }
            @Override public int bottomInset(int page) { return 0; }
        });
        super.addView(pages, -1, new FrameLayout.LayoutParams(-1, -1));
    }

    /** PagerView leaves a page turn to its host. An edge drag (TO_HERE from the left, TO_ABOARD
     *  from the right) is a plain page turn here. */
    private void swipe(int kind) {
        switch (kind) {
            case LauncherRules.NEXT: case LauncherRules.TO_ABOARD: go(index() + 1, true); break;
            case LauncherRules.PREV: case LauncherRules.TO_HERE: go(index() - 1, true); break;
            case LauncherRules.DRAWER: host.up(); break;
            case LauncherRules.SHADE: host.down(); break;
            default: break;
        }
    }

    @Override public void addView(View page) { pages.addView(page); }

    int index() { return pages.index(); }

    void go(int page, boolean animate) { pages.go(page, animate); }

    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        pages.lock(host.locked());
        return super.dispatchTouchEvent(e);
    }
}
