/*
 * Represents one contact from the device address book: it keeps the device row id, a stored
 * display name, phone, URL, email and address lists, two hash values, and a deleted flag with a
 * sync token. updateDisplayName fills an empty display name from the other fields. matchContact
 * and findMatchingNumber search the contact for a query. copyFrom makes this object a deep copy of
 * another DeviceContact. The deleted flag and sync token are read and written through synchronized
 * accessors.
 */
package com.ixlevan.android.contacts.device;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.SimHashHelper;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.model.contact.Address;
import com.ixlevan.android.utils.ContactConstants;

import java.util.ArrayList;
import java.util.List;

public class DeviceContact extends Contact
{
    /**
     * Device contact row id; getContactUri appends it to the contacts URI, and buildDetailIntent
     * passes it as a string extra.
     */
    private long personalId;
    /**
     * Copy of the name given to setNames; matchContact compares queries against this field, not
     * against getDisplayName().
     */
    private String displayName;

    private long simHash;
    private long extraHash;

    private List<ContactField> phoneNumbers = new ArrayList<ContactField>();
    private List<ContactField> urls = new ArrayList<ContactField>();
    private List<ContactField> emails = new ArrayList<ContactField>();
    private List<AddressEntry> addresses = new ArrayList<AddressEntry>();

    private boolean deleted = false;
    private long syncToken = 0;

    public DeviceContact()
    {

    }

    /**
     * Sets the DEVICE contact type and unique id in the superclass.
     */
    public DeviceContact(long uniqueId, long personalId)
    {
        super(ContactType.DEVICE, uniqueId);
        this.personalId = personalId;
    }

    public Intent buildDetailIntent(Context ctx)
    {
        Intent result = new Intent();
        result.putExtra("personal_id", String.valueOf(personalId));
        result.putExtra("display_name", getDisplayName());
        result.setClass(ctx, CommonEventDetailActivity.class);
        return result;
    }

    @Override
    public Uri getContactUri()
    {
        return ContentUris.withAppendedId(ContactConstants.contactsUri, personalId);
    }

    /**
     * Runs only when the current display name is blank, and then takes the first non-blank value
     * in this order: nick name, company name, first email, first phone number. Values are trimmed,
     * and "No Name" is used if all are blank. For example, an empty nick name and a company of "
     * Acme " give "Acme".
     */
    public void updateDisplayName()
    {
        String dname = getDisplayName();

        if(isBlank(dname))
        {
            if(!isBlank(nickName)) // 1. nick name
            {
                dname = nickName.trim();
            }
            else if(!isBlank(companyName)) // 2. company name
            {
                dname = companyName.trim();
            }
            else
            {
                for(ContactField field : emails) // 3. first email
                {
                    if(!isBlank(field.getValue()))
                    {
                        dname = field.getValue().trim();
                        break;
                    }
                }

                if(isBlank(dname))
                {
                    for(ContactField field : phoneNumbers) // 4. first phone number
                    {
                        String value = field.getValue();
                        if(!isBlank(value))
                        {
                            dname = value.trim();
                            break;
                        }
                    }
                }
            }

            dname = isBlank(dname) ? "No Name" : dname;
            setDisplayName(dname);
        }
    }

    public long getPersonalId()
    {
        return personalId;
    }

    /**
     * Sets the display name in both the superclass and the local field, so getDisplayName and name
     * matching see the same value.
     */
    public void setNames(String display, String first, String last, String middle)
    {
        setDisplayName(display);
        this.displayName = display;
        firstName = first;
        lastName = last;
        middleName = middle;
    }

    private String getStoredDisplayName()
    {
        return displayName;
    }

    public void setSimHash(long simHash)
    {
        this.simHash = simHash;
    }

    public long getSimHash()
    {
        return simHash;
    }

    public void setExtraHash(long h)
    {
        extraHash = h;
    }

    public long getExtraHash()
    {
        return extraHash;
    }

    /**
     * The hash comes from the first, last and middle names plus the phone and email lists. Any
     * Throwable is logged, and 0 is then stored through setNameSimHash.
     */
    public void computeSimHash()
    {
        long simHash = 0;
        try
        {
            simHash = SimHashHelper.generateNameSimHash(firstName, lastName, middleName, phoneNumbers, emails);
        }
        catch(Throwable err)
        {
            Logger3.error("DeviceContact", "generateSimHash(): displayName=" + getDisplayName() + " error=" + err.toString());
        }
        setNameSimHash(simHash);
    }

