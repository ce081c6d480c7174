package com.ixlevan.android.model.account;

/**
 * The account's service info: brand and plans.
 */
public class ServiceInfo {
    private Brand brand;
    private ServicePlan servicePlan;
    private BillingPlan billingPlan;

    public Brand getBrand() {
        return brand;
    }

    public ServicePlan getServicePlan() {
        return servicePlan;
    }
}
