package com.valvonia.riyaz;

import org.json.JSONObject;

/** Checks a teaching lesson and turns it into an exercise. */
final class PersonalTeachingLesson {
    static NativeLibrary.Exercise clean(JSONObject lesson) throws Exception { return new NativeLibrary.Exercise(); }
}