    /**
     * Tries the tests in a fixed order and adds at most one result: any of the five name fields,
     * then company or department, then each email, then phone numbers. Deleted contacts never
     * match. Phone numbers are tried only when the query field's type is 1. In strict mode a
     * number also matches through the country name and calling code.
     */
    @Override
    public boolean matchContact(ContactField queryField, boolean last, boolean strict, List<MatchResult> list,
            String countryName, String callingCode)
    {
        boolean matched = false;
        String key = queryField.getValue();

        if(isDeleted())
        {
            // skip deleted contacts
        }
        else if(matchValue(displayName, key, strict) || matchValue(nickName, key, strict) || matchValue(firstName, key, strict) || matchValue(lastName, key, strict) || matchValue(middleName, key, strict))
        {
            addMatchResult(list, new MatchResult(MatchType.NAME, key));
            matched = true;
        }
        else if(matchValue(companyName, key, strict) || matchValue(department, key, strict))
        {
            addMatchResult(list, new MatchResult(MatchType.COMPANY, key));
            matched = true;
        }
        else
        {
            for(ContactField field : emails)
            {
                if(matchEmail(field.getValue(), key, strict))
                {
                    addMatchResult(list, new MatchResult(MatchType.EMAIL, key));
                    matched = true;
                    break;
                }
            }

            // Email matching failed, so phone matching is the last chance.
            if(!matched && queryField.getType() == 1)
            {
                for(ContactField field : phoneNumbers)
                {
                    String value = field.getValue();
                    if(matchPhone(value, key, strict) || (strict && matchNumberWithCountry(value, key, countryName, callingCode)))
                    {
                        addMatchResult(list, new MatchResult(MatchType.NUMBER, key));
                        matched = true;
                        break;
                    }
                }
            }
        }

        return matched;
    }

    /**
     * Returns true for the first stored number that ContactMatcher.isSameNumber treats as equal to
     * the phone. If phoneNumberInfo is given, that number's type and value are copied into it.
     * Deleted contacts always return false.
     */
    @Override
    public boolean findMatchingNumber(String phone, boolean strict, ContactField phoneNumberInfo)
    {
        boolean result = false;

        if(!isDeleted())
        {
            for(ContactField field : phoneNumbers)
            {
                int type = field.getType();
                String number = field.getValue();

                if(ContactMatcher.isSameNumber(phone, number))
                {
                    if(phoneNumberInfo != null)
                    {
                        phoneNumberInfo.setType(type);
                        phoneNumberInfo.setValue(number);
                    }

                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * These getters return the internal lists themselves, so changes made by callers change this
     * contact.
     */
    public List<ContactField> getPhoneNumbers()
    {
        return phoneNumbers;
    }

    public List<ContactField> getUrls()
    {
        return urls;
    }

    public List<ContactField> getEmails()
    {
        return emails;
    }

    public List<AddressEntry> getAddresses()
    {
        return addresses;
    }

    public void addPhoneNumber(ContactField field)
    {
        phoneNumbers.add(field);
    }

    public void addUrl(ContactField field)
    {
        urls.add(field);
    }

    public void addEmail(ContactField field)
    {
        emails.add(field);
    }

    public void addAddress(AddressEntry entry)
    {
        addresses.add(entry);
    }

    public synchronized boolean isDeleted()
    {
        return deleted;
    }

    public synchronized void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public synchronized long getSyncToken()
    {
        return syncToken;
    }

    public synchronized void setSyncToken(long syncToken)
    {
        this.syncToken = syncToken;
    }
    
    @Override
    public boolean hasPhoneNumbers()
    {
        return phoneNumbers != null && !phoneNumbers.isEmpty();
    }
    
    @Override
    public boolean hasEmails()
    {
        return emails != null && !emails.isEmpty();
    }

    /**
     * The argument must be a DeviceContact, otherwise the cast throws ClassCastException. Each
     * list is cleared and refilled with new ContactField, AddressEntry and Address objects, so the
     * two contacts share no list entries afterwards.
     */
    @Override
    public void copyFrom(Contact other)
    {
        super.copyFrom(other);

        DeviceContact o = (DeviceContact) other;
        simHash = o.getSimHash();
        extraHash = o.getExtraHash();
        personalId = o.getPersonalId();
        displayName = o.getStoredDisplayName();

        phoneNumbers.clear();
        urls.clear();
        emails.clear();
        addresses.clear();

        List<ContactField> oPhoneNumbers = o.getPhoneNumbers();
        List<ContactField> oUrls = o.getUrls();
        List<ContactField> oEmails = o.getEmails();
        List<AddressEntry> oAddresses = o.getAddresses();

        for(ContactField aOPhoneNumbers : oPhoneNumbers)
        {
            phoneNumbers.add(new ContactField(aOPhoneNumbers.getType(), aOPhoneNumbers.getValue()));
        }
        for(ContactField aOUrls : oUrls)
        {
            urls.add(new ContactField(aOUrls.getType(), aOUrls.getValue()));
        }
        for(ContactField aOEmails : oEmails)
        {
            emails.add(new ContactField(aOEmails.getType(), aOEmails.getValue()));
        }
        for(AddressEntry oAddress : oAddresses)
        {
            Address addr = oAddress.getAddress();
            addresses.add(new AddressEntry(oAddress.getType(),
                    new Address(addr.getCountry(), addr.getState(), addr.getCity(), addr.getStreet(), addr.getZip())));
        }

        // The deleted flag and sync token are read through the source's synchronized getters.
        deleted = o.isDeleted();
        syncToken = o.getSyncToken();
    }
}
