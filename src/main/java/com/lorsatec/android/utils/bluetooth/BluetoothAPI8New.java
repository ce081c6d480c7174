/*
 * Tracks whether a Bluetooth headset is available and routes call audio over SCO through
 * AudioManager, and logs analytics events that compare two ways of detecting the headset and
 * report SCO failures. init asks for a HEADSET profile proxy, which arrives later through
 * mProfileListener, and registers BluetoothReceiver for SCO, adapter, headset and ACL broadcasts.
 * Those callbacks write shared fields such as mConnectedEnable, mBluetoothHeadset,
 * mBluetoothHeadsetName and the OldCode flags, which bluetoothHeadsetConnected, audioConnected and
 * the event methods then read. setBluetoothOn starts or stops SCO, and a headset that connects
 * during an in-app call schedules SCO restarts on mHandler until a SCO-connected broadcast cancels
 * them. init must run before the other calls, and destroy undoes it.
 */
package com.lorsatec.android.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Instances come from BluetoothAPIWrapper.getInstance, by reflection, when the API level is at
 * least 8 and the new-function flag is set.
 */
public class BluetoothAPI8New extends BluetoothAPIWrapper {
    private static final String TAG = "[RC]BluetoothAPI8New";
    private BluetoothReceiver mBluetoothReceiver = null;
    private BluetoothAdapter mAdapter = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so the
     * retry, confirm and ACL-delay runnables all run on that thread.
     */
    private Handler mHandler = new Handler();
    private boolean mAudioBluetooth = false;
    /**
     * Set true when the profile proxy connects or a headset STATE_CONNECTED broadcast arrives, and
     * false on proxy loss or STATE_DISCONNECTED; both connection queries require it.
     */
    private boolean mConnectedEnable = false;
    private BluetoothHeadset mBluetoothHeadset = null;
    private String mBluetoothHeadsetName = "";
    /**
     * With the max of 2 and the 4000 ms interval, a headset connection gives two SCO restarts, at
     * about 4 s and 8 s; at the second, 2 < 2 fails and no third is posted.
     */
    private int mRetryBluetoothScoTimes = 0;
    private int mRetryBluetoothScoTimesMax = 2;
    private int mRetryBluetoothScoInterval = 4 * 1000;
    /**
     * Delay, in ms, between a start that finds no audio connection and the check in
     * onComfirmScoConnectedTimeOut.
     */
    private int mComfirmScoConnectedDelay = 2 * 1000;
    /**
     * Guards start and stop, so that repeated setBluetoothOn calls with the same value do not call
     * AudioManager again.
     */
    private boolean mIsBluetoothSCOStarted = false;
    private final Runnable mRetryBluetoothSco = new Runnable() {
        @Override
        public void run() {
            // retry connecting SCO after a delay
            onRetryBluetoothScoTimeOut();
        }
    };
    private final Runnable mComfirmScoConnected = new Runnable() {
        @Override
        public void run() {
            onComfirmScoConnectedTimeOut();
        }
    };
    /**
     * Cleared by each SCO start and set by any headset connection-state broadcast; the confirm
     * check uses it to choose its failure reason.
     */
    private boolean mIsEnableReceiveSCOBroadcast = false;

    /**
     * The fields from here to the end of this group are bookkeeping for the comparison event in
     * prepareSendCompareFlurryEvent.
     */
    private boolean mIsBluetoothAvailableOldCode = false;
    private boolean mIsBluetoothServiceAvailableOldCode = false;
    private boolean mIsActionStateChangedCauseBluetoothHeadsetAvailable = false;
    private boolean mIsActionAclDisconnectedCauseBluetoothHeadsetAvailable = false;
    private boolean mIsStateDisconnectedCauseBluetoothHeadsetAvailable = false;


