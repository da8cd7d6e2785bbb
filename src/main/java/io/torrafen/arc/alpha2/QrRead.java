/*
 * Decodes a QR symbol from a grey-level pixel array by trying up to four black-and-white images in
 * turn, each going through the same finder search, triple ranking and per-version grid sampling
 * until one yields text. Data flows one way: read builds boolean images, tryBits wraps each in an
 * Img, finders and triples produce ranked corner triples, fromTriple and grid turn a triple into a
 * homography, sample builds a module grid, and decode, deinterleave, Rs.correct and segments turn
 * that grid into a string. The only static state is the constant tables ALIGN and EC and the Rs
 * field tables, filled once by its static initializer. Each stage signals failure with null, -1 or
 * NaN, which moves the search on to the next version, triple or image.
 */
package io.torrafen.arc.alpha2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure-Java QR reader for symbols of version 1 to 10 (up to 57×57 modules)
 * with numeric, alphanumeric and byte segments. This is not a general-purpose
 * decoder.
 *
 * Pipeline:
 *   binarize → finder-pattern scan → triple selection by plausibility →
 *   version inference from finder spacing → alignment-pattern refinement when
 *   the version has one → perspective transform → format/version BCH →
 *   function-pattern mask → zigzag read → Reed-Solomon deinterleave/correct
 *   → segment decode.
 *
 * A candidate that fails a structural check (bad format BCH, uncorrectable
 * Reed-Solomon block, unknown segment mode) is dropped and the next one is
 * tried; the caller only ever sees a decoded string or null.
 */
final class QrRead {
    private QrRead() {
    }

    /**
     * Decode a QR from a raster whose low byte per pixel is its grey level.
     * Tries a local-mean threshold, then a global Otsu threshold, each also
     * inverted. Returns null when no grid survives the structural checks.
     */
    static String read(int[] argb, int w, int h) {
        // Below 21 pixels on either side, even a version 1 symbol at one pixel per module cannot
        // fit, so small rasters return null at once.
        if (argb == null || w < 21 || h < 21 || argb.length < w * h) return null;
        boolean[] bw = localMean(argb, w, h);
        String s = tryBits(bw, w, h, false);
        if (s != null) return s;
        s = tryBits(bw, w, h, true);
        if (s != null) return s;
        // The Otsu image is built only after both local-mean attempts fail, so its cost is paid
        // only on harder inputs.
        boolean[] ot = otsu(argb, w, h);
        s = tryBits(ot, w, h, false);
        if (s != null) return s;
        return tryBits(ot, w, h, true);
    }

    private static String tryBits(boolean[] bits, int w, int h, boolean inverted) {
        // Inversion works on a copy, so bw is still intact when read passes it in a second time.
        boolean[] dark = bits;
        if (inverted) {
            dark = new boolean[bits.length];
            for (int i = 0; i < bits.length; i++) dark[i] = !bits[i];
        }
        Img img = new Img(dark, w, h);
        List<Finder> finders = finders(img);
        // A corner needs three finders, so fewer means this image holds no usable symbol.
        if (finders.size() < 3) return null;
        for (Finder[] triple : triples(finders)) {
            String s = fromTriple(img, triple);
            if (s != null) return s;
        }
        return null;
    }

    // --- binarization ------------------------------------------------------

