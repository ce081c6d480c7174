package com.ixlevan.android.model.conference;

import com.google.gson.annotations.SerializedName;

/**
 * One dial-in number of the conferencing service.
 */
public class PhoneNumber {
    private String phoneNumber;
    private String location;
    private boolean hasGreeting;
    @SerializedName("default")
    private boolean default1;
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

    public boolean isDefault1() {
        return default1;
    }

    public Country getCountry() {
        return country;
    }
}
