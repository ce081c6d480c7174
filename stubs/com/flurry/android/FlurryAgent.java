// Stand-in for Flurry Analytics' FlurryAgent (analytics service, not served): sessions, user ids
// and events went to Flurry's servers; here they go nowhere.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    public static void setUserId(String userId) { }

    public static void logEvent(String eventName) { }

    public static void logEvent(String eventName, Map<String, String> parameters) { }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) { }

    public static void endTimedEvent(String eventName) { }

    public static class Builder {
        public Builder withLogEnabled(boolean enabled) { return this; }

        public Builder withCaptureUncaughtExceptions(boolean capture) { return this; }

        public Builder withContinueSessionMillis(long millis) { return this; }

        public void build(Context context, String apiKey) { }
    }
}
