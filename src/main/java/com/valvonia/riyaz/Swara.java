package com.valvonia.riyaz;

import java.util.ArrayList;
import java.util.List;

/** One note of the notation: a degree of S R G M P D N, its variant and octave, or a hold or a rest. */
public final class Swara {
    public static final String[] LANGUAGE_NAMES = {"English", "Tamil", "Telugu", "Kannada", "Hindi"};
    public static final String[][] LABELS = {{"S", "R", "G", "M", "P", "D", "N"}, {"ஸ", "ரி", "க", "ம", "ப", "த", "நி"},
            {"స", "రి", "గ", "మ", "ప", "ద", "ని"}, {"ಸ", "ರಿ", "ಗ", "ಮ", "ಪ", "ದ", "ನಿ"}, {"सा", "रे", "ग", "म", "प", "ध", "नि"}};
    public static final String[] THAATS = {"As written", "Bilawal", "Khamaj", "Kafi", "Asavari", "Bhairavi", "Bhairav", "Kalyan", "Marwa", "Poorvi", "Todi"};
    public static final int[][] VARIANTS = {{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, -1}, {0, 0, -1, 0, 0, 0, -1},
            {0, 0, -1, 0, 0, -1, -1}, {0, -1, -1, 0, 0, -1, -1}, {0, -1, 0, 0, 0, -1, 0}, {0, 0, 0, 1, 0, 0, 0},
            {0, -1, 0, 1, 0, 0, 0}, {0, -1, 0, 1, 0, -1, 0}, {0, -1, -1, 1, 0, -1, 0}};
    static final int[] SEMITONES = {0, 2, 4, 5, 7, 9, 11};
    /** Semitones of the Carnatic numbers per degree: R1..R3, G1..G3, M1 M2, D1..D3, N1..N3. */
    private static final int[][] CARNATIC = {{0}, {1, 2, 3}, {2, 3, 4}, {5, 6}, {7}, {8, 9, 10}, {9, 10, 11}};

    public final int degree, variant, octave, chromatic;
    public boolean hold, rest, carnatic;
    public int carnaticNumber;

    public Swara(int degree, int variant, int octave) { this.degree = degree; this.variant = variant; this.octave = octave; this.chromatic = SEMITONES[degree] + variant + 12 * octave; }

    public static Swara carnatic(int degree, int number, int octave) {
        Swara s = new Swara(degree, number > 0 ? CARNATIC[degree][number - 1] - SEMITONES[degree] : 0, octave);
        s.carnatic = true; s.carnaticNumber = number; return s;
    }

    /** Parses one token of the notation; the message of the exception names a bad token. */
    public static Swara parse(String token) {
        Swara s;
        if (token.equals(",")) (s = new Swara(0, 0, 0)).hold = true;
        else if (token.equals("-")) (s = new Swara(0, 0, 0)).rest = true;
        else {
            String core = token.startsWith("(") ? token.substring(1) : token;
            int octave = 0;
            while (core.startsWith("'")) { core = core.substring(1); octave--; }
            while (core.endsWith("'")) { core = core.substring(0, core.length() - 1); octave++; }
            int degree = core.equals("M^") ? 3 : core.length() == 1 ? "SRGMPDNsrgmpdn".indexOf(core) : -1;
            if (degree < 0 || degree > 6 && "rgdn".indexOf(core) < 0) throw new IllegalArgumentException("Unknown swara: " + token);
            s = new Swara(degree % 7, core.equals("M^") ? 1 : degree > 6 ? -1 : 0, octave);
        }
        return s;
    }

    /** Parses space-separated tokens, ignoring | and a leading (; an attached comma ("S,") adds a hold. */
    public static List<Swara> parseAll(String text) {
        List<Swara> out = new ArrayList<>();
        for (String token : text.trim().split("\\s+")) {
            if (token.isEmpty() || token.equals("|") || token.equals("(")) continue;
            int holds = 0;
            while (token.length() > 1 && token.endsWith(",")) { token = token.substring(0, token.length() - 1); holds++; }
            out.add(parse(token));
            for (int i = 0; i < holds; i++) out.add(parse(","));
        }
        return out;
    }

    public int variant(int thaat) { return !carnatic && variant == 0 ? VARIANTS[thaat][degree] : variant; }

    /** Writes the notation back; a Carnatic swara is written by its letter, the ragam gives its variant. */
    public String encode() {
        if (hold) return ",";
        if (rest) return "-";
        String letter = "SRGMPDN".charAt(degree) + (carnatic || variant == 0 ? "" : variant > 0 ? "^" : "");
        if (!carnatic && variant < 0) letter = letter.toLowerCase();
        return "'".repeat(Math.max(0, -octave)) + letter + "'".repeat(Math.max(0, octave));
    }

    /** Equal temperament from Sa at MIDI note tonic (48 = C3), A4 = 440 Hz. */
    public double frequency(int tonic, int thaat) {
        int semitones = carnatic ? chromatic : SEMITONES[degree] + variant(thaat) + 12 * octave;
        return 440 * Math.pow(2, (tonic + semitones - 69) / 12.0);
    }

    public static String label(int degree, int language, boolean carnatic) { return carnatic && language == 4 && degree == 1 ? "रि" : LABELS[language][degree]; }
}
