/*
 * Describes one conference dial-in number with its location, greeting flag, default flag and
 * Country.
 */
package com.ixlevan.android.model.conference;

import com.google.gson.annotations.SerializedName;

/**
 * One dial-in number of the conferencing service.
 */
public class PhoneNumber {
    private String phoneNumber;
    private String location;
    private boolean hasGreeting;
    /**
     * Gson reads the data key "default" into isDefault, because default is a reserved word in Java
     * and cannot be a field name.
     */
    @SerializedName("default")
    private boolean isDefault;
    private Country country;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getLocation() {
        return location;
    }

    public boolean isHasGreeting() {
        return hasGreeting;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public Country getCountry() {
        return country;
    }
}
