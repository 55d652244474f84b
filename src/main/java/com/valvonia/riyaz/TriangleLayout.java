package com.valvonia.riyaz;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** Rows centred one under another, for the pyramid layout. */
public class TriangleLayout extends LinearLayout {
    private final float scale;
    public TriangleLayout(Context context, float scale) { super(context); this.scale = scale; setOrientation(VERTICAL); setGravity(Gravity.CENTER_HORIZONTAL); }
    // Each row is as wide as its tiles, so shorter phrases sit centred over longer ones.
    @Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
        int n = child instanceof ViewGroup ? Math.max(1, ((ViewGroup) child).getChildCount()) : 1;
        super.addView(child, index, new LayoutParams(Math.round(n * 40 * scale * getResources().getDisplayMetrics().density), LayoutParams.WRAP_CONTENT));
    }
}
