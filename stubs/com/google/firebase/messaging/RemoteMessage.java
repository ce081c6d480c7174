// Stand-in for Firebase Cloud Messaging's RemoteMessage: getFrom() the sender, getData() the data
// payload, toIntent() the message as an Intent (for Mixpanel's notification builder). A message
// is built from the Bundle a push delivers.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Intent toIntent() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(bundle);
    }
}
