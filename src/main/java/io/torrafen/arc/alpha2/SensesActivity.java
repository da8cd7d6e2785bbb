package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Settings -> the phone's senses: one row per sense, with a switch.
 *
 *   - On means "allowed"; the system permission is asked the moment a
 *     feature reaches for the channel, never at install.
 *   - GPS is OFF by design and gets no switch. The city is a list; the
 *     place is a tag or a clock-in.
 *
 * Switch rows report state like a switch (talkback: switch role +
 * checked), and a row whose permission Android refused sends you to this
 * phone's app-info instead of leaving you staring at a switch.
 */
public class SensesActivity extends Activity {

    /**
     * Read once in onCreate; build() reuses it on every resume, so a language change shows only
     * after the activity is recreated.
     */
    private String lang;
    private LinearLayout list;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        lang = Prefs.chosen(this).lang;

        // Toolbar UNDER the status bar, scroll under that.
        FrameLayout page = new FrameLayout(this);
        page.setBackground(SenseLook.screen());
        // The 22dp top margin holds the title chip below the status bar.
        page.addView(SenseLook.chip(this,
                "es".equals(lang) ? "Ajustes · Los sentidos del teléfono"
                                  : "Settings · The phone's senses", true),
                new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        ((FrameLayout.LayoutParams) page.getChildAt(0).getLayoutParams())
                .topMargin = SenseLook.dp(this, 22);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int p = SenseLook.dp(this, 16);
        list.setPadding(p, 0, p, SenseLook.dp(this, 24));
        scroll.addView(list);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
        // The 50dp top margin starts the list below the title chip, so the chip stays visible and
        // is not scrolled over.
        lp.topMargin = SenseLook.dp(this, 50);
        page.addView(scroll, lp);
        setContentView(page);
    }

    @Override protected void onResume() {
        super.onResume();
        build();    // permissions can change on the system side
    }

    private void build() {
        // build() runs on every resume, so the old rows must go first or each return would append
        // a second copy.
        list.removeAllViews();
        list.addView(SenseLook.key(this, "es".equals(lang) ? "LO QUE ESTE TELÉFONO PUEDE SENTIR"
                                                           : "WHAT THIS PHONE CAN FEEL"));
        for (SenseRules.Sense s : SenseRules.ALL) list.addView(row(s));
        // The barometer's own block follows its row's switch: shown while the sense is ready.
        if (Senses.ready(this, SenseRules.BAROMETER)) list.addView(new BarometerBlock(this));

        TextView hint = SenseLook.text(this, "es".equals(lang)
                ? "Cada sentido se pide la primera vez que se usa, nunca al instalar. El GPS está apagado por diseño: la ciudad sale de una lista, el lugar de una etiqueta o de marcar entrada."
                : "Each sense is asked for the first time it is used, never at install. GPS stays off by design: the city comes from a list, the place from a tag or a clock-in.",
                11, 0xFF9AA0AD, false);
        hint.setLineSpacing(0, 1.35f);
        hint.setPadding(0, SenseLook.dp(this, 14), 0, 0);
        list.addView(hint);
    }

    private View row(SenseRules.Sense s) {
        boolean gps = "gps".equals(s.id);
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, SenseLook.dp(this, 9), 0, SenseLook.dp(this, 9));
        line.setBackground(SenseLook.topLine(this));
        line.setMinimumHeight(SenseLook.dp(this, 48));

        ImageView icon = new ImageView(this);
        // getIdentifier returns 0 when no drawable has that name; the icon then stays empty but
        // keeps its tinted background.
        int res = getResources().getIdentifier(s.icon, "drawable", getPackageName());
        if (res != 0) icon.setImageResource(res);
        icon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        int ip = SenseLook.dp(this, 7);
        icon.setPadding(ip, ip, ip, ip);
        icon.setBackground(SenseLook.fill(s.tint, 0, 9, this));
        // The icon and the Toggle are hidden from accessibility so the row is announced once, as a
        // single switch, through its own description.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(SenseLook.dp(this, 30), SenseLook.dp(this, 30));
        il.rightMargin = SenseLook.dp(this, 10);
        line.addView(icon, il);

