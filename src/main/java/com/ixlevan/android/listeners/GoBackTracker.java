/*
 * Remembers how a screen was left and, when trackGoBack runs, logs one Flurry event naming that
 * way. The method starts as SLIDE_DOWN and keeps the last value set.
 */
package com.ixlevan.android.listeners;

import com.ixlevan.android.statistics.FlurryEvents;

public class GoBackTracker {
    private DismissMethod dismissMethod = DismissMethod.SLIDE_DOWN;

    public enum DismissMethod {
        BACK,
        HARDWARE_BACK,
        SLIDE_DOWN,
        IGNORE
    }

    public void setDismissMethod(DismissMethod dismissMethod) {
        this.dismissMethod = dismissMethod;
    }

    public void trackGoBack() {
        String value = null;
        // IGNORE maps to no value, so no event is logged for it.
        switch (dismissMethod) {
            case BACK:
                value = "Click Back";
                break;
            case HARDWARE_BACK:
                value = "Click Hardware Back";
                break;
            case SLIDE_DOWN:
                value = "Slide";
                break;
        }
        if (value != null) {
            FlurryEvents.logEventWithNamedParam("Go Back to Last Screen", "Action", value);
        }
    }
}
