package io.torrafen.arc.alpha2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * One classic page: its HomeLayout items on a COLS x ROWS grid of cells. The cells fill the width
 * inside the padding and the height between the insets. A drag lights the cells it would land on.
 */
final class CellGrid extends ViewGroup {

    /** Where an item sits, in cells. */
    static final class Cell extends ViewGroup.LayoutParams {
        final int x, y, w, h;
        Cell(int x, int y, int w, int h) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x; this.y = y; this.w = w; this.h = h;
        }
    }

    final String set;
    final int page;
    private int top, bottom;
    /** The lit block, in cells; hotX -1 lights nothing. */
    private int hotX = -1, hotY, hotW, hotH;
    private final Paint hot = new Paint(Paint.ANTI_ALIAS_FLAG);

    CellGrid(Context c, String set, int page) {
        super(c);
        this.set = set;
        this.page = page;
        hot.setColor(0x33d9dfe8);
        setWillNotDraw(false);
    }

    /** Rows start top px down and end bottom px above the foot. */
    void insets(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
        requestLayout();
    }

    /** 0 before the first layout. */
    int cellW() { return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()) / HomeLayout.COLS; }

    int cellH() { return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom() - top - bottom) / HomeLayout.ROWS; }

    /** The cell {col, row} under a point in this view, clamped into the grid. */
    int[] cellAt(float x, float y) {
        int w = cellW(), h = cellH();
        int col = w == 0 ? 0 : (int) Math.floor((x - getPaddingLeft()) / w);
        int row = h == 0 ? 0 : (int) Math.floor((y - getPaddingTop() - top) / h);
        return new int[]{clamp(col, HomeLayout.COLS - 1), clamp(row, HomeLayout.ROWS - 1)};
    }

    /** Lights the w x h block at (x, y), kept inside the grid as HomeLayout.move keeps it; x -1 clears. */
    void hot(int x, int y, int w, int h) {
        hotX = x < 0 ? -1 : clamp(x, HomeLayout.COLS - w);
        hotY = clamp(y, HomeLayout.ROWS - h);
        hotW = w;
        hotH = h;
        invalidate();
    }

    private static int clamp(int v, int max) { return Math.max(0, Math.min(max, v)); }

    @Override protected void onMeasure(int ws, int hs) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), ws),
                getDefaultSize(getSuggestedMinimumHeight(), hs));
        int w = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / HomeLayout.COLS;
        int h = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - top - bottom)
                / HomeLayout.ROWS;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            Cell c = (Cell) v.getLayoutParams();
            v.measure(MeasureSpec.makeMeasureSpec(c.w * w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(c.h * h, MeasureSpec.EXACTLY));
        }
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = cellW(), h = cellH(), x0 = getPaddingLeft(), y0 = getPaddingTop() + top;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            Cell c = (Cell) v.getLayoutParams();
            v.layout(x0 + c.x * w, y0 + c.y * h, x0 + (c.x + c.w) * w, y0 + (c.y + c.h) * h);
        }
    }

    @Override protected void onDraw(Canvas g) {
        if (hotX < 0) return;
        int w = cellW(), h = cellH(), x0 = getPaddingLeft(), y0 = getPaddingTop() + top;
        float r = Plain.dp(getContext(), 14);
        g.drawRoundRect(x0 + hotX * w, y0 + hotY * h, x0 + (hotX + hotW) * w, y0 + (hotY + hotH) * h,
                r, r, hot);
    }

    @Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return p instanceof Cell; }

    @Override protected ViewGroup.LayoutParams generateDefaultLayoutParams() { return new Cell(0, 0, 1, 1); }

    @Override protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) { return new Cell(0, 0, 1, 1); }
}
