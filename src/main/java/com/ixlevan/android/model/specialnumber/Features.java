/*
 * Groups one SpecialNumberFeature per way of reaching a special number (VoIP, RingOut, fax out and
 * SMS); any of the four may be null when absent.
 */
package com.ixlevan.android.model.specialnumber;

/**
 * The features' rules for one special number.
 */
public class Features {
    private SpecialNumberFeature voip;
    private SpecialNumberFeature ringOut;
    private SpecialNumberFeature faxOut;
    private SpecialNumberFeature sms;

    public SpecialNumberFeature getVoip() {
        return voip;
    }

    public SpecialNumberFeature getRingOut() {
        return ringOut;
    }

    public SpecialNumberFeature getFaxOut() {
        return faxOut;
    }

    public SpecialNumberFeature getSms() {
        return sms;
    }
}
