package com.valvonia.riyaz;

import android.content.Context;
import org.json.JSONObject;

/** The signed-in account and its requests to the account server. */
final class AccountClient {
    AccountClient(Context context) { }
    boolean signedIn() { return false; }
    String binding() { return ""; }
    String email() { return ""; }
    JSONObject access() throws Exception { return new JSONObject(); }
    void login(String email, String password, boolean create) throws Exception { }
    void reset(String email) throws Exception { }
    void verifyEmail() throws Exception { }
    void signout() { }
    JSONObject refreshMembership() throws Exception { return new JSONObject(); }
    JSONObject trial() throws Exception { return new JSONObject(); }
    JSONObject pricing() throws Exception { return new JSONObject(); }
    JSONObject pricing(String currency) throws Exception { return new JSONObject(); }
    JSONObject checkout(String plan, JSONObject quote) throws Exception { return new JSONObject(); }
    void verifyPayment(JSONObject verification) throws Exception { }
    JSONObject renewPayment() throws Exception { return new JSONObject(); }
    void cancelSubscription(String id) throws Exception { }
    JSONObject assignments() throws Exception { return new JSONObject(); }
    void syncStudentPractice(JSONObject snapshot, String email) throws Exception { }
}
