package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final BroadcastReceiver noisy;

    private NativeLibrary library;
    private NativePracticeTools practiceTools;
    private NativeLibrary.Exercise selected;
    private NativeLibrary.Exercise droneExercise;
    private SharedPreferences prefs;
    private PracticePlayback playback;

    private int index, rounds;
    private long sessionMs, started;
    private long totalBase;
    private long verifiedUntil;
    private boolean playing, tanpuraOnly;
    private String tradition;
    private int tonic;
    private int fineTune;
    private boolean checkoutPending, renewalBrowserPending;

    private MembershipAccess access;
    private AccountClient account;
    private SessionMembership membershipSession;
    private StudentPracticeSync studentPracticeSync;
    private PlayStoreBilling playBilling;
    private OnBackInvokedCallback appBackCallback;
    private final GoogleSignIn.Observer googleObserver;
    private AlertDialog googleDialog;
    private TextView googleInfo;

    private void beginQuotedCheckout(String plan, JSONObject draft) {
        // This flag blocks a second checkout while one is running. Both the success path and the
        // failure path clear it on the UI thread, so a failed request does not lock out a retry.
        if (checkoutPending) return;
        checkoutPending = true;
        accountWork(() -> {
            try {
                JSONObject job = account.checkout(plan, draft);
                runOnUiThread(() -> {
                    checkoutPending = false;
                    Intent intent = new Intent(this, PremiumPaymentActivity.class);
                    intent.putExtra("checkout", job.toString());
                    startActivityForResult(intent, 43);
                });
            } catch (Exception ex) { runOnUiThread(() -> { checkoutPending = false; toast(ex.getMessage()); }); }
        });
    }

    /**
     * Each call starts a new thread. Anything that touches views or activity fields must go back
     * through runOnUiThread, as every caller here does.
     */
    private void accountWork(Runnable action) { new Thread(action, "Email account").start(); }

    private void showAccount() {
        correctionAccountChanged();
        stop();
        LinearLayout box = column();
        box.setPadding(dp(16), 0, dp(16), 0);
        TextView status = text(account.signedIn() ? "Registered email: " + account.email()
            : "Use your Lotus Raga email and password on web and Android.", 14);
        box.addView(status);
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("Your practice account").setView(box)
            .setNegativeButton("Close", null).create();
        if (account.signedIn()) {
            box.addView(button("Refresh membership", () -> refreshAccount(status, false)));
            box.addView(button("Pay / retry renewal", this::payRenewal));
            box.addView(button("Send email verification", () -> accountWork(() -> { try { account.verifyEmail();
                runOnUiThread(() -> status.setText("Verification email sent. Check your inbox, then refresh membership.")); }
                catch (Exception e) { runOnUiThread(() -> status.setText(e.getMessage())); } })));
            Button refreshAllowance = button("Refresh daily allowance", () -> refreshAccount(status, false));
            box.addView(refreshAllowance);
            membershipSession.check(accountIdentity(), account::access, (result, error) -> runOnUiThread(() -> {
                // The check can finish after the activity is gone, so results arriving after
                // destruction are dropped instead of writing to a dead dialog.
                if (isDestroyed()) return;
                if (error != null) status.setText("Connect to verify your account. After verification, practice works offline.");
                else { accountStatus(status, result); refreshAllowance.setEnabled(true); }
            }));
            box.addView(button("Monthly premium · Local price", () -> subscribe("monthly")));
            box.addView(button("Annual premium · Local price", () -> subscribe("yearly")));
            // Playback stops before the session is signed out. All cached membership, the
            // allowance and verifiedUntil are then cleared, and the dialog is rebuilt so it shows
            // the signed-out form.
            box.addView(button("Sign out", () -> { stop(); account.signout(); correctionAccountChanged();
                membershipSession.clear(); allowance().clear(); verifiedUntil = 0; dlg.dismiss(); showAccount(); }));
        } else {
            box.addView(button("Continue with Google / Gmail", () -> googleLogin(dlg, status)));
            box.addView(text("Or use email and password", 12));
            EditText email = new EditText(this), password = new EditText(this);
            email.setHint("Registered email address"); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            password.setHint("Password"); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            box.addView(email); box.addView(password);
            // The loop builds the Sign in button and then the Create account button. Each click
            // handler captures its own create value.
            for (boolean create : new boolean[]{false, true}) {
                // The listener is a placeholder. The real one is set next because it needs a
                // reference to this same button to disable it.
                Button go = button(create ? "Create account" : "Sign in", () -> {});
                go.setOnClickListener(v -> {
                    String e = email.getText().toString().trim(), p = password.getText().toString();
                    // The password is not trimmed, so spaces count toward the six-character
                    // minimum.
                    if (!Patterns.EMAIL_ADDRESS.matcher(e).matches() || p.length() < 6) {
                        status.setText("Enter your email and a password of at least six characters."); return;
                    }
                    // Disabling the button prevents duplicate submissions. It is re-enabled only
                    // on failure, because on success the dialog is dismissed.
                    go.setEnabled(false);
                    accountWork(() -> { try { account.login(e, p, create); runOnUiThread(() -> {
                        password.setText(""); dlg.dismiss(); correctionAccountChanged(); membershipSession.clear(); showAccount(); checkOpeningMembership(); });
                    } catch (Exception ex) { runOnUiThread(() -> { status.setText(ex.getMessage()); go.setEnabled(true); }); } });
                });
                box.addView(go);
            }
            box.addView(button("Forgot password?", () -> {
                String e = email.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) { status.setText("Enter your registered email first."); return; }
                accountWork(() -> { try { account.reset(e); runOnUiThread(() -> status.setText("If an account exists, a reset link will arrive in your inbox.")); }
                    catch (Exception ex) { runOnUiThread(() -> status.setText(ex.getMessage())); } });
            }));
        }
        box.addView(text("2 minutes free daily without login. Choose a plan to see your local currency price before payment. Razorpay subscriptions renew automatically until cancelled.", 12));
        dlg.show();
    }

    private GoogleSignIn googleSession() { return ((RiyazApplication) getApplication()).googleSignIn(); }

    private void googleLogin(AlertDialog dlg, TextView status) {
        googleDialog = dlg;
        googleInfo = status;
        if (googleSession().start())
            status.setText("Opening secure Google sign-in in your browser…");
        else
            status.setText("Finish Google sign-in in your browser, then return here. It can take a few seconds to connect.");
    }

    private void refreshAccount(TextView status, boolean preview) {
        status.setText("Checking your registered account…");
        accountWork(() -> {
            try { JSONObject access = preview ? account.trial() : account.refreshMembership();
                runOnUiThread(() -> accountStatus(status, access)); }
            catch (Exception e) { runOnUiThread(() -> status.setText(e.getMessage())); }
        });
    }

    private void accountStatus(TextView status, JSONObject access) {
        membershipSession.record(access, accountIdentity());
        allowance().verify(accountIdentity());
        updateSessionStatus();
        if (access.optBoolean("enabled")) {
            // verifiedUntil changes only when the account is enabled. It becomes 0 when access is
            // false, and it keeps its old value when the account is not enabled.
            verifiedUntil = access.optBoolean("access") ? access.optLong("expiresAt") : 0L;
            if (!entitled()) stop();
        }
        String state = access.optString("state"), line;
        if (access.optBoolean("complimentary")) line = "Complimentary access from Lotus Raga · unlimited practice.";
        else if (!access.optBoolean("enabled")) line = "Preview access. Trials and payments are not activated yet.";
        else if (state.equals("owner")) line = "Owner access is active.";
        else if (state.equals("verify-email")) line = "Verify your email, then refresh membership.";
        else if (state.equals("trial")) line = "Daily practice: " + format(dailyRemaining()) + " remaining today";
        else if (state.equals("subscribed")) line = "Subscription active until " + new Date(access.optLong("expiresAt"));
        else if (state.equals("new")) line = "Daily free practice: " + format(dailyRemaining()) + " remaining today.";
        else line = "No active subscription. Your account is connected.";
        // When the user is not entitled, this overrides whatever state line was chosen above.
        if (!entitled()) line = "Connect to refresh your daily allowance, or subscribe for unlimited practice.";
        status.setText("Registered email: " + account.email() + "\n" + line
            + (access.optBoolean("complimentary") ? "" : "\n" + access.optString("renewalMessage")));
    }

    private void payRenewal() {
        if (!account.signedIn()) { showAccount(); return; }
        toast("Checking renewal payment…");
        accountWork(() -> {
            try {
                JSONObject link = account.renewPayment();
                // A renewal that is already paid skips the browser and only refreshes membership.
                if (link.optBoolean("alreadyPaid")) { runOnUiThread(this::refreshAfterRenewal); return; }
                Uri url = Uri.parse(link.getString("paymentUrl"));
                // Only https links to exactly these hosts are opened. Any other subdomain or
                // scheme is rejected before a browser is launched.
                if (!"https".equals(url.getScheme()) || !Arrays.asList("rzp.io", "razorpay.com", "api.razorpay.com").contains(url.getHost()))
                    throw new IOException("Payment link could not be verified.");
                // This flag makes onResume refresh membership once the user returns from the
                // browser.
                runOnUiThread(() -> { renewalBrowserPending = true; startActivity(new Intent(Intent.ACTION_VIEW, url)); });
            } catch (Exception e) { runOnUiThread(() -> toast(e.getMessage())); }
        });
    }

    private void refreshAfterRenewal() {
        String identity = accountIdentity();
        accountWork(() -> {
            try { JSONObject access = account.refreshMembership(); runOnUiThread(() -> {
                // The identity is captured before the background call. If the account changed
                // while the call was running, the stale result is discarded rather than recorded
                // under the new account.
                if (!identity.equals(accountIdentity())) return;
                // The session is cleared before recording, so the fresh result replaces any
                // earlier one instead of merging with it.
                membershipSession.clear(); membershipSession.record(access, identity);
                allowance().verify(identity); updateSessionStatus();
                toast(access.optBoolean("renewalRequired") ? "Renewal is still awaiting payment. Refresh Account shortly after paying." : "Membership updated.");
            }); } catch (Exception e) { runOnUiThread(() -> toast(e.getMessage())); }
        });
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    @Override protected void onResume() {
        super.onResume();
        if (studentPracticeSync != null) studentPracticeSync.schedule();
        // Each resume re-reads the account, reattaches the Google observer and rechecks
        // membership, because sign-in may have finished in the browser.
        if (account != null) { correctionAccountChanged(); googleSession().observe(googleObserver); googleSession().resume(); checkOpeningMembership(); }
        if (!isCarnatic()) syncCatalog(false);
        if (playBilling != null) playBilling.restore();
        if (playback != null) playback.observe(this::syncPlayback);
        if (renewalBrowserPending && account != null && account.signedIn()) {
            // The flag is reset before refreshing, so one browser trip triggers only one refresh.
            renewalBrowserPending = false;
            refreshAfterRenewal();
        }
    }

    /**
     * Practice tools are paused before the activity's own pause handling.
     */
    @Override protected void onPause() { if (practiceTools != null) practiceTools.onPause(); super.onPause(); }

    /**
     * Observers are detached on stop and attached again in onResume, so callbacks reach only a
     * visible activity.
     */
    @Override protected void onStop() { googleSession().detach(googleObserver); if (playback != null) playback.observe(null); super.onStop(); }

    @Override protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("tradition", tradition);
        if (selected != null) {
            bundle.putString("exercise", selected.id);
            bundle.putInt("index", index);
            bundle.putInt("rounds", rounds);
            // The saved session includes the time of the current run. For example, sessionMs 60000
            // while playing for 10 s saves 70000.
            bundle.putLong("session", sessionMs + (playing ? SystemClock.elapsedRealtime() - started : 0));
            bundle.putLong("base", totalBase);
        }
    }

    @Override protected void onDestroy() {
        if (studentPracticeSync != null) studentPracticeSync.close();
        // OnBackInvokedDispatcher exists only from API 33. On older versions no callback was
        // registered, so none is removed.
        if (Build.VERSION.SDK_INT >= 33 && appBackCallback != null)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(appBackCallback);
        if (playBilling != null) playBilling.close();
        googleSession().detach(googleObserver);
        if (playback != null) playback.observe(null);
        // unregisterReceiver throws if the receiver is not registered. That case is ignored so
        // destruction always reaches super.
        try { unregisterReceiver(noisy); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override public void onBackPressed() { navigateBack(); }

    private PlaybackPlan dronePlan() {
        return new PlaybackPlan(Collections.singletonList(new Swara(0,0,0)), 60, 1, tonic, 0,
            soundChoice(), false, false, true, Tala.COMMON, fineTune)
            .withTanpura(true, prefs.getString("tanpura-first", "Pa"), prefs.getInt("tanpura-volume", 35));
    }

    private void toggleTanpuraOnly() {
        // A second tap stops the drone while it is active, instead of restarting it.
        if (tanpuraOnly && playback.active()) { stop(); return; }
        authorizePractice(() -> {
        stop(); tanpuraOnly = true; droneExercise = new NativeLibrary.Exercise();
        droneExercise.id = "tanpura-only"; droneExercise.title = "Tanpura";
        droneExercise.notes.add(new Swara(0,0,0));
        playback.start(droneExercise, droneExercise, dronePlan(), accountIdentity(), 0, 0,
            false, prefs.getInt("volume", 85) / 100f); syncPlayback();
        }, true);
    }

    private void editPhrase(NativeLibrary.Exercise editing) {
        stop();
        String owner = accountIdentity();
        LinearLayout box = column();
        EditText notes = new EditText(this); notes.setHint("Phrase notes");
        if (editing != null) { StringBuilder old = new StringBuilder();
            for (Swara swara : editing.notes) old.append(swara.encode()).append(' ');
            notes.setText(old.toString()); }
        box.addView(text("Phrase practice", 21));
        box.addView(text("Tap notes to build a phrase. The whole phrase repeats.", 14));
        box.addView(notes); box.addView(new NativeSwaraEntry(this, notes, notes));
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        AlertDialog editor = new AlertDialog.Builder(this).setView(scroll)
            .setPositiveButton("Save phrase", null).setNegativeButton("Cancel", null).create();
        editor.setOnShowListener(dialog -> editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // The owner is captured when the editor opens. Saving is refused if the account
                // changed since then, so a phrase cannot be saved under a different owner.
                if (!owner.equals(accountIdentity())) throw new IllegalArgumentException("Account changed. Reopen editor.");
                // Whitespace right after "(" is removed, so "( Sa" becomes the single token "(Sa"
                // when the text is split.
                String raw = notes.getText().toString().replaceAll("\\(\\s+","(").trim();
                // Empty text gives zero notes. Splitting an empty string would instead give one
                // empty token.
                String[] parts = raw.isEmpty() ? new String[0] : raw.split("\\s+"); int n = parts.length;
                NativeLibrary.Exercise exercise = PersonalTeachingLesson.clean(new JSONObject()
                    .put("title", editing == null ? "My phrase" : editing.title).put("lessonType", "phrase")
                    .put("ragaId", "__phrase__").put("tala", "Custom").put("taalName", "Phrase")
                    .put("beatsPerCycle", n).put("talaGroups", new JSONArray().put(n)).put("subdivision", 1)
                    .put("cycles", new JSONArray().put(new JSONArray(Arrays.asList(parts)))).put("cycleLabels", new JSONArray().put("Phrase"))
                    .put("id", editing == null ? "personal-" + UUID.randomUUID() : editing.id).put("source", "On this device")
                    .put("owner", owner).put("practiceScope", "phrase").put("tradition", tradition));
                library.save(exercise);
                editor.dismiss();
                open(exercise);
            } catch (Exception error) { toast(error.getMessage()); }
        }));
        editor.show();
    }

    private void tanpuraSettings() {
        LinearLayout box = column();
        String[] names = {"Sa", "Komal Re", "Re", "Komal Ga", "Ga", "Ma", "Teevra Ma", "Pa", "Komal Dha", "Dha", "Komal Ni", "Ni"};
        box.addView(text("One pluck every 3.25 seconds", 14));
        // An unknown stored name gives indexOf -1, which is clamped to the first entry, Sa.
        box.addView(select("First string", names, Math.max(0, Arrays.asList(names).indexOf(prefs.getString("tanpura-first", "Pa"))), position -> {
            prefs.edit().putString("tanpura-first", names[position]).apply(); applyLiveSettings();
        }));
        SeekBar volume = new SeekBar(this); volume.setMax(100); volume.setProgress(prefs.getInt("tanpura-volume", 35));
        volume.setContentDescription("Tanpura volume");
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int p, boolean user){
            // Only user-driven changes are saved. The initial setProgress call does not write the
            // preference.
            if (user) { prefs.edit().putInt("tanpura-volume", p).apply(); applyLiveSettings(); } }
            public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){} });
        box.addView(volume);
        new AlertDialog.Builder(this).setTitle("Tanpura").setView(box).setPositiveButton("Done", null).show();
    }

    private void showPhrases() {
        // The one-element array lets the button lambdas reach the dialog, which is created after
        // the buttons.
        LinearLayout box = column(); AlertDialog[] holder = new AlertDialog[1];
        box.addView(button("+ Add phrase notes", () -> { holder[0].dismiss(); editPhrase(null); }));
        for (NativeLibrary.Exercise item : library.exercises) if (item.lessonType.equals("phrase")
            && item.owner.equals(accountIdentity()) && item.tradition.equals(tradition)
            && !prefs.getString("removed-practice:" + accountIdentity(), "|").contains("|" + item.id + "|")) {
            StringBuilder label = new StringBuilder(); for (Swara swara : item.notes) label.append(swara.encode()).append(' ');
            box.addView(button(label.toString(), () -> { holder[0].dismiss(); open(item); }));
        }
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        holder[0] = new AlertDialog.Builder(this).setTitle("Phrase practice").setView(scroll)
            .setNegativeButton("Close", null).create(); holder[0].show();
    }

    private interface SelectAction { void choose(int position); }
    private interface CheckAction { void set(boolean value); }

}
