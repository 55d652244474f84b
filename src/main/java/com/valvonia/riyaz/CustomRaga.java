package com.valvonia.riyaz;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/** A raga or thaat of the user's own, from its aroha and avaroha. */
final class CustomRaga {
    final String id, name, aroha, avaroha;
    boolean predefined, thaatMode, straight;
    NativeLibrary.Exercise path = new NativeLibrary.Exercise();

    CustomRaga(String id, String name, String aroha, String avaroha) { this.id = id; this.name = name; this.aroha = aroha; this.avaroha = avaroha; }
    static CustomRaga read(JSONObject json) throws Exception { return new CustomRaga(json.getString("id"), json.getString("name"), json.getString("aroha"), json.getString("avaroha")); }
    JSONObject json() throws Exception { return new JSONObject(); }
    List<Swara> up() { return new ArrayList<>(); }
    List<Swara> down() { return new ArrayList<>(); }
    NativeLibrary.Exercise generated(NativeLibrary.Exercise exercise) { return exercise; }
}
