/*
 * Builds a dialog with a row of swara blocks, a microphone tuner and tonic controls, all driven by
 * a Host that supplies the notes, labels, tonic and playback and decides whether use is allowed. A
 * tap plays a note, a long press holds it, and the touch listener glides the held tone across
 * blocks until the finger lifts. The tuner runs on a worker thread that reads 16-bit mono audio,
 * estimates the pitch by autocorrelation and posts the nearest swara back to the main thread.
 * While it listens, a tick reports elapsed time to host.charge every second and stops the tuner
 * once host.allowed turns false. Dismissing the dialog runs onPause, which stops the tuner and
 * releases any held tone.
 */
package com.valvonia.riyaz;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Swara blocks to hear, hold and glide, and a microphone tuner. */
final class NativePracticeTools {
    interface Host {
        List<Swara> forms();
        String label(Swara note);
        int notation();
        int pitch();
        int cents();
        double sa();
        boolean available();
        boolean allowed();
        boolean playing();
        /**
         * Receives the milliseconds of listening since the last charge; it is called on each tick
         * and once more when the tuner stops.
         */
        void charge(long ms);
        void expired();
        void setPitch(int value);
        boolean hold(Swara note);
        void hear(Swara note);
        void glide(Swara note);
        void release();
        boolean sustaining();
        void togglePlayback();
    }

    /**
     * RATE is the recording sample rate in Hz and the base of every lag-to-frequency conversion in
     * pitch.
     */
    private static final int GOLD = 0xFFE5C485, PANEL = 0xFF17243B, RATE = 44100;
    private final Activity activity;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Button> blocks = new ArrayList<>();
    private AlertDialog dialog;
    private TextView reading, pitchName;
    private Button tuner;
    /**
     * The swara whose tone is being sustained; while it is null, touch passes events on untouched.
     */
    private Swara held;
    /**
     * volatile so the recording thread sees the main thread clear it; record loops only while
     * worker is its own thread, so after a stop and a quick restart the old thread ends by itself.
     */
    private volatile Thread worker;
    /**
     * Uptime of the last charge, so each charge bills only the time since the one before.
     */
    private long charged;
    private final Runnable tick = new Runnable() { public void run() {
        charge();
        // The tick re-posts itself every second while use is allowed; otherwise it stops the
        // tuner, which bills the last part of a second, and tells the host.
        if (host.allowed()) main.postDelayed(this, 1000); else { stopTuner(); host.expired(); }
    }};

    NativePracticeTools(Activity activity, Host host) { this.activity = activity; this.host = host; }

    void show() {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(12), dp(12), dp(12)); box.setBackgroundColor(PANEL);
        box.addView(text("Tap a swara to hear it; press and slide to hold and glide."));
        LinearLayout row = new LinearLayout(activity);
        for (Swara note : host.forms()) {
            // allowed is checked on each tap rather than once when the dialog opens, so access
            // that ends mid-session takes effect at the next touch.
            Button block = button(host.label(note), () -> { if (host.allowed()) host.hear(note); else host.expired(); });
            block.setTag(note);
            block.setOnLongClickListener(view -> {
                if (!host.allowed()) host.expired();
                else if (host.hold(note)) { held = note; view.getParent().requestDisallowInterceptTouchEvent(true); }
                return true;
            });
            // touch returns false until a hold starts, so ordinary taps and long presses still
            // reach the click handlers.
            block.setOnTouchListener(this::touch);
            blocks.add(block); row.addView(block, new LinearLayout.LayoutParams(0, dp(64), 1));
        }
        box.addView(row);
        reading = text("Tuner off"); reading.setTextSize(22); box.addView(reading);
        tuner = button("Start tuner", () -> { if (worker != null) stopTuner(); else startTuner(); });
        box.addView(tuner);
        LinearLayout pitch = new LinearLayout(activity);
        pitchName = text(""); updatePitch();
        pitch.addView(button("− Semitone", () -> { host.setPitch(host.pitch() - 1); updatePitch(); }), new LinearLayout.LayoutParams(0, -2, 1));
        pitch.addView(pitchName, new LinearLayout.LayoutParams(0, -2, 1));
        pitch.addView(button("+ Semitone", () -> { host.setPitch(host.pitch() + 1); updatePitch(); }), new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(pitch);
        if (host.available()) {
            // A one-element array lets the click action refer to the button it is being built
            // into.
            Button[] play = new Button[1];
            play[0] = button(host.playing() ? "Pause practice" : "Play practice", () -> { host.togglePlayback(); play[0].setText(host.playing() ? "Pause practice" : "Play practice"); });
            box.addView(play[0]);
        }
        ScrollView scroll = new ScrollView(activity); scroll.addView(box);
        dialog = new AlertDialog.Builder(activity).setTitle("Swara blocks and tuner").setView(scroll).setNegativeButton("Close", null).create();
        // Any dismissal, by Close, by back or by close(), stops the tuner and releases a held
        // tone.
        dialog.setOnDismissListener(d -> onPause());
        dialog.show();
    }

