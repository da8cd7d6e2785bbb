package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntConsumer;

/** The dock wired for home: seat and O events are handed to the home's
 *  {@link DoorsDock.Does}, and the sky feeds the dock and its chip. */
final class DockForHome implements DoorsDock {
    final Dock dock;

    DockForHome(Activity activity, Does home,
                Function<String, List<String>> foldersOf, Function<String, String> titleOf,
                IntConsumer onAssignDial) {
        // Every callback is passed straight to home, and a missing lookup or a null answer is
        // replaced by a default, so the dock never receives null from folderApps or roomTitle.
        dock = new Dock(activity, new Dock.Does() {
            @Override public void open(String key, View from) {
                home.open(key, from);
            }
            @Override public void seatHeld(int seat, String key, View from) {
                home.seatHeld(seat, key, from);
            }
            @Override public void fill(int seat) {
                // An empty seat is handled like a held seat with nothing in it.
                home.seatHeld(seat, null, DockForHome.this.dock);
            }
            @Override public void oOpens(String choice, View from, boolean fromDial) {
                // dialChose runs before tapO, and only when the flag is set, so home already holds
                // the new choice when the tap arrives.
                if (fromDial) home.dialChose(choice);
                home.tapO(from);
            }
            @Override public List<String> folderApps(String room) {
                List<String> apps = foldersOf == null ? null : foldersOf.apply(room);
                // Never null: with no lookup, or a null answer, the dock gets a fresh empty list
                // it may change.
                return apps == null ? new ArrayList<>() : apps;
            }
            @Override public String roomTitle(String room) {
                String title = titleOf == null ? null : titleOf.apply(room);
                // With no title from the lookup, the room code is capitalised, e.g. "finance"
                // becomes "Finance".
                return title == null ? DockRules.title(room) : title;
            }
            @Override public void assignDialSeat(int seat) {
                if (onAssignDial != null) onAssignDial.accept(seat);
            }
        });
        // In DockRules.maxSeats, a door of 2 or more allows four seats per side.
        dock.setDoor(DockRules.FULL);
        dock.setContentDescription("The dock");
    }

    @Override public View view() { return dock; }

    @Override public void seats(String[] seats) { dock.setSeats(seats); }

    @Override public void width(int width) {
        // Repeated calls with the same width do nothing.
        if (width != dock.width()) dock.setWidth(width);
    }

    @Override public boolean over(float rawY) { return dock.over(rawY); }

    @Override public int seatAt(float rawX) {
        int seat = dock.seatAt(rawX);
        // Every negative seat becomes -1, so callers cannot tell the O apart from a point past the
        // margins.
        return seat < 0 ? -1 : seat;
    }

    /** The dial's six assigned destinations. */
    void dial(String[] seats) { dock.setOSeats(seats); }

    /** What the O opens. */
    void opens(String choice) { dock.setOOpens(choice); }

    /**
     * Wires the sky and the dock together: sky touches and taps, folders
     * docking on the first empty seat, the dock's place over the sky, and
     * the chip's time and alert, all from one watch listener.
     */
    static void wire(Activity activity, SkyView sky, DockForHome home) {
        sky.live(true);
        // Raw screen coordinates are turned into sky-view coordinates here.
        DoorsDock.SkyTouch.it = new DoorsDock.Sky() {
            @Override public boolean touch(Activity host, MotionEvent raw) {
                int[] at = new int[2];
                sky.getLocationOnScreen(at);
                // The event is copied so the caller's raw event keeps its screen coordinates. The
                // finally block recycles the copy even if skyTouch throws.
                MotionEvent local = MotionEvent.obtain(raw);
                local.setLocation(raw.getRawX() - at[0], raw.getRawY() - at[1]);
                try {
                    return sky.skyTouch(local, false);
                } finally {
                    local.recycle();
                }
            }

            /** Opens the sheet of the building under the tap, if any. */
            @Override public void tap(Activity host, float rawX, float rawY) {
                int[] at = new int[2];
                sky.getLocationOnScreen(at);
                Buildings.Building hit = sky.buildingAt(
                        rawX - at[0], rawY - at[1]);
                if (hit != null) DoorSheet.show(host, hit.id);
            }
        };
        // A new folder docks on the first empty seat; false when every seat is held.
        DoorsDock.Folders.it = (host, room) -> {
            // The seats are read fresh on each call, and the search starts at index 0, the outer
            // left seat in DockRules' layout.
            String[] seats = home.dock.seats();
            for (int index = 0; index < seats.length; index++) {
                if (seats[index] == null) {
                    home.dock.setSeat(index, DockRules.folder(room));
                    return true;
                }
            }
            return false;
        };

        // This runs after every layout. It gives the sky the dock's top relative to the sky's own
        // top, and the dock's new height (b - t).
        home.dock.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            int[] here = new int[2];
            int[] over = new int[2];
            v.getLocationOnScreen(here);
            sky.getLocationOnScreen(over);
            sky.setDock(here[1] - over[1], b - t);
        });

        // One-element arrays let the listener keep state between calls. They hold what the chip
        // was last told, so the chip is only called on a change.
        final String[] saidAlert = {null};
        final long[] saidMinute = {0};
        sky.watch((atMillis, nowMillis, sunAngle, alert, pace) -> {
            home.dock.sky(atMillis, nowMillis, sunAngle, alert, pace);
            // The chip shows a time only while the sky is more than a minute
            // away from the real clock.
            long minute = Math.abs(atMillis - nowMillis) > 60000L
                    ? atMillis / 60000L : 0;
            // A minute of 0 means "no time". With the sky 90 s off the clock, the minute is
            // atMillis / 60000; within 60 s it drops to 0 and the chip gets time(0).
            if (minute != saidMinute[0]) {
                saidMinute[0] = minute;
                // The remembered value is updated even when no chip is current, so a chip that
                // appears later is told only after the value next changes.
                if (DoorsDock.Chips.current != null)
                    DoorsDock.Chips.current.time(minute == 0 ? 0 : atMillis);
            }
            // No alert gives a null chip, and a null chip clears an alert that was shown.
            String chip = alert == null ? null : AlertsRules.chip(alert,
                    SkyScene.zone(SkyRenderer.cityName(activity)));
            if (!java.util.Objects.equals(chip, saidAlert[0])) {
                saidAlert[0] = chip;
                if (DoorsDock.Chips.current != null)
                    DoorsDock.Chips.current.alert(chip);
            }
        });
    }

    @Override public String toString() { return "DockForHome(" + dock + ")"; }
}
