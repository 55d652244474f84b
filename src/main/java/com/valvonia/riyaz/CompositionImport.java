package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** Pastes a composition and reads it into a teaching lesson. */
final class CompositionImport {
    interface Callback { void imported(JSONObject lesson) throws Exception; }

    static void show(Activity activity, Callback callback) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        EditText text = new EditText(activity); text.setMinLines(5); text.setContentDescription("Composition");
        text.setHint("Paste JSON, or one line of swaras a cycle, e.g. Sthayi: S R G M P D N S'");
        TextView status = new TextView(activity); box.addView(text); box.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Import composition").setView(box)
            .setPositiveButton("Import", null).setNegativeButton("Cancel", null).create();
        // The dialog stays open on an error, which shows under the text.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try { callback.imported(read(text.getText().toString(), "")); dialog.dismiss(); } catch (Exception e) { status.setText(e.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * JSON keeps its lesson keys; "composition" may hold the lesson or its text, "lines" its lines (a string of
     * tokens, an array of beat cells, or {label, swaras}). Plain text has one line of tokens a cycle, optionally
     * "Label: ...". Token lines are cut into beat cells: 16 beats (Teental) when the longest line fills them evenly,
     * else one beat a token; shorter lines are extended with holds.
     */
    static JSONObject read(String text, String ragaId) throws Exception {
        String t = text.trim(); JSONObject in = t.startsWith("{") ? new JSONObject(t) : new JSONObject().put("composition", t);
        if (in.optJSONObject("composition") != null) in = in.getJSONObject("composition");
        JSONObject out = new JSONObject(in.toString()); out.remove("format"); out.remove("lines"); out.remove("composition");
        out.put("ragaId", ragaId).put("lessonType", in.optString("lessonType", "composition")).put("title", in.optString("title", "Imported composition"))
            .put("startBeat", in.optInt("startBeat", 1));
        if (out.has("cycles")) return out;
        JSONArray lines = in.optJSONArray("lines");
        if (lines == null) { lines = new JSONArray(); for (String line : in.optString("composition").split("\n")) if (!line.trim().isEmpty()) lines.put(line); }
        JSONArray cycles = new JSONArray(), labels = new JSONArray(); List<List<String>> tokens = new ArrayList<>(); int n = 0;
        for (int i = 0; i < lines.length(); i++) {
            Object line = lines.get(i); String label = "";
            if (line instanceof JSONObject) { label = ((JSONObject) line).optString("label"); line = ((JSONObject) line).opt("swaras"); }
            if (line instanceof String && ((String) line).matches("(?s)\\s*[A-Za-z][^:]*:.*")) { label = ((String) line).split(":", 2)[0].trim(); line = ((String) line).split(":", 2)[1]; }
            labels.put(label);
            if (line instanceof JSONArray) { cycles.put(line); tokens.add(null); continue; }
            List<String> row = new ArrayList<>(Arrays.asList(String.valueOf(line).replace("|", " ").trim().split("\\s+")));
            row.remove(""); tokens.add(row); n = Math.max(n, row.size()); cycles.put(new JSONArray());
        }
        if (cycles.length() == 0) throw new IllegalArgumentException("Paste one line of swaras a cycle.");
        int beats = in.optInt("beatsPerCycle"), sub = in.optInt("subdivision");
        if (sub <= 0) sub = beats > 0 ? Math.max(1, (n + beats - 1) / beats) : n > 0 && n % 16 == 0 ? n / 16 : 1;
        if (beats <= 0) beats = n > 0 ? (n + sub - 1) / sub : cycles.getJSONArray(0).length();
        for (int c = 0; c < tokens.size(); c++) if (tokens.get(c) != null) {
            List<String> row = tokens.get(c); JSONArray cells = cycles.getJSONArray(c);
            while (row.size() < beats * sub) row.add(",");
            cells(cells, row, sub);
        }
        String tala = in.optString("tala", beats == 16 ? "Teental" : "Custom");
        return out.put("tala", tala).put("taalName", in.optString("taalName", tala)).put("beatsPerCycle", beats).put("subdivision", sub)
            .put("talaGroups", in.has("talaGroups") ? in.get("talaGroups") : new JSONArray(beats == 16 ? new int[]{4, 4, 4, 4} : new int[]{beats}))
            .put("cycles", cycles).put("cycleLabels", labels);
    }

    /** Cuts tokens into beat cells of sub swaras each. */
    static void cells(JSONArray cells, List<String> tokens, int sub) {
        for (int b = 0; b < tokens.size(); b += sub) cells.put(String.join(" ", tokens.subList(b, Math.min(tokens.size(), b + sub))));
    }
}
