/*
 * Paints one glass face onto a canvas for a named look, and supplies the two words shown on that
 * face. paint() draws the sky through its own SkyHome, using the stored location and the current
 * LookTable colors. It then lays a per-look gradient tint over the sky and draws the two centered
 * lines from words(). The single Paint is reused for the tint and both lines of text, so any
 * shader or letter spacing set on it is cleared afterwards. words() is static and needs only a
 * Context.
 */
package io.torrafen.arc.alpha2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.Calendar;
import java.util.Locale;

// A glass's picture for a given look: the sky, a tint per look, and the two
// words on its face.
final class GlassPaint {
    private final SkyHome sky = new SkyHome();
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Hands the release on to this painter's own SkyHome, so call it once the painter is finished
     * with.
     */
    void recycle() { sky.recycle(); }

    // Paint one glass into cv, 0,0..w,h, for the given look; s goes to the
    // sky's look.
    void paint(Context c, Canvas cv, int w, int h, String look, float s) {
        double[] place = Prefs.where(c);
        long now = System.currentTimeMillis();
        boolean away = "away".equals(look);
        LookTable.Colors col = LookTable.now(c);
        // The sky's look is set again on every call, so one painter can draw different looks in
        // turn.
        sky.look(away, s);
        sky.draw(c, cv, w, h, place[0], place[1], now, Float.NaN,
                "tri".equals(col.id), false, true);
        p.setStyle(Paint.Style.FILL);
        Shader tint = null;
        if ("steelers".equals(look)) {
            tint = new LinearGradient(0, h * 0.6f, 0, h, 0x00FFB612, 0x1AFFB612, Shader.TileMode.CLAMP);
        } else if ("sins".equals(look)) {
            tint = new LinearGradient(0, 0, 0, h, new int[] { 0x735A28AA, 0x40280A50, 0x00000000 },
                    new float[] { 0f, 0.6f, 1f }, Shader.TileMode.CLAMP);
        } else if ("marlowe".equals(look)) {
            tint = new RadialGradient(w / 2f, h, Math.max(w, h) * 0.6f, 0x2EF0A37A, 0x00F0A37A, Shader.TileMode.CLAMP);
        } else if ("work".equals(look)) {
            tint = new LinearGradient(0, 0, 0, h, 0x330B1220, 0x660B1220, Shader.TileMode.CLAMP);
        }
        // A null tint, as for home, away or any unknown look, leaves only the sky showing.
        if (tint != null) { p.setShader(tint); cv.drawRect(0, 0, w, h, p); p.setShader(null); }
        String[] words = words(c, look);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Plain.display(c));
        p.setTextSize(Math.min(w, h) * 0.085f);
        p.setColor(0x26F3F5F8);                   // the watermark
        cv.drawText(words[0], w / 2f, h * 0.17f, p);
        p.setTypeface(Plain.ui(c));
        p.setTextSize(Math.min(w, h) * 0.028f);
        p.setColor(0x33F3F5F8);
        p.setLetterSpacing(0.18f);
        // The sizes follow the shorter side: at 1080 by 1920 the title is 91.8px on a baseline at
        // 326.4, and this line is 30.24px at 391.2.
        cv.drawText(words[1].toUpperCase(Locale.US), w / 2f, h * 0.17f + Math.min(w, h) * 0.06f, p);
        p.setLetterSpacing(0f);
    }

    // The two words on a glass's face for a look.
    static String[] words(Context c, String look) {
        String home = Prefs.homeLabel(c) == null ? "home" : Prefs.homeLabel(c);
        Calendar cal = Calendar.getInstance();
        String day = LauncherRules.dayWords(cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.HOUR_OF_DAY));
        // A null look, like any look not listed, gets the home words with the current day.
        switch (look == null ? "home" : look) {
            case "sins": return new String[] { "Sinsationull", "a world on the ARC Engine" };
            case "work": return new String[] { "the Outside", "CCC · " + Words.t(Prefs.chosen(c).lang, "crews") };
            case "steelers": return new String[] { "Steelers", "example score · on the O" };
            case "away": return new String[] { Prefs.placeName(c), "away · the city" };
            case "marlowe": return new String[] { home, "company near" };
            default: return new String[] { home, "home · " + day };
        }
    }
}
