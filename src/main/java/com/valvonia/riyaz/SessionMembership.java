package com.valvonia.riyaz;

import org.json.JSONObject;

/** Membership records checked in this launch, per identity. */
final class SessionMembership {
    interface Request { JSONObject get() throws Exception; }
    interface Result { void done(JSONObject result, Exception failure); }
    final MembershipAccess access = new MembershipAccess();
    void clear() { }
    JSONObject cached(String identity) { return null; }
    void check(String identity, Request request, Result result) { }
    void record(JSONObject access, String identity) { }
}
