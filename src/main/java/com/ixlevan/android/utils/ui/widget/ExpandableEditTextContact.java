package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.text.TextUtils;

import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.phoneparser.PhoneParser;

/**
 * A recipient shown as an item of {@link ExpandableEditText}: what was typed or picked, and the
 * contact that it came from.
 */
public class ExpandableEditTextContact {
    public String name;
    /** The text of the recipient's item: the name, or the number when there is none. */
    public String displayName;
    public String number;
    public boolean isNumberValid;
    /** Set once the number was checked against the special numbers before a send. */
    public boolean verified;
    /** A short number of the account's own extensions. */
    public boolean isExtension;
    public boolean isInternalExtension;
    public boolean isFederated;
    public long contactId;
    public long phoneDataId;
    public long extensionId;
    public String lookupKey;
    public Contact.ContactType contactType = Contact.ContactType.UNKNOW;
    /** 1 department pager, 2 personal pager, 3 SMS */
    public int recipientType;
    public int phoneType;
    /** 1 when the recipient is a group. */
    public int groupFlag;

    public ExpandableEditTextContact() {
        this.name = "";
        this.displayName = "";
        this.number = "";
    }

    public ExpandableEditTextContact(Context context, String name, String number, boolean isNumberValid) {
        this.name = name == null ? "" : name;
        this.number = number == null ? "" : number;
        this.displayName = TextUtils.isEmpty(this.name) ? this.number : this.name;
        this.isNumberValid = isNumberValid;
        PhoneParser parser = TextUtils.isEmpty(this.number) ? null : PhoneParserProvider.createParser(this.number);
        this.isExtension = parser != null && parser.isRCExtension();
    }

    public void setContactInfo(long phoneDataId, long contactId, Contact.ContactType contactType, String lookupKey) {
        this.phoneDataId = phoneDataId;
        this.contactId = contactId;
        this.contactType = contactType;
        this.lookupKey = lookupKey;
        // a company contact's id is its extension's id
        this.extensionId = contactType == Contact.ContactType.CLOUD_COMPANY ? contactId : 0L;
    }
}
