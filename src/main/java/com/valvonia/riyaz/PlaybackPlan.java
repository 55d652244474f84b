/*
 * Bundles the settings one practice playback reads. All fields except the tanpura ones are fixed
 * at construction; the tanpura ones are set afterwards through withTanpura, which returns the same
 * plan for chaining.
 */
package com.valvonia.riyaz;

import java.util.List;

/** What a practice playback plays: the notes, tempo, pitch, sound, metronome, tala and tanpura. */
final class PlaybackPlan {
    final List<Swara> notes;
    final int bpm, units, tonic, thaat, fineTune, countPosition;
    final String sound;
    final boolean noteSound, metronome, loop;
    final Tala tala;
    /**
     * When non-null, playback walks these note indices instead of the notes in order, and its
     * length sets the step count.
     */
    final int[] order;
    boolean tanpura;
    String tanpuraFirst = "Pa";
    int tanpuraVolume = 35;

    PlaybackPlan(List<Swara> notes, int bpm, int units, int tonic, int thaat, String sound, boolean noteSound,
                 boolean metronome, boolean loop, Tala tala, int fineTune) {
        // The short form plays the notes in order and starts counting at position 0.
        this(notes, bpm, units, tonic, thaat, sound, noteSound, metronome, loop, tala, fineTune, null, 0);
    }

    PlaybackPlan(List<Swara> notes, int bpm, int units, int tonic, int thaat, String sound, boolean noteSound,
                 boolean metronome, boolean loop, Tala tala, int fineTune, int[] order, int countPosition) {
        this.notes = notes; this.bpm = bpm; this.units = units; this.tonic = tonic; this.thaat = thaat; this.sound = sound;
        this.noteSound = noteSound; this.metronome = metronome; this.loop = loop; this.tala = tala; this.fineTune = fineTune;
        this.order = order; this.countPosition = countPosition;
    }

    PlaybackPlan withTanpura(boolean on, String firstString, int volume) { tanpura = on; tanpuraFirst = firstString; tanpuraVolume = volume; return this; }
}
