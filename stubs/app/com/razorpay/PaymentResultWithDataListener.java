package com.razorpay;

/** Stand-in for Razorpay's payment result listener. */
public interface PaymentResultWithDataListener {
    void onPaymentSuccess(String paymentId, PaymentData data);
    void onPaymentError(int code, String description, PaymentData data);
}
