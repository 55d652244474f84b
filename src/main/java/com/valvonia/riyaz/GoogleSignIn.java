package com.valvonia.riyaz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.net.URLEncoder;
import org.json.JSONObject;

/** Google sign-in through the browser and the account server. */
final class GoogleSignIn {
    interface Observer {
        void connected();
        void failed(String message);
        void openBrowser(String url);
    }
    private final Context context;
    private final SharedPreferences pending;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Observer observer;
    private boolean busy;

    GoogleSignIn(Context context) {
        this.context = context.getApplicationContext();
        pending = context.getSharedPreferences("riyaz-account", Context.MODE_PRIVATE);
    }

    /** Asks the server for a sign-in page and opens it; false (and the same page again) while one is under way. */
    boolean start() {
        if (busy) return false;
        String open = pending.getString("google-url", "");
        if (!open.isEmpty()) { if (observer != null) observer.openBrowser(open); return false; }
        busy = true;
        work(client -> {
            JSONObject begun = client.call("/api/google/start", new JSONObject());
            String url = begun.getString("url");
            // Kept in prefs so the sign-in survives the app being closed while the browser is open.
            pending.edit().putString("google-state", begun.getString("state")).putString("google-url", url).apply();
            ui.post(() -> { busy = false; if (observer != null) observer.openBrowser(url); });
        });
        return true;
    }
    void observe(Observer observer) { this.observer = observer; }

    /** On return from the browser: signs in if the server finished the sign-in, else waits or reports why not. */
    void resume() {
        String state = pending.getString("google-state", "");
        if (busy || state.isEmpty()) return;
        busy = true;
        work(client -> {
            JSONObject answer = client.call("/api/google/status?state=" + URLEncoder.encode(state, "UTF-8"), null);
            if (answer.optBoolean("pending")) { ui.post(() -> busy = false); return; }
            client.keep(answer);
            pending.edit().remove("google-state").remove("google-url").apply();
            ui.post(() -> { busy = false; if (observer != null) observer.connected(); });
        });
    }
    void detach(Observer observer) { if (this.observer == observer) this.observer = null; }

    private interface Work { void run(AccountClient client) throws Exception; }
    private void work(Work work) {
        new Thread(() -> {
            try { work.run(new AccountClient(context)); }
            catch (Exception error) {
                pending.edit().remove("google-state").remove("google-url").apply();
                String message = error.getMessage() == null ? "Google sign-in could not complete. Please try again." : error.getMessage();
                ui.post(() -> { busy = false; if (observer != null) observer.failed(message); });
            }
        }, "Google sign-in").start();
    }
}