    /**
     * Returns true if the proxy lists at least one connected device, and as a side effect sets
     * mBluetoothHeadsetName to that device's name or "". When the proxy is null, the name is left
     * unchanged.
     */
    private boolean checkIsThereAnyBluetoothConnected() {
        boolean isBluetoothHeadsetAvailable = false;
        do {
            if ( mBluetoothHeadset == null ) {
                Logger3.info(TAG, "mBluetoothHeadset is null");
                break;
            }

            List<BluetoothDevice> connectedDevices = mBluetoothHeadset.getConnectedDevices();
            if ( connectedDevices != null && connectedDevices.size() != 0 ) {
                isBluetoothHeadsetAvailable = true;
            }
            // get(0) is evaluated only when the flag is true, which already implies a non-null,
            // non-empty list.
            mBluetoothHeadsetName = isBluetoothHeadsetAvailable ? connectedDevices.get(0).getName() : "";

        } while ( false );

        return isBluetoothHeadsetAvailable;
    }

    BluetoothAPI8New() {
        mApiVersion = ApiVersion.API8NEW;
    }

    public void init(AudioManager audioManager, RCMediaManager mediaManager) {
        Logger3.info(TAG, "init()");
        try {
            // The base init runs first, so the managers are stored even on the early-return device
            // path.
            super.init(audioManager, mediaManager);

            // Devices matched by this DeviceUtils check get no adapter, proxy or receiver, and
            // every public query treats them as having no Bluetooth.
            if (DeviceUtils.isNexus7Device()) {
                return;
            }

            mAdapter = BluetoothAdapter.getDefaultAdapter();
            if ( mAdapter != null ) {
                // The proxy is delivered later, so until onServiceConnected runs,
                // mBluetoothHeadset is null and the connection queries report false.
                mAdapter.getProfileProxy(IxleVanApp.getAppContext(), mProfileListener, BluetoothProfile.HEADSET);
            }

            mBluetoothReceiver = new BluetoothReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // Registered on the application context, which is the same context destroy uses to
            // unregister.
            IxleVanApp.getAppContext().registerReceiver(mBluetoothReceiver, filter);
        } catch (Throwable t) {
            Logger3.errorWithStack(TAG, "Init bluetooth got exception: ", t);
        }
    }

    public void destroy() {
        Logger3.info(TAG, "destroy()");
        if ( !DeviceUtils.isNexus7Device() ) {
            // The pending retry and confirm runnables are removed before super.destroy nulls
            // mAudioManager, because both runnables use it.
            cancelRetryBluetoothSco();
            mHandler.removeCallbacks(mComfirmScoConnected);
            // Stops SCO only if this object had started it.
            setBluetoothOn(false);
            if (mBluetoothReceiver != null) {
                IxleVanApp.getAppContext().unregisterReceiver(mBluetoothReceiver);
                mBluetoothReceiver = null;
            }
            if (mBluetoothHeadset != null) {
                if (mAdapter != null) {
                    mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                }
                mBluetoothHeadset = null;
            }
            mAdapter = null;
        }
        super.destroy();
    }

    /**
     * True only when the adapter exists and is enabled, the proxy lists a connected device, and
     * mConnectedEnable is set; the check also refreshes mBluetoothHeadsetName.
     */
    public boolean bluetoothHeadsetConnected() {
        boolean connected = false;

        do {
            if ( DeviceUtils.isNexus7Device() ) {
                connected  = false;
                break;
            }

            if (mAdapter == null) {
                Logger3.error(TAG, "bluetoothHeadsetConnected() : Bluetooth adapter is null.");
                break;
            }

            boolean isEnabled = mAdapter.isEnabled();
            if ( !isEnabled ) {
                connected  = false;
                break;
            }

            if ( !checkIsThereAnyBluetoothConnected() ) {
                Logger3.info(TAG, "there is not any Bluetooth devices Connected");
                break;
            }

            connected = mConnectedEnable;

        } while ( false );

        return connected;
    }

    /**
     * A device with no BluetoothClass counts as non-audio; otherwise it counts as audio if it
     * advertises the RENDER service or its device class matches one of the three listed values.
     */
    private boolean isAudioDevice(BluetoothDevice device) {
        boolean isAudioDevice = false;
        do {
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            if ( bluetoothClass == null ) {
                break;
            }

            int  deviceClass = bluetoothClass.getDeviceClass();
            Logger3.info(TAG, "isAudioDevice() name : " + device.getName() + ", deviceClass : " + deviceClass);
            isAudioDevice = bluetoothClass.hasService(BluetoothClass.Service.RENDER) ||
                deviceClass == 1028 || deviceClass == 1056 || deviceClass == 1032;
        } while ( false );

        return isAudioDevice;
    }

