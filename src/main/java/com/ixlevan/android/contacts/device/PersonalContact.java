/*
 * Holds one contact of the user's cloud address book: its phones, emails, addresses and websites
 * sit in lists that outside code fills through the getters, beside birthday, notes and the
 * inherited name fields. Those lists feed three paths: getNumberRecords turns usable phones into
 * number records, matchContact tests a search key against names, company, emails and phones, and
 * findMatchingNumber looks for one phone equal to a given number. copyFrom copies another personal
 * contact field by field, and setSource decides whether isCloud reports the contact as on the
 * server.
 */
package com.ixlevan.android.contacts.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.NumberRecord2;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.phone.PhoneParserProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the user's cloud address book (table personal_contacts); id = the server's id.
 * Phone types are PhoneType ordinals, email types Type ordinals, address types AddressType
 * ordinals.
 */
public class PersonalContact extends Contact
{
    /**
     * Where the contact lives; only SERVER makes isCloud true, and a new contact starts as SERVER.
     */
    public enum ContactSource
    {
        SERVER, LOCAL
    }

    /** Email slots. */
    public enum Type
    {
        EMAIL("Email"), EMAIL2("Email 2"), EMAIL3("Email 3");

        private final String label;

        Type(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    /** Phone slots, in the server record's field order. */
    public enum PhoneType
    {
        /**
         * A phone's type is the ordinal of one of these constants, so reordering them or inserting
         * one before the end changes which label an existing type value maps to.
         */
        HOME("Home"), HOME2("Home 2"), BUSINESS("Business"), BUSINESS2("Business 2"), MOBILE("Mobile"),
        BUSINESS_FAX("Business Fax"), COMPANY("Company"), ASSISTANT("Assistant"), CAR("Car"), OTHER("Other"),
        OTHER_FAX("Other Fax"), CALLBACK("Callback");

        private final String label;

        PhoneType(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    public enum AddressType
    {
        HOME("Home"), BUSINESS("Business"), OTHER("Other");

        private final String label;

        AddressType(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    public enum WebsiteType
    {
        WEB_PAGE("Web Page");

        private final String label;

        WebsiteType(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    public enum DateType
    {
        BIRTHDAY_DAY("Birthday");

        private final String label;

        DateType(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    private ContactSource source = ContactSource.SERVER;
    /**
     * These lists are never reassigned, so a list taken once from a getter stays the one that
     * matchContact, copyFrom and the has* checks read.
     */
    private final List<ContactField> phones = new ArrayList<ContactField>();
    private final List<ContactField> emails = new ArrayList<ContactField>();
    private final List<AddressEntry> addresses = new ArrayList<AddressEntry>();
    private final List<String> websites = new ArrayList<String>();
    private String birthday;
    private String notes;

    public PersonalContact(long id)
    {
        super(ContactType.CLOUD_PERSONAL, id);
    }

    /**
     * Sets the inherited name fields that the name and company checks in matchContact read; each
     * value is stored as given.
     */
    public void setNames(String first, String middle, String last, String nick, String company, String jobTitle)
    {
        firstName = first;
        middleName = middle;
        lastName = last;
        nickName = nick;
        companyName = company;
        title = jobTitle;
    }

    /** A contact converted from the device is not on the server until it is saved. */
    @Override
    public boolean isCloud()
    {
        return source == ContactSource.SERVER;
    }


    public void setSource(ContactSource source)
    {
        this.source = source;
    }

    /** The live lists: the converter fills them. */
    public List<ContactField> getPhones()
    {
        return phones;
    }

    public List<ContactField> getPhoneNumbers()
    {
        return phones;
    }

    public List<ContactField> getEmails()
    {
        return emails;
    }

    public List<ContactField> getEmailFields()
    {
        return emails;
    }

    public List<AddressEntry> getAddresses()
    {
        return addresses;
    }

    public List<String> getWebsites()
    {
        return websites;
    }

    public String getWebsite(int index)
    {
        // An index at or past the end gives null rather than an exception; with two websites,
        // index 2 returns null.
        return index < websites.size() ? websites.get(index) : null;
    }

    public String getBirthday()
    {
        return birthday;
    }

    public void setBirthday(String birthday)
    {
        this.birthday = birthday;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    /** The phones as number records (number = the type label), parsed-empty ones left out. */
    public List<NumberRecord2> getNumberRecords(Context context)
    {
        List<NumberRecord2> list = new ArrayList<NumberRecord2>();
        for (ContactField field : phones)
        {
            // Blank values are dropped before any parser is made for them.
            if (isBlank(field.getValue()))
            {
                continue;
            }
            NumberRecord2 record = new NumberRecord2();
            record.parser = PhoneParserProvider.createParser(field.getValue());
            // A value the parser yields nothing for is dropped as well, so three phones can give
            // fewer than three records.
            if (record.parser == null || record.parser.isEmpty())
            {
                continue;
            }
            record.number = ContactManager.getInstance().getPhoneTypeLabel(field.getType());
            record.label = record.number;
            // Every id field of the record carries the contact's own id.
            record.contactId = getId();
            record.phoneId = getId();
            record.rawContactId = getId();
            record.modified = getId();
            list.add(record);
        }
        return list;
    }

    public List<NumberRecord2> getPhoneNumbers(Activity activity)
    {
        // Same result as getNumberRecords, with the activity serving as its context.
        return getNumberRecords(activity);
    }

    public Intent createDetailIntent(Activity activity)
    {
        Intent intent = new Intent(activity, CommonEventDetailActivity.class);
        // The detail screen gets the contact's id under personal_id and the display name already
        // resolved.
        intent.putExtra("personal_id", getId());
        intent.putExtra("display_name", getDisplayName());
        return intent;
    }

    @Override
    public Uri getContactUri()
    {
        // The id is the last path segment; for id 42 the URI ends in personal_contacts/42.
        return Uri.parse("content://com.ixlevan.android.provider.rcmprovider/personal_contacts/" + getId());
    }

    @Override
    public boolean hasPhoneNumbers()
    {
        // Counts entries, blank ones included, so this can be true while getNumberRecords returns
        // an empty list.
        return !phones.isEmpty();
    }

    @Override
    public boolean hasEmails()
    {
        return !emails.isEmpty();
    }

    @Override
    public void copyFrom(Contact other)
    {
        super.copyFrom(other);
        // The other contact must be a PersonalContact; any other Contact subclass fails here with
        // a ClassCastException after the inherited fields were already copied.
        PersonalContact o = (PersonalContact) other;
        source = o.source;
        phones.clear();
        for (ContactField f : o.phones)
        {
            // Phones and emails get fresh ContactField objects, so editing a copied field leaves
            // the source contact alone.
            phones.add(new ContactField(f.getType(), f.getValue()));
        }
        emails.clear();
        for (ContactField f : o.emails)
        {
            emails.add(new ContactField(f.getType(), f.getValue()));
        }
        addresses.clear();
        // Addresses are copied by reference, so both contacts then share the same AddressEntry
        // objects.
        addresses.addAll(o.addresses);
        websites.clear();
        websites.addAll(o.websites);
        birthday = o.birthday;
        notes = o.notes;
    }

    /**
     * Tests the key in a fixed order (names, company, each email, each phone) and stops at the
     * first hit, adding one MatchResult of that kind and returning true; a key that is both a name
     * and a number is reported only as NAME. A false result adds nothing to the list.
     */
    @Override
    public boolean matchContact(ContactField queryField, boolean last, boolean strict, List<MatchResult> list,
            String countryName, String callingCode)
    {
        String key = queryField.getValue();
        if (matchValue(getDisplayName(), key, strict) || matchValue(nickName, key, strict) || matchValue(firstName, key, strict)
                || matchValue(lastName, key, strict) || matchValue(middleName, key, strict))
        {
            addMatchResult(list, new MatchResult(MatchType.NAME, key));
            return true;
        }
        if (matchValue(companyName, key, strict))
        {
            addMatchResult(list, new MatchResult(MatchType.COMPANY, key));
            return true;
        }
        for (ContactField field : emails)
        {
            if (matchEmail(field.getValue(), key, strict))
            {
                addMatchResult(list, new MatchResult(MatchType.EMAIL, key));
                return true;
            }
        }
        // Phones are compared only when the query field's type is 1; for any other type a number
        // key cannot match here.
        if (queryField.getType() == 1)
        {
            for (ContactField field : phones)
            {
                String value = field.getValue();
                // In strict mode a phone that fails the plain comparison gets a second try with
                // the country name and calling code; otherwise matchPhone alone decides.
                if (matchPhone(value, key, strict) || (strict && matchNumberWithCountry(value, key, countryName, callingCode)))
                {
                    addMatchResult(list, new MatchResult(MatchType.NUMBER, key));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean findMatchingNumber(String phone, boolean strict, ContactField info)
    {
        for (ContactField field : phones)
        {
            // The first equal phone wins; its type and value are copied into info when info is
            // given, so passing null just tests presence.
            if (ContactMatcher.isSameNumber(phone, field.getValue()))
            {
                if (info != null)
                {
                    info.setType(field.getType());
                    info.setValue(field.getValue());
                }
                return true;
            }
        }
        return false;
    }
}
