package io.torrafen.arc.alpha2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * The skyline model, its binary reader and a pure-Canvas renderer, plus a bitmap-cached layer.
 * Items are made of polygon/stroke/rect/circle runs in model units with y-DOWN coordinates.
 * Coordinates are stored as i16 quarter units, stroke widths as i16 tenths, colours as ints, and
 * strings as a table where a name index of -1 means "none".
 */
final class Skyline {

    private Skyline() {}

    static final int MAGIC = 0x54534B59;            // "TSKY"
    static final int FILL = 0, STROKE = 1, RECTS = 2, CIRCLES = 3;     // the run shapes
    static final int BUILDING = 1, LANDMARK = 2, BRIDGE = 3;           // item kinds
    static final int CLIP_NONE = 0, CLIP_PICTURE = 1, CLIP_LAND = 2;   // item clip rules
    /** Colour sheets: day / blue hour / night. */
    static final int SCENE = 0, DAY = 0, BLUE = 1, NIGHT = 2;
    /** Share of the height the skyline may take on near-square screens. */
    static final float SQUARE_BAND = 0.34f;

    /** Share of the height the skyline may take at most on wide screens. */
    static final float WIDE_BAND = 0.34f;

    static final class Shape {
        int type, flags;
        final int[] argb = new int[3];         // day, blue, night
        float strokeW;                          // model units
        final List<float[]> runs = new ArrayList<>();   // fill/stroke: [x,y,x,y,..]; rects: [x,y,w,h]; circles: [x,y,r]
    }

    static final class Item {
        String id, name;                       // name null = unnamed
        int kind, clip;
        int light;
        final List<Shape> shapes = new ArrayList<>();

        /** [minX,minY,maxX,maxY] in model units. */
        float[] bounds() {
            // An item with no runs returns inverted bounds (MAX_VALUE minimums, -MAX_VALUE
            // maximums).
            float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
            for (Shape sh : shapes) for (float[] r : sh.runs) {
                if (sh.type == RECTS) { x0 = Math.min(x0, r[0]); y0 = Math.min(y0, r[1]);
                    x1 = Math.max(x1, r[0] + r[2]); y1 = Math.max(y1, r[1] + r[3]); }
                else if (sh.type == CIRCLES) { x0 = Math.min(x0, r[0] - r[2]); y0 = Math.min(y0, r[1] - r[2]);
                    x1 = Math.max(x1, r[0] + r[2]); y1 = Math.max(y1, r[1] + r[2]); }
                else for (int i = 0; i + 1 < r.length; i += 2) {
                    x0 = Math.min(x0, r[i]); x1 = Math.max(x1, r[i]);
                    y0 = Math.min(y0, r[i + 1]); y1 = Math.max(y1, r[i + 1]); }
            }
            return new float[]{x0, y0, x1, y1};
        }

        boolean building() { return kind == BUILDING || kind == LANDMARK; }
    }

    static final class Model {
        int w, h, horizon, landBottom;
        final int[] ground = new int[3], river = new int[3];    // day, blue, night (0 = none)
        final List<Item> items = new ArrayList<>();

        int buildings() { int n = 0; for (Item i : items) if (i.building()) n++; return n; }
        Item byName(String name) { for (Item i : items) if (name.equals(i.name)) return i; return null; }

        /** The item with this id, or null. */
        Item byId(String id) { for (Item i : items) if (id.equals(i.id)) return i; return null; }
        boolean empty() { return items.isEmpty(); }

        /** [minX,minY,maxX,maxY] of every item except the scene. */
        float[] bounds() {
            float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
            for (Item i : items) {
                // Items of kind 0 (the SCENE value) are left out of the skyline's extent.
                if (i.kind != SCENE) {
                    float[] b = i.bounds();
                    x0 = Math.min(x0, b[0]); y0 = Math.min(y0, b[1]);
                    x1 = Math.max(x1, b[2]); y1 = Math.max(y1, b[3]);
                }
            }
            return new float[]{x0, y0, x1, y1};
        }
    }

