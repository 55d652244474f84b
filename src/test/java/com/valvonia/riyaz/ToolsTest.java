/*
 * Robolectric tests of the tuner and swara blocks. The first drives the whole app through Screen,
 * singing a note into the fake microphone. The second builds NativePracticeTools on the launched
 * activity with a recording host, checks the denied and granted paths, the cents readout, charging
 * and expiry, and then checks that blocks stay silent without allowance.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    static String heard(Screen s) {
        // Polls up to 100 times, each with 20 ms of real sleep and 50 ms of simulated time, until
        // a reading in cents shows; the dump it returns may lack one if the time runs out.
        for (int i = 0; i < 100 && !s.show().contains("cents"); i++) { try { Thread.sleep(20); } catch (InterruptedException e) { } s.waitMs(50); }
        return s.show();
    }

    static View find(View v, String text) {
        // Exact text only, and it ignores visibility, unlike Screen's search.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    @Test public void tunerShowsTheSungSwara() {
        Screen s = Screen.launch();
        s.tap(" practised");
        s.tap("Swara blocks and tuner");
        s.sing(Swara.carnatic(4, 0, 0).frequency(48, 0));
        s.tap("Start tuner");
        s.allow();
        assertTrue(heard(s).contains("P · "));
        s.tap("Stop tuner");
    }

    /**
     * Host that sums charged milliseconds and records hold, hear, glide, release and expired calls
     * in order; allowed is switched by the test.
     */
    static final class Fake implements NativePracticeTools.Host {
        boolean allowed = true; long charged; final List<String> calls = new ArrayList<>();
        public List<Swara> forms() { List<Swara> f = new ArrayList<>(); for (int i = 0; i < 7; i++) f.add(new Swara(i, 0, 0)); return f; }
        public String label(Swara note) { return "Sa Ri Ga Ma Pa Da Ni".split(" ")[note.degree]; }
        public int notation() { return 2; }
        public int pitch() { return 48; }
        public int cents() { return 0; }
        public double sa() { return new Swara(0, 0, 0).frequency(48, 0); }
        public boolean available() { return false; }
        public boolean allowed() { return allowed; }
        public boolean playing() { return false; }
        public void charge(long ms) { charged += ms; }
        public void expired() { calls.add("expired"); }
        public void setPitch(int value) { }
        public boolean hold(Swara note) { calls.add("hold"); return true; }
        public void hear(Swara note) { calls.add("hear"); }
        public void glide(Swara note) { calls.add("glide"); }
        public void release() { calls.add("release"); }
        public boolean sustaining() { return false; }
        public void togglePlayback() { }
    }

    @Test public void tunerAndBlockRules() {
        Screen s = Screen.launch();
        Fake host = new Fake();
        NativePracticeTools tools = new NativePracticeTools(s.activity, host);
        tools.show();
        s.tap("Start tuner");
        assertEquals(508, shadowOf(s.activity).getLastRequestedPermission().requestCode);
        tools.permission(false);
        assertTrue(s.show().contains("needs the microphone"));
        // A Pa 12 cents sharp; listening is charged, and the tuner stops when the allowance ends.
        s.sing(new Swara(4, 0, 0).frequency(48, 0) * Math.pow(2, 12 / 1200.0));
        tools.permission(true);
        assertTrue(heard(s).contains("Pa · +12 cents"));
        host.allowed = false;
        // Allowance is withdrawn, then 1100 ms of simulated listening must charge at least 1000
        // ms, stop the tuner and call expired exactly once.
        s.waitMs(1100);
        assertTrue(host.charged >= 1000);
        assertTrue(s.show().contains("Start tuner"));
        assertEquals(List.of("expired"), host.calls);
        // Without allowance a block neither sounds nor holds.
        View pa = find(s.window(), "Pa");
        pa.performClick();
        pa.performLongClick();
        assertFalse(host.calls.contains("hold") || host.calls.contains("hear"));
    }
}
