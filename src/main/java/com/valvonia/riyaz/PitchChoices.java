/*
 * Offers twelve pitch names for Sa; values(50) gives 48 to 59, the octave holding the tonic from
 * C.
 */
package com.valvonia.riyaz;

/** The twelve pitches offered for Sa. */
final class PitchChoices {
    static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    static int[] values(int tonic) { int[] v = new int[12]; for (int i = 0; i < 12; i++) v[i] = tonic - Math.floorMod(tonic, 12) + i; return v; }
}
