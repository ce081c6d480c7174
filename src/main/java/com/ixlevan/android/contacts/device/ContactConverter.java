/*
 * Moves contact data between three shapes: the server's flat record with fixed phone, email and
 * address fields, the PersonalContact with typed lists, and a device contact. List type codes are
 * slot numbers: the PhoneType ordinal for phones, the email index, the address index, so convert
 * and toInfo map slots one to one. Importing a device contact and adding a value both place data
 * through putPhone and putEmail, which take the first free slot from a preference list.
 * addDataToContact then saves locally and sends the whole record as JSON in an update request.
 */
package com.ixlevan.android.contacts.device;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.contacts.CloudPersonalContactInfo;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.contacts.data.device.mapping.ContactMapper;
import com.ixlevan.android.contacts.device.Contact.AddressEntry;
import com.ixlevan.android.contacts.device.Contact.ContactField;
import com.ixlevan.android.contacts.device.PersonalContact.AddressType;
import com.ixlevan.android.contacts.device.PersonalContact.PhoneType;
import com.ixlevan.android.model.contact.Address;
import com.ixlevan.android.service.DefaultRestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between server records and PersonalContact, imports device contacts into the cloud
 * address book and adds a number or email to a cloud contact.
 */
public class ContactConverter
{
    private static final String TAG = "[RC]ContactConverter";

    /** code 0: everything fitted; 1: some numbers or emails had no free slot and were left out. */
    public static class ConvertResult
    {
        /**
         * Set to 1 by convertToCloud and never reset to 0 there, so callers must pass a fresh or
         * zeroed result.
         */
        public int code;
    }

    public static PersonalContact convert(PersonalContact.ContactSource source, CloudPersonalContactInfo info, ContactMapper mapper)
    {
        PersonalContact contact = new PersonalContact(info.id);
        contact.setSource(source);
        contact.setNames(info.firstName, info.middleName, info.lastName, info.nickName, info.company, info.jobTitle);
        // Phones are added in PhoneType order and only when non-empty; each field's type is the
        // slot's ordinal, which toInfo turns back into the same slot.
        for (PhoneType type : PhoneType.values())
        {
            String number = mapper.getPhone(info, type);
            if (!TextUtils.isEmpty(number))
            {
                contact.getPhones().add(new ContactField(type.ordinal(), number));
            }
        }
        // The array index becomes the type, so a record with only email2 yields one field of type
        // 1.
        String[] emails = {info.email, info.email2, info.email3};
        for (int i = 0; i < emails.length; i++)
        {
            if (!TextUtils.isEmpty(emails[i]))
            {
                contact.getEmails().add(new ContactField(i, emails[i]));
            }
        }
        // Index 0, 1, 2 is stored as the address type and has to line up with the AddressType
        // HOME, BUSINESS and OTHER ordinals that toInfo reads back.
        CloudPersonalContactInfo.AddressInfo[] addresses = {info.homeAddress, info.businessAddress, info.otherAddress};
        for (int i = 0; i < addresses.length; i++)
        {
            CloudPersonalContactInfo.AddressInfo a = addresses[i];
            if (a != null)
            {
                contact.getAddresses().add(new AddressEntry(i, new Address(a.country, a.state, a.city, a.street, a.zip)));
            }
        }
        if (!TextUtils.isEmpty(info.webPage))
        {
            contact.getWebsites().add(info.webPage);
        }
        contact.setBirthday(info.birthday);
        contact.setNotes(info.notes);
        // Computed last, after the lists are filled, because displayName falls back to the first
        // email or number.
        contact.setDisplayName(displayName(contact));
        return contact;
    }

    /** The server record of a contact, for storage and for create and update requests. */
    public static CloudPersonalContactInfo toInfo(PersonalContact contact, ContactMapper mapper)
    {
        CloudPersonalContactInfo info = new CloudPersonalContactInfo();
        info.id = contact.getId();
        // Every record built here is marked "Alive".
        info.availability = "Alive";
        info.firstName = contact.getFirstName();
        info.middleName = contact.getMiddleName();
        info.lastName = contact.getLastName();
        info.nickName = contact.getNickname();
        info.company = contact.getCompany();
        info.jobTitle = contact.getTitle();
        for (ContactField f : contact.getPhones())
        {
            // The stored type indexes PhoneType.values(), so a type outside the enum's range
            // throws ArrayIndexOutOfBoundsException; two fields of one type leave the later value.
            mapper.setPhone(info, PhoneType.values()[f.getType()], f.getValue());
        }
        for (ContactField f : contact.getEmails())
        {
            // Any type other than 0 or 1 lands in email3, so types 0 and 2 fill email and email3.
            if (f.getType() == 0) info.email = f.getValue();
            else if (f.getType() == 1) info.email2 = f.getValue();
            else info.email3 = f.getValue();
        }
        for (AddressEntry e : contact.getAddresses())
        {
            CloudPersonalContactInfo.AddressInfo a = new CloudPersonalContactInfo.AddressInfo();
            Address address = e.getAddress();
            a.street = address.getStreet();
            a.city = address.getCity();
            a.state = address.getState();
            a.zip = address.getZip();
            a.country = address.getCountry();
            // Addresses of the same type overwrite one another, so the last one wins.
            if (e.getType() == AddressType.HOME.ordinal()) info.homeAddress = a;
            else if (e.getType() == AddressType.BUSINESS.ordinal()) info.businessAddress = a;
            else info.otherAddress = a;
        }
        // Only the first website is carried into the record.
        info.webPage = contact.getWebsite(0);
        info.birthday = contact.getBirthday();
        info.notes = contact.getNotes();
        return info;
    }

