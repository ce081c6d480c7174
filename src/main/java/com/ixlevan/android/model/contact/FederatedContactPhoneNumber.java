/*
 * Holds one number of a company contact with its type, usage type and hidden flag, each with a
 * getter and a setter. This hidden flag belongs to the number alone and is separate from
 * FederatedContact's own hidden flag.
 */
package com.ixlevan.android.model.contact;

/**
 * A phone number of a company contact.
 */
public class FederatedContactPhoneNumber {
    private String phoneNumber;
    private String type;
    private String usageType;
    private boolean hidden;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUsageType() {
        return usageType;
    }

    public void setUsageType(String usageType) {
        this.usageType = usageType;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
