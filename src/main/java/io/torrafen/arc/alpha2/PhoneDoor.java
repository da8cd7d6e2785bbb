package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.widget.TextView;

import java.io.IOException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class PhoneDoor {
    private static final String PREFS = "phonedoor";
    private static final String KEY = "phonedoor:key";   // the TLS private key - lives in Keys, never the prefs XML
    private static final String WAKE = "phonedoor:wake"; // shared secret for wake requests

    private PhoneDoor() {}

    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }


    static boolean on(Context c) {
        return !Plain.tv(c) && !Plain.watch(c) && prefs(c).getBoolean("on", true);
    }

    /** Flip the switch. Turning it off lets go of the stream, closes the door
        service and asks the ARC to forget the door, best-effort. */
    static void setOn(Activity a, boolean on) {
        // Saved before acting, so on() reflects the new state at once.
        prefs(a).edit().putBoolean("on", on).apply();
        if (on) { front(a); return; }
        WakeStream s = stream(a);
        // Turning off lets go of all three holds, whatever took them.
        s.release("front"); s.release("door"); s.release("clock");
        DoorService.close(a);
        Arc arc = Prefs.arc(a);
        // The forget call is network work, so it runs on the background executor, never the
        // caller's thread.
        backgroundExecutor.execute(() -> {
            if (arc != null) try { arc.doorForget(); } catch (IOException ignored) {}
        });
    }

    static volatile boolean registered;
    static volatile boolean fallback;
    private static volatile Activity front;
    /** An activity came to the front: hold the stream when the rules say so,
        and open the door service on Wi-Fi or while clocked in, unless it is
        already running and registered. */
    static void front(Activity a) {
        if (!on(a)) return;
        front = a;
        // Cancels a let-go left pending by the previous activity's back(), so moving between
        // activities keeps the front hold.
        MAIN.removeCallbacks(LET_GO);
        askNotifyOnce(a);
        if (!Prefs.signedIn(a)) return;
        if (WakeRules.holdStream(true, true, true,
                DoorService.running, Prefs.clockedIn(a)))
            stream(a).hold("front");
        boolean clocked = Prefs.clockedIn(a);
        if (!Place.onWifi(a) && !clocked) return;
        // Skips reopening when the running door is registered, or when it is stream-only and the
        // phone is off Wi-Fi.
        if (DoorService.running && (registered
                || (DoorService.streamOnly && !Place.onWifi(a)))) return;
        fallback = !DoorService.open(a);
    }

    /** An activity left the front. The stream's front hold is let go only if
        nothing else comes to the front within three seconds. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable LET_GO = () -> {
        // Another activity reached the front during the delay, so the hold stays.
        if (PhoneDoor.front != null) return;
        // Reads the field rather than calling stream(), so a let-go never creates a stream.
        WakeStream s = PhoneDoor.stream;
        if (s != null) s.release("front");
    };
    static void back(Activity a) {
        if (front != a) return; // only the activity in front lets go
        front = null;
        // Restarts the timer so only one let-go is ever pending.
        MAIN.removeCallbacks(LET_GO);
        MAIN.postDelayed(LET_GO, 3000);
    }

    private static WakeStream stream;
    /**
     * Built once from the application context, so it outlives any activity. The cursor keeps the
     * stream position in Prefs across restarts.
     */
    static synchronized WakeStream stream(Context c) {
        if (stream == null) {
            Context app = c.getApplicationContext();
            stream = new WakeStream(
                () -> Prefs.arc(app),
                fields -> Wakes.show(app, fields),
                new WakeStream.Cursor() {
                    @Override public long get() { return Prefs.streamAfter(app); }
                    @Override public void set(long s) { Prefs.setStreamAfter(app, s); }
                },
                WakeStream.WAIT_S);
        }
        return stream;
    }

    /** The shift changed. Clocking in holds the stream and opens the door for
        the activity in front; clocking out lets go. */
    static void clockChanged(Context c) {
        if (!on(c)) return;
        if (Prefs.clockedIn(c)) {
            Activity a = front;
            // Clocking in only opens the door when an activity is in front to own it.
            if (a != null && !a.isFinishing()) {
                stream(a).hold("clock");
                if (DoorService.running && registered) return;
                fallback = !DoorService.open(a);
            }
        } else {
            stream(c).release("clock");
            // Only a stream-only door closes on clock-out; a Wi-Fi door stays open.
            if (DoorService.running && DoorService.streamOnly)
                DoorService.close(c);
        }
    }

    /** Whether to poll: the door fell back, is not running, or is not registered. */
    static boolean polls(Context c) {
        return fallback || !DoorService.running || !registered;
    }

    /** Ask for the notification permission once, on Android 13 and up, if it is
        not already allowed. */
    private static void askNotifyOnce(Activity a) {
        if (Build.VERSION.SDK_INT < 33) return;
        if (Prefs.askedNotify(a)) return;
        if (Wakes.allowed(a)) return;
        // Marked as asked before the request, so a denial is never asked again.
        Prefs.setAskedNotify(a);
        a.requestPermissions(
                new String[]{"android.permission.POST_NOTIFICATIONS"}, 77);
    }

    private static volatile PhoneDoorCore running;
    private static final ExecutorService backgroundExecutor =
            Executors.newSingleThreadExecutor();

    static boolean running() {
        PhoneDoorCore d = running;
        // A door counts as running only once it is open and bound to a positive port.
        return (d != null) && d.isOpen() && (d.boundPort() > 0);
    }

    /** Open the TLS door, idempotently; returns the bound port, or -1 on failure. */
    static int openCore(Context c) {
        // The lock covers only the check and start; the wait below runs outside it so closeCore()
        // is not blocked meanwhile.
        synchronized (PhoneDoor.class) {
            if (running()) return running.boundPort();
            PhoneDoorCore prev = running;
            // A core that is still open but not yet bound is waited on below, not replaced.
            if ((prev == null) || !prev.isOpen()) {
                PhoneDoorCore d = make(c.getApplicationContext());
                if (d == null) return -1;
                running = d;
                new Thread(d::run, "phone-door").start();
                new Thread(() -> d.knocks(PhoneDoorCore.KNOCK), "phone-door-knock").start();
            }
        }
        // Wait a moment for the listener to bind a real port.
        PhoneDoorCore ref = running;
        // Polls up to 40 times at 50 ms, about two seconds, for the listener to bind. If it still
        // has no port, its negative port is returned.
        for (int i = 0; (i < 40) && (ref != null) && ref.isOpen() && (ref.boundPort() < 0); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        return (ref != null) && ref.isOpen() ? ref.boundPort() : -1;
    }

    static synchronized void closeCore() {
        PhoneDoorCore d = running;
        running = null;
        if (d != null) d.close();
    }

    /** Put the door on the ARC's board. Best-effort: a failure falls back to polling. */
    static void register(Context c, int port) {
        Arc arc = Prefs.arc(c);
        PhoneDoorCore d = running;
        // Without an ARC or a core there is nothing to register; register() keeps fallback the
        // opposite of registered.
        if ((arc == null) || (d == null)) { registered = false; return; }
        try {
            registered = arc.doorRegister(port, d.fp,
                wakeKey(c), name(c)).ok();
        } catch (IOException e) {
            registered = false;
        }
        fallback = !registered;
    }

    // --- material -----------------------------------------------------------

    private static PhoneDoorCore make(Context c) {
        try {
            SharedPreferences p = prefs(c);
            String keyB64 = Keys.get(c, KEY);
            String certB64 = p.getString("cert", null);
            byte[] der;
            PrivateKey key;
            // If either half is missing, both are made again, so the stored key and certificate
            // always belong together.
            if ((keyB64 == null) || (certB64 == null)) {
                KeyPair kp = DoorCert.keys();
                der = DoorCert.selfSigned(kp, System.currentTimeMillis());
                key = kp.getPrivate();
                Keys.put(c, KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
                p.edit().putString("cert", Base64.encodeToString(der, Base64.NO_WRAP)).apply();
            } else {
                der = Base64.decode(certB64, Base64.NO_WRAP);
                key = DoorCert.privateKey(Base64.decode(keyB64, Base64.NO_WRAP));
            }
            SSLContext ssl = DoorCert.server(key, der);
            // The fingerprint is taken over the certificate bytes, so it changes whenever the
            // certificate is regenerated.
            String fp = Door.sha256(der);
            return new PhoneDoorCore(ssl, fp, id(c), name(c), PhoneDoorCore.PORT, new AndroidHost(c));
        } catch (Exception e) {
            return null;
        }
    }

    /** The shared secret for wake requests, made once and kept in Keys. */
    static synchronized String wakeKey(Context c) {
        String k = Keys.get(c, WAKE);
        if (k == null) {
            // 32 random bytes become 64 hex characters. The method is synchronized so two first
            // callers cannot store different secrets.
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
            k = sb.toString();
            Keys.put(c, WAKE, k);
        }
        return k;
    }

    /** A random id for this phone, made once. */
    private static synchronized String id(Context c) {
        SharedPreferences p = prefs(c);
        String id = p.getString("id", null);
        if (id == null) {
            // 8 random bytes become "phone-" plus 16 hex characters, 22 characters in all.
            byte[] b = new byte[8];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder("phone-");
            for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
            id = sb.toString();
            p.edit().putString("id", id).apply();
        }
        return id;
    }

    /** What the phone calls itself - the "device_name" setting if set, else the model. */
    static String name(Context c) {
        String n = null;
        try { n = Settings.Global.getString(c.getContentResolver(), "device_name"); }
        catch (RuntimeException ignored) {}
        // Falls back from the device name to the model, then to a fixed phrase, so the result is
        // never null or blank.
        if ((n == null) || n.trim().isEmpty()) n = Build.MODEL;
        return ((n == null) || n.trim().isEmpty()) ? "the phone" : n.trim();
    }

    /** This phone's pairing code, or null while the door is closed. */
    static String code(Context c) {
        PhoneDoorCore d = running;
        return (d == null) ? null : Door.code(d.fp);
    }

    // --- the watches we know, by device name -------------------------------

    static List<String> watches(Context c) {
        List<String> out = new ArrayList<>();
        try {
            // Watches are kept as one JSON object keyed by watch id. Unreadable JSON gives
            // whatever was read before the error.
            JSONObject o = new JSONObject(prefs(c).getString("watches", "{}"));
            Iterator<String> it = o.keys();
            while (it.hasNext())
                out.add(o.getJSONObject(it.next()).optString("device", "a watch"));
        } catch (Exception ignored) {}
        return out;
    }

    static void forgetWatches(Context c) {
        prefs(c).edit().remove("watches").apply();
    }

    /** The door's window onto the app: asking the user to pair, relaying what
        the watch says to the ARC, status lines, and the known watches. */
    private static final class AndroidHost implements PhoneDoorCore.Host {
        final Context ctx;
        AndroidHost(Context ctx) { this.ctx = ctx; }

        /**
         * Blocks the caller on the latch for up to 60 seconds while the card is built on the UI
         * thread, so this must never run on the main thread. No answer, an interrupt or "No" all
         * return false; only "Yes" sets the answer to true.
         */
        @Override public boolean ask(String device, String code) {
            final Activity a = front;
            if ((a == null) || a.isFinishing()) return false; // no one to ask: deny
            final CountDownLatch done = new CountDownLatch(1);
            final AtomicReference<Boolean> answer = new AtomicReference<>(false);
            final AtomicReference<Dialog> dialogRef = new AtomicReference<>(null);
            a.runOnUiThread(() -> {
                // Splits the code after its third character, so six digits show as "123 456"; the
                // code must be at least three characters long.
                TextView code6 = Plain.text(a,
                    code.substring(0, 3) + " " + code.substring(3), 44.0F, -1854902,
                    Typeface.MONOSPACE);
                code6.setGravity(Gravity.CENTER);
                dialogRef.set(Plain.card(a,
                    "Pair " + device + "?",
                    "Say Yes only if " + device + " shows these same six digits. "
                        + "Then what you say on the watch comes to this phone, and "
                        + "the phone hands it to the ARC. Nothing else.",
                    code6, "Yes", () -> { answer.set(true); done.countDown(); },
                    "No", done::countDown));
            });
            boolean answered = false;
            try { answered = done.await(60, TimeUnit.SECONDS); }
            catch (InterruptedException ignored) {}
            if (!answered) { // unanswered: take the card down
                a.runOnUiThread(() -> {
                    Dialog d = dialogRef.get();
                    if (d != null) d.dismiss();
                });
            }
            return answered && Boolean.TRUE.equals(answer.get());
        }

        @Override public String say(String text) {
            return Relay.say(Prefs.arc(ctx), text, "watch");
        }

        /** Status lines for the watch. */
        @Override public List<String> io() {
            List<String> out = new ArrayList<>();
            out.add(Prefs.signedIn(ctx) ? "Signed in as " + Prefs.seatLabel(ctx)
                : "Not signed in");
            out.add(registered ? "The door is open on this Wi-Fi"
                : Place.onWifi(ctx) ? "On Wi-Fi" : "Not on Wi-Fi");
            out.addAll(LauncherRules.watchLines(Prefs.chosen(ctx),
                Prefs.workLine(ctx), Prefs.clockedIn(ctx)));
            out.addAll(WatchLink.faceLines(false, WeatherFeed.cached(ctx)));
            return out;
        }

        /** Remember a paired watch by id, with its device name and when it paired. */
        @Override public synchronized void remember(String watchId, String name) {
            try {
                JSONObject o = new JSONObject(prefs(ctx).getString("watches", "{}"));
                // Re-pairing the same watch id overwrites its name and time. The method is
                // synchronized so concurrent pairings do not lose each other's entries.
                o.put(watchId, new JSONObject().put("device", name)
                    .put("at", System.currentTimeMillis()));
                prefs(ctx).edit().putString("watches", o.toString()).apply();
            } catch (Exception ignored) {}
        }

        @Override public boolean known(String watchId) {
            try { return new JSONObject(prefs(ctx).getString("watches", "{}")).has(watchId); }
            catch (Exception ignored) { return false; }
        }

        @Override public boolean wakeKnown(String shared) {
            String mine = Keys.get(ctx, WAKE);
            // Compares the hash of the stored secret with the offered value in constant time. With
            // no secret stored, every wake is refused.
            return (mine != null) && MessageDigest.isEqual(
                PhoneDoorCore.hash(mine).getBytes(),
                shared.getBytes());
        }

        @Override public String wake(Map<String, Object> fields) {
            return Wakes.show(ctx, fields);
        }
    }
}
