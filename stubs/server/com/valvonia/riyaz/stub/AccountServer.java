package com.valvonia.riyaz.stub;

import java.io.IOException;

/** Stand-in for the account server (sign-in, membership, prices, checkout, renewals, Google sign-in) on 127.0.0.1. */
public final class AccountServer {
    public AccountServer(int port) throws IOException { }
    public String url() { return "http://127.0.0.1:0"; }
    public void stop() { }
}
