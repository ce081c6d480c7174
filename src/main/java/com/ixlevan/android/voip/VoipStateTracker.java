package com.ixlevan.android.voip;

import android.app.Activity;

import com.ixlevan.android.IxleVanApp;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the call screens on display; the app counts as in a call while any of them is.
 */
public final class VoipStateTracker {
    private static final Set<String> activeScreens = new HashSet<>();

    private VoipStateTracker() {
    }

    public static synchronized void setActive(Activity activity, boolean active) {
        String key = activity.getClass().getName() + "@" + System.identityHashCode(activity);
        if (active) {
            activeScreens.add(key);
        } else {
            activeScreens.remove(key);
        }
        IxleVanApp.setInCall(!activeScreens.isEmpty());
    }
}
