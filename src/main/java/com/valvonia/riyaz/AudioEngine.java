package com.valvonia.riyaz;

/** Synthesises harmonium, violin and sitar notes, clicks and the tanpura on AudioTrack. */
final class AudioEngine {
    void hear(Swara swara, int tonic, int thaat, int fineTune, String sound, float volume, Runnable done) { }
    void hold(Swara swara, int tonic, int thaat, int fineTune, String sound, float volume) { }
    void glideHeld(Swara swara, int tonic, int fineTune) { }
    void releaseHeld() { }
    boolean holding() { return false; }
    void setVolume(float volume) { }
    void stop() { }
}
