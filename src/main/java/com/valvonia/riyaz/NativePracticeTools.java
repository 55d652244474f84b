package com.valvonia.riyaz;

import android.app.Activity;
import java.util.List;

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

    NativePracticeTools(Activity activity, Host host) { }
    void show() { }
    void close() { }
    void onPause() { }
    void permission(boolean granted) { }
}
