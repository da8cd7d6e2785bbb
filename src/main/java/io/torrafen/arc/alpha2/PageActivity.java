/*
 * Shows one web page at a time in a full-screen black frame, and keeps up to three earlier pages
 * paused in an insertion-ordered map so that going back to one reattaches the same WebView instead
 * of reloading it. Every intent, whether from onCreate or onNewIntent, goes through show. show
 * either resumes the current page, swaps a kept page back in, or builds a new WebView that loads
 * its URL once Keeper.ensure calls back. After each finished load, the press runnable keeps
 * running a script to start playback. Key events reach HoldBack first, and its short-Back callback
 * is resolved by VesselRules into going back in history, reloading the top page, leaving, or
 * showing the hint.
 */
package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The hosted page's own window. Pages left for another one are kept
 * suspended, up to {@link #KEEP} of them (the oldest is dropped first),
 * so re-entering a vessel shows the page already warm.
 *
 * <p>Only the remote-Back gesture runs here.
 */
public class PageActivity extends Activity {

    /**
     * show reads these extras. The URL must pass TvRules.pageUrl, and VESSEL keys the page (the
     * URL keys it when VESSEL is absent). THING is matched against a kept page's value, and TITLE
     * becomes the window title.
     */
    static final String EXTRA_URL = "io.torrafen.arc.alpha2.URL";
    static final String EXTRA_VESSEL = "io.torrafen.arc.alpha2.VESSEL";
    static final String EXTRA_THING = "io.torrafen.arc.alpha2.THING";
    static final String EXTRA_TITLE = "io.torrafen.arc.alpha2.TITLE";

    static final String NIGHT =
        "https://vessels.example/vessel/salt-lagoon-zephyr-92/paddle-rook-sunset-87";

    /**
     * suspend trims kept to this size by dropping entries in insertion order. With four entries
     * after a put, the first one is destroyed, which leaves three.
     */
    private static final int KEEP = 3;

    private FrameLayout root;
    private WebView web;
    private TextView hint;
    private HoldBack hold;
    /**
     * Runs press and its retries on the main thread, so removeCallbacks(press) cancels any pending
     * retry.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Uptime in milliseconds when the shown page last finished loading; 0 means no press is
     * wanted.
     */
    private long loadedAt;

    /**
     * Presses the page's play button after a load, retrying every 500ms
     * until the page reports it pressed or TvRules says to stop.
     */
    private final Runnable press = new Runnable() {
        @Override public void run() {
            // This stops the chain when no page is showing, or when a successful press has already
            // cleared loadedAt.
            if (web == null || loadedAt == 0) return;
            long now = SystemClock.uptimeMillis();
            // TvRules decides from the time since the load whether to keep trying; returning here
            // without reposting ends the retries.
            if (!TvRules.pressAgain(loadedAt, now)) return;
            // The WebView is captured so the async result can be checked against whichever page is
            // showing when it arrives.
            final WebView w = web;
            w.evaluateJavascript(
                    TvRules.pressPlayJs(TvRules.pressForce(loadedAt, now)),
                    v -> {
                        if (web != w) return;   // another page took over meanwhile
                        // Clearing loadedAt makes any further run of press return at once.
                        if (TvRules.pressed(v)) {
                            loadedAt = 0;
                        } else {
                            main.postDelayed(this, 500);
                        }
                    });
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a caller that isn't an Activity start the page.
     */
    static Intent open(Context context, String url, String vessel, String thing, String title) {
        return new Intent(context, PageActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_VESSEL, vessel)
                .putExtra(EXTRA_THING, thing)
                .putExtra(EXTRA_TITLE, title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);
        // Pads the root by the system bar and cutout insets, which keeps the web view and the hint
        // in the visible area. API 30 and later use typed Insets; older versions use the system
        // window insets.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top, bottom, left, right;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                top = bars.top; bottom = bars.bottom;
                left = bars.left; right = bars.right;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
            }
            v.setPadding(left, top, right, bottom);
            return insets;
        });
        hint = Plain.text(this, "Hold Back to leave", 15, 0xfff3f5f8, Plain.uiBold(this));
        hint.setBackground(Plain.bg(0xcc0b1424, 0x47d9dfe8, 1, 20, this));
        hint.setPadding(Plain.dp(this, 16), Plain.dp(this, 8), Plain.dp(this, 16), Plain.dp(this, 8));
        // The hint starts invisible, and only hintNow fades it in.
        hint.setAlpha(0f);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hp.bottomMargin = Plain.dp(this, 28);
        root.addView(hint, hp);
        // HoldBack gets the root and reports how long a short Back was held, which inside hands to
        // VesselRules.back.
        hold = new HoldBack(this, root, new HoldBack.Host() {
            @Override public void shortBack(long heldMs) { inside(heldMs); }
            @Override public void leave() { PageActivity.this.leave(); }
        });
        setContentView(root);
        // show returns false only when no page exists yet, so a first intent without an https URL
        // closes the activity.
        if (!show(getIntent())) finish();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns the latest request.
        setIntent(intent);
        // The result is ignored here, because a page is already up and a bad URL just leaves it
        // showing after the note.
        show(intent);
    }

    /** Shows the page its intent names: resumes the current one, swaps in a
     *  kept one, or loads a fresh one. {@code false} only when the address
     *  isn't https and no page is showing. */
    private boolean show(Intent it) {
        // A null intent is treated like a missing URL.
        String url = it == null ? null : it.getStringExtra(EXTRA_URL);
        String vessel = it == null ? null : it.getStringExtra(EXTRA_VESSEL);
        String wanted = it == null ? null : it.getStringExtra(EXTRA_THING);
        if (!TvRules.pageUrl(url)) {
            Plain.note(this, "That page's address isn't https.");
            return web != null;
        }
        // A local page (no vessel) is keyed by its URL.
        String id = vessel != null ? vessel : "url:" + url.trim();
        // Same vessel (or the same local page): nothing to load, just resume.
        if (web != null && VesselRules.resume(key, thing, id, wanted)) {
            web.onResume();
            hold.on(true);
            return true;
        }
        Object[] saved = kept.remove(id);   // not "kept" anymore, so suspend's trim can't drop it
        suspend();   // pause, off this screen, any different page we showed
        // When id names the page just suspended, the first remove found nothing, and this remove
        // takes back the entry suspend stored. Either way, that WebView is no longer in kept.
        if (saved == null) saved = kept.remove(id);   // the same page, just suspended
        // A kept page is reused only when no thing is asked for or the asked thing equals the kept
        // one. Otherwise it is destroyed and a fresh page loads.
        if (saved != null
                && (wanted == null || wanted.equals(saved[1]))) {
            // The array is laid out as { web, thing, top }, as suspend writes it.
            web = (WebView) saved[0];
            ((MutableContextWrapper) web.getContext()).setBaseContext(this);
            key = id; thing = (String) saved[1];
            top = (String) saved[2];
            // Index 0 keeps the web view beneath the hint.
            root.addView(web, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // suspend paused this WebView, so it must be resumed.
            web.onResume();
            web.requestFocus();
            Log.i("ALPHA2-Page", "vessel resumed: " + id);
        } else {
            if (saved != null) drop((WebView) saved[0]);
            key = id;
            thing = wanted;
            // top is the trimmed starting URL; inside compares against it and TOP reloads it.
            top = url.trim();
            web = newWeb();
            root.addView(web, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            final String load = top;
            final WebView w = web;
            // Load once Keeper is ready, unless another page took over meanwhile.
            Keeper.ensure(this, load, vessel != null && Prefs.accepted(this, vessel), () -> {
                if (web != w) return;   // superseded while it came up
                w.loadUrl(load);
                w.requestFocus();
            });
        }
        hold.top();
        hint.bringToFront();
        hold.on(true);
        // Reads the title from the same intent, so it is null when that extra is absent.
        setTitle(it.getStringExtra(EXTRA_TITLE));
        return true;
    }

    /** Pauses the current page and keeps it for later, up to KEEP. */
    private void suspend() {
        if (web == null) return;
        // A pending press must not fire on a page that is about to be hidden.
        main.removeCallbacks(press);
        web.onPause();
        root.removeView(web);
        // The entry goes under the shown page's key, so showing that key again finds this WebView.
        kept.put(key, new Object[]{ web, thing, top });
        Log.i("ALPHA2-Page", "vessel suspended: " + key);
        // Entries come out in insertion order, so the oldest suspended pages are destroyed first.
        while (kept.size() > KEEP) {
            Iterator<Map.Entry<String, Object[]>> it = kept.entrySet().iterator();
            drop((WebView) it.next().getValue()[0]);
            it.remove();
        }
        // A null web marks that no page is showing until show assigns the next one.
        web = null;
    }

    private static void drop(WebView w) {
        if (w == null) return;
        w.stopLoading();
        // Loading about:blank first fires onPageFinished with about:blank, which the client
        // ignores.
        w.loadUrl("about:blank");
        w.destroy();
    }

    private WebView newWeb() {
        // The MutableContextWrapper lets a kept WebView be rebased onto a later instance of this
        // activity when it is swapped back in.
        WebView w = new WebView(new MutableContextWrapper(this));
        w.setBackgroundColor(0xff000000);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Playback may start without a user gesture, which the scripted play press depends on.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setGeolocationEnabled(false);
        w.setWebChromeClient(new Keeper.Quiet());
        w.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels any navigation that pageUrl rejects, so the view stays
                // where it is; accepted URLs load in place.
                return !TvRules.pageUrl(r.getUrl().toString());
            }

            @Override public void onPageFinished(WebView v, String url) {
                if ("about:blank".equals(url)) return;   // a vessel destroyed, not arrived
                if (v != web) return;   // a vessel suspended mid-load
                // Pending presses are removed before posting, so only one retry chain runs per
                // load.
                loadedAt = SystemClock.uptimeMillis();
                main.removeCallbacks(press);
                main.post(press);
            }

            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                String host = Uri.parse(e.getUrl()).getHost();
                // True only when the sole problem is an unknown issuer, meaning no hostname
                // mismatch, date problem or invalid flag is set.
                boolean onlyUntrusted = e.getPrimaryError() == SslError.SSL_UNTRUSTED
                        && !e.hasError(SslError.SSL_IDMISMATCH)
                        && !e.hasError(SslError.SSL_EXPIRED)
                        && !e.hasError(SslError.SSL_NOTYETVALID)
                        && !e.hasError(SslError.SSL_DATE_INVALID)
                        && !e.hasError(SslError.SSL_INVALID);
                // TvRules.trust gets the host, that flag, the leaf certificate, the app's CA
                // (possibly null) and the current time. Its answer either proceeds with or cancels
                // the load.
                if (TvRules.trust(host, onlyUntrusted, TvActivity.leaf(e.getCertificate()), ca(), new Date())) {
                    h.proceed();
                } else {
                    h.cancel();
                    Log.w("ALPHA2-Page", "certificate refused: " + e.getUrl()
                            + " (" + e.getPrimaryError() + ")");
                    Plain.note(PageActivity.this,
                            "The page's certificate isn't trusted (" + host + ").");
                }
            }

            @Override public void onReceivedError(WebView v, WebResourceRequest r,
                                                  WebResourceError err) {
                // Every failing request goes to Keeper, subresources included, but only main-frame
                // failures are shown to the user.
                Keeper.failed(r, err.getErrorCode() + " " + err.getDescription());
                if (r.isForMainFrame()) {
                    Plain.note(PageActivity.this, "Couldn't open it: "
                            + TvRules.unreachable(String.valueOf(err.getDescription())) + ".");
                }
            }

            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r,
                                                      WebResourceResponse err) {
                // HTTP status errors are reported to Keeper only, with no note on screen.
                Keeper.failed(r, "HTTP " + err.getStatusCode());
            }
        });
        return w;
    }

    // Remote Back goes to HoldBack first.
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Keys that HoldBack consumes stop here, and the rest go through normal dispatch to the
        // page.
        if (hold != null && hold.key(e)) return true;
        return super.dispatchKeyEvent(e);
    }

    private void inside(long heldMs) {
        // With no page showing, a short Back has nothing to step within, so the activity leaves.
        if (web == null) {
            leave();
            return;
        }
        String here = web.getUrl();
        // The page counts as at its top when its URL is unknown, or when VesselRules.page maps it
        // and top to the same value.
        boolean same = here == null
                || VesselRules.page(here).equals(VesselRules.page(top));
        // WEB_BACK steps back in history, TOP reloads the top page, LEAVE leaves, anything else
        // shows the hint.
        switch (VesselRules.back(heldMs, web.canGoBack(), same)) {
            case VesselRules.WEB_BACK: web.goBack(); break;
            case VesselRules.TOP: web.loadUrl(top); break;
            case VesselRules.LEAVE: leave(); break;
            default: hintNow(); break;
        }
    }

    private void hintNow() {
        hint.bringToFront();
        // Cancelling first lets a repeated press restart the fade: full opacity, a 1.6-second
        // wait, then a 500-millisecond fade out.
        hint.animate().cancel();
        hint.setAlpha(1f);
        hint.animate().alpha(0f).setStartDelay(1600).setDuration(500).start();
    }

    private void leave() {
        Log.i("ALPHA2-Page", "left the vessel for the console: " + key);
        // Moving the task back keeps this activity and its kept pages alive, so returning finds
        // them warm.
        moveTaskToBack(true);
        // Goes to LauncherActivity when Ways.isHome says so, and to StartActivity otherwise.
        Intent intent = new Intent(this, Ways.isHome(this) ? LauncherActivity.class : StartActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // A failed start is ignored because the task has already moved back.
        try {
            startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    // The kept pages: key -> { web, thing, top }.
    private final LinkedHashMap<String, Object[]> kept = new LinkedHashMap<>();
    /**
     * The id of the shown page: its vessel, or "url:" plus the trimmed URL for a local page.
     */
    private String key;
    private String thing;
    private String top;

    @Override protected void onPause() {
        // Resetting HoldBack stops a Back held while pausing from carrying over into the next
        // resume.
        if (hold != null) hold.reset();
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override protected void onDestroy() {
        // Pending presses are cancelled before the views are destroyed, so no script runs on a
        // dead WebView.
        main.removeCallbacks(press);
        if (hold != null) hold.on(false);
        drop(web);
        web = null;
        // Kept WebViews are destroyed as well, because their context wrappers point at this
        // activity.
        for (Object[] s : kept.values()) drop((WebView) s[0]);
        kept.clear();
        super.onDestroy();
    }

    /** The app's own CA certificate from its raw resources, loaded lazily;
     *  null if it can't be read. */
    private X509Certificate anchor;

    /**
     * A successful read is cached; a failed read leaves anchor null, so the next call tries the
     * resource again.
     */
    private X509Certificate ca() {
        if (anchor != null) return anchor;
        try (InputStream in = getResources().openRawResource(R.raw.alpha2_ca)) {
            anchor = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(in);
        } catch (Exception ignored) {
            anchor = null;
        }
        return anchor;
    }
}
