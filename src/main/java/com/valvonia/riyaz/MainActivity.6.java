package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private AccountClient account;
    private LinearLayout body;
    private HorizontalScrollView carnaticViewport;
    private NativeLibrary.Exercise correctionCopy;
    private NativeLibrary.Exercise correctionSource;
    private CustomRaga customRaga;
    private boolean homeVisible;
    private NativeLibrary library;
    private NativeLibrary.Exercise practiceCopy;
    private NativeLibrary.Exercise practiceSource;
    private SharedPreferences prefs;
    private ScrollView scoreScroll;
    private NativeLibrary.Exercise selected;
    private StudentPracticeSync studentPracticeSync;
    private UserCorrections userCorrections;
    private final Map<String, NativeLibrary.Exercise> assignedExercises;
    private boolean ragaAll;
    private String correctionState;
    private String correctionIdentity;
    private int melakarta;
    private int practiceRaga;
    private final List<TextView> tiles;
    private int thaat;
    private int language;
    private int index;

    /**
     * Without a signed-in email, practice corrections fall under the shared "guest" identity.
     */
    private String practiceIdentity() {
        String email = accountIdentity();
        return email.isEmpty() ? "guest" : email;
    }
    /**
     * With a raga selected, the scale key holds the raga id, aroha and avaroha as a JSON array.
     * Changing either path therefore gives corrections a separate key.
     */
    private String correctionScale() {
        return !ragaSelected() ? additionScope() : "raga:" + new JSONArray(Arrays.asList(
            customRaga.id, customRaga.aroha, customRaga.avaroha)).toString();
    }
    // Rewrites each note's variant from the custom thaat's ascending scale.
    private NativeLibrary.Exercise customThaatNotes(NativeLibrary.Exercise source) {
        // Personal corrections are left as the user wrote them, so the thaat never rewrites them.
        if (customRaga == null || !customRaga.thaatMode
            || "Personal correction".equals(source.source)) return source;
        try {
            JSONObject json = NativeLibrary.encode(source); JSONArray sections = json.getJSONArray("sections");
            List<Swara> cycle = customRaga.up();
            for (int s = 0; s < sections.length(); s++) {
                JSONArray phrases = sections.getJSONObject(s).getJSONArray("phrases");
                for (int p = 0; p < phrases.length(); p++) {
                    JSONArray notes = phrases.getJSONArray(p);
                    for (int n = 0; n < notes.length(); n++) {
                        JSONObject note = notes.getJSONObject(n);
                        if (note.has("degree")) {
                            // The degree letter's position in "SRGMPDN" picks the matching step of
                            // the custom thaat's ascending cycle. The sign of that step's variant
                            // decides the result: below zero is komal, above zero is teevra, zero
                            // is shuddha. An unknown degree makes indexOf return -1, get then
                            // throws, and the whole exercise comes back unchanged.
                            int offset = cycle.get("SRGMPDN".indexOf(note.getString("degree"))).variant;
                            note.put("variant", offset < 0 ? "komal" : offset > 0 ? "teevra" : "shuddha");
                        }
                    }
                }
            }
            return NativeLibrary.decode(json);
        } catch (Exception ignored) { return source; }
    }

    private NativeLibrary.Exercise effectiveHindustani(NativeLibrary.Exercise source) {
        loadAssignedCache();
        NativeLibrary.Exercise assigned = assignedExercises.getOrDefault(source.id, source);
        // Lessons with a lessonType skip raga generation, user corrections and thaat rewriting. A
        // stored personal lesson replaces the lesson entirely. If it fails to decode, the assigned
        // version is used.
        if (!assigned.lessonType.isEmpty()) {
            try {
                String json = prefs.getString(personalLessonKey(assigned), null);
                if (json != null) assigned = NativeLibrary.decode(new JSONObject(json));
            } catch (Exception ignored) {}
            return assigned;
        }
        // Only exercises not tied to a raga are regenerated from the custom raga.
        if (customRaga != null && assigned.ragaId.isEmpty())
            assigned = customRaga.generated(assigned);
        return customThaatNotes(userCorrections.get(practiceIdentity(),
            correctionScale(), assigned));
    }

    private void correctionAccountChanged() {
        if (studentPracticeSync != null) studentPracticeSync.schedule();
        loadAssignedCache(); syncAssignments(false);
        String identity = accountIdentity();
        // Sync scheduling and assignment reload run on every call. Cached copies and the selection
        // are reset only when the identity actually changes.
        if (correctionIdentity.equals(identity)) return;
        correctionIdentity = identity; correctionSource = null; practiceSource = null;
        // A device-local exercise owned by a different identity is dropped instead of being shown
        // to the new account.
        if (selected != null && "On this device".equals(selected.source)
            && !selected.owner.equals(identity)) { stop(); selected = null; }
        if (selected != null) { stop(); showPractice(); }
        else if (body != null && !homeVisible) showCatalog("");
    }

    private void addRagaControls(LinearLayout root) {
        if (!isCarnatic() && ragaSelected())
            root.addView(text("Aroha & Avaroha · add your own alankars for this raga.", 14));
    }

    private void correctForMe() {
        if (selected != null && selected.ragaId.equals("__phrase__")) { editPhrase(selected); return; }
        if (selected == null || isCarnatic()) return;
        if (!practiceExercise().lessonType.isEmpty()) { editPersonalLesson(practiceExercise()); return; }
        stop();
        String identity = practiceIdentity(), scale = correctionScale(), id = selected.id;
        NativeLibrary.Exercise original = selected, current = practiceExercise();
        LinearLayout content = column();
        Spinner scope = addScopeChoice(content);
        content.addView(text((account.signedIn() ? "Only for " + account.email() : "Saved on this phone without login")
            + " · " + scaleLabel()
            + ". Saved on this phone; other users, other scales and the shared library are unchanged. Signed-in practice syncs online for your teacher to review and copy.", 13));
        EditText aroha = new EditText(this), avaroha = new EditText(this);
        aroha.setContentDescription("Corrected Aroha"); avaroha.setContentDescription("Corrected Avaroha");
        aroha.setText(UserCorrections.sectionText(current.sections.get(0), practiceThaat()));
        // The avaroha comes from the current copy's second section. If the current copy has only
        // one section, the original's second section is used.
        avaroha.setText(UserCorrections.sectionText((current.sections.size() > 1 ? current.sections
            : original.sections).get(1), practiceThaat()));
        aroha.setMinLines(3); avaroha.setMinLines(3);
        content.addView(new NativeSwaraEntry(this, aroha, avaroha));
        content.addView(text("AROHA", 14)); content.addView(aroha);
        content.addView(text("AVAROHA", 14)); content.addView(avaroha);
        content.addView(text("Separate swaras with spaces; use new lines for phrases. Komal: r g d n; teevra: M^. Lower: 'S; higher: S'. Your notes play as written.", 12));
        TextView status = text("", 13); content.addView(status);
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Correct this valvonia for me").setView(scroll)
            .setPositiveButton("Save my correction", null).setNegativeButton("Cancel", null).create();
        if (UserCorrections.corrected(current))
            content.addView(button("Restore original for me", () -> new AlertDialog.Builder(this)
                .setTitle("Remove only your correction?").setNegativeButton("Keep", null)
                .setPositiveButton("Restore", (d, which) -> {
                    try {
                        // The editor is bound to the account, scale and exercise it was opened for.
                        if (!identity.equals(practiceIdentity()) || !scale.equals(correctionScale())
                            || selected == null || !id.equals(selected.id))
                            throw new IllegalArgumentException("Account or scale changed. Reopen this editor.");
                        // Scope choice 1 without a selected raga stores the correction under
                        // "thaats", a key shared by every thaat. Otherwise it is stored for the
                        // current scale only.
                        userCorrections.remove(identity,
                            !ragaSelected() && scope.getSelectedItemPosition() == 1 ? "thaats" : scale, id);
                        correctionSource = null; saveSettings(); dialog.dismiss(); showPractice();
                    } catch (Exception ex) { status.setText(ex.getMessage()); }
                }).show()));
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                if (!identity.equals(practiceIdentity()) || !scale.equals(correctionScale())
                    || selected == null || !id.equals(selected.id))
                    throw new IllegalArgumentException("Account or scale changed. Reopen this editor.");
                userCorrections.put(identity,
                    !ragaSelected() && scope.getSelectedItemPosition() == 1 ? "thaats" : scale,
                    original, aroha.getText().toString(), avaroha.getText().toString());
                // A device-local exercise saved with the all-thaat scope is itself marked with
                // that scope and saved to the library.
                if (!ragaSelected() && scope.getSelectedItemPosition() == 1
                    && "On this device".equals(selected.source)) {
                    selected.practiceScope = "thaats"; library.save(selected);
                }
                // Clearing correctionSource forces practiceExercise to rebuild with the new
                // correction.
                correctionSource = null; saveSettings(); dialog.dismiss(); showPractice();
            } catch (Exception ex) { status.setText(ex.getMessage()); }
        }));
        dialog.show();
    }

    private int practiceThaat() {
        if (selected != null && selected.ragaId.equals("__phrase__")) return 0;
        // The selected thaat is passed to rendering only for Hindustani practice without a custom
        // raga. The exercise must also be uncorrected or an all-thaat correction. Phrases and
        // other corrected notes get 0, since they play as written.
        return !isCarnatic() && customRaga == null && (!UserCorrections.corrected(practiceExercise())
            || "All thaat correction".equals(practiceExercise().source)) ? thaat : 0;
    }

    private String carnaticCorrectionKey(String id) {
        String scale = "melakarta:" + melakarta;
        // Carnatic edits are keyed by account, melakarta and exercise id, so each melakarta keeps
        // its own edit.
        return "carnatic-edit:" + UserCorrections.key(accountIdentity(), scale, id);
    }
    private NativeLibrary.Exercise effectiveCarnatic(NativeLibrary.Exercise source) {
        if (source.ragaId.equals("__phrase__")) return source;
        try {
            String json = prefs.getString(carnaticCorrectionKey(source.id), null);
            if (json != null) {
                NativeLibrary.Exercise corrected = NativeLibrary.decode(new JSONObject(json));
                // The stored edit keeps the library's id, title and category, then is adapted to
                // the current melakarta like the unedited source.
                corrected.id = source.id; corrected.title = source.title;
                corrected.category = source.category;
                return CarnaticMusic.adapt(corrected, melakarta);
            }
        } catch (Exception ignored) {}
        return CarnaticMusic.adapt(source, melakarta);
    }

    private NativeLibrary.Exercise practiceExercise() {
        if (selected == null) return null;
        if (!isCarnatic()) {
            String state = accountIdentity() + "|" + correctionScale() + "|"
                + userCorrections.revision() + "|" + ragaAll;
            // The cached copy is rebuilt when the selection object changes, or when the account,
            // correction scale, correction revision or ragaAll flag changes. Any of these can
            // change which correction applies.
            if (correctionSource != selected || !correctionState.equals(state)) {
                correctionSource = selected; correctionState = state;
                correctionCopy = effectiveHindustani(selected);
            }
            return correctionCopy;
        }
        // Carnatic copies are cached per selected object and melakarta only. Corrections saved
        // later are picked up because the editors clear practiceSource.
        if (practiceSource != selected || practiceRaga != melakarta) {
            practiceSource = selected; practiceRaga = melakarta;
            practiceCopy = effectiveCarnatic(selected);
        }
        return practiceCopy;
    }

    private void showNotationGuide() {
        new AlertDialog.Builder(this).setTitle("Notation & practice guide").setMessage(
            "Hindustani: a line below marks komal; a vertical line above Ma marks teevra. Dots above/below show octave.\n\n" +
            "Carnatic: select one of the 72 numbered Melakarta ragas. The scale information gives R/G/M/D/N variant numbers. A standalone comma holds the preceding swara for one unit; - is a rest. Vertical bars separate tala angas, and the metronome accents their starts. Sarali rows match the supplied 4 + 2 + 2 Adi notation. Carnatic speeds: 1st = 1 note per beat, 2nd = 2, and 3rd = 4. Written bars keep the lesson layout while the live beat counter follows actual tempo.\n\n" +
            "Sarali 1–14: your supplied images. Jantai 1–14: your supplied images, with four written groups of four units per line. The metronome follows the selected speed across these groups. Upper/Lower exercises: progressive practice patterns. " +
            "Tala Alankara: traditional scalar patterns. Scale reference: karnatik.com/melakarta.pdf. " +
            "Tala reference: tala-notes.example/notations/alankarams.html.").setPositiveButton("Close", null).show();
    }

    private void showScaleInfo() {
        String body;
        if (customRaga != null && !isCarnatic()) body = customRaga.name + "\nAroha: "
            + customRaga.aroha + "\nAvaroha: " + customRaga.avaroha + "\n"
            + (customRaga.straight ? "Valvonia patterns follow raga steps." : "Different or vakra paths: Aroha / Avaroha only.");
        else if (isCarnatic()) body = CarnaticMusic.summary(melakarta);
        else {
            StringBuilder b = new StringBuilder(scaleLabel() + "\n");
            // For each of the seven degrees, the shuddha swara's variant under the thaat is
            // computed. The swara is then rebuilt with that variant in octave 0.
            for (int i = 0; i < 7; i++) b.append(new Swara(i, new Swara(i, 0, 0).variant(thaat), 0).encode()).append(' ');
            body = b.toString();
        }
        new AlertDialog.Builder(this).setTitle(isCarnatic() ? "Melakarta ragam" : "Thaat")
            .setMessage(body).setPositiveButton("Close", null).show();
    }

    private NotationView tile(Swara s, final int i, boolean chart) {
        String sargam = Swara.label(s.degree, language, isCarnatic());
        NotationView tile = new NotationView(this, s, isCarnatic(), practiceThaat(), sargam);
        tile.setTextSize(Math.round(19f * notationScale())); tile.setTextColor(0xffe5c485);
        tile.setMinWidth(chart ? 0 : dp(32 * notationScale())); tile.setHeight(dp(72 * notationScale()));
        tile.setPadding(chart ? 0 : dp(3), 0, chart ? 0 : dp(3), 0);
        tile.setContentDescription((s.hold ? "Hold previous swara, one count"
            : s.rest ? "Rest" : sargam + ", " + (isCarnatic() ? "variant " + s.carnaticNumber
                : s.variant(practiceThaat()) < 0 ? "komal, underline below" : s.variant(practiceThaat()) > 0
                    ? "teevra, vertical line above" : "shuddha") + ", octave " + s.octave) + ", note " + (i + 1));
        tile.setOnClickListener(v -> {
            if (s.hold) { toast("The comma holds the previous swara for one count."); return; }
            stop(); index = i; highlight(); hear(s);
        });
        tiles.add(tile); return tile;
    }

    private void renderTeachingScore() {
        // Tiles are cleared so each tile's index matches its position in tiles, which highlight
        // and tap-to-play rely on.
        NativeLibrary.Exercise e = practiceExercise(); carnaticViewport = null; tiles.clear();
        LinearLayout content = column();
        TextView heading = text(e.ragaId.equals("__phrase__") ? "Phrase practice" : e.title + " · "
            + e.category + "\n" + e.taalName + " · " + e.beatsPerCycle + " beats · "
            + (e.teachingData.has("beatCounts") ? "per-beat swara counts" : e.subdivision + " swara(s) per beat"), 15);
        heading.setTypeface(null, Typeface.BOLD); content.addView(heading);
        if (e.lessonType.equals("composition")) content.addView(text(e.teachingData.has("playbackSequence")
            ? "Custom playback order: " + LessonSequence.text(e.teachingData.opt("playbackSequence"))
            : "Always repeats. Whole: Sthayi lines twice each, first Sthayi line twice again, then Antara lines twice each.", 13));
        int tile = 0;
        for (NativeLibrary.Section section : e.sections) {
            content.addView(text(section.name, 16));
            for (List<Swara> phrase : section.phrases) {
                FlowLayout row = new FlowLayout(this, 4); int cursor = 0;
                for (int beat = 0; beat < e.beatsPerCycle; beat++) {
                    int n = e.subdivision;
                    // A beatCounts entry for this section and beat overrides the uniform
                    // subdivision. If it is missing or malformed, the subdivision is kept.
                    try { if (e.teachingData.has("beatCounts")) n = e.teachingData.getJSONArray("beatCounts").getJSONArray(e.sections.indexOf(section)).getInt(beat); }
                    catch (Exception ignored) {}
                    LinearLayout cell = column(); cell.setBackground(background(0xff17243b));
                    // startBeat is 1-based. For example, with 16 beats and startBeat 9, beat 0 is
                    // counted as 9 and beat 8 as (8 + 8) % 16 + 1 = 1, which is labelled sam.
                    int first = e.teachingData == null ? 0 : e.teachingData.optInt("startBeat", 1) - 1;
                    int counted = (first + beat) % e.beatsPerCycle + 1;
                    cell.addView(text(counted + (counted == 1 ? " · sam" : ""), 12));
                    LinearLayout tones = new LinearLayout(this);
                    // The tile counter runs across all sections and phrases, so each note gets a
                    // global index. The cursor must not pass the phrase length, or get throws.
                    for (int position = 0; position < n; position++, tile++)
                        tones.addView(tile(phrase.get(cursor + position), tile, false),
                            new LinearLayout.LayoutParams(dp(32 * notationScale()), dp(72 * notationScale())));
                    cursor += n; cell.addView(tones);
                    JSONArray lyrics = e.teachingData.optJSONArray("beatLyrics");
                    JSONArray sectionLyrics = lyrics == null ? null : lyrics.optJSONArray(e.sections.indexOf(section));
                    if (sectionLyrics != null && !sectionLyrics.optString(beat).isEmpty())
                        cell.addView(text(sectionLyrics.optString(beat), 15));
                    row.addView(cell);
                }
                content.addView(row);
            }
            if (!section.lyrics.isEmpty())
                content.addView(text(section.lyrics, 15));
        }
        // Highlighting runs after the new tiles exist so the current index is marked on the
        // rebuilt score.
        scoreScroll.removeAllViews(); scoreScroll.addView(content); highlight();
    }

}
