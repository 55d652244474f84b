package com.valvonia.riyaz;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/** Membership records checked in this launch, per identity. */
final class SessionMembership {
    interface Request { JSONObject get() throws Exception; }
    interface Result { void done(JSONObject result, Exception failure); }
    final MembershipAccess access = new MembershipAccess();
    private final Map<String, JSONObject> records = new HashMap<>();
    private int generation;

    synchronized void clear() { records.clear(); access.set(null); generation++; }
    synchronized JSONObject cached(String identity) { return records.get(identity); }

    /** A record of this launch answers at once; otherwise the request runs on a worker thread and its answer is recorded. */
    void check(String identity, Request request, Result result) {
        JSONObject known = cached(identity);
        if (known != null) { result.done(known, null); return; }
        int asked; synchronized (this) { asked = generation; }
        new Thread(() -> {
            try {
                JSONObject answer = request.get();
                // An answer that started before clear() is not recorded.
                synchronized (this) { if (asked == generation) record(answer, identity); }
                result.done(answer, null);
            } catch (Exception failure) { result.done(null, failure); }
        }, "Membership check").start();
    }
    synchronized void record(JSONObject access, String identity) { records.put(identity, access); this.access.set(access); }
}
