package com.valvonia.riyaz;

import org.json.JSONArray;

/** Describes a lesson's custom playback sequence. */
final class LessonSequence {
    /** A JSON array of 0-based line numbers, e.g. [0,1,0] reads "Line 1 → Line 2 → Line 1". */
    static String text(Object sequence) {
        if (!(sequence instanceof JSONArray)) return String.valueOf(sequence);
        JSONArray lines = (JSONArray) sequence; StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length(); i++) out.append(i == 0 ? "" : " → ").append("Line ").append(lines.optInt(i) + 1);
        return out.toString();
    }
}
