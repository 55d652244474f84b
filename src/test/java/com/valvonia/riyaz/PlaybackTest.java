/*
 * Playback tests run on Robolectric's paused main looper, so idle advances time by exact amounts.
 * ShadowAudioTrack reports every write, which lets the tests count sounds and measure their
 * length. They check the count-in, stepping through a lesson order with accented clicks, holds and
 * rests, tempo changes without losing position, and the stop when the daily allowance runs out.
 * They also check the tanpura, single-tile sounds, and pausing from the notification. exercise and
 * plan build minimal inputs for PracticePlayback.start.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** Sizes of the sounds written to AudioTrack, in bytes. */
    final List<Integer> written = new ArrayList<>();
    { ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length)); }

    /**
     * Advances the main looper clock and runs the work it scheduled, with no real sleep.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static PracticePlayback playback() { return ((RiyazApplication) RuntimeEnvironment.getApplication()).playback(); }

    /** An exercise of letters S..N, "," for a hold and "-" for a rest. */
    static NativeLibrary.Exercise exercise(String notes) {
        NativeLibrary.Exercise e = new NativeLibrary.Exercise();
        e.id = "mine"; e.title = "Mine";
        for (char c : notes.toCharArray()) {
            // indexOf returns -1 for "," and "-", so Math.max makes them an S that is then marked
            // as a hold or a rest.
            Swara s = new Swara(Math.max(0, "SRGMPDN".indexOf(c)), 0, 0);
            s.hold = c == ','; s.rest = c == '-';
            e.notes.add(s);
        }
        return e;
    }

    static PlaybackPlan plan(NativeLibrary.Exercise e, int bpm, int units, boolean metronome, int[] order) {
        return new PlaybackPlan(e.notes, bpm, units, 48, 0, "harmonium", true, metronome, true, Tala.ALL[0], 0, order, 0);
    }

    /**
     * Depth-first search for the first selected view that has a content description; returns "" if
     * there is none.
     */
    static String selected(View v) {
        if (v.isSelected() && v.getContentDescription() != null) return v.getContentDescription().toString();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { String s = selected(((ViewGroup) v).getChildAt(i)); if (!s.isEmpty()) return s; }
        return "";
    }

    @Test public void playAdvancesCountsRoundsAndPausesFromTheNotification() {
        // A stored 240 BPM before launch makes the launched playback step quickly.
        RuntimeEnvironment.getApplication().getSharedPreferences("riyaz-native", 0).edit().putInt("bpm", 240).commit();
        Screen s = Screen.launch();
        s.tap(" practised");
        s.tap("Play from start");
        PracticePlayback p = playback();
        // Playback starts with a count of 8 before the first swara.
        assertTrue(p.playing && p.count == 8);
        // Waits at most 400 steps of 250 ms for the first completed round.
        for (int i = 0; i < 400 && p.rounds == 0; i++) { idle(250); s.settle(); }
        idle(250); s.settle();
        String shown = s.show();
        assertTrue(shown, shown.contains("1 rounds") && shown.contains("[Pause]") && p.index == 1 && p.beat == 2);
        assertTrue(selected(s.window()).startsWith("R, variant 1, octave 0, note 2"));
        s.rotate(); // a recreated activity shows the same position and rounds
        assertTrue(s.show().contains("1 rounds") && selected(s.window()).startsWith("R, variant 1, octave 0, note 2"));
        NotificationManager manager = s.activity.getSystemService(NotificationManager.class);
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        // The first notification action pauses playback.
        try { n.actions[0].actionIntent.send(); } catch (Exception e) { throw new AssertionError(e); }
        s.settle();
        shown = s.show();
        assertFalse(p.active());
        assertTrue(shown, shown.contains("Play from start") && !shown.contains("[Pause]") && !shown.contains("TOTAL 00:00"));
        // The stored total is at least the elapsed time of the session that was just stopped.
        assertTrue(s.activity.getSharedPreferences("riyaz-native", 0).getLong("total-" + p.source.id, 0) >= p.elapsed);
    }

    @Test public void hearATileSaAndTheTanpuraDrone() {
        Screen s = Screen.launch();
        s.tap(" practised");
        s.tap("note 2");
        // Tapping a single note tile writes exactly one sound.
        assertEquals(1, written.size());
        s.tap("More options");
        s.tap("Hear Sa");
        assertEquals(2, written.size());
        s.back(); s.back();
        s.tap("Tanpura only");
        // After 3.3 s of drone, at least five more writes have been added to the two from the
        // tiles.
        s.waitMs(3300);
        assertTrue(playback().active() && s.show().contains("Stop tanpura") && written.size() >= 7);
        s.tap("Stop tanpura");
        assertFalse(playback().active());
        assertTrue(s.show().contains("Tanpura only"));
    }

    @Test public void countInThenStepsAtTheTempoWithAccentsInLessonOrder() {
        List<Boolean> accents = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Only writes of 882 16-bit samples are examined. A sample is rebuilt from two
            // little-endian bytes, and a peak above 17000 counts as an accent.
            if (data.length != 2 * 882) return;
            int peak = 0;
            for (int i = 0; i < data.length; i += 2) peak = Math.max(peak, Math.abs((short) ((data[i] & 255) | data[i + 1] << 8)));
            accents.add(peak > 17000);
        });
        NativeLibrary.Exercise e = exercise("SRGM");
        PracticePlayback p = playback();
        // At 120 BPM with 2 units per beat, each beat lasts 500 ms and each swara 250 ms, played
        // in the order 2,0,1,3.
        p.start(e, e, plan(e, 120, 2, true, new int[]{2, 0, 1, 3}), "", 0, 0, true, 1);
        assertEquals(8, p.count);
        idle(500);
        // One count-in step passes every 500 ms.
        assertEquals(7, p.count);
        idle(3500);
        assertEquals(List.of(true, false, false, false, true, false, true, false, true), accents);
        // After 4000 ms the count-in is done and the first swara in the order, index 2, is
        // sounding on beat 1.
        assertEquals(0, p.count); assertEquals(2, p.index); assertEquals(1, p.beat);
        idle(250);
        assertEquals(0, p.index); assertEquals(1, p.beat);
        idle(250);
        // Index 0 shares beat 1 with index 2, and index 1 starts beat 2.
        assertEquals(1, p.index); assertEquals(2, p.beat);
        p.stop();
    }

    @Test public void aHoldLengthensTheSwaraAndARestIsSilent() {
        NativeLibrary.Exercise e = exercise("S,-R");
        PracticePlayback p = playback();
        p.start(e, e, plan(e, 60, 1, false, null), "", 0, 0, false, 1);
        idle(2500);
        // At 60 BPM the S and its hold make a single write of two beats' samples, and the rest
        // writes nothing.
        assertEquals(List.of(2 * (2 * 22050 + 1764)), written);
        idle(1000);
        // R then writes one beat's worth of samples.
        assertEquals(List.of(2 * (2 * 22050 + 1764), 2 * (22050 + 1764)), written);
        p.stop();
    }

    @Test public void aLiveTempoChangeKeepsThePositionAndRoundsCount() {
        NativeLibrary.Exercise e = exercise("SRGMPDNS");
        PracticePlayback p = playback();
        p.start(e, e, plan(e, 60, 1, true, null), "", 0, 0, false, 1);
        idle(3000);
        // At 60 BPM one swara plays per second, so after 3 s the index is 3.
        assertEquals(3, p.index);
        p.update(e, e, plan(e, 120, 1, true, null));
        assertEquals(3, p.index);
        idle(500);
        // At 120 BPM a swara takes 500 ms, and the position continues from 3.
        assertEquals(4, p.index);
        idle(2000);
        // Four more steps take the index past 7, so it wraps to 0 and rounds reaches 1.
        assertEquals(0, p.index); assertEquals(1, p.rounds);
        p.stop();
    }

    @Test public void theDailyAllowanceStopsPlaybackAndTheTotalIsStored() {
        Application app = RuntimeEnvironment.getApplication();
        NativeLibrary.Exercise e = exercise("SRGM");
        PracticePlayback p = playback();
        // 5000 is passed in as the starting total, so the stored total below is measured from it.
        p.start(e, e, plan(e, 60, 1, true, null), "", 5000, 0, false, 1);
        assertEquals(PlaybackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // 121 s of looper time passes the 120 s allowance, and playback stops by itself.
        idle(121_000);
        assertFalse(p.playing);
        assertEquals("Today's free practice is complete.", p.message);
        long total = app.getSharedPreferences("riyaz-native", 0).getLong("total-mine", 0);
        // The stored total is the starting 5000 plus between 120,000 and 121,000 ms of practice.
        assertTrue(total + "", total >= 5000 + 120_000 && total <= 5000 + 121_000);
        assertEquals(PlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
