package io.torrafen.arc.alpha2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;

/** Shared skyview art, drawn along the bottom of a sky. */
final class SkyviewArt {
    /** Poster art proportions: the ground line sits near the bottom of the art. */
    static final float GROUND = 0.66f;

    static final String SILHOUETTE = "skyview/skyview-silhouette.png";
    static final String COLOR = "skyview/skyview-color.png";

    private static Bitmap silhouette;
    private static Bitmap color;

    private SkyviewArt() {}

    /** Decoded once per art, at half size on small screens. Null when it can't be read. */
    static synchronized Bitmap get(Context c, boolean silhouetteArt) {
        Bitmap cached = silhouetteArt ? silhouette : color;
        // A recycled bitmap counts as absent and is decoded again.
        if (cached != null && !cached.isRecycled()) return cached;
        BitmapFactory.Options o = new BitmapFactory.Options();
        int shortEdge = Math.min(c.getResources().getDisplayMetrics().widthPixels,
                c.getResources().getDisplayMetrics().heightPixels);
        // Sample size 2 halves each side, a quarter of the pixels, when the short edge is under
        // 600 px.
        o.inSampleSize = shortEdge < 600 ? 2 : 1;
        Bitmap bmp = null;
        try (InputStream in = c.getAssets().open(silhouetteArt ? SILHOUETTE : COLOR)) {
            bmp = BitmapFactory.decodeStream(in, null, o);
        } catch (Exception | OutOfMemoryError ignored) {}
        // A failed decode caches null, so the next call tries again.
        if (silhouetteArt) silhouette = bmp;
        else color = bmp;
        return bmp;
    }

    /** Light over the color art as the sun rises. Silhouette stays black and needs none. */
    static float brightness(double sunAlt, boolean compact) {
        // Example: sun up gives 0.95, and compact adds 0.18 up to the cap of 1.
        float day = sunAlt > 0 ? 0.95f : sunAlt > -8 ? 0.7f : 0.42f;
        return Math.min(1f, day + (compact ? 0.18f : 0f));
    }

    /** Drawn art height: a share of the view height, at most 90% of the view width. */
    static float height(int w, int h, boolean compact) {
        float frac = compact ? 0.38f : 0.3f;
        // Example: w 1000, h 2000, compact gives min(760, 900) = 760.
        return Math.min(h * frac, w * 0.9f);
    }

    /** Centered along the bottom; when the art overflows the width, pan slides it sideways. */
    static float draw(Context c, Canvas cv, int w, int h, double sunAlt, boolean compact,
                      float pan, boolean silhouetteArt) {
        Bitmap b = get(c, silhouetteArt);
        if (b == null) return 0f;
        float aH = height(w, h, compact);
        // Width follows the bitmap's aspect ratio.
        float aW = b.getWidth() * aH / b.getHeight();
        // Only art wider than the view moves. Pan 1 shifts it by a quarter of the overflow: aW
        // 1400, w 1000 moves x from -200 to -300.
        float aX = (w - aW) / 2f - pan * Math.max(0f, aW - w) * 0.25f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (!silhouetteArt) {
            float k = brightness(sunAlt, compact);
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(sunAlt > 0 ? 1f : 0.75f);
            // Scales RGB by k after the saturation step and leaves alpha as it is.
            cm.postConcat(new ColorMatrix(new float[]{
                    k, 0, 0, 0, 0,
                    0, k, 0, 0, 0,
                    0, 0, k, 0, 0,
                    0, 0, 0, 1, 0}));
            p.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        cv.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()),
                new RectF(aX, h - aH, aX + aW, h), p);
        // Drawn height, or 0 when the art can't be read.
        return aH;
    }

    /** Art pixels mapped to the live ground line, so horizon content sits on it. */
    static float groundY(int h, float artH) {
        // With artH as the drawn art height, ground sits 34% of it above the bottom: h 2000, artH
        // 600 gives 1796.
        return h - artH * (1f - GROUND);
    }
}
