/*
 * Drives two wallpaper engines through the calls the system makes: create, surface created,
 * visible, then surface changed. The engine's holder gets a surface whose canvas is the shared
 * frame bitmap, so every post bumps a counter and leaves pixels to compare. The first test checks
 * that a pane command repaints exactly once and changes the picture, and that only a tap at the
 * centre starts the say screen. The second freezes animation through power-save mode, scrubs both
 * clocks half a day, and compares sampled pixels before and after release.
 */
package io.torrafen.arc.alpha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Both live wallpapers, driven as the system drives an engine, drawing into a bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyWallpaperTest {
    /**
     * The surface size given to onSurfaceChanged and the size of the frame bitmap. differ samples
     * a quarter of these pixels, so 270×600 gives 135 × 300 = 40,500 samples.
     */
    private static final int W = 270, H = 600;
    /**
     * Every draw the engine makes lands here, because the fake Surface's lockCanvas wraps this
     * bitmap. A later draw paints over the earlier one, with nothing cleared between them.
     */
    private final Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    /**
     * Counts unlockCanvasAndPost calls, one per completed draw. Tests read it before and after a
     * command. JUnit makes a new instance for each test, so each test starts at zero.
     */
    private int posts;

    /**
     * The engine made visible on a surface of W×H. An engine draws through its own holder, whose
     * surface only the system gives, so here that surface is one that draws into {@code frame}.
     */
    private WallpaperService.Engine shown(WallpaperService.Engine e) {
        SurfaceHolder h = e.getSurfaceHolder();
        // Replaces the holder's private surface by reflection. lockCanvas ignores the dirty rect
        // and always returns a new Canvas over frame.
        ReflectionHelpers.setField(h, "mSurface", new Surface() {
            @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(frame); }
            @Override public void unlockCanvasAndPost(Canvas c) { posts++; }
        });
        // The engine's private drawing flag is forced on, since no system window grants it here.
        ReflectionHelpers.setField(e, "mDrawingAllowed", true);
        // These calls run in the order the system makes them. The tests then require posts > 0, so
        // at least one draw must happen during these steps.
        e.onCreate(h);
        e.onSurfaceCreated(h);
        e.onVisibilityChanged(true);
        e.onSurfaceChanged(h, PixelFormat.RGBA_8888, W, H);
        return e;
    }

    /**
     * An immutable snapshot of frame, because frame itself changes whenever the engine redraws.
     */
    private Bitmap copy() {
        return frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Counts differing pixels on every second row and column. Two frames that differ everywhere
     * give 135 × 300 = 40,500. Both bitmaps must be at least W×H in size.
     */
    private static int differ(Bitmap a, Bitmap b) {
        int n = 0;
        for (int y = 0; y < H; y += 2) for (int x = 0; x < W; x += 2) if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    @Test
    public void theGlassDrawsRepaintsItsPaneAndItsSealOpensSay() {
        // Built through Robolectric so the service has a context, which Prefs.setPane and
        // shadowOf(s) both need.
        SkyWallpaper s = Robolectric.buildService(SkyWallpaper.class).create().get();
        WallpaperService.Engine e = shown(s.onCreateEngine());
        assertTrue(posts > 0);
        Bitmap home = copy();

        Prefs.setPane(s, "sins");
        int before = posts;
        // setPane only stores the choice. The PANE command must make the engine redraw, with
        // exactly one post.
        e.onCommand(SkyWallpaper.PANE, 0, 0, 0, null, false);
        assertEquals(before + 1, posts);
        assertFalse("the sins pane tints the glass", home.sameAs(frame));

        // (5, 5) is near the corner. (W/2, H/2) = (135, 300) is the centre, where the seal must
        // be.
        e.onCommand(WallpaperManager.COMMAND_TAP, 5, 5, 0, null, false);
        assertNull("a tap off the seal opens nothing", shadowOf(s).getNextStartedActivity());
        e.onCommand(WallpaperManager.COMMAND_TAP, W / 2, H / 2, 0, null, false);
        assertEquals(SayActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSkyDrawsFollowsTheThumbScrubAndComesHomeOnRelease() {
        // On battery saver the sky stands still (nothing animates), so its frames compare exactly.
        shadowOf(Phone.context().getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        SkyWallpaperService s = Robolectric.buildService(SkyWallpaperService.class).create().get();
        WallpaperService.Engine e = shown(s.onCreateEngine());
        assertTrue(posts > 0);
        Bitmap now = copy();
        Bundle scrub = new Bundle();
        // 12 × 3,600,000 ms = 43,200,000 ms, which is twelve hours, set for both the sun and the
        // moon.
        scrub.putLong("sun", 12 * 3_600_000L);
        scrub.putLong("moon", 12 * 3_600_000L);
        e.onCommand("io.torrafen.arc.alpha2.SCRUB", 0, 0, 0, scrub, false);
        int away = differ(now, frame);
        // W*H/8 = 20,250, about half of the 40,500 sampled pixels, so the scrubbed sky must differ
        // across about half the samples.
        assertTrue("half a day on, the sky is another: " + away, away > W * H / 8);

        // Reuses the same bundle, so the sun and moon values stay in it and only the release flag
        // is added.
        scrub.putBoolean("release", true);
        // After release, under 1% of the scrubbed difference may remain. For example, if away was
        // 30,000, fewer than 300 sampled pixels may still differ from now.
        e.onCommand("io.torrafen.arc.alpha2.SCRUB", 0, 0, 0, scrub, false);
        // Drawn over the scrubbed frame, as a real surface hands back its last buffer.
        assertTrue("released, a still sky snaps home", differ(now, frame) < away / 100);
    }
}
