package com.valvonia.riyaz;

/** Google Play billing. */
final class PlayStoreBilling {
    String price(String plan) { return ""; }
    void restore() { }
    void manage() { }
    void close() { }
}
