package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity {
    private AudioEngine audio;
    private LinearLayout header, body;
    private EditText bpmField;
    private boolean homeVisible;
    private int instrumentChoice;
    private Spinner mainPitchSpinner;
    private int[] mainPitchValues;
    private Button play, settingsSummary;
    private PracticePlayback playback;
    private TextView time, position, roundText, status;
    private SharedPreferences prefs;
    private ScrollView scoreScroll;
    private NativeLibrary.Exercise selected;
    private long sessionMs, totalBase;
    private LinearLayout settingsPanel;
    private SeekBar tempo;
    private String catalogQuery;
    private int melakarta, notesPerBeat, notationSize, bpm, tonic, language, rounds;
    private int[] selectedLessonLines;
    private int lessonPractice;
    private boolean harmonium, metro, sound, countin, scroll, playing, loading;

    private void showPractice() {
        // Lesson pieces fix notes per beat from their own subdivision, overriding the saved
        // setting. The speed picker is disabled further down for the same reason.
        if (!practiceExercise().lessonType.isEmpty()) notesPerBeat = practiceExercise().subdivision;
        homeVisible = false;
        shell(true);
        header.setVisibility(View.GONE);
        LinearLayout practiceNav = row();
        practiceNav.addView(practiceIcon("▦", "All alankars", () -> showCatalog("")),
                new LinearLayout.LayoutParams((int)dp(38), (int)dp(44)));
        List<NativeLibrary.Exercise> choices = catalogExercises(catalogQuery);
        int selectedIndex = -1;
        for (int index = 0; index < choices.size(); index++) {
            if (choices.get(index).id.equals(selected.id)) selectedIndex = index;
        }
        // This is an effectively final copy for the lambdas below. It is -1 when the selected
        // exercise is not in the filtered list: both arrows are then disabled and the index label
        // is empty.
        int currentIndex = selectedIndex;
        Button previous = practiceIcon("‹", "Previous valvonia", () -> {
            if (currentIndex > 0) open(choices.get(currentIndex - 1));
        });
        previous.setEnabled(selectedIndex > 0);
        practiceNav.addView(previous, new LinearLayout.LayoutParams((int)dp(38), (int)dp(44)));
        // The label is 1-based, so the third of ten reads "3/10".
        TextView indexLabel = text(selectedIndex < 0 ? "" : (selectedIndex + 1) + "/" + choices.size(), 12);
        indexLabel.setPadding(0, 0, 0, 0); indexLabel.setGravity(Gravity.CENTER);
        practiceNav.addView(indexLabel, new LinearLayout.LayoutParams(0, (int)dp(44), 1));
        Button next = practiceIcon("›", "Next valvonia", () -> {
            if (currentIndex >= 0 && currentIndex + 1 < choices.size()) open(choices.get(currentIndex + 1));
        });
        next.setEnabled(selectedIndex >= 0 && selectedIndex + 1 < choices.size());
        practiceNav.addView(next, new LinearLayout.LayoutParams((int)dp(38), (int)dp(44)));
        practiceNav.addView(practiceIcon("✎", "Edit valvonia for me", () -> {
            if (isCarnatic()) edit(selected);
            else correctForMe();
        }), new LinearLayout.LayoutParams((int)dp(38), (int)dp(44)));
        practiceNav.addView(practiceIcon("+", "Add valvonia in this thaat or raga", () -> edit(null)),
                new LinearLayout.LayoutParams((int)dp(38), (int)dp(44)));
        Button delete = practiceIcon("⌫", "Delete or remove this practice", this::removePractice);
        practiceNav.addView(delete, new LinearLayout.LayoutParams((int)dp(38), (int)dp(44)));
        practiceNav.addView(practiceIcon("♫", "Swara blocks and tuner", this::showPracticeTools),
                new LinearLayout.LayoutParams((int)dp(38), (int)dp(44)));
        practiceNav.addView(practiceIcon("⋯", "More options", this::openControls),
                new LinearLayout.LayoutParams((int)dp(38), (int)dp(44)));
        body.addView(practiceNav);

        LinearLayout settingsContent = column();
        LinearLayout pinnedSettings = column();
        pinnedSettings.setContentDescription("Pinned practice settings");
        pinnedSettings.setBackground(background(0xff17243b));
        pinnedSettings.setPadding((int)dp(10), (int)dp(4), (int)dp(10), (int)dp(2));
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(-1, -2);
        chartParams.setMargins(0, (int)dp(2), 0, (int)dp(4));
        body.addView(pinnedSettings, chartParams);
        LinearLayout speedControls = row();
        LinearLayout speedColumn = column();
        TextView speedLabel = text("SPEED · BPM", 10);
        speedLabel.setTypeface(null, Typeface.BOLD);
        speedLabel.setPadding((int)dp(4), 0, (int)dp(4), 0);
        speedColumn.addView(speedLabel);
        LinearLayout bpmControls = row();
        Button down5 = button("−5", () -> setBpm(bpm - 5));
        down5.setContentDescription("Decrease speed by 5 BPM");
        bpmControls.addView(down5, new LinearLayout.LayoutParams((int)dp(44), (int)dp(48)));
        bpmField = new EditText(this);
        bpmField.setSingleLine();
        bpmField.setInputType(InputType.TYPE_CLASS_NUMBER);
        bpmField.setText("" + bpm);
        bpmField.setTextSize(20);
        bpmField.setTypeface(null, Typeface.BOLD);
        bpmField.setGravity(Gravity.CENTER);
        bpmField.setContentDescription("Tempo BPM");
        Button down1 = button("−1", () -> setBpm(bpm - 1));
        down1.setContentDescription("Decrease speed by 1 BPM");
        bpmControls.addView(down1, new LinearLayout.LayoutParams((int)dp(44), (int)dp(48)));
        bpmControls.addView(bpmField, new LinearLayout.LayoutParams((int)dp(56), (int)dp(40)));
        Button up1 = button("+1", () -> setBpm(bpm + 1));
        up1.setContentDescription("Increase speed by 1 BPM");
        bpmControls.addView(up1, new LinearLayout.LayoutParams((int)dp(44), (int)dp(48)));
        Button up5 = button("+5", () -> setBpm(bpm + 5));
        up5.setContentDescription("Increase speed by 5 BPM");
        bpmControls.addView(up5, new LinearLayout.LayoutParams((int)dp(44), (int)dp(48)));
        speedColumn.addView(bpmControls);
        speedControls.addView(speedColumn, new LinearLayout.LayoutParams(-1, -2));
        String speedTitle = isCarnatic() ? "Carnatic speed" : "Notes per beat";
        // With beatCounts in the teaching data, every entry reads "As written", but a choice still
        // changes notesPerBeat.
        String[] speedChoices = isCarnatic() ? new String[] {"1st speed", "2nd speed", "3rd speed"} :
                practiceExercise().teachingData != null && practiceExercise().teachingData.has("beatCounts") ?
                new String[] {"As written", "As written", "As written", "As written"} :
                new String[] {"1 / beat", "2 / beat", "3 / beat", "4 / beat"};
        // Carnatic speeds 1, 2 and 4 notes per beat map to picker indices 0, 1 and 2, and any
        // other value shows as 1st speed. Otherwise the index is notesPerBeat - 1, so 3 per beat
        // selects index 2.
        int speedSelection = isCarnatic() ? (notesPerBeat == 4 ? 2 : notesPerBeat == 2 ? 1 : 0) : notesPerBeat - 1;
        LinearLayout speed = quickSelect(speedTitle, speedChoices, speedSelection,
                choice -> {
                    // This is the inverse of the mapping above: 3rd speed (index 2) gives 4 notes
                    // per beat, not 3.
                    notesPerBeat = isCarnatic() ? new int[]{1, 2, 4}[choice] : choice + 1;
                    saveSettings();
                });
        pinnedSettings.addView(speedControls);
        // Typed text is applied only when the field loses focus. Unparsable or empty text falls
        // back to setBpm(bpm) with the current value.
        bpmField.setOnFocusChangeListener((field, focused) -> {
            if (!focused) {
                try { setBpm(Integer.parseInt(bpmField.getText().toString())); }
                catch (Exception e) { setBpm(bpm); }
            }
        });
        // Unparsable text is ignored here. Returning false leaves the editor action's default
        // handling in place.
        bpmField.setOnEditorActionListener((field, action, event) -> {
            try { setBpm(Integer.parseInt(bpmField.getText().toString())); } catch (Exception ignored) {}
            bpmField.clearFocus();
            return false;
        });

        tempo = new SeekBar(this);
        tempo.setContentDescription("Speed slider, 30 to 300 BPM");
        // The slider is offset by 30, so progress 0..270 covers 30..300 BPM; for example, 120 BPM
        // sits at progress 90.
        tempo.setMax(270); tempo.setProgress(bpm - 30);
        tempo.setProgressTintList(ColorStateList.valueOf(0xffe5c485));
        tempo.setThumbTintList(ColorStateList.valueOf(0xffe5c485));
        speedColumn.addView(tempo, new LinearLayout.LayoutParams(-1, (int)dp(32)));
        tempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // setBpm is called only when the slider value differs from the current bpm, so
                // matching values do not re-apply the same tempo.
                int selectedBpm = value + 30; if (selectedBpm != bpm) setBpm(selectedBpm);
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        // This maps each pitch picker index to its tonic value. The initial index wraps with
        // floorMod, so a tonic of -3 selects index 9.
        mainPitchValues = PitchChoices.values(tonic);
        String[] pitchNames = PitchChoices.NAMES;
        LinearLayout pitchButtons = row();
        pitchButtons.addView(speed);
        LinearLayout pitch = quickSelect("Pitch", pitchNames, Math.floorMod(tonic, 12), choice -> {
            int selectedTonic = mainPitchValues[choice];
            // Saving and re-rendering happen only on a real change, not when the same pitch is
            // picked again.
            if (selectedTonic != tonic) {
                tonic = selectedTonic; saveSettings(); renderScore();
            }
        });
        mainPitchSpinner = (Spinner) pitch.getChildAt(1);
        pitchButtons.addView(pitch);

        if (isCarnatic()) {
            String[] ragas = CarnaticMusic.choices();
            // Melakarta numbers are 1-based while picker indices are 0-based.
            pitchButtons.addView(quickSelect("Melakarta ragam", ragas, melakarta - 1, choice -> {
                melakarta = choice + 1; saveSettings(); renderScore();
            }));
        } else {
            LinearLayout scaleSelection = column();
            LinearLayout mainRaga = row();
            mainRaga.addView(button("Thaat / raga\n" + scaleLabel(), this::showScales),
                    new LinearLayout.LayoutParams(0, -2, 1));
            Button addScale = practiceIcon("+", "Add thaat or raga", this::addScale);
            mainRaga.addView(addScale, new LinearLayout.LayoutParams((int)dp(36), (int)dp(44)));
            Button editScale = practiceIcon("✎", "Edit selected thaat or raga", this::editScale);
            mainRaga.addView(editScale, new LinearLayout.LayoutParams((int)dp(36), (int)dp(44)));
            scaleSelection.addView(mainRaga);
            pitchButtons.addView(scaleSelection, new LinearLayout.LayoutParams(0, -2, 2));
        }

        // Move Pitch and the speed picker after the scale picker.
        pitchButtons.removeView(pitch);
        pitchButtons.removeView(speed);
        pitchButtons.addView(pitch);
        pitchButtons.addView(speed);
        pinnedSettings.addView(pitchButtons);

        if (!practiceExercise().lessonType.isEmpty()) {
            speed.getChildAt(1).setEnabled(false);
        }

        LinearLayout volumeLine = row();
        volumeLine.addView(text("VOLUME", 10));
        SeekBar volume = new SeekBar(this);
        volume.setContentDescription("Volume");
        // Volume defaults to 85%. It is persisted and sent to the audio engine only for user
        // drags.
        volume.setMax(100); volume.setProgress(prefs.getInt("volume", 85));
        volumeLine.addView(volume, new LinearLayout.LayoutParams(0, (int)dp(28), 1));
        TextView volumeLabel = text(volume.getProgress() + "%", 11);
        volumeLine.addView(volumeLabel, new LinearLayout.LayoutParams((int)dp(40), -2));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                if (user) { prefs.edit().putInt("volume", value).apply(); audio.setVolume(value/100f); volumeLabel.setText(value + "%"); }
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        }); settingsContent.addView(volumeLine);
        settingsContent.addView(fineTuningControl());
        settingsPanel = column();
        settingsPanel.setPadding((int)dp(12), 0, (int)dp(12), 0);
        settingsPanel.addView(settingsContent);
        FlowLayout display = new FlowLayout(this, 8);
        display.addView(select("Sound", new String[]{"Harmonium", "Violin", "Sitar · sampled"},
                instrumentChoice, choice -> { instrumentChoice = choice; harmonium = choice == 0; saveSettings(); }));
        display.addView(select("Language", Swara.LANGUAGE_NAMES, language, choice -> {
            language = choice; saveSettings(); renderScore();
        }));
        display.addView(select("Notation size", new String[] {"Normal", "Large", "Extra large"},
                notationSize, choice -> { notationSize = choice; saveSettings(); renderScore(); }));
        display.addView(button("Sound credits", () -> {
            // The credits text is read up to 16000. Any failure to open or read it is swallowed,
            // and no dialog appears.
            try (InputStream stream = getAssets().open("sitar/LICENSE.txt")) {
                TextView credits = text(NativeLibrary.read(stream, 16000), 12);
                ScrollView scroller = new ScrollView(this); scroller.addView(credits);
                new AlertDialog.Builder(this).setTitle("Sitar sample credits")
                        .setView(scroller).setPositiveButton("Close", null).show();
            } catch (Exception ignored) { }
        }));
        display.addView(button("Scale info", this::showScaleInfo));
        display.addView(button("Notation guide", this::showNotationGuide));
        display.addView(button("♪ Hear Sa", () -> hear(new Swara(0, 0, 0))));
        settingsPanel.addView(display);
        FlowLayout session = new FlowLayout(this, 4);
        // These toggles only set fields here. Unlike Keep screen awake, they are not written to
        // prefs in this method.
        session.addView(check("Metronome", metro, value -> metro = value));
        session.addView(check("Note sound", sound, value -> sound = value));
        session.addView(check("Count-in", countin, value -> countin = value));
        session.addView(check("Auto-scroll", scroll, value -> scroll = value));
        boolean awakeEnabled = prefs.getBoolean("keepAwake", true);
        session.addView(check("Keep screen awake", awakeEnabled, value -> {
            prefs.edit().putBoolean("keepAwake", value).apply(); syncPlayback();
        }));
        settingsPanel.addView(session);
        LinearLayout roundLine = row(); // temporary host; the timer is moved into the status line below.
        time = text("", 12); time.setTypeface(null, Typeface.BOLD);
        roundLine.addView(time, new LinearLayout.LayoutParams(0, -2, 1));
        settingsSummary = button("More options", this::openControls);
        settingsSummary.setTextSize(14);
        roundLine.addView(settingsSummary, new LinearLayout.LayoutParams((int)dp(125), (int)dp(48)));
        settingsPanel.addView(roundLine);
        // The More options button stays hidden. The ⋯ icon in the nav row opens the same controls.
        settingsSummary.setVisibility(View.GONE);
        position = text("Play starts at the first note", 10);
        position.setTextColor(0xffa3b0c7); position.setVisibility(View.GONE);
        // This stays hidden but is kept as the anchor that the transport, status line and repeat
        // controls are inserted before.
        body.addView(position);
        scoreScroll = new ScrollView(this);
        scoreScroll.setFillViewport(true);
        scoreScroll.setContentDescription("Practice score viewport");
        scoreScroll.setBackground(background(0xff17243b));
        scoreScroll.setPadding((int)dp(9), 0, (int)dp(9), 0);
        // Zero height with weight 1 lets the score take all remaining vertical space.
        body.addView(scoreScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        renderScore();

        LinearLayout transport = row();
        transport.setContentDescription("Pinned playback controls");
        play = button("▶  Play from start", () -> {
            // The same button starts playback, or stops it while playing or still loading.
            if (playing || loading) stop();
            else {
                // A typed BPM is committed here because the focus-loss listener may not have fired
                // yet.
                try { setBpm(Integer.parseInt(bpmField.getText().toString())); } catch (Exception ignored) {}
                bpmField.clearFocus(); // Hide the keyboard before playback starts.
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(bpmField.getWindowToken(), 0);
                start(true);
            }
        });
        // Exercises with no notes cannot be played.
        play.setEnabled(!practiceExercise().notes.isEmpty());
        play.setTextSize(17); play.setTypeface(null, Typeface.BOLD);
        play.setTextColor(0xff0c1425);
        play.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xffe5c485, 0xffbd9253}));
        ((GradientDrawable) play.getBackground()).setCornerRadius(dp(16));
        LinearLayout.LayoutParams primaryParams =
                new LinearLayout.LayoutParams(0, (int)dp(44), 1);
        primaryParams.setMargins(0, (int)dp(2), 0, 0);
        transport.addView(play, primaryParams);
        body.addView(transport);

        LinearLayout statusBar = row();
        roundText = text(rounds + " rounds", 12);
        // The timer moves into the status bar, leaving roundLine with only the hidden More options
        // button.
        roundLine.removeView(time);
        statusBar.addView(time, new LinearLayout.LayoutParams(0, -2, 3));
        statusBar.setContentDescription("Practice time and rounds");
        statusBar.setPadding((int)dp(6), (int)dp(2), (int)dp(6), (int)dp(4));
        statusBar.addView(roundText, new LinearLayout.LayoutParams(0, -2, 1));
        Button resetTimer = button("Reset timer", () -> {
            // Reset discards the current session and restores the stored total for this exercise.
            stop(); totalBase = prefs.getLong("total-" + selected.id, 0); sessionMs = 0; updateTime();
        });
        resetTimer.setVisibility(View.GONE);
        resetTimer.setTextSize(10);
        resetTimer.setMinHeight(0);
        resetTimer.setMinimumHeight(0);
        resetTimer.setPadding(0, 0, 0, 0);
        statusBar.addView(resetTimer, new LinearLayout.LayoutParams((int)dp(100), (int)dp(30)));
        body.addView(statusBar);
        // The resulting order is nav, pinned settings, transport, status, then the hidden position
        // line and the score.
        body.removeView(transport);
        body.removeView(statusBar);
        int scoreIndex = body.indexOfChild(position);
        body.addView(transport, scoreIndex);
        body.addView(statusBar, scoreIndex + 1);

        // Only lesson pieces other than vistar get line-repeat controls, placed between the status
        // line and the score.
        if (!practiceExercise().lessonType.isEmpty() && !practiceExercise().lessonType.equals("vistar")) {
            NativeLibrary.Exercise pieceForLoop = practiceExercise();
            LinearLayout compositionLoop = select("Repeat line", NativeCompositionPattern.labels(pieceForLoop),
                    lessonPractice + 1, choice -> {
                        int selectedLine = choice - 1;
                        // Picking the same line still re-applies it when a multi-line selection is
                        // active, which clears that selection.
                        if (selectedLine != lessonPractice || selectedLessonLines != null) {
                            // Playback is stopped before the line changes and restarted only if it
                            // was running.
                            boolean wasPlaying = playing; stop(); selectedLessonLines = null;
                            lessonPractice = selectedLine; renderScore(); if (wasPlaying) beginPractice(false);
                        }
                    });
            compositionLoop.setContentDescription("Pinned composition line repeat");
            compositionLoop.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(-1, (int)dp(44)));
            body.addView(compositionLoop, scoreIndex + 2);
            Button selectedRepeats = button(selectedLessonLines == null ? "Select lines to repeat"
                    : "Selected lines · " + Arrays.toString(Arrays.stream(selectedLessonLines).map(i -> i + 1).toArray()),
                    () -> {
                        String[] lines = NativeCompositionPattern.labels(pieceForLoop);
                        // The first label is dropped so that dialog index i matches line i.
                        lines = Arrays.copyOfRange(lines, 1, lines.length);
                        boolean[] chosen = new boolean[lines.length];
                        // With no saved selection, every line starts checked. Saved indices beyond
                        // the current line count are ignored.
                        if (selectedLessonLines == null) Arrays.fill(chosen, true);
                        else for (int line : selectedLessonLines) if (line < chosen.length) chosen[line] = true;
                        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                                .setTitle("Repeat selected lines").setMultiChoiceItems(lines, chosen, (d, i, valid) -> chosen[i] = valid)
                                .setNegativeButton("Cancel", null).setNeutralButton("Whole piece", (d, i) -> {
                                    // The screen is rebuilt with showPractice so that the button
                                    // label reflects the new choice.
                                    boolean wasPlaying = playing; stop(); selectedLessonLines = null; lessonPractice = -1; showPractice();
                                    if (wasPlaying) beginPractice(false);
                                }).setPositiveButton("Repeat", null).create();
                        // The Repeat listener is attached after show so that an empty choice can
                        // keep the dialog open instead of dismissing it.
                        dialog.setOnShowListener(d -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                            List<Integer> newLines = new ArrayList<>();
                            for (int i = 0; i < chosen.length; i++) if (chosen[i]) newLines.add(i);
                            if (newLines.isEmpty()) { toast("Choose at least one line"); return; }
                            boolean wasPlaying = playing; stop(); selectedLessonLines = newLines.stream().mapToInt(i -> i).toArray();
                            lessonPractice = -1; dialog.dismiss(); showPractice(); if (wasPlaying) beginPractice(false); }));
                        dialog.show();
                    });
            body.addView(selectedRepeats, scoreIndex + 3);
        }
        status.setVisibility(View.GONE);
        updateTime(); highlight(); updateSessionStatus();
        // Playback state is synced only when the running playback belongs to this exercise.
        if (playback.source != null && playback.source.id.equals(selected.id)) syncPlayback();
    }

}
