package com.valvonia.riyaz.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the account server (sign-in, membership, prices, checkout, renewals, Google sign-in) on 127.0.0.1.
 * Accounts, sessions and subscriptions live in memory; every membership is unpaid (access false). The Google
 * sign-in page is served here too: fetching it signs in a stand-in Google account.
 */
public final class AccountServer {
    /** The renewal payment link it hands out (a payment host); tests may point it elsewhere. */
    public volatile String renewalLink = "https://rzp.io/i/riyaz-renewal";
    private final HttpServer http;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>(), google = new HashMap<>();
    private static final Map<String, String[]> PRICES = Map.of("INR", new String[]{"₹199", "₹399", "₹1,999", "₹3,999"},
            "USD", new String[]{"$4.99", "$9.99", "$49.99", "$99.99"}, "EUR", new String[]{"€4.49", "€8.99", "€44.99", "€89.99"},
            "GBP", new String[]{"£3.99", "£7.99", "£39.99", "£79.99"});

    public AccountServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200; String out;
        try {
            JSONObject body = exchange.getRequestMethod().equals("POST") ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8)); }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/google/sign-in")) {
                // The page a browser opens: it signs in the stand-in Google account at once.
                if (!google.containsKey(query.get("state"))) throw new Failure(404, "This sign-in link has expired.");
                google.put(query.get("state"), account("google.student@gmail.com", null, true).getString("email"));
                send(exchange, 200, "text/html", "<html><body><h1>Signed in with Google</h1><p>Return to the app.</p></body></html>");
                return;
            }
            out = answer(path, body, query, exchange.getRequestHeaders().getFirst("Authorization")).toString();
        } catch (Failure failure) { code = failure.code; out = "{\"error\":" + JSONObject.quote(failure.getMessage()) + "}";
        } catch (Exception error) { code = 400; out = "{\"error\":\"The request could not be read.\"}"; }
        send(exchange, code, "application/json", out);
    }

    private JSONObject answer(String path, JSONObject body, Map<String, String> query, String auth) throws Exception {
        switch (path) {
            case "/api/register": case "/api/login": {
                String email = body.optString("email").trim().toLowerCase(), password = body.optString("password");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "Enter a valid email address.");
                if (path.equals("/api/register")) {
                    if (accounts.containsKey(email)) throw new Failure(409, "An account with this email already exists. Sign in instead.");
                    if (password.length() < 6) throw new Failure(400, "Password must be at least six characters.");
                    account(email, password, false);
                } else if (!accounts.containsKey(email) || !password.equals(accounts.get(email).optString("password"))) throw new Failure(401, "Email or password is incorrect.");
                return session(email);
            }
            case "/api/password-reset": return new JSONObject().put("ok", true);
            case "/api/google/start": {
                String state = UUID.randomUUID().toString().replace("-", "");
                google.put(state, "");
                return new JSONObject().put("state", state).put("url", url() + "/google/sign-in?state=" + state);
            }
            case "/api/google/status": {
                String email = google.get(query.get("state"));
                if (email == null) throw new Failure(404, "Google sign-in expired. Please try again.");
                if (email.isEmpty()) return new JSONObject().put("pending", true);
                google.remove(query.get("state"));
                return session(email);
            }
        }
        String email = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", ""));
        if (email == null) throw new Failure(401, "Please sign in again.");
        JSONObject account = accounts.get(email);
        switch (path) {
            case "/api/membership": case "/api/membership/refresh": case "/api/membership/trial": return membership(account);
            case "/api/verify-email": account.put("verified", true); return new JSONObject().put("ok", true);
            case "/api/pricing": return pricing(query.getOrDefault("currency", "INR"));
            case "/api/checkout": {
                String plan = body.optString("plan"), currency = body.optString("currency", "INR");
                if (!plan.equals("monthly") && !plan.equals("yearly")) throw new Failure(400, "Choose a monthly or yearly plan.");
                String id = "sub_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
                account.getJSONArray("subscriptions").put(new JSONObject().put("id", id).put("status", "created").put("billingPeriod", plan).put("cancelRequested", false));
                String label = (plan.equals("monthly") ? "Monthly premium · " : "Yearly premium · ") + pricing(currency).getString(plan + "Label");
                return new JSONObject().put("subscriptionId", id).put("keyId", "rzp_test_standin").put("label", label).put("email", email);
            }
            case "/api/payment/verify": throw new Failure(402, "Payment could not be verified. No payment was received.");
            case "/api/renewal": return new JSONObject().put("paymentUrl", renewalLink);
            case "/api/subscriptions/cancel": {
                JSONArray subscriptions = account.getJSONArray("subscriptions");
                for (int i = 0; i < subscriptions.length(); i++) if (subscriptions.getJSONObject(i).getString("id").equals(body.optString("id")))
                    return new JSONObject().put("subscription", subscriptions.getJSONObject(i).put("cancelRequested", true).put("status", "cancelled"));
                throw new Failure(404, "Subscription not found.");
            }
            case "/api/assignments": return new JSONObject().put("email", email).put("ragas", new JSONArray()).put("exercises", new JSONArray());
            case "/api/student-practice": return new JSONObject().put("ok", true);
        }
        throw new Failure(404, "Not found.");
    }

    private JSONObject account(String email, String password, boolean verified) throws Exception {
        if (!accounts.containsKey(email)) accounts.put(email, new JSONObject().put("email", email).put("password", password)
                .put("id", "acct_" + UUID.randomUUID().toString().substring(0, 8)).put("verified", verified).put("subscriptions", new JSONArray()));
        return accounts.get(email);
    }
    private JSONObject session(String email) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, email);
        return new JSONObject().put("token", token).put("email", email).put("id", accounts.get(email).getString("id"));
    }
    private static JSONObject membership(JSONObject account) throws Exception {
        return new JSONObject().put("enabled", true).put("access", false).put("state", account.getBoolean("verified") ? "new" : "verify-email")
                .put("expiresAt", 0).put("renewalMessage", "No active subscription.").put("renewalRequired", false)
                .put("complimentary", false).put("subscriptions", new JSONArray(account.getJSONArray("subscriptions").toString()));
    }
    private static JSONObject pricing(String currency) throws Exception {
        String[] labels = PRICES.get(currency);
        if (labels == null) throw new Failure(400, "Prices are not available in " + currency + ".");
        return new JSONObject().put("currency", currency).put("monthlyLabel", labels[0]).put("monthlyOriginalLabel", labels[1])
                .put("yearlyLabel", labels[2]).put("yearlyOriginalLabel", labels[3]).put("currencies", new JSONArray(new String[]{"INR", "USD", "EUR", "GBP"}));
    }
    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
    private static final class Failure extends Exception {
        final int code;
        Failure(int code, String message) { super(message); this.code = code; }
    }
}
