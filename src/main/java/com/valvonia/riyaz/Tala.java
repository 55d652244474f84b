package com.valvonia.riyaz;

/** A tala: its name, beats and the groups (angas) that the metronome accents. */
public final class Tala {
    public static final Tala COMMON = new Tala("Common", "", new int[]{4});
    public static final Tala[] ALL = {new Tala("Adi", "4+2+2", new int[]{4, 2, 2})};
    public final String name;
    public final int beats;
    public final int[] groups;

    public Tala(String name, String grouping, int[] groups) { this.name = name; this.groups = groups; int b = 0; for (int g : groups) b += g; beats = b; }
    public static Tala named(String name) { return ALL[0]; }
    public String grouping() { return ""; }
}
