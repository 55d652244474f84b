package com.valvonia.riyaz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONObject;

/** Two free minutes a day; unlimited with a checked paid membership. */
final class DailyAllowance {
    private static final long DAILY = 120_000;
    private final SharedPreferences usage;
    private final SessionMembership membership;
    private final Set<String> verified = new HashSet<>();

    DailyAllowance(Context context, SessionMembership membership) {
        usage = context.getSharedPreferences("riyaz-allowance", Context.MODE_PRIVATE);
        this.membership = membership;
    }
    /** A signed-in identity whose membership was checked in this launch. */
    synchronized void verify(String identity) { verified.add(identity); }
    synchronized void consume(String identity, long ms) {
        if (ms <= 0 || paid(identity)) return;
        long today = LocalDate.now().toEpochDay();
        usage.edit().putLong("day:" + identity, Math.max(today, usage.getLong("day:" + identity, today)))
                .putLong("used:" + identity, used(identity) + ms).apply();
    }
    /** Only a record checked in this launch, with access that has not expired by either clock. */
    boolean paid(String identity) {
        JSONObject record = membership.cached(identity);
        return record != null && record.optBoolean("access") && record.optLong("expiresAt") > System.currentTimeMillis()
                && membership.access.remaining(SystemClock.elapsedRealtime()) > 0;
    }
    synchronized long remaining(String identity) {
        if (!identity.isEmpty() && !verified.contains(identity)) return 0;
        return Math.max(0, DAILY - used(identity));
    }
    boolean allowed(String identity) { return paid(identity) || remaining(identity) > 0; }
    synchronized void clear() { verified.clear(); }

    /** Today's use; a new day starts the count again, a clock set back does not. */
    private long used(String identity) {
        return LocalDate.now().toEpochDay() <= usage.getLong("day:" + identity, Long.MIN_VALUE) ? usage.getLong("used:" + identity, 0) : 0;
    }
}