    /** First and last name, else nickname, company, first email, first number. */
    private static String displayName(PersonalContact c)
    {
        String name = c.getFirstAndLastName();
        if (Contact.isBlank(name)) name = c.getNickname();
        if (Contact.isBlank(name)) name = c.getCompany();
        if (Contact.isBlank(name) && !c.getEmails().isEmpty()) name = c.getEmails().get(0).getValue();
        if (Contact.isBlank(name) && !c.getPhones().isEmpty()) name = c.getPhones().get(0).getValue();
        return name;
    }

    /** The phone fields that hold a number. */
    public static List<ContactField> convertPhones(List<ContactField> phones)
    {
        List<ContactField> list = new ArrayList<ContactField>();
        for (ContactField f : phones)
        {
            if (!Contact.isBlank(f.getValue()))
            {
                list.add(f);
            }
        }
        return list;
    }

    public static List<AddressEntry> convertAddresses(List<AddressEntry> addresses)
    {
        List<AddressEntry> list = new ArrayList<AddressEntry>();
        for (AddressEntry e : addresses)
        {
            Address a = e.getAddress();
            // An address is dropped when it is null or every part is blank.
            if (a != null && !(Contact.isBlank(a.getStreet()) && Contact.isBlank(a.getCity()) && Contact.isBlank(a.getState())
                    && Contact.isBlank(a.getZip()) && Contact.isBlank(a.getCountry())))
            {
                list.add(e);
            }
        }
        return list;
    }

    /** A device contact can be imported when it has a name, company, title or a number. */
    public static boolean shouldOfferImport(String first, String last, String company, String title, List<ContactField> phones)
    {
        // Emails and addresses alone are not enough; a null phone list counts as none.
        return !Contact.isBlank(first) || !Contact.isBlank(last) || !Contact.isBlank(company) || !Contact.isBlank(title)
                || (phones != null && !phones.isEmpty());
    }

    /**
     * Maps an Android Phone.TYPE_* code to record slots in order of preference; a second work
     * number goes to BUSINESS2 once BUSINESS is taken, and an unlisted type such as TYPE_OTHER
     * tries OTHER, then MOBILE, HOME2, BUSINESS2.
     */
    private static PhoneType[] slotsFor(int deviceType)
    {
        switch (deviceType)
        {
            case Phone.TYPE_HOME: return new PhoneType[]{PhoneType.HOME, PhoneType.HOME2};
            case Phone.TYPE_MOBILE: return new PhoneType[]{PhoneType.MOBILE};
            case Phone.TYPE_WORK: return new PhoneType[]{PhoneType.BUSINESS, PhoneType.BUSINESS2};
            // Work and home fax share the two fax slots, each trying its own first.
            case Phone.TYPE_FAX_WORK: return new PhoneType[]{PhoneType.BUSINESS_FAX, PhoneType.OTHER_FAX};
            case Phone.TYPE_FAX_HOME: return new PhoneType[]{PhoneType.OTHER_FAX, PhoneType.BUSINESS_FAX};
            case Phone.TYPE_CALLBACK: return new PhoneType[]{PhoneType.CALLBACK};
            case Phone.TYPE_CAR: return new PhoneType[]{PhoneType.CAR};
            case Phone.TYPE_COMPANY_MAIN: return new PhoneType[]{PhoneType.COMPANY};
            case Phone.TYPE_ASSISTANT: return new PhoneType[]{PhoneType.ASSISTANT};
            default: return new PhoneType[]{PhoneType.OTHER, PhoneType.MOBILE, PhoneType.HOME2, PhoneType.BUSINESS2};
        }
    }

    private static boolean putPhone(PersonalContact contact, PhoneType[] slots, String number)
    {
        for (PhoneType slot : slots)
        {
            boolean taken = false;
            for (ContactField f : contact.getPhones())
            {
                // Scans all phones for this slot's ordinal; the |= keeps taken true once any field
                // matches.
                taken |= f.getType() == slot.ordinal();
            }
            if (!taken)
            {
                contact.getPhones().add(new ContactField(slot.ordinal(), number));
                // Stops at the first free slot; false means every preferred slot already holds a
                // number, and this number is not added.
                return true;
            }
        }
        return false;
    }

    private static boolean putEmail(PersonalContact contact, String email)
    {
        // Email slots run from 0 up to the number of PersonalContact.Type values, each used at
        // most once.
        for (int slot = 0; slot < PersonalContact.Type.values().length; slot++)
        {
            boolean taken = false;
            for (ContactField f : contact.getEmails())
            {
                taken |= f.getType() == slot;
            }
            if (!taken)
            {
                contact.getEmails().add(new ContactField(slot, email));
                return true;
            }
        }
        return false;
    }

