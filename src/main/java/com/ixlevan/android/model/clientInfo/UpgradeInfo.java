package com.ixlevan.android.model.clientInfo;

/**
 * The app version the server offers and the oldest OS it supports.
 */
public class UpgradeInfo {
    private String appversion;
    private String support_os;

    public String getAppversion() {
        return appversion;
    }

    public String getSupport_os() {
        return support_os;
    }
}
