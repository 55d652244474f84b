package com.valvonia.riyaz;

import android.content.Context;

/** The one running practice: schedules the steps, sounds them and keeps PlaybackService going. */
final class PracticePlayback {
    final AudioEngine audio;
    final Context context;
    NativeLibrary.Exercise source;
    int index, rounds, beat, count;
    boolean playing, loading;
    long elapsed, started, base;
    String message = "";

    PracticePlayback(Context context, AudioEngine audio) { this.context = context; this.audio = audio; }
    boolean active() { return playing || loading; }
    void start(NativeLibrary.Exercise source, NativeLibrary.Exercise practice, PlaybackPlan plan, String identity,
               long base, long session, boolean countIn, float volume) { }
    void update(NativeLibrary.Exercise source, NativeLibrary.Exercise practice, PlaybackPlan plan) { }
    void stop() { }
    void begin() { }
    void observe(Runnable observer) { }
}
