/*
 * Drives one practice run through a main-thread Handler. start records the plan and session times,
 * starts PlaybackService and calls begin, which sounds the first step. Each sound() posts advance
 * for an absolute time. advance charges the daily allowance, moves the count-in or step and sounds
 * again, so the chain runs until stop(). A separate drone runnable repeats while the plan asks for
 * tanpura. stop() cancels both, saves total practice time and notifies the observer.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** The one running practice: schedules the steps, sounds them and keeps PlaybackService going. */
final class PracticePlayback {
    final AudioEngine audio;
    final Context context;
    NativeLibrary.Exercise source;
    int index, rounds, beat, count;
    boolean playing, loading;
    long elapsed, started, base;
    String message = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advance = this::advance, drone = this::drone;
    private NativeLibrary.Exercise practice;
    private PlaybackPlan plan;
    private String identity = "";
    private Runnable observer;
    private int step;
    private long last, charged;
    private boolean running, droning;

    PracticePlayback(Context context, AudioEngine audio) { this.context = context; this.audio = audio; }
    boolean active() { return playing || loading; }

    void start(NativeLibrary.Exercise source, NativeLibrary.Exercise practice, PlaybackPlan plan, String identity,
               long base, long session, boolean countIn, float volume) {
        if (active()) stop();
        this.source = source; this.practice = practice; this.plan = plan; this.identity = identity; this.base = base;
        elapsed = session; started = charged = SystemClock.elapsedRealtime();
        playing = true; loading = false; message = ""; rounds = step = 0;
        // Count-in lasts one full cycle of the tala's beats before the first note.
        count = countIn ? plan.tala.beats : 0; index = note(0);
        audio.setVolume(volume);
        context.startForegroundService(new Intent(context, PlaybackService.class));
        begin();
    }

    void update(NativeLibrary.Exercise source, NativeLibrary.Exercise practice, PlaybackPlan plan) {
        if (!playing) return;
        this.source = source; this.practice = practice; this.plan = plan;
        // Wraps step into the new plan's length so a shorter plan cannot index past its end: step
        // 9 with 8 steps becomes 1.
        step %= length();
        index = note(step);
        // The next step follows the last one at the new tempo.
        handler.removeCallbacks(advance);
        // The step is rescheduled from the last sounded time at the new interval, but never for a
        // time already past.
        handler.postAtTime(advance, Math.max(SystemClock.uptimeMillis(), last + interval()));
        if (plan.tanpura && !droning) drone();
        else if (!plan.tanpura) { handler.removeCallbacks(drone); droning = false; }
    }

    void stop() {
        if (!active()) return;
        handler.removeCallbacks(advance); handler.removeCallbacks(drone);
        running = droning = false;
        long now = SystemClock.elapsedRealtime();
        // Charges only the time since the last charge, so time already charged in advance is not
        // counted twice.
        allowance().consume(identity, now - charged);
        elapsed += now - started; started = now;
        playing = loading = false; count = 0;
        // The stored total is base plus this session's elapsed time, keyed by the source exercise
        // id.
        context.getSharedPreferences("riyaz-native", Context.MODE_PRIVATE).edit().putLong("total-" + source.id, base + elapsed).apply();
        audio.stop();
        context.stopService(new Intent(context, PlaybackService.class));
        changed();
    }

    void begin() {
        // running stops a second advance chain from being started.
        if (!playing || running) return;
        running = true;
        last = SystemClock.uptimeMillis();
        if (plan.tanpura) drone();
        sound();
    }

    void observe(Runnable observer) { this.observer = observer; }

    private void advance() {
        long now = SystemClock.elapsedRealtime();
        allowance().consume(identity, now - charged); charged = now;
        if (!allowance().allowed(identity)) { message = "Today's free practice is complete."; stop(); return; }
        last += interval();
        // Count-in beats leave step at 0; rounds counts completed passes through the notes.
        if (count > 0) count--;
        else if (++step >= length()) {
            step = 0; rounds++;
            if (!plan.loop) { stop(); return; }
        }
        sound();
    }

    /** Sounds the current count-in beat or step, schedules the next and tells the observer. */
    private void sound() {
        int beats = plan.tala.beats, units = Math.max(1, plan.units);
        if (count > 0) {
            // Count-in beats number upward: with 8 beats, count 8 is beat 1 and count 1 is beat 8.
            beat = beats + 1 - count;
            if (plan.metronome) audio.click(accented(beat));
        } else {
            index = note(step);
            // countPosition shifts the start in beats. Example: units 2, countPosition 3, step 5
            // gives position 11, which is beat 11/2%8+1 = 6, and there is no click because 11 is
            // mid-beat.
            int position = plan.countPosition * units + step;
            beat = position / units % beats + 1;
            if (plan.metronome && position % units == 0) audio.click(accented(beat));
            Swara swara = practice.notes.get(index);
            if (plan.noteSound && !swara.hold && !swara.rest) {
                // Holds that follow lengthen this swara instead of sounding again.
                int steps = 1;
                while (step + steps < length() && practice.notes.get(note(step + steps)).hold) steps++;
                audio.note(AudioEngine.frequency(swara, plan.tonic, plan.thaat, plan.fineTune), plan.sound, (int) (steps * interval()));
            }
        }
        // Posting at an absolute time that grows from last keeps handler delays from adding up.
        handler.postAtTime(advance, last + interval());
        changed();
    }

    private void drone() {
        droning = true;
        audio.tanpura(plan.tonic, plan.fineTune, plan.tanpuraFirst, plan.tanpuraVolume);
        // Re-sounds the drone every 3250 ms until stop or update removes it.
        handler.postDelayed(drone, 3250);
    }

    private boolean accented(int beat) {
        // A beat is accented when it starts a group: groups {4,2,2} accent beats 1, 5 and 7.
        for (int start = 1, g = 0; g < plan.tala.groups.length; start += plan.tala.groups[g++]) if (start == beat) return true;
        return false;
    }

    /**
     * Count-in ticks once per beat, while notes take bpm×units steps a minute: 60 bpm with 4 units
     * gives 250 ms. The division truncates.
     */
    private long interval() { return count > 0 ? 60000 / plan.bpm : 60000 / (plan.bpm * Math.max(1, plan.units)); }
    private int length() { return plan.order != null ? plan.order.length : practice.notes.size(); }
    private int note(int position) { return plan.order != null ? plan.order[position] : position; }
    private DailyAllowance allowance() { return ((RiyazApplication) context.getApplicationContext()).allowance(); }
    private void changed() { if (observer != null) observer.run(); }
}
