package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dock: a view holding seats around the O, plus the seams the dock
 * uses to reach the Sky, folders and the chip.
 */
interface DoorsDock {
    View view();

    void seats(String[] names);

    boolean over(float rawY);

    int seatAt(float xAbs);

    /** Pane width change - fixed docks may no-op. */
    void width(int paneW);

    /** What the dock reports back to its host. */
    interface Does {
        void dialChose(String choice);

        void tapO(View anchor);

        void holdO(float x, float y);

        void open(String key, View anchor);

        /** A seat was long-pressed. */
        void seatHeld(int seat, String key, View anchor);
    }

    /** The default dock: a Bar; the last touch position is kept so a
     *  held O can report where it was held. */
    final class OfBar implements DoorsDock {
        final Bar bar;

        private float lastX, lastY;

        OfBar(Context c, Does cb) {
            bar = new Bar(c, new Bar.Does() {
                @Override
                public void tap() { cb.tapO(OfBar.this.bar); }

                @Override
                public void held() { cb.holdO(lastX, lastY); }

                @Override
                public void open(String s, View page) {
                    cb.open(s, page);
                }

                @Override
                public void slotHeld(int i, String s, View page) {
                    cb.seatHeld(i, s, page);
                }
            });
            // Pass-through listener: records the raw touch position, never consumes.
            bar.setOnTouchListener((v, ev) -> {
                // Raw coordinates are screen-absolute rather than relative to the bar, so holdO
                // gets the position on screen.
                lastX = ev.getRawX();
                lastY = ev.getRawY();
                // Returning false leaves the event to the Bar, so its own tap and hold handling
                // still runs.
                return false;
            });
            bar.o("", false);
            bar.setContentDescription("The dock");
        }

        @Override
        public View view() { return bar; }

        @Override
        public void seats(String[] names) { bar.slots(names); }

        @Override
        public boolean over(float rawY) { return bar.over(rawY); }

        @Override
        public int seatAt(float xAbs) { return bar.slotAt(xAbs); }

        @Override
        public void width(int paneW) {
            // fixed width
        }
    }

    /** Puts a folder's content into the dock; false = not handled. */
    interface FolderSeats {
        boolean put(Activity a, String room);
    }

    /** Folder plumbing; default is a no-op. */
    final class Folders {
        /**
         * Replaced by assigning a new hook; the default declines every folder, so callers must
         * handle the false case.
         */
        static FolderSeats it = (a, s) -> false;

        private Folders() {}
    }

    /** The status chip. */
    interface Chip {
        void alert(String text);

        /** The sky's shown instant in ms, 0 when it is back at now; default no-op. */
        default void time(long atMillis) {}
    }

    final class Chips {
        /**
         * Null until something assigns it, so readers must check before use.
         */
        static Chip current;

        private Chips() {}
    }

    /** The Sky's touch hook; no-op until installed. */
    final class SkyTouch {
        /**
         * Until replaced, no touch is ever consumed and taps are ignored.
         */
        static Sky it = new Sky() {
            @Override
            public boolean touch(Activity a, MotionEvent ev) {
                return false;
            }

            @Override
            public void tap(Activity a, float x, float y) {}
        };

        private SkyTouch() {}
    }

    /** Touches handed to the Sky; touch returns true only when the Sky
     *  took it. */
    interface Sky {
        boolean touch(Activity a, MotionEvent ev);

        void tap(Activity a, float x, float y);
    }
}
