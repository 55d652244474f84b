package com.valvonia.riyaz;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.widget.TextView;

/** A tile that shows one swara: dots above or below for the octave, the Carnatic variant number, a mark for komal
 * (underline) or teevra (line above) otherwise, a comma for a hold and a dash for a rest. */
public class NotationView extends TextView {
    public NotationView(Context context, Swara swara, boolean carnatic, int thaat, String label) {
        super(context);
        setGravity(Gravity.CENTER);
        if (swara.hold || swara.rest) { setText(swara.hold ? "\n,\n" : "\n—\n"); return; }
        String dots = "•".repeat(Math.abs(swara.octave)), name = label + (carnatic && swara.carnaticNumber > 0 ? swara.carnaticNumber : "");
        int variant = carnatic ? 0 : swara.variant(thaat);
        String upper = (swara.octave > 0 ? dots : "") + (variant > 0 ? "│" : "");
        SpannableString text = new SpannableString(upper + "\n" + name + "\n" + (swara.octave < 0 ? dots : ""));
        int start = upper.length() + 1;
        if (variant < 0) text.setSpan(new UnderlineSpan(), start, start + name.length(), 0);
        // The variant number is drawn smaller so that "M1" fits a one-letter tile.
        if (name.length() > label.length()) text.setSpan(new RelativeSizeSpan(.6f), start + label.length(), start + name.length(), 0);
        setText(text);
    }
}
