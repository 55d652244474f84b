/*
 * Keeps a student's own practice data in step with the account. Changes in three preference stores
 * schedule a debounced sync on the main thread. sync would snapshot own exercises, personal
 * lessons and corrections into one JSON array and upload it from a worker thread. busy and again
 * allow one upload at a time plus one queued follow-up. last skips an upload whose email and items
 * match the previous successful one. The edition check at the top of sync makes every pass return
 * before any of this runs.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StudentPracticeSync implements SharedPreferences.OnSharedPreferenceChangeListener {
    final Context context; final NativeLibrary library;
    final SharedPreferences local, corrections, libraryPrefs;
    final Handler ui = new Handler(Looper.getMainLooper());
    final Runnable send = this::sync;
    String last = "";
    boolean busy, again, closed;

    StudentPracticeSync(Context context, NativeLibrary library) {
        this.context = context; this.library = library;
        local = context.getSharedPreferences("riyaz-native", Context.MODE_PRIVATE);
        corrections = context.getSharedPreferences("riyaz-private-corrections-v1", Context.MODE_PRIVATE);
        libraryPrefs = context.getSharedPreferences("riyaz-library", Context.MODE_PRIVATE);
        local.registerOnSharedPreferenceChangeListener(this);
        corrections.registerOnSharedPreferenceChangeListener(this);
        libraryPrefs.registerOnSharedPreferenceChangeListener(this);
        schedule();
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // In the native store, only a null key or a personal-lesson key triggers a sync. Any
        // change in the other two stores does.
        if (prefs != local || key == null || key.startsWith("personal-lesson:")) schedule();
    }
    void schedule() {
        if (closed) return;
        // Each call cancels the pending run, so a burst of changes syncs once, 1.5 seconds after
        // the last change.
        ui.removeCallbacks(send); ui.postDelayed(send, 1500);
    }

    static String raga(String scope) {
        if (!scope.startsWith("raga:")) return "";
        // The text after "raga:" may be a JSON array whose first element is the id. Otherwise it
        // is used as is. "raga:[\"a\",2]" and "raga:a" both give "a", and any other prefix gives
        // "".
        String value = scope.substring(5); try { value = new JSONArray(value).getString(0); } catch (Exception ignored) {}
        return value;
    }
    static JSONObject entry(JSONObject content, String id, String scope, boolean studentEdit) throws Exception {
        // content is copied through its string form, so the caller's object is left unchanged. id,
        // practiceScope and studentEdit overwrite any fields with the same names.
        JSONObject out = new JSONObject(content.toString()); String raga = raga(scope);
        if (!raga.isEmpty()) out.put("ragaId", raga);
        out.put("id", id).put("practiceScope", scope).put("studentEdit", studentEdit); return out;
    }
    static JSONArray snapshot(String userId, List<NativeLibrary.Exercise> exercises, Map<String, ?> lessons, Map<String, ?> edits) throws Exception {
        JSONArray out = new JSONArray();
        for (NativeLibrary.Exercise e : exercises) if ("hindustani".equals(e.tradition) && "On this device".equals(e.source) && userId.equals(e.owner)) out.put(entry(NativeLibrary.encode(e), "own:" + e.id, e.practiceScope, false));
        for (Map.Entry<String, ?> item : lessons.entrySet()) if (item.getKey().startsWith("personal-lesson:")) try {
            // 16 is the length of "personal-lesson:". The rest of the key must be a JSON array of
            // user id then scope. Bad keys or non-string values are skipped.
            JSONArray tuple = new JSONArray(item.getKey().substring(16));
            if (userId.equals(tuple.getString(0))) out.put(entry(new JSONObject((String) item.getValue()), "lesson:" + item.getKey(), tuple.getString(1), true));
        } catch (Exception ignored) {}
        // Correction keys are themselves [userId, scope] arrays. Other users' entries and
        // unparsable entries are dropped.
        for (Map.Entry<String, ?> item : edits.entrySet()) try {
            JSONArray tuple = new JSONArray(item.getKey()); if (userId.equals(tuple.getString(0)))
                out.put(entry(new JSONObject((String) item.getValue()), "edit:" + item.getKey(), tuple.getString(1), true)); } catch (Exception ignored) {}
        return out;
    }

    void sync() {
        // Student sync is switched off in the carnatic edition. The first "carnatic" is the fixed
        // edition, written as in MainActivity.onCreate and chooseTradition, so this always returns.
        if (closed || "carnatic".equals("carnatic")) return;
        // A pass requested while one is running is recorded in again and rescheduled when the
        // running pass finishes.
        if (busy) { again = true; return; }
        AccountClient account = new AccountClient(context);
        if (!account.signedIn()) return;
        busy = true; List<NativeLibrary.Exercise> exercises = new ArrayList<>(library.exercises);
        Map<String, ?> localValues = local.getAll(), correctionValues = corrections.getAll();
        String email = account.email();
        new Thread(() -> {
            try {
                JSONArray items = snapshot(account.binding(), exercises, localValues, correctionValues);
                String signature = email + ":" + items.toString();
                if (!signature.equals(last)) {
                    String device = libraryPrefs.getString("student-sync-device", "");
                    // The device id is created once and stored in the library store. That write
                    // fires this listener and schedules another pass, which the signature check
                    // turns into no upload.
                    if (device.isEmpty()) {
                        device = "android-" + UUID.randomUUID(); libraryPrefs.edit().putString("student-sync-device", device).apply();
                    }
                    account.syncStudentPractice(new JSONObject().put("device", device).put("items", items), email);
                    // last changes only after the upload returns, so a failed upload is tried
                    // again on the next pass.
                    last = signature;
                }
            } catch (Exception ignored) {
            } finally { ui.post(() -> { busy = false; if (again) { again = false; schedule(); } }); }
        }, "Student practice sync").start();
    }

    void close() {
        // Once closed is set, later schedule calls return at once, including one from a worker
        // that is still finishing.
        closed = true; ui.removeCallbacks(send);
        local.unregisterOnSharedPreferenceChangeListener(this);
        corrections.unregisterOnSharedPreferenceChangeListener(this);
        libraryPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
