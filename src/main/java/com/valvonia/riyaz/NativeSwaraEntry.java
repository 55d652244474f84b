package com.valvonia.riyaz;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Buttons that insert swaras into whichever of two fields was focused last. */
public class NativeSwaraEntry extends LinearLayout {
    public NativeSwaraEntry(Context context, EditText first, EditText second) { super(context); }
}
