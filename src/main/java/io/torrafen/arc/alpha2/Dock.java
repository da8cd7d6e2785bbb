package io.torrafen.arc.alpha2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The dock: seats either side of the O, apps or room folders in them, and the dial of six
 *  seats that opens around a held O. Geometry and seat rules are DockRules'. */
final class Dock extends ViewGroup {

    /** The dock's height in px. */
    static int height(Context c) { return Plain.dp(c, DockRules.DOCK_DP); }

    /** What the dock reports. */
    interface Does {
        void open(String key, View from);
        void seatHeld(int seat, String key, View from);
        void fill(int seat);
        void oOpens(String choice, View from, boolean fromDial);
        List<String> folderApps(String room);
        String roomTitle(String room);
        void assignDialSeat(int seat);
    }

    private final Does does;
    private final RingView.ODock o;
    private final TextView oLabel;
    private final FrameLayout oCell;
    private int door, width = DockRules.DEFAULT_SEATS;
    private String[] seats = new String[2 * DockRules.DEFAULT_SEATS];
    private String[] dial = new String[DockRules.DIAL];
    private String opens = DockRules.APPS;
    private Dial open;

    Dock(Activity a, Does does) {
        super(a);
        this.does = does;
        setBackground(Plain.bg(DockRules.GLASS, DockRules.EDGE, 1, DockRules.RADIUS_DP, a));
        // Hold the O for the dial; slide to a seat and lift to choose it.
        o = new RingView.ODock(a, new RingView.ODock.Does() {
            public void tap() { does.oOpens(opens, Dock.this.o, false); }
            public void hold(float x, float y) { dial(); }
            public void slide(float x, float y) { if (open != null) open.hot(x, y); }
            public void lift(float x, float y) { if (open != null) open.lift(x, y); }
        });
        o.face = 0xFFE3B24A;
        oLabel = Plain.text(a, "", 14, 0xFF1A1405, Plain.uiBold(a));
        oLabel.setGravity(Gravity.CENTER);
        oLabel.setMaxLines(2);
        // The O speaks for itself; the label would say it twice.
        oLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        oLabel.setAutoSizeTextTypeUniformWithConfiguration(9, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        oCell = new FrameLayout(a);
        oCell.addView(o, new FrameLayout.LayoutParams(-1, -1));
        oCell.addView(oLabel, new FrameLayout.LayoutParams(Plain.dp(a, 44), Plain.dp(a, 36), Gravity.CENTER));
        addView(oCell);
        setOOpens(opens);
        build();
    }

    /** The door caps the seats per side (DockRules.maxSeats). */
    void setDoor(int level) {
        door = level;
        setWidth(width);
    }

    int width() { return width; }

    /** Seats per side; seats keep their distance from the O, and those past the new width go. */
    void setWidth(int n) {
        width = Math.max(DockRules.MIN_SEATS, Math.min(DockRules.maxSeats(door), n));
        if (seats.length != 2 * width) seats = DockRules.resize(seats, width, new ArrayList<>());
        build();
    }

    /** The home's seats, fitted around the O whatever their count. */
    void setSeats(String[] s) {
        seats = s != null && s.length == 2 * width ? s.clone()
                : DockRules.resize(s, width, new ArrayList<>());
        build();
    }

    /** The seats, left outer edge first; null = empty. */
    String[] seats() { return seats.clone(); }

    void setSeat(int i, String key) {
        if (i < 0 || i >= seats.length) return;
        seats[i] = key;
        build();
    }

    /** The dial's six choices, clockwise from straight up. */
    void setOSeats(String[] six) {
        dial = six == null ? new String[DockRules.DIAL] : six.clone();
    }

    /** What the O opens: its label and its spoken line. */
    void setOOpens(String choice) {
        opens = choice;
        String label = label(choice);
        oLabel.setText(label);
        o.setContentDescription(DockRules.oSays(choice, label));
    }

    /** Each sky frame: the O's ring takes the sun's colour, or the alert's while one is up. */
    void sky(long at, long now, double sunAngle, Map<String, Object> alert, int pace) {
        int alarm = AlertsRules.ring(alert, now, pace);
        int rim = alarm != 0 ? alarm : 0xFF000000 | DockRules.ringColor(sunAngle);
        if (rim != o.rim) {
            o.rim = rim;
            o.invalidate();
        }
    }

    /** Whether a screen y lies on the dock; both edges count. */
    boolean over(float rawY) {
        int[] at = new int[2];
        getLocationOnScreen(at);
        return rawY >= at[1] && rawY <= at[1] + getHeight();
    }

    /** The seat under a screen x, in DockRules.seatAt's terms: -1 the O, -2 past the margins. */
    int seatAt(float rawX) {
        int[] at = new int[2];
        getLocationOnScreen(at);
        float d = getResources().getDisplayMetrics().density;
        return DockRules.seatAt((rawX - at[0]) / d, getWidth() / d, width);
    }

    private String label(String choice) {
        String room = choice != null && choice.startsWith(DockRules.ROOM)
                ? does.roomTitle(choice.substring(DockRules.ROOM.length())) : null;
        Apps.App app = choice != null && choice.startsWith(DockRules.APP)
                ? Apps.get(getContext(), choice.substring(DockRules.APP.length())) : null;
        return DockRules.dialLabel(choice, room, app == null ? null : app.label);
    }

    private void build() {
        removeViews(1, getChildCount() - 1);
        for (int i = 0; i < seats.length; i++) addView(seat(i, seats[i]));
        requestLayout();
    }

    /** An app, a room's folder, or an empty seat that asks to be filled. */
    private View seat(int i, String key) {
        Context c = getContext();
        String room = DockRules.folderRoom(key);
        Apps.App app = key == null || room != null ? null : Apps.get(c, key);
        View v;
        if (room != null) {
            String title = does.roomTitle(room);
            TextView t = HoldMenu.t(c, title.isEmpty() ? "" : title.substring(0, 1), 18,
                    HoldMenu.INK, Look.sansMedium());
            t.setGravity(Gravity.CENTER);
            t.setBackground(Plain.bg(HoldMenu.CARD, HoldMenu.EDGE, 1, DockRules.SEAT_RADIUS_DP, c));
            t.setContentDescription(title + ", a folder");
            t.setOnClickListener(x -> folder(room, title, x));
            v = t;
        } else if (app != null) {
            ImageView im = new ImageView(c);
            im.setImageDrawable(Apps.icon(c, app));
            im.setContentDescription(app.label);
            im.setOnClickListener(x -> does.open(key, x));
            v = im;
        } else {
            v = new View(c);
            v.setBackground(Plain.bg(0, DockRules.EDGE, 1, DockRules.SEAT_RADIUS_DP, c));
            v.setContentDescription("An empty seat in the dock. Tap to fill it.");
            v.setOnClickListener(x -> does.fill(i));
        }
        if (room != null || app != null)
            v.setOnLongClickListener(x -> { does.seatHeld(i, key, x); return true; });
        return v;
    }

    /** A folder seat opens its room's apps in a sheet. */
    private void folder(String room, String title, View from) {
        Activity a = (Activity) getContext();
        HoldMenu.Sheet sheet = new HoldMenu.Sheet(a);
        sheet.add(HoldMenu.t(a, title, 18, HoldMenu.INK, Look.sansMedium()));
        for (String key : does.folderApps(room)) {
            Apps.App app = Apps.get(a, key);
            if (app == null) continue;
            LinearLayout row = HoldMenu.row(a, 0, 0, app.label, null, false,
                    x -> { sheet.dismiss(); does.open(key, from); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Plain.dp(a, 30), Plain.dp(a, 30));
            lp.rightMargin = Plain.dp(a, 10);
            row.addView(HoldMenu.appIcon(a, Apps.icon(a, app), 30), 0, lp);
            sheet.add(row);
        }
        sheet.show(0.6f, 0);
    }

    @Override protected void onMeasure(int ws, int hs) {
        int w = MeasureSpec.getSize(ws), h = MeasureSpec.getMode(hs) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(hs) : height(getContext());
        setMeasuredDimension(w, h);
        float d = getResources().getDisplayMetrics().density;
        int seat = (int) (DockRules.seatDp(width, w / d) * d), os = (int) (DockRules.O_DP * d);
        oCell.measure(MeasureSpec.makeMeasureSpec(os, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(os, MeasureSpec.EXACTLY));
        for (int i = 1; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(seat, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(seat, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float d = getResources().getDisplayMetrics().density, wd = (r - l) / d;
        int cy = (b - t) / 2, os = oCell.getMeasuredWidth(), ol = (int) (DockRules.oLeftDp(wd) * d);
        oCell.layout(ol, cy - os / 2, ol + os, cy + os / 2);
        for (int i = 1; i < getChildCount(); i++) {
            View v = getChildAt(i);
            int s = v.getMeasuredWidth(), mid = (int) (DockRules.seatMidDp(i - 1, wd, width) * d);
            v.layout(mid - s / 2, cy - s / 2, mid + s / 2, cy + s / 2);
        }
    }

    /** Opens the dial over the window, centred on the O. */
    private void dial() {
        ViewGroup root = ((Activity) getContext()).findViewById(android.R.id.content);
        if (root == null || open != null) return;
        open = new Dial(getContext());
        root.addView(open, new FrameLayout.LayoutParams(-1, -1));
    }

    /** The six seats around the O: slide and lift, or tap one, to choose it; hold one to change
     *  what it holds; a tap elsewhere closes. */
    private final class Dial extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float d = getResources().getDisplayMetrics().density;
        private float cx, cy;         // the dial's centre on screen
        private final float oy;       // the O's own centre, below cy when the dial is lifted
        private int hot = -1, down = -1;
        private final Runnable held = () -> {
            int seat = down;
            close();
            if (seat >= 0) does.assignDialSeat(seat);
        };

        Dial(Context c) {
            super(c);
            int[] at = new int[2];
            o.getLocationOnScreen(at);
            cx = at[0] + o.getWidth() / 2f;
            // Lifted when the O sits too low for the lowest seat to show.
            float reach = (DockRules.DIAL_RADIUS_DP + DockRules.DIAL_SEAT_DP / 2f) * d;
            oy = at[1] + o.getHeight() / 2f;
            cy = Math.min(oy, getResources().getDisplayMetrics().heightPixels - reach);
            StringBuilder say = new StringBuilder("The dial:");
            for (String s : dial) say.append(' ').append(label(s)).append('.');
            setContentDescription(say);
            setClickable(true);
        }

        /** The seat under a screen point, or -1; the O itself is no seat, even under a lifted dial. */
        private int at(float x, float y) {
            if (Math.hypot(x - cx, y - oy) < DockRules.DIAL_O_DP / 2f * d) return -1;
            float dx = (x - cx) / d, dy = (y - cy) / d;
            if (Math.hypot(dx, dy) > DockRules.DIAL_RADIUS_DP + DockRules.DIAL_SEAT_DP / 2f) return -1;
            int s = DockRules.dialAt(dx, dy, DockRules.DIAL_O_DP / 2f);
            return s >= 0 && dial[s] != null ? s : -1;
        }

        void hot(float x, float y) {
            int s = at(x, y);
            if (s != hot) { hot = s; invalidate(); }
        }

        /** A lift on a seat chooses it; elsewhere the dial stays open for a tap. */
        void lift(float x, float y) {
            int s = at(x, y);
            if (s >= 0) choose(s);
            else hot(x, y);
        }

        private void choose(int s) {
            close();
            does.oOpens(dial[s], o, true);
        }

        /** Once only: removing the dial under a finger sends it a CANCEL, which closes again. */
        private void close() {
            removeCallbacks(held);
            if (open != this) return;
            open = null;
            if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            int s = at(e.getRawX(), e.getRawY());
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    down = s;
                    hot(e.getRawX(), e.getRawY());
                    if (s >= 0) postDelayed(held, ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (s != down) removeCallbacks(held);
                    hot(e.getRawX(), e.getRawY());
                    return true;
                case MotionEvent.ACTION_UP:
                    removeCallbacks(held);
                    if (s >= 0 && s == down) choose(s); else close();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    close();
                    return true;
            }
            return true;
        }

        @Override protected void onDraw(Canvas g) {
            int[] at = new int[2];
            getLocationOnScreen(at);
            float x0 = cx - at[0], y0 = cy - at[1], r = DockRules.DIAL_SEAT_DP / 2f * d;
            g.drawColor(DockRules.DIAL_VEIL);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(Look.sansMedium());
            p.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
            for (int i = 0; i < DockRules.DIAL; i++) {
                if (dial[i] == null) continue;
                double a = Math.toRadians(DockRules.dialAngle(i));
                float x = x0 + (float) Math.cos(a) * DockRules.DIAL_RADIUS_DP * d;
                float y = y0 + (float) Math.sin(a) * DockRules.DIAL_RADIUS_DP * d;
                p.setStyle(Paint.Style.FILL);
                p.setColor(DockRules.DIAL_SEAT);
                g.drawCircle(x, y, r, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1, d * (i == hot ? 2 : 1)));
                p.setColor(i == hot || dial[i].equals(opens) ? DockRules.DIAL_ON : DockRules.DIAL_SEAT_EDGE);
                g.drawCircle(x, y, r, p);
                p.setStyle(Paint.Style.FILL);
                p.setColor(i == hot ? DockRules.DIAL_ON : HoldMenu.INK);
                // A label too wide for the seat breaks at its first space.
                String label = label(dial[i]);
                int sp = label.indexOf(' ');
                if (p.measureText(label) > r * 1.8f && sp > 0) {
                    g.drawText(label.substring(0, sp), x, y - 2 * d, p);
                    g.drawText(label.substring(sp + 1), x, y + 11 * d, p);
                } else g.drawText(label, x, y + 4 * d, p);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2 * d);
            p.setColor(DockRules.DIAL_ON);
            g.drawCircle(x0, y0, DockRules.DIAL_O_DP / 2f * d, p);
        }
    }
}
