/*
 * Groups a version string, an array of CompanyIds and a String array MID_SUFFIXS. Both arrays are
 * stored and returned by reference and stay null until set.
 */
package com.ixlevan.android.model.voipPushInfo;

public class Versions {

    String version;
    CompanyIds[] CIDs;
    private String[] MID_SUFFIXS;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public CompanyIds[] getCIDs() {
        return CIDs;
    }

    public void setCIDs(CompanyIds[] CIDs) {
        this.CIDs = CIDs;
    }

    public String[] getMID_SUFFIXS() {
        return MID_SUFFIXS;
    }

    public void setMID_SUFFIXS(String[] mid_suffixs) {
        this.MID_SUFFIXS = mid_suffixs;
    }
}
