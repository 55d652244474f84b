package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private AudioEngine audio;
    private SharedPreferences prefs;
    private NativeLibrary library;
    private NativeLibrary.Exercise selected;
    private NativeLibrary.Exercise correctionSource;
    private String ragaPracticeSection;
    private boolean playing;
    private int tonic;
    private int fineTune;
    private int thaat, raga;
    private int[] mainPitchValues;
    private Spinner mainPitchSpinner;
    private boolean ragaAll;
    private int language, lessonFilter, notationSize;
    private int melakarta;
    private NativeLibrary.Exercise customSource;
    private final List<CustomRaga> assignedRagas;
    private CustomRaga customRaga;
    private NativePracticeTools practiceTools;
    private PracticePlayback playback;

    private LinearLayout fineTuningControl() {
        LinearLayout box = column(); LinearLayout head = row();
        head.addView(text("Fine tune pitch", 13), new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = text((fineTune > 0 ? "+" : "") + fineTune + " cents", 12);
        head.addView(value); box.addView(head);
        LinearLayout row = row(); SeekBar slider = new SeekBar(this);
        // The slider runs 0..100 and maps to -50..+50 cents as progress = fineTune + 50. For
        // example, fineTune -12 is progress 38, and progress 50 is zero.
        slider.setContentDescription("Fine tune pitch, -50 to +50 cents"); slider.setMax(100); slider.setProgress(fineTune + 50);
        Button less = button("−1", () -> slider.setProgress(Math.max(0, slider.getProgress() - 1))); less.setContentDescription("Decrease fine tuning by 1 cent");
        row.addView(less, new LinearLayout.LayoutParams(dp(44), dp(38)));
        row.addView(text("−50", 10)); row.addView(slider, new LinearLayout.LayoutParams(0, dp(38), 1)); row.addView(text("+50", 10));
        Button more = button("+1", () -> slider.setProgress(Math.min(100, slider.getProgress() + 1))); more.setContentDescription("Increase fine tuning by 1 cent");
        row.addView(more, new LinearLayout.LayoutParams(dp(44), dp(38)));
        Button zero = button("0", () -> slider.setProgress(50)); zero.setContentDescription("Reset fine tuning to zero cents");
        row.addView(zero, new LinearLayout.LayoutParams(dp(36), dp(38)));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This fires for drags and for the ±1 and 0 buttons alike, so each step is saved
            // straight away.
            public void onProgressChanged(SeekBar s, int p, boolean u) { fineTune = p - 50; value.setText((fineTune > 0 ? "+" : "") + fineTune + " cents"); saveSettings(); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} });
        box.addView(row); return box;
    }

    private LinearLayout quickSelect(String name, String[] data, int value, SelectAction action) {
        LinearLayout wrap = select(name, data, value, action);
        ((TextView) wrap.getChildAt(0)).setPadding(dp(4),0,dp(4),0);
        wrap.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(-1, dp(48)));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1); layout.setMargins(dp(6),0,0,0); wrap.setLayoutParams(layout);
        return wrap;
    }

    private LinearLayout select(String name, String[] data, int value, SelectAction action) {
        LinearLayout wrap = column(); TextView label = text(name, 11); label.setTypeface(null, Typeface.BOLD); wrap.addView(label);
        // A list with one or no choices is shown disabled.
        Spinner spinner = new Spinner(this); spinner.setContentDescription(name); spinner.setEnabled(data.length > 1);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, data));
        // Clamps the stored index into the list's range. With an empty list the upper bound is -1,
        // so the result is 0.
        spinner.setSelection(Math.max(0, Math.min(data.length - 1, value)));
        wrap.addView(spinner, new LinearLayout.LayoutParams(dp(name.equals("Sound") ? 145 : 120), dp(37)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean ready;
            // Android reports the initial selection once the spinner is laid out. The first
            // callback is skipped so that showing a saved value does not run the action; only
            // later user choices reach it.
            public void onItemSelected(AdapterView<?> parent, View view, int idx, long id) { if (!ready) { ready = true; return; } action.choose(idx); }
            public void onNothingSelected(AdapterView<?> parent) {} });
        return wrap;
    }

    private interface SelectAction { void choose(int value); }

    private CheckBox check(String label, boolean value, CheckAction action) {
        CheckBox box = new CheckBox(this); box.setText(label); box.setTextSize(11); box.setTextColor(0xffe5c485); box.setChecked(value);
        box.setOnCheckedChangeListener((view, checked) -> { action.set(checked); saveSettings(); });
        return box;
    }

    /**
     * notationSize must be 0, 1 or 2, or this indexes past the array.
     */
    private float notationScale() { return new float[] {1f, 1.3f, 1.6f}[notationSize]; }

    /**
     * Missing or unparsable stored JSON falls back to an empty list, so callers never see an
     * exception.
     */
    private JSONArray customRagas() { try { return new JSONArray(prefs.getString("custom-ragas", "[]")); } catch (Exception e) { return new JSONArray(); } }

    /**
     * Predefined and assigned ragas are searched before saved ones, so a saved entry with the same
     * id is shadowed. If no id matches, customRaga keeps its current value.
     */
    private void restoreCustomRaga() {
        String id = prefs.getString("custom-raga-id", "");
        for (CustomRaga raga : predefinedRagas()) if (raga.id.equals(id)) { customRaga = raga; return; }
        JSONArray items = customRagas();
        for (int i = 0; i < items.length(); i++) try { CustomRaga raga = CustomRaga.read(items.getJSONObject(i)); if (raga.id.equals(id)) { customRaga = raga; return; } } catch (Exception ignore) {}
    }

    private void refreshCustomScale() {
        customSource = null;
        if (selected != null) showPractice(); else showCatalog("");
    }

    private void useCustomRaga(CustomRaga raga) {
        ragaPracticeSection = "";
        customRaga = raga; ragaAll = false;
        // Only changes the exercise when one is open. A thaat-mode scale keeps the current
        // exercise unless it belongs to a custom raga, which it replaces with the first library
        // exercise. A raga switches to its own path.
        if (selected != null) selected = raga.thaatMode ? (selected.id.startsWith("custom-raga:") ? library.exercises.get(0) : selected) : raga.path;
        correctionSource = null; lessonFilter = 0; customSource = null;
        thaat = 0; this.raga = 0;
        prefs.edit().putString("custom-raga-id", raga.id).apply(); saveSettings();
        refreshCustomScale();
    }

    private interface CheckAction { void set(boolean value); }

    private List<CustomRaga> predefinedRagas() {
        List<CustomRaga> list = new ArrayList<>();
        try {
            // A copy in the app's files directory takes precedence over the bundled asset.
            InputStream input = new File(getFilesDir(), "reviewed-ragas.json").exists() ? new FileInputStream(new File(getFilesDir(), "reviewed-ragas.json")) : getAssets().open("native/reviewed-ragas.json");
            try (InputStream in = input) {
                // Input is read up to 256 * 1024 bytes. Any read or parse failure drops all
                // predefined ragas but still returns the assigned ones.
                JSONArray items = new JSONArray(NativeLibrary.read(in, 256 * 1024));
                for (int i = 0; i < items.length(); i++) { CustomRaga raga = CustomRaga.read(items.getJSONObject(i)); raga.predefined = true; raga.path.source = "Predefined raga"; list.add(raga); }
            }
        } catch (Exception ignore) {}
        // Assigned ragas come after the predefined ones, so a matching id is found in the
        // predefined list first.
        list.addAll(assignedRagas);
        return list;
    }

    private List<Swara> practiceForms() {
        if (isCarnatic()) {
            // In Carnatic mode there are always exactly seven forms, one per degree, taken from
            // the melakarta's variants.
            List<Swara> forms = new ArrayList<>(); int[] van = CarnaticMusic.variants(melakarta);
            for (int i = 0; i < 7; i++) forms.add(Swara.carnatic(i, van[i], 0));
            return forms;
        }
        // Keyed by chromatic position, this removes notes repeated across aroha and avaroha and
        // sorts the rest in ascending pitch. The octave is reset to 0.
        Map<Integer, Swara> unique = new TreeMap<>();
        if (customRaga != null) {
            for (Swara note : customRaga.up()) unique.put(note.chromatic, new Swara(note.degree, note.variant, 0));
            for (Swara note : customRaga.down()) unique.put(note.chromatic, new Swara(note.degree, note.variant, 0));
        } else for (int i = 0; i < 7; i++) { Swara note = new Swara(i, Swara.VARIANTS[thaat][i], 0); unique.put(note.chromatic, note); }
        return new ArrayList<>(unique.values());
    }

    private void showPracticeTools() {
        // The previous tools are closed before the replacement is created, so only one set is open
        // at a time.
        if (practiceTools != null) practiceTools.close();
        (practiceTools = new NativePracticeTools(this, new NativePracticeTools.Host() {
            public List<Swara> forms() { return practiceForms(); }
            public String label(Swara note) { return Swara.label(note.degree, language, isCarnatic()) + (note.carnatic && note.carnaticNumber > 0 ? note.carnaticNumber : ""); }
            public int notation() { return isCarnatic() ? 2 : 0; }
            public int pitch() { return tonic; }
            public int cents() { return fineTune; }
            // The cents offset scales Sa by 2^(cents/1200). For example, +50 cents multiplies by
            // about 1.0293.
            public double sa() { return new Swara(0, 0, 0).frequency(tonic, 0) * Math.pow(2, fineTune / 1200.0); }
            public boolean available() { return selected != null; }
            public boolean allowed() { return entitled(); }
            public boolean playing() { return playback.active(); }
            public void charge(long ms) { allowance().consume(accountIdentity(), ms); updateSessionStatus(); }
            public void expired() { showMembership(); }
            // floorMod keeps the spinner index in 0..11 for any tonic. For example, -1 selects 11
            // and 13 selects 1.
            public void setPitch(int value) { tonic = value; mainPitchValues = PitchChoices.values(value); if (mainPitchSpinner != null) mainPitchSpinner.setSelection(Math.floorMod(value, 12)); saveSettings(); renderScore(); }
            // No note is held without entitlement or while playback runs. The stored volume is
            // 0..100 with a default of 85, passed as 0.85.
            public boolean hold(Swara note) { if (!entitled() || playback.active()) return false; audio.hold(note, tonic, 0, fineTune, soundChoice(), prefs.getInt("volume", 85) / 100f); return true; }
            public void hear(Swara note) { MainActivity.this.hear(note); }
            public void glide(Swara note) { audio.glideHeld(note, tonic, fineTune); }
            public void release() { audio.releaseHeld(); }
            public boolean sustaining() { return audio.holding(); }
            public void togglePlayback() { if (playback.active()) stop(); else start(true); }
        })).show();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // A cancelled request can arrive with empty results; it is treated as denied.
        if (code == 508 && practiceTools != null) practiceTools.permission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    private void showCustomRagas() {
        LinearLayout box = column(); box.addView(text("Save your complete Aroha and Avaroha on this device. Straight reversed paths adapt valvonia patterns; other paths show Aroha / Avaroha only.", 14));
        // The one-element array lets the button lambdas reach the dialog, which is created after
        // them.
        final AlertDialog[] holder = new AlertDialog[1];
        holder[0] = new AlertDialog.Builder(this).setTitle("Custom thaats & ragas").setView(box).setNegativeButton("Close", null).create();
        box.addView(button("＋ Add thaat or raga", () -> { holder[0].dismiss(); addScale(); }));
        // Dropping the custom scale falls back to thaat index 1.
        if (customRaga != null) box.addView(button("Use thaat instead", () -> { customRaga = null; customSource = null; prefs.edit().remove("custom-raga-id").apply(); thaat = 1; saveSettings(); holder[0].dismiss(); refreshCustomScale(); }));
        LinearLayout list = column(); ScrollView scroll = new ScrollView(this); scroll.addView(list); box.addView(scroll, new LinearLayout.LayoutParams(-1, dp(300)));
        JSONArray items = customRagas();
        for (int i = 0; i < items.length(); i++) {
            try {
                CustomRaga raga = CustomRaga.read(items.getJSONObject(i)); LinearLayout row = row();
                row.addView(button(raga.name, () -> { holder[0].dismiss(); useCustomRaga(raga); }), new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(button("Edit", () -> { holder[0].dismiss(); editCustomRaga(raga); })); list.addView(row);
            } catch (Exception ignore) {}
        }
        holder[0].show();
    }

    private Spinner addScopeChoice(LinearLayout box) {
        Spinner scope = new Spinner(this); scope.setContentDescription("Apply valvonia to");
        scope.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"This thaat only", "All thaats · not ragas"}));
        // When a raga is selected, the scope spinner is returned but never added to the layout.
        if (ragaSelected()) { box.addView(text("Only for " + scaleLabel() + ". Other ragas and thaats are unchanged.", 13)); return scope; }
        box.addView(text("Apply this valvonia to", 14)); box.addView(scope); return scope;
    }

    private void addScale() {
        new AlertDialog.Builder(this).setTitle("Add thaat or raga")
            .setItems(new String[]{"New thaat · seven swaras", "New raga · separate paths"}, (choiceDialog, choice) -> {
                if (choice == 1) { editCustomRaga(null); return; }
                try {
                    CustomRaga raga = new CustomRaga(UUID.randomUUID().toString(), "My thaat", "S R G M P D N S'", "S' N D P M G R S");
                    raga.thaatMode = true; editCustomRaga(raga);
                } catch (Exception e) { toast(e.getMessage()); }
            }).show();
    }

    private void editScale() {
        // Only saved custom ragas are edited in place. A predefined raga, or the current thaat, is
        // copied under a new id and "(my version)" name.
        if (customRaga != null && !customRaga.predefined) { editCustomRaga(customRaga); return; }
        try {
            CustomRaga raga;
            if (customRaga != null) raga = new CustomRaga(UUID.randomUUID().toString(), customRaga.name + " (my version)", customRaga.aroha, customRaga.avaroha);
            else {
                List<Swara> up = new ArrayList<>();
                // Builds the seven thaat swaras in degree order, then adds upper Sa (octave 1),
                // giving the eight notes that thaat validation expects.
                for (int degree = 0; degree < 7; degree++) up.add(new Swara(degree, new Swara(degree, 0, 0).variant(thaat), 0));
                up.add(new Swara(0, 0, 1));
                StringBuilder aroha = new StringBuilder(), avaroha = new StringBuilder();
                for (Swara note : up) aroha.append(note.encode()).append(' ');
                // The avaroha is the exact reverse of the aroha.
                Collections.reverse(up); for (Swara note : up) avaroha.append(note.encode()).append(' ');
                raga = new CustomRaga(UUID.randomUUID().toString(), scaleLabel() + " (my version)", aroha.toString(), avaroha.toString());
                raga.thaatMode = true;
            }
            editCustomRaga(raga);
        } catch (Exception e) { toast(e.getMessage()); }
    }

    private void editCustomRaga(CustomRaga existing) {
        LinearLayout box = column(); EditText name = new EditText(this), aroha = new EditText(this), avaroha = new EditText(this);
        name.setHint(existing != null && existing.thaatMode ? "Thaat name" : "Raga name"); name.setSingleLine(); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        aroha.setHint("Aroha: S R g P D S'"); avaroha.setHint("Avaroha: S' D P g R S"); aroha.setMinLines(2); avaroha.setMinLines(2);
        aroha.setContentDescription("Aroha swaras"); avaroha.setContentDescription("Avaroha swaras");
        if (existing != null) { name.setText(existing.name); aroha.setText(existing.aroha); avaroha.setText(existing.avaroha); }
        box.addView(name); box.addView(new NativeSwaraEntry(this, aroha, avaroha));
        box.addView(text("AROHA", 14)); box.addView(aroha); box.addView(text("AVAROHA", 14)); box.addView(avaroha);
        box.addView(text("Use spaces between swaras. Shuddha: S R G M P D N. Komal: r g d n. Teevra: M^. Upper: S'; lower: 'S. Enter 2–64 notes in each path, including repeated or omitted swaras. Use − Extend for a longer note; no rests. Example Shivranjani: S R g P D S' / S' D P g R S.", 13));
        TextView status = text("", 13); box.addView(status);
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        final AlertDialog[] holder = new AlertDialog[1];
        holder[0] = new AlertDialog.Builder(this).setTitle(existing != null && existing.thaatMode ? "Your custom thaat" : existing == null ? "Create custom raga" : "Edit custom raga").setView(scroll)
            .setPositiveButton("Save & use", null).setNegativeButton("Cancel", null).create();
        if (existing != null) box.addView(button("Delete this raga", () -> new AlertDialog.Builder(this).setTitle("Delete custom raga?").setNegativeButton("Keep", null).setPositiveButton("Delete", (confirmed, choice) -> {
            try {
                JSONArray kept = new JSONArray(), old = customRagas();
                for (int i = 0; i < old.length(); i++) { JSONObject item = old.getJSONObject(i); if (!item.getString("id").equals(existing.id)) kept.put(item); }
                // commit() writes synchronously and returns false on failure. The current
                // selection is cleared only after the list is stored.
                if (!prefs.edit().putString("custom-ragas", kept.toString()).commit()) throw new Exception();
                if (customRaga != null && customRaga.id.equals(existing.id)) { customRaga = null; customSource = null; prefs.edit().remove("custom-raga-id").apply(); thaat = 1; saveSettings(); }
                holder[0].dismiss(); refreshCustomScale();
            } catch (Exception e) { status.setText("Could not delete. Check device storage."); }
        }).show()));
        // The click handler is replaced after the dialog is shown because the default positive
        // button would close the dialog even when validation fails. This way the dialog stays open
        // and the error appears in the status line.
        holder[0].setOnShowListener(shown -> holder[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            try {
                // Editing keeps the existing id so that the entry below replaces the old one; a
                // new raga gets a fresh UUID.
                CustomRaga raga = new CustomRaga(existing == null ? UUID.randomUUID().toString() : existing.id, name.getText().toString(), aroha.getText().toString(), avaroha.getText().toString());
                JSONArray kept = new JSONArray(), old = customRagas();
                // The entry being edited is skipped, so it can keep its own name. Any other saved
                // name equal to this one, ignoring case, rejects the save.
                for (int i = 0; i < old.length(); i++) { JSONObject item = old.getJSONObject(i); if (!item.getString("id").equals(raga.id)) { if (item.getString("name").equalsIgnoreCase(raga.name)) throw new IllegalArgumentException("A raga with this name is already saved."); kept.put(item); } }
                // Thaat mode is inherited only from the scale being edited and cannot be changed
                // in this dialog.
                raga.thaatMode = existing != null && existing.thaatMode;
                if (raga.thaatMode) {
                    List<Swara> up = raga.up();
                    // A thaat must be exactly eight ascending notes with a straight reversed
                    // avaroha. The first seven must be degrees 0..6 in order.
                    if (up.size() != 8 || !raga.straight) throw new IllegalArgumentException("A thaat needs seven ascending swaras, upper Sa, and their reverse.");
                    for (int i = 0; i < 7; i++) if (up.get(i).degree != i) throw new IllegalArgumentException("Use each of S R G M P D N in order.");
                }
                kept.put(raga.json());
                // The raga is applied only after the list has been stored.
                if (!prefs.edit().putString("custom-ragas", kept.toString()).commit()) throw new IllegalArgumentException("Could not save. Check device storage.");
                holder[0].dismiss(); useCustomRaga(raga);
            } catch (Exception e) { status.setText(e.getMessage()); }
        }));
        holder[0].show();
    }
}
