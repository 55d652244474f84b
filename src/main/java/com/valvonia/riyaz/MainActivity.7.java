package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final Handler handler;

    // State
    private int language;
    private int tonic;
    private int instrumentChoice;
    private int bpm;
    private int notesPerBeat;
    private int rounds;
    private int fineTune;
    private int index;
    private long totalBase;
    private long sessionMs;
    private boolean metro;
    private boolean sound;
    private boolean countin;
    private boolean playing;
    private boolean loading;
    private boolean tanpuraOnly;
    private long started;
    private long runId;
    private boolean scroll;
    private SharedPreferences prefs;
    private NativeLibrary library;
    private AudioEngine audio;
    private PracticePlayback playback;
    private SessionMembership membershipSession;
    private MembershipAccess access;
    private AccountClient account;
    private NativeLibrary.Exercise selected;

    private TextView time, roundText, position;
    private Button play;
    private ScrollView scoreScroll;
    private HorizontalScrollView carnaticViewport;
    private LinearLayout settingsPanel;
    private final List<TextView> tiles;
    private int[] selectedLessonLines;
    private int lessonPractice;
    private NativeLibrary.Exercise droneExercise;
    private Button droneButton;

    private void renderScore() {
        if (selected == null || scoreScroll == null) return;
        if (!practiceExercise().lessonType.isEmpty()) { renderTeachingScore(); return; }
        // Cleared first so highlight() does not scroll a viewport left over from a previous
        // render; Carnatic sections set it again below.
        carnaticViewport = null;
        if (play != null) play.setEnabled(!practiceExercise().notes.isEmpty());
        LinearLayout panel = column();
        tiles.clear();
        if (!isCarnatic() && UserCorrections.corrected(practiceExercise())) {
            TextView applied = text("Your personal correction \u00b7 "
                    + scaleLabel() + " \u00b7 played as written", 12);
            panel.addView(applied);
        }
        if (isCarnatic()) {
            TextView current = text("Ragam: " + scaleLabel() + "\nTaalam: "
                    + currentTala().name + " \u00b7 " + currentTala().grouping(), 12);
            current.setTextColor(0xffa3b0c7);
            panel.addView(current);
        }
        int position = 0;
        for (NativeLibrary.Section source : practiceExercise().sections) {
            TextView heading = text(source.name.toUpperCase(Locale.ROOT),
                    Math.round(16 * notationScale()));
            heading.setTypeface(null, Typeface.BOLD);
            heading.setPadding(dp(4), dp(14), 0, dp(4));
            panel.addView(heading);
            if (isCarnatic()) {
                LinearLayout cycles = column();
                for (List<Swara> phrase : source.phrases) {
                    LinearLayout row = row();
                    int[] counts = CarnaticMusic.writtenGroups(practiceExercise());
                    int count = 0, step = 0;
                    for (int note = 0; note < phrase.size(); note++) {
                        Swara swara = phrase.get(note);
                        // position runs on across all sections and phrases, so a tile's number
                        // matches its note's place in the whole exercise, which is what index
                        // refers to.
                        row.addView(tile(swara, position++, false),
                                new LinearLayout.LayoutParams(dp(32 * notationScale()), dp(72 * notationScale())));
                        count++;
                        // A bar follows each completed group and the phrase's last note; the
                        // phrase end gets a double bar. step cycles through counts, so counts
                        // {4,2,2} puts bars after notes 4, 6 and 8, then repeats. counts must not
                        // be empty.
                        if (count == counts[step] || note == phrase.size() - 1) {
                            TextView bar = text(note == phrase.size() - 1 ? "\u2016" : "|", 19);
                            bar.setGravity(Gravity.CENTER);
                            row.addView(bar, new LinearLayout.LayoutParams(
                                    dp(12 * notationScale()), dp(72 * notationScale())));
                            step = (step + 1) % counts.length;
                            count = 0;
                        }
                    }
                    cycles.addView(row);
                }
                HorizontalScrollView scroller = new HorizontalScrollView(this);
                scroller.setFillViewport(true);
                scroller.addView(cycles);
                carnaticViewport = scroller;
                panel.addView(scroller, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                continue;
            }
            boolean pyramid = "pyramid".equals(practiceExercise().layout);
            ViewGroup phrases;
            if (pyramid) phrases = new TriangleLayout(this, notationScale());
            else phrases = new FlowLayout(this, 4);
            for (int p = 0; p < source.phrases.size(); p++) {
                ViewGroup row;
                if (pyramid) row = new LinearLayout(this);
                else row = new FlowLayout(this, 1);
                for (Swara swara : source.phrases.get(p)) {
                    NotationView tile = tile(swara, position++, pyramid);
                    if (pyramid) row.addView(tile, new LinearLayout.LayoutParams(
                            0, dp(72 * notationScale()), 1));
                    else row.addView(tile);
                }
                // Commas separate phrases, so none follows the last one.
                if (!pyramid && p < source.phrases.size() - 1) {
                    TextView comma = text(",", 23);
                    comma.setGravity(Gravity.CENTER);
                    comma.setHeight(dp(72 * notationScale()));
                    row.addView(comma);
                }
                phrases.addView(row);
            }
            panel.addView(phrases, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        panel.setPadding(0, 0, 0, dp(10));
        scoreScroll.removeAllViews();
        scoreScroll.addView(panel);
        highlight();
    }

    private String noteText(Swara swara) {
        // A rest keeps the three-line shape so it lines up with the other tiles.
        if (swara.rest) return "\n—\n";
        String upper = "", lower = "";
        // |octave| dots go above for higher octaves and below for lower ones: octave -2 gives two
        // dots under the label.
        for (int i = 0; i < Math.abs(swara.octave); i++)
            if (swara.octave > 0) upper += "•";
            else lower += "•";
        // A short line above the degree marks a variant swara.
        if (swara.variant(practiceThaat()) > 0) upper += "│";
        return upper + "\n" + Swara.label(swara.degree, language, isCarnatic()) + "\n" + lower;
    }

    private void highlight() {
        for (int i = 0; i < tiles.size(); i++) {
            TextView tile = tiles.get(i);
            // Nothing is marked as current unless playback is running.
            boolean current = playing && i == index;
            tile.setTextColor(current ? 0xff0c1425 : 0xffe5c485);
            tile.setBackground(current ? background(0xffe5c485) : null);
            tile.setSelected(current);
        }
        if (position != null && selected != null)
            position.setText((isCarnatic() ? "Unit " : "Note ") + (index + 1) + " / "
                    + practiceExercise().notes.size() + " \u00b7 " + scaleLabel()
                    + (isCarnatic() ? " \u00b7 " + currentTala().name
                    + (playing ? " \u00b7 Beat " + playback.beat + " / "
                    + currentTala().beats : "") : ""));
        if (playing && scroll && index < tiles.size()) {
            View tile = tiles.get(index);
            // Posted so the positions are read after layout has placed the tile.
            scoreScroll.post(() -> {
                int[] swaraLocation = new int[2], viewportLocation = new int[2];
                tile.getLocationInWindow(swaraLocation);
                scoreScroll.getLocationInWindow(viewportLocation);
                // Keep the active swara at the viewport's midpoint.
                int target = scoreScroll.getScrollY() + swaraLocation[1] - viewportLocation[1]
                        - scoreScroll.getHeight() / 2;
                scoreScroll.smoothScrollTo(0, Math.max(0, target));
                if (carnaticViewport != null) {
                    int[] horizontalViewport = new int[2];
                    carnaticViewport.getLocationInWindow(horizontalViewport);
                    carnaticViewport.smoothScrollTo(Math.max(0,
                            carnaticViewport.getScrollX() + swaraLocation[0]
                                    - horizontalViewport[0] - carnaticViewport.getWidth() / 2), 0);
                }
            });
        }
    }

    private void removePractice() {
        NativeLibrary.Exercise exercise = selected;
        if (exercise == null) return;
        String owner = accountIdentity();
        // Only a practice created on this device by the current account is actually deleted;
        // anything else is just hidden from this account's list.
        boolean mine = "On this device".equals(exercise.source) && owner.equals(exercise.owner);
        new AlertDialog.Builder(this)
                .setTitle(mine ? "Delete my practice?" : "Remove from my list?")
                .setMessage("Only your account is affected. Undo last removal restores it.")
                .setNegativeButton("Keep", null)
                .setPositiveButton("Remove", (dialog, choice) -> {
                    try {
                        // The dialog can stay open while the account changes, so the identity is
                        // compared again when Remove is confirmed.
                        if (!owner.equals(accountIdentity()))
                            throw new IllegalArgumentException("Account changed. Reopen practice.");
                        stop();
                        JSONObject saved = new JSONObject().put("id", exercise.id);
                        if (mine) {
                            // The full encoded item is kept only for deleted practices, so undo
                            // can save it back; hidden ones only need their id.
                            saved.put("item", NativeLibrary.encode(exercise));
                            library.removeOwned(exercise.id, owner);
                        }
                        // The list is pipe-delimited and starts as "|", so every id has a pipe on
                        // both sides: "|" becomes "|a|", then "|a|b|". Matching "|id|" avoids
                        // false hits on ids that share a prefix and keeps an id from being listed
                        // twice.
                        String removed = prefs.getString("removed-practice:" + owner, "|");
                        if (!removed.contains("|" + exercise.id + "|"))
                            removed += exercise.id + "|";
                        prefs.edit()
                                .putString("removed-practice:" + owner, removed)
                                .putString("last-removed:" + owner, saved.toString()).apply();
                        selected = null;
                        showCatalog("");
                    } catch (Exception error) {
                        toast(error.getMessage());
                    }
                }).show();
    }

    private void restoreRemovedPractice() {
        try {
            String owner = accountIdentity();
            String value = prefs.getString("last-removed:" + owner, "");
            if (value.isEmpty()) {
                toast("Nothing to restore." );
                return;
            }
            JSONObject saved = new JSONObject(value);
            if (saved.has("item")) library.save(NativeLibrary.decode(saved.getJSONObject("item")));
            // Replacing "|id|" with "|" keeps the delimiters intact: removing a from "|a|b|" gives
            // "|b|".
            String removed = prefs.getString("removed-practice:" + owner, "|")
                    .replace("|" + saved.getString("id") + "|", "|");
            prefs.edit().putString("removed-practice:" + owner, removed)
                    .remove("last-removed:" + owner).apply();
            showCatalog("");
            toast("Practice restored.");
        } catch (Exception error) {
            toast("Could not restore practice.");
        }
    }

    private void openControls() {
        // settingsPanel is reused each time the dialog opens and must leave its old parent before
        // it is added again; Android rejects a child that already has a parent.
        if (settingsPanel.getParent() != null)
            ((ViewGroup) settingsPanel.getParent()).removeView(settingsPanel);
        LinearLayout content = column();
        content.addView(settingsPanel);
        // An array lets the button lambdas reach the dialog created further down; they only run
        // after show(), by which time it is set.
        final AlertDialog[] popup = {null};
        FlowLayout actions = new FlowLayout(this, 5);
        CheckBox taanpuraPlayback = new CheckBox(this);
        taanpuraPlayback.setText("Tanpura with playback");
        taanpuraPlayback.setChecked(prefs.getBoolean("tanpura", true));
        taanpuraPlayback.setOnCheckedChangeListener((view, enabled) -> {
            prefs.edit().putBoolean("tanpura", enabled).apply(); applyLiveSettings();
        });
        content.addView(taanpuraPlayback);
        final String[] tuningStrings = {"Sa", "Komal Re", "Re", "Komal Ga", "Ga",
                "Ma", "Teevra Ma", "Pa", "Komal Dha", "Dha", "Komal Ni", "Ni"};
        content.addView(select("Tanpura first string", tuningStrings,
                Math.max(0, Arrays.asList(tuningStrings).indexOf(
                        prefs.getString("tanpura-first", "Pa"))), index -> {
            prefs.edit().putString("tanpura-first", tuningStrings[index]).apply();
            applyLiveSettings();
        }));
        SeekBar tuningVolume = new SeekBar(this);
        tuningVolume.setMax(100);
        tuningVolume.setProgress(prefs.getInt("tanpura-volume", 35));
        tuningVolume.setContentDescription("Tanpura volume");
        tuningVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // Only user moves are saved, not programmatic changes to the progress.
                if (user) { prefs.edit().putInt("tanpura-volume", progress).apply(); applyLiveSettings(); }
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        content.addView(tuningVolume);
        actions.addView(button("Delete / remove this practice", () -> {
            popup[0].dismiss(); removePractice();
        }));
        actions.addView(button("Undo last removal", () -> {
            popup[0].dismiss(); restoreRemovedPractice();
        }));
        actions.addView(button(favourites().contains(selected.id) ? "\u2605 Remove favourite" : "\u2606 Favourite", () -> {
            popup[0].dismiss(); toggleFavourite(selected.id); showPractice();
        }));
        actions.addView(button("Edit / copy exercise", () -> { popup[0].dismiss(); edit(selected); }));
        actions.addView(button("Export JSON", () -> { popup[0].dismiss(); export(); }));
        if (!isCarnatic()) {
            actions.addView(button("Correct for me", () -> {
                popup[0].dismiss(); correctForMe();
            }));
            actions.addView(button("Custom ragas", () -> {
                popup[0].dismiss(); showCustomRagas();
            }));
        }
        actions.addView(button("Account", () -> { popup[0].dismiss(); showAccount(); }));
        actions.addView(button("Reset timer", () -> {
            // Reloads the stored total for this practice and clears only the current session time;
            // the dialog stays open.
            stop(); totalBase = prefs.getLong("total-" + selected.id, 0); sessionMs = 0; updateTime();
        }));
        content.addView(actions);
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        popup[0] = new AlertDialog.Builder(this).setTitle("More options").setView(scroll)
                .setPositiveButton("Done", null).create();
        popup[0].show();
    }

    private void seek(int direction) {
        if (selected == null) return;
        // Playback is stopped and restarted at the new index; start(false) skips the count-in.
        boolean resume = playing; stop();
        // Keeps index within the notes: with 10 notes it stays in 0..9, and with none it stays at
        // 0.
        index = Math.max(0, Math.min(practiceExercise().notes.size() - 1, index + direction));
        highlight();
        if (resume) start(false);
    }

    // ---------- Playback ----------

    private String accountIdentity() {
        // Any failure reading the account is treated as signed out, giving the empty identity.
        try { return account.signedIn() ? account.binding() : ""; }
        catch (Exception ignored) { return ""; }
    }
    /**
     * instrumentChoice must be 0, 1 or 2.
     */
    private String soundChoice() { return new String[]{"harmonium", "violin", "sitar"}[instrumentChoice]; }

    private DailyAllowance allowance() {
        return ((RiyazApplication) getApplication()).allowance();
    }

    private boolean paid() { return allowance().paid(accountIdentity()); }

    private long dailyRemaining() { return allowance().remaining(accountIdentity()); }

    private boolean entitled() { return allowance().allowed(accountIdentity()); }

    private void authorizePractice(Runnable approved, boolean countUsage) {
        if (entitled()) { approved.run(); return; }
        // Only one membership check runs at a time; taps while it is pending are ignored.
        if (loading) return;
        if (!account.signedIn()) {
            showAccount();
            toast("Your two free minutes are complete. Sign in to subscribe, or return tomorrow.");
            return;
        }
        // A cached membership means this account was already checked, so no network request is
        // made and the user is sent to the account screen.
        if (membershipSession.cached(accountIdentity()) != null) {
            showAccount();
            toast("Today’s free practice is complete. Subscribe for unlimited practice or return tomorrow.");
            return;
        }

        loading = true;
        // Bumping runId also ends any running tick loop and marks this check, so a later stop() or
        // check makes its callback stale.
        long token = ++runId;
        String owner = accountIdentity();
        if (play != null && selected != null) play.setText("■ Checking membership…");
        // The check is asynchronous; its callback is moved to the UI thread before it touches
        // views or state.
        membershipSession.check(owner, account::access, (ignored, error) -> runOnUiThread(() -> {
            // Drop the result if the activity is gone, if stop() or a newer check has bumped runId
            // since this request, or if the account changed while it ran.
            if (isDestroyed() || token != runId || !owner.equals(accountIdentity())) return;
            loading = false;
            allowance().verify(owner);
            if (play != null) play.setText("▶  Play from start");
            updateSessionStatus();
            // A failed check stops playback instead of granting access.
            if (error != null) { stop(); toast("Connect once when opening the app, then practise offline."); }
            else if (entitled()) approved.run();
            else {
                showAccount();
                toast("Your free practice is complete. Verify your account for premium access, subscribe, or return tomorrow.");
            }
        }));
    }

    private void start(boolean fromBeginning) {
        if (playing || loading) return;
        authorizePractice(() -> beginPractice(fromBeginning), true);
    }

    private PlaybackPlan currentPlan() {
        NativeLibrary.Exercise exercise = practiceExercise();
        // Teaching lessons advance in their authored subdivision.
        int units = exercise.lessonType.isEmpty() ? notesPerBeat : exercise.subdivision;
        // Ordinary exercises have no lesson order; for lessons, explicitly chosen lines take
        // precedence over lessonPractice.
        int[] lessonOrder = exercise.lessonType.isEmpty()
                ? null : (selectedLessonLines == null
                ? NativeCompositionPattern.order(exercise, lessonPractice)
                : NativeCompositionPattern.order(exercise, selectedLessonLines));
        // startBeat is 1-based and defaults to 1, so the count position defaults to 0.
        int countPosition = exercise.teachingData == null ? 0
                : exercise.teachingData.optInt("startBeat", 1) - 1;
        return new PlaybackPlan(exercise.notes, bpm, units, tonic, practiceThaat(), soundChoice(), sound,
                metro, true, currentTala(), fineTune, lessonOrder, countPosition).withTanpura(
                        prefs.getBoolean("tanpura", true), prefs.getString("tanpura-first", "Pa"),
                        prefs.getInt("tanpura-volume", 35));
    }

    private void beginPractice(boolean fromBeginning) {
        if (selected == null || practiceExercise().notes.isEmpty() || playing || loading) return;
        index = 0; rounds = 0; scoreScroll.scrollTo(0, 0);
        // Checked again here because approval may arrive after an asynchronous membership check.
        if (!entitled()) { showMembership(); return; }
        playback.start(selected, practiceExercise(), currentPlan(), accountIdentity(),
                totalBase, sessionMs, fromBeginning && countin,
                prefs.getInt("volume", 85) / 100F);
        syncPlayback();
    }

    private void readPlaybackState() {
        if (playback == null || playback.source == null) return;
        // Limits index to the last note; an empty exercise gives 0.
        index = Math.min(playback.index, Math.max(0, practiceExercise().notes.size() - 1));
        rounds = playback.rounds;
        playing = playback.playing;
        loading = playback.loading;
        sessionMs = playback.elapsed;
        started = playback.started;
        totalBase = playback.base;
    }

    private void syncPlayback() {
        // In tanpura-only mode only the drone button reflects playback state.
        if (tanpuraOnly) {
            if (droneButton != null) droneButton.setText(playback.active() ? "■ Stop tanpura" : "▶ Tanpura only");
            return;
        }
        if (isDestroyed() || selected == null || playback == null || playback.source == null)
            return;
        readPlaybackState();
        if (play != null) play.setText(loading ? "■ Loading…" : playing ? "Ⅱ Pause" : "▶  Play from start");
        if (playing || loading) {
            // The screen stays on only while playing or loading and only if keepAwake is on.
            if (prefs.getBoolean("keepAwake", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateTime(); updateSessionStatus(); highlight();
        if (playback.count > 0 && position != null)
            position.setText("Count in · " + (currentTala().beats + 1 - playback.count)
                    + " / " + currentTala().beats);
        if (roundText != null) roundText.setText(rounds + " rounds");
        // Each playback message is shown once and then cleared.
        if (!playback.message.isEmpty()) { toast(playback.message); playback.message = ""; }
    }

    private void applyLiveSettings() {
        // In drone mode settings are applied to the drone exercise and its plan, not to the
        // selected practice.
        if (tanpuraOnly && playback.active()) {
            playback.update(droneExercise, droneExercise, dronePlan());
            return;
        }
        if (playback == null || !playback.active() || selected == null
                || practiceExercise().notes.isEmpty()) return;
        playback.update(selected, practiceExercise(), currentPlan());
        audio.setVolume(prefs.getInt("volume", 85) / 100F);
        syncPlayback();
    }

    private void tick(long run) {
        // The loop ends as soon as runId changes or playback stops, and otherwise reschedules
        // itself every 200 ms.
        if (run != runId || !playing) return;
        // Entitlement is checked on every tick, so playback stops once the allowance runs out.
        if (!entitled()) {
            stop(); toast("Your verified access has expired. Connect to refresh your membership.");
            return;
        }
        updateTime(); handler.postDelayed(() -> tick(run), 200);
    }

    private void stop() {
        tanpuraOnly = false;
        if (droneButton != null) droneButton.setText("▶ Tanpura only");
        // Invalidates pending ticks and membership callbacks that hold the old runId.
        runId++;
        if (playback != null) {
            // Without active practice playback, the audio engine is stopped directly, which ends a
            // single-swara preview.
            if (playback.active()) playback.stop();
            else if (audio != null) audio.stop();
        }
        playing = loading = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (play != null) play.setText("▶  Play from start");
        if (time != null) updateTime();
        if (selected != null) highlight();
    }

    private void hear(Swara swara) {
        if (playback.active()) {
            toast("Pause practice to preview a single swara."); return;
        }
        // Previewing a swara passes countUsage as false.
        stop(); authorizePractice(() -> hearAllowed(swara), false);
    }

    private void hearAllowed(Swara swara) {
        // Stops again and rechecks entitlement because the approval may arrive after an
        // asynchronous check.
        stop(); if (!entitled()) { showMembership(); return; } if (swara.rest) return;
        audio.hear(swara, tonic, practiceThaat(), fineTune, soundChoice(),
                prefs.getInt("volume", 85) / 100F, () -> { });
    }

}
