package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private LinearLayout body;
    private NativeLibrary library; private NativeLibrary.Exercise selected;
    private final Map<String, NativeLibrary.Exercise> assignedExercises = new LinkedHashMap<>();
    private final List<CustomRaga> assignedRagas = new ArrayList<>();
    private final Set<String> assignedHidden = new HashSet<>();
    private String assignmentIdentity = "";
    private long assignmentChecked;
    private int assignmentRun;
    private SharedPreferences prefs;
    private int tonic, thaat, raga, bpm, language, instrumentChoice, fineTune;
    private String tradition;
    private int melakarta, notesPerBeat, notationSize;
    private boolean playing, loop, metro, sound, countin, scroll, harmonium;
    private long started, sessionMs, totalBase;
    private TextView time;
    private SeekBar tempo; private EditText bpmField;
    private boolean homeVisible; private AccountClient account;
    private CustomRaga customRaga;
    private int lessonPractice = -1;
    private NativeLibrary.Exercise correctionSource;
    private NativeLibrary.Exercise practiceSource;

    private void setBpm(int value) {
        // Tempo is clamped to 30–300. The seek bar stores bpm - 30, so its progress runs 0–270.
        bpm = Math.max(30, Math.min(300, value));
        // The field and seek bar are rewritten only when their value differs, so the text being
        // typed is not reset to the same number.
        if (bpmField != null && !bpmField.getText().toString().equals(bpm + "")) bpmField.setText(bpm + "");
        if (tempo != null && tempo.getProgress() != bpm - 30) tempo.setProgress(bpm - 30);
        saveSettings();
    }

    private void saveSettings() {
        // notesPerBeat is saved both per tradition and globally. The remove calls delete keys this
        // version no longer writes.
        prefs.edit().putInt("instrumentChoice", instrumentChoice).putString("tradition", tradition)
                .putInt("melakarta", melakarta)
                .putInt("division-" + tradition, notesPerBeat).putInt("notesPerBeat", notesPerBeat)
                .putInt("notationSize", notationSize).putInt("bpm", bpm).putInt("tonic", tonic)
                .putInt("fineTune", fineTune)
                .putInt("thaat", thaat).putInt("raga", raga).putInt("language", language)
                .remove("flute").remove("human").remove("meend")
                .putBoolean("harmonium", harmonium)
                .putBoolean("loop", loop).putBoolean("metro", metro).putBoolean("sound", sound)
                .putBoolean("countin", countin).putBoolean("scroll", scroll).apply();
        applyLiveSettings();
    }

    private void updateTime() {
        if (time == null || selected == null) return;
        // While playing, the current run since started is added to the stored session time.
        long session = sessionMs + (playing ? SystemClock.elapsedRealtime() - started : 0);
        time.setText("SESSION " + format(session) + "  ·  TOTAL " + format(totalBase + session));
    }

    /**
     * Locale.ROOT keeps ASCII digits. 65000 ms gives "01:05" and 3725000 ms gives "1:02:05".
     */
    public static String format(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    private String personalLessonKey(NativeLibrary.Exercise exercise) {
        // The key combines account identity, raga scope and exercise id, so one student's edit
        // never shows for another account or raga.
        return "personal-lesson:" + UserCorrections.key(accountIdentity(), "raga:" + exercise.ragaId, exercise.id);
    }

    private void editPersonalLesson(NativeLibrary.Exercise exercise) {
        editPersonalLesson(exercise, "composition");
    }

    private void editPersonalLesson(NativeLibrary.Exercise exercise, String lessonType) {
        editPersonalLesson(exercise, lessonType, null);
    }

    private void editPersonalLesson(NativeLibrary.Exercise exercise, String lessonType, JSONObject initialLesson) {
        if (!ragaSelected()) { toast("Select a raga first."); return; }
        stop();
        String owner = accountIdentity();
        String ragaId = customRaga.id;
        LinearLayout fields = column(); TextView errors = text("", 14);
        LinearLayout content = column(); content.addView(errors); content.addView(fields);
        ScrollView scroller = new ScrollView(this); scroller.addView(content);
        AlertDialog editor = new AlertDialog.Builder(this)
                .setTitle(exercise == null ? "Add my raga practice" : "Edit lesson for me")
                .setView(scroller).create();
        try {
            JSONObject ragas = new JSONObject().put("ragas", new JSONArray()
                    .put(new JSONObject().put("id", ragaId).put("name", customRaga.name)));
            // Phrase lessons default to a Custom tala of one 4-beat group with 4 empty cells.
            // Others default to Teental, 16 beats as 4+4+4+4. Taan uses subdivision 2.
            JSONObject initial = exercise == null ? new JSONObject()
                    .put("lessonType", lessonType).put("ragaId", ragaId)
                    .put("tala", lessonType.equals("phrase") ? "Custom" : "Teental")
                    .put("beatsPerCycle", lessonType.equals("phrase") ? 4 : 16)
                    .put("subdivision", lessonType.equals("taan") ? 2 : 1).put("startBeat", 1)
                    .put("talaGroups", new JSONArray(lessonType.equals("phrase")
                            ? new int[] { 4 } : new int[] { 4, 4, 4, 4 }))
                    .put("cycles", new JSONArray().put(new JSONArray(Collections.nCopies(
                            lessonType.equals("phrase") ? 4 : 16, ""))))
                    : NativeLibrary.encode(exercise);
            if (initialLesson != null) {
                // A supplied lesson replaces the defaults, but its ragaId is forced to the raga
                // open now.
                initialLesson.put("ragaId", ragaId);
                initial = initialLesson;
            }
            new PersonalTeachingEditor(this, fields, errors, ragas, owner, initial,
                    lesson -> {
                        try {
                            // The editor may outlive a sign-in or raga change; refuse to save into the wrong scope.
                            if (!owner.equals(accountIdentity()) || !ragaSelected()
                                    || !ragaId.equals(customRaga.id)) {
                                throw new IllegalArgumentException("Account or raga changed. Reopen editor.");
                            }
                            // An edit keeps the exercise id so the saved override matches
                            // personalLessonKey. A new lesson gets a fresh "personal-" id.
                            lesson.put("ragaId", ragaId).put("owner", owner)
                                    .put("practiceScope", "raga:" + ragaId)
                                    .put("source", "On this device")
                                    .put("id", exercise == null ? "personal-" + UUID.randomUUID()
                                            : exercise.id);
                            NativeLibrary.Exercise cleaned = PersonalTeachingLesson.clean(lesson);
                            // New lessons are added to the library. Edits are stored only as a
                            // per-account override in prefs, and the library item is left as it
                            // was.
                            if (exercise == null) {
                                library.save(cleaned);
                                editor.dismiss();
                                open(cleaned);
                            } else {
                                prefs.edit().putString(personalLessonKey(exercise),
                                        NativeLibrary.encode(cleaned).toString()).apply();
                                // Cached source and lesson position are cleared so showPractice
                                // does not reuse the pre-save lesson.
                                correctionSource = null;
                                lessonPractice = -1;
                                editor.dismiss();
                                showPractice();
                            }
                            toast("Saved only for you in this raga on this phone.");
                        } catch (Exception error) { errors.setText(error.getMessage()); }
                    }, editor::dismiss);
            // The error view first shows this notice until a save error replaces it.
            errors.setText("Saved for your account. Online copies are available to your academy teacher; other students and the original stay unchanged.");
            // Restore appears only when this account already has an override.
            if (exercise != null && prefs.contains(personalLessonKey(exercise))) {
                fields.addView(button("Restore original for me", () -> new AlertDialog.Builder(this)
                        .setMessage("Remove only your edit?")
                        .setNegativeButton("Keep", null)
                        .setPositiveButton("Restore", (dialog, id) -> {
                            prefs.edit().remove(personalLessonKey(exercise)).apply();
                            correctionSource = null;
                            lessonPractice = -1;
                            editor.dismiss();
                            showPractice();
                        }).show()));
            }
            editor.show();
        } catch (Exception error) { toast(error.getMessage()); }
    }

    private void edit(NativeLibrary.Exercise existing) { edit(existing, false); }

    private void edit(NativeLibrary.Exercise existing, boolean directValvonia) {
        if (existing != null && existing.ragaId.equals("__phrase__")) { editPhrase(existing); return; }
        // Any lesson with a lessonType opens practiceExercise() in the personal editor, not the
        // item passed in.
        if (existing != null && !existing.lessonType.isEmpty()) { editPersonalLesson(practiceExercise()); return; }
        // A new Hindustani item with a raga selected first asks for a type. Choosing Valvonia
        // recurses with directValvonia true so the menu is not shown again.
        if (existing == null && !isCarnatic() && ragaSelected() && !directValvonia) {
            new AlertDialog.Builder(this).setTitle("Add practice · " + customRaga.name)
                    .setItems(new String[] { "Valvonia", "Composition", "Taan", "Vistaar", "Songs",
                            "Phrase practice" }, (dialog, item) ->
                            { if (item == 0) edit(null, true);
                              else editPersonalLesson(null, item == 1 ? "composition" : item == 2 ? "taan"
                                    : item == 3 ? "vistar" : item == 4 ? "song" : "phrase"); }).show(); return; }
        if (isCarnatic()) { editCarnatic(existing); return; }
        stop();
        LinearLayout sheet = column(); sheet.setPadding(dp(16), 0, dp(16), 0);
        Spinner place = addScopeChoice(sheet);
        EditText title = new EditText(this), aroha = new EditText(this), avaroha = new EditText(this);
        title.setHint("Valvonia title");
        aroha.setHint("Aroha · S R G M | P D N S'");
        avaroha.setHint("Avaroha · S' N D P | M G R S");
        aroha.setMinLines(3); avaroha.setMinLines(3);
        sheet.addView(title);
        sheet.addView(new NativeSwaraEntry(this, aroha, avaroha));
        sheet.addView(aroha); sheet.addView(avaroha);
        sheet.addView(text("My alankars stay on this device. Export JSON for a backup. Example: S R | R G | G M; reverse: M G | G R | R S. Put spaces between notes. The − Extend button sustains the preceding note. Optional typed - remains a rest for older files. Use lowercase r g d n for komal, M^ for teevra, a leading apostrophe for lower octaves ('S) and a trailing apostrophe for upper octaves (S'). Attached commas such as S, still work. Use | for phrases.", 11));
        if (existing != null) { title.setText(existing.title);
            aroha.setText(NativeLibrary.sectionText(existing.sections.get(0)));
            avaroha.setText(NativeLibrary.sectionText(existing.sections.get(1))); }
        ScrollView scroll = new ScrollView(this); scroll.addView(sheet);
        final AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(existing == null ? "Add valvonia" : "Edit valvonia").setView(scroll)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        // The Save click is set after the dialog shows, so a parse error leaves the dialog open
        // for correction. The stock positive button would always dismiss it.
        d.setOnShowListener(dialog -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
            // Only alankars whose source is "On this device" keep their id. Any other existing
            // valvonia is passed a null id.
            NativeLibrary.Exercise item = NativeLibrary.fromText(existing != null
                && "On this device".equals(existing.source) ? existing.id : null,
                title.getText().toString(), aroha.getText().toString(), avaroha.getText().toString());
                item.layout = existing == null ? "phrases" : existing.layout;
                item.difficulty = existing == null ? "Simple" : existing.difficulty;
                item.owner = accountIdentity();
                // "thaats" scope applies only when no raga is selected and the second scope choice
                // is picked.
                item.practiceScope = !ragaSelected() && place.getSelectedItemPosition() == 1
                        ? "thaats" : additionScope(); library.save(item); d.dismiss(); open(item);
            } catch (Exception error) { toast(error.getMessage()); }
        }));
        d.show();
    }

    private void addCarnaticEntry(LinearLayout sheet, EditText notes) {
        for (int octave = -1; octave <= 1; octave++) {
            FlowLayout row = new FlowLayout(this, 4);
            sheet.addView(text(octave < 0 ? "Lower octave" : octave > 0 ? "Upper octave" : "Middle octave", 12));
            for (int index = 0; index < 7; index++) {
                String base = "SRGMPDN".charAt(index) + "";
                final String token = octave < 0 ? "'" + base : octave > 0 ? base + "'" : base;
                // S (index 0) and P (index 4) have no variants. The other swaras append the
                // variant for the current melakarta.
                String variants = index == 0 || index == 4 ? ""
                        : CarnaticMusic.variants(melakarta)[index] + "";
                String label = Swara.label(index, language, true) + variants;
                row.addView(button((octave < 0 ? "'" : "") + label + (octave > 0 ? "'" : ""),
                        () -> insertCarnaticNote(notes, token + " ")));
            }
            sheet.addView(row);
        }
        FlowLayout controls = new FlowLayout(this, 4);
        controls.addView(button("⌒ Meend", () -> insertCarnaticNote(notes, "( ")));
        controls.addView(button("− Extend note", () -> insertCarnaticNote(notes, ", ")));
        controls.addView(button("New row", () -> insertCarnaticNote(notes, "\n")));
        sheet.addView(controls);
    }

    private void insertCarnaticNote(EditText notes, String token) {
        // The selection is -1 when the field has no cursor. A reversed selection makes end equal
        // start, so nothing is replaced.
        int start = Math.max(0, notes.getSelectionStart());
        int end = Math.max(start, notes.getSelectionEnd());
        String before = notes.getText().toString().substring(0, start);
        // A space is added only after non-whitespace text, and never before a newline. For
        // example, "S R" plus "G " becomes "S R G ".
        String prefix = before.isEmpty() || Character.isWhitespace(before.charAt(before.length() - 1))
                || token.equals("\n") ? "" : " ";
        notes.getText().replace(start, end, prefix + token);
        notes.setSelection(start + prefix.length() + token.length());
    }

    private void editCarnatic(NativeLibrary.Exercise existing) {
        stop();
        LinearLayout sheet = column(); sheet.setPadding(dp(16), 0, dp(16), 0);
        EditText title = new EditText(this), notes = new EditText(this);
        title.setHint("Varisai title");
        notes.setHint("S R G M | P D | N S'\nS' N D P | M G | R S");
        notes.setMinLines(5);
        notes.setGravity(Gravity.TOP);
        sheet.addView(title);
        sheet.addView(notes);
        addCarnaticEntry(sheet, notes);
        // A one-element array lets the spinner callback change the chosen tala. An unknown tala
        // name falls back to the first entry.
        String[] chosen = { existing == null ? "Adi" : existing.tala };
        String[] labels = new String[Tala.ALL.length];
        int selected = 0;
        for (int index = 0; index < labels.length; index++) {
            labels[index] = Tala.ALL[index].name + " · " + Tala.ALL[index].grouping();
            if (Tala.ALL[index].name.equals(chosen[0])) selected = index;
        }
        sheet.addView(select("Taalam", labels, selected,
                picked -> chosen[0] = Tala.ALL[picked].name));
        sheet.addView(text("One complete tala cycle per line. Separate swaras with spaces; | separates angas. In Adi, enter 8 units as 4 + 2 + 2. A standalone comma holds the previous swara for one count; - is a rest. Upper: S'. Lower: 'N. Select the Melakarta for R, G, M, D and N. Example: S R G M | P , | N S'. Personal varisai stay on this device; export JSON for backup.", 12));
        if (existing != null) {
            title.setText(existing.title);
            notes.setText(CarnaticMusic.text(effectiveCarnatic(existing)));
        }
        ScrollView scroll = new ScrollView(this); scroll.addView(sheet);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(existing == null ? "Add varisai" : "Edit varisai").setView(scroll)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null)
                .setNeutralButton(existing == null ? null : "Restore original for me", (d, id) -> {
                    if (existing != null) {
                        prefs.edit().remove(carnaticCorrectionKey(existing.id)).apply();
                        practiceSource = null; open(existing);
                    }
                }).create();
        // The Save click is replaced after show for the same reason: invalid notes keep the editor
        // open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(clicked -> {
                    try {
                        NativeLibrary.Exercise item = CarnaticMusic.custom(existing != null
                                && "On this device".equals(existing.source) ? existing.id : null,
                                title.getText().toString(), notes.getText().toString(), chosen[0]);
                        item.owner = accountIdentity();
                        item.practiceScope = "melakarta:" + melakarta;
                        // Editing an existing varisai stores a per-device override under
                        // carnaticCorrectionKey and reopens the original. Clearing practiceSource
                        // makes the override visible.
                        if (existing != null) {
                            prefs.edit().putString(carnaticCorrectionKey(existing.id),
                                    NativeLibrary.encode(item).toString()).apply();
                            practiceSource = null; dialog.dismiss(); open(existing); return;
                        }
                        library.save(item); dialog.dismiss(); open(item);
                    } catch (Exception error) { toast(error.getMessage()); }
                }));
        dialog.show();
    }

    private void loadAssignedCache() {
        if (prefs == null || account == null) return;
        String identity = accountIdentity();
        // The cache reloads only when the account identity changes. Bumping assignmentRun
        // invalidates any request in flight, and zeroing assignmentChecked lets the next sync
        // fetch at once.
        if (assignmentIdentity.equals(identity)) return;
        assignmentIdentity = identity; assignmentChecked = 0; assignmentRun++;
        assignedExercises.clear(); assignedHidden.clear(); assignedRagas.clear();
        // An assigned raga belongs to the previous account, so it is deselected along with its
        // exercise.
        if (customRaga != null && customRaga.id.startsWith("assigned-raga:")) {
            customRaga = null; selected = null;
        }
        if (account.signedIn()) {
            // Assignments are cached per identity. A parse failure leaves the assigned lists
            // empty.
            try { readAssignments(new JSONObject(prefs.getString("teacher-assignments:" + identity, "{}"))); }
            catch (Exception ignored) { }
        }
        // An assigned exercise missing from the new account's cache stops playback and is
        // deselected.
        if (selected != null && selected.id.startsWith("assigned:")
                && !assignedExercises.containsKey(selected.id)) { stop(); selected = null; }
    }

    private void readAssignments(JSONObject data) throws Exception {
        List<CustomRaga> ragas = new ArrayList<>();
        JSONArray ragaItems = data.optJSONArray("ragas");
        if (ragaItems != null) for (int index = 0; index < ragaItems.length(); index++) {
            CustomRaga raga = CustomRaga.read(ragaItems.getJSONObject(index));
            raga.predefined = true; ragas.add(raga);
        }
        assignedRagas.clear(); assignedRagas.addAll(ragas);
        // The saved raga choice is restored from assignments only when no raga is already
        // selected.
        if (customRaga == null) {
            String savedId = prefs.getString("custom-raga-id", "");
            for (CustomRaga raga : assignedRagas) if (raga.id.equals(savedId)) customRaga = raga;
        }
        Map<String, NativeLibrary.Exercise> exercises = new LinkedHashMap<>();
        Set<String> hidden = new HashSet<>();
        JSONArray items = data.optJSONArray("items");
        JSONArray hiddenItems = data.optJSONArray("hidden");
        // A duplicate id keeps its first position but takes the later exercise.
        if (items != null) for (int index = 0; index < items.length(); index++) {
            NativeLibrary.Exercise exercise = NativeLibrary.decode(items.getJSONObject(index));
            exercises.put(exercise.id, exercise);
        }
        if (hiddenItems != null) for (int index = 0; index < hiddenItems.length(); index++)
            hidden.add(hiddenItems.getString(index));
        assignedExercises.clear(); assignedExercises.putAll(exercises);
        assignedHidden.clear(); assignedHidden.addAll(hidden);
        // Cached practice sources are cleared so they are rebuilt from the new assignments.
        correctionSource = null; practiceSource = null;
    }

    private void syncAssignments(boolean startup) {
        if (isCarnatic() || account == null || prefs == null) return;
        loadAssignedCache();
        // Outside startup, the server is polled at most once per 60 seconds. Carnatic mode and
        // signed-out users never poll.
        if (!account.signedIn() || (!startup
                && System.currentTimeMillis() - assignmentChecked < 60_000)) return;
        assignmentChecked = System.currentTimeMillis();
        // Each request captures the account and a run number. A later sync or an account change
        // bumps assignmentRun, so this response is discarded.
        final String identity = assignmentIdentity; final int run = ++assignmentRun;
        new Thread(() -> {
            try {
                JSONObject data = account.assignments();
                runOnUiThread(() -> {
                    // Drop responses from an older request or for a different account.
                    if (isDestroyed() || run != assignmentRun || !identity.equals(accountIdentity())
                            || !data.optString("email").equalsIgnoreCase(account.email())) return;
                    try {
                        String encoded = data.toString();
                        // An identical response returns before anything else, so an unchanged poll
                        // neither stops playback nor redraws the screen.
                        if (encoded.equals(prefs.getString("teacher-assignments:" + identity, ""))) return;
                        readAssignments(data);
                        // The cache is written only after readAssignments succeeds, so a response
                        // that fails to parse is never stored for the next start.
                        prefs.edit().putString("teacher-assignments:" + identity, encoded).apply();
                        // Playback stops before the practice or catalog view is rebuilt.
                        stop();
                        // Since && binds tighter than ||, the selection is dropped if it is
                        // hidden, or if it is an assigned item no longer in the list.
                        if (selected != null && (assignedHidden.contains(selected.id)
                                || selected.id.startsWith("assigned:")
                                        && !assignedExercises.containsKey(selected.id)))
                            selected = null;
                        if (selected != null) showPractice();
                        else if (body != null && !homeVisible) showCatalog("");
                    } catch (Exception ignored) { }
                });
            } catch (Exception ignored) { }
        }, "Teacher assignments").start();
    }

    private void syncLibrary() { syncCatalog(true); }

}
