/*
 * Maps each PhoneType to one phone field of a server contact record, so callers can loop over
 * PhoneType values instead of naming each field. getPhone and setPhone use the same table, so a
 * value written under a named type reads back under that type.
 */
package com.ixlevan.android.contacts.data.device.mapping;

import com.ixlevan.android.contacts.CloudPersonalContactInfo;
import com.ixlevan.android.contacts.device.PersonalContact.PhoneType;

/**
 * Reads and writes the phone slots of a server contact record by PhoneType.
 */
public class ContactMapper {

    /**
     * info must be non-null; a null type makes the enum switch throw NullPointerException.
     */
    public String getPhone(CloudPersonalContactInfo info, PhoneType type) {
        switch (type) {
            case HOME: return info.homePhone;
            case HOME2: return info.homePhone2;
            case BUSINESS: return info.businessPhone;
            case BUSINESS2: return info.businessPhone2;
            case MOBILE: return info.mobilePhone;
            case BUSINESS_FAX: return info.businessFax;
            case COMPANY: return info.companyPhone;
            case ASSISTANT: return info.assistantPhone;
            case CAR: return info.carPhone;
            case OTHER: return info.otherPhone;
            case OTHER_FAX: return info.otherFax;
            // Every type not named above, CALLBACK among them, falls to the callback field, so any
            // other PhoneType value shares that slot.
            default: return info.callbackPhone;
        }
    }

    public void setPhone(CloudPersonalContactInfo info, PhoneType type, String value) {
        switch (type) {
            case HOME: info.homePhone = value; break;
            case HOME2: info.homePhone2 = value; break;
            case BUSINESS: info.businessPhone = value; break;
            case BUSINESS2: info.businessPhone2 = value; break;
            case MOBILE: info.mobilePhone = value; break;
            case BUSINESS_FAX: info.businessFax = value; break;
            case COMPANY: info.companyPhone = value; break;
            case ASSISTANT: info.assistantPhone = value; break;
            case CAR: info.carPhone = value; break;
            case OTHER: info.otherPhone = value; break;
            case OTHER_FAX: info.otherFax = value; break;
            // Same fallback as getPhone, so reads and writes of unnamed types meet in the callback
            // field.
            default: info.callbackPhone = value; break;
        }
    }
}
