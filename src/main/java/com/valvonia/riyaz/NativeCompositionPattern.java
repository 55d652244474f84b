package com.valvonia.riyaz;

/** The lines of a teaching lesson and the order its notes play in. */
final class NativeCompositionPattern {
    static String[] labels(NativeLibrary.Exercise e) { return new String[]{"Whole piece"}; }
    static int[] order(NativeLibrary.Exercise e, int line) { return null; }
    static int[] order(NativeLibrary.Exercise e, int[] lines) { return null; }
}
