package com.valvonia.riyaz;

import android.os.SystemClock;
import org.json.JSONObject;

/** The verified premium access of this launch and how long it lasts. */
final class MembershipAccess {
    private long until;

    /** Turns expiresAt into the elapsed-realtime clock once, so moving the device date later changes nothing. */
    synchronized void set(JSONObject record) {
        long left = record != null && record.optBoolean("access") ? record.optLong("expiresAt") - System.currentTimeMillis() : 0;
        until = left > 0 ? SystemClock.elapsedRealtime() + left : 0;
    }
    synchronized long remaining(long now) { return Math.max(0, until - now); }
}
