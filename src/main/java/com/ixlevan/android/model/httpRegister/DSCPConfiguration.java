/*
 * Holds three DSCP values and a switch that gates them. The getters return 0 for all three while
 * dscpEnabled is false, but the setters always store the given value, so turning the switch back
 * on brings back the earlier values: with dscpVoice set to 10 and the switch off, getDscpVoice
 * returns 0, and after setDscpEnabled(true) it returns 10.
 */
package com.ixlevan.android.model.httpRegister;

public class DSCPConfiguration {
    private int dscpSignaling;
    private int dscpVoice;
    private int dscpVideo;
    /**
     * Defaults to false, so a new instance reports 0 for every value until this is enabled.
     */
    private boolean dscpEnabled;

    public int getDscpSignaling() {
        return dscpEnabled ? dscpSignaling : 0;
    }

    public void setDscpSignaling(int dscpSignaling) {
        this.dscpSignaling = dscpSignaling;
    }

    public int getDscpVoice() {
        return dscpEnabled ? dscpVoice : 0;
    }

    public void setDscpVoice(int dscpVoice) {
        this.dscpVoice = dscpVoice;
    }

    public int getDscpVideo() {
        return dscpEnabled ? dscpVideo : 0;
    }

    public void setDscpVideo(int dscpVideo) {
        this.dscpVideo = dscpVideo;
    }

    public boolean isDscpEnabled() {
        return dscpEnabled;
    }

    public void setDscpEnabled(boolean dscpEnabled) {
        this.dscpEnabled = dscpEnabled;
    }
}
