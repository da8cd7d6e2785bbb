package io.torrafen.arc.alpha2;

import java.io.IOException;
import java.util.Map;

/**
 * Long-polls the ARC's wake stream while anyone holds it. Every new wake is
 * forwarded to the sink and the cursor advanced past it.
 */
final class WakeStream {

    /** Seconds to wait after successive failures; reset after a good read. */
    static final int[] BACKOFF_S = {2, 5, 15, 30, 60};

    /** Seconds the ARC may hold a read open. */
    static final int WAIT_S = 50;

    /** Who currently holds the stream open; it stops when the set empties. */
    private final java.util.Set<String> holders = new java.util.LinkedHashSet<>();
    /**
     * The thread allowed to loop; stop() clears it so an older thread fails mine() and exits.
     */
    private Thread loop;
    /**
     * The open long-poll, kept so stop() can disconnect it; a blocking read doesn't end on
     * interrupt alone.
     */
    private final java.util.concurrent.atomic.AtomicReference<java.net.HttpURLConnection> inFlight =
            new java.util.concurrent.atomic.AtomicReference<>();
    /**
     * Status for display, written by the loop thread.
     */
    volatile int delivered;
    volatile String last = "not held";

    interface Sink { void wake(Map<String, Object> wake); }
    interface Cursor { long get(); void set(long id); }
    interface Source { Arc arc(); }

    private final Source source;
    private final Sink sink;
    private final Cursor cursor;
    private final int waitS;

    WakeStream(Source source, Sink sink, Cursor cursor, int waitS) {
        this.source = source;
        this.sink = sink;
        this.cursor = cursor;
        this.waitS = waitS;
    }

    /** Adds a holder and starts the loop if it isn't running. */
    synchronized void hold(String who) {
        // Holders are a set: holding twice under one name needs only one release.
        holders.add(who);
        if (loop == null) {
            loop = new Thread(this::run, "wake-stream");
            loop.setDaemon(true);
            loop.start();
        }
    }

    /** Removes a holder; the stream stops when none is left. */
    synchronized void release(String who) {
        // Releasing an unknown name still stops the stream when none is left.
        holders.remove(who);
        if (holders.isEmpty()) stop();
    }

    synchronized boolean held() { return !holders.isEmpty(); }

    synchronized boolean heldBy(String who) { return holders.contains(who); }

    private synchronized void stop() {
        Thread t = loop;
        // Cleared before the interrupt so mine() is false even if the interrupt lands outside a
        // sleep.
        loop = null;
        last = "not held";
        if (t != null) t.interrupt();
        java.net.HttpURLConnection c = inFlight.getAndSet(null);
        if (c != null) try { c.disconnect(); } catch (RuntimeException ignored) {}
    }

    /** Whether this thread is still the live loop and the stream is still held. */
    private synchronized boolean mine() {
        // After a stop and a new hold, only the new thread passes this.
        return loop == Thread.currentThread() && held();
    }

    private void run() {
        // Indexes BACKOFF_S; reset after a good read.
        int fails = 0;
        while (mine()) {
            Arc api = source.arc();
            if (api == null || api.token == null) { // no server or not signed in
                last = "not signed in";
                if (!pause(60)) return;
                continue;
            }
            try {
                long after = cursor.get();
                // The call hands its connection to inFlight.set so stop() can cut the wait short.
                Arc.Reply reply = api.wakeStream(after, waitS, inFlight::set);
                inFlight.set(null);
                if (!mine()) return;
                // A rejected key waits five minutes and doesn't count as a failure.
                if (reply.code == 401 || reply.code == 403) {
                    last = "the ARC doesn't know this phone's key";
                    if (!pause(300)) return;
                    continue;
                }
                if (!reply.ok()) throw new IOException("HTTP " + reply.code);
                // Ids not above the highest seen are skipped, so repeats and lower ids arriving
                // late are dropped.
                long top = cursor.get();
                for (Object item : reply.list("wakes")) {
                    Map<String, Object> wake = Arc.map(item);
                    long id = Arc.num(wake, "id", 0L);
                    if (id <= top) continue; // already seen
                    sink.wake(wake);
                    delivered++;
                    top = id;
                    // Set only after the sink has the wake.
                    cursor.set(top); // advanced after the forward
                }
                // The reply's own cursor may be ahead of the last wake.
                long rawLast = Arc.num(reply.m, "last", top);
                // The cursor only moves forward.
                if (rawLast > top) { top = rawLast; cursor.set(top); }
                fails = 0;
                last = "held";
            } catch (IOException | RuntimeException e) {
                inFlight.set(null);
                if (!mine()) return;
                last = "can't reach the ARC; trying again";
                // Successive failures wait 2, 5, 15, 30, then 60 s every time after.
                if (!pause(BACKOFF_S[Math.min(fails++, BACKOFF_S.length - 1)])) return;
            }
        }
    }

    /** Interruptible sleep; false when interrupted or no longer the live loop. */
    private boolean pause(int seconds) {
        // The long multiply keeps large second counts from overflowing int.
        try { Thread.sleep(seconds * 1000L); } catch (InterruptedException e) { return false; }
        return mine();
    }
}