    /** Parse a skyline stream. Input is buffered here. */
    static Model read(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(new BufferedInputStream(in, 32768));
        Model m = new Model();
        // Header order: magic, version 1, then w, h, horizon and landBottom as i16, three ground
        // and three river colours, the string table, and the items.
        if (d.readInt() != MAGIC) throw new IOException("not a Brightwell skyline");
        if (d.readShort() != 1) throw new IOException("a newer skyline");
        m.w = d.readShort(); m.h = d.readShort();
        m.horizon = d.readShort(); m.landBottom = d.readShort();
        for (int i = 0; i < 3; i++) m.ground[i] = d.readInt();
        for (int i = 0; i < 3; i++) m.river[i] = d.readInt();
        String[] s = new String[d.readShort()];
        for (int i = 0; i < s.length; i++) s[i] = d.readUTF();
        int items = d.readShort();
        for (int i = 0; i < items; i++) {
            Item it = new Item();
            it.id = s[d.readShort()];
            // Only the name uses -1 for none; the id index is always looked up.
            int nm = d.readShort(); it.name = nm < 0 ? null : s[nm];
            it.kind = d.readByte();
            it.clip = d.readByte();
            it.light = d.readInt();
            int shapes = d.readShort();
            for (int j = 0; j < shapes; j++) {
                Shape sh = new Shape();
                sh.type = d.readByte(); sh.flags = d.readByte();
                for (int c = 0; c < 3; c++) sh.argb[c] = d.readInt();
                // Stroke width is stored in tenths, so a stored 15 becomes 1.5 model units.
                sh.strokeW = d.readShort() / 10f;
                int runs = d.readShort();
                for (int r = 0; r < runs; r++) {
                    // Fill and stroke runs start with a point count and then hold x,y pairs. Rect
                    // runs always hold 4 values; every other type reads 3.
                    int n = (sh.type == FILL || sh.type == STROKE) ? d.readShort() * 2
                            : (sh.type == RECTS ? 4 : 3);
                    float[] p = new float[n];
                    // Coordinates are quarter units, so a stored 10 becomes 2.5.
                    for (int k = 0; k < n; k++) p[k] = d.readShort() / 4f;
                    sh.runs.add(p);
                }
                it.shapes.add(sh);
            }
            m.items.add(it);
        }
        return m;
    }

    /** The skyline asset inside the APK. */
    static final String ASSET = "skyline/skyview.bin";

    /** Bottom-anchored layout: {scale, left, top, drawnWidth, drawnHeight}. Narrow screens fit the
     *  width, near-square ones take the square band of the height, wide ones the smaller of both. */
    static float[] layout(Model m, float w, float h) {
        // The floor of 1 keeps a zero-sized model or screen from dividing by zero.
        float mw = Math.max(1, m.w), mh = Math.max(1, m.h);
        float ar = w / Math.max(1, h);
        float sc;
        // Worked example: a 2400x1080 screen with a 1000x400 model is wide (ar 2.22). The scale is
        // min(2.4, 0.34*1080/400 = 0.918) = 0.918, giving drawW 918, left 741, drawH 367 and top
        // 713.
        if (ar < 0.8f) sc = w / mw;
        else if (ar <= 1.25f) sc = SQUARE_BAND * h / mh;
        else sc = Math.min(w / mw, WIDE_BAND * h / mh);
        float drawW = mw * sc, drawH = mh * sc;
        float left = (w - drawW) / 2f;            // centred horizontally
        float top = h - drawH;                    // the skyline stands on the bottom edge
        return new float[]{sc, left, top, drawW, drawH};
    }

    /** Screen Y of the horizon for this layout. */
    static float horizonY(Model m, float[] lay) { return lay[2] + m.horizon * lay[0]; }

    /** Screen Y of the highest roof for this layout. */
    static float roofY(Model m, float[] lay) { return lay[2] + m.bounds()[1] * lay[0]; }

    static void paint(Model m, Canvas c, int sw, int sh, float[] lay, int sheet, Paint p) {
        paint(m, c, sw, sh, lay, sheet, p, null);
    }

