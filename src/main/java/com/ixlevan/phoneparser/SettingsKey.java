/*
 * Mutable holder for dialing-related settings that callers fill through setters and read back
 * through getters. It does no validation or defaulting, so unset numeric fields stay 0, the
 * boolean stays false and the strings stay null.
 */
package com.ixlevan.phoneparser;

public class SettingsKey {
    /**
     * Stored as an int, while the other numeric settings below are longs.
     */
    private int outboundCallPrefix;
    private String countryCode;
    private String areaCode;
    private long brandId;
    /**
     * No range check is made on either length; a negative or zero value is stored as given.
     */
    private long maxShortLen;
    private boolean shortPstnPossible;
    /**
     * Holds a site code as a string; RegionalInfo.getRegionalInfo takes a site code in the same
     * form.
     */
    private String siteCode;
    private long shortPinLen;

    public int getOutboundCallPrefix() {
        return outboundCallPrefix;
    }

    public void setOutboundCallPrefix(int outboundCallPrefix) {
        this.outboundCallPrefix = outboundCallPrefix;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public long getBrandId() {
        return brandId;
    }

    public void setBrandId(long brandId) {
        this.brandId = brandId;
    }

    public long getMaxShortLen() {
        return maxShortLen;
    }

    public void setMaxShortLen(long maxShortLen) {
        this.maxShortLen = maxShortLen;
    }

    public boolean isShortPstnPossible() {
        return shortPstnPossible;
    }

    public void setShortPstnPossible(boolean shortPstnPossible) {
        this.shortPstnPossible = shortPstnPossible;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public void setSiteCode(String siteCode) {
        this.siteCode = siteCode;
    }

    public long getShortPinLen() {
        return shortPinLen;
    }

    public void setShortPinLen(long shortPinLen) {
        this.shortPinLen = shortPinLen;
    }
}
