/*
 * Holds the 72 melakarta names and reads the built-in varisai lessons from an asset into Exercise
 * objects. variants derives each ragam's swara numbers from its melakarta number; adapt uses them
 * to rewrite every swara of an exercise through a NativeLibrary encode and decode, and summary
 * formats them as the scale. custom parses the editor's tala-cycle notation, for user lessons and
 * the built-in file alike, and text writes an exercise back in that notation, placing bar markers
 * from writtenGroups.
 */
package com.valvonia.riyaz;

import android.content.Context;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The 72 melakarta ragas and the built-in varisai lessons. */
public final class CarnaticMusic {
    /**
     * Indexed by melakarta number minus one; choices and summary depend on exactly 72 entries.
     */
    public static final String[] NAMES = {"Kanakangi", "Ratnangi", "Ganamurti", "Vanaspati", "Manavati", "Tanarupi", "Senavati",
            "Hanumatodi", "Dhenuka", "Natakapriya", "Kokilapriya", "Rupavati", "Gayakapriya", "Vakulabharanam", "Mayamalavagowla",
            "Chakravakam", "Suryakantam", "Hatakambari", "Jhankaradhwani", "Natabhairavi", "Keeravani", "Kharaharapriya",
            "Gowrimanohari", "Varunapriya", "Mararanjani", "Charukesi", "Sarasangi", "Harikambhoji", "Dheerasankarabharanam",
            "Naganandini", "Yagapriya", "Ragavardhini", "Gangeyabhushani", "Vagadheeswari", "Shulini", "Chalanata", "Salagam",
            "Jalarnavam", "Jhalavarali", "Navaneetam", "Pavani", "Raghupriya", "Gavambhodi", "Bhavapriya", "Shubhapantuvarali",
            "Shadvidamargini", "Suvarnangi", "Divyamani", "Dhavalambari", "Namanarayani", "Kamavardhini", "Ramapriya", "Gamanashrama",
            "Vishwambari", "Shamalangi", "Shanmukhapriya", "Simhendramadhyamam", "Hemavati", "Dharmavati", "Neetimati", "Kantamani",
            "Rishabhapriya", "Latangi", "Vachaspati", "Mechakalyani", "Chitrambari", "Sucharitra", "Jyotiswarupini", "Dhatuvardhani",
            "Nasikabhushani", "Kosalam", "Rasikapriya"};
    /**
     * The last entry, "My Varisai", is the category custom gives new exercises.
     */
    public static final String[] CATEGORIES = {"All varisai", "Sarali Varisai", "Janta Varisai", "Melsthayi Varisai",
            "Mandrasthayi Varisai", "Tala Alankaram", "My Varisai"};
    /** The R/G pair of each chakra and the D/N pair of each place within it. */
    private static final int[][] PAIRS = {{1, 1}, {1, 2}, {1, 3}, {2, 2}, {2, 3}, {3, 3}};
    /**
     * Filled by the constructor in the order the lessons appear in the file.
     */
    public final List<NativeLibrary.Exercise> lessons = new ArrayList<>();

