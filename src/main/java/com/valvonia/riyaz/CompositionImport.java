package com.valvonia.riyaz;

import android.app.Activity;
import org.json.JSONObject;

/** Pastes a composition and reads it into a teaching lesson. */
final class CompositionImport {
    interface Callback { void imported(JSONObject lesson) throws Exception; }
    static void show(Activity activity, Callback callback) { }
    static JSONObject read(String text, String ragaId) throws Exception { return new JSONObject(); }
}
