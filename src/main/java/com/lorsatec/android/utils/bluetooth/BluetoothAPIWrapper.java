/*
 * Base for the Bluetooth helpers; it stores the AudioManager and RCMediaManager passed to init and
 * keeps one shared instance chosen by reflection from the API level and a flag. getInstance builds
 * the class name and creates the instance once, and clearInstance drops it so the next call
 * chooses again. getNewApiVersion applies the same rule without creating anything.
 */
package com.lorsatec.android.utils.bluetooth;

import android.media.AudioManager;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.AndroidVersion;
import com.lorsatec.android.utils.media.RCMediaManager;

public abstract class BluetoothAPIWrapper {
    private final static String TAG = "[RC]BluetoothAPIWrapper";
    private static BluetoothAPIWrapper instance = null;
    private final static String CLASS_NAME = "com.lorsatec.android.utils.bluetooth.BluetoothAPI";
    AudioManager mAudioManager;
    RCMediaManager mMediaManager;
    ApiVersion mApiVersion = ApiVersion.API3;

    public enum ApiVersion {
        API3,
        API8,
        API8NEW
    }

    /**
     * The flag matters only on the call that creates the instance. A failed creation returns null
     * and is tried again on the next call.
     */
    public static synchronized BluetoothAPIWrapper getInstance( boolean isEnableNewFunction ) {
        if (instance == null) {
            try {
                // On API level 8 and up the name becomes "...BluetoothAPI8New" when the flag is
                // set, else "...BluetoothAPI8"; below that, "...BluetoothAPI3".
                String clazzName = CLASS_NAME + (AndroidVersion.supportsApiLevel(8)?"8":"3");
                if ( AndroidVersion.supportsApiLevel(8) && isEnableNewFunction ) {
                    clazzName += "New";
                }

                // asSubclass throws if the named class does not extend this class, and newInstance
                // needs a no-argument constructor reachable from this package.
                instance = Class.forName(clazzName).asSubclass(BluetoothAPIWrapper.class).newInstance();
            } catch (Throwable e) {
                Logger3.errorWithStack(TAG, "getInstance() unable to instaniate BluetoothWrapper ",e);
                instance = null;
            }
        }
        return instance;
    }

    public void init(AudioManager audioManager, RCMediaManager mediaManager) {
        mAudioManager = audioManager;
        mMediaManager = mediaManager;
    }

    public void destroy() {
        mAudioManager = null;
        mMediaManager = null;
    }

    /**
     * Reports the version set by the existing instance's constructor, API3 by default, whereas
     * getNewApiVersion computes the version from the flag.
     */
    public ApiVersion getOldApiVersion() {
        return mApiVersion;
    }

    public abstract boolean bluetoothHeadsetConnected();

    public static synchronized void clearInstance() {
        instance = null;
    }

    public abstract boolean audioConnected();

    public abstract void setBluetoothOn(boolean on);

    public abstract void prepareSendCompareFlurryEvent();

    /**
     * API level below 8 gives API3, a false flag gives API8, and otherwise API8NEW.
     */
    public static synchronized ApiVersion getNewApiVersion(boolean enable) {
        if ( !AndroidVersion.supportsApiLevel(8)) {
            return ApiVersion.API3;
        }

        if ( !enable ) {
            return ApiVersion.API8;
        }

        return ApiVersion.API8NEW;
    }

}
