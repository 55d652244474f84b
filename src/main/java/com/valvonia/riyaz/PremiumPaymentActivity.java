/*
 * Opens a Razorpay subscription checkout from JSON in the "checkout" intent extra and reports the
 * outcome through the activity result. A successful payment goes to AccountClient.verifyPayment on
 * a worker thread. Only when that call returns does the activity finish with RESULT_OK. A failed
 * verification leaves a pending message and a button to return. A checkout error finishes at once
 * with RESULT_CANCELED.
 */
package com.valvonia.riyaz;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import org.json.JSONObject;

public final class PremiumPaymentActivity extends Activity implements PaymentResultWithDataListener {
    private String subscription = "";
    /**
     * Guards onPaymentSuccess, so a repeated success callback starts only one verification.
     */
    private boolean verifying;
    private TextView status;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        status = new TextView(this);
        status.setText("Opening secure Razorpay checkout…");
        status.setTextColor(0xffe5c485);
        status.setTextSize(20);
        status.setPadding(32, 64, 32, 32);
        status.setBackgroundColor(0xff0c1425);
        setContentView(status);
        try {
            JSONObject checkout = new JSONObject(getIntent().getStringExtra("checkout"));
            subscription = checkout.getString("subscriptionId");
            // The id must be "sub_" followed by one or more letters or digits. "sub_A1" passes,
            // while "sub_" or "sub_A-1" throws. That case lands in the catch, the same as
            // malformed JSON or a missing key.
            if (!subscription.matches("sub_[A-Za-z0-9]+")) throw new Exception();
            // Checkout opens only on a fresh start, so recreating the activity does not open a
            // second checkout.
            if (saved == null) {
                Checkout payment = new Checkout();
                payment.setKeyID(checkout.getString("keyId"));
                JSONObject options = new JSONObject()
                        .put("name", "Saralai Varisai Studio")
                        .put("description", checkout.getString("label") + " · auto-renews until cancelled")
                        .put("subscription_id", subscription)
                        .put("prefill", new JSONObject().put("email", checkout.optString("email")))
                        .put("theme", new JSONObject().put("color", "#17243B"));
                payment.open(this, options);
            }
        } catch (Exception error) {
            status.setText("Checkout could not open. Please return and try again.");
        }
    }

    @Override public void onPaymentSuccess(String paymentId, PaymentData data) {
        if (verifying) return;
        verifying = true;
        status.setText("Verifying payment securely…");
        new Thread(() -> {
            try {
                JSONObject payment = data.getData();
                JSONObject verification = new JSONObject()
                        .put("razorpay_payment_id", paymentId)
                        .put("razorpay_subscription_id", subscription)
                        .put("razorpay_signature", payment.optString("razorpay_signature", data.getSignature()));
                // Any exception thrown here skips setResult and falls to the catch below.
                new AccountClient(this).verifyPayment(verification);
                runOnUiThread(() -> { setResult(RESULT_OK); finish(); });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    status.setText("Payment confirmation is pending. Return to Account and refresh membership. Do not pay again.");
                    Button close = new Button(this);
                    close.setText("Return to account");
                    close.setOnClickListener(view -> finish());
                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    ((ViewGroup) status.getParent()).removeView(status);
                    layout.addView(status);
                    layout.addView(close);
                    setContentView(layout);
                });
            }
        }, "Verify Razorpay payment").start();
    }

    @Override public void onPaymentError(int code, String description, PaymentData data) {
        status.setText("Payment was cancelled or could not complete. Your practice allowance is unchanged.");
        setResult(RESULT_CANCELED);
        finish();
    }
}
