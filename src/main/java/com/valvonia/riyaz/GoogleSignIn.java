package com.valvonia.riyaz;

import android.content.Context;

/** Google sign-in through the browser and the account server. */
final class GoogleSignIn {
    interface Observer {
        void connected();
        void failed(String message);
        void openBrowser(String url);
    }
    GoogleSignIn(Context context) { }
    boolean start() { return true; }
    void observe(Observer observer) { }
    void resume() { }
    void detach(Observer observer) { }
}
