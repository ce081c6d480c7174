/*
 * Region lookup result, built natively from a phone-data handle and site code.
 */
package com.ixlevan.phoneparser;

public abstract class RegionalInfo {
    public abstract String getAreaCode();

    public abstract boolean hasBan();

    public static native RegionalInfo getRegionalInfo(long phoneData, String siteCode);
}
