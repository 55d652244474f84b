/*
 * Builds a user raga from its aroha and avaroha text, rejecting a blank name and any scale with
 * rests or outside 2–64 notes. It turns the two scales into a practice exercise with one Aroha and
 * one Avaroha section. The raga is straight when the avaroha is the aroha exactly reversed, and
 * only then does generated remap an alankar onto the raga's own ascending steps. read and json
 * keep the id, name, both texts and thaatMode.
 */
package com.valvonia.riyaz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/** A raga or thaat of the user's own, from its aroha and avaroha. */
final class CustomRaga {
    final String id, name, aroha, avaroha;
    boolean predefined, thaatMode, straight;
    NativeLibrary.Exercise path = new NativeLibrary.Exercise();
    private final List<Swara> up, down;

    CustomRaga(String id, String name, String aroha, String avaroha) {
        // The stored texts are trimmed, while the parsing below uses the arguments as given.
        this.id = id; this.name = name.trim(); this.aroha = aroha.trim(); this.avaroha = avaroha.trim();
        if (this.name.isEmpty()) throw new IllegalArgumentException("Enter a name.");
        up = notes("Aroha", aroha); down = notes("Avaroha", avaroha);
        // Encoded notes are compared, so octave and variant must match too: aroha S R G with
        // avaroha G R S is straight.
        List<String> a = codes(up), b = codes(down); Collections.reverse(b); straight = a.equals(b);
        path.id = "custom-raga:" + id; path.title = this.name; path.ragaId = id; path.tradition = "hindustani"; path.source = "Custom raga";
        path.sections.add(section("Aroha", up)); path.sections.add(section("Avaroha", down));
        path.notes.addAll(up); path.notes.addAll(down);
    }
    private static List<Swara> notes(String label, String text) {
        List<Swara> notes = Swara.parseAll(text);
        // Bounds checked on parsed notes, holds included.
        if (notes.size() < 2 || notes.size() > 64) throw new IllegalArgumentException(label + ": enter 2–64 notes.");
        for (Swara note : notes) if (note.rest) throw new IllegalArgumentException(label + ": no rests; use − Extend for a longer note.");
        return notes;
    }
    private static List<String> codes(List<Swara> notes) { List<String> out = new ArrayList<>(); for (Swara n : notes) out.add(n.encode()); return out; }
    private static NativeLibrary.Section section(String name, List<Swara> notes) {
        NativeLibrary.Section s = new NativeLibrary.Section(); s.name = name; s.phrases.add(new ArrayList<>(notes)); return s;
    }

    static CustomRaga read(JSONObject json) throws Exception {
        CustomRaga raga = new CustomRaga(json.getString("id"), json.getString("name"), json.getString("aroha"), json.getString("avaroha"));
        raga.thaatMode = json.optBoolean("thaatMode"); return raga;
    }
    JSONObject json() throws Exception { return new JSONObject().put("id", id).put("name", name).put("aroha", aroha).put("avaroha", avaroha).put("thaatMode", thaatMode); }
    List<Swara> up() { return up; }
    List<Swara> down() { return down; }

    /** A straight raga maps an alankar's steps of the seven-note cycle onto its own aroha steps, one octave's worth. */
    NativeLibrary.Exercise generated(NativeLibrary.Exercise exercise) {
        List<Swara> steps = new ArrayList<>();
        // Steps are the aroha's sounding notes up to, but not including, its first note again at a
        // higher octave: S R G P D S' gives five steps.
        for (Swara n : up) if (!n.hold && !n.rest) {
            if (!steps.isEmpty() && n.degree == steps.get(0).degree && n.octave > steps.get(0).octave) break;
            steps.add(n);
        }
        // A raga that is not straight, or has no sounding aroha notes, returns the given exercise
        // unchanged.
        if (!straight || steps.isEmpty()) return exercise;
        try {
            // The exercise is rewritten through an encode and decode; notes is cleared and rebuilt
            // phrase by phrase to match the edited sections.
            NativeLibrary.Exercise out = NativeLibrary.decode(NativeLibrary.encode(exercise)); out.notes.clear();
            for (NativeLibrary.Section s : out.sections) for (List<Swara> phrase : s.phrases) {
                for (int i = 0; i < phrase.size(); i++) {
                    Swara n = phrase.get(i); if (n.hold || n.rest) continue;
                    // k = octave × 7 + degree; floorMod picks the raga step and floorDiv the
                    // octave shift, so negative k works. With five steps, S' (k = 7) becomes step
                    // index 2 one octave up.
                    int k = n.octave * 7 + n.degree; Swara step = steps.get(Math.floorMod(k, steps.size()));
                    phrase.set(i, new Swara(step.degree, step.variant, step.octave + Math.floorDiv(k, steps.size())));
                }
                out.notes.addAll(phrase);
            }
            return out;
        } catch (JSONException e) { return exercise; }
    }
}
