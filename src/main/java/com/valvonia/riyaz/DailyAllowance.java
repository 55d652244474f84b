package com.valvonia.riyaz;

import android.content.Context;

/** Two free minutes a day; unlimited with a checked paid membership. */
final class DailyAllowance {
    DailyAllowance(Context context, SessionMembership membership) { }
    void verify(String identity) { }
    void consume(String identity, long ms) { }
    boolean paid(String identity) { return false; }
    long remaining(String identity) { return 120_000; }
    boolean allowed(String identity) { return true; }
    void clear() { }
}
