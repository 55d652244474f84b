/*
 * Creates the app-wide objects once when the process starts and hands them out through accessors,
 * so every screen and the playback share one allowance and one membership.
 */
package com.valvonia.riyaz;

import android.app.Application;

/** Holds the one practice playback, the session membership, the daily allowance and Google sign-in. */
public class RiyazApplication extends Application {
    SessionMembership membership;
    private PracticePlayback playback;
    private DailyAllowance allowance;
    private GoogleSignIn googleSignIn;

    @Override public void onCreate() {
        super.onCreate();
        membership = new SessionMembership();
        // The allowance is built on the same membership that the field exposes.
        allowance = new DailyAllowance(this, membership);
        playback = new PracticePlayback(this, new AudioEngine());
        googleSignIn = new GoogleSignIn(this);
    }

    PracticePlayback playback() { return playback; }
    DailyAllowance allowance() { return allowance; }
    GoogleSignIn googleSignIn() { return googleSignIn; }
}
