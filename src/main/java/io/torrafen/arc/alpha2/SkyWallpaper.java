/*
 * A live wallpaper engine repaints a glass pane on its surface. It paints when it becomes visible,
 * then just after each wall-clock minute, on surface resizes, on the PANE command and on real
 * page-offset moves, and each of these paths paints only while visible. When Ways.isHome is false,
 * it also draws a ring-and-line seal in the centre, and a tap command landing on that seal starts
 * SayActivity in a new task.
 */
package io.torrafen.arc.alpha2;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Live wallpaper: paints the glass scene each minute while visible and,
 * away from home, a seal in the middle whose tap opens SayActivity.
 */
public class SkyWallpaper extends WallpaperService {

    /** command: repaint the pane */
    static final String PANE = "io.torrafen.arc.alpha2.PANE";

    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Each call builds a new engine with its own size, offset and minute loop.
        return new Sky();
    }

    private final class Sky extends WallpaperService.Engine {
        int width, height;
        boolean visible;
        /**
         * Starts at 0, the middle page, until the first offset callback.
         */
        float offset;                       // page offset mapped to -1..1
        final GlassPaint glass = new GlassPaint();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Handler handler = new Handler(Looper.getMainLooper());

        // redraws just after each wall-clock minute while visible
        final Runnable minute = new Runnable() {
            @Override public void run() {
                if (!visible) return;
                draw();
                long now = System.currentTimeMillis();
                // The loop reposts itself until it runs while invisible. Example: now % 60000 =
                // 12345 gives 60000 - 12345 + 50 = 47705 ms, landing 50 ms past the next minute.
                handler.postDelayed(this, 60000 - now % 60000 + 50);
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            setTouchEventsEnabled(false);   // gestures stay the launcher's
        }

        @Override
        public void onVisibilityChanged(boolean v) {
            visible = v;
            // Removing first keeps repeated visible calls from running two minute loops side by
            // side.
            handler.removeCallbacks(minute);
            if (v) handler.post(minute);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            super.onSurfaceChanged(holder, format, w, h);
            width = w; height = h;
            if (visible) draw();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Clearing visible makes a pending minute run stop, and blocks draws from commands and
            // offsets until the engine is shown again.
            visible = false;
            handler.removeCallbacks(minute);
            glass.recycle();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z,
                                Bundle extras, boolean result) {
            if (PANE.equals(action)) {
                if (visible) draw();
            } else if (WallpaperManager.COMMAND_TAP.equals(action)
                    && !Ways.isHome(SkyWallpaper.this) && onEmblem(x, y)) {
                // a tap on the seal opens Say
                try {
                    startActivity(new Intent(SkyWallpaper.this, SayActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (RuntimeException ignored) {}
            }
            // No result bundle is returned for any command.
            return null;
        }

        @Override
        public void onOffsetsChanged(float x, float y, float sx, float sy, int px, int py) {
            // map the 0..1 page offset to -1..1 and redraw only on real moves
            float q = x * 2f - 1f;
            // Small jitter is ignored. Example: x = 0.505 maps to q = 0.01, which is within 0.02
            // of an offset of 0, so there is no redraw.
            if (Math.abs(q - offset) > 0.02f) {
                offset = q;
                if (visible) draw();
            }
        }

        private boolean onEmblem(int x, int y) {
            // Same centre and radius as the drawn seal, but taken from the stored surface size,
            // and the hit radius is 1.3 r. Example: 1080x1920 gives r = 226.8 and hits within
            // 294.84 px of (540, 960), which covers the line ending at 1.18 r.
            float r = Math.min(width, height) * 0.21f;
            float cx = width / 2f, cy = height * 0.5f;
            return Math.hypot(x - cx, y - cy) <= r * 1.3f;
        }

        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                // lockCanvas can return null before the surface is ready; the finally block then
                // skips the unlock.
                if (canvas == null) return;
                int w = canvas.getWidth(), h = canvas.getHeight();
                LookTable.Colors c = LookTable.now(SkyWallpaper.this);
                glass.paint(SkyWallpaper.this, canvas, w, h,
                        Prefs.pane(SkyWallpaper.this), offset);
                if (!Ways.isHome(SkyWallpaper.this)) {
                    // seal: a ring and a short line to its right
                    float r = Math.min(w, h) * 0.21f;
                    float cx = w / 2f, cy = h * 0.5f;
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStrokeWidth(Math.max(3f, r * 0.06f));
                    paint.setColor(LookTable.alpha(c.near, 0.32f));
                    canvas.drawCircle(cx, cy, r, paint);
                    paint.setColor(LookTable.alpha(c.far, 0.32f));
                    float sun = r * 1.18f;
                    canvas.drawLine(cx + r * 0.86f, cy, cx + sun, cy, paint);
                }
            } finally {
                if (canvas != null) {
                    // Posting in finally releases the locked canvas even if painting throws.
                    try { holder.unlockCanvasAndPost(canvas); }
                    catch (RuntimeException ignored) {}
                }
            }
        }
    }
}
