package io.torrafen.arc.alpha2;

import android.content.Context;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Readies hosted pages: a trusted page on a Triolume vessel site gets the seat's keeper pass
 * (GET /app/me/keeper, its "cookie") as a cookie before it loads. Also the quiet chrome client of
 * every hosted page and the sink for its failed requests.
 */
final class Keeper {
    private Keeper() {}

    private static final String TAG = "ALPHA2-Page";
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    /** Always ends by running then on the main thread: with the pass set when the ARC gave one,
     *  without it when the page isn't a trusted vessel page or the ARC can't be asked. */
    static void ensure(Context c, String url, boolean trusted, Runnable then) {
        Arc api = trusted && KeeperRules.triolume(url) && Prefs.signedIn(c) ? Prefs.arc(c) : null;
        if (api == null) { Plain.post(then); return; }
        BG.execute(() -> {
            String pass = null;
            try {
                Arc.Reply r = api.keeper();
                if (r.ok()) pass = r.str("cookie");
            } catch (Exception e) {
                Log.w(TAG, "keeper: " + e.getMessage());
            }
            String cookie = pass;
            Plain.post(() -> {
                if (cookie != null) CookieManager.getInstance().setCookie(url.trim(), cookie);
                then.run();
            });
        });
    }

    /** Every failed request of a hosted page, subresources included, goes to the log. */
    static void failed(WebResourceRequest r, String why) {
        Log.w(TAG, (r != null && r.isForMainFrame() ? "page " : "part ")
                + (r == null ? "?" : r.getUrl()) + ": " + why);
    }

    /** A page's console stays out of the log and its dialogs stay unshown. */
    static class Quiet extends WebChromeClient {
        @Override public boolean onConsoleMessage(ConsoleMessage m) { return true; }

        @Override public boolean onJsAlert(WebView v, String url, String message, JsResult r) {
            r.cancel();
            return true;
        }

        @Override public boolean onJsConfirm(WebView v, String url, String message, JsResult r) {
            r.cancel();
            return true;
        }

        @Override public boolean onJsPrompt(WebView v, String url, String message, String value,
                                            JsPromptResult r) {
            r.cancel();
            return true;
        }
    }
}
