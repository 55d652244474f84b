package com.valvonia.riyaz;

import android.content.Context;
import org.json.JSONArray;

/** Personal corrections of exercises, per account, scale and exercise. */
final class UserCorrections {
    UserCorrections(Context context) { }
    static String key(String identity, String scope, String id) { return new JSONArray().put(identity).put(scope).put(id).toString(); }
    NativeLibrary.Exercise get(String identity, String scope, NativeLibrary.Exercise exercise) { return exercise; }
    void put(String identity, String scope, NativeLibrary.Exercise original, String aroha, String avaroha) { }
    void remove(String identity, String scope, String id) { }
    int revision() { return 0; }
    static boolean corrected(NativeLibrary.Exercise e) { return false; }
    static String sectionText(NativeLibrary.Section section, int thaat) { return ""; }
}
