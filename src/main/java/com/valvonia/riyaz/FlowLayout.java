package com.valvonia.riyaz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children out in rows, wrapping to a new row when one is full. */
public class FlowLayout extends ViewGroup {
    private final int spacing;
    /** spacing is in dp, between children and between rows. */
    public FlowLayout(Context context, int spacing) { super(context); this.spacing = Math.round(spacing * context.getResources().getDisplayMetrics().density); }

    /** Places the children within width (or measures them when place is false); returns {widest row, total height}. */
    private int[] flow(int width, boolean place) {
        int x = 0, y = 0, row = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + w > width) { y += row + spacing; x = 0; row = 0; }
            if (place) child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            widest = Math.max(widest, x + w); x += w + spacing; row = Math.max(row, h);
        }
        return new int[]{widest, y + row};
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int padding = getPaddingLeft() + getPaddingRight();
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthSpec) - padding;
        measureChildren(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int[] size = flow(width, false);
        setMeasuredDimension(resolveSize(size[0] + padding, widthSpec), resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) { flow(r - l - getPaddingLeft() - getPaddingRight(), true); }
}