    void close() { onPause(); if (dialog != null) dialog.dismiss(); }

    void onPause() { stopTuner(); release(); }

    void permission(boolean granted) {
        // Receives the answer to the RECORD_AUDIO request made in startTuner; listen then checks
        // again that the dialog is still showing.
        if (granted) listen(); else reading.setText("The tuner needs the microphone: allow it to hear your voice.");
    }

    // Slides onto another block glide the held tone there; lifting releases it.
    private boolean touch(View view, MotionEvent event) {
        if (held == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            int[] at = new int[2];
            for (Button block : blocks) {
                block.getLocationOnScreen(at);
                Swara note = (Swara) block.getTag();
                // Hit-tests in screen coordinates with raw positions, because every move event
                // still goes to the block where the press began; when the finger enters another
                // block the tone glides there and held follows, so staying inside one block sends
                // no repeats.
                if (note != held && event.getRawX() >= at[0] && event.getRawX() < at[0] + block.getWidth() && event.getRawY() >= at[1] && event.getRawY() < at[1] + block.getHeight()) { host.glide(note); held = note; }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { release(); view.setPressed(false); }
        return true;
    }

    private void release() { if (held != null) { held = null; host.release(); } }

    private void startTuner() {
        if (!host.allowed()) { host.expired(); return; }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) listen();
        else activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 508);
    }

    private void listen() {
        // No second worker is started, and none after the dialog has closed, as when permission is
        // granted only after a dismissal.
        if (worker != null || !dialog.isShowing()) return;
        if (!host.allowed()) { host.expired(); return; }
        Thread thread = new Thread(this::record, "tuner");
        // charged is reset here so that the first tick bills about 1000 ms.
        worker = thread; charged = SystemClock.uptimeMillis();
        reading.setText("Listening…"); tuner.setText("Stop tuner");
        main.postDelayed(tick, 1000);
        thread.start();
    }

    private void stopTuner() {
        if (worker == null) return;
        // worker is cleared first, so the record loop ends and anything it posts late is ignored;
        // charge bills the part of a second since the last tick.
        worker = null; main.removeCallbacks(tick); charge();
        tuner.setText("Start tuner"); reading.setText("Tuner off");
    }

    private void charge() { long now = SystemClock.uptimeMillis(); host.charge(now - charged); charged = now; }