    /**
     * Returns false when there is no adapter, the adapter is off, no bonded device passes
     * isAudioDevice, or AudioManager reports SCO unavailable off call; an empty bonded set gives
     * false.
     */
    private boolean hasPairedDevices() {
        boolean result = false;
        if ( mAdapter != null ) {
            boolean isEnabled = mAdapter.isEnabled();
            boolean deviceConnected = false;

            do {
                if (!isEnabled) {
                    break;
                }
                Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
                for ( Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext(); ) {
                    BluetoothDevice device = iterator.next();
                    if (isAudioDevice(device)) {
                        deviceConnected = true;
                        break;
                    }
                }

            } while ( false );

            if (deviceConnected && mAudioManager.isBluetoothScoAvailableOffCall()) {
                result = true;
            } else {
                result = false;
            }

            Logger3.info(TAG, "hasPairedDevices(), adapter enabled : " + isEnabled + ", deviceConnected : " + deviceConnected + ", result : " + result );
        }

        return result;
    }

    public boolean audioConnected() {
        if ( DeviceUtils.isNexus7Device() ) {
            return false;
        }
        return isAudioConnected();
    }

    /**
     * True when mConnectedEnable is set, the proxy exists, and at least one connected device has
     * an audio connection according to BluetoothHeadset.isAudioConnected.
     */
    private boolean isAudioConnected() {
        boolean audioIsConnected = false;
        do {
            if (!mConnectedEnable) {
                break;
            }
            if (mBluetoothHeadset == null) {
                break;
            }

            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            if ( devices == null || devices.size() == 0 ) {
                break;
            }

            for ( Iterator<BluetoothDevice> iterator = devices.iterator(); iterator.hasNext(); ) {
                BluetoothDevice device = iterator.next();
                if (mBluetoothHeadset.isAudioConnected(device)) {
                    audioIsConnected = true;
                    break;
                }
            }
        } while ( false );

        return audioIsConnected;
    }

    /**
     * Receives the HEADSET proxy asynchronously; connect stores it and seeds the old-code flags
     * from the devices connected at that moment, and disconnect clears the proxy, flags and name.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                mConnectedEnable = true;
                // use old code to check bluetooth connected or not
                mIsBluetoothServiceAvailableOldCode = checkIsThereAnyBluetoothConnected();
                mIsBluetoothAvailableOldCode = mIsBluetoothServiceAvailableOldCode;
                Logger3.info(TAG, "onServiceListen:contected device=" + mBluetoothHeadsetName);

            }
        }

        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
                mConnectedEnable = false;
                mIsBluetoothAvailableOldCode = false;
                mBluetoothHeadsetName = "";
                Logger3.info(TAG, "onServiceListen:disconnected");
            }
        }
    };

    /*
   start sco connection for BT headset usage.
    */
    private void startBluetoothSco() {
        // Does nothing without an AudioManager or when already started. If headset audio is
        // already up, routing is switched on at once; otherwise the pending retry is removed and a
        // confirm check is posted.
        do {
            if (mAudioManager == null) {
                break;
            }
            if (mIsBluetoothSCOStarted) {
                break;
            }
            mIsBluetoothSCOStarted = true;

            mAudioManager.startBluetoothSco();
            // Cleared here so the confirm check can tell whether a headset broadcast arrived after
            // this start.
            mIsEnableReceiveSCOBroadcast = false;
            Logger3.info(TAG, "start Bluetooth Sco");

            if (isAudioConnected()) {
                mAudioManager.setBluetoothScoOn(true);
                Logger3.info(TAG, "setBluetoothScoOn true because sco is connected before");
            } else {
                // When this start is called from onRetryBluetoothScoTimeOut, the removed retry is
                // posted again right after by startRetryBluetoothSco, so the retry chain
                // continues.
                mHandler.removeCallbacks(mRetryBluetoothSco);
                mHandler.postDelayed(mComfirmScoConnected, mComfirmScoConnectedDelay);
            }
        } while (false);
    }

