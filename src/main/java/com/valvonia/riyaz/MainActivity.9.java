package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private NativeLibrary library;
    private MembershipAccess access;
    private AccountClient account;
    private SessionMembership membershipSession;
    private long verifiedUntil;
    private PlayStoreBilling playBilling;
    private PracticePlayback playback;
    private AlertDialog membershipDialog;
    private long lastLibraryCheck;
    private boolean catalogLoading;
    private String exportText;
    private CustomRaga customRaga;
    private String customCopyId;
    private NativeLibrary.Exercise selected;
    private boolean homeVisible;
    private String tradition;
    private int melakarta;
    
    /**
     * Assignments always sync first, even for Carnatic or while a catalog fetch is running.
     * Automatic calls run at most once per 60 s. The timestamp is set before the request, so a
     * failed attempt also starts the wait. catalogLoading is cleared on the UI thread on every
     * path, including failure.
     */
    private void syncCatalog(boolean manual) {
        syncAssignments(manual);
        if (isCarnatic() || library == null || catalogLoading) return;
        if (!manual && System.currentTimeMillis() - lastLibraryCheck < 60_000L) return;
        lastLibraryCheck = System.currentTimeMillis();
        catalogLoading = true;
        if (manual) toast("Checking shared ragas and alankars…");
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://music-app.example/resources/practice-catalog?includeRagaAlankars=1").openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                // Redirects are not followed. A 3xx response therefore fails the 200 check and the
                // offline library is kept.
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != 200) throw new IOException("Shared library unavailable. Offline library kept.");
                JSONObject response;
                try (InputStream in = connection.getInputStream()) {
                    response = new JSONObject(NativeLibrary.read(in, 4_000_000));
                }
                JSONArray shared = response.getJSONArray("library");
                JSONArray reviewedRagas = response.getJSONArray("ragas");
                // Every raga is parsed before anything is written. Over 300 entries, or one bad
                // entry, throws to the outer catch, so nothing is cached or merged.
                if (reviewedRagas.length() > 300) throw new IOException("Library too large");
                for (int index = 0; index < reviewedRagas.length(); index++)
                    CustomRaga.read(reviewedRagas.getJSONObject(index));
                // The ragas go to a .tmp file and are synced to disk. Only a successful merge on
                // the UI thread renames the file to reviewed-ragas.json. While playback is active,
                // or after the activity is destroyed, the live file stays as it was.
                File ragaCache = new File(getFilesDir(), "reviewed-ragas.tmp");
                try (FileOutputStream out = new FileOutputStream(ragaCache)) {
                    out.write(reviewedRagas.toString().getBytes("UTF-8"));
                    out.getFD().sync();
                }
                runOnUiThread(() -> {
                    catalogLoading = false;
                    // The flag is cleared before this check so that it cannot stay set after the
                    // activity is gone.
                    if (isDestroyed()) return;
                    // The fetched update is dropped, not queued. The next sync downloads it again.
                    if (playback.active()) {
                        if (manual) toast("Stop playback, then sync to apply the library update.");
                        return;
                    }
                    try {
                        library.mergeShared(shared);
                        if (!ragaCache.renameTo(new File(getFilesDir(), "reviewed-ragas.json")))
                            throw new IOException();
                        // The cached raga is cleared so that restoreCustomRaga reloads it from the
                        // freshly renamed file.
                        customRaga = null;
                        restoreCustomRaga(); customCopyId = "";
                        // The catalog is only redrawn when no exercise is open and the home screen
                        // is not showing.
                        if (selected == null && !homeVisible) showCatalog("");
                        if (manual) toast("Shared ragas and alankars updated. Personal edits kept.");
                    } catch (Exception ignored) {
                        if (manual) toast("Could not apply update. Retry sync.");
                    }
                });
            } catch (Exception ignored) {
                // Network, HTTP, JSON and file errors all end here and show the same connection
                // message.
                runOnUiThread(() -> { catalogLoading = false; if (manual) toast("Cannot connect. Offline library kept."); });
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "Shared library sync").start();
    }
    private void importFile() {
        stop();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // 41: open a file to import
        startActivityForResult(intent, 41);
    }
    private void export() {
        if (selected == null) return;
        stop();
        try {
            // The encoded text is kept in exportText until request 42 returns and writes it to the
            // chosen document.
            exportText = NativeLibrary.encode(selected).toString(2);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/json");
            intent.putExtra(Intent.EXTRA_TITLE, "valvonia.json");
            // 42: create a file for export
            startActivityForResult(intent, 42);
        } catch (Exception e) {
            toast("Could not export this valvonia.");
        }
    }
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 43: returning from login
        if (request == 43) {
            membershipSession.clear();
            allowance().clear();
            checkOpeningMembership();
            return;
        }
        // File requests need RESULT_OK and a Uri. A cancelled picker does nothing.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            if (request == 41) {
                String text;
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    text = NativeLibrary.read(in, 256 * 1024);
                }
                // Hindustani JSON with any lesson key is imported as a personal lesson instead of
                // an exercise. It is attached to the selected raga's id and returns before the
                // exercise is saved.
                if (!isCarnatic() && text.trim().startsWith("{")) {
                    JSONObject imported = new JSONObject(text);
                    if (imported.has("format") || imported.has("lines")
                        || imported.has("lessonType") || imported.has("composition")) {
                        if (!ragaSelected()) throw new IllegalArgumentException(
                            "Choose the destination raga, then import again.");
                        JSONObject lesson = CompositionImport.read(text, customRaga.id);
                        PersonalTeachingLesson.clean(lesson);
                        editPersonalLesson(null, lesson.optString("lessonType", "composition"), lesson);
                        return;
                    }
                }
                NativeLibrary.Exercise imported;
                // Any other JSON is decoded as an exercise, whatever the tradition.
                if (text.trim().startsWith("{")) {
                    imported = NativeLibrary.decode(new JSONObject(text));
                } else if (isCarnatic()) {
                    // An optional leading "VARISAI:" label, in any case, is removed. The rest
                    // becomes the varisai in Adi tala.
                    imported = CarnaticMusic.custom(null, "Imported varisai",
                        text.replaceFirst("(?i)^\\s*VARISAI\\s*:\\s*", ""), "Adi");
                } else {
                    // (?is) lets the groups span lines. For example, "aroha: S R G\nAVAROHA: G R
                    // S" gives "S R G" and "G R S".
                    Matcher matcher = Pattern.compile("(?is)^\\s*AROHA\\s*:\\s*(.*?)\\s*AVAROHA\\s*:\\s*(.*?)\\s*$").matcher(text);
                    if (!matcher.matches()) throw new IllegalArgumentException("Text files need AROHA: and AVAROHA: labels");
                    imported = NativeLibrary.fromText(null, "Imported valvonia", matcher.group(1), matcher.group(2));
                }
                // Source, tradition, owner and scope are always overwritten, so values inside the
                // file are not kept.
                imported.source = "On this device";
                imported.tradition = tradition;
                if (!isCarnatic()) {
                    imported.owner = accountIdentity();
                    imported.practiceScope = additionScope();
                }
                if (isCarnatic()) {
                    imported.category = "My Varisai";
                    imported.owner = accountIdentity();
                    // For example, melakarta 29 gives scope "melakarta:29".
                    imported.practiceScope = "melakarta:" + melakarta;
                }
                library.save(imported);
                open(imported);
            } else if (request == 42) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    out.write(exportText.getBytes("UTF-8"));
                }
                toast("Valvonia exported.");
            }
        } catch (Exception e) {
            // The IllegalArgumentException messages above are written to be shown to the user as
            // they are.
            toast(e.getMessage() == null ? "The file could not be opened." : e.getMessage());
        }
    }
    private void showPlayMembership() {
        stop();
        LinearLayout root = column();
        root.setPadding(dp(18), dp(8), dp(18), dp(8));
        root.addView(text("Saralai Varisai Studio Premium", 22));
        root.addView(text("All features free for two minutes daily without login. Premium gives unlimited practice in this app. Subscriptions renew through Google Play until cancelled.", 14));
        root.addView(button(account.signedIn() ? "Your account" : "Google / email login", this::showAccount));
        root.addView(button("Monthly · " + playBilling.price("monthly"), () -> subscribe("monthly")));
        root.addView(button("Yearly · " + playBilling.price("yearly"), () -> subscribe("yearly")));
        root.addView(text("The final price, currency, billing period and renewal terms are shown by Google Play before payment. No payment is taken by this app directly.", 12));
        // Restoring purchases requires a signed-in account. Otherwise the account screen opens.
        root.addView(button("Restore purchases", () -> { if (!account.signedIn()) { showAccount(); return; } playBilling.restore(); }));
        root.addView(button("Manage Google Play subscription", () -> playBilling.manage()));
        root.addView(button("Privacy policy", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music-app.example/privacy")))));
        root.addView(button("Delete account", this::deleteAccountRequest));
        ScrollView scroll = new ScrollView(this); scroll.addView(root);
        new AlertDialog.Builder(this).setView(scroll).setPositiveButton("Close", null).show();
    }
    private void addPlayAccount(LinearLayout root, TextView status, AlertDialog dialog) {
        root.addView(button("Refresh membership", () -> refreshAccount(status, false)));
        root.addView(button("Restore Google Play purchases", () -> playBilling.restore()));
        root.addView(button("Monthly · " + playBilling.price("monthly"), () -> subscribe("monthly")));
        root.addView(button("Yearly · " + playBilling.price("yearly"), () -> subscribe("yearly")));
        root.addView(button("Manage Google Play subscription", () -> playBilling.manage()));
        root.addView(button("Verify email", () -> accountWork(() -> {
            try { account.verifyEmail();
                runOnUiThread(() -> status.setText("Verification email sent. Check your inbox and refresh membership."));
            } catch (Exception e) { runOnUiThread(() -> status.setText(e.getMessage())); }
        })));
        root.addView(button("Delete account", this::deleteAccountRequest));
        // Clearing the session and setting verifiedUntil to 0 ends any cached premium access for
        // the old account.
        root.addView(button("Sign out", () -> { stop(); account.signout(); correctionAccountChanged(); membershipSession.clear(); verifiedUntil = 0; dialog.dismiss(); showAccount(); }));
        membershipSession.check(accountIdentity(), account::access,
            (access, error) -> runOnUiThread(() -> { if (isDestroyed()) return;
                if (error == null) accountStatus(status, access); else status.setText(
                    "Reconnect to verify premium access. Your daily free practice remains available."); }));
        playBilling.restore();
    }
    
    private void deleteAccountRequest() {
        new AlertDialog.Builder(this).setTitle("Delete your account")
            .setMessage("Request deletion of your Example Music login and associated data from your registered email. If you have a Google Play subscription, cancel future renewals in Google Play separately.")
            .setPositiveButton("Request deletion", (dialog, which) -> {
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:deletion@music-app.example?subject=Example%20Music%20Account%20Deletion"));
                // With no mail app able to take mailto, the deletion web page opens instead.
                try { startActivity(email); } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music-app.example/account-deletion")));
                }
            }).setNegativeButton("Cancel", null).show();
    }
    private TextView priceOffer() {
        SpannableString price = new SpannableString("₹399/month → ₹199/month\n₹3,999/year → ₹1,999/year\n50% off");
        price.setSpan(new StrikethroughSpan(), 0, "₹399/month".length(), 0);
        // Span offsets come from string lengths. The first line including its newline is 10 + 3 +
        // 10 + 1 = 24 chars, so the yearly strike covers 24 to 35. Edit these literals together
        // with the text above.
        int year = "₹399/month → ₹199/month\n".length();
        price.setSpan(new StrikethroughSpan(), year, year + "₹3,999/year".length(), 0);
        TextView view = text("", 17); view.setText(price); return view;
    }
    private void showMembership() { stop(); LinearLayout root = column();
        root.setPadding(dp(20), dp(8), dp(20), dp(8));
        root.addView(text("Your practice account", 22));
        root.addView(text(account.signedIn() ? account.email() : "Two minutes daily without login. Sign in for subscriptions or granted access.", 14));
        root.addView(button(account.signedIn() ? "Manage email account" : "Email login / Register", () -> { membershipDialog.dismiss(); showAccount(); }));
        root.addView(text("2 minutes free daily without login. Choose a plan to see your local currency price before payment. Razorpay subscriptions renew automatically until cancelled.", 14));
        root.addView(button("Monthly · View local price", () -> subscribe("monthly")));
        root.addView(button("Yearly · View local price", () -> subscribe("yearly")));
        root.addView(button("Pay / retry renewal", this::payRenewal));
        root.addView(button("Manage / cancel subscription", this::manageSubscription));
        root.addView(text("Practice runs independently on your phone. Enjoy two minutes of practice each day without login. Sign in to subscribe or use complimentary access. Connect once when opening the app to verify membership. Then practice works offline until your verified access expires. Refresh membership online after renewing.", 12));
        root.addView(button("Sound credits", () -> { try (InputStream in = getAssets().open("native/CREDITS.txt")) {
            // A credits asset that is missing or unreadable is ignored silently.
            new AlertDialog.Builder(this).setTitle("Sound credits").setMessage(NativeLibrary.read(in, 10000)).setPositiveButton("Close", null).show(); } catch (Exception ignored) {} }));
        // The dialog is kept in a field so that the login button can dismiss it before the account
        // screen opens.
        membershipDialog = new AlertDialog.Builder(this).setView(root).setPositiveButton("Close", null).create();
        membershipDialog.show(); }
    /**
     * account.access() runs on the worker. All views are built back on the UI thread.
     */
    private void manageSubscription() { if (!account.signedIn()) { showAccount(); return; } toast("Checking this app's subscriptions…"); accountWork(() -> { try { JSONObject state = account.access();
        runOnUiThread(() -> { try { LinearLayout list = column(); list.setPadding(dp(16), dp(10), dp(16), dp(10));
            list.addView(text("Saralai Varisai Studio subscription", 20));
            list.addView(text("Subscriptions apply only to this app. Cancellation keeps any remaining paid access.", 13));
            JSONArray subscriptions = state.optJSONArray("subscriptions"); int active = 0;
            if (subscriptions != null) for (int index = 0; index < subscriptions.length(); index++) {
                JSONObject item = subscriptions.getJSONObject(index); String id = item.getString("id"); String status = item.optString("status");
                // Only uncancelled subscriptions in one of these statuses get a cancel button and
                // count as active.
                if (item.optBoolean("cancelRequested") || !Arrays.asList("created", "active", "authenticated", "pending", "halted").contains(status)) continue;
                active++; list.addView(button("Cancel " + item.optString("billingPeriod", "monthly") + " renewal", () -> new AlertDialog.Builder(this)
                    .setTitle("Cancel future renewals?").setMessage("Any remaining paid access continues until its expiry.")
                    .setNegativeButton("Keep subscription", null)
                    .setPositiveButton("Cancel renewal", (dialog, which) -> accountWork(() -> { try { account.cancelSubscription(id); membershipSession.clear();
                        runOnUiThread(() -> { toast("Future renewals cancelled. Paid access remains until expiry.");
                            checkOpeningMembership(); }); } catch (Exception e) { runOnUiThread(() -> toast(e.getMessage())); } })).show()));
            }
            if (active == 0) list.addView(text("No renewing subscription for this app.", 14));
            new AlertDialog.Builder(this).setView(list).setPositiveButton("Close", null).show(); }
        catch (Exception e) { toast("Could not read subscriptions. Please refresh Account."); } });
    } catch (Exception error) { runOnUiThread(() -> toast(error.getMessage())); } }); }
    private boolean checkoutPending;
    private void subscribe(String billingPeriod) { if (!account.signedIn()) { showAccount(); return; }
        // This guard blocks a second pricing request while one is running. It is reset on both
        // success and failure.
        if (checkoutPending) return; checkoutPending = true;
        toast("Preparing secure Razorpay checkout…");
        accountWork(() -> { try { JSONObject prices = account.pricing();
            runOnUiThread(() -> { checkoutPending = false; showLocalPrice(billingPeriod, prices); });
        } catch (Exception error) { runOnUiThread(() -> { checkoutPending = false; toast(error.getMessage()); }); } }); }
    private void showLocalPrice(String billingPeriod, JSONObject prices) {
        new AlertDialog.Builder(this).setTitle("Confirm subscription price")
            .setMessage(prices.optString(billingPeriod + "Label") + " / " +
                (billingPeriod.equals("monthly") ? "month" : "year") + "\n50% off " +
                prices.optString(billingPeriod + "OriginalLabel") + "\nBilled in " +
                prices.optString("currency") + ". Renews automatically until cancelled. Existing subscriptions keep their agreed price.")
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Change currency", (dialog, which) -> {
                // Without a currency list the button does nothing. Picking a currency fetches new
                // prices and reopens this dialog.
                JSONArray currencies = prices.optJSONArray("currencies"); if (currencies == null) return;
                String[] names = new String[currencies.length()];
                for (int index = 0; index < names.length; index++) names[index] = currencies.optString(index);
                new AlertDialog.Builder(this).setTitle("Billing currency").setItems(names, (picker, chosen) ->
                    accountWork(() -> { try { JSONObject localized = account.pricing(names[chosen]);
                        runOnUiThread(() -> showLocalPrice(billingPeriod, localized)); } catch (Exception error) { runOnUiThread(() -> toast(error.getMessage())); } })).show(); })
            .setPositiveButton("Continue to Razorpay", (dialog, which) -> beginQuotedCheckout(billingPeriod, prices)).show();
    }
}