    // Worker thread: reads the microphone until stopped, posting each detected pitch.
    private void record() {
        Thread self = Thread.currentThread();
        // The buffer is the platform minimum or 8192 bytes, whichever is larger, which covers one
        // 4096-sample read of 16-bit audio.
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8192);
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
            short[] samples = new short[4096];
            while (worker == self) {
                int n = recorder.read(samples, 0, samples.length);
                // A failed or empty read loops again without posting anything.
                if (n <= 0) continue;
                double hz = pitch(samples, n);
                // The reading is shown only if this thread is still the worker, so a stopped tuner
                // keeps its "Tuner off" text.
                main.post(() -> { if (worker == self) reading.setText(hz > 0 ? nearest(hz) : "Listening…"); });
            }
        } catch (RuntimeException e) {
            // A RuntimeException from creating or starting the recorder stops the tuner on the
            // main thread; finally releases the recorder in every case.
            main.post(() -> { if (worker == self) { stopTuner(); reading.setText("The microphone is not available."); } });
        } finally { if (recorder != null) recorder.release(); }
    }

    /** The fundamental in Hz by normalised autocorrelation (60..1200 Hz), or 0 when too quiet or unclear. */
    static double pitch(short[] s, int n) {
        double energy = 0;
        for (int i = 0; i < n; i++) energy += (double) s[i] * s[i];
        // The lags cover 1200 down to 60 Hz: min = 44100 / 1200 = 36 samples and max = 44100 / 60
        // = 735, capped at half the frame; the frame counts as silence when its mean square is
        // under 1e4, an RMS under 100.
        int min = RATE / 1200, max = Math.min(RATE / 60, n / 2);
        if (energy < n * 1e4 || max <= min + 2) return 0;
        double[] c = new double[max + 2];
        // One extra lag is computed at each end so that the peak test and interpolation can read
        // c[lag - 1] and c[lag + 1]; a signal that repeats exactly at that lag gives c = 1.
        for (int lag = min - 1; lag <= max + 1; lag++) {
            double sum = 0, squares = 0;
            for (int i = 0; i + lag < n; i++) { sum += (double) s[i] * s[i + lag]; squares += (double) s[i] * s[i] + (double) s[i + lag] * s[i + lag]; }
            c[lag] = 2 * sum / squares;
        }
        // The first local peak above 0.8 is taken, which is the shortest period; shift places the
        // vertex of a parabola through the three values, so c = 0.85, 0.95, 0.91 at lags 99 to 101
        // gives shift = -0.06 / -0.28 ≈ 0.214 and 44100 / 100.214 ≈ 440.06 Hz.
        for (int lag = min; lag <= max; lag++) if (c[lag] > .8 && c[lag] > c[lag - 1] && c[lag] >= c[lag + 1]) {
            double shift = (c[lag - 1] - c[lag + 1]) / (2 * (c[lag - 1] - 2 * c[lag] + c[lag + 1]));
            return RATE / (lag + shift);
        }
        return 0;
    }

    /** The nearest swara of forms() to hz and its deviation, e.g. "Pa · +12 cents". */
    private String nearest(double hz) {
        // base is the frequency of middle Sa for this tonic, so note.frequency / base is each
        // form's ratio above Sa, and multiplying by host.sa() puts it on the host's actual Sa.
        int tonic = host.pitch(); double base = new Swara(0, 0, 0).frequency(tonic, 0), best = 1e9; Swara found = null;
        for (Swara note : host.forms()) {
            double cents = 1200 * Math.log(hz / (host.sa() * note.frequency(tonic, 0) / base)) / Math.log(2);
            // Folds the distance into [-600, 600) cents so that the octave does not matter: 1190
            // cents above a note becomes -10.
            cents -= 1200 * Math.floor((cents + 600) / 1200);
            // best starts at 1e9 so the first form is always taken; with strict < the earlier form
            // wins a tie, and found stays null only when forms() is empty.
            if (Math.abs(cents) < Math.abs(best)) { best = cents; found = note; }
        }
        // %+d always prints the sign, as in "+12" or "-5".
        return found == null ? "" : String.format(Locale.ROOT, "%s · %+d cents", host.label(found), Math.round(best));
    }

    /**
     * floorMod keeps a negative pitch within 0..11, so -1 shows the name at index 11.
     */
    private void updatePitch() { pitchName.setText("Sa = " + PitchChoices.NAMES[Math.floorMod(host.pitch(), 12)]); }

    /**
     * Converts dp to pixels, rounded to the nearest whole pixel.
     */
    private int dp(float value) { return (int) (value * activity.getResources().getDisplayMetrics().density + .5f); }

    private TextView text(String value) { TextView view = new TextView(activity); view.setText(value); view.setTextColor(GOLD); view.setTextSize(15); view.setPadding(0, dp(6), 0, dp(6)); return view; }

    private Button button(String label, Runnable action) {
        Button button = new Button(activity); button.setText(label); button.setAllCaps(false); button.setTextColor(GOLD);
        GradientDrawable shape = new GradientDrawable(); shape.setColor(PANEL); shape.setCornerRadius(dp(20)); shape.setStroke(dp(1), 0xFF30415C);
        button.setBackground(shape); button.setOnClickListener(view -> action.run()); return button;
    }
}
