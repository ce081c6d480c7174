/*
 * Model extending AbstractModel that holds five string ids, each exposed through a plain getter
 * and setter that neither checks nor changes the value.
 */
package com.ixlevan.android.model.clientInfo;

import com.ixlevan.android.model.AbstractModel;

public class IntropClientIds extends AbstractModel {
    /**
     * Every field stays null until its setter is called.
     */
    private String serviceWeb;

    private String expressSetup;

    private String liveReports;

    private String qosReports;

    private String analyticsPortal;

    public String getServiceWeb() {
        return serviceWeb;
    }

    public void setServiceWeb(String serviceWeb) {
        this.serviceWeb = serviceWeb;
    }

    public String getExpressSetup() {
        return expressSetup;
    }

    public void setExpressSetup(String expressSetup) {
        this.expressSetup = expressSetup;
    }

    public String getLiveReports() {
        return liveReports;
    }

    public void setLiveReports(String liveReports) {
        this.liveReports = liveReports;
    }

    public String getQosReports() {
        return qosReports;
    }

    public void setQosReports(String qosReports) {
        this.qosReports = qosReports;
    }

    public String getAnalyticsPortal() {
        return analyticsPortal;
    }

    public void setAnalyticsPortal(String analyticsPortal) {
        this.analyticsPortal = analyticsPortal;
    }
}
