package com.valvonia.riyaz;

import java.util.Arrays;

/** The practice sections of a raga, by lesson type ("" is an alankar). */
final class RagaPracticeSections {
    private static final String[] TYPES = {"", "composition", "taan", "vistar", "song", "phrase"},
        LABELS = {"Alankar", "Composition", "Taan", "Vistaar", "Songs", "Phrase practice"};
    // The phrase chip is added by the catalogue only when phrases exist.
    static final String[] NAMES = Arrays.copyOf(LABELS, 5);
    static String of(String lessonType) { int i = order(lessonType); return i < LABELS.length ? LABELS[i] : lessonType; }
    static boolean matches(String section, String lessonType) { return section.isEmpty() || section.equals(of(lessonType)); }
    static int order(String lessonType) { int i = Arrays.asList(TYPES).indexOf(lessonType); return i < 0 ? TYPES.length : i; }
}
