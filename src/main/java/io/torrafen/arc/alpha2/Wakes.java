package io.torrafen.arc.alpha2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Shows the ARC's wakes as Android notifications and tells the open window
 * about them.
 */
final class Wakes {

    /**
     * Channel ids; channels() creates both.
     */
    static final String CH_WAKE = "wakes";
    static final String CH_DOOR = "door";

    /** The window listening for wakes, if any; read anew for every wake. */
    static volatile Front front;
    /** The surface currently open, repainted by wakes that concern it. */
    static volatile Shown shown;

    interface Front {
        /** A wake of this kind arrived. */
        void woke(String kind);
    }

    interface Shown {
        /** The bay currently on screen, numbered as WakeRules.bay does. */
        int bay();
        /** Repaint what is open. */
        void repaint();
    }

    /** Main-thread handler for the window callbacks. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Wakes() {}

    /**
     * Called before every notification; creating a channel that exists again is harmless.
     */
    static void channels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel wakes = new NotificationChannel(CH_WAKE, "Wakes",
            NotificationManager.IMPORTANCE_DEFAULT);
        wakes.setDescription("The ARC wakes this phone: an ask on the table, a flare, the TV, someone near.");
        NotificationChannel door = new NotificationChannel(CH_DOOR, "The door",
            NotificationManager.IMPORTANCE_MIN);
        door.setDescription("Shown while the phone's door is open on a known Wi-Fi. It closes off that Wi-Fi.");
        door.setShowBadge(false);
        nm.createNotificationChannel(wakes);
        nm.createNotificationChannel(door);
    }

    /**
     * From API 33 the runtime permission is needed as well as the user's app-level switch.
     */
    static boolean allowed(Context ctx) {
        if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            return false;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return nm != null && nm.areNotificationsEnabled();
    }

    /** A tap opens the given bay. */
    static PendingIntent open(Context ctx, int bay, int id) {
        Intent in = new Intent(ctx, BayActivity.class)
            .putExtra("io.torrafen.arc.alpha2.BAY", bay)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The wake's id is the request code, so different wakes keep separate intents;
        // FLAG_UPDATE_CURRENT refreshes the extras for the same id.
        return PendingIntent.getActivity(ctx, id, in, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent invite(Context ctx, int id) {
        return PendingIntent.getActivity(ctx, id,
            new Intent(ctx, InviteActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shows a wake as a notification; null on success, else why it wasn't
     * shown. The notification id comes from WakeRules.id, so the same wake
     * replaces its earlier notification.
     */
    static String show(Context ctx, Map<String, Object> wake) {
        String[] words = WakeRules.words(wake);
        if (words == null) return "That isn't a wake.";
        String kind = Arc.str(wake, "kind");
        // Each field is read once into a local, since another thread may clear it.
        Front f = front;
        // This runs before the permission check so the window still hears with notifications off.
        if (f != null) { // the window hears of it even with notifications off
            MAIN.post(() -> f.woke(kind));
        }
        Shown s = shown;
        if (s != null && WakeRules.repaint(s.bay(), wake)) MAIN.post(s::repaint);
        if (!allowed(ctx)) return "Notifications are off on this phone.";
        // Recreated every time so the channels exist even if notifications were allowed only after
        // start.
        channels(ctx);
        int id = WakeRules.id(wake);
        // A flare opens the invite screen unless Plain.tv(ctx) holds; everything else opens the
        // wake's bay.
        Notification n = new Notification.Builder(ctx, CH_WAKE).setSmallIcon(R.drawable.ic_wake)
            .setContentTitle(words[0]).setContentText(words[1])
            .setStyle(new Notification.BigTextStyle().bigText(words[1]))
            .setContentIntent("flare".equals(kind) && !Plain.tv(ctx)
                ? invite(ctx, id) : open(ctx,
                    WakeRules.bay(Arc.str(wake, "bay")), id))
            .setAutoCancel(true)
            .setCategory("near".equals(kind) ? Notification.CATEGORY_STATUS
                : Notification.CATEGORY_MESSAGE)
            .setColor(0xFFE3B24A).build();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The permission can be revoked between the check and the post.
        try {
            nm.notify(id, n);
            return null;
        } catch (SecurityException denied) {
            return "Notifications are off on this phone.";
        }
    }
}
