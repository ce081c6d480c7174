/*
 * Holds the account's service details: the plan name, billing plan, service plan, brand, feature
 * list and numeric limits. The inner Limit class groups the integer limits. Everything is reached
 * through plain getters and setters, with no validation.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.account.BillingPlan;
import com.ixlevan.android.model.account.Brand;
import com.ixlevan.android.model.account.ServicePlan;
import com.ixlevan.android.model.extensioninfo.ServiceFeatures;

public class ServiceInfoResponse extends AbstractResponse {

    String servicePlanName;
    BillingPlan billingPlan;
    ServicePlan servicePlan;
    Brand brand;
    /**
     * The array is stored and returned as the same reference. It is null until set.
     */
    ServiceFeatures[] serviceFeatures;

    /**
     * A non-static inner class, so each Limit is tied to an enclosing ServiceInfoResponse. Code
     * outside this class must create it as outer.new Limit().
     */
    public class Limit {
        /**
         * All limit fields are ints, so a limit that was never set reads as 0, not as absent.
         */
        int maxExtensionNumberLength;
        int freeSoftPhoneLinesPerExtension;
        int meetingSize;
        int maxMonitoredExtensionsPerUser;
        int shortExtensionNumberLength;
        int siteCodeLength;

        public int getMaxExtensionNumberLength() {
            return maxExtensionNumberLength;
        }

        public void setMaxExtensionNumberLength(int maxExtensionNumberLength) {
            this.maxExtensionNumberLength = maxExtensionNumberLength;
        }

        public int getFreeSoftPhoneLinesPerExtension() {
            return freeSoftPhoneLinesPerExtension;
        }

        public void setFreeSoftPhoneLinesPerExtension(int freeSoftPhoneLinesPerExtension) {
            this.freeSoftPhoneLinesPerExtension = freeSoftPhoneLinesPerExtension;
        }

        public int getMeetingSize() {
            return meetingSize;
        }

        public void setMeetingSize(int meetingSize) {
            this.meetingSize = meetingSize;
        }

        public int getMaxMonitoredExtensionsPerUser() {
            return maxMonitoredExtensionsPerUser;
        }

        public void setMaxMonitoredExtensionsPerUser(int maxMonitoredExtensionsPerUser) {
            this.maxMonitoredExtensionsPerUser = maxMonitoredExtensionsPerUser;
        }

        public int getShortExtensionNumberLength() {
            return shortExtensionNumberLength;
        }

        public void setShortExtensionNumberLength(int shortExtensionNumberLength) {
            this.shortExtensionNumberLength = shortExtensionNumberLength;
        }

        public int getSiteCodeLength() {
            return siteCodeLength;
        }

        public void setSiteCodeLength(int siteCodeLength) {
            this.siteCodeLength = siteCodeLength;
        }
    }
    /**
     * Null until set, so callers of getLimits must check for null before reading any limit.
     */
    Limit limits;

    public String getServicePlanName() {
        return servicePlanName;
    }

    public void setServicePlanName(String servicePlanName) {
        this.servicePlanName = servicePlanName;
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public ServicePlan getServicePlan() {
        return servicePlan;
    }

    public void setServicePlan(ServicePlan servicePlan) {
        this.servicePlan = servicePlan;
    }

    public BillingPlan getBillingPlan() {
        return billingPlan;
    }

    public void setBillingPlan(BillingPlan billingPlan) {
        this.billingPlan = billingPlan;
    }

    public ServiceFeatures[] getServiceFeatures() {
        return serviceFeatures;
    }

    public void setServiceFeatures(ServiceFeatures[] serviceFeatures) {
        this.serviceFeatures = serviceFeatures;
    }

    public Limit getLimits() {
        return limits;
    }

    public void setLimits(Limit limits) {
        this.limits = limits;
    }

}
