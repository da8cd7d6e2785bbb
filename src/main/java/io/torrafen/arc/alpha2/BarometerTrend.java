package io.torrafen.arc.alpha2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** This phone's own barometer remembered across time: a six-hour trail
 *  for the curve, and the change over three hours in words. Samples are
 *  kept in hPa; readings leave converted to inHg.*/
final class BarometerTrend {

    /**
     * 1013.25 hPa times this is about 29.92 inHg.
     */
    static final double HPA_TO_INHG = 0.0295299830714;
    static final long WINDOW_MS = 180L * 60 * 1000;
    static final long KEEP_MS = 360L * 60 * 1000;
    static final long STEP_MS = 10L * 60 * 1000;
    /** The least trail age a three-hour change is reported for.*/
    static final long MIN_SPAN_MS = 120L * 60 * 1000;
    /** 0.02 inHg/3h = about 0.7 hPa. */
    static final double CHANGE = 0.02;
    /**
     * 0.06 inHg over three hours is about 2 hPa.
     */
    static final double FAST = 0.06;

    /** [appMs, hPa × 100]. */
    final List<long[]> samples = new ArrayList<>();

    /** Keep at most one sample per STEP — a burst moves the newest sample
     *  in place. A sample older than the newest is dropped. */
    void add(long appMs, float hpa) {
        // The negated test also rejects NaN, which fails both comparisons.
        if (!(hpa > 300.0F && hpa < 1100.0F)) return;  // sane band
        // Kept as hundredths of hPa: 1013.25 becomes 101325.
        long centiHpa = Math.round(hpa * 100.0);
        if (!samples.isEmpty()) {
            long[] last = samples.get(samples.size() - 1);
            // A reading at the same instant as the newest is still taken.
            if (appMs < last[0]) return;   // a late batch is not history
            long[] prev = samples.size() > 1 ? samples.get(samples.size() - 2) : null;
            // The newest is overwritten only while it is under STEP_MS past the one before.
            // Readings at 0, 1, 2 and 11 min keep 0 and 11; one at 12 min then starts a new
            // sample.
            if (prev != null && last[0] - prev[0] < STEP_MS) {
                last[0] = appMs;
                last[1] = centiHpa;
                trim(appMs);
                return;
            }
        }
        samples.add(new long[]{appMs, centiHpa});
        trim(appMs);
    }

    private void trim(long appMs) {
        // Samples are in time order, so trimming from the front drops all more than six hours
        // before appMs.
        while (!samples.isEmpty() && appMs - samples.get(0)[0] > KEEP_MS)
            samples.remove(0);
    }

    /** App-clock instant of the oldest retained sample (0 for "no trail
     *  yet") — the curve's left edge. */
    long first() { return samples.isEmpty() ? 0 : samples.get(0)[0]; }

    double nowInHg() {
        return samples.isEmpty() ? Double.NaN
                : samples.get(samples.size() - 1)[1] / 100.0 * HPA_TO_INHG;
    }

    /** Change over ~3 h: latest vs the sample nearest three hours back,
     *  and only when the trail is at least MIN_SPAN_MS old.*/
    double change3h(long appMs) {
        if (samples.size() < 2) return Double.NaN;
        long[] last = samples.get(samples.size() - 1);
        long target = appMs - WINDOW_MS;
        long[] past = null;
        // Nearest to three hours back; on a tie the earlier sample stays, since only a strictly
        // closer one replaces it.
        for (long[] s : samples)
            if (past == null || Math.abs(s[0] - target) < Math.abs(past[0] - target))
                past = s;
        // A trail spanning under two hours reports no change.
        if (past == null || last[0] - past[0] < MIN_SPAN_MS) return Double.NaN;
        // The change is between two samples, not against appMs, so an old newest sample still
        // yields a value.
        return (last[1] - past[1]) / 100.0 * HPA_TO_INHG;
    }

    static String words(double d3) {
        if (Double.isNaN(d3)) return "Listening · a trend needs about three hours";
        // The limits are inclusive: exactly -0.02 reads Falling.
        if (d3 <= -FAST) return "Falling fast";
        if (d3 <= -CHANGE) return "Falling";
        if (d3 >= FAST) return "Rising fast";
        if (d3 >= CHANGE) return "Rising";
        return "Steady";
    }

    /** The trend as one phrase: the words, the measured three-hour change,
     *  and on a fall what the Weather Service says about rain. */
    static String line(double d3, String rainAt) {
        String base = words(d3);
        if (Double.isNaN(d3)) return base;
        String change = String.format(Locale.US, "%s%.2f in 3 h",
                d3 < 0 ? "−" : "+", Math.abs(d3));
        if (d3 <= -CHANGE) {
            return base + " · " + change + (rainAt != null
                    ? " · rain by " + rainAt + " looks right"
                    : " · the Service says dry, watch the sky");
        }
        if (d3 >= CHANGE) return base + " · " + change + " · clearing";
        return base + " · " + change;
    }

    static boolean warn(double d3) { return !Double.isNaN(d3) && d3 <= -FAST; }

    String save() {                     // "t:centiHpa;t:centiHpa;..." survives restarts
        StringBuilder b = new StringBuilder();
        for (long[] s : samples)
            b.append(b.length() == 0 ? "" : ";")
                    .append(s[0]).append(':').append(s[1]);
        return b.toString();
    }

    static BarometerTrend load(String encoded) {
        BarometerTrend t = new BarometerTrend();
        if (encoded == null || encoded.isEmpty()) return t;
        for (String part : encoded.split(";")) {
            int colon = part.indexOf(':');
            // A part with no time before its colon, or no colon, is skipped, as is one whose
            // numbers fail to parse.
            if (colon <= 0) continue;
            try {
                t.samples.add(new long[]{Long.parseLong(part.substring(0, colon)),
                        Long.parseLong(part.substring(colon + 1))});
            } catch (NumberFormatException ignored) {
            }
        }
        return t;
    }

    /** Normalised curve points for the spark: [x 0..1, level inHg].*/
    double[][] points() {
        double[][] out = new double[samples.size()][2];
        if (samples.isEmpty()) return out;
        long t0 = samples.get(0)[0], t1 = samples.get(samples.size() - 1)[0];
        for (int i = 0; i < samples.size(); i++) {
            // A single sample, or several at one instant, sits at the right edge, x = 1.
            out[i][0] = t1 == t0 ? 1 : (double) (samples.get(i)[0] - t0) / (t1 - t0);
            out[i][1] = samples.get(i)[1] / 100.0 * HPA_TO_INHG;
        }
        return out;
    }
}
