/*
 * Holds SIP feature flags as strings, plus raw DSCP values and an enabled flag as public fields.
 * Unlike DSCPConfiguration, reading these fields applies no gating on dscpEnabled.
 */
package com.ixlevan.android.model.httpRegister;

public class SipFlags {
    public String outboundCallsEnabled;
    public String voipCountryBlocked;
    public String voipFeatureEnabled;

    public int dscpSignaling;
    public int dscpVoice;
    public int dscpVideo;
    public boolean dscpEnabled;

}
