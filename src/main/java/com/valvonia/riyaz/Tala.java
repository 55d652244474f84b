package com.valvonia.riyaz;

/** A tala: its name, beats and the groups (angas) that the metronome accents. */
public final class Tala {
    public static final Tala COMMON = new Tala("Common", "", new int[]{4});
    /** Adi (chaturasra Triputa) and the other talas of the seven-tala scheme in chaturasra jati, then the Chapu talas. */
    public static final Tala[] ALL = {new Tala("Adi", "4+2+2", new int[]{4, 2, 2}), new Tala("Dhruva", "", new int[]{4, 2, 4, 4}),
            new Tala("Matya", "", new int[]{4, 2, 4}), new Tala("Rupaka", "", new int[]{2, 4}), new Tala("Jhampa", "", new int[]{4, 1, 2}),
            new Tala("Ata", "", new int[]{4, 4, 2, 2}), new Tala("Eka", "", new int[]{4}), new Tala("Misra Chapu", "", new int[]{3, 2, 2}),
            new Tala("Khanda Chapu", "", new int[]{2, 3})};
    public final String name;
    public final int beats;
    public final int[] groups;
    private final String grouping;

    public Tala(String name, String grouping, int[] groups) {
        this.name = name; this.groups = groups; int b = 0; StringBuilder text = new StringBuilder();
        for (int g : groups) { b += g; text.append(text.length() > 0 ? "+" : "").append(g); }
        beats = b; this.grouping = grouping.isEmpty() ? text.toString() : grouping;
    }
    /** The tala of that name, or COMMON. */
    public static Tala named(String name) { for (Tala t : ALL) if (t.name.equalsIgnoreCase(name)) return t; return COMMON; }
    public String grouping() { return grouping; }
}
