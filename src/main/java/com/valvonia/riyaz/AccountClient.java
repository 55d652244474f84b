/*
 * Keeps the signed-in session in private preferences and sends every account, membership, payment
 * and assignment request through one JSON-over-HTTP method. Each request method only picks a path
 * and, for POSTs, a body. call then reads the server base from one preference file and attaches
 * the stored bearer token when there is one. keep writes the token, email and id that login
 * receives, and signout removes them, so signedIn, email and binding report whatever keep last
 * stored.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in account and its requests to the account server. */
final class AccountClient {
    /**
     * server holds only the base url read by call; session holds token, email and binding, which
     * signout clears while the server setting stays.
     */
    private final SharedPreferences server, session;

    AccountClient(Context context) {
        // One setting names the server; runs and tests point it at the stand-in.
        server = context.getSharedPreferences("riyaz-server", Context.MODE_PRIVATE);
        session = context.getSharedPreferences("riyaz-account", Context.MODE_PRIVATE);
    }
    /**
     * Signed in means only that a non-empty token is stored; nothing here checks it against the
     * server.
     */
    boolean signedIn() { return !session.getString("token", "").isEmpty(); }
    String binding() { return session.getString("binding", ""); }
    String email() { return session.getString("email", ""); }
    /**
     * A null body makes call send a GET; methods passing an empty JSONObject send a POST whose
     * body is {}.
     */
    JSONObject access() throws Exception { return call("/api/membership", null); }
    void login(String email, String password, boolean create) throws Exception {
        // Register and login share one request and one answer shape; if the answer lacks token,
        // email or id, keep throws and the old session stays.
        keep(call(create ? "/api/register" : "/api/login", new JSONObject().put("email", email).put("password", password)));
    }
    void reset(String email) throws Exception { call("/api/password-reset", new JSONObject().put("email", email)); }
    void verifyEmail() throws Exception { call("/api/verify-email", new JSONObject()); }
    void signout() { session.edit().remove("token").remove("email").remove("binding").apply(); }
    JSONObject refreshMembership() throws Exception { return call("/api/membership/refresh", new JSONObject()); }
    JSONObject trial() throws Exception { return call("/api/membership/trial", new JSONObject()); }
    JSONObject pricing() throws Exception { return call("/api/pricing", null); }
    /**
     * The currency is URL-encoded into the query string, so spaces or symbols in it cannot break
     * the path.
     */
    JSONObject pricing(String currency) throws Exception { return call("/api/pricing?currency=" + URLEncoder.encode(currency, "UTF-8"), null); }
    JSONObject checkout(String plan, JSONObject quote) throws Exception {
        // The label sent is the quote field named after the plan plus "Label", e.g. plan "yearly"
        // reads "yearlyLabel"; a missing field sends an empty string.
        return call("/api/checkout", new JSONObject().put("plan", plan).put("currency", quote.optString("currency")).put("label", quote.optString(plan + "Label")));
    }
    void verifyPayment(JSONObject verification) throws Exception { call("/api/payment/verify", verification); }
    JSONObject renewPayment() throws Exception { return call("/api/renewal", new JSONObject()); }
    void cancelSubscription(String id) throws Exception { call("/api/subscriptions/cancel", new JSONObject().put("id", id)); }
    JSONObject assignments() throws Exception { return call("/api/assignments", null); }
    /**
     * The snapshot is re-parsed from its text before email is added, so the caller's object is not
     * modified.
     */
    void syncStudentPractice(JSONObject snapshot, String email) throws Exception { call("/api/student-practice", new JSONObject(snapshot.toString()).put("email", email)); }

    /** Stores the session the server issued: {token, email, id}. GoogleSignIn uses it too. */
    void keep(JSONObject issued) throws JSONException {
        // All three getString reads happen before apply, so a missing field throws and none of the
        // three is written.
        session.edit().putString("token", issued.getString("token")).putString("email", issued.getString("email"))
                .putString("binding", issued.getString("id")).apply();
    }

    /** GET without a body, POST with one; an error answer throws its "error" text. */
    JSONObject call(String path, JSONObject body) throws Exception {
        // Trailing slashes are stripped, so a stored base ending in "/" plus "/api/login" yields a
        // single slash.
        String base = server.getString("url", "https://music-app.example").replaceAll("/+$", "");
        HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
        // Timeouts in milliseconds: 15 s to connect, 30 s per read; running out surfaces as an
        // exception from the calls below.
        http.setConnectTimeout(15_000); http.setReadTimeout(30_000);
        String token = session.getString("token", "");
        if (!token.isEmpty()) http.setRequestProperty("Authorization", "Bearer " + token);
        // The finally disconnects on every path, including the thrown error answer.
        try {
            if (body != null) {
                // Method and output must be set before getOutputStream, which starts the request.
                http.setRequestMethod("POST"); http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = http.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = http.getResponseCode();
            // Statuses of 400 and above read the error stream, which may be null; then the text is
            // empty.
            InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream();
            String text;
            try (in) { text = in == null ? "" : NativeLibrary.read(in, 4_000_000); }
            JSONObject answer;
            // A non-JSON or empty body becomes {}, so a success returns an empty object and an
            // error falls back to the generic message with its status code.
            try { answer = new JSONObject(text); } catch (JSONException notJson) { answer = new JSONObject(); }
            if (code >= 400) throw new IOException(answer.optString("error", "The account server could not answer (" + code + ")."));
            return answer;
        } finally { http.disconnect(); }
    }
}