        LinearLayout words = new LinearLayout(this);
        words.setOrientation(LinearLayout.VERTICAL);
        words.addView(SenseLook.text(this, s.name(lang), 13, 0xFFE8E6DF, false));
        String job = s.job(lang);
        boolean on = Senses.on(this, s.id);
        // GPS counts as present so its row never gets the "doesn't have it" suffix.
        boolean has = gps || Senses.has(this, s.id);
        // The sense is on in the app, the system grant is missing, and the request was already
        // made once. A tap then opens app info instead of toggling. This never applies to GPS.
        boolean deadGround = !gps && on && !Senses.granted(this, s.id) && Senses.asked(this, s.id);
        String sub = deadGround
            ? ("es".equals(lang) ? "Android dijo que no · toca para abrir la app en Ajustes"
                                 : "Android said no · tap to open the app in Android's settings")
            : (!has ? job + ("es".equals(lang) ? " · este teléfono no lo tiene"
                                               : " · this phone doesn't have it") : job);
        TextView jobView = SenseLook.text(this, sub, 11, deadGround ? 0xFFFFC266 : 0xFF9AA0AD, false);
        jobView.setPadding(0, SenseLook.dp(this, 3), 0, 0);
        words.addView(jobView);
        line.addView(words, new LinearLayout.LayoutParams(0, -2, 1));

        if (gps) {
            // Not a button that LOOKS like one: off, by design, no switch.
            line.setAlpha(0.5f);
            line.addView(SenseLook.text(this, "es".equals(lang) ? "apagado" : "off",
                    11, 0xFFFF8A8A, false));
            // The GPS row has no click listener. It is made focusable only so TalkBack can still
            // reach and read it.
            line.setContentDescription(s.name(lang) + ". " + s.job(lang) + ". "
                + ("es".equals(lang) ? "Apagado. No se puede encender." : "Off. It cannot be turned on."));
            line.setFocusable(true);
            return line;
        }

        Toggle tg = new Toggle(this, on);
        line.addView(tg, new LinearLayout.LayoutParams(SenseLook.dp(this, 34), SenseLook.dp(this, 18)));
        // deadGround is fixed when the row is built and is refreshed only when build() runs again:
        // on resume, or from the reach callback.
        line.setOnClickListener(v -> {
            if (deadGround) { openAppInfo(); return; }
            // The stored value is read again on each tap, not the captured on, because the row can
            // be tapped many times between rebuilds.
            boolean was = Senses.on(this, s.id), now = !was;
            // Switching off only stores the choice; the system permission is not touched.
            Senses.set(this, s.id, now);
            tg.set(now);
            line.setContentDescription(desc(s.name(lang), s.job(lang), now));
            // Turning a sense ON asks for the system permission right away.
            if (!was) Senses.reach(this, s.id, s.job(lang), true, ok -> build());
        });
        line.setContentDescription(desc(s.name(lang), sub, on));
        line.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo n) {
                super.onInitializeAccessibilityNodeInfo(v, n);
                // The node is reported as a Switch, and checked is read live, so TalkBack
                // announces the new state right after a tap without a rebuild.
                n.setClassName("android.widget.Switch");
                n.setCheckable(true);
                n.setChecked(Senses.on(SensesActivity.this, s.id));
            }
        });
        return line;
    }

    private String desc(String name, String job, boolean on) {
        return name + ". " + job + ". "
            + (("es".equals(lang)) ? (on ? "Encendido" : "Apagado") : (on ? "On" : "Off"));
    }

    /** Dead ground: a permission Android already refused is handled on
     *  this phone's settings page for the app. */
    private void openAppInfo() {
        // If nothing handles the app-details intent, the tap does nothing.
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException e) { /* sin aparato de ajustes */ }
    }

    static Intent open(Context ctx) {
        return new Intent(ctx, SensesActivity.class);
    }

    /** A drawn switch: pill track, round knob; green and white when on,
     *  quiet grey when off. */
    static final class Toggle extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean on;

        Toggle(Context ctx, boolean on) {
            super(ctx);
            this.on = on;
            // The row carries the switch state for accessibility; this view is decoration only.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void set(boolean o) { on = o; invalidate(); }

        @Override protected void onDraw(Canvas c) {
            // r = h/2 gives the track fully round ends.
            float w = getWidth(), h = getHeight(), r = h / 2f;
            p.setColor(on ? 0xFF2B7A57 : 0xFF2A3140);
            c.drawRoundRect(new RectF(0, 0, w, h), r, r, p);
            // Knob radius is 7/18 and the inset 2/18 of the height, so knob plus insets fill it.
            // At 18dp: a 7dp radius, 2dp from each edge.
            float kr = h * 7 / 18f, inset = h * 2 / 18f;
            p.setColor(on ? 0xffffffff : 0xFF777777);
            c.drawCircle(on ? w - inset - kr : inset + kr, r, kr, p);
        }
    }
}
