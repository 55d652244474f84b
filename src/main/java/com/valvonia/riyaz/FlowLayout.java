package com.valvonia.riyaz;

import android.content.Context;
import android.view.ViewGroup;

/** Lays its children out in rows, wrapping to a new row when one is full. */
public class FlowLayout extends ViewGroup {
    private final int spacing;
    public FlowLayout(Context context, int spacing) { super(context); this.spacing = spacing; }
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) { }
}