    /** Whether a colour is bright enough to count as a lit shape (any channel above 48). */
    static boolean lightShape(int ink) {
        // Alpha is ignored. 0xFF303030 (all channels 48) is not lit, while 0xFF313030 is.
        return ink != 0 && Math.max(Math.max((ink >> 16) & 0xFF, (ink >> 8) & 0xFF), ink & 0xFF) > 48;
    }

    /** @param live null draws every building as authored; otherwise, at night, buildings whose index
     *      fails the predicate are drawn without their lit shapes. */
    static void paint(Model m, Canvas c, int sw, int sh, float[] lay, int sheet, Paint p,
                      IntPredicate live) {
        float sc = lay[0], left = lay[1], top = lay[2];
        float horizonY = top + m.horizon * sc, landBottom = top + m.landBottom * sc;
        p.setShader(null);
        // Ground from the horizon down, full width; black at night or when not authored.
        p.setStyle(Paint.Style.FILL);
        // OR-ing in 0xFF000000 makes the authored colour opaque; the night sheet is always black.
        p.setColor((sheet == NIGHT || m.ground[sheet] == 0) ? 0xFF000000 : 0xFF000000 | m.ground[sheet]);
        c.drawRect(0, horizonY, sw, sh, p);
        // Water from the land's bottom down, full width.
        p.setColor((sheet == NIGHT || m.river[sheet] == 0) ? 0xFF000000 : 0xFF000000 | m.river[sheet]);
        // Water is drawn after the ground, so it covers the ground below landBottom.
        c.drawRect(0, landBottom, sw, sh, p);
        c.save();
        c.translate(left, top);
        c.scale(sc, sc);
        float inv = 1f / sc;
        // The live predicate is tested with the item's index in the whole list, non-buildings
        // included.
        for (int ii = 0; ii < m.items.size(); ii++) {
            Item it = m.items.get(ii);
            // Dimming applies only to buildings and landmarks on the night sheet.
            boolean dim = live != null && sheet == NIGHT && it.building() && !live.test(ii);
            int clipSave = -1;
            if (it.clip == CLIP_PICTURE) { clipSave = c.save(); c.clipRect(0, 0, m.w, m.h); }
            else if (it.clip == CLIP_LAND) { clipSave = c.save(); c.clipRect(-10, 0, m.w + 10, m.landBottom); }
            for (Shape shape : it.shapes) {
                int col = shape.argb[sheet];
                if (col == 0) continue;                       // not inked on this sheet
                if (dim && lightShape(col)) continue;         // a dimmed building's lit shapes stay dark
                p.setColor(col);
                switch (shape.type) {
                    case CIRCLES:
                        p.setStyle(Paint.Style.FILL);
                        // Because the canvas is scaled by sc, inv * 0.7 is a minimum of 0.7 screen
                        // pixels, so tiny circles stay visible. Strokes get the same treatment
                        // with 0.8 pixels.
                        for (float[] r : shape.runs) c.drawCircle(r[0], r[1], Math.max(r[2], inv * 0.7f), p);
                        break;
                    case RECTS:
                        p.setStyle(Paint.Style.FILL);
                        for (float[] r : shape.runs) c.drawRect(r[0], r[1], r[0] + r[2], r[1] + r[3], p);
                        break;
                    case STROKE:
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(Math.max(shape.strokeW, inv * 0.8f));
                        p.setStrokeCap(Paint.Cap.ROUND);
                        p.setStrokeJoin(Paint.Join.ROUND);
                        for (float[] r : shape.runs) {
                            Path path = new Path();
                            path.moveTo(r[0], r[1]);
                            for (int i = 2; i + 1 < r.length; i += 2) path.lineTo(r[i], r[i + 1]);
                            c.drawPath(path, p);
                        }
                        // The shared Paint is put back to FILL so later shapes and the caller's
                        // next use start from fill.
                        p.setStyle(Paint.Style.FILL);
                        break;
                    case FILL:
                        p.setStyle(Paint.Style.FILL);
                        for (float[] r : shape.runs) {
                            Path path = new Path();
                            path.moveTo(r[0], r[1]);
                            for (int i = 2; i + 1 < r.length; i += 2) path.lineTo(r[i], r[i + 1]);
                            path.close();
                            c.drawPath(path, p);
                        }
                        break;
                }
            }
            // Restoring per item keeps one item's clip from affecting the next.
            if (clipSave >= 0) c.restoreToCount(clipSave);
        }
        c.restore();
        if (sheet == NIGHT) {
            // At night, a faint line along the land's bottom edge.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, sc * 1.5f));
            p.setColor(0x661E2B3E);
            c.drawLine(0, landBottom, sw, landBottom, p);
            p.setStyle(Paint.Style.FILL);
        }
    }

