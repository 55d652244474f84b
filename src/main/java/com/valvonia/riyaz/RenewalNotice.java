package com.valvonia.riyaz;

import org.json.JSONObject;

/** The reminder shown when a membership needs renewal. */
final class RenewalNotice {
    static String text(JSONObject cached, long remaining) { return ""; }
}