    /*
        Stop SCO connection
     */
    private void stopBluetoothSco() {
        // Routing is switched off first. AudioManager.stopBluetoothSco() is then called even while
        // the SCO link is still being set up.
        do {
            if (mAudioManager == null) {
                break;
            }
            if (!mIsBluetoothSCOStarted) {
                break;
            }
            // Cleared before the AudioManager calls so the next start goes through.
            mIsBluetoothSCOStarted = false;
            mAudioManager.setBluetoothScoOn(false);

            mAudioManager.stopBluetoothSco();
            Logger3.info(TAG, "stop Bluetooth Sco");
        } while (false);
    }

    /**
     * Set sco to on
     *
     * @param on true or false to indicate the sco is on or off
     */
    public void setBluetoothOn(boolean on) {
        // Does nothing on devices matched by the DeviceUtils check.
        do {
            if ( DeviceUtils.isNexus7Device() ) {
                break;
            }

            if ( on ) {
                startBluetoothSco();
            } else {
                stopBluetoothSco();
            }
        } while ( false );

    }

    /**
     * Logs the comparison only if either detection path says a headset is available. For example,
     * after ACL_CONNECTED, its 7 s timer, and then ACL_DISCONNECTED, the old flag is false, the
     * service flag is true and the state-changed flag is still true, so the old reason is "ACL
     * Disconnected".
     */
    public void prepareSendCompareFlurryEvent() {
        // This call also refreshes mBluetoothHeadsetName, when the proxy exists, before the name
        // is put into the properties.
        boolean isBluetoothAvailableNewCode = bluetoothHeadsetConnected();

        if ( isBluetoothAvailableNewCode || mIsBluetoothAvailableOldCode ) {
            HashMap<String, String> properties = new HashMap<>();
            properties.put("BT Device Type", mBluetoothHeadsetName);

            properties.put("New BT Avai", isBluetoothAvailableNewCode? "True" : "False");
            if ( isBluetoothAvailableNewCode ) {
                properties.put("New BT Unavai Reason", "Null");
            } else {
                String message = mIsStateDisconnectedCauseBluetoothHeadsetAvailable? "Profile Service Disconnected" : "Headset Disconnected";
                properties.put("New BT Unavai Reason", message);
            }

            properties.put("Old BT Avai", mIsBluetoothAvailableOldCode? "True" : "False");
            if ( mIsBluetoothAvailableOldCode ) {
                properties.put("Old BT Unavai Reason", "Null");
            } else {
                if (!mIsBluetoothServiceAvailableOldCode ) {
                    properties.put("Old BT Unavai Reason", "Profile Service Disconnected");
                } else {
                    if (!mIsActionStateChangedCauseBluetoothHeadsetAvailable) {
                        properties.put("Old BT Unavai Reason", "Headset Action State Changed");
                    } else {
                        properties.put("Old BT Unavai Reason", "ACL Disconnected");
                    }
                }
            }

            Logger3.info(TAG, "the compare event: " + properties.toString());
            FlurryEvents.logEventWithProperties("Compare Bluetooth Available", properties);
        }

        return;
    }

    /*
   call this when you think sco broadcast can not present the sco is connected
    */
    private void startRetryBluetoothSco() {
        // Posts a retry only while the count is below the max; onRetryBluetoothScoTimeOut raises
        // the count.
        if (mRetryBluetoothScoTimes < mRetryBluetoothScoTimesMax) {
            mHandler.postDelayed(mRetryBluetoothSco, mRetryBluetoothScoInterval);
        }
    }

    private void cancelRetryBluetoothSco() {
        // Resetting the count gives a later headset connection the full number of retries.
        mRetryBluetoothScoTimes = 0;
        mHandler.removeCallbacks(mRetryBluetoothSco);
    }

    /**
     * For example, on the first timeout the count goes 0 to 1, SCO is stopped and started again,
     * and since 1 < 2 one more retry is posted.
     */
    private void onRetryBluetoothScoTimeOut() {
        Logger3.info(TAG, "on " + mRetryBluetoothScoTimes + " retry BluetoothSco TimeOut");
        ++mRetryBluetoothScoTimes;
        // restart SCO and schedule the next retry
        stopBluetoothSco();
        startBluetoothSco();
        startRetryBluetoothSco();
    }

