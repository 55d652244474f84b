package com.valvonia.riyaz;

import android.content.Context;
import android.widget.TextView;

/** A tile that shows one swara. */
public class NotationView extends TextView {
    public NotationView(Context context, Swara swara, boolean carnatic, int thaat, String label) { super(context); setText(label); }
}