    /** The 0/1/2 colour sheet for a sun elevation. */
    static int sheet(double sunAlt) { return sunAlt >= 5.0 ? DAY : sunAlt <= -5.0 ? NIGHT : BLUE; }

    /** The skyline painted once into a bitmap and redrawn from it until the size, sheet, model,
     *  lit key or fixed layout changes. */
    static final class Layer {
        private int sheet = -1, width, height;
        private Bitmap bmp;
        private Model drawn;
        private float top;
        private IntPredicate lit;         // the lit mask the bitmap was painted with
        private long litKey;              // ...and its identity, so a change forces a repaint
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        void draw(Model m, Canvas c, int sw, int sh, int sheet) {
            draw(m, c, sw, sh, sheet, null, 0L);
        }

        void draw(Model m, Canvas c, int sw, int sh, int sheet,
                  IntPredicate live, long key) {
            draw(m, c, sw, sh, sheet, live, key, null);
        }

        /** Draws at a fixed layout when given, otherwise at {@link Skyline#layout}. */
        void draw(Model m, Canvas c, int sw, int sh, int sheet,
                  IntPredicate live, long key, float[] fixedLay) {
            if (m == null || m.empty() || sw <= 0 || sh <= 0) return;
            // The predicate is stored for make, but only a change of key forces a repaint. A new
            // predicate with the same key reuses the old bitmap.
            this.lit = live;
            // Only scale, left and top are compared to decide whether the fixed layout moved.
            if (fixedLay != null && (paintedLay == null || paintedLay[0] != fixedLay[0]
                    || paintedLay[1] != fixedLay[1] || paintedLay[2] != fixedLay[2])) {
                this.paintedLay = fixedLay; this.sheet = -1;   // the layout moved: repaint
            } else if (fixedLay == null && paintedLay != null) {
                this.paintedLay = null; this.sheet = -1;       // back to the computed layout
            }
            if (bmp == null || sw != width || sh != height || sheet != this.sheet
                    || m != drawn || key != this.litKey)
                { this.litKey = key; make(m, sw, sh, sheet); }
            if (bmp != null) c.drawBitmap(bmp, 0f, top, null);
        }

        /** The fixed layout the bitmap was painted at, or null for the computed one. */
        private float[] paintedLay;

        /**
         * Setting sheet to -1 forces the next draw to repaint.
         */
        void recycle() { if (bmp != null) { bmp.recycle(); bmp = null; } sheet = -1; }

        private void make(Model m, int sw, int sh, int sheet) {
            float[] lay = paintedLay != null ? paintedLay : layout(m, sw, sh);
            // Flooring and clamping to 0 starts the bitmap on a whole screen row. ch is at least
            // 1, so createBitmap never gets a zero height.
            top = (float) Math.floor(Math.max(0f, lay[2]));   // the bitmap starts at the skyline's top
            int ch = Math.max(1, sh - (int) top);
            try {
                if (bmp == null || bmp.getWidth() != sw || bmp.getHeight() != ch) {
                    if (bmp != null) bmp.recycle();
                    bmp = Bitmap.createBitmap(sw, ch, Bitmap.Config.ARGB_8888);
                } else bmp.eraseColor(0);
            } catch (OutOfMemoryError e) { bmp = null; return; }
            // The cache key is recorded only after a bitmap exists, so a failed allocation is
            // retried.
            this.width = sw; this.height = sh; this.sheet = sheet; this.drawn = m;
            Canvas c = new Canvas(bmp);
            // Shifting up by top lets paint work in screen coordinates while writing into the
            // shorter bitmap.
            c.translate(0f, -top);
            paint(m, c, sw, sh, lay, sheet, paint, lit);
        }
    }
}