    /**
     * Does nothing if SCO routing is already on or the receiver is gone after destroy. Otherwise
     * the reason is chosen as follows: no headset broadcast since the start, then the receiver's
     * last SCO state was disconnected, then SCO connected with routing still off.
     */
    private void onComfirmScoConnectedTimeOut() {
        do {
           if ( mAudioManager.isBluetoothScoOn() ) {
               break;
           }

           if ( mBluetoothReceiver == null ) {
               break;
           }

            HashMap<String, String> properties = new HashMap<>();
            properties.put("BT Device Type", mBluetoothHeadsetName);
            if (!mIsEnableReceiveSCOBroadcast) {
                properties.put("Reason","Disable Receive SCO Broadcast");
            } else {
                if ( !mBluetoothReceiver.isSCOConnected() ) {
                    properties.put("Reason","SCO Disconnected");
                } else {
                    properties.put("Reason","SCO connected but not realy uesd");
                }
            }

            Logger3.info(TAG, "the Sco Connected Fail event: " + properties.toString());
            FlurryEvents.logEventWithProperties("Bluetooth SCO Connected Fail", properties);

        } while ( false );
    }


    /**
     * Runs on the main thread, because it is registered without a Handler, and reads and writes
     * the enclosing object's fields directly.
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        /**
         * Set when a headset connects during an in-app call; cleared when SCO connects afterwards
         * or the headset disconnects.
         */
        private boolean isHeadsetConnectedTriggerStartSCO = false;
        private long headsetConnectedTriggerStartSCO = 0;  // the time when headset connected trigger startBluetoothSco
        private long intervalBetweenHeadsetConnectedTriggerStartSCOAndSCOConnected = 0; // time passed from isHeadsetConnectedTriggerStartSCO set to SCO connected

        /**
         * Holds the last reported SCO state, which onComfirmScoConnectedTimeOut reads.
         */
        private boolean isScoConnected = false;

        public boolean isSCOConnected() {
            return isScoConnected;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int state;
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                // A missing extra gives -1, which falls to the default branch and still pushes the
                // current state below.
                state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                switch (state) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        if ( isHeadsetConnectedTriggerStartSCO ) {
                            // Elapsed ms from the headset connecting to SCO connecting; for
                            // example, a headset at t=1000 and SCO at t=5300 report 4300.
                            intervalBetweenHeadsetConnectedTriggerStartSCOAndSCOConnected = System.currentTimeMillis() - headsetConnectedTriggerStartSCO;
                            sendIntervalFlurryEvent();

                            Logger3.info(TAG, "receive sco connected after headset connected");
                            try {
                                mMediaManager.notifyBluetoothRouteChanged(true);
                            } catch (Throwable t) {
                                Logger3.errorWithStack(TAG, "Error notifying media manager", t);
                                // Returning here skips clearing the trigger and cancelling
                                // retries, so the retries continue and a later CONNECTED broadcast
                                // measures the interval again.
                                return;
                            }
                            isHeadsetConnectedTriggerStartSCO = false;
                            cancelRetryBluetoothSco();
                        }

                        isScoConnected = true;
                        // Routes audio over the SCO link once it is connected.
                        mAudioManager.setBluetoothScoOn(true);
                        Logger3.info(TAG, "BluetoothReceiver.onReceive() : SCO_AUDIO_STATE_CONNECTED");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        // Releases the SCO request so the platform stops trying to hold the link.
                        mAudioManager.stopBluetoothSco();
                        isScoConnected = false;
                        Logger3.info(TAG, "BluetoothReceiver.onReceive() : SCO_AUDIO_STATE_DISCONNECTED");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_ERROR:
                        mAudioManager.stopBluetoothSco();
                        isScoConnected = false;
                        Logger3.info(TAG, "BluetoothReceiver.onReceive() : SCO_AUDIO_STATE_ERROR");
                        break;
                    default:
                        //no op
                        break;
                }

