package com.valvonia.riyaz;

/** Stand-in for Google Play billing, which no served package provides: it answers unpaid. */
final class PlayStoreBilling {
    String price(String plan) { return "Not available"; }
    void restore() { }
    void manage() { }
    void close() { }
}
