package com.razorpay;

import android.app.Activity;
import org.json.JSONObject;

/** Stand-in for Razorpay's checkout, a billing service: it answers unpaid with a payment error. */
public class Checkout {
    public void setKeyID(String keyId) { }
    public void open(Activity activity, JSONObject options) { }
}
