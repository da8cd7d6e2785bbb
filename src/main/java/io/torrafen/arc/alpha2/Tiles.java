package io.torrafen.arc.alpha2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** The launcher's tiles: app icons, folders, glyphs, the cards on the pages and the board. */
final class Tiles {
    private Tiles() {}

    /**
     * An app tile: the icon and, when there is one, its name under it. Over the sky the name
     * takes a shadow to stay readable; on a sheet it needs none.
     */
    static View icon(Context c, Drawable image, String label, boolean onSheet) {
        LinearLayout t = Ui.column(c);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Plain.dp(c, 4), Plain.dp(c, 6), Plain.dp(c, 4), Plain.dp(c, 6));
        t.setBackground(Plain.pressable(c, 0, 0, 0, 16));
        ImageView img = new ImageView(c);
        img.setImageDrawable(image);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int s = Plain.dp(c, 52);
        t.addView(img, new LinearLayout.LayoutParams(s, s));
        if (label != null) {
            TextView n = Plain.text(c, label, 12, Look.ink(c), Plain.ui(c));
            n.setGravity(Gravity.CENTER);
            n.setMaxLines(1);
            n.setMaxWidth(Plain.dp(c, 96));
            n.setEllipsize(TextUtils.TruncateAt.END);
            if (!onSheet) n.setShadowLayer(Plain.dp(c, 3), 0, Plain.dp(c, 1), 0xCC000000);
            n.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            t.addView(n, Ui.wide(c, 6));
            t.setContentDescription(label);
        }
        return t;
    }

    /**
     * A named glyph on a round plate of the given colour. A light, solid plate (the gold of the
     * current door) takes dark ink; any other takes light ink, dimmed on a see-through plate.
     */
    static Drawable glyph(Context c, String name, int color) {
        int s = Plain.dp(c, 52);
        GradientDrawable plate = new GradientDrawable();
        plate.setShape(GradientDrawable.OVAL);
        plate.setColor(color);
        plate.setSize(s, s);
        int res;
        switch (name) {
            case "o": res = R.drawable.o24_ic_message_square_text; break;
            case "sky": res = R.drawable.o24_ic_moon_star; break;
            case "tv": res = R.drawable.o24_ic_tv; break;
            case "learn": res = R.drawable.o25_ic_graduation_cap; break;
            case "make": res = R.drawable.o25_ic_hammer; break;
            case "sins": res = R.drawable.o25_ic_sparkles; break;
            case "door": res = R.drawable.o24_ic_door_open; break;
            default: return plate;   // an unknown name is the bare plate
        }
        Look.Pal night = Look.palOf(c, Look.NIGHT);
        boolean solid = Color.alpha(color) == 0xFF;
        int ink = solid && Color.luminance(color) > .5f ? night.onAccent
                : solid ? night.ink : (night.ink & 0x00FFFFFF) | 0x99000000;
        Drawable mark = c.getDrawable(res).mutate();
        mark.setTint(ink);
        LayerDrawable d = new LayerDrawable(new Drawable[]{plate, mark});
        // The mark fills the middle half of the plate.
        d.setLayerInset(1, s / 4, s / 4, s / 4, s / 4);
        return d;
    }

    /** A folder's face: the first four of its apps' icons, two by two, on a glass plate. */
    static Drawable folder(Context c, List<Drawable> apps) {
        int s = Plain.dp(c, 52), pad = Plain.dp(c, 7), gap = Plain.dp(c, 4), cell = (s - 2 * pad - gap) / 2;
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(0x33F3F5F8);
        plate.setStroke(Math.max(1, Plain.dp(c, 1)), Look.edge(c));
        plate.setCornerRadius(Plain.dp(c, 14));
        plate.setSize(s, s);
        int n = Math.min(4, apps.size());
        Drawable[] layers = new Drawable[n + 1];
        layers[0] = plate;
        for (int i = 0; i < n; i++) {
            // A fresh copy: the app's own icon object is shared with its tiles elsewhere, and a
            // drawable has only one set of bounds.
            Drawable.ConstantState cs = apps.get(i).getConstantState();
            layers[i + 1] = cs != null ? cs.newDrawable(c.getResources()) : apps.get(i);
        }
        LayerDrawable face = new LayerDrawable(layers);
        for (int i = 0; i < n; i++) {
            face.setLayerSize(i + 1, cell, cell);
            face.setLayerInset(i + 1, pad + (i % 2) * (cell + gap), pad + (i / 2) * (cell + gap), 0, 0);
        }
        return face;
    }

    /** An empty widget place: a dashed outline that asks for a widget when tapped. */
    static View slot(Context c, String name, View.OnClickListener onTap) {
        TextView t = Plain.text(c, "+ " + name + "\nTap to choose a widget", 14, Look.ink2(c), Plain.ui(c));
        t.setGravity(Gravity.CENTER);
        GradientDrawable well = new GradientDrawable();
        well.setColor(0x330B1424);
        well.setCornerRadius(Plain.dp(c, 18));
        well.setStroke(Math.max(1, Plain.dp(c, 1.5f)), Look.edge(c), Plain.dp(c, 6), Plain.dp(c, 4));
        t.setBackground(well);
        int pad = Plain.dp(c, 12);
        t.setPadding(pad, pad, pad, pad);
        t.setContentDescription(name + ": an empty widget place. Tap to choose a widget.");
        t.setOnClickListener(onTap);
        t.setFocusable(true);
        return t;
    }

    /**
     * The where-line card: where you are, who is at the table (a tap opens Aboard), and, when both
     * sets exist, the ways home and to work with the current one marked.
     */
    static View whereLine(Context c, String line, String tableLine, boolean ways, boolean work, String lang,
            View.OnClickListener onTable, View.OnClickListener onHome, View.OnClickListener onWork) {
        LinearLayout card = Ui.column(c);
        // The dock's glass, so the card sits on the sky like the dock does.
        card.setBackground(Plain.bg(0x660B1424, 0x22D9DFE8, 1, 18, c));
        int pad = Plain.dp(c, 14);
        card.setPadding(pad, Plain.dp(c, 10), pad, Plain.dp(c, 10));
        card.addView(Plain.text(c, line, 16, Look.ink(c), Plain.uiBold(c)));
        TextView table = Plain.text(c, tableLine + "  ›", 14, Look.ink2(c), Plain.ui(c));
        table.setGravity(Gravity.CENTER_VERTICAL);
        table.setMinHeight(Plain.dp(c, 40));
        table.setBackground(Plain.pressable(c, 0, 0, 0, 10));
        table.setContentDescription(tableLine + ". Opens Aboard.");
        table.setOnClickListener(onTable);
        table.setFocusable(true);
        card.addView(table);
        if (ways) {
            LinearLayout row = new LinearLayout(c);
            row.addView(Ui.chip(c, "Home", !work, onHome));
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(-2, -2);
            wp.leftMargin = Plain.dp(c, 8);
            row.addView(Ui.chip(c, Words.t(lang, "work"), work, onWork), wp);
            card.addView(row, Ui.wide(c, 6));
        }
        return card;
    }

    /**
     * The clock control, wearing its state: clocked in shows a green edge on a soft green; out,
     * the accent asks for the tap. The action word leads, the state line follows.
     */
    static View clockTile(Context c, boolean inside, String action, String line, View.OnClickListener onTap) {
        Look.Pal p = Look.pal(c);
        LinearLayout t = Ui.column(c);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setMinimumHeight(Plain.dp(c, 88));
        int pad = Plain.dp(c, 18);
        t.setPadding(pad, Plain.dp(c, 14), pad, Plain.dp(c, 14));
        t.setBackground(inside ? Plain.pressable(c, (p.ok & 0x00FFFFFF) | 0x26000000, p.ok, 2, 20)
                : Plain.pressable(c, p.accent, p.accent, 1, 20));
        int ink = inside ? p.ink : p.onAccent;
        t.addView(Plain.text(c, action, 22, ink, Plain.uiBold(c)));
        t.addView(Plain.text(c, line, 14, inside ? p.ok : ink, Plain.ui(c)), Ui.wide(c, 4));
        t.setContentDescription(action + ". " + line);
        t.setOnClickListener(onTap);
        t.setFocusable(true);
        return t;
    }

    /**
     * One open site: a band in the site's colour stands in for its photo (marked as an example),
     * then its name, place and hours, who is here, and Here, Done and Help. Once someone is here,
     * Done leads instead of Here.
     */
    static View siteCard(Context c, String lang, String photoWord, int color, String name, String where,
            String hours, String hereLine, View.OnClickListener onHere, View.OnClickListener onDone,
            View.OnClickListener onHelp, boolean isHere) {
        LinearLayout card = Ui.panel(c);
        card.setPadding(0, 0, 0, Plain.dp(c, 14));
        card.setClipToOutline(true);
        FrameLayout band = new FrameLayout(c);
        band.setBackgroundColor(color);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        tp.rightMargin = tp.bottomMargin = Plain.dp(c, 8);
        band.addView(Plain.text(c, photoWord, 11, 0xCCF3F5F8, Plain.ui(c)), tp);
        band.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        card.addView(band, new LinearLayout.LayoutParams(-1, Plain.dp(c, 88)));
        LinearLayout words = Ui.column(c);
        int pad = Plain.dp(c, 16);
        words.setPadding(pad, Plain.dp(c, 12), pad, 0);
        TextView title = Plain.text(c, name, 18, Look.ink(c), Plain.uiBold(c));
        Plain.heading(title);
        words.addView(title);
        words.addView(Ui.line(c, where, true));
        words.addView(Ui.line(c, hours, true));
        if (hereLine != null) {
            TextView here = Ui.line(c, hereLine, false);
            here.setTextColor(Look.pal(c).ok);
            words.addView(here);
        }
        words.addView(Ui.acts(c,
                act(c, Words.t(lang, "here"), !isHere, onHere),
                act(c, Words.t(lang, "done"), isHere, onDone),
                act(c, Words.t(lang, "help"), false, onHelp)));
        card.addView(words);
        return card;
    }

    /** A smaller action for inside cards and header rows; otherwise as Ui.act. */
    static TextView act(Context c, String label, boolean primary, View.OnClickListener onTap) {
        TextView b = Ui.act(c, label, primary, onTap);
        b.setTextSize(Plain.sp(14));
        b.setMinHeight(Plain.dp(c, 44));
        b.setPadding(Plain.dp(c, 14), Plain.dp(c, 6), Plain.dp(c, 14), Plain.dp(c, 6));
        return b;
    }

    /** A tile: a panel laid out across, 12dp inside. */
    static LinearLayout card(Context c) {
        LinearLayout card = Ui.panel(c);
        card.setOrientation(LinearLayout.HORIZONTAL);
        int pad = Plain.dp(c, 12);
        card.setPadding(pad, pad, pad, pad);
        return card;
    }

    /** Rounds the poster's corners at 12dp, like the room cards' paintings. */
    private static void clip(View v, Canvas cv) {
        float r = Plain.dp(v.getContext(), 12);
        Path round = new Path();
        round.addRoundRect(0, 0, v.getWidth(), v.getHeight(), r, r, Path.Direction.CW);
        cv.clipPath(round);
    }

    /** The night's placeholder: one solid night-blue shape, with an optional caption of one or
     *  two lines at the foot. Sized by the view, from a 64dp thumbnail up. */
    static final class NightPoster extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String[] caption;

        NightPoster(Context c, String caption) {
            super(c);
            this.caption = caption == null ? null : caption.split("\n");
            if (caption == null) setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            else setContentDescription(caption.replace("\n", ", "));
        }

        @Override
        protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight(), m = Math.min(w, h);
            clip(this, cv);
            p.setColor(0xFF1D2D47);
            cv.drawRect(0, 0, w, h, p);
            if (caption == null) return;
            float pad = Plain.dp(getContext(), 14), y = h - pad;
            // Drawn from the foot up: a second line in the small face, the first in the display face.
            for (int i = caption.length - 1; i >= 0; i--) {
                boolean first = i == 0;
                p.setTypeface(first ? Plain.display(getContext()) : Plain.ui(getContext()));
                p.setTextSize(m * (first ? .1f : .055f));
                p.setColor(first ? 0xFFF3F5F8 : 0xFFAEB8C8);
                cv.drawText(caption[i], pad, y, p);
                y -= p.getTextSize() * 1.3f;
            }
        }
    }

    /** The island's placeholder: one solid shape in the night gold. */
    static final class MetPoster extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        MetPoster(Context c) {
            super(c);
            setContentDescription("Metallica Island: an empty chair under one light");
        }

        @Override
        protected void onDraw(Canvas cv) {
            clip(this, cv);
            p.setColor(0xFFE3B24A);
            cv.drawRect(0, 0, getWidth(), getHeight(), p);
        }
    }
}
