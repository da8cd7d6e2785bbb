package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The TV's screen. It keeps asking the ARC for the next thing and shows
 * it over the home wall: a web page, a video, or a verb such as pause,
 * play, home or sleep.
 */
public class TvActivity extends Activity {

    /* ---- timings ---- */

    private static final long POLL = 2000;

    /** request code for the bay */
    private static final int BAY = 31;
    /** the bay's result that puts the wall to sleep */
    static final int SLEEP = 7;

    /* ---- what is on screen ---- */

    private static final int HOME = 0;
    private static final int VIDEO = 1;
    private static final int PAGE = 2;

    /** all ARC traffic, one request at a time, off the main thread */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    private FrameLayout root;
    /** home: the GlassPane wall. */
    private GlassView glass;
    /** playing footage from the ARC */
    private VideoView video;
    /** playing a web page */
    private WebView web;
    /** the last page left with Back, kept offscreen so it can come back */
    private WebView parked;
    private String parkedUrl;
    // parked footage: its address and where in it playback was
    private String parkedVideo;
    private int parkedAt;
    /** a page's own fullscreen view, and how to tell the page it is gone */
    private View custom;
    private WebChromeClient.CustomViewCallback customGone;
    private HoldBack hold;
    private TextView line;

    /** the helm's state on the home wall */
    private final HelmRules.State helm = new HelmRules.State(SystemClock.uptimeMillis());

    private int showing = HOME;
    private String playingId, playingTitle, playingSet;
    private boolean pagePaused;
    private String videoUrl;
    private boolean front;
    private boolean asking;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** when the current page last finished loading; 0 while loading or once play was pressed */
    private long loadedAt;

