/*
 * Holds the addresses of the web pages and portals that the client info reply lists, one String
 * per page, plus one expiry count. There are getters only: nothing in the class writes a field, so
 * an address the reply lacks reads null and expiresIn reads 0.
 */
package com.ixlevan.android.model.clientInfo;

import com.ixlevan.android.model.AbstractModel;

/**
 * The web pages the client info names, and in how many seconds they expire.
 */
public class WebUris extends AbstractModel {
    /**
     * Each address field below is a String that stays null when absent, so callers check for null
     * before opening or storing it.
     */
    private String EULA;
    private String emergencyDisclaimer;
    private String appDownload;
    private String analyticsPortal;
    private String expressSetupMobile;
    private String liveReports;
    private String mobileAssetsHome;
    private String mobileWebBilling;
    private String mobileWebCallHandling;
    private String mobileWebChangePassword;
    private String mobileWebInternationalCalling;
    private String mobileWebPhoneSystem;
    private String mobileWebQosReports;
    private String mobileWebReporting;
    private String mobileWebResetPassword;
    private String mobileWebTellAFriend;
    private String mobileWebTrialUpgrade;
    private String mobileWebUserSettings;
    private String mobileWebUsers;
    /**
     * A long, in seconds per the class comment, and 0 when absent; there is one value for the
     * whole object, not one per address.
     */
    private long expiresIn;

    /**
     * Getter names follow the field names with the first letter raised, except getEULA, whose
     * field is already all capitals.
     */
    public String getEULA() {
        return EULA;
    }

    public String getEmergencyDisclaimer() {
        return emergencyDisclaimer;
    }

    public String getAppDownload() {
        return appDownload;
    }

    public String getAnalyticsPortal() {
        return analyticsPortal;
    }

    public String getExpressSetupMobile() {
        return expressSetupMobile;
    }

    public String getLiveReports() {
        return liveReports;
    }

    public String getMobileAssetsHome() {
        return mobileAssetsHome;
    }

    public String getMobileWebBilling() {
        return mobileWebBilling;
    }

    public String getMobileWebCallHandling() {
        return mobileWebCallHandling;
    }

    public String getMobileWebChangePassword() {
        return mobileWebChangePassword;
    }

    public String getMobileWebInternationalCalling() {
        return mobileWebInternationalCalling;
    }

    public String getMobileWebPhoneSystem() {
        return mobileWebPhoneSystem;
    }

    public String getMobileWebQosReports() {
        return mobileWebQosReports;
    }

    public String getMobileWebReporting() {
        return mobileWebReporting;
    }

    public String getMobileWebResetPassword() {
        return mobileWebResetPassword;
    }

    public String getMobileWebTellAFriend() {
        return mobileWebTellAFriend;
    }

    public String getMobileWebTrialUpgrade() {
        return mobileWebTrialUpgrade;
    }

    public String getMobileWebUserSettings() {
        return mobileWebUserSettings;
    }

    public String getMobileWebUsers() {
        return mobileWebUsers;
    }

    /**
     * Returns the raw count; turning it into a deadline needs the time the reply arrived, which
     * this class does not keep.
     */
    public long getExpiresIn() {
        return expiresIn;
    }
}
