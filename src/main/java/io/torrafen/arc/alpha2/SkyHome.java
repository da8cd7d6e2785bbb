package io.torrafen.arc.alpha2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * The home-screen Sky face: sky gradient, sun glow, stars, moon and the
 * drawn panorama city. The sky is painted into a memoized back layer and the
 * city art is drawn over it. Not thread-safe.
 */
final class SkyHome {

    /** View span in degrees across wide and tall surfaces, and the content band fraction. */
    static final float SPAN_WIDE = 180f;
    static final float SPAN_TALL = 120f;
    static final float BAND = 0.18f;

    private static List<Stars.Star> stars;
    private static Skyline.Model city;

    /**
     * Runs once per process: stars acts as the loaded flag, and a failed read still leaves it
     * non-null, so a broken asset is never retried. Synchronized so two first callers cannot both
     * load.
     */
    static synchronized void load(Context ctx) {
        if (stars != null) {
            return;
        }
        try {
            stars = Collections.unmodifiableList(Stars.parse(read(ctx, "sky/stars.json")));
        } catch (Exception e) {
            // A missing or unparsable star file leaves an empty sky rather than failing the draw.
            // The city falls back the same way to an empty model.
            stars = Collections.emptyList();
        }
        try (InputStream in = ctx.getAssets().open("skyline/skyview.bin")) {
            city = Skyline.read(in);
        } catch (Exception e) {
            city = new Skyline.Model();
        }
    }

    /** The panorama skyline model, loading the assets on first use. */
    static Skyline.Model city(Context ctx) {
        load(ctx);
        return city;
    }

