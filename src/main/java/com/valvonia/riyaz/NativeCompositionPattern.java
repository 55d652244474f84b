package com.valvonia.riyaz;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

/** The lines of a teaching lesson and the order its notes play in. */
final class NativeCompositionPattern {
    /** "Whole piece", then one label a line (section). */
    static String[] labels(NativeLibrary.Exercise e) {
        String[] labels = new String[e.sections.size() + 1]; labels[0] = "Whole piece";
        for (int i = 0; i < e.sections.size(); i++)
            labels[i + 1] = e.sections.get(i).name.isEmpty() ? "Line " + (i + 1) : e.sections.get(i).name;
        return labels;
    }

    /** Line -1 is the whole piece, in its playbackSequence if it has one; otherwise that line's notes. */
    static int[] order(NativeLibrary.Exercise e, int line) {
        if (line >= 0 && line < e.sections.size()) return order(e, new int[]{line});
        JSONArray sequence = e.teachingData == null ? null : e.teachingData.optJSONArray("playbackSequence");
        if (sequence != null) {
            int[] lines = new int[sequence.length()];
            for (int i = 0; i < lines.length; i++) lines[i] = sequence.optInt(i, -1);
            int[] order = order(e, lines);
            if (order.length > 0) return order;
        }
        int[] all = new int[e.notes.size()];
        for (int i = 0; i < all.length; i++) all[i] = i;
        return all;
    }

    /** The note indices of the chosen lines in that order; lines that don't exist are skipped. */
    static int[] order(NativeLibrary.Exercise e, int[] lines) {
        List<int[]> spans = new ArrayList<>(); int start = 0;
        for (NativeLibrary.Section section : e.sections) {
            int size = 0; for (List<Swara> phrase : section.phrases) size += phrase.size();
            spans.add(new int[]{start, size}); start += size;
        }
        List<Integer> order = new ArrayList<>();
        for (int line : lines) if (line >= 0 && line < spans.size())
            for (int i = 0; i < spans.get(line)[1]; i++) order.add(spans.get(line)[0] + i);
        return order.stream().mapToInt(Integer::intValue).toArray();
    }
}
