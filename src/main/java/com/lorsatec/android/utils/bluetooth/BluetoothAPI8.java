/*
 * Tracks whether a Bluetooth headset is connected and turns SCO audio routing on or off through
 * the AudioManager inherited from the wrapper. init gets the default adapter, asks for a HEADSET
 * profile proxy that arrives later, and registers a broadcast receiver. The profile listener and
 * the receiver then update the shared flags mConnectedEnable and mAudioBluetooth and notify the
 * media manager. Queries such as bluetoothHeadsetConnected and audioConnected read those flags and
 * the proxy. destroy undoes init: it stops SCO, drops pending delayed callbacks, unregisters the
 * receiver and closes the proxy before calling super.destroy. When the DeviceUtils device check is
 * true, init, destroy and the public methods skip all of this.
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
import com.ixlevan.android.utils.DeviceUtils;

import java.util.List;
import java.util.Set;

public class BluetoothAPI8 extends BluetoothAPIWrapper {
    private static final String TAG = "[RC]BluetoothAPI8";

    /**
     * Registered in init and unregistered in destroy; it is null when init skipped setup or after
     * destroy, which lets destroy skip unregistering.
     */
    private BluetoothReceiver mBluetoothReceiver = null;

    /**
     * Stays null when setup is skipped, when the device has no adapter, or after destroy; the
     * profile listener reads null as meaning teardown has already happened.
     */
    private BluetoothAdapter              mAdapter;
    /**
     * Carries the delayed route notification posted on ACL connect;
     * removeCallbacksAndMessages(null) clears it on ACL disconnect and in destroy.
     */
    private Handler mHandler = new Handler();
    private boolean mAudioBluetooth = false;
    /**
     * Set when the proxy reports connected devices or an ACL link comes up, and cleared on ACL
     * disconnect, any adapter state change or loss of the proxy; bluetoothHeadsetConnected and
     * isAudioConnected both depend on it.
     */
    private boolean mConnectedEnable = false;

    /**
     * Filled in by mProfileListener some time after init, so every use checks it for null first.
     */
    private BluetoothHeadset mBluetoothHeadset = null;

    BluetoothAPI8() {
        mApiVersion = ApiVersion.API8;
        mAdapter = null;
    }

    /**
     * True only when the proxy exists and lists at least one connected device; a null or empty
     * list gives false.
     */
    private boolean checkIsThereAnyBluetoothConnected() {
        boolean res = false;
        if (null != mBluetoothHeadset) {
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            res = devices != null && devices.size() != 0;
        }
        return res;
    }

    @Override
    public void init (final AudioManager audioManager, final RCMediaManager mediaManager) {

        Logger3.info(TAG, "init()");

        // Any Throwable from here on is logged and not rethrown, so a failure can leave the proxy
        // request or the receiver registration undone.
        try {
            super.init(audioManager, mediaManager);
            if (!DeviceUtils.isNexus7Device()) {
                mAdapter = BluetoothAdapter.getDefaultAdapter();
                if ( null != mAdapter) {
                    // The proxy is not returned here; it is delivered to
                    // mProfileListener.onServiceConnected.
                    mAdapter.getProfileProxy(IxleVanApp.getAppContext(), mProfileListener, BluetoothProfile.HEADSET);
                }
                mBluetoothReceiver = new BluetoothReceiver();
                // The receiver listens for SCO audio state, adapter on/off changes, and ACL link
                // connect and disconnect.
                IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                IxleVanApp.getAppContext().registerReceiver(mBluetoothReceiver,intentFilter);
            }
        } catch (Throwable throwable) {
            Logger3.errorWithStack(TAG, "Init bluetooth got exception: ", throwable);
        }
    }

    @Override
    public void destroy() {
        Logger3.info(TAG, "destroy()");

        if (!DeviceUtils.isNexus7Device()) {
            // Must run before super.destroy(), which nulls the audio manager that stops SCO.
            setBluetoothOn(false);

            // Drops a pending delayed route notification so it cannot fire after teardown.
            mHandler.removeCallbacksAndMessages(null);
            if (mBluetoothReceiver != null) {
                IxleVanApp.getAppContext().unregisterReceiver(mBluetoothReceiver);
                mBluetoothReceiver = null;
            }
            if (null != mBluetoothHeadset ) {
                // closeProfileProxy needs the adapter; without one, the proxy reference is only
                // dropped.
                if (mAdapter != null) {
                    mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                }
                mBluetoothHeadset = null;
            }
            // A null adapter tells a proxy that arrives late that it must be closed, not kept.
            mAdapter = null;
        }

        super.destroy();
    }

    @Override
    public boolean bluetoothHeadsetConnected() {

        if (DeviceUtils.isNexus7Device()) {
            return false;
        }

        // Returns false when there is no adapter or it is disabled; otherwise returns
        // mConnectedEnable, which an ACL link from any device type can set.
        if (null == mAdapter) {
            Logger3.error(TAG, "bluetoothHeadsetConnected() : Bluetooth adapter is null.");
        } else if (mAdapter.isEnabled()) {
            return mConnectedEnable;
        }
        return false;
    }

    /**
     * A device counts as audio when its class offers the RENDER service or its device class is
     * wearable headset, car audio or handsfree; for example a car kit reporting
     * AUDIO_VIDEO_CAR_AUDIO passes even without RENDER. A device with no class gives false.
     */
    private boolean isAudioDevice(BluetoothDevice dev) {

        boolean result = false;

        BluetoothClass bt = dev.getBluetoothClass();
        if (bt != null) {
            final int dc = bt.getDeviceClass();
            Logger3.info(TAG, "isAudioDevice() name : " + dev.getName() + ", deviceClass : " + dc);

            if (bt.hasService(BluetoothClass.Service.RENDER)
                    || dc == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                    || dc == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                    || dc == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True only when the adapter is enabled, at least one bonded device passes isAudioDevice, and
     * the AudioManager reports SCO available off call; with a null adapter it returns false
     * without logging.
     */
    private boolean hasPairedDevices() {

        boolean result = false;

        if (null != mAdapter) {
            final boolean adapterEnabled = mAdapter.isEnabled();
            boolean deviceConnected = false;
            if (adapterEnabled) {
                Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
                for (BluetoothDevice dev : devices) {
                    if (isAudioDevice(dev)) {
                        deviceConnected = true;
                        break;
                    }
                }
            }
            if (deviceConnected) {
                if ( mAudioManager.isBluetoothScoAvailableOffCall())
                    result = true;
                else
                    result = false;
            } else {
                result = false;
            }

            Logger3.info(TAG, "hasPairedDevices(), adapter enabled : " + adapterEnabled + ", deviceConnected : " + deviceConnected + ", result : " + result);
        }
        return result;
    }

    /**
     * Needs mConnectedEnable and a proxy, then returns true as soon as any connected device
     * reports an active audio link.
     */
    private boolean isAudioConnected() {
        if (!mConnectedEnable) {
            return false;
        }
        if (null == mBluetoothHeadset ) {
            return false;
        }
        List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
        if (null == devices || devices.size() == 0) {
            return false;
        } else {
            for(BluetoothDevice device : devices) {
                if (mBluetoothHeadset.isAudioConnected(device)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startBluetoothSco() {
        // Skipped when the audio manager is null, which destroy's existing note says super.destroy
        // brings about.
        if ( mAudioManager != null) {
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
        }
    }

    private void stopBluetoothSco() {
        if ( mAudioManager != null) {
            mAudioManager.setBluetoothScoOn(false);
            // Stopped even while the SCO link is still being set up.
            mAudioManager.stopBluetoothSco();
        }
    }

    @Override
    public void setBluetoothOn(final boolean enable) {
        if (DeviceUtils.isNexus7Device()) {
            return;
        }

        // Starting or stopping SCO only makes the request; the actual link state comes back later
        // through the receiver's SCO broadcasts.
        if (enable) {
            startBluetoothSco();
        } else {
            stopBluetoothSco();
        }
    }

    /**
     * For dealing with events from Bluetooth stuff
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        /**
         * Last settled SCO state seen in broadcasts; starts false.
         */
        private boolean isScoConnected;

        public boolean isSCOConnected() {
            return isScoConnected;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                // A missing extra gives -1, which matches no case, so the state is left as it was
                // but is still passed on below.
                final int extra = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                switch (extra) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        isScoConnected = true;
                        Logger3.info(TAG, "BluetoothReceiver.onReceive() : SCO_AUDIO_STATE_CONNECTED");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_ERROR:
                        // On error or disconnect the SCO request is stopped as well as the flag
                        // cleared.
                        mAudioManager.stopBluetoothSco();
                        isScoConnected = false;
                        Logger3.info(TAG, "BluetoothReceiver.onReceive() : SCO_AUDIO_STATE_ERROR");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        mAudioManager.stopBluetoothSco();
                        isScoConnected = false;
                        Logger3.info(TAG, "BluetoothReceiver.onReceive() : SCO_AUDIO_STATE_DISCONNECTED");
                        break;
                    default:
                        break;
                }

                // CONNECTING is a passing state and is not reported; every other value, including
                // -1, pushes isScoConnected to the media manager.
                if ((extra != AudioManager.SCO_AUDIO_STATE_CONNECTING)) {
                    mAudioBluetooth = isScoConnected;

                    mMediaManager.notifyBluetoothConnectedState(mAudioBluetooth);
                }

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Any adapter on/off change resets all three flags and reports the route lost,
                // without reading the new adapter state.
                isScoConnected = false;
                mAudioBluetooth = false;
                mConnectedEnable = false;

                mMediaManager.notifyBluetoothRouteChanged(false);

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                final BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Logger3.info(TAG, "BluetoothReceiver.onReceive() : ACTION_ACL_CONNECTED : " + (dev == null ? "device : null " : dev.getName()));

                // The flag is set at once, but the media manager hears of the route only 7000 ms
                // later; a Throwable in that callback is logged so it does not leave the Handler's
                // run.
                mConnectedEnable = true;

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mMediaManager.notifyBluetoothRouteChanged(true);
                        } catch (Throwable t) {
                            Logger3.errorWithStack(TAG, "Error notifying media manager", t);
                        }
                    }
                }, 7000);


            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                // Cancelling first means a connect followed within 7 seconds by a disconnect does
                // not report the route as true after it was reported false.
                mHandler.removeCallbacksAndMessages(null);
                mConnectedEnable = false;
                mAudioBluetooth = false;
                mMediaManager.notifyBluetoothRouteChanged(false);
            }
        }
    }

    @Override
    public boolean audioConnected() {
        if (DeviceUtils.isNexus7Device()) {
            return false;
        }

        return isAudioConnected();
    }

    /**
     * Receives the HEADSET proxy asked for in init and keeps mBluetoothHeadset and
     * mConnectedEnable in step with it.
     */
    private BluetoothProfile.ServiceListener  mProfileListener = new BluetoothProfile.ServiceListener () {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Only the HEADSET profile was requested; any other profile is ignored.
            if ( profile != BluetoothProfile.HEADSET) {
                return;
            } else {
                if (null == mAdapter) {
                    // Destroyed before the proxy arrived; release it instead of keeping it.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                    }
                    return;
                }
                mBluetoothHeadset = (BluetoothHeadset)proxy;
                // A headset already connected when the proxy arrives counts as connected without
                // waiting for an ACL broadcast.
                mConnectedEnable = checkIsThereAnyBluetoothConnected();

                Logger3.info(TAG, "onServiceConnected:contected device=" + mConnectedEnable);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if ( profile != BluetoothProfile.HEADSET) {
                return;
            } else {
                // Losing the proxy makes bluetoothHeadsetConnected and audioConnected return false
                // until the proxy returns or an ACL connect arrives.
                mBluetoothHeadset = null;
                mConnectedEnable=false;
                Logger3.info(TAG, "onServiceDisconnected device=" + mConnectedEnable);
            }
        }
    } ;

    @Override
    public void prepareSendCompareFlurryEvent () {

    }
}
