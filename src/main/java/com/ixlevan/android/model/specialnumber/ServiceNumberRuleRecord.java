/*
 * Pairs a special number and its description with the Features that say, per feature, whether it
 * may call that number.
 */
package com.ixlevan.android.model.specialnumber;

/**
 * The rule for one special (service) number.
 */
public class ServiceNumberRuleRecord {
    private String phoneNumber;
    private String description;
    private Features features;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public Features getFeatures() {
        return features;
    }
}
