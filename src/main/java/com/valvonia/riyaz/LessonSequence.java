package com.valvonia.riyaz;

/** Describes a lesson's custom playback sequence. */
final class LessonSequence {
    static String text(Object sequence) { return String.valueOf(sequence); }
}