    /**
     * Adaptive mean threshold: a pixel is dark when it is more than 3 levels
     * below the mean of its neighbourhood, computed as a box sum over an
     * integral image.
     */
    static boolean[] localMean(int[] argb, int w, int h) {
        // The integral image has one extra zero row and column, so entry (y+1, x+1) holds the sum
        // of rows 0..y and columns 0..x, built from the entry above plus a running row sum.
        long[] integral = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long row = 0;
            for (int x = 0; x < w; x++) {
                row += argb[y * w + x] & 0xff;
                integral[(y + 1) * (w + 1) + (x + 1)] = integral[y * (w + 1) + (x + 1)] + row;
            }
        }
        // The window grows with the image: 640×480 gives max(6, 15) = 15, a 31×31 box; near the
        // borders the box is clipped, so count shrinks there.
        int radius = Math.max(6, Math.min(w, h) / 32);
        boolean[] out = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - radius), y1 = Math.min(h, y + radius + 1);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - radius), x1 = Math.min(w, x + radius + 1);
                long sum = integral[y1 * (w + 1) + x1] - integral[y0 * (w + 1) + x1]
                        - integral[y1 * (w + 1) + x0] + integral[y0 * (w + 1) + x0];
                long count = (x1 - x0) * (y1 - y0);
                // Both sides are multiplied by count to stay in integers, so pixel < mean − 3
                // becomes pixel·count < sum − 3·count. Example: 100 pixels with mean 120 make
                // pixels of 116 or less dark (11600 < 11700) but not 117.
                out[y * w + x] = (argb[y * w + x] & 0xff) * count < sum - count * 3L;
            }
        }
        return out;
    }

    /** Global Otsu threshold, the fallback when the local mean finds nothing. */
    static boolean[] otsu(int[] argb, int w, int h) {
        int[] hist = new int[256];
        for (int i = 0; i < w * h; i++) hist[argb[i] & 0xff]++;
        long total = (long) w * h;
        long sum = 0;
        for (int t = 0; t < 256; t++) sum += (long) t * hist[t];
        long sumB = 0, wB = 0;
        double best = -1;
        // If every pixel has one grey level, the loop breaks before scoring anything, and the
        // threshold stays at 128.
        int bestT = 128;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0) continue;
            long wF = total - wB;
            if (wF == 0) break;
            sumB += (long) t * hist[t];
            // diff is the background mean minus the foreground mean, and between is proportional
            // to the between-class variance wB·wF·diff². The strict > keeps the first threshold on
            // ties.
            double diff = sumB / (double) wB - (sum - sumB) / (double) wF;
            double between = (double) wB * wF * diff * diff;
            if (between > best) {
                best = between;
                bestT = t;
            }
        }
        boolean[] out = new boolean[w * h];
        // Levels at or below the threshold are dark.
        for (int i = 0; i < w * h; i++) out[i] = (argb[i] & 0xff) <= bestT;
        return out;
    }

    // --- finder detection --------------------------------------------------

    /** The 1:1:3:1:1 run signature of a finder pattern, with half-module tolerance. */
    private static boolean ratio(int[] runs) {
        int total = 0;
        for (int r : runs) {
            if (r == 0) return false;
            total += r;
        }
        // Fewer than seven pixels cannot give one pixel per module.
        if (total < 7) return false;
        double module = total / 7.0;
        double tol = module / 2.0;
        // Example: runs {10,10,30,10,10} give module 10 and tolerance 5, so each outer run must be
        // 6–14 pixels and the centre 16–44.
        return Math.abs(module - runs[0]) < tol
                && Math.abs(module - runs[1]) < tol
                && Math.abs(module * 3.0 - runs[2]) < 3.0 * tol
                && Math.abs(module - runs[3]) < tol
                && Math.abs(module - runs[4]) < tol;
    }

    /**
     * Row-scan with the classic 1:1:3:1:1 run test, confirmed by the same
     * signature vertically and horizontally. Sparse rows keep big frames
     * cheap; duplicate hits of one pattern cluster by proximity.
     */
    static List<Finder> finders(Img img) {
        List<Finder> found = new ArrayList<>();
        // Only every step-th row is scanned, so a 1200-pixel-high image uses every third row; a
        // finder crossed on several scanned rows gains a higher count.
        int step = Math.max(1, img.h / 400);
        for (int y = 0; y < img.h; y += step) {
            int[] runs = new int[5];
            // Even states count dark runs, odd states light runs.
            int state = 0;
            // x runs one past the width, and that virtual column counts as light, so a pattern
            // touching the right edge still closes.
            for (int x = 0; x <= img.w; x++) {
                if (x < img.w && img.at(x, y)) {
                    if ((state & 1) == 1) state++;
                    if (state < 5) runs[state]++;
                } else if ((state & 1) == 0) {
                    if (state == 4) {
                        // x is the first light pixel after the fifth run, so stepping back over
                        // runs 4 and 3 and half of run 2 lands on the centre of the middle dark
                        // run.
                        if (ratio(runs)) check(img, x - runs[4] - runs[3] - runs[2] / 2.0, y,
                                runs[0] + runs[1] + runs[2] + runs[3] + runs[4], found);
                        // After a five-run test, the last dark–light–dark runs become the first
                        // three and the current light pixel starts run 3, so overlapping
                        // candidates along the row are not skipped.
                        runs[0] = runs[2];
                        runs[1] = runs[3];
                        runs[2] = runs[4];
                        runs[3] = 1;
                        runs[4] = 0;
                        state = 3;
                        continue;
                    }
                    // A light pixel ending a dark run moves to the next light run. Light pixels
                    // seen before any dark one land in runs[1] with runs[0] still zero, which
                    // ratio rejects.
                    if (++state < 5) runs[state]++;
                } else {
                    runs[state]++;
                }
            }
        }
        return found;
    }

    /** Confirm a row candidate vertically and horizontally before accepting. */
    private static void check(Img img, double cx, int y, int total, List<Finder> out) {
        // The order matters: the vertical pass first corrects y to the true centre, and the
        // horizontal pass then runs through that corrected row to refine x.
        double cy = cross(img, (int) Math.round(cx), y, total, false);
        if (Double.isNaN(cy)) return;
        double cx2 = cross(img, (int) Math.round(cx), (int) Math.round(cy), total, true);
        if (Double.isNaN(cx2)) return;
        double module = total / 7.0;
        // A hit within one module (the larger of the two estimates) of an existing finder on both
        // axes is merged into it as a count-weighted running average of position and module size,
        // instead of being added again.
        for (Finder f : out) {
            if (Math.abs(f.x - cx2) <= Math.max(module, f.module)
                    && Math.abs(f.y - cy) <= Math.max(module, f.module)) {
                f.x = (f.x * f.count + cx2) / (f.count + 1);
                f.y = (f.y * f.count + cy) / (f.count + 1);
                f.module = (f.module * f.count + module) / (f.count + 1);
                f.count++;
                return;
            }
        }
        out.add(new Finder(cx2, cy, module));
    }

    /** Scan through (x,y) and return the true center of the finder, or NaN. */
    private static double cross(Img img, int x, int y, int total, boolean horizontal) {
        int limit = horizontal ? img.w : img.h;
        int at = horizontal ? x : y;
        // The scan must start on a dark pixel, the centre run; otherwise no finder is centred
        // here.
        if (!(horizontal ? img.at(at, y) : img.at(x, at))) return Double.NaN;
        int[] runs = new int[5];
        int p = at;
        // Walking backwards covers the centre dark run, then light, then the outer dark run;
        // walking forwards mirrors it. Pixels outside the image read as light through Img.at.
        while (p >= 0 && px(img, x, y, p, horizontal)) {
            runs[2]++;
            p--;
        }
        while (p >= 0 && !px(img, x, y, p, horizontal)) {
            runs[1]++;
            p--;
        }
        while (p >= 0 && px(img, x, y, p, horizontal)) {
            runs[0]++;
            p--;
        }
        p = at + 1;
        while (p < limit && px(img, x, y, p, horizontal)) {
            runs[2]++;
            p++;
        }
        while (p < limit && !px(img, x, y, p, horizontal)) {
            runs[3]++;
            p++;
        }
        while (p < limit && px(img, x, y, p, horizontal)) {
            runs[4]++;
            p++;
        }
        // The cross-run total must be within 40% of the row estimate. For a row total of 70, sums
        // of 42 or less, or 98 or more, are rejected.
        if (Math.abs(runs[0] + runs[1] + runs[2] + runs[3] + runs[4] - total) * 5 >= total * 2) {
            return Double.NaN;
        }
        if (!ratio(runs)) return Double.NaN;
        // p is one past the outer dark run, so the same backward step as in finders gives the
        // centre coordinate on this axis.
        return p - runs[4] - runs[3] - runs[2] / 2.0;
    }

    private static boolean px(Img img, int x, int y, int p, boolean horizontal) {
        return horizontal ? img.at(p, y) : img.at(x, p);
    }

    /**
     * Finder triples sorted by how well they form a right isosceles corner.
     * Finders confirmed on at least two rows are preferred, at most the 12
     * most-hit ones are combined, and module-size agreement and the
     * right-angle test cut the rest.
     */
    private static List<Finder[]> triples(List<Finder> all) {
        List<Finder> dense = new ArrayList<>();
        for (Finder f : all) if (f.count >= 2) dense.add(f);
        // When fewer than three finders were hit at least twice, all the finders are used instead.
        if (dense.size() < 3) dense = all;
        dense.sort((a, b) -> b.count - a.count);
        // Capping at the 12 most-hit finders bounds the search to C(12,3) = 220 triples.
        if (dense.size() > 12) dense = dense.subList(0, 12);
        List<double[]> scored = new ArrayList<>();
        List<Finder[]> out = new ArrayList<>();
        for (int i = 0; i < dense.size(); i++)
        for (int j = i + 1; j < dense.size(); j++)
        for (int k = j + 1; k < dense.size(); k++) {
            Finder a = dense.get(i), b = dense.get(j), c = dense.get(k);
            double ma = Math.min(a.module, Math.min(b.module, c.module));
            // The three module sizes must agree within a factor of 1.6.
            if (Math.max(a.module, Math.max(b.module, c.module)) > ma * 1.6) continue;
            Finder[] tri = order(a, b, c);
            double ab = dist(tri[0], tri[1]), ac = dist(tri[0], tri[2]), bc = dist(tri[1], tri[2]);
            double longSide = Math.max(ab, ac), shortSide = Math.min(ab, ac);
            // order puts the right-angle corner first, so ab and ac are the legs and bc the
            // hypotenuse. Legs shorter than seven modules cannot separate two whole finders, and
            // legs differing by more than 40% are dropped.
            if (shortSide < ma * 7.0 || longSide > shortSide * 1.4) continue;
            double hyp = Math.sqrt(ab * ab + ac * ac);
            // fit adds the hypotenuse's relative deviation from Pythagoras to the relative leg
            // mismatch. Legs 100 and 100 with bc 141.4 give 0; legs 100 and 120 with bc 156.2 give
            // about 0.167.
            double fit = Math.abs(bc - hyp) / hyp + Math.abs(ab - ac) / longSide;
            if (fit > 0.35) continue;
            out.add(tri);
            // Each score keeps the index of its triple, so sorting the scores orders the triples,
            // best fit first.
            scored.add(new double[]{fit, out.size() - 1});
        }
        scored.sort((p, q) -> Double.compare(p[0], q[0]));
        List<Finder[]> ordered = new ArrayList<>();
        for (double[] s : scored) ordered.add(out.get((int) s[1]));
        return ordered;
    }

    /**
     * Put the corner between the two shorter sides first, then the other two
     * in an order fixed by the sign of the image-space cross product.
     */
    private static Finder[] order(Finder a, Finder b, Finder c) {
        double ab = dist(a, b), bc = dist(b, c), ac = dist(a, c);
        // The longest side lies opposite the corner. When bc is longest the corner is a, and when
        // ab is longest it is c; the swaps move the corner into b, and when ac is longest b
        // already holds it.
        if (bc >= ab && bc >= ac) {
            Finder t = b;
            b = a;
            a = t;
        } else if (!(ac >= ab) || !(ac >= bc)) {
            Finder t = c;
            c = b;
            b = t;
        }
        // The sign of the cross product of b→a and b→c decides which neighbour becomes tri[1]. The
        // result therefore depends on the winding of the three points, not on the order they were
        // found.
        double cross = (a.x - b.x) * (c.y - b.y) - (a.y - b.y) * (c.x - b.x);
        if (cross > 0) {
            return new Finder[]{b, a, c};
        }
        return new Finder[]{b, c, a};
    }

    private static double dist(Finder a, Finder b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    // --- decode one candidate triple ---------------------------------------

    private static String fromTriple(Img img, Finder[] tri) {
        Finder tl = tri[0], tr = tri[1], bl = tri[2];
        double module = (tl.module + tr.module + bl.module) / 3.0;
        double side = (dist(tl, tr) + dist(tl, bl)) / 2.0;
        // Finder centres sit 3.5 modules in from the edges, so their spacing spans dim − 7
        // modules; dim = side/module + 7 and version = (dim − 17)/4. Example: a side of 14 modules
        // gives dim 21, version 1.
        int guess = (int) Math.round((side / module + 7.0 - 17.0) / 4.0);
        // Try the estimated version first, then alternate outwards from it.
        for (int i = 0; i < 20; i++) {
            // i = 0, 1, 2, 3… gives guess, guess − 1, guess + 1, guess − 2…, covering up to ten
            // versions either way; candidates outside 1–10 are skipped.
            int v = guess + ((i & 1) == 0 ? i / 2 : -(i / 2 + 1));
            if (v < 1 || v > 10) continue;
            int dim = v * 4 + 17;
            String s = grid(img, tl, tr, bl, dim, v);
            if (s != null) return s;
        }
        return null;
    }

    private static String grid(Img img, Finder tl, Finder tr, Finder bl, int dim, int version) {
        // Parallelogram fourth corner, then refine against the alignment
        // pattern where the version has one.
        double qx = tr.x - tl.x + bl.x, qy = tr.y - tl.y + bl.y;
        if (version >= 2) {
            // Expected alignment centre: three modules in from the
            // parallelogram corner along the diagonal from the top-left finder.
            double fraction = 1.0 - 3.0 / (dim - 7.0);
            // Example: version 2 has dim 25, so the estimate lies 1 − 3/18 ≈ 0.83 of the way from
            // the top-left finder to the fourth corner.
            double[] aligned = align(img, tl, tr, bl, dim, tl.x + (qx - tl.x) * fraction,
                                     tl.y + (qy - tl.y) * fraction);
            if (aligned != null) {
                // The fourth source point is the alignment centre at module dim − 7, whose centre
                // is dim − 6.5, paired with the located pattern; the finder centres map from 3.5
                // and dim − 3.5.
                String s = sample(img, quadToQuad(3.5, 3.5, dim - 3.5, 3.5, dim - 6.5, dim - 6.5,
                        3.5, dim - 3.5, tl.x, tl.y, tr.x, tr.y, aligned[0], aligned[1],
                        bl.x, bl.y), dim);
                if (s != null) return s;
            }
        }
        // Without an alignment match, or when that grid fails to decode, the plain parallelogram
        // corner is used, which assumes the symbol has no perspective.
        return sample(img, quadToQuad(3.5, 3.5, dim - 3.5, 3.5, dim - 3.5, dim - 3.5, 3.5,
                dim - 3.5, tl.x, tl.y, tr.x, tr.y, qx, qy, bl.x, bl.y), dim);
    }

    /**
     * Search around the expected alignment centre, over quarter-module
     * offsets, for the best match of a 5×5 template: dark outer ring, light
     * inner ring, dark centre. Returns null when no position matches at
     * least 23 of the 25 modules.
     */
    private static double[] align(Img img, Finder tl, Finder tr, Finder bl, int dim, double nx, double ny) {
        // ux,uy and vx,vy are one-module steps along the top and left edges, taken from the finder
        // spacing of dim − 7 modules.
        double ux = (tr.x - tl.x) / (dim - 7.0), uy = (tr.y - tl.y) / (dim - 7.0);
        double vx = (bl.x - tl.x) / (dim - 7.0), vy = (bl.y - tl.y) / (dim - 7.0);
        double bestScore = -1, bx = 0, by = 0;
        // du and dv move in quarter modules from −16 to 16, so 33×33 positions cover four modules
        // either way around the estimate.
        for (int du = -16; du <= 16; du++)
        for (int dv = -16; dv <= 16; dv++) {
            double fu = du / 4.0, fv = dv / 4.0;
            double ex = nx + fu * ux + fv * vx, ey = ny + fu * uy + fv * vy;
            int score = 0;
            for (int y = -2; y <= 2; y++)
            for (int x = -2; x <= 2; x++) {
                // Cells at Chebyshev distance 1 form the light ring; distances 0 and 2 are dark.
                boolean dark = Math.max(Math.abs(x), Math.abs(y)) != 1;
                if (img.at((int) Math.floor(ex + x * ux + y * vx),
                        (int) Math.floor(ey + x * uy + y * vy)) == dark) score++;
            }
            // Penalize straying far from the expected centre: the pattern
            // is unique in the symbol, so a distant high score is a lure.
            double total = score - 0.01 * (Math.abs(du) + Math.abs(dv));
            if (total > bestScore) {
                bestScore = total;
                bx = ex;
                by = ey;
            }
        }
        // The penalty counts against the threshold: 24 or 25 matches pass anywhere in the window
        // (the penalty is at most 0.32), while 23 matches pass only at the estimate itself.
        return bestScore >= 23 ? new double[]{bx, by} : null;
    }

    /** Quad→quad homography: adjugate of the first square→quad mapping times the second. */
    static double[] quadToQuad(double x0, double y0, double x1, double y1, double x2, double y2,
                               double x3, double y3, double x0p, double y0p, double x1p, double y1p,
                               double x2p, double y2p, double x3p, double y3p) {
        // The adjugate stands in for the inverse because a homography only matters up to scale.
        // With row vectors, [x y 1] times the result applies the source-quad→square map first,
        // then square→target.
        return times(adjugate(squareToQuad(x0, y0, x1, y1, x2, y2, x3, y3)),
                     squareToQuad(x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p));
    }

    /** Square→quad projective mapping, with an affine shortcut for parallelograms. */
    private static double[] squareToQuad(double x0, double y0, double x1, double y1,
                                         double x2, double y2, double x3, double y3) {
        double dx1 = x1 - x2, dy1 = y1 - y2, dx2 = x3 - x2, dy2 = y3 - y2;
        double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3;
        double g, h, a, b, c, d, e, f;
        // When the corner sums sx and sy vanish, the quad is a parallelogram and the map is
        // affine, with perspective terms g and h set to zero.
        if (Math.abs(sx) < 1e-9 && Math.abs(sy) < 1e-9) {
            g = h = 0;
            a = x1 - x0;
            b = y1 - y0;
            c = x0;
            d = x2 - x1;
            e = y2 - y1;
            f = y0;
        } else {
            // Corners 0, 1, 2 and 3 are the images of unit-square points (0,0), (1,0), (1,1) and
            // (0,1).
            double det = dx1 * dy2 - dx2 * dy1;
            g = (sx * dy2 - dx2 * sy) / det;
            h = (dx1 * sy - sx * dy1) / det;
            a = x1 - x0 + g * x1;
            b = y1 - y0 + g * y1;
            c = x0;
            d = x3 - x0 + h * x3;
            e = y3 - y0 + h * y3;
            f = y0;
        }
        // The layout is for row vectors: x' = a·u + d·v + c, y' = b·u + e·v + f and w = g·u + h·v
        // + 1, which is how sample evaluates it.
        return new double[]{ a, b, g, d, e, h, c, f, 1 };
    }

    /**
     * Transpose of the cofactor matrix of a row-major 3×3 matrix, equal to its determinant times
     * its inverse.
     */
    private static double[] adjugate(double[] m) {
        return new double[]{
            m[4] * m[8] - m[5] * m[7], m[2] * m[7] - m[1] * m[8], m[1] * m[5] - m[2] * m[4],
            m[5] * m[6] - m[3] * m[8], m[0] * m[8] - m[2] * m[6], m[2] * m[3] - m[0] * m[5],
            m[3] * m[7] - m[4] * m[6], m[1] * m[6] - m[0] * m[7], m[0] * m[4] - m[1] * m[3] };
    }

    /**
     * Plain row-major 3×3 product a·b.
     */
    private static double[] times(double[] a, double[] b) {
        double[] r = new double[9];
        for (int i = 0; i < 3; i++)
        for (int j = 0; j < 3; j++) {
            double s = 0;
            for (int k = 0; k < 3; k++) s += a[i * 3 + k] * b[k * 3 + j];
            r[i * 3 + j] = s;
        }
        return r;
    }

    // --- sample the symbol and decode ---------------------------------------

    private static String sample(Img img, double[] hom, int dim) {
        boolean[][] grid = new boolean[dim][dim];
        int fail = 0;
        for (int y = 0; y < dim; y++) {
            for (int x = 0; x < dim; x++) {
                // Module (x, y) is sampled at its centre, which matches the 3.5 and dim − 3.5
                // finder centres used to build hom.
                double ux = x + 0.5, uy = y + 0.5;
                double den = hom[2] * ux + hom[5] * uy + hom[8];
                double ix = (hom[0] * ux + hom[3] * uy + hom[6]) / den;
                double iy = (hom[1] * ux + hom[4] * uy + hom[7]) / den;
                // Samples outside the image stay light and are counted as failures.
                if (!img.in(ix, iy)) {
                    fail++;
                    continue;
                }
                grid[y][x] = img.at((int) Math.floor(ix), (int) Math.floor(iy));
            }
        }
        // A couple of escaped samples on a tilted render are tolerable; a
        // symbol whose modules fall off the image almost entirely is not.
        if (fail > dim) return null;
        return decode(grid, dim);
    }

    static String decode(boolean[][] grid, int dim) {
        // dim must equal 4·version + 17 with version 1–10; other sizes return null.
        int version = (dim - 17) / 4;
        if (version < 1 || version > 10 || version * 4 + 17 != dim) return null;
        int format = format(grid, dim);
        if (format < 0) return null;
        // format holds two error-level bits above three mask bits.
        int level = format >> 3, mask = format & 7;
        // The format bits code the levels as M = 0, L = 1, H = 2 and Q = 3; l reorders them to L,
        // M, Q, H, the row order of each EC entry.
        int l = level == 1 ? 0 : level == 0 ? 1 : level == 3 ? 2 : 3;
        if (version >= 7) {
            // A version block that decodes to a different version rejects this grid. One that
            // matches no version (−1) is ignored, and the size-derived version is kept.
            int v = version(grid, dim);
            if (v > 0 && v != version) return null;
        }
        boolean[][] reserved = functions(dim, version);
        // Counting the free modules gives the raw bit capacity; bits past the last whole codeword
        // are dropped by the idx/8 guard below.
        int nBits = 0;
        for (int y = 0; y < dim; y++)
        for (int x = 0; x < dim; x++) if (!reserved[y][x]) nBits++;
        byte[] codewords = new byte[nBits / 8];
        int idx = 0;
        // Data runs in two-column strips starting from the right edge. Column 6 is the vertical
        // timing pattern, so that strip shifts to columns 5 and 4.
        for (int right = dim - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            for (int i = 0; i < dim; i++) {
                // The direction alternates per strip: for dim 21, right = 20, 18, …, 8, 5, 3, 1 go
                // up, down, …, up, down, up, down. Testing bit 1 of right + 1 keeps the
                // alternation going after the shift from 6 to 5.
                int y = ((right + 1) & 2) == 0 ? (dim - 1 - i) : i;
                for (int col = 0; col < 2; col++) {
                    int x = right - col;
                    if (reserved[y][x]) continue;
                    // Unmasking flips a module wherever the mask condition holds; bits fill each
                    // codeword most significant bit first.
                    boolean v = grid[y][x] ^ masked(mask, x, y);
                    if (idx / 8 < codewords.length && v) codewords[idx / 8] |= 0x80 >> (idx % 8);
                    idx++;
                }
            }
        }
        byte[] data = deinterleave(codewords, EC[version][l]);
        if (data == null) return null;
        return segments(data, version);
    }

    private static boolean masked(int pattern, int x, int y) {
        // These are the eight QR mask conditions, with x as column and y as row; true means the
        // module was inverted when encoded.
        return switch (pattern) {
            case 0 -> (x + y) % 2 == 0;
            case 1 -> y % 2 == 0;
            case 2 -> x % 3 == 0;
            case 3 -> (x + y) % 3 == 0;
            case 4 -> (x / 3 + y / 2) % 2 == 0;
            case 5 -> (x * y) % 2 + (x * y) % 3 == 0;
            case 6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0;
            default -> ((x + y) % 2 + (x * y) % 3) % 2 == 0;
        };
    }

    /** Both format copies, BCH-scored to tolerate a few flipped bits. -1 on miss. */
    private static int format(boolean[][] g, int dim) {
        // Copy a runs up column 8 beside the top-left finder, skipping timing row 6, then along
        // row 8 leftwards, skipping column 6. Copy b is split between row 8 at the right edge and
        // column 8 at the bottom.
        int a = 0;
        for (int i = 0; i < 6; i++) if (g[i][8]) a |= 1 << i;
        if (g[7][8]) a |= 1 << 6;
        if (g[8][8]) a |= 1 << 7;
        if (g[8][7]) a |= 1 << 8;
        for (int i = 9; i < 15; i++) if (g[8][14 - i]) a |= 1 << i;
        int b = 0;
        for (int i = 0; i < 8; i++) if (g[8][dim - 1 - i]) b |= 1 << i;
        for (int i = 8; i < 15; i++) if (g[dim - 15 + i][8]) b |= 1 << i;
        // All 32 format values are scored against the nearer of the two copies. The winner needs a
        // Hamming distance of 3 or less, otherwise −1 is returned; ties keep the lower value.
        int best = -1, bestD = 4;
        for (int f = 0; f < 32; f++) {
            int code = bchFormat(f);
            int d = Math.min(Integer.bitCount(code ^ a), Integer.bitCount(code ^ b));
            if (d < bestD) {
                bestD = d;
                best = f;
            }
        }
        return best;
    }

    private static int bchFormat(int data) {
        int r = data;
        // Each step shifts the remainder left and XORs in the generator when bit 9 would leave the
        // 10-bit field, giving GF(2) polynomial division of data·x¹⁰.
        for (int i = 0; i < 10; i++) r = (r << 1) ^ ((r >> 9) * 0x537);
        // The codeword is the five data bits above the 10-bit remainder, XOR-ed with the fixed
        // format mask of the QR standard.
        return ((data << 10) | (r & 0x3ff)) ^ 0x5412;
    }

    private static int version(boolean[][] g, int dim) {
        int a = 0, b = 0;
        for (int i = 0; i < 18; i++) {
            // Copy a is the 6×3 block at rows 0–5, columns dim − 11 to dim − 9; copy b is its
            // transpose beside the bottom-left finder. Bit i sits at offset i/3 and i%3.
            int bit = dim - 11 + i % 3, j = i / 3;
            if (g[j][bit]) a |= 1 << i;
            if (g[bit][j]) b |= 1 << i;
        }
        int best = -1, bestD = 4;
        // Only versions 7–10 are candidates, each as six version bits above a 12-bit remainder; as
        // in format, a distance above 3 gives −1.
        for (int v = 7; v <= 10; v++) {
            int r = v;
            for (int i = 0; i < 12; i++) r = (r << 1) ^ ((r >> 11) * 0x1f25);
            int code = (v << 12) | r;
            int d = Math.min(Integer.bitCount(code ^ a), Integer.bitCount(code ^ b));
            if (d < bestD) {
                bestD = d;
                best = v;
            }
        }
        return best;
    }

    /** Modules that are function patterns, format, timing, version, or align. */
    static boolean[][] functions(int dim, int version) {
        boolean[][] r = new boolean[dim][dim];
        for (int i = 0; i < dim; i++) {
            // Row 6 and column 6 are the timing patterns.
            r[i][6] = true;
            r[6][i] = true;
        }
        // Each finder centre reserves a 9×9 block clipped to the grid, which covers the 7×7 finder
        // and its one-module separator.
        for (int[] f : new int[][]{{3, 3}, {dim - 4, 3}, {3, dim - 4}})
        for (int y = -4; y <= 4; y++)
        for (int x = -4; x <= 4; x++) {
            int px = f[0] + x, py = f[1] + y;
            if (px >= 0 && py >= 0 && px < dim && py < dim) r[py][px] = true;
        }
        int[] centers = ALIGN[version];
        for (int i = 0; i < centers.length; i++)
        for (int j = 0; j < centers.length; j++) {
            // Alignment positions that would overlap the three finders are skipped: first–first,
            // first–last and last–first.
            if (i == 0 && j == 0) continue;
            if (i == 0 && j == centers.length - 1) continue;
            if (i == centers.length - 1 && j == 0) continue;
            for (int y = -2; y <= 2; y++)
            for (int x = -2; x <= 2; x++) r[centers[j] + y][centers[i] + x] = true;
        }
        // These lines reserve the format strips around the top-left finder and the second copy
        // along row 8 and column 8. The bottom run reaches row dim − 8, one row past the seven
        // format bits that format reads there.
        for (int i = 0; i < 9; i++) {
            r[i][8] = true;
            r[8][i] = true;
        }
        for (int i = 0; i < 8; i++) {
            r[8][dim - 1 - i] = true;
            r[dim - 1 - i][8] = true;
        }
        // Versions 7 and up also reserve both 6×3 version blocks read by version.
        if (version >= 7)
        for (int i = 0; i < 18; i++) {
            int a = dim - 11 + i % 3, b = i / 3;
            r[b][a] = true;
            r[a][b] = true;
        }
        return r;
    }

    private static byte[] deinterleave(byte[] codewords, int[] spec) {
        // spec is {ecPer, count, length[, count, length]}; each block holds its data codewords
        // followed by ecPer EC codewords.
        int ecPer = spec[0];
        List<int[]> blocks = new ArrayList<>();
        for (int group = 1; group + 1 < spec.length; group += 2)
            for (int i = 0; i < spec[group]; i++) blocks.add(new int[spec[group + 1] + ecPer]);
        int[] dataLen = new int[blocks.size()];
        int maxData = 0, total = 0;
        int k = 0;
        for (int group = 1; group + 1 < spec.length; group += 2)
            for (int i = 0; i < spec[group]; i++, k++) {
                dataLen[k] = spec[group + 1];
                maxData = Math.max(maxData, spec[group + 1]);
                total += spec[group + 1];
            }
        int p = 0;
        // Data codewords are interleaved by position: codeword i of each block in turn, with
        // shorter blocks skipped once used up. EC codewords follow in the same way. Example: 5-Q
        // {18, 2, 15, 2, 16} has blocks of 15, 15, 16 and 16: rounds 0–14 take four bytes each,
        // round 15 takes two, then 72 EC bytes follow, 134 in all.
        for (int i = 0; i < maxData; i++)
        for (int j = 0; j < blocks.size(); j++) {
            if (i >= dataLen[j]) continue;
            // Too few codewords for the spec return null.
            if (p >= codewords.length) return null;
            blocks.get(j)[i] = codewords[p++] & 0xff;
        }
        for (int i = 0; i < ecPer; i++)
        for (int j = 0; j < blocks.size(); j++) {
            if (p >= codewords.length) return null;
            blocks.get(j)[dataLen[j] + i] = codewords[p++] & 0xff;
        }
        byte[] out = new byte[total];
        int o = 0;
        for (int j = 0; j < blocks.size(); j++) {
            int[] block = blocks.get(j);
            // A block that Rs cannot correct fails the whole symbol; corrected data bytes are
            // concatenated in block order.
            if (!Rs.correct(block, ecPer)) return null;
            for (int i = 0; i < dataLen[j]; i++) out[o++] = (byte) block[i];
        }
        return out;
    }

    /**
     * Segment decode: numeric, alphanumeric and byte modes, with ECI
     * designators skipped. Any other mode fails the whole symbol, because
     * reading past an unknown mode indicator desynchronizes every field
     * after it.
     */
    private static String segments(byte[] data, int version) {
        Bits bits = new Bits(data);
        StringBuilder text = new StringBuilder();
        ByteArrayOutputStream utf8 = new ByteArrayOutputStream();
        // Fewer than four bits left cannot hold a mode indicator, which ends reading just as the
        // zero terminator does.
        while (bits.left() >= 4) {
            int mode = bits.read(4);
            if (mode == 0) break;
            if (mode == 7) {
                // ECI: consume the designator and ignore it; byte segments
                // are always read as UTF-8.
                int b = bits.read(8);
                // The designator is one, two or three bytes: a top bit of 0 means one byte, top
                // bits 10 mean two, and 11 mean three.
                if ((b & 128) != 0) bits.read((b & 64) == 0 ? 8 : 16);
                continue;
            }
            if (mode == 4) {
                // Count field widths depend on the version: byte 8 bits, alphanumeric 9 and
                // numeric 10 below version 10, and wider from version 10.
                int n = bits.read(version < 10 ? 8 : 16);
                // A byte count larger than the bits remaining rejects the symbol.
                if (bits.left() < n * 8) return null;
                // Bytes are buffered rather than decoded at once, so a UTF-8 sequence split across
                // adjacent byte segments is joined first; the other modes flush the buffer before
                // appending, which keeps the text in order.
                for (int i = 0; i < n; i++) utf8.write(bits.read(8));
            } else if (mode == 2) {
                flush(utf8, text);
                int n = bits.read(version < 10 ? 9 : 11);
                String table = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
                while (n >= 2) {
                    // Pairs pack as 45·first + second in 11 bits, so "AB" is 10·45 + 11 = 461;
                    // values of 2025 and above match no pair.
                    int v = bits.read(11);
                    if (v >= 45 * 45) return null;
                    text.append(table.charAt(v / 45)).append(table.charAt(v % 45));
                    n -= 2;
                }
                if (n == 1) {
                    int v = bits.read(6);
                    if (v >= 45) return null;
                    text.append(table.charAt(v));
                }
            } else if (mode == 1) {
                flush(utf8, text);
                int n = bits.read(version < 10 ? 10 : 12);
                while (n >= 3) {
                    // Three digits pack into 10 bits and are zero-padded, so 7 prints as 007; a
                    // trailing pair uses 7 bits and a single digit 4.
                    text.append(String.format(Locale.US, "%03d", bits.read(10)));
                    n -= 3;
                }
                if (n == 2) text.append(String.format(Locale.US, "%02d", bits.read(7)));
                else if (n == 1) text.append(bits.read(4));
            } else {
                return null;
            }
        }
        flush(utf8, text);
        // An empty result counts as a failed read.
        return text.length() == 0 ? null : text.toString();
    }

    private static void flush(ByteArrayOutputStream u8, StringBuilder text) {
        // An empty buffer appends nothing; otherwise the bytes decode as one UTF-8 string and the
        // buffer is cleared for the next run of byte segments.
        if (u8.size() == 0) return;
        text.append(new String(u8.toByteArray(), StandardCharsets.UTF_8));
        u8.reset();
    }

    /** Alignment-pattern centers per version (index = version; 0 unused). */
    private static final int[][] ALIGN = {
        {}, {}, {6, 18}, {6, 22}, {6, 26}, {6, 30}, {6, 34},
        {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50}
    };

    /** EC spec: {ecPerBlock, g1count, g1len, g2count, g2len} (version 1–10). */
    private static final int[][][] EC = {
        {}, // 0 (unused)
        {{7, 1, 19}, {10, 1, 16}, {13, 1, 13}, {17, 1, 9}},
        {{10, 1, 34}, {16, 1, 28}, {22, 1, 22}, {28, 1, 16}},
        {{15, 1, 55}, {26, 1, 44}, {18, 2, 17}, {22, 2, 13}},
        {{20, 1, 80}, {18, 2, 32}, {26, 2, 24}, {16, 4, 9}},
        {{26, 1, 108}, {24, 2, 43}, {18, 2, 15, 2, 16}, {22, 2, 11, 2, 12}},
        {{18, 2, 68}, {16, 4, 27}, {24, 4, 19}, {28, 4, 15}},
        {{20, 2, 78}, {18, 4, 31}, {18, 2, 14, 4, 15}, {26, 4, 13, 1, 14}},
        {{24, 2, 97}, {22, 2, 38, 2, 39}, {22, 4, 18, 2, 19}, {26, 4, 14, 2, 15}},
        {{30, 2, 116}, {22, 3, 36, 2, 37}, {20, 4, 16, 4, 17}, {24, 4, 12, 4, 13}},
        {{18, 2, 68, 2, 69}, {26, 4, 43, 1, 44}, {24, 6, 19, 2, 20}, {28, 6, 15, 2, 16}}
    };

    // --- small types --------------------------------------------------------

    static final class Img {
        /**
         * Pixels are stored row-major at y·w + x, and true means dark.
         */
        final boolean[] bits;
        final int w, h;

        Img(boolean[] bits, int w, int h) {
            this.bits = bits;
            this.w = w;
            this.h = h;
        }

        /**
         * Coordinates outside the image read as light, so scans and samples near the edges need no
         * separate bounds checks.
         */
        boolean at(int x, int y) {
            return x >= 0 && y >= 0 && x < w && y < h && bits[y * w + x];
        }

        /**
         * Takes fractional coordinates, checked in sample before they are floored to a pixel.
         */
        boolean in(double x, double y) {
            return x >= 0 && y >= 0 && x < w && y < h;
        }
    }

    static final class Finder {
        /**
         * These fields are mutable because check averages later hits into x, y and module.
         */
        double x, y, module;
        /**
         * count is the number of row hits merged; triples filters and ranks by it.
         */
        int count = 1;

        Finder(double x, double y, double module) {
            this.x = x;
            this.y = y;
            this.module = module;
        }
    }

    private static final class Bits {
        final byte[] b;
        /**
         * The bit position counts from the start, most significant bit of each byte first.
         */
        int pos;

        Bits(byte[] b) {
            this.b = b;
        }

        int left() {
            return b.length * 8 - pos;
        }

        int read(int n) {
            int v = 0;
            for (int i = 0; i < n; i++, pos++) {
                // Reads past the end return zero bits, so a truncated final field decodes as if
                // zero-padded, and left() can go negative.
                int bit = pos < b.length * 8 ? (b[pos / 8] >> (7 - pos % 8)) & 1 : 0;
                v = (v << 1) | bit;
            }
            return v;
        }
    }

    /**
     * Reed-Solomon over GF(256) (field polynomial 0x11d, first root a^0).
     * Corrects up to floor(ecPer/2) byte errors via Berlekamp-Massey, Chien
     * search and Forney, then verifies the result by recomputing the
     * syndromes rather than trusting the locator.
     */
    static final class Rs {
        /**
         * EXP is doubled to 512 entries so that mul can index LOG[a] + LOG[b], at most 508,
         * without a modulo.
         */
        static final int[] EXP = new int[512], LOG = new int[256];

        static {
            int x = 1;
            for (int i = 0; i < 255; i++) {
                EXP[i] = x;
                LOG[x] = i;
                x <<= 1;
                if (x >= 256) x ^= 0x11d;
            }
            for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
        }

        private Rs() {
        }

        static int mul(int a, int b) {
            return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
        }

        static int div(int a, int b) {
            // Division subtracts logarithms; adding 255 keeps the index nonnegative.
            return a == 0 ? 0 : EXP[(LOG[a] + 255 - LOG[b]) % 255];
        }

        /**
         * msg[0] is the highest-degree coefficient, and syndrome i is msg evaluated at a^i by
         * Horner's rule. If all syndromes are zero, it returns true with msg untouched.
         */
        static boolean correct(int[] msg, int ecPer) {
            int n = msg.length;
            int[] synd = new int[ecPer];
            boolean clean = true;
            for (int i = 0; i < ecPer; i++) {
                int s = 0;
                for (int j = 0; j < n; j++) s = mul(s, EXP[i]) ^ msg[j];
                synd[i] = s;
                if (s != 0) clean = false;
            }
            if (clean) return true;
            // Berlekamp-Massey.
            int[] c = new int[ecPer + 1], b = new int[ecPer + 1];
            c[0] = 1;
            b[0] = 1;
            // c is the error locator, b the copy saved at the last length change, l the locator
            // degree, m the shift since that change and bb the discrepancy at that time.
            int l = 0, m = 1, bb = 1;
            for (int i = 0; i < ecPer; i++) {
                int d = synd[i];
                for (int j = 1; j <= l; j++) d ^= mul(c[j], synd[i - j]);
                if (d != 0) {
                    int[] t = c.clone();
                    int coef = div(d, bb);
                    for (int j = 0; j + m <= ecPer; j++) c[j + m] ^= mul(coef, b[j]);
                    // The locator length grows only when 2·l ≤ i; otherwise the correction is
                    // applied with l unchanged.
                    if (2 * l <= i) {
                        l = i + 1 - l;
                        b = t;
                        bb = d;
                        m = 1;
                    } else {
                        m++;
                    }
                } else {
                    m++;
                }
            }
            // A locator degree above ecPer/2 means more errors than the check bytes can fix: with
            // 10 EC bytes, at most 5.
            if (2 * l > ecPer) return false;
            // Chien search: error locator roots at a^-pos for error byte pos.
            List<Integer> errPos = new ArrayList<>();
            for (int pos = 0; pos < n; pos++) {
                // pos counts from the last byte, so a root at a^−pos marks msg[n − 1 − pos]; only
                // positions inside the block are tested.
                int x = EXP[(255 - pos) % 255], v = 0;
                for (int i = l; i >= 0; i--) v = mul(v, x) ^ c[i];
                if (v == 0) errPos.add(pos);
            }
            // Fewer roots inside the block than the locator degree means the errors cannot be
            // placed, and the block is rejected.
            if (errPos.size() != l) return false;
            // Error evaluator: Omega = S * Lambda mod x^ecPer.
            int[] omega = new int[ecPer];
            for (int i = 0; i < ecPer; i++) {
                int v = 0;
                // Only terms up to degree ecPer − 1 are kept.
                for (int j = 0; j <= i && j <= l; j++) v ^= mul(c[j], synd[i - j]);
                omega[i] = v;
            }
            // Forney: error value = X * Omega(X^-1) / Lambda'(X^-1).
            for (int pos : errPos) {
                int xInv = EXP[(255 - pos) % 255], xp = EXP[pos % 255];
                int num = 0;
                for (int i = ecPer - 1; i >= 0; i--) num = mul(num, xInv) ^ omega[i];
                int denom = 0;
                // In characteristic 2 the formal derivative keeps only odd-degree terms, Λ'(x) = Σ
                // c[i]·x^(i−1) for odd i, evaluated here at a^−pos.
                for (int i = 1; i <= l; i += 2) denom ^= mul(c[i], EXP[(255 - ((i - 1) * pos) % 255) % 255]);
                if (denom == 0) return false;
                msg[n - 1 - pos] ^= mul(xp, div(num, denom));
            }
            // Verification is the real arbiter.
            for (int i = 0; i < ecPer; i++) {
                int s = 0;
                for (int j = 0; j < n; j++) s = mul(s, EXP[i]) ^ msg[j];
                // A nonzero recomputed syndrome returns false even though msg has already been
                // changed in place.
                if (s != 0) return false;
            }
            return true;
        }
    }
}
