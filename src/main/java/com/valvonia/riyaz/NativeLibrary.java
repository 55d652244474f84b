package com.valvonia.riyaz;

import android.content.Context;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The exercises built in and saved on this device, and their export file format. */
public final class NativeLibrary {
    public static final class Section {
        public String name = "", lyrics = "";
        public List<List<Swara>> phrases = new ArrayList<>();
    }
    public static final class Exercise {
        public String id = "", title = "", category = "", tradition = "", source = "", owner = "", practiceScope = "",
                ragaId = "", lessonType = "", difficulty = "", taalName = "", tala = "", layout = "";
        public List<Swara> notes = new ArrayList<>();
        public List<Section> sections = new ArrayList<>();
        public int beatsPerCycle, subdivision = 1;
        public int[] talaGroups = new int[0];
        public JSONObject teachingData;
    }

    public final List<Exercise> exercises = new ArrayList<>();

    public NativeLibrary(Context context) { }
    public void save(Exercise exercise) { }
    public void removeOwned(String id, String owner) { }
    public void mergeShared(JSONArray shared) { }
    public static String read(InputStream in, int max) throws java.io.IOException { return ""; }
    public static JSONObject encode(Exercise e) throws org.json.JSONException { return new JSONObject(); }
    public static Exercise decode(JSONObject json) throws org.json.JSONException { return new Exercise(); }
    public static Exercise fromText(String id, String title, String aroha, String avaroha) { return new Exercise(); }
    public static String sectionText(Section section) { return ""; }
}
