/*
 * Synthesises sound additively into 16-bit mono PCM at 22050 Hz and plays it through AudioTrack.
 * One-shot sounds (notes, clicks and tanpura strings) go through play, which caches the bytes by
 * key and releases each streaming track 400 ms after its sound ends. A held note instead uses one
 * static track that loops forever; glideHeld changes its pitch by stepping the playback rate
 * instead of synthesising it again. Delayed work is posted on the main-thread handler with this as
 * token, so stop cancels what is pending and releases the tracks.
 */
package com.valvonia.riyaz;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Synthesises harmonium, violin and sitar notes, clicks and the tanpura on AudioTrack. */
final class AudioEngine {
    /**
     * The tanpura's first-string choices, indexed by semitones above Sa; tanpura turns the index
     * into that string's pitch in the lower octave.
     */
    static final String[] STRINGS = {"Sa", "Komal Re", "Re", "Komal Ga", "Ga", "Ma", "Teevra Ma", "Pa", "Komal Dha", "Dha", "Komal Ni", "Ni"};
    /**
     * Sample rate in Hz for all synthesis and every track format; each frame is two bytes.
     */
    private static final int RATE = 22050;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AudioTrack> tracks = new ArrayList<>();
    // Recent sounds, so that the repeating tanpura cycle and clicks are synthesised once.
    private final Map<String, byte[]> cache = new LinkedHashMap<String, byte[]>(64, .75f, true) {
        // Access order plus this override drops the least recently used sound once more than 48
        // are held.
        @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) { return size() > 48; }
    };
    /**
     * State of the looping track: heldFrequency is the pitch synthesised into the loop, heldRate
     * the playback rate last requested, and heldThaat the thaat that glides reuse.
     */
    private AudioTrack held;
    private double heldFrequency, heldRate;
    private int heldThaat;
    private float volume = .85f;

    /**
     * cents shifts the pitch by 2^(cents/1200); +100 cents is one semitone, about ×1.0595.
     */
    static double frequency(Swara swara, int tonic, int thaat, int cents) { return swara.frequency(tonic, thaat) * Math.pow(2, cents / 1200.0); }

    void hear(Swara swara, int tonic, int thaat, int fineTune, String sound, float volume, Runnable done) {
        setVolume(volume);
        note(frequency(swara, tonic, thaat, fineTune), sound, 900);
        // done runs on the main thread 900 ms later, matching the note length; stop cancels it
        // along with the other callbacks tagged this.
        handler.postAtTime(done, this, SystemClock.uptimeMillis() + 900);
    }

    void hold(Swara swara, int tonic, int thaat, int fineTune, String sound, float volume) {
        releaseHeld(); setVolume(volume); heldThaat = thaat;
        double f = frequency(swara, tonic, thaat, fineTune);
        // The loop holds a whole number of periods, so it repeats without a seam.
        int frames = (int) Math.round(RATE * Math.max(1, Math.round(f)) / f);
        // The pitch actually looped is then 262 × 22050 / 22084 ≈ 261.6 Hz; glides divide by this
        // exact value, not by f.
        heldFrequency = Math.max(1, Math.round(f)) * (double) RATE / frames; heldRate = RATE;
        // unit = RATE / frames (about 1 Hz) makes the vibrato and the reed beating complete whole
        // cycles within the loop.
        byte[] pcm = pcm(sound, heldFrequency, frames, 1, (double) RATE / frames, true);
        held = new AudioTrack.Builder().setAudioAttributes(attributes()).setAudioFormat(format())
                .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.length).build();
        held.write(pcm, 0, pcm.length);
        // The loop is the second half, frames to 2 × frames, so the attack in the first half plays
        // once; -1 repeats without end.
        held.setLoopPoints(frames, 2 * frames, -1);
        held.setVolume(this.volume);
        held.play();
    }

    void glideHeld(Swara swara, int tonic, int fineTune) {
        if (held == null) return;
        AudioTrack track = held;
        // The new rate scales RATE by the target pitch over the looped pitch; a target twice the
        // looped pitch gives 44100.
        double from = heldRate, to = RATE * frequency(swara, tonic, heldThaat, fineTune) / heldFrequency;
        heldRate = to;
        // Eight geometric steps 15 ms apart make a 120 ms glide with an equal ratio per step; a
        // step whose track has since been released or replaced does nothing.
        for (int i = 1; i <= 8; i++) {
            int rate = (int) Math.round(from * Math.pow(to / from, i / 8.0));
            handler.postAtTime(() -> { if (held == track) track.setPlaybackRate(rate); }, this, SystemClock.uptimeMillis() + 15L * i);
        }
    }

    /**
     * Clearing the field makes holding report false and lets pending glide steps see the track is
     * gone.
     */
    void releaseHeld() { if (held != null) { held.release(); held = null; } }
    boolean holding() { return held != null; }

    void setVolume(float volume) {
        this.volume = volume;
        // Changes every one-shot track still alive, not only later ones.
        for (AudioTrack track : tracks) track.setVolume(volume);
        if (held != null) held.setVolume(volume);
    }

    void stop() {
        // Removes every callback posted with this as token: done runnables, tanpura strings, glide
        // steps and pending releases; the tracks are released right here instead.
        handler.removeCallbacksAndMessages(this);
        for (AudioTrack track : tracks) track.release();
        tracks.clear(); releaseHeld();
    }

    /** One note of ms milliseconds at frequency f in the sound's timbre. */
    void note(double f, String sound, int ms) { play(sound + (int) (f * 100) + "/" + ms, () -> pcm(sound, f, RATE * ms / 1000, .8, 1, false), ms); }

    /**
     * Accented clicks are higher (2000 vs 1300 Hz) and louder (gain .9 vs .5); both last RATE / 25
     * frames, 40 ms.
     */
    void click(boolean accent) { play("click" + accent, () -> pcm("click", accent ? 2000 : 1300, RATE / 25, accent ? .9 : .5, 1, false), 40); }

    /** One tanpura cycle: the first string, upper Sa twice, lower Sa. */
    void tanpura(int tonic, int fineTune, String first, int level) {
        double sa = frequency(new Swara(0, 0, 0), tonic, 0, fineTune), gain = level / 100.0;
        // An unknown name has index -1, which max turns into 0, giving lower Sa; "Pa", index 7,
        // sounds at Sa × 2^(-5/12).
        double[] strings = {sa * Math.pow(2, (Math.max(0, Arrays.asList(STRINGS).indexOf(first)) - 12) / 12.0), sa, sa, sa / 2};
        for (int i = 0; i < 4; i++) {
            double f = strings[i];
            // Strings start 750 ms apart and each rings for 3 s, so they overlap; pitch and level
            // are both in the cache key.
            handler.postAtTime(() -> play("tanpura" + (int) (f * 100) + "/" + level, () -> pcm("tanpura", f, RATE * 3, gain * .6, 1, false), 3000),
                    this, SystemClock.uptimeMillis() + 750L * i);
        }
    }

    private void play(String key, Supplier<byte[]> make, int ms) {
        byte[] pcm = cache.get(key);
        // A miss synthesises once and stores the result; the lookup also marks the key as recently
        // used.
        if (pcm == null) cache.put(key, pcm = make.get());
        AudioTrack track = new AudioTrack.Builder().setAudioAttributes(attributes()).setAudioFormat(format())
                .setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(pcm.length).build();
        track.setVolume(volume);
        track.write(ByteBuffer.wrap(pcm), pcm.length, AudioTrack.WRITE_NON_BLOCKING);
        // Stopping a stream track plays out what was written, so the whole sound is heard.
        track.play(); track.stop();
        tracks.add(track);
        // If stop already cleared the list, remove returns false and the track is not released a
        // second time.
        handler.postAtTime(() -> { if (tracks.remove(track)) track.release(); }, this, SystemClock.uptimeMillis() + ms + 400);
    }

    private static AudioAttributes attributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    private static AudioFormat format() {
        return new AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
    }

    /**
     * 16-bit mono PCM of frames samples (twice that when looped, the loop being the second half). unit is 1 Hz, or the
     * loop rate when looped, so that the vibrato and the beating of the second reed repeat within the loop.
     */
    private static byte[] pcm(String sound, double f, int frames, double gain, double unit, boolean loop) {
        // A pluck is any non-looped sound other than harmonium and violin, so tanpura and click
        // also take the plucked decay.
        boolean pluck = !loop && !sound.equals("harmonium") && !sound.equals("violin"), violin = sound.equals("violin");
        // Sustained sounds get an 80 ms (1764-frame) release after frames; the length is raised to
        // at least the minimum buffer, whose byte count is halved to frames.
        int release = pluck || loop ? 0 : RATE * 80 / 1000, n = Math.max(loop ? 2 * frames : frames + release,
                AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2);
        // Harmonics stop at 8 for harmonium, 12 otherwise, and at 9000 / f, keeping the top one
        // near or under 9 kHz; f = 1000 keeps 9, and a click uses 1.
        int harmonics = sound.equals("click") ? 1 : (int) Math.max(1, Math.min(sound.equals("harmonium") ? 8 : 12, 9000 / f));
        double norm = 0;
        // norm is the sum of the 1/h weights that scales the mix back toward ±1; harmonium divides
        // by 1.5 times it to allow for its second reed.
        for (int h = 1; h <= harmonics; h++) norm += 1.0 / h;
        byte[] out = new byte[2 * n];
        double phase = 0, reed = 0;
        for (int i = 0; i < n; i++) {
            double t = (double) i / RATE, v = 0;
            // Phase accumulates per sample, so the violin's ±0.4 % vibrato at 5 × unit Hz,
            // starting after 150 ms, bends pitch without jumps.
            phase += 2 * Math.PI * f * (violin && t > .15 ? 1 + .004 * Math.sin(2 * Math.PI * 5 * unit * t) : 1) / RATE;
            // The second reed runs unit Hz above the note and beats against it once per unit; only
            // harmonium mixes it in.
            reed += 2 * Math.PI * (f + unit) / RATE;
            for (int h = 1; h <= harmonics; h++) {
                double a = 1.0 / h;
                // Each tanpura harmonic decays faster the higher it is and swells at its own slow
                // rate near 1 Hz.
                if (sound.equals("tanpura")) a *= Math.exp(-t * (.5 + .12 * h)) * (1 + .3 * Math.sin(2 * Math.PI * (.7 + .1 * h) * t));
                else if (pluck) a *= Math.exp(-t * (1.2 + .5 * h));
                v += a * Math.sin(h * phase) + (sound.equals("harmonium") ? .5 * a * Math.sin(h * reed) : 0);
            }
            v /= sound.equals("harmonium") ? 1.5 * norm : norm;
            if (sound.equals("click")) v *= Math.exp(-t * 90);
            // Attack ramps: 3 ms for plucks, 60 ms for violin, 20 ms for the rest.
            double envelope = Math.min(1, t / (pluck ? .003 : violin ? .06 : .02));
            // Plucks fade over their last 20 ms; sustained sounds stay at full level until frames,
            // then fall linearly across the release.
            if (!loop) envelope *= pluck ? Math.min(1, (n - i) / (RATE * .02)) : i < frames ? 1 : 1 - (double) (i - frames) / release;
            int s = (int) (v * envelope * gain * 32767);
            // Low byte first, the little-endian order of 16-bit PCM.
            out[2 * i] = (byte) s; out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }
}
