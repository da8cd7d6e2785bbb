package io.torrafen.arc.alpha2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.Inet4Address;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Where this phone is: whether it is on Wi-Fi and whether the ARC answers here.
 *
 * The callback only knows the network changed; the ARC is asked on a worker and the
 * verdict is posted to the main thread.
 */
final class Place {

    interface Listener {
        void onPlace(Boolean home);
    }

    private final Context ctx;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared by every Place instance, so the checks on the ARC run one at a time, in order.
     */
    private static final ExecutorService backgroundExecutor =
        Executors.newSingleThreadExecutor();
    private ConnectivityManager.NetworkCallback callback;
    /**
     * "" means no Wi-Fi network has been asked about yet.
     */
    private volatile String lastNet = "";

    Place(Context context, Listener listener) {
        // The application context is kept so that a Place never holds on to an Activity.
        this.ctx = context.getApplicationContext();
        this.listener = listener;
    }

    /** On Wi-Fi at all. */
    static boolean onWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network net = cm.getActiveNetwork();
        NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * This network's fingerprint from its IPv4 address, prefix and default gateway, or null
     * on anything but Wi-Fi.
     */
    static String fingerprint(Context context) {
        if (!onWifi(context)) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp;
        try {
            lp = cm.getLinkProperties(cm.getActiveNetwork());
        } catch (RuntimeException e) {
            return null;
        }
        if (lp == null) return null;
        String ip = null;
        int prefix = 0;
        // Only the first IPv4 address is used. If there is none, ip stays null and prefix stays 0.
        for (LinkAddress la : lp.getLinkAddresses()) {
            if (la.getAddress() instanceof Inet4Address) {
                ip = la.getAddress().getHostAddress();
                prefix = la.getPrefixLength();
                break;
            }
        }
        String gateway = null;
        // Only the first default route with an IPv4 gateway counts. If there is none, gateway
        // stays null.
        for (RouteInfo r : lp.getRoutes()) {
            if (r.isDefaultRoute() && r.getGateway() instanceof Inet4Address) {
                gateway = r.getGateway().getHostAddress();
                break;
            }
        }
        return KnownNets.fingerprint(ip, prefix, gateway);
    }

    /** Whether this network is one of the phone's own, by its fingerprint. */
    static boolean known(Context context) {
        return KnownNets.known(Prefs.knownNets(context), fingerprint(context));
    }

    /** Learn this network as the phone's own. */
    static void remember(Context context) {
        String fp = fingerprint(context);
        if (fp != null)
            Prefs.setKnownNets(context, KnownNets.add(Prefs.knownNets(context), fp));
        // This is set even when no fingerprint could be taken and nothing was learned.
        lastAnswer = Boolean.TRUE;
    }

    /**
     * Whether the ARC answers on this Wi-Fi; when the ship does not learn Wi-Fi, the network
     * must also be a known one. A yes remembers the network.
     */
    static boolean answers(Context context) {
        Arc arc = Prefs.arc(context);
        boolean yes = false;
        try {
            // With no ARC, or off Wi-Fi, the answer is no without any network call. An IOException
            // also means no.
            yes = arc != null && onWifi(context) && arc.hello().ok();
        } catch (IOException unknown) {
            yes = false;
        }
        // On a ship that does not learn Wi-Fi, a reply from the ARC only counts on a network that
        // is already known. On such a ship this path never learns new networks.
        if (yes && !WakeRules.learnsWifi(Prefs.ship(context)))
            yes = known(context);
        if (yes) remember(context);
        else lastAnswer = Boolean.FALSE;
        return yes;
    }

    /** Start watching; the first verdict arrives immediately. Idempotent. */
    void start() {
        if (callback != null) return;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager, one verdict is given and nothing is watched.
        if (cm == null) {
            tell();
            return;
        }
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                tell();
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
                tell();
            }

            @Override
            public void onLost(Network network) {
                tell();
            }
        };
        try {
            cm.registerDefaultNetworkCallback(callback);
        } catch (RuntimeException refused) {
            // Clearing the callback lets a later start() try to register again. One verdict is
            // still given below.
            callback = null;
        }
        tell();
    }

    void stop() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && callback != null) {
            try {
                cm.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {
                // Already gone.
            }
        }
        callback = null;
        // Cleared so that the next start() asks about the current network again.
        lastNet = "";
    }

    private void tell() {
        if (!onWifi(ctx)) {
            // Off Wi-Fi the phone is not at home.
            lastNet = "";
            // Off Wi-Fi the verdict is posted on every callback, with no deduplication.
            main.post(() -> listener.onPlace(Panes.atHome(false, null)));
            return;
        }
        // String.valueOf turns a missing fingerprint into "null". Two Wi-Fi networks that both
        // lack a fingerprint therefore count as the same network.
        String fp = String.valueOf(fingerprint(ctx));
        // Callbacks fire often for one network, for example on link property changes. The ARC is
        // asked only once per fingerprint.
        if (fp.equals(lastNet)) return; // this network, already asked
        lastNet = fp;
        backgroundExecutor.execute(() -> {
            boolean home = answers(ctx);
            // Wi-Fi is checked again when posting, because it may have dropped while the ARC was
            // being asked.
            main.post(() -> listener.onPlace(Panes.atHome(onWifi(ctx), home)));
        });
    }

    /** The last verdict of {@link #answers} or {@link #remember}; null until one is made. */
    static volatile Boolean lastAnswer;
}
