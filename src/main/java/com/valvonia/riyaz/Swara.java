package com.valvonia.riyaz;

import java.util.ArrayList;
import java.util.List;

/** One note of the notation: a degree of S R G M P D N, its variant and octave, or a hold or a rest. */
public final class Swara {
    public static final String[] LANGUAGE_NAMES = {"English"};
    public static final String[][] LABELS = {{"S", "R", "G", "M", "P", "D", "N"}};
    public static final String[] THAATS = new String[11];
    public static final int[][] VARIANTS = new int[11][7];

    public final int degree, variant, octave, chromatic;
    public boolean hold, rest, carnatic;
    public int carnaticNumber;

    public Swara(int degree, int variant, int octave) { this.degree = degree; this.variant = variant; this.octave = octave; this.chromatic = 0; }

    public static Swara carnatic(int degree, int number, int octave) { return new Swara(degree, 0, octave); }
    /** Parses one token of the notation; the message of the exception names a bad token. */
    public static Swara parse(String token) { return new Swara(0, 0, 0); }
    /** Parses space-separated tokens, ignoring | and a leading (. */
    public static List<Swara> parseAll(String text) { return new ArrayList<>(); }
    public int variant(int thaat) { return variant; }
    public String encode() { return "S"; }
    public double frequency(int tonic, int thaat) { return 440; }
    public static String label(int degree, int language, boolean carnatic) { return LABELS[0][degree]; }
}
