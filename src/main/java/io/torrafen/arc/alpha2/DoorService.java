package io.torrafen.arc.alpha2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the phone's door open in the foreground: the TLS door on a Wi-Fi where the ARC
 * answers, or only the wake stream while clocked in elsewhere. It follows the network and
 * stops when neither holds.
 */
public final class DoorService extends Service {
    static volatile boolean running;
    /** Open for the wake stream only, with no TLS door. */
    static volatile boolean streamOnly;

    private static final int ID = 8448;
    private Place place;
    /** One worker, so opening, registering and closing run in order. */
    private final ExecutorService work = Executors.newSingleThreadExecutor();

    /** Start the door; false when it is switched off or Android refuses the start. */
    static boolean open(Context c) {
        if (!PhoneDoor.on(c)) return false;
        try {
            c.startForegroundService(new Intent(c, DoorService.class));
            return true;
        } catch (RuntimeException refused) {
            return false;
        }
    }

    static void close(Context c) {
        try { c.stopService(new Intent(c, DoorService.class)); }
        catch (RuntimeException ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        Wakes.channels(this);
        startForeground(ID, note("Opening the door"));
        running = true;
        // Place asks the ARC once per network and posts whether it answers here.
        place = new Place(this, home -> work.execute(() -> settle(Boolean.TRUE.equals(home))));
        place.start();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService needs its startForeground.
        startForeground(ID, note(streamOnly ? "Listening for wakes" : "Opening the door"));
        return START_NOT_STICKY;
    }

    /** On the worker: the door on a Wi-Fi where the ARC answers, else the stream while clocked in, else stop. */
    private void settle(boolean home) {
        if (!running) return;
        if (home) {
            int port = PhoneDoor.openCore(this);
            if (port > 0) {
                PhoneDoor.register(this, port);
                streamOnly = false;
                PhoneDoor.stream(this).release("door");
                show("Open on this Wi-Fi: the ARC can wake this phone");
                return;
            }
            PhoneDoor.fallback = true;
        } else {
            // The door closes off that Wi-Fi; "not answering" is not a fallback.
            PhoneDoor.fallback = false;
        }
        PhoneDoor.closeCore();
        PhoneDoor.registered = false;
        if (Prefs.clockedIn(this)) {
            streamOnly = true;
            PhoneDoor.stream(this).hold("door");
            show("Clocked in: wakes arrive by the stream");
        } else {
            stopSelf();
        }
    }

    @Override public void onDestroy() {
        running = false;
        streamOnly = false;
        if (place != null) place.stop();
        work.execute(() -> {
            PhoneDoor.closeCore();
            PhoneDoor.registered = false;
            // After any settle that was already running, so its hold and notice do not outlive
            // the service.
            PhoneDoor.stream(this).release("door");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(ID);
        });
        work.shutdown();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void show(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(ID, note(text));
    }

    private Notification note(String text) {
        return new Notification.Builder(this, Wakes.CH_DOOR).setSmallIcon(R.drawable.ic_wake)
                .setContentTitle("This phone's door").setContentText(text)
                .setOngoing(true).build();
    }
}