    /** Reads assets/native/varisai.txt: a line "= id | category | title | tala" starts a lesson, its tala cycles follow. */
    public CarnaticMusic(Context context) {
        try (InputStream in = context.getAssets().open("native/varisai.txt")) {
            // Splitting on "\n=" drops the '=' from every block but the first, whose '=' the
            // head's replace removes; a block that begins with # is skipped.
            for (String block : NativeLibrary.read(in, 64 * 1024).split("\n=")) {
                if (block.startsWith("#")) continue;
                // Each lesson needs its head line followed by a newline; everything after that
                // line is its tala cycles.
                int end = block.indexOf('\n');
                String[] head = block.substring(0, end).replace("=", "").split("\\|");
                // The head fields are id, category, title and tala; custom's category and source
                // are then overwritten for built-in lessons.
                NativeLibrary.Exercise e = custom(head[0].trim(), head[2].trim(), block.substring(end + 1), head[3].trim());
                e.category = head[1].trim(); e.source = "Built in";
                lessons.add(e);
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /**
     * Labels such as "15. Mayamalavagowla", numbered from 1.
     */
    public static String[] choices() { String[] out = new String[72]; for (int i = 0; i < 72; i++) out[i] = (i + 1) + ". " + NAMES[i]; return out; }

    /** The Carnatic number of each degree S R G M P D N (0 for S and P). */
    public static int[] variants(int melakarta) {
        // Melakartas 1–36 and 37–72 repeat the same 36 layouts, differing only in Ma. For 15:
        // place 14, rg = PAIRS[2] and dn = PAIRS[2], giving S R1 G3 M1 P D1 N3.
        int place = (melakarta - 1) % 36;
        int[] rg = PAIRS[place / 6], dn = PAIRS[place % 6];
        // The order follows "SRGMPDN", which adapt and summary index by character.
        return new int[]{0, rg[0], rg[1], melakarta <= 36 ? 1 : 2, 0, dn[0], dn[1]};
    }

    /** A copy of e with every swara on the ragam; holds and rests stay. */
    public static NativeLibrary.Exercise adapt(NativeLibrary.Exercise e, int melakarta) {
        int[] numbers = variants(melakarta);
        try {
            // Swaras are changed in the encoded JSON; only entries with a degree are touched, so
            // holds and rests pass through as they are.
            JSONObject json = NativeLibrary.encode(e);
            JSONArray sections = json.getJSONArray("sections");
            for (int s = 0; s < sections.length(); s++) {
                JSONArray phrases = sections.getJSONObject(s).getJSONArray("phrases");
                for (int p = 0; p < phrases.length(); p++) for (int n = 0; n < phrases.getJSONArray(p).length(); n++) {
                    JSONObject note = phrases.getJSONArray(p).getJSONObject(n);
                    // The degree letter picks its number, e.g. "G" on melakarta 15 gets 3;
                    // carnatic marks the note as using the Carnatic number.
                    if (note.has("degree")) note.put("carnatic", true).put("number", numbers["SRGMPDN".indexOf(note.getString("degree"))]);
                }
            }
            // The JSONException of the round trip is rethrown unchecked, so callers need not
            // handle it.
            return NativeLibrary.decode(json);
        } catch (JSONException failure) { throw new IllegalStateException(failure); }
    }

    public static String summary(int melakarta) {
        int[] numbers = variants(melakarta);
        List<String> up = new ArrayList<>();
        // S and P have number 0 and print bare; the others carry theirs, e.g. "R1".
        for (int i = 0; i < 7; i++) up.add("SRGMPDN".charAt(i) + (numbers[i] > 0 ? "" + numbers[i] : ""));
        up.add("S'");
        // The avarohanam is the same list reversed, so it starts from S'.
        List<String> down = new ArrayList<>(up); Collections.reverse(down);
        // Six melakartas make a chakra: 15 gives (14 / 6) + 1 = 3.
        return melakarta + ". " + NAMES[melakarta - 1] + "\nChakra " + ((melakarta - 1) / 6 + 1) + " · " + (melakarta <= 36 ? "Shuddha" : "Prati")
                + " madhyamam\nArohanam: " + String.join(" ", up) + "\nAvarohanam: " + String.join(" ", down);
    }

    /** The bar groups as written in e (first cycle), else those of its tala. */
    public static int[] writtenGroups(NativeLibrary.Exercise e) { return e.talaGroups.length > 0 ? e.talaGroups : Tala.named(e.tala).groups; }

    /** Parses the editor's text: one tala cycle per line, | between angas. */
    public static NativeLibrary.Exercise custom(String id, String title, String text, String tala) {
        NativeLibrary.Exercise e = new NativeLibrary.Exercise();
        // A null id means a new varisai, which gets a random id.
        e.id = id == null ? "carnatic-" + UUID.randomUUID() : id;
        e.title = title.trim().isEmpty() ? "My varisai" : title.trim();
        e.tradition = "carnatic"; e.source = "On this device"; e.category = "My Varisai"; e.tala = tala;
        NativeLibrary.Section section = new NativeLibrary.Section(); section.name = e.title;
        // Each line holding swaras becomes one phrase, a tala cycle; lines with none are skipped.
        for (String line : text.split("\n")) {
            List<Swara> cycle = Swara.parseAll(line);
            if (cycle.isEmpty()) continue;
            // Bar groups come only from the first cycle, and only if it contains |; they count
            // swaras per anga, e.g. "S R G M | P D | N S'" gives {4, 2, 2}.
            if (section.phrases.isEmpty() && line.contains("|")) {
                List<Integer> groups = new ArrayList<>();
                // Angas with no swaras add no group.
                for (String anga : line.split("\\|")) { int n = Swara.parseAll(anga).size(); if (n > 0) groups.add(n); }
                e.talaGroups = groups.stream().mapToInt(Integer::intValue).toArray();
            }
            section.phrases.add(cycle); e.notes.addAll(cycle);
        }
        // Thrown after the loop, so text with no swaras at all is rejected.
        if (e.notes.isEmpty()) throw new IllegalArgumentException("Enter at least one swara.");
        e.sections.add(section);
        return e;
    }

    /** Writes e back in the editor's notation, so custom(text(e)) gives the same varisai. */
    public static String text(NativeLibrary.Exercise e) {
        int[] groups = writtenGroups(e);
        StringBuilder text = new StringBuilder();
        for (NativeLibrary.Section section : e.sections) for (List<Swara> cycle : section.phrases) {
            if (text.length() > 0) text.append('\n');
            // A marker follows each group's count of swaras, cycling through the groups, but never
            // after a cycle's last swara; {4, 2, 2} on eight swaras writes "S R G M | P D | N S'".
            // Count and step restart for every cycle.
            for (int i = 0, count = 0, step = 0; i < cycle.size(); i++) {
                text.append(i > 0 ? " " : "").append(cycle.get(i).encode());
                if (++count == groups[step] && i < cycle.size() - 1) { text.append(" |"); count = 0; step = (step + 1) % groups.length; }
            }
        }
        return text.toString();
    }
}