                // CONNECTING is a transition, so no state is pushed for it; every other value
                // pushes the current isScoConnected.
                if (state != AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                    mAudioBluetooth = isScoConnected;
                    mMediaManager.notifyBluetoothConnectedState(isScoConnected);
                }

            } else if ( BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()) ) { // Bluetooth headset connection state changed
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing state is treated as disconnected.
                int itemp = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED );
                Logger3.info(TAG, "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED() : status : " + itemp + " " + ((dev == null) ? "device : null " : dev.getName()));

                // Each headset broadcast overwrites the name, with "" when the intent carries no
                // device.
                mBluetoothHeadsetName = (dev == null) ? "" : dev.getName();
                // Records that a headset broadcast arrived since the last SCO start, which is read
                // by onComfirmScoConnectedTimeOut.
                mIsEnableReceiveSCOBroadcast = true;

                switch (itemp) {
                    case BluetoothHeadset.STATE_DISCONNECTED:
                        Logger3.info(TAG, "On BluetoothHeadset STATE_DISCONNECTED");
                        mConnectedEnable = false;
                        mAudioBluetooth = false;
                        isHeadsetConnectedTriggerStartSCO = false;
                        cancelRetryBluetoothSco();
                        mIsStateDisconnectedCauseBluetoothHeadsetAvailable = false;
                        mMediaManager.notifyBluetoothRouteChanged(false);

                        break;
                    case BluetoothHeadset.STATE_CONNECTING:
                        // we do nothing in this case;
                        break;
                    case BluetoothHeadset.STATE_CONNECTED:
                        Logger3.info(TAG, "On BluetoothHeadset STATE_CONNECTED");
                        mConnectedEnable = true;
                        // while in a non-native call, schedule SCO retries so audio moves to the headset
                        if (mMediaManager != null) {
                            if (!mMediaManager.isNativeCallActive()) {
                                if (mMediaManager.isInCallMode()) {
                                    // Retries start only when the media manager exists, no native
                                    // call is active, and it is in call mode; the timestamp feeds
                                    // the interval event.
                                    isHeadsetConnectedTriggerStartSCO = true;
                                    headsetConnectedTriggerStartSCO = System.currentTimeMillis();
                                    cancelRetryBluetoothSco();
                                    startRetryBluetoothSco();
                                }
                            }
                        }
                        break;
                    case BluetoothHeadset.STATE_DISCONNECTING:
                        // we do nothing in this case;
                        break;
                    default:
                        break;
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Any adapter state change marks the old path unavailable and sets the "Headset
                // Action State Changed" reason.
                mIsBluetoothAvailableOldCode = false;
                mIsBluetoothServiceAvailableOldCode= true;
                mIsActionStateChangedCauseBluetoothHeadsetAvailable = false;
            } else if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) ) {
                Logger3.info(TAG, "BluetoothReceiver.onReceive() : ACTION_ACL_CONNECTED)");
                mIsBluetoothServiceAvailableOldCode= true;
                // The old path reports available only 7 s after the ACL link comes up.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsBluetoothAvailableOldCode = true;
                        mIsActionStateChangedCauseBluetoothHeadsetAvailable = true;
                        mIsActionAclDisconnectedCauseBluetoothHeadsetAvailable = true;
                    }
                }, 7 * 1000);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                Logger3.info(TAG, "BluetoothReceiver.onReceive() : ACTION_ACL_DISCONNECTED)");
                // Marks the old path unavailable; the state-changed flag left from the ACL timer
                // selects the "ACL Disconnected" reason.
                mIsBluetoothAvailableOldCode = false;
                mIsBluetoothServiceAvailableOldCode = true;
                mIsActionAclDisconnectedCauseBluetoothHeadsetAvailable = false;
            }
        }

        private void sendIntervalFlurryEvent() {
            HashMap<String, String> properties = new HashMap<>();
            properties.put("BT Device Type", mBluetoothHeadsetName);
            // The interval is sent as a decimal string of milliseconds.
            properties.put("Audio Reconnect Time", "" + intervalBetweenHeadsetConnectedTriggerStartSCOAndSCOConnected);
            Logger3.info(TAG, "the Interval event: " + properties.toString());
            FlurryEvents.logEventWithProperties("Bluetooth Interval", properties);
        }

    }
}