    private static String read(Context ctx, String asset) throws IOException {
        try (InputStream in = ctx.getAssets().open(asset)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Decoding only after the whole file is read keeps a multi-byte UTF-8 character that
            // straddles two buffer reads intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Shared paint for every layer. */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The back layer, memoized by what actually paints it. */
    private Bitmap back;
    private int backW, backH;
    /**
     * No real minute index equals this, so setting it forces the next ensure to repaint.
     */
    private long backMinute = Long.MIN_VALUE;
    private String backKey = "";
    private float backFacing = Float.NaN;
    /** Whether the back layer was painted with the sky gradient. */
    private boolean withSky;
    /** Whether the city art is drawn over the back layer. */
    private boolean artShown = true;
    /** The city's layer, released together with the back layer. */
    private final Skyline.Layer layer = new Skyline.Layer();
    /** Placement handed to the city art. */
    private boolean away;
    private float offset;
    /** Sun altitude the art composites at: matched to the back layer's so
     *  sky and city never show two different suns. */
    private double sunAltDrawn = -90;

    /** Paint the sky with the city art over it. */
    void draw(Context ctx, Canvas c, int w, int h, double lat, double lon, long now,
              float facing, boolean dark, boolean grey) {
        draw(ctx, c, w, h, lat, lon, now, facing, dark, grey, true);
    }

    /** Paint the back layer for the given state, then the city art when shown. */
    void draw(Context ctx, Canvas c, int w, int h, double lat, double lon, long now,
              float facing, boolean dark, boolean grey, boolean withCity) {
        artShown = withCity;
        // The sky is always painted here, so the -99 placeholder is replaced by the sun's real
        // altitude.
        ensure(ctx, w, h, lat, lon, now, facing, true, dark, grey, -99);
        if (back != null) {
            c.drawBitmap(back, 0, 0, null);
        }
        // The art is skipped when the back layer could not be allocated, so the city is never
        // drawn without its sky.
        if (back != null && artShown) {
            SkyviewArt.draw(ctx, c, w, h, sunAltDrawn, away, offset, false);
        }
    }

    /** Set the city art's placement; switching away repaints the back layer. */
    void look(boolean away, float offset) {
        if (away != this.away) {
            backMinute = Long.MIN_VALUE;
        }
        this.away = away;
        // The offset is not part of the back-layer key; only the art uses it, and the art is
        // redrawn on every draw.
        this.offset = offset;
    }

    /** Luminance grey (perceptual weights) of an RGB colour, without alpha. */
    static int grey(int argb) {
        // The weights sum to 1, so l stays in 0..255. For example, pure red 0xFF0000 gives
        // round(76.245) = 76, which is 0x4C4C4C. The result carries no alpha byte.
        int l = (int) Math.round(((argb >> 16) & 0xff) * 0.299
                + ((argb >> 8) & 0xff) * 0.587 + (argb & 0xff) * 0.114);
        return l | (l << 16) | (l << 8);
    }

    /** Drop the memory-held layers; cheap to re-prime on next draw. */
    void recycle() {
        if (back != null) {
            back.recycle();
            back = null;
        }
        layer.recycle();
        backMinute = Long.MIN_VALUE;
    }

    /** A heading change this big, in degrees, warrants a repaint. */
    private static final float VIEW_EPS = 8f;

    /** True when the facing moved enough to matter. */
    static boolean turned(float a, float b) {
        // Gaining or losing a heading lock counts as a turn. Two NaNs count as no turn.
        if (Float.isNaN(a) != Float.isNaN(b)) {
            return true;
        }
        if (Float.isNaN(b)) {
            return false;
        }
        return Math.abs(Stars.delta(b, a)) >= VIEW_EPS;
    }

    private void ensure(Context ctx, int w, int h, double lat, double lon, long now,
                        float facing, boolean withSky, boolean dark, boolean grey, double sunAltArt) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Repaints at most once per minute of clock time. The layer is painted for the minute's
        // start, minute * 60000.
        long minute = now / 60000L;
        // Everything that changes a back-layer pixel goes into the key;
        // lat/lon on a 0.01° grid.
        String key = withSky + "|" + dark + "|" + grey + "|" + artShown + "|" + away + "|"
                + Math.round(lat * 100) + "|" + Math.round(lon * 100);
        if (back != null && w == backW && h == backH && minute == backMinute
                && key.equals(backKey) && withSky == this.withSky && !turned(backFacing, facing)) {
            return;
        }
        load(ctx);
        // Reuse the bitmap at exact size.
        try {
            if (back == null || back.getWidth() != w || back.getHeight() != h) {
                if (back != null) {
                    back.recycle();
                }
                back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } else {
                // Cleared to transparent because without the sky gradient nothing covers every
                // pixel.
                back.eraseColor(0);
            }
        } catch (OutOfMemoryError oom) {
            // No room for the layer: skip it this time.
            back = null;
            return;
        }
        // The memo state is recorded only once a bitmap exists to match it.
        backW = w;
        backH = h;
        backMinute = minute;
        backKey = key;
        backFacing = facing;
        this.withSky = withSky;
        paint(ctx, new Canvas(back), w, h, lat, lon, minute * 60000L, facing, withSky, dark, grey,
                sunAltArt);
    }

    /**
     * The face's full sky: gradient and ground with the sun glow when
     * {@code withSky}, then stars and the moon. With the sky painted, the
     * sun's own altitude replaces {@code sunAltArt} for the stars and moon.
     */
    private void paint(Context ctx, Canvas c, int w, int h, double lat, double lon,
                       long epoch, float facing, boolean withSky, boolean dark, boolean grey,
                       double sunAltArt) {
        float dens = ctx.getResources().getDisplayMetrics().density;
        float th = SkyviewArt.height(w, h, away);
        // Anchor to the drawn band when the city art is shown.
        float groundY = artShown ? SkyviewArt.groundY(h, th) : h * 0.82f;

        double[] sunEph = Sky.sun(lat, lon, epoch);
        if (withSky) {
            sunAltArt = sunEph[0];
        }
        float span = w > h ? SPAN_WIDE : SPAN_TALL;
        // Facing NaN = no lock yet; look level at 'south'.
        float fc = Float.isNaN(facing) ? 180f : facing;

        paint.setStyle(Paint.Style.FILL);
        if (withSky) {
            int[] cols = Sky.colors(sunEph[0]);
            int top = cols[0];
            int bot = cols[1];
            if (grey) {
                top = Sky.mix(top, grey(top), 0.70);
                bot = Sky.mix(bot, grey(bot), 0.70);
            }
            if (dark) {
                top = Sky.mix(top, 0x000000, 0.85);
                bot = Sky.mix(bot, 0x0A1240, 0.60);
            }
            paint.setShader(new LinearGradient(0, 0, 0, groundY, 0xFF000000 | top,
                    0xFF000000 | bot, Shader.TileMode.CLAMP));
            // The gradient runs 2 px past groundY, so no seam shows against the ground fill.
            c.drawRect(0, 0, w, groundY + 2f, paint);
            paint.setShader(null);
            paint.setColor(0xFF000000 | bot);
            c.drawRect(0, groundY, w, h, paint);

            // The sun glow rides the sun's azimuth relative to the facing;
            // a low sun gives the sunrise/sunset wash.
            if (sunEph[0] > -8 && !dark) {
                double daz = Stars.delta(sunEph[1], fc);
                // The sun's offset from the facing, as a fraction of the span, is clamped to ±0.7
                // widths. For example, daz 90° on a 180° span puts the glow at the right edge, x =
                // w.
                float sx = (float) (w / 2.0 + Math.max(-0.7, Math.min(0.7, daz / span)) * w);
                float sy = (float) (groundY
                        - Math.max(-4, Math.min(90, sunEph[0])) / 90.0 * groundY);
                float gr = Math.max(w, h) * 0.55f;
                // Alpha ramps from 0 at -8° to 110 at +6°. For example, -1° gives 0.5 * 110 = 55.
                int ga = (int) Math.round(Math.max(0, Math.min(1, (sunEph[0] + 8) / 14.0)) * 110);
                // The middle stop has a third of the alpha; the outer stop has no alpha byte, so
                // the glow fades to fully transparent.
                paint.setShader(new RadialGradient(sx, sy, gr, new int[] {
                        (ga << 24) | 0xFFE6B0, (ga / 3 << 24) | 0xFFD27A, 0xFFD27A}, new float[] {
                        0, 0.35f, 1}, Shader.TileMode.CLAMP));
                c.drawCircle(sx, sy, gr, paint);
                paint.setShader(null);
            }
        }

        // Stars at the driving altitude: in a bright sky they can't show.
        float dim = Stars.shows(sunAltArt);
        if (dim > 0.01f && stars != null) {
            double limit = Stars.faintest(dim);
            for (Stars.Star s : stars) {
                // Higher magnitude means fainter, so anything past the current limit is skipped.
                if (s.mag > limit) {
                    continue;
                }
                double[] aa = Stars.altAz(s, lat, lon, epoch);
                float[] xy = Stars.project(aa[0], aa[1], fc, span, w, groundY);
                if (xy == null) {
                    continue;
                }
                float rad = Stars.radiusDp(s.mag) * dens;
                // Alpha is dim times a brightness factor clamped to 0.25..1, which reaches 1 at
                // 2.4 mag brighter than the limit. Stars under 3° altitude are also cut to 60%.
                int a = Math.round(255f * dim
                        * (float) Math.max(0.25, Math.min(1, (limit + 0.6 - s.mag) / 3.0))
                        * (aa[0] < 3 ? 0.6f : 1f));
                paint.setColor((dark ? 0xFFFFFF : Stars.tint(s.bv)) | (a << 24));
                c.drawCircle(xy[0], xy[1], rad, paint);
            }
        }

        double[] mo = Sky.moon(lat, lon, epoch);
        float[] mxy = Stars.project(mo[0], mo[1], fc, span, w, groundY);
        if (mxy != null) {
            moon(c, mxy[0], mxy[1], Math.min(w, h) * 0.028f, mo[2], mo[3] > 0, dark, sunAltArt);
        }
        this.sunAltDrawn = sunAltArt;
    }

    /** Moon disc with waxing/waning phase, dimmed by how bright the sky is. */
    private void moon(Canvas c, float cx, float cy, float r, double illum, boolean waxing,
                      boolean dark, double sunAlt) {
        int lit = dark ? 0xFFFF1E1E : 0xFFF4EBD0;
        // fog is 1 with the sun at or below -6° and bottoms out at 0.55 from about -0.6° up.
        float fog = (float) Math.max(0.55, Math.min(1, (6 - sunAlt) / 12.0));
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(LookTable.alpha(0xFF0B1020, 0.5f * fog));
        c.drawCircle(cx, cy, r, paint);
        // Near new moon only the dark disc is drawn.
        if (illum < 0.02) {
            return;
        }
        Path p = new Path();
        // Terminator: limb arc plus an ellipse arc; sign decides crescent/gibbous.
        float k = (float) (r * (1 - 2 * illum));
        // Right-hand limb, from top through the right side to the bottom.
        p.addArc(new RectF(cx - r, cy - r, cx + r, cy + r), -90, 180);
        // From the bottom back to the top: sweeping -180 stays inside the lit half (crescent),
        // +180 bulges out past the centre (gibbous).
        p.arcTo(new RectF(cx - Math.abs(k), cy - r, cx + Math.abs(k), cy + r), 90,
                k >= 0 ? -180 : 180, false);
        p.close();
        c.save();
        if (!waxing) {
            // The path lights the right side; mirroring puts the lit limb on the left while
            // waning.
            c.scale(-1, 1, cx, cy);
        }
        paint.setColor(LookTable.alpha(lit, fog));
        c.drawPath(p, paint);
        c.restore();
    }
}
