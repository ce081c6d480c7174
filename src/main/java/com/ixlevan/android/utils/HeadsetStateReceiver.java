package com.ixlevan.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;

/**
 * This receiver handles wired headset connection, each of system headset (plug, unplug) events
 * will be handled via {@link #onHeadsetStateChange(int)} method.
 */
public class HeadsetStateReceiver extends BroadcastReceiver {

    private static final String TAG = "HeadsetStateReceiver";

    private static final String EXTRA_HEADSET_NAME = "name";
    private static final String EXTRA_HEADSET_MIC = "microphone";
    private static final String EXTRA_HEADSET_STATE = "state";

    /**
     * Not assigned in this class; subclasses can set it from onHeadsetStateChange.
     */
    protected boolean mConnected;

    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {

        String action = intent.getAction();

        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // A missing state extra defaults to 0, which counts as disconnected.
            int state = intent.getIntExtra("state", 0);
            String name = intent.getStringExtra(EXTRA_HEADSET_NAME);
            // A missing microphone extra defaults to 1, so the log reports a mic.
            int hasMicrophone = intent.getIntExtra(EXTRA_HEADSET_MIC, 1); // 1 if headset has microphone, or 0 otherwise.

            Logger3.verbose(TAG, "HeadsetStateReceiver(), name : " + name
                    + (state == 0 ? ", disconnected" : ", connected")
                    + (hasMicrophone == 0 ? ", without mic" : ", has mic"));

            // Only the state reaches the callback; the name and mic flag are only logged.
            onHeadsetStateChange(state);
        }
    }

    /**
     * Callback for handling headset connection events
     *
     * @param state : 0 if disconnected, otherwise connected
     */
    protected void onHeadsetStateChange(int state) {
    }
}
