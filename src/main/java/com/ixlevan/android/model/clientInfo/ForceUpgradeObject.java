/*
 * Holds the server's upgrade verdict for the app as two independent flags plus download address,
 * server version and supported OS strings, each with a getter and a setter so code can also build
 * or adjust one locally.
 */
package com.ixlevan.android.model.clientInfo;

/**
 * What the server says about upgrading the app.
 */
public class ForceUpgradeObject {
    /**
     * forceUpgrade and optionalUpgrade are separate booleans; nothing here stops both being true,
     * so any caller that reads them decides which one wins.
     */
    private boolean forceUpgrade;
    private boolean optionalUpgrade;
    private String appDownloadUri;
    private String serverVersion;
    private String supportOs;

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    public boolean isOptionalUpgrade() {
        return optionalUpgrade;
    }

    public void setOptionalUpgrade(boolean optionalUpgrade) {
        this.optionalUpgrade = optionalUpgrade;
    }

    public String getAppDownloadUri() {
        return appDownloadUri;
    }

    public void setAppDownloadUri(String appDownloadUri) {
        this.appDownloadUri = appDownloadUri;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getSupportOs() {
        return supportOs;
    }

    public void setSupportOs(String supportOs) {
        this.supportOs = supportOs;
    }
}
