package com.razorpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;

/** Stand-in for Razorpay's checkout, a billing service: it answers unpaid with a payment error. */
public class Checkout {
    public void setKeyID(String keyId) { }
    /** No payment can be taken here: the activity hears a payment error on the main thread, as Razorpay reports a cancel. */
    public void open(Activity activity, JSONObject options) {
        if (activity instanceof PaymentResultWithDataListener) new Handler(Looper.getMainLooper()).post(() ->
                ((PaymentResultWithDataListener) activity).onPaymentError(0, "Payment cancelled: no billing service in this build.", new PaymentData()));
    }
}
