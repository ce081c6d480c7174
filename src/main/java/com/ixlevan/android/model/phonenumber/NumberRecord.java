/*
 * Describes one phone number of the account: the number, payment, type and usage strings,
 * location, label, a nested Country and an array of feature names.
 */
package com.ixlevan.android.model.phonenumber;

import com.ixlevan.android.model.conference.Country;

/**
 * One phone number of the account.
 */
public class NumberRecord {
    private String id;
    private String phoneNumber;
    private String paymentType;
    private String type;
    private String usageType;
    private String location;
    private String label;
    private Country country;
    private String[] features;

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getType() {
        return type;
    }

    public String getUsageType() {
        return usageType;
    }

    public String getLocation() {
        return location;
    }

    public String getLabel() {
        return label;
    }

    public Country getCountry() {
        return country;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes an element changes
     * this record; it is null when no features were given.
     */
    public String[] getFeatures() {
        return features;
    }
}
