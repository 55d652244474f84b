/*
 * Validates a lesson JSON object and builds an exercise from it. Each entry of "cycles" becomes
 * one named section holding a single phrase, and that phrase's swaras are also appended to the
 * exercise's flat note list. Each beat's required swara count comes from "beatCounts" when that
 * array exists; otherwise every beat must hold the subdivision. The tala groups must then add up
 * to the beats per cycle, the metadata fields are copied, and the lesson object itself is kept as
 * teachingData. Every failed check throws IllegalArgumentException with a message meant for the
 * user.
 */
package com.valvonia.riyaz;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** Checks a teaching lesson and turns it into an exercise. */
final class PersonalTeachingLesson {
    /** Cycles are lines of beat cells; a cell holds that beat's space-separated swaras. */
    static NativeLibrary.Exercise clean(JSONObject lesson) throws Exception {
        if (lesson.optString("tala").trim().isEmpty()) throw new IllegalArgumentException("Choose a tala.");
        JSONArray cycles = lesson.optJSONArray("cycles"), labels = lesson.optJSONArray("cycleLabels"),
            counts = lesson.optJSONArray("beatCounts");
        if (cycles == null || cycles.length() == 0) throw new IllegalArgumentException("Add at least one swara to the phrase.");
        // A missing beatsPerCycle reads as 0 and a missing subdivision as 1.
        int beats = lesson.optInt("beatsPerCycle"), sub = lesson.optInt("subdivision", 1);
        if (sub < 1 || sub > 8) throw new IllegalArgumentException("Choose 1 to 8 swaras per beat.");
        NativeLibrary.Exercise e = new NativeLibrary.Exercise();
        for (int c = 0; c < cycles.length(); c++) {
            JSONArray cells = cycles.optJSONArray(c), count = counts == null ? null : counts.optJSONArray(c);
            List<Swara> phrase = new ArrayList<>();
            String name = labels != null && !labels.optString(c).isEmpty() ? labels.optString(c) : "Line " + (c + 1), wrong = null;
            for (int b = 0; cells != null && b < cells.length(); b++) {
                List<Swara> cell = Swara.parseAll(cells.optString(b));
                // Each beat must hold exactly its count, which is what the score lays out.
                int n = counts == null ? sub : count == null ? -1 : count.optInt(b, -1);
                if (cell.size() != n && wrong == null) wrong = name + ", beat " + (b + 1) + " needs " + n + " swara(s).";
                phrase.addAll(cell);
            }
            if (phrase.isEmpty()) throw new IllegalArgumentException("Add at least one swara to the phrase.");
            // cells is non-null here, because a null cells leaves the phrase empty and the line
            // before throws.
            if (cells.length() != beats) throw new IllegalArgumentException("Each line needs " + beats + " beats.");
            // The beat mismatch is thrown only after the empty-phrase and beat-total checks, so
            // those messages take precedence.
            if (wrong != null) throw new IllegalArgumentException(wrong);
            NativeLibrary.Section section = new NativeLibrary.Section();
            section.name = name;
            section.phrases.add(phrase); e.sections.add(section); e.notes.addAll(phrase);
        }
        JSONArray groups = lesson.optJSONArray("talaGroups");
        // Without talaGroups a single group spans the whole cycle (beats 8 gives {8}), so the sum
        // check always passes.
        e.talaGroups = new int[groups == null ? 1 : groups.length()];
        int sum = 0;
        // getInt throws JSONException on a non-numeric entry, unlike the opt reads above.
        for (int i = 0; i < e.talaGroups.length; i++) sum += e.talaGroups[i] = groups == null ? beats : groups.getInt(i);
        if (sum != beats) throw new IllegalArgumentException("The tala groups must add up to " + beats + " beats.");
        e.id = lesson.optString("id"); e.title = lesson.optString("title"); e.lessonType = lesson.optString("lessonType");
        e.ragaId = lesson.optString("ragaId"); e.tala = lesson.optString("tala");
        e.taalName = lesson.optString("taalName", e.tala); e.beatsPerCycle = beats; e.subdivision = sub;
        e.owner = lesson.optString("owner"); e.source = lesson.optString("source");
        e.practiceScope = lesson.optString("practiceScope"); e.tradition = lesson.optString("tradition");
        // The section of a known lesson type (an unknown one names only itself); none for an alankar.
        String section = RagaPracticeSections.of(e.lessonType);
        // Example: lessonType "taan" gives a default category of "Taan"; an unknown type "drill"
        // maps to itself, so the default is "".
        e.category = lesson.optString("category", e.lessonType.isEmpty() || section.equals(e.lessonType) ? "" : section);
        e.teachingData = lesson;
        return e;
    }
}
