package com.valvonia.riyaz;

import org.json.JSONObject;

/** The reminder shown when a membership needs renewal. */
final class RenewalNotice {
    private static final long DAY = 86_400_000L;

    /** "" unless the record asks for renewal or paid access ends within three days. */
    static String text(JSONObject cached, long remaining) {
        if (cached == null) return "";
        if (cached.optBoolean("renewalRequired")) return "Renewal payment is due. Tap to pay or retry renewal.";
        if (remaining <= 0 || remaining > 3 * DAY) return "";
        long days = (remaining + DAY - 1) / DAY;
        return "Premium ends in " + (days == 1 ? "less than a day" : days + " days") + ". Tap to renew.";
    }
}
