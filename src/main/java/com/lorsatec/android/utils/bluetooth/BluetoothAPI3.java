package com.lorsatec.android.utils.bluetooth;

/**
 * This API level has no Bluetooth support, so every query reports false and setBluetoothOn does
 * nothing.
 */
public class BluetoothAPI3 extends BluetoothAPIWrapper {
    BluetoothAPI3() {
        // We don't support bluetooth on api3
        mApiVersion = ApiVersion.API3;
    }

    @Override
    public void setBluetoothOn (boolean enable) {
        // Do nothing for api3 (we do not support Bluetooth)
    }

    @Override
    public boolean audioConnected () {
        return false;
    }

    @Override
    public boolean bluetoothHeadsetConnected () {
        return false;
    }

    @Override
    public void prepareSendCompareFlurryEvent () {

    }

}
