/*
 * Fills a given layout with fields for a personal lesson read from its JSON, and on Save turns
 * them back into a lesson object for the callback. Each cycle becomes one text line with its beat
 * cells joined by " | ", and the labels go one to a line. Save starts from a copy of the lesson
 * JSON, so keys the editor does not show are kept and only the edited ones are overwritten. Bad
 * numbers and other failures are written to the errors view and nothing is saved.
 */
package com.valvonia.riyaz;

import android.app.Activity;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** Fields for a teaching lesson of the user's own. */
final class PersonalTeachingEditor {
    interface Save { void save(JSONObject lesson); }
    private final Activity activity;

    /** initial is a lesson (cycles of beat cells) or an encoded lesson exercise, whose teachingData is that lesson. */
    PersonalTeachingEditor(Activity activity, LinearLayout fields, TextView errors, JSONObject ragas, String owner,
                           JSONObject initial, Save save, Runnable cancel) {
        this.activity = activity;
        // An exercise wrapper is opened through its teachingData unless the object has cycles of
        // its own, so both shapes fill the same fields.
        JSONObject data = initial.optJSONObject("teachingData") != null && !initial.has("cycles") ? initial.optJSONObject("teachingData") : initial;
        JSONArray raga = ragas.optJSONArray("ragas");
        // Only the first raga's name is shown.
        if (raga != null && raga.length() > 0) { TextView name = new TextView(activity); name.setText("Raga: " + raga.optJSONObject(0).optString("name")); fields.addView(name); }
        StringBuilder lines = new StringBuilder(), labels = new StringBuilder();
        JSONArray cycles = data.optJSONArray("cycles"), names = data.optJSONArray("cycleLabels");
        for (int c = 0; cycles != null && c < cycles.length(); c++) {
            List<String> cells = new ArrayList<>(); JSONArray row = cycles.optJSONArray(c);
            for (int b = 0; row != null && b < row.length(); b++) cells.add(row.optString(b).trim());
            String line = String.join(" | ", cells);
            // A cycle whose cells are all blank appears as an empty line, so that it keeps its
            // position next to its label.
            lines.append(c > 0 ? "\n" : "").append(line.replaceAll("[|\\s]", "").isEmpty() ? "" : line);
            labels.append(c > 0 ? "\n" : "").append(names == null ? "" : names.optString(c));
        }
        // taalName is preferred, and tala is the fallback. For the groups field, String.valueOf of
        // a missing array gives "null", which the digit filter turns into an empty string, while
        // [4,4,4,4] becomes "4 4 4 4".
        EditText title = field(fields, "Title", data.optString("title"), false), tala = field(fields, "Tala", data.optString("taalName", data.optString("tala")), false),
            beats = field(fields, "Beats per cycle", data.optString("beatsPerCycle"), true), sub = field(fields, "Swaras per beat", data.optString("subdivision", "1"), true),
            start = field(fields, "Start beat", data.optString("startBeat", "1"), true),
            groups = field(fields, "Tala groups, e.g. 4 4 4 4", String.valueOf(data.optJSONArray("talaGroups")).replaceAll("[^0-9]+", " ").trim(), false),
            notes = field(fields, "One line of swaras a cycle; | between beats", lines.toString(), false),
            cycleLabels = field(fields, "Line labels, one a line (Sthayi, Antara)", labels.toString(), false);
        notes.setMinLines(4); cycleLabels.setMinLines(2);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(button("Save", () -> {
            try {
                // All three number fields are parsed before anything is built, so a bad value
                // stops the save with the whole-number message.
                JSONObject lesson = new JSONObject(data.toString()); int b = number(beats), s = number(sub);
                JSONArray rows = new JSONArray(), tags = new JSONArray(), bars = new JSONArray();
                String[] labelLines = cycleLabels.getText().toString().split("\n");
                int c = 0;
                for (String line : notes.getText().toString().split("\n")) {
                    // Blank lines are skipped, and c counts only the lines that are kept, which is
                    // how the labels are paired.
                    if (line.trim().isEmpty()) continue;
                    JSONArray cells = new JSONArray(); String[] parts = line.split("\\|");
                    // A line with exactly beatsPerCycle parts keeps its cells as typed; "S R | G
                    // M" with 4 beats has two parts, so its tokens are regrouped by
                    // CompositionImport.cells using the swaras-per-beat count.
                    if (parts.length == b) for (String part : parts) cells.put(part.trim());
                    else CompositionImport.cells(cells, Arrays.asList(line.replace("|", " ").trim().split("\\s+")), s);
                    rows.put(cells); tags.put(c < labelLines.length ? labelLines[c].trim() : ""); c++;
                }
                // Any run of non-digits separates groups, so "4+4, 4" gives 4, 4, 4; an empty
                // field removes the key rather than saving an empty array.
                for (String g : groups.getText().toString().trim().split("[^0-9]+")) if (!g.isEmpty()) bars.put(Integer.parseInt(g));
                if (bars.length() > 0) lesson.put("talaGroups", bars); else lesson.remove("talaGroups");
                String name = tala.getText().toString().trim();
                // The tala name is written under both "tala" and "taalName".
                save.save(lesson.put("title", title.getText().toString().trim()).put("tala", name).put("taalName", name)
                    .put("beatsPerCycle", b).put("subdivision", s).put("startBeat", number(start)).put("cycles", rows).put("cycleLabels", tags));
            } catch (NumberFormatException e) { errors.setText("Beats, swaras per beat and start beat must be whole numbers."); }
            catch (Exception e) { errors.setText(e.getMessage()); }
        }));
        buttons.addView(button("Cancel", cancel)); fields.addView(buttons);
    }

    private EditText field(LinearLayout fields, String hint, String value, boolean number) {
        EditText field = new EditText(activity); field.setHint(hint); field.setContentDescription(hint); field.setText(value);
        if (number) field.setInputType(InputType.TYPE_CLASS_NUMBER);
        fields.addView(field); return field;
    }
    private Button button(String label, Runnable action) { Button b = new Button(activity); b.setText(label); b.setAllCaps(false); b.setOnClickListener(v -> action.run()); return b; }
    /**
     * The text is trimmed before parsing; an empty or non-numeric field throws
     * NumberFormatException, which Save reports.
     */
    private static int number(EditText field) { return Integer.parseInt(field.getText().toString().trim()); }
}
