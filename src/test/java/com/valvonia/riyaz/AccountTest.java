/*
 * Robolectric tests drive the app through Screen against a local AccountServer stub. They cover
 * registration, email verification, password reset, email and Google sign-in, premium pricing and
 * renewal, the daily free-practice allowance, and refused input. Each test gets its own server
 * from serve, and end stops it afterwards. Account replies arrive off the main thread, so any step
 * that waits for one goes through until rather than asserting at once.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import com.valvonia.riyaz.stub.AccountServer;
import java.time.Duration;
import java.time.LocalDate;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    AccountServer server;

    /**
     * Screen.server must run before any Screen.launch, so that every screen in the test talks to
     * this test's stub.
     */
    @Before public void serve() throws Exception { server = new AccountServer(0); Screen.server(server.url()); }
    @After public void end() { server.stop(); }

    /** Settles until the screen (or the browser) shows text: account requests run on worker threads. */
    static void until(Screen s, String text) {
        // seen keeps every snapshot, so text that shows up once and is replaced later still counts
        // as found.
        String seen = "";
        // At most 300 rounds of a 10 ms sleep plus a settle, which is roughly three seconds of
        // waiting before the assertion fails.
        for (int i = 0; i < 300 && !seen.contains(text); i++) {
            // An interrupt is ignored and the loop keeps polling.
            try { Thread.sleep(10); } catch (InterruptedException e) { }
            // The browser page is appended too, so a link opened outside the app satisfies the
            // wait.
            s.settle(); seen += s.show() + s.browserPage;
        }
        // The failure message prints only the latest screen, not the accumulated text.
        assertTrue("No \"" + text + "\" in:\n" + s.show(), seen.contains(text));
    }
    static Context app() { return RuntimeEnvironment.getApplication(); }

    @Test public void account() {
        Screen s = Screen.launch();
        s.tap("Account"); s.tap("Email login / Register");
        s.type("Registered email", "asha@example.com"); s.type("Password", "secret1"); s.tap("Create account");
        // A new account has no checked membership yet, so the app asks for verification before it
        // grants any minutes.
        until(s, "Verify your email, then refresh membership.");
        s.tap("Send email verification"); until(s, "Verification email sent");
        // Once membership is refreshed, the signed-in account gets the full two-minute daily
        // allowance.
        s.tap("Refresh membership"); until(s, "Daily free practice: 02:00 remaining today.");
        s.tap("Sign out"); s.type("Registered email", "asha@example.com"); s.tap("Forgot password?"); until(s, "a reset link will arrive");
        s.type("Password", "secret1"); s.tap("Sign in"); until(s, "Registered email: asha@example.com");
        s.tap("Sign out"); s.tap("Continue with Google");
        until(s, "Signed in with Google");
        s.controller.pause().stop().restart().start().resume(); // back from the browser
        until(s, "DAILY PRACTICE · 02:00 REMAINING"); // connected, its membership checked
        s.tap("Account"); until(s, "google.student@gmail.com");
    }

    @Test public void premium() throws Exception {
        // Logging in through AccountClient before launch makes the launched screen start signed in
        // as this account.
        new AccountClient(app()).login("ravi@example.com", "secret1", true);
        Screen s = Screen.launch();
        s.tap("Account"); s.tap("Monthly · View local price"); until(s, "₹199 / month");
        // The same monthly plan is re-priced after the billing currency changes, from rupees to
        // dollars.
        s.tap("Change currency"); s.pick("Billing currency", "USD"); until(s, "$4.99 / month");
        s.tap("Continue to Razorpay");
        s.tap("Manage / cancel subscription"); until(s, "Cancel monthly renewal");
        s.tap("Cancel monthly renewal"); s.tap("Cancel renewal"); until(s, "Future renewals cancelled");
        // After cancelling, the manage screen no longer finds a renewing subscription.
        s.back(); s.tap("Manage / cancel subscription"); until(s, "No renewing subscription");
        // The renewal payment link is handed to the browser page, not shown inside the app.
        s.back(); s.tap("Pay / retry renewal"); until(s, "Browser: https://rzp.io/");
    }

    @Test public void allowance() {
        Screen s = Screen.launch();
        String shown = s.show();
        // A fresh launch shows the full allowance in both places that display it.
        assertTrue(shown, shown.contains("DAILY PRACTICE · 02:00 REMAINING") && shown.contains("DAILY PRACTICE · 02:00 LEFT"));
        s.tap(" practised"); s.tap("Play from start");
        // Advancing the main looper by 130 s runs past the 120 s allowance, so the session stops
        // at 02:00 without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130)); s.settle();
        shown = s.show();
        assertTrue(shown, shown.contains("SESSION 02:00") && shown.contains("Play from start"));
        // A second play after the allowance is spent is refused.
        s.tap("Play from start"); until(s, "Your two free minutes are complete");
        s.back(); s.back();
        shown = s.show();
        assertTrue(shown, shown.contains("2 FREE MINUTES USED · SIGN IN TO SUBSCRIBE") && shown.contains("2 FREE MINUTES USED TODAY"));
    }

    @Test public void allowanceRules() throws Exception {
        DailyAllowance allowance = ((RiyazApplication) app()).allowance();
        SessionMembership membership = ((RiyazApplication) app()).membership;
        // 119,000 ms used still leaves 1,000 ms, so practice is allowed; one more 1,000 ms reaches
        // 120,000 and exhausts the allowance.
        allowance.consume("", 119_000);
        assertTrue(allowance.allowed(""));
        allowance.consume("", 1_000);
        assertFalse(allowance.allowed(""));
        // The same use counted yesterday: today starts again.
        app().getSharedPreferences("riyaz-allowance", 0).edit().putLong("day:", LocalDate.now().toEpochDay() - 1).commit();
        assertEquals(120_000, allowance.remaining(""));
        // A signed-in account has no minutes until its membership was checked in this launch.
        assertFalse(allowance.allowed("acct_1"));
        // verify marks the membership of acct_1 as checked for this launch, which unlocks its free
        // minutes.
        allowance.verify("acct_1");
        assertEquals(120_000, allowance.remaining("acct_1"));
        // Paid only from a checked record with access, until it expires; paid practice is not counted.
        membership.record(new JSONObject().put("access", true).put("expiresAt", System.currentTimeMillis() + 3_600_000), "acct_1");
        assertTrue(allowance.paid("acct_1"));
        assertFalse(allowance.paid("acct_2"));
        // 600,000 ms of paid practice is not counted, so remaining is still 120,000 once the paid
        // access has ended.
        allowance.consume("acct_1", 600_000);
        // With an hour of access left, the renewal notice has text to show.
        assertFalse(RenewalNotice.text(membership.cached("acct_1"), membership.access.remaining(SystemClock.elapsedRealtime())).isEmpty());
        // 61 minutes of looper time passes the one-hour expiry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertFalse(allowance.paid("acct_1"));
        assertEquals(120_000, allowance.remaining("acct_1"));
        // Clearing both objects drops the check made by verify, so acct_1 is blocked again.
        membership.clear(); allowance.clear();
        assertFalse(allowance.allowed("acct_1"));
    }

    @Test public void refusals() throws Exception {
        Screen s = Screen.launch();
        s.tap("Account"); s.tap("Email login / Register");
        // A five-character password is refused on the screen without any request, which is why
        // this check needs no until.
        s.type("Registered email", "asha@example.com"); s.type("Password", "12345"); s.tap("Create account");
        assertTrue(s.show().contains("a password of at least six characters"));
        // Signing in before the account exists gets the wrong-credentials message, and the
        // following Create account then succeeds.
        s.type("Password", "secret1"); s.tap("Sign in"); until(s, "Email or password is incorrect.");
        s.tap("Create account"); until(s, "Registered email: asha@example.com");
        // Checkout answers unpaid: the payment screen reports cancelled.
        JSONObject checkout = new AccountClient(app()).checkout("yearly", new AccountClient(app()).pricing());
        // The checkout JSON travels as a string extra, and setup runs the activity through its
        // full start.
        Activity payment = Robolectric.buildActivity(PremiumPaymentActivity.class, new Intent().putExtra("checkout", checkout.toString())).setup().get();
        // Idling lets the activity handle the unpaid reply, finish, and set its result before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        // A renewal link off the payment hosts is never opened.
        server.renewalLink = "https://rzp.io.example.net/pay";
        s.tap("Pay / retry renewal"); until(s, "Payment link could not be verified.");
        assertFalse(s.browserPage.contains("example.net"));
    }
}
