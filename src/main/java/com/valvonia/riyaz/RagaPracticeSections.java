package com.valvonia.riyaz;

/** The practice sections of a raga. */
final class RagaPracticeSections {
    static final String[] NAMES = {};
    static String of(String lessonType) { return ""; }
    static boolean matches(String section, String lessonType) { return true; }
    static int order(String lessonType) { return 0; }
}