    /** while in front: ask the ARC, then again every POLL ms */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!front) return;
            ask();
            main.postDelayed(this, POLL);
        }
    };

    /* ---- lifetime ---- */

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Without a sign-in the first run runs instead, and this screen closes before building any
        // views.
        if (!Prefs.signedIn(this)) {
            startActivity(new Intent(this, FirstRunActivity.class));
            finish();
            return;
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        glass = new GlassView(this);
        root.addView(glass, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        video = new VideoView(this);
        video.setVisibility(View.GONE);
        root.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // the caption line, low and centred over whatever is showing
        line = Plain.text(this, "", 24f, 0xFFF3F5F8, Plain.ui(this));
        line.setGravity(Gravity.CENTER);
        line.setBackground(Plain.bg(0xCC0B1424, 0, 0, 22, this));
        line.setPadding(Plain.dp(this, 24), Plain.dp(this, 12), Plain.dp(this, 24), Plain.dp(this, 12));
        line.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER);
        lp.bottomMargin = Plain.dp(this, 48);
        root.addView(line, lp);

        // Back while something is showing: a short press goes back inside it, a held one leaves
        hold = new HoldBack(this, root, new HoldBack.Host() {
            @Override
            public void shortBack(long ms) { inside(ms); }
            @Override
            public void leave() { leaveVessel(); }
        });

        setContentView(root);

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
                report("playing", playingId, playingTitle);
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Captured first because stopShowing clears playingId and playingTitle.
                String played = playingId;
                String title = playingTitle;
                stopShowing(false, "Played.");
                report("played", played, title);
                // Asks at once for the next item instead of waiting up to POLL ms.
                main.post(TvActivity.this::ask);
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                failed(why(what, extra));
                return true;
            }
        });

        showGlass();
    }

    /** paint the wall. */
    private void showGlass() {
        Panes.In in = new Panes.In();
        in.signedIn = true;
        in.seat = Prefs.seatLabel(this);
        in.home = Prefs.homeLabel(this);
        in.atHome = true;
        in.placeOn = Prefs.placeOn(this);
        Panes.Out out = Panes.glass(in, 0xFFC9A0FF);
        out.line = out.line + " \u00b7 the TV";
        glass.set(out, Prefs.simple(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (glass == null) return; // onCreate refused and left
        front = true;
        if (web != null) web.onResume();
        main.post(poll);
    }

    @Override
    protected void onPause() {
        // A Back held across a pause must not count on return.
        if (hold != null) hold.reset();
        front = false;
        main.removeCallbacks(poll);
        // Footage is paused on leaving the front and is not restarted on return.
        if (showing == VIDEO && video.isPlaying()) video.pause();
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // root is null when onCreate left early for first run.
        if (root != null) {
            dropWeb();
            dropParked();
        }
        super.onDestroy();
    }

    /* ---- asking ---- */

    /** show a line of text for a while; null or empty hides it. */
    private void say(String words) {
        line.setText(words);
        line.setVisibility((words != null && !words.isEmpty()) ? View.VISIBLE : View.GONE);
        // Brought to the front each time, because web views and fullscreen views added later would
        // cover it.
        line.bringToFront();
        main.removeCallbacks(hideLine);
        // A line stays 8 s on the wall and 5 s over a page or footage.
        if (words != null && !words.isEmpty())
            main.postDelayed(hideLine, showing == HOME ? 8000 : 5000);
    }

    private final Runnable hideLine = () -> line.setVisibility(View.GONE);

    private void ask() {
        // At most one tvNext is ever in flight; a poll that comes while one is pending is skipped,
        // not queued.
        if (asking) return;
        final Arc api = Prefs.arc(this);
        if (api == null) return;

        asking = true;
        // Worked out here on the main thread, where showing and playingSet live, before the
        // request moves to BG.
        final String hold = TvRules.hold(showing != HOME, playingSet);
        BG.execute(() -> {
            try {
                Arc.Reply reply = api.tvNext(hold);
                if (reply.code == 401) {
                    runOnUiThread(() -> say("The ARC doesn't know this TV's key any more. Settings → Keys → Sign in again."));
                    return;
                }

                Map<String, Object> next = reply.map("next");
                String id = Arc.str(next, "id");
                String url = Arc.str(next, "url");
                String title = Arc.str(next, "title");

                // 1 a verb, 2 a page, 3 footage, 4 footage that isn't there, 5 a page that isn't https
                switch (TvRules.what(next)) {
                case 2:
                    runOnUiThread(() -> page(api, id, title, url.trim(),
                            Arc.str(next, "set"), Arc.str(next, "by"), Arc.str(next, "via"),
                            Arc.str(next, "vessel")));
                    break;
                case 3:
                    runOnUiThread(() -> play(api, id, title, api.full(url),
                            Arc.str(next, "set"), Arc.str(next, "by"), Arc.str(next, "via")));
                    break;
                case 1:
                    runOnUiThread(() -> verb(api, id, Arc.str(next, "verb"),
                            who(Arc.str(next, "by")), Arc.str(next, "via")));
                    break;
                case 4:
                    api.tvFailed(id, "there is no footage yet: copy it into carry\\dogstar-night\\ on the PC");
                    runOnUiThread(() -> say("Couldn't play " + title
                            + ": there is no footage yet. Copy it into carry\\dogstar-night\\ on the PC."));
                    break;
                case 5:
                    api.tvFailed(id, "the page's address isn't https (" + url + ")");
                    runOnUiThread(() -> say("Couldn't open " + title + ": its address isn't https."));
                    break;
                }
            } catch (IOException offline) {
                // only worth saying when nothing is showing
                runOnUiThread(() -> {
                    if (showing == HOME) say(offline.getMessage());
                });
            } finally {
                // Runs on every path, including the 401 return, so the next poll can ask again.
                asking = false;
            }
        });
    }

    /** a display name for a seat: this TV's own seat by its label, any other as it is. */
    private String who(String seat) {
        if (seat == null) return null;
        // This TV's own seat is shown by its label.
        if (seat.equals(Prefs.seatId(this))) return Prefs.seatLabel(this);
        return seat;
    }

    /** " · from …": whose ARC sent the thing now showing */
    private String from(String seat, String via) {
        String name = who(seat);
        // With seat "den" and via null this gives " · from den's ARC"; with no seat it gives " ·
        // from the ARC".
        return " · from " + (name == null ? "the ARC" : name + "'s " + (via == null ? "ARC" : via));
    }

    /** tell the ARC what the TV is doing, in the background; failures are ignored. */
    private void report(final String to, final String id, final String title) {
        final Arc api = Prefs.arc(this);
        if (api == null) return;
        BG.execute(() -> {
            try { api.tvState(to, id, title); } catch (IOException ignored) {}
        });
    }

    /** whether what is showing is paused right now */
    private boolean pausedNow() {
        if (showing == PAGE) return pagePaused;
        if (showing == VIDEO) return !video.isPlaying();
        return false;
    }

    /** do what the verb asks, say so, then tell the ARC it is done and what the TV now shows. */
    private void verb(Arc api, String id, String verb, String seat, String via) {
        // Captured before home or sleep clears it through stopShowing, so the final tvState still
        // carries the title.
        String title = playingTitle;
        int resting = TvRules.verb(verb, showing, pausedNow());
        String heard = null;
        switch (resting) {
        case 1: // home
            stopShowing(true, null);
            wake();
            glass.lean(-1);
            heard = "Home";
            break;
        case 2: // sleep
            stopShowing(true, null);
            // Sleep says nothing; only the saver shows.
            sleeping = true;
            glass.saver(true);
            break;
        case 3:
            heard = "Nothing is playing";
            break;
        default: // 4 pause, otherwise play
            pauseOrPlay(resting == 4, "toggle".equals(verb));
            heard = resting == 4 ? "Paused" : "Playing";
            break;
        }
        if (heard != null)
            say(heard + (seat == null ? "" : " \u00b7 from " + seat + (via == null ? "" : "'s " + via)));
        final String now = TvRules.state(resting);
        BG.execute(() -> {
            try {
                api.tvDone(id);
                api.tvState(now, id, title);
            } catch (IOException ignored) {}
        });
    }

    /** pause or play what IS on this screen. */
    private void pauseOrPlay(boolean pause, boolean toggle) {
        if (showing == VIDEO) {
            if (pause) video.pause();
            else { wake(); video.start(); }
        } else if (showing == PAGE && web != null) {
            // 4 asks for pause, 5 for play; whether a space key press is sent depends on the last
            // state and on whether this is a toggle.
            boolean space = TvRules.space(pause ? 4 : 5, pagePaused, toggle);
            web.evaluateJavascript(TvRules.pageVerbJs(pause, space), null);
            // Records what was asked for; the page's real state is never read back.
            pagePaused = pause;
            if (!pause) wake();
        }
    }

    /** the remote's play/pause: flip what is showing, say so and report it. */
    private void remotePausePlay() {
        if (showing == HOME) return;
        // A paused item is resumed, a playing one paused.
        boolean resume = pausedNow();
        pauseOrPlay(!resume, true);
        say(resume ? "Playing" : "Paused");
        report(resume ? "playing" : "paused", null, playingTitle);
    }

    /** play footage from the ARC, resuming where it was left if it was parked. */
    private void play(final Arc api, final String id, final String title, final String address,
                      final String set, final String by, final String via) {
        replacing(api);
        wake();
        Map<String, String> fetch = new HashMap<String, String>();
        // The footage is fetched with this TV's ARC token.
        fetch.put("Authorization", "Bearer " + api.token);
        showing = VIDEO;
        playingId = id;
        playingTitle = title;
        playingSet = set;
        glass.setVisibility(View.GONE);
        video.setVisibility(View.VISIBLE);
        video.setVideoURI(Uri.parse(address), fetch);
        // Resumes only the same address with a position past 0; the parked position is then
        // forgotten either way, so only the next play can use it.
        if (address.equals(parkedVideo) && parkedAt > 0) video.seekTo(parkedAt);
        parkedVideo = null;
        parkedAt = 0;
        videoUrl = address;
        video.requestFocus();
        hold.top();
        say(title + from(by, via));
    }

    /** end whatever is showing to make room for the next thing, telling the ARC it is done. */
    private void replacing(Arc api) {
        // With nothing showing there is nothing to end; playingId is left for the caller to
        // overwrite.
        final String exiting = showing == HOME ? null : playingId;
        if (exiting != null) {
            BG.execute(() -> {
                try { api.tvDone(exiting); } catch (IOException ignored) {}
            });
        }
        if (showing == VIDEO) video.stopPlayback();
        if (showing == PAGE) dropWeb();
        // The wall is not made visible here, because the caller sets the new showing straight
        // after.
        showing = HOME;
    }

    /** show a web page: the parked one if it is the same address, else a fresh web view. */
    private void page(Arc api, final String id, final String title, final String address,
                      final String set, final String by, final String via, final String vessel) {
        replacing(api);
        wake();
        showing = PAGE;
        playingId = id;
        playingTitle = title;
        playingSet = set;
        pagePaused = false;
        loadedAt = 0;
        pageTop = address;
        // The parked view is reused as it was, with no reload, so no onPageFinished comes and
        // "playing" is reported here.
        if (parked != null && address.equals(parkedUrl)) {
            web = parked; parked = null; parkedUrl = null;
            web.setVisibility(View.VISIBLE);
            web.onResume();
            glass.setVisibility(View.GONE);
            video.setVisibility(View.GONE);
            web.requestFocus(View.FOCUS_DOWN);
            hold.top();
            line.bringToFront();
            say(title + from(by, via));
            report("playing", id, title);
            return;
        }
        dropParked(); // a different address: the old page goes

        final WebView fresh = new WebView(this);
        web = fresh;
        web.setBackgroundColor(0xFF000000);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false); // the TV starts its own video
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);

        web.setWebViewClient(new WebViewClient() {
            // Kept per client, so per web view; it also stops a certificate refusal after the page
            // has loaded from failing the item.
            private boolean reached; // "playing" has been reported for this page

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // addresses TvRules doesn't allow are not followed
                return !TvRules.pageUrl(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A new navigation zeroes loadedAt, which also stops the press loop until that
                // page finishes.
                if (web == view) loadedAt = 0;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Callbacks from a replaced or parked view, from a later item, or from the
                // about:blank that dropWeb and dropParked load are all ignored here.
                if (web != view || showing != PAGE || !id.equals(playingId) || "about:blank".equals(url)) return;
                // "playing" is reported once per web view: only on the first finish, and not after
                // a parked page comes back, since page() reports that itself.
                boolean firstReached = loadedAt == 0 && !reached;
                loadedAt = SystemClock.uptimeMillis();
                // start pressing play on the loaded page
                main.removeCallbacks(press);
                main.post(press);
                if (!view.hasFocus()) view.requestFocus(View.FOCUS_DOWN);
                if (!firstReached) return;
                reached = true;
                report("playing", id, title);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String host = Uri.parse(error.getUrl()).getHost();
                // only a certificate that is untrusted and nothing else may be vouched for by our own CA
                boolean onlyUntrusted = error.getPrimaryError() == SslError.SSL_UNTRUSTED
                        && !error.hasError(SslError.SSL_IDMISMATCH) && !error.hasError(SslError.SSL_EXPIRED)
                        && !error.hasError(SslError.SSL_NOTYETVALID) && !error.hasError(SslError.SSL_DATE_INVALID)
                        && !error.hasError(SslError.SSL_INVALID);
                if (TvRules.trust(host, onlyUntrusted,
                        leaf(error.getCertificate()), alpha2Ca(), new Date())) handler.proceed();
                else {
                    handler.cancel();
                    // After the page has been reached, a refused certificate only cancels that
                    // request and does not fail the item.
                    if (web == view && id.equals(playingId) && !reached)
                        pageFailed("the page's certificate isn't trusted (" + host + ")");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Keeper.failed(request, error.getErrorCode() + " " + error.getDescription());
                // Errors in subresources or in other views are only logged; only the main frame of
                // the current item fails it.
                if (web != view || !request.isForMainFrame() || !id.equals(playingId)) return;
                pageFailed(TvRules.unreachable(String.valueOf(error.getDescription())));
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                Keeper.failed(request, "HTTP " + response.getStatusCode());
                // Statuses under 400 never fail the page.
                if (web != view || !request.isForMainFrame() || response.getStatusCode() < 400 || !id.equals(playingId)) return;
                pageFailed(TvRules.httpError(response.getStatusCode()));
            }

            // the renderer died: drop this web view and keep the app running
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                boolean ours = web == view;
                if (ours) {
                    web = null;
                    root.removeView(view);
                }
                if (parked == view) {
                    parked = null;
                    parkedUrl = null;
                    root.removeView(view);
                }
                // Destroyed even when it is not the shown view, for example a parked page whose
                // renderer died.
                view.destroy();
                if (ours && id.equals(playingId))
                    pageFailed("the TV's web view stopped");
                // Returning true tells WebView the crash was handled, so the app process is not
                // ended with it.
                return true;
            }
        });

        // a page's own fullscreen goes over everything, under the caption
        web.setWebChromeClient(new Keeper.Quiet() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is up is refused by telling the page it is
                // hidden at once.
                if (custom != null) { callback.onCustomViewHidden(); return; }
                custom = view;
                customGone = callback;
                root.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                line.bringToFront();
            }

            @Override
            public void onHideCustomView() { hideCustom(); }
        });

        // just above the wall
        root.addView(web, 1, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        glass.setVisibility(View.GONE);
        video.setVisibility(View.GONE);

        web.requestFocus(View.FOCUS_DOWN);
        hold.top();

        line.bringToFront();
        say(title + from(by, via));
        // The callback may run after another item has taken the screen, so it only loads if this
        // view is still shown and id is still the one playing.
        Keeper.ensure(this, address, vessel != null, () -> {
            if (web == fresh && id.equals(playingId)) {
                fresh.loadUrl(address);
                fresh.requestFocus(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // while something is showing, Back goes to the hold ladder first
        if ((showing == PAGE || showing == VIDEO) && !sleeping && custom == null
                && hold != null && hold.key(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    private String pageTop; // the address this page was opened at

    /** a short Back while something is showing */
    private void inside(long held) {
        if (custom != null) { hideCustom(); return; }
        if (showing == PAGE && web != null) {
            String at = web.getUrl();
            // With no address, or on the same page as the one first opened, the page counts as at
            // its floor.
            boolean atFloor = at == null
                    || VesselRules.page(at).equals(VesselRules.page(pageTop));
            int stroke = VesselRules.back(held, web.canGoBack(), atFloor);
            if (stroke == VesselRules.WEB_BACK) { web.goBack(); return; }
            if (stroke == VesselRules.TOP) { web.loadUrl(pageTop); return; }
            if (stroke == VesselRules.LEAVE) { leaveVessel(); return; }
            say("Hold Back to leave");
            return;
        }
        if (VesselRules.leaves(held)) { leaveVessel(); return; }
        say("Hold Back to leave");
    }

    /** leave for home: a page is parked offscreen, footage remembers where it was. */
    private void leaveVessel() {
        if (showing == PAGE && web != null) {
            // The press loop is stopped before the view goes offscreen, where it is paused but
            // stays in root.
            main.removeCallbacks(press);
            hideCustom();
            // Parking a page destroys any page parked before it.
            dropParked(); // only one page is ever parked
            parked = web;
            parkedUrl = pageTop;
            web = null;
            parked.onPause();
            parked.setVisibility(View.GONE);
        } else if (showing == VIDEO) {
            parkedVideo = videoUrl;
            // Position in milliseconds, used by play() to seek when the same address comes back.
            parkedAt = video.getCurrentPosition();
        }
        // web was set to null above, so the dropWeb inside stopShowing leaves the parked view
        // alone; the item itself is still reported done, silently.
        stopShowing(true, "Left. Home.");
        report("home", null, null);
    }

    private void dropParked() {
        if (parked == null) return;
        // The fields are cleared before the view is destroyed, so nothing reaches a destroyed view
        // through parked.
        WebView away = parked;
        parked = null;
        parkedUrl = null;
        away.stopLoading();
        away.loadUrl("about:blank");
        root.removeView(away);
        away.destroy();
    }

    private void hideCustom() {
        if (custom == null) return;
        root.removeView(custom);
        custom = null;
        // The page is told after the view is gone; customGone is cleared so it is told only once.
        if (customGone != null) customGone.onCustomViewHidden();
        customGone = null;
    }

    private void dropWeb() {
        main.removeCallbacks(press);
        hideCustom();
        if (web == null) return;
        WebView away = web;
        web = null;
        away.stopLoading();
        away.loadUrl("about:blank"); // let the dying page's sound stop now
        root.removeView(away);
        away.destroy();
    }

    /** a page failed: only counts while a page is still showing */
    private void pageFailed(String words) {
        // Late WebView callbacks that arrive after the page was left are ignored.
        if (showing != PAGE) return;
        failed(words);
    }

    /** an SSL error's certificate as X.509, from the getter on API 29+ or the saved bundle before that */
    static X509Certificate leaf(SslCertificate cert) {
        if (cert == null) return null;
        // On API 29 and up the certificate comes from the getter; before that it is rebuilt from
        // the saved bundle's DER bytes.
        if (Build.VERSION.SDK_INT >= 29) return cert.getX509Certificate();
        try {
            byte[] der = SslCertificate.saveState(cert).getByteArray("x509-certificate");
            return der == null ? null : (X509Certificate)
                    CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception vanished) { return null; }
    }

    /** the app's own CA, loaded once from its raw resource */
    private X509Certificate ca;

    private X509Certificate alpha2Ca() {
        // Cached once loaded; if loading fails it stays null and is tried again next time.
        if (ca != null) return ca;
        try (InputStream in = getResources().openRawResource(R.raw.alpha2_ca)) {
            ca = (X509Certificate)
                    CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception vanished) {
            ca = null;
        }
        return ca;
    }

    /** what was showing couldn't be played: tell the ARC and say why. */
    private void failed(final String words) {
        final String id = playingId;
        final String title = playingTitle;
        final Arc api = Prefs.arc(this);
        if (id != null && api != null) {
            BG.execute(() -> {
                try { api.tvFailed(id, words); } catch (IOException ignored) {}
            });
        }
        // Cleared before stopShowing so that stopShowing sends no tvDone for an item the ARC has
        // just been told failed.
        playingId = null; // already reported as failed, not done
        stopShowing(false, "Couldn't play " + (title == null ? "that" : title) + ": " + words + ".");
    }

    /** the player's error, in words */
    static String why(int what, int extra) {
        // extra is checked first; what is used only when extra is none of these. what=1 with
        // extra=-1004 gives the read message.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO: return "the file couldn't be read from the ARC";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT: return "the ARC took too long to answer";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: return "the Shield can't play this kind of file";
            case MediaPlayer.MEDIA_ERROR_MALFORMED: return "the file is damaged";
        }
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) return "the TV's player stopped";
        return "the TV's player said no (" + what + "/" + extra + ")";
    }

    /** stop what is showing, tell the ARC it is done and go back to the wall. */
    private void stopShowing(boolean silently, String words) {
        // Captured before the fields are cleared below.
        final String id = playingId;
        final Arc api = Prefs.arc(this);
        if (id != null && api != null)
            BG.execute(() -> {
                try { api.tvDone(id, silently); } catch (IOException ignored) {}
            });
        if (showing == VIDEO)
            video.stopPlayback();
        // dropWeb also stops the press loop and closes any page fullscreen.
        if (showing == PAGE) dropWeb();
        playingId = null;
        playingTitle = null;
        playingSet = null;
        pagePaused = false;
        video.setVisibility(View.GONE);
        glass.setVisibility(View.VISIBLE);
        showing = HOME;

        if (words != null) say(words);
    }

    /** the wall's screen saver is on */
    private boolean sleeping;

    private void wake() {
        if (!sleeping) return;
        sleeping = false;
        glass.saver(false);
    }


    /* ---- the remote ---- */

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // Back is left to dispatchKeyEvent and onBackPressed.
        if (code == KeyEvent.KEYCODE_BACK) return super.onKeyDown(code, event);

        // asleep, the first press only wakes
        if (sleeping) { wake(); return true; }

        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || code == KeyEvent.KEYCODE_MEDIA_PLAY
                || code == KeyEvent.KEYCODE_MEDIA_PAUSE
                || (code == KeyEvent.KEYCODE_SPACE && showing == VIDEO)) {
            remotePausePlay();
            return true;
        }

        // an open page takes the keys itself
        if (showing == PAGE) {
            return super.onKeyDown(code, event);
        }

        if (showing == VIDEO) {
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                remotePausePlay();
                return true;
            }
            return super.onKeyDown(code, event);
        }

        int held = heldRow(code);
        if (held != -1) {
            int move = HelmRules.press(helm, held, SystemClock.uptimeMillis(),
                                       Pace.stop() == 0);
            if (move == 1) {
                glass.lean(helm.dir);
                main.removeCallbacks(leanTick);
                // Any pending tick is removed first, so only one chain runs at a time.
                main.postDelayed(leanTick, 250);
            } else if (move == 3) {
                glass.lean(-1);
            } else if (move == 2) {
                // the helm went all the way: open the bay in that direction
                int rising = helm.dir;
                // The helm is reset before the bay opens, so the wall comes back level.
                helm.set(0, -1, SystemClock.uptimeMillis());
                glass.lean(-1);
                startActivityForResult(new Intent(this, BayActivity.class)
                        .putExtra("io.torrafen.arc.alpha2.BAY", rising), BAY);
            }
            return true;
        }

        if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER)
            return super.onKeyDown(code, event);
        // holding OK opens Settings
        if (event.getRepeatCount() == 0) {
            mark = SystemClock.uptimeMillis();
        } else {
            long now = SystemClock.uptimeMillis();
            // Key repeats come in while OK is held; mark is zeroed once Settings opens, so it
            // opens once per hold. Down at 1000 ms, a repeat at 1500 ms opens it.
            if (now - mark >= HOLD_OFF && mark != 0) {
                mark = 0;
                startActivity(new Intent(this, SettingsActivity.class));
            }
        }
        return true;
    }

    /* how long OK must be held to open Settings, and when it went down */
    private static final int HOLD_OFF = 500;
    private long mark;

    @Override
    public boolean onKeyUp(int code, KeyEvent event) {
        // a short OK on the wall: a hint where to ask
        if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)
                && showing == HOME && mark != 0) {
            mark = 0;
            say("Say it on your phone or your watch: it lands here.");
            return true;
        }
        return super.onKeyUp(code, event);
    }

    @Override
    public void onBackPressed() {
        if (custom != null) { hideCustom(); return; }
        // 1 wakes, 2 or 3 stop what is showing, 4 steps the helm back; anything else goes to the
        // system.
        int back = TvRules.back(sleeping, showing, helm.at != 0);
        if (back == 1) {
            wake();
            return;
        }
        if (back == 2 || back == 3) {
            stopShowing(true, "Stopped. Home.");
            report("home", null, null);
            return;
        }
        if (back == 4) {
            HelmRules.back(helm, SystemClock.uptimeMillis());
            glass.lean(-1);
            return;
        }
        super.onBackPressed();
    }

    /** while the helm is leaning, checks every 250 ms whether it has settled */
    private final Runnable leanTick = new Runnable() {
        @Override
        public void run() {
            if (HelmRules.tick(helm, SystemClock.uptimeMillis(), Pace.stop() == 0)) glass.lean(-1);
            // The tick keeps going only while the helm is in state 1.
            if (helm.at == 1) main.postDelayed(this, 250);
        }
    };

    /** once a page has loaded, keep pressing play every PACE ms until it takes */
    private static final int PACE = 500;
    private final Runnable press = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the page is gone, when a navigation or a delivered press zeroed
            // loadedAt, or when pressAgain says the time for pressing is over.
            if (web == null || showing != PAGE || loadedAt == 0) return;
            long now = SystemClock.uptimeMillis();
            if (!TvRules.pressAgain(loadedAt, now)) return;
            web.evaluateJavascript(TvRules.pressPlayJs(TvRules.pressForce(loadedAt, now)), result -> {
                boolean delivered = TvRules.pressed(result);
                if (delivered) {
                    // A delivered press zeroes loadedAt, so a later finish of the same page counts
                    // as fresh again.
                    loadedAt = 0;
                } else main.postDelayed(this, PACE);
            });
        }
    };


    /** @return the helm row of a D-pad key (0 up, 1 right, 2 down, 3 left), or -1 */
    private int heldRow(int code) {
        if (code == KeyEvent.KEYCODE_DPAD_UP) return 0;
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) return 1;
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) return 2;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) return 3;
        return -1;
    }

    @Override
    protected void onActivityResult(int code, int result, Intent back) {
        super.onActivityResult(code, result, back);
        // the bay asked for sleep
        if (code == BAY && result == SLEEP) {
            sleeping = true;
            glass.saver(true);
        }
    }

}
