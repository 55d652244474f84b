/*
 * Stores user-edited copies of exercises as JSON in private preferences, keyed by identity, scope
 * and exercise id. put rebuilds the first two sections from text, refills the flat note list and
 * saves the copy. get reads a stored copy, falling back to the all-thaats scope. sectionText
 * writes the text the editor starts from, and revision counts writes so callers can tell when to
 * reload.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Personal corrections of exercises, per account, scale and exercise. */
final class UserCorrections {
    private final SharedPreferences prefs;
    private int revision;

    UserCorrections(Context context) { prefs = context.getSharedPreferences("riyaz-private-corrections-v1", Context.MODE_PRIVATE); }
    /**
     * A JSON array keeps the three parts distinct, as in ["me","thaats","x"].
     */
    static String key(String identity, String scope, String id) { return new JSONArray().put(identity).put(scope).put(id).toString(); }

    /** The correction for this scale, else the one for all thaats (never for a raga), else the exercise. */
    NativeLibrary.Exercise get(String identity, String scope, NativeLibrary.Exercise exercise) {
        String json = prefs.getString(key(identity, scope, exercise.id), null);
        if (json == null && !scope.startsWith("raga:")) json = prefs.getString(key(identity, "thaats", exercise.id), null);
        // A stored entry that no longer parses falls back to the unedited exercise.
        try { return json == null ? exercise : NativeLibrary.decode(new JSONObject(json)); } catch (JSONException e) { return exercise; }
    }

    /** Stores a copy of the original with its first two sections replaced: one phrase a line. */
    void put(String identity, String scope, NativeLibrary.Exercise original, String aroha, String avaroha) {
        try {
            NativeLibrary.Exercise copy = NativeLibrary.decode(NativeLibrary.encode(original));
            // The original must have at least two sections. Empty text makes phrases throw
            // IllegalArgumentException, which is not caught here, so nothing is saved.
            phrases(copy.sections.get(0), aroha); phrases(copy.sections.get(1), avaroha);
            // The flat note list is rebuilt from every section so it matches the edited phrases.
            copy.notes.clear(); for (NativeLibrary.Section s : copy.sections) for (List<Swara> p : s.phrases) copy.notes.addAll(p);
            copy.source = "thaats".equals(scope) ? "All thaat correction" : "Personal correction";
            prefs.edit().putString(key(identity, scope, original.id), NativeLibrary.encode(copy).toString()).apply(); revision++;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    private static void phrases(NativeLibrary.Section section, String text) {
        List<List<Swara>> out = section.phrases; out.clear();
        // Blank lines are skipped, so "S R G\n\nM P" gives two phrases.
        for (String line : text.split("\n")) { List<Swara> notes = Swara.parseAll(line); if (!notes.isEmpty()) out.add(notes); }
        if (out.isEmpty()) throw new IllegalArgumentException("Enter the swaras of both Aroha and Avaroha.");
    }

    void remove(String identity, String scope, String id) { prefs.edit().remove(key(identity, scope, id)).apply(); revision++; }
    int revision() { return revision; }
    static boolean corrected(NativeLibrary.Exercise e) { return "Personal correction".equals(e.source) || "All thaat correction".equals(e.source); }

    /** The section as the editor shows it: a phrase a line, each swara with the thaat's variant. */
    static String sectionText(NativeLibrary.Section section, int thaat) {
        StringBuilder out = new StringBuilder();
        for (List<Swara> phrase : section.phrases) {
            if (out.length() > 0) out.append('\n');
            for (int i = 0; i < phrase.size(); i++) {
                Swara n = phrase.get(i);
                // Holds and rests are written as they are; other swaras are rebuilt with the
                // thaat's variant. Example: N in Khamaj (thaat 2) gets variant -1 and is written
                // "n".
                out.append(i > 0 ? " " : "").append(n.hold || n.rest ? n.encode() : new Swara(n.degree, n.variant(thaat), n.octave).encode());
            }
        }
        return out.toString();
    }
}
