package com.valvonia.riyaz;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.json.JSONObject;

/** Fields for a teaching lesson of the user's own. */
final class PersonalTeachingEditor {
    interface Save { void save(JSONObject lesson); }
    PersonalTeachingEditor(Activity activity, LinearLayout fields, TextView errors, JSONObject ragas, String owner,
                           JSONObject initial, Save save, Runnable cancel) { }
}
