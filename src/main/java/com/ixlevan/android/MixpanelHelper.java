package com.ixlevan.android;

import android.app.Activity;

import com.lorsatec.android.logging.Logger2;

/**
 * Stand-in for the Mixpanel analytics wrapper (an outside analytics service, not rebuilt): it keeps
 * the values handed to it and logs the events, sending nothing.
 */
public class MixpanelHelper {
    private static final String TAG = "[RC]MixpanelHelper";
    private static final MixpanelHelper INSTANCE = new MixpanelHelper();

    private String pushToken;
    private int upgradeToggle;

    public static MixpanelHelper getInstance() {
        return INSTANCE;
    }

    public void trackActivity(Activity activity) {
        Logger2.debug(TAG, "activity " + activity.getClass().getSimpleName());
    }

    public void resetPeople() {
        pushToken = null;
        Logger2.debug(TAG, "resetPeople");
    }

    public void sendPriorityIfAvailable() {
        Logger2.debug(TAG, "sendPriorityIfAvailable");
    }

    public void setUpgradeToggle(int value) {
        upgradeToggle = value;
        Logger2.debug(TAG, "upgrade toggle " + value);
    }

    public void setPushToken(String token) {
        pushToken = token;
    }

    public void openThirdPartyApp(Activity activity) {
        Logger2.debug(TAG, "opened from a third-party app: " + activity.getClass().getSimpleName());
    }
}