    /**
     * A new, not yet saved cloud contact with the device contact's data; null when the device
     * contact is unknown.
     */
    public static PersonalContact convertToCloud(long deviceContactId, ConvertResult result)
    {
        // The cast throws ClassCastException if the DEVICE entry found is not a DeviceContact.
        DeviceContact device = (DeviceContact) ContactManager.getInstance().findContact(Contact.ContactType.DEVICE, deviceContactId, true);
        if (device == null)
        {
            return null;
        }
        // The new contact gets id 0 and source LOCAL; nothing is stored or sent here.
        PersonalContact contact = new PersonalContact(0);
        contact.setSource(PersonalContact.ContactSource.LOCAL);
        contact.setNames(device.getFirstName(), device.getMiddleName(), device.getLastName(), device.getNickname(),
                device.getCompany(), device.getTitle());
        for (ContactField f : device.getPhoneNumbers())
        {
            // Blank numbers are skipped without touching result; a number with no free slot sets
            // code 1 and the loop goes on.
            if (!Contact.isBlank(f.getValue()) && !putPhone(contact, slotsFor(f.getType()), f.getValue()))
            {
                result.code = 1;
            }
        }
        for (ContactField f : device.getEmails())
        {
            if (!Contact.isBlank(f.getValue()) && !putEmail(contact, f.getValue()))
            {
                result.code = 1;
            }
        }
        for (AddressEntry e : device.getAddresses())
        {
            // Android home and work postal types map to HOME and BUSINESS; every other type,
            // custom ones included, becomes OTHER.
            int type = e.getType() == StructuredPostal.TYPE_HOME ? AddressType.HOME.ordinal()
                    : e.getType() == StructuredPostal.TYPE_WORK ? AddressType.BUSINESS.ordinal() : AddressType.OTHER.ordinal();
            contact.getAddresses().add(new AddressEntry(type, e.getAddress()));
        }
        // Only the first device URL is carried over.
        if (!device.getUrls().isEmpty())
        {
            contact.getWebsites().add(device.getUrls().get(0).getValue());
        }
        // The device's own display name is kept when it is not blank; otherwise one is built from
        // the copied data.
        contact.setDisplayName(Contact.isBlank(device.getDisplayName()) ? displayName(contact) : device.getDisplayName());
        return contact;
    }

    /**
     * Lets the user pick the contact that gets the value: type 1 a phone number, 2 an email, 3 a
     * fax number.
     */
    public static void addToExistingContact(Activity activity, int type, String value)
    {
        Intent intent = new Intent(activity, ContactSelectorActivity.class);
        intent.setAction("com.ixlevan.android.intent.action.LIST_ALL_CONTACTS");
        intent.putExtra("com.ixlevan.android.intent.extra.CONTACT_SELECTOR_TYPE", 5);
        // The value's type and the value travel as extras to the selector screen.
        intent.putExtra("add.to.existing.contact.type", type);
        intent.putExtra("add.to.existing.contact.value", value);
        activity.startActivity(intent);
    }

    public static void addToExisting(Activity activity, int type, String value)
    {
        addToExistingContact(activity, type, value);
    }

    /**
     * Adds the value to the cloud contact, stores it and sends the update to the server. False
     * when the contact is unknown or has no free slot.
     */
    public static boolean addDataToContact(Activity activity, long contactId, int type, String value)
    {
        PersonalContact contact = (PersonalContact) ContactManager.getInstance().findContact(Contact.ContactType.CLOUD_PERSONAL, contactId, true);
        // A blank value is refused before any slot is taken.
        if (contact == null || Contact.isBlank(value))
        {
            return false;
        }
        boolean added;
        // Type 2 is an email, 3 a fax, anything else a phone number; type 1 tries MOBILE first,
        // then HOME, BUSINESS, OTHER, HOME2, BUSINESS2.
        if (type == 2)
        {
            added = putEmail(contact, value);
        }
        else if (type == 3)
        {
            added = putPhone(contact, new PhoneType[]{PhoneType.BUSINESS_FAX, PhoneType.OTHER_FAX}, value);
        }
        else
        {
            added = putPhone(contact, new PhoneType[]{PhoneType.MOBILE, PhoneType.HOME, PhoneType.BUSINESS, PhoneType.OTHER,
                    PhoneType.HOME2, PhoneType.BUSINESS2}, value);
        }
        if (!added)
        {
            return false;
        }
        // The local save happens before the request is built and does not depend on the request's
        // outcome here.
        ContactManager.getInstance().saveContact(contact);
        // The whole record, not just the new value, is serialized with Gson and sent.
        String body = new Gson().toJson(toInfo(contact, new ContactMapper()));
        RcRestRequest<CloudPersonalContactInfo> request = new DefaultRestRequestFactory().createUpdateContactRequest(body);
        // The contact id is passed to the request as a string.
        request.executeRequest(activity.getApplicationContext(), String.valueOf(contactId));
        Logger3.info(TAG, "addDataToContact type=" + type);
        // True means the value was stored and the request issued, not that the server accepted it.
        return true;
    }
}
