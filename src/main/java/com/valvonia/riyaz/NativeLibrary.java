/*
 * Keeps the device's exercises in one list, stored as a single JSON array string under "items" in
 * the "riyaz-library" preferences. The constructor decodes that array, and save, removeOwned and
 * mergeShared each change the list in memory and then rewrite the whole array through store.
 * encode and decode convert between an Exercise and its JSON form: thirteen named string fields,
 * sections of phrases of note objects, the tala numbers and an optional teachingData object.
 * fromText and sectionText convert to and from the editor's text, where | separates phrases and
 * Swara parses and encodes each note.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The exercises built in and saved on this device, and their export file format. */
public final class NativeLibrary {
    /**
     * A named line of a piece; its phrases stay separate lists so that sectionText can write them
     * back with | between them.
     */
    public static final class Section {
        public String name = "", lyrics = "";
        public List<List<Swara>> phrases = new ArrayList<>();
    }
    /**
     * notes is the flat run of every section's phrases in order, filled by decode and fromText;
     * NativeCompositionPattern finds a line's notes by adding up phrase sizes, so code that edits
     * sections must keep notes in step.
     */
    public static final class Exercise {
        public String id = "", title = "", category = "", tradition = "", source = "", owner = "", practiceScope = "",
                ragaId = "", lessonType = "", difficulty = "", taalName = "", tala = "", layout = "";
        public List<Swara> notes = new ArrayList<>();
        public List<Section> sections = new ArrayList<>();
        /**
         * Same defaults that decode uses for missing keys: beatsPerCycle 0, subdivision 1.
         */
        public int beatsPerCycle, subdivision = 1;
        public int[] talaGroups = new int[0];
        public JSONObject teachingData;
    }

    /**
     * Key names that encode and decode pair by position with the values arrays they build, so a
     * new field has to be added in all three places in the same order.
     */
    private static final String[] FIELDS = {"id", "title", "category", "tradition", "source", "owner", "practiceScope",
            "ragaId", "lessonType", "difficulty", "taalName", "tala", "layout"};
    /**
     * Indexed by variant + 1: -1 is komal, 0 shuddha and 1 teevra.
     */
    private static final String[] VARIANT_NAMES = {"komal", "shuddha", "teevra"};

    public final List<Exercise> exercises = new ArrayList<>();
    private final SharedPreferences prefs;

