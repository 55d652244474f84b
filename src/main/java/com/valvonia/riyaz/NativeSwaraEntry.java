/*
 * A panel of octave choices and twelve swara keys that types notation into whichever of two text
 * fields last gained focus. Each key builds a Swara from its own degree and variant and the chosen
 * octave, and insert places the encoded token at the cursor with spaces around it.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** Buttons that insert swaras into whichever of two fields was focused last. */
public class NativeSwaraEntry extends LinearLayout {
    /**
     * Twelve chromatic names; Swara.parse supplies each one's degree and variant, and the octave
     * comes from the radio choice instead.
     */
    private static final String[] NAMES = {"S", "r", "R", "g", "G", "M", "M^", "P", "d", "D", "n", "N"};
    private EditText target;
    private int octave;

    public NativeSwaraEntry(Context context, EditText first, EditText second) {
        // target starts as the first field, so the keys work before either field has been focused.
        super(context); setOrientation(VERTICAL); target = first;
        first.setOnFocusChangeListener((v, focused) -> { if (focused) target = first; });
        second.setOnFocusChangeListener((v, focused) -> { if (focused) target = second; });
        RadioGroup octaves = new RadioGroup(context); octaves.setOrientation(HORIZONTAL);
        String[] names = {"Lower", "Middle", "Upper"};
        for (int i = 0; i < 3; i++) {
            RadioButton choice = new RadioButton(context); choice.setText(names[i]);
            choice.setContentDescription(names[i] + " octave");
            // Lower, Middle and Upper map to -1, 0 and 1; octave starts at 0, matching the Middle
            // choice checked below.
            int value = i - 1; choice.setOnClickListener(v -> octave = value);
            octaves.addView(choice); if (i == 1) octaves.check(choice.getId());
        }
        addView(octaves);
        FlowLayout keys = new FlowLayout(context, 4);
        for (String name : NAMES) {
            Swara note = Swara.parse(name);
            keys.addView(key(context, name, "Insert " + name, () -> insert(new Swara(note.degree, note.variant, octave).encode())));
        }
        keys.addView(key(context, "− Extend", "Extend the previous swara", () -> insert(",")));
        addView(keys);
    }

    private Button key(Context context, String text, String description, Runnable action) {
        Button key = new Button(context); key.setText(text); key.setAllCaps(false);
        key.setContentDescription(description); key.setOnClickListener(v -> action.run());
        return key;
    }

    /** Inserts the token at the cursor, separated by spaces from its neighbours. */
    private void insert(String token) {
        // The selection is put in order and a missing cursor (-1) becomes 0; a selected range is
        // replaced. With "S R" and the cursor at 3, inserting G gives "S R G " and the cursor
        // moves to 3 + 1 + 1 + 1 = 6.
        int start = Math.max(0, Math.min(target.getSelectionStart(), target.getSelectionEnd())),
            end = Math.max(start, Math.max(target.getSelectionStart(), target.getSelectionEnd()));
        String text = target.getText().toString();
        String before = start > 0 && !Character.isWhitespace(text.charAt(start - 1)) ? " " : "";
        target.getText().replace(start, end, before + token + " ");
        target.setSelection(start + before.length() + token.length() + 1);
    }
}
