package com.valvonia.riyaz;

/** The verified premium access of this launch and how long it lasts. */
final class MembershipAccess {
    long remaining(long now) { return 0; }
}