    /** No exercises are built in; those saved on this device are read back from prefs "riyaz-library". */
    public NativeLibrary(Context context) {
        prefs = context.getSharedPreferences("riyaz-library", Context.MODE_PRIVATE);
        try {
            // A missing key reads as an empty array; stored text that does not parse, or an item
            // that decode rejects, makes the constructor throw IllegalStateException.
            JSONArray saved = new JSONArray(prefs.getString("items", "[]"));
            for (int i = 0; i < saved.length(); i++) exercises.add(decode(saved.getJSONObject(i)));
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Adds the exercise, or replaces the one with its id, and stores the list. */
    public void save(Exercise exercise) {
        // The first exercise with an equal id is replaced in place, so list order is kept; only an
        // unknown id is appended.
        for (int i = 0; i < exercises.size(); i++) if (exercises.get(i).id.equals(exercise.id)) { exercises.set(i, exercise); store(); return; }
        exercises.add(exercise); store();
    }

    public void removeOwned(String id, String owner) {
        // Both id and owner must match, so an exercise with this id but another owner stays; store
        // runs only if something was removed.
        if (exercises.removeIf(e -> e.id.equals(id) && e.owner.equals(owner))) store();
    }

    /** Replaces every item not made on this device with the shared ones. */
    public void mergeShared(JSONArray shared) {
        try {
            // Every shared item is decoded before anything is removed, so a JSONException leaves
            // the current list and the stored copy as they were.
            List<Exercise> items = new ArrayList<>();
            for (int i = 0; i < shared.length(); i++) items.add(decode(shared.getJSONObject(i)));
            // Only items whose source is exactly "On this device" survive; every other item,
            // including shared ones from an earlier merge, is dropped and replaced.
            exercises.removeIf(e -> !"On this device".equals(e.source));
            exercises.addAll(items); store();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private void store() {
        try {
            JSONArray items = new JSONArray();
            for (Exercise e : exercises) items.put(encode(e));
            // Each change rewrites the full list, and apply saves it in the background.
            prefs.edit().putString("items", items.toString()).apply();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Reads UTF-8 text, refusing more than max bytes. */
    public static String read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The size is checked after each chunk, so up to one buffer past max may be read before
        // the error; with max 65536 the message reads "64 KB", because the division is
        // whole-number.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            if (out.size() > max) throw new IOException("The file is larger than " + max / 1024 + " KB.");
        }
        // Bytes are decoded only after the whole stream is read, so a multi-byte character split
        // between two buffers still decodes correctly.
        return out.toString(StandardCharsets.UTF_8.name());
    }

    public static JSONObject encode(Exercise e) throws JSONException {
        JSONObject json = new JSONObject();
        String[] values = {e.id, e.title, e.category, e.tradition, e.source, e.owner, e.practiceScope, e.ragaId, e.lessonType,
                e.difficulty, e.taalName, e.tala, e.layout};
        for (int i = 0; i < FIELDS.length; i++) json.put(FIELDS[i], values[i]);
        JSONArray sections = new JSONArray();
        for (Section section : e.sections) {
            JSONArray phrases = new JSONArray();
            for (List<Swara> phrase : section.phrases) {
                JSONArray notes = new JSONArray();
                for (Swara s : phrase) {
                    JSONObject note = new JSONObject();
                    // A hold wins over a rest, and neither of them carries pitch fields.
                    if (s.hold) note.put("hold", true);
                    else if (s.rest) note.put("rest", true);
                    else {
                        // degree indexes "SRGMPDN", so 0 writes "S" and 6 writes "N"; signum folds
                        // any variant into -1, 0 or 1 before the name lookup, so variant 2 is
                        // written as "teevra".
                        note.put("degree", "SRGMPDN".charAt(s.degree) + "").put("variant", VARIANT_NAMES[Integer.signum(s.variant) + 1]).put("octave", s.octave);
                        if (s.carnatic) note.put("carnatic", true).put("number", s.carnaticNumber);
                    }
                    notes.put(note);
                }
                phrases.put(notes);
            }
            sections.put(new JSONObject().put("name", section.name).put("lyrics", section.lyrics).put("phrases", phrases));
        }
        JSONArray groups = new JSONArray();
        for (int g : e.talaGroups) groups.put(g);
        // putOpt leaves teachingData out when it is null, and decode then reads null back through
        // optJSONObject.
        return json.put("sections", sections).put("beatsPerCycle", e.beatsPerCycle).put("subdivision", e.subdivision)
                .put("talaGroups", groups).putOpt("teachingData", e.teachingData);
    }

    public static Exercise decode(JSONObject json) throws JSONException {
        Exercise e = new Exercise();
        String[] values = new String[FIELDS.length];
        // Missing string fields read as ""; by contrast "sections" and each section's "phrases"
        // are required, and getJSONArray throws when either is absent.
        for (int i = 0; i < FIELDS.length; i++) values[i] = json.optString(FIELDS[i], "");
        e.id = values[0]; e.title = values[1]; e.category = values[2]; e.tradition = values[3]; e.source = values[4]; e.owner = values[5];
        e.practiceScope = values[6]; e.ragaId = values[7]; e.lessonType = values[8]; e.difficulty = values[9]; e.taalName = values[10];
        e.tala = values[11]; e.layout = values[12];
        JSONArray sections = json.getJSONArray("sections");
        for (int s = 0; s < sections.length(); s++) {
            JSONObject item = sections.getJSONObject(s);
            Section section = new Section();
            section.name = item.optString("name", ""); section.lyrics = item.optString("lyrics", "");
            JSONArray phrases = item.getJSONArray("phrases");
            for (int p = 0; p < phrases.length(); p++) {
                JSONArray notes = phrases.getJSONArray(p);
                List<Swara> phrase = new ArrayList<>();
                for (int n = 0; n < notes.length(); n++) phrase.add(note(notes.getJSONObject(n)));
                section.phrases.add(phrase);
                // notes is rebuilt here from the phrases, in section order.
                e.notes.addAll(phrase);
            }
            e.sections.add(section);
        }
        e.beatsPerCycle = json.optInt("beatsPerCycle", 0);
        e.subdivision = json.optInt("subdivision", 1);
        JSONArray groups = json.optJSONArray("talaGroups");
        // Without "talaGroups" the exercise keeps its empty array; a non-numeric entry makes
        // getInt throw.
        if (groups != null) { e.talaGroups = new int[groups.length()]; for (int i = 0; i < groups.length(); i++) e.talaGroups[i] = groups.getInt(i); }
        e.teachingData = json.optJSONObject("teachingData");
        return e;
    }

    private static Swara note(JSONObject note) throws JSONException {
        // A note object without a degree is a hold when "hold" is true and otherwise a rest,
        // parsed from the editor tokens "," and "-".
        if (!note.has("degree")) return Swara.parse(note.optBoolean("hold") ? "," : "-");
        int degree = "SRGMPDN".indexOf(note.getString("degree")), octave = note.optInt("octave", 0);
        // indexOf on a string also finds longer substrings, so "SR" would match at 0; the length
        // check rejects anything that is not one letter.
        if (degree < 0 || note.getString("degree").length() != 1) throw new JSONException("Unknown swara: " + note.getString("degree"));
        if (note.optBoolean("carnatic")) return Swara.carnatic(degree, note.optInt("number", 0), octave);
        // An unknown variant name gives indexOf -1 and so -2, which falls back to shuddha (0);
        // "komal" gives 0 - 1 = -1.
        int variant = Arrays.asList(VARIANT_NAMES).indexOf(note.optString("variant", "shuddha")) - 1;
        return new Swara(degree, variant < -1 ? 0 : variant, octave);
    }

    /** A two-section exercise (aroha, avaroha); | splits each into phrases. */
    public static Exercise fromText(String id, String title, String aroha, String avaroha) {
        Exercise e = new Exercise();
        // With a null id the exercise gets a new random "custom-" id, so save appends it; passing
        // an existing id makes save replace that exercise.
        e.id = id == null ? "custom-" + UUID.randomUUID() : id;
        // title must not be null, since it is trimmed here; the source "On this device" is what
        // lets the exercise survive mergeShared.
        e.title = title.trim(); e.tradition = "hindustani"; e.source = "On this device"; e.category = "My alankars";
        String[] names = {"Aroha", "Avaroha"}, texts = {aroha, avaroha};
        for (int s = 0; s < 2; s++) {
            Section section = new Section(); section.name = names[s];
            // split drops trailing empty pieces, and empty phrases such as the middle of "S R | |
            // G" are skipped below, so a section can end up with no phrases and is still added.
            for (String part : texts[s].split("\\|")) {
                List<Swara> phrase = Swara.parseAll(part);
                if (!phrase.isEmpty()) { section.phrases.add(phrase); e.notes.addAll(phrase); }
            }
            e.sections.add(section);
        }
        return e;
    }

    /** The section in the editor's notation, phrases separated by |. */
    public static String sectionText(Section section) {
        StringBuilder text = new StringBuilder();
        for (List<Swara> phrase : section.phrases) {
            // The separator goes only between phrases, and swaras inside a phrase are joined by
            // single spaces, which is the form fromText splits on.
            if (text.length() > 0) text.append(" | ");
            for (int i = 0; i < phrase.size(); i++) text.append(i > 0 ? " " : "").append(phrase.get(i).encode());
        }
        return text.toString();
    }
}
