package com.valvonia.riyaz;

import android.content.Context;
import android.widget.LinearLayout;

/** Rows centred one under another, for the pyramid layout. */
public class TriangleLayout extends LinearLayout {
    public TriangleLayout(Context context, float scale) { super(context); setOrientation(VERTICAL); }
}
