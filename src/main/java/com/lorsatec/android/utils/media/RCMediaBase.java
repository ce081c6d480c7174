/*
 * Shared part of the call audio managers. Subclasses assign the audio and telephony services and
 * implement the routing and notification methods. This class answers call-state queries, turns
 * mode and route numbers into log names, and takes and releases audio focus. Every query and focus
 * method does nothing, or returns false, while its service field is still null.
 */
package com.lorsatec.android.utils.media;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

/**
 * Base of the call audio manager: holds the audio services, the current mode (0 idle, 1 speaker,
 * 2 internal, 3 in call) and route (0 internal, 1 speaker, 2 bluetooth, 3 wired headset), and
 * takes audio focus on one stream.
 */
public abstract class RCMediaBase {
    private static final String[] MODE_TAGS = {"IDLE", "SPEAKER", "INTERNAL", "IN_CALL"};
    private static final String[] ROUTE_TAGS = {"INTERNAL", "SPEAKER", "BLUETOOTH", "HEADSET"};

    protected AudioManager mAudioManager;
    protected TelephonyManager mTelephonyManager;
    protected int mAudioRoute = 0;
    protected int mMode = 0;
    protected SharedPreferences mPrefs;

    /**
     * Stream given to every focus request; fixed per instance by the subclass constructor.
     */
    private final int mFocusStream;
    private AudioManager.OnAudioFocusChangeListener mFocusListener;

    protected RCMediaBase(int focusStream) {
        mFocusStream = focusStream;
    }

    /** True while a cellular call rings or is off hook. */
    public boolean isNativeCallActive() {
        return mTelephonyManager != null && mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public boolean isInCallMode() {
        if (mAudioManager == null) {
            return false;
        }
        int mode = mAudioManager.getMode();
        // Both the telephony call mode and the communication mode used for VoIP audio count.
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    protected static String getModeTag(int mode) {
        // Out-of-range values still give a readable name, e.g. getModeTag(5) returns "MODE_5" and
        // getRouteTag(-1) returns "ROUTE_-1".
        return mode >= 0 && mode < MODE_TAGS.length ? MODE_TAGS[mode] : "MODE_" + mode;
    }

    protected static String getRouteTag(int route) {
        return route >= 0 && route < ROUTE_TAGS.length ? ROUTE_TAGS[route] : "ROUTE_" + route;
    }

    protected void setAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener) {
        mFocusListener = listener;
    }

    protected void focus() {
        if (mAudioManager != null) {
            // Set the listener before this call: abandonAudioFocus matches the request by its
            // listener, so swapping listeners between focus() and unFocus() releases a different
            // request than the one taken.
            mAudioManager.requestAudioFocus(mFocusListener, mFocusStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    protected void unFocus() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mFocusListener);
        }
    }

    public abstract void routeInternal();

    public abstract void routeSpeaker();

    public abstract void routeBluetooth();

    public abstract void toggleSpeaker();

    public abstract void toggleBluetooth();

    public abstract void notifyBluetoothConnectedState(boolean connected);

    public abstract void notifyBluetoothRouteChanged(boolean forceRoute);

    public abstract void notifyHeadsetRouteChanged(boolean connected);

    public abstract void notifyRouteChanged();
}
