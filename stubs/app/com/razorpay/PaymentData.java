package com.razorpay;

import org.json.JSONObject;

/** Stand-in for Razorpay's payment data. */
public class PaymentData {
    public JSONObject getData() { return new JSONObject(); }
    public String getSignature() { return ""; }
}
