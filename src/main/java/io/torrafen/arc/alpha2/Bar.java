package io.torrafen.arc.alpha2;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The bottom bar: two apps, the O, two more. The O sits
 *  LARGER than each app.*/
final class Bar extends LinearLayout {

    /**
     * The bar's fixed height in dp, converted for this screen's density.
     */
    static int height(Context c) { return Plain.dp(c, OneRules.DOCK_DP); }

    interface Does {
        void tap();                        // say it
        void held();                       // choose what the O opens
        void open(String app, View from);
        void slotHeld(int slot, String app, View from);
    }

    private final Does does;
    private final RingView.ODock theO;
    private final TextView oLabel;
    private final FrameLayout oCell;

    Bar(Context c, Does does) {
        super(c);
        this.does = does;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(Plain.bg(0x660B1424, 0x22D9DFE8, 1, 30, c));

        // Hold opens the chooser at once; where the finger lifts or slides plays no part in the
        // bar.
        theO = new RingView.ODock(c, new RingView.ODock.Does() {
            public void tap() { does.tap(); }
            public void hold(float x, float y) { does.held(); }
            public void lift(float x, float y) {}
            public void slide(float x, float y) {}
        });
        theO.face = 0xFFE3B24A;
        oLabel = Plain.text(c, "Say it", 18, 0xFF1A1405, Plain.uiBold(c));
        oLabel.setGravity(Gravity.CENTER);
        oLabel.setMaxLines(2);
        // The O carries the spoken description; the label must not speak a
        // second time.
        oLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        oLabel.setAutoSizeTextTypeUniformWithConfiguration(10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        oCell = new FrameLayout(c);
        oCell.addView(theO, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                Plain.dp(c, 60), Plain.dp(c, 50), Gravity.CENTER);
        oCell.addView(oLabel, fl);
        // Four empty places, so the O is in the bar from the start.
        slots(new String[OneRules.DOCK_SLOTS]);
    }

    /** Rebuilt from the user's slots — four apps, one O.*/
    void slots(String[] s) {
        Context c = getContext();
        removeAllViews();
        for (int i = 0; i < OneRules.DOCK_SLOTS; i++) {
            if (i == OneRules.O_AFTER) {
                // oCell is kept across rebuilds, and a view that still has a parent cannot be
                // added again, so it is detached first.
                if (oCell.getParent() instanceof ViewGroup)
                    ((ViewGroup) oCell.getParent()).removeView(oCell);
                // Width 0 with weights shares the bar out: four apps at 1 and the O at 1.3 give
                // the O 1.3/5.3 of the width, about 25%.
                LinearLayout.LayoutParams op = new LayoutParams(0, -1, OneRules.O_WEIGHT);
                addView(oCell, op);
            }
            View app;
            // A null or short array leaves the missing places empty, as does a name for which no
            // app is found.
            String name = s != null && i < s.length ? s[i] : null;
            Apps.App got = name == null ? null : Apps.get(c, name);
            if (got == null) {
                app = new View(c);
                app.setContentDescription("An empty place in the dock. Drag an app here.");
            } else {
                app = Tiles.icon(c, Apps.icon(c, got), null, false);
                app.setContentDescription(got.label);
                final String pkg = name;
                app.setOnClickListener(v -> does.open(pkg, v));
                // The index is captured per place so the long press reports which slot was held.
                final int slot = i;
                app.setOnLongClickListener(v -> {
                    does.slotHeld(slot, pkg, v);
                    return true;
                });
            }
            LinearLayout.LayoutParams lp = new LayoutParams(0, -1, 1f);
            addView(app, lp);
        }
    }

    /** Sets the O's label; the spoken description is the gesture hint when
     *  touchHint is set, else the label with what tap and hold do.*/
    void o(String sentence, boolean touchHint) {
        oLabel.setText(sentence);   // silent in a11y: the button has its own voice
        theO.setContentDescription(touchHint
                ? "The O. Tap to say it. Hold to choose what it opens."
                : sentence + ". Tap to open it. "
                + "Hold to choose what the O opens.");
    }

    /**
     * y is a screen coordinate; the top and bottom edges both count as over.
     */
    boolean over(float y) {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        return y >= loc[1] && y <= loc[1] + getHeight();
    }

    /** Which slot a screen-x is over — the drop target of a dock drag.*/
    int slotAt(float x) {
        // Screen-x becomes an x within the bar before the rule maps it to a slot.
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        return OneRules.dockSlotAt(x - loc[0], getWidth());
    }
}
