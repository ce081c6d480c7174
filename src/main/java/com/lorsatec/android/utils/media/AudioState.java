/*
 * Plain mutable holder of five audio route flags, filled through setters and printed by toString.
 * No method checks that the flags agree with each other, so bluetooth and speaker may both be
 * true.
 */
package com.lorsatec.android.utils.media;

/**
 * Snapshot of the call audio route: which output is in use and which can be chosen.
 */
public class AudioState {
    private boolean bluetooth;
    private boolean bluetoothEnabled;
    private boolean speaker;
    private boolean speakerEnabled;
    private boolean headset;

    public boolean isBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothEnabled;
    }

    public void setBluetoothEnabled(boolean bluetoothEnabled) {
        this.bluetoothEnabled = bluetoothEnabled;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public void setSpeakerEnabled(boolean speakerEnabled) {
        this.speakerEnabled = speakerEnabled;
    }

    public boolean isHeadset() {
        return headset;
    }

    public void setHeadset(boolean headset) {
        this.headset = headset;
    }

    @Override
    public String toString() {
        // Each output prints as flag/enabled-flag, e.g. "speaker=false/true" when the speaker is
        // not in use but can be chosen; headset has no enabled flag.
        return "AudioState{bluetooth=" + bluetooth + "/" + bluetoothEnabled + ", speaker=" + speaker + "/"
                + speakerEnabled + ", headset=" + headset + "}";
    }
}
