/*
 * Shared state and matching helpers for every contact kind: type, id, display name and name parts,
 * plus the text, email and phone comparisons that subclasses' matchContact and findMatchingNumber
 * build on. Many getters are aliases of the same field. Subclasses supply the content URI and both
 * matching methods, and can override hasPhoneNumbers, hasEmails and copyFrom to cover their own
 * data.
 */
package com.ixlevan.android.contacts.device;

import android.net.Uri;

import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.model.contact.Address;

import java.util.List;

/**
 * Base of the device, cloud personal and company contacts held by ContactManager.
 */
public abstract class Contact
{
    /** The ordinal travels in intents and database columns. */
    public enum ContactType
    {
        /**
         * UNKNOW is the type of a contact built with the no-argument constructor.
         */
        DEVICE, CLOUD_PERSONAL, CLOUD_COMPANY, UNKNOW
    }

    public enum MatchType
    {
        NAME, COMPANY, EMAIL, NUMBER
    }

    /** A typed value: a phone number, email or URL with its type code. */
    public static class ContactField
    {
        /**
         * Starts at 0, so a field made with the empty constructor reports type 0, not null.
         */
        private Integer type = 0;
        private String value;

        public ContactField()
        {
        }

        public ContactField(int type, String value)
        {
            this.type = type;
            this.value = value;
        }

        /**
         * Returned boxed; comparing with an int unboxes it, which cannot throw since no path here
         * stores null.
         */
        public Integer getType()
        {
            return type;
        }

        public void setType(int type)
        {
            this.type = type;
        }

        public String getValue()
        {
            return value;
        }

        /**
         * Alias of getValue.
         */
        public String getData()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }
    }

    public static class AddressEntry
    {
        private final int type;
        private final Address address;

        public AddressEntry(int type, Address address)
        {
            this.type = type;
            this.address = address;
        }

        public int getType()
        {
            return type;
        }

        public Address getAddress()
        {
            return address;
        }
    }

    public static class MatchResult
    {
        public final MatchType type;
        public final String key;

        public MatchResult(MatchType type, String key)
        {
            this.type = type;
            this.key = key;
        }
    }

    private ContactType contactType = ContactType.UNKNOW;
    private long id;
    private String displayName;
    private long nameSimHash;

    /**
     * Protected so subclasses fill name parts directly, as CompanyContact.setDetails does.
     */
    protected String firstName;
    protected String lastName;
    protected String middleName;
    protected String nickName;
    protected String companyName;
    protected String department;
    protected String title;

    public Contact()
    {
    }

    public Contact(ContactType type, long id)
    {
        this.contactType = type;
        this.id = id;
    }

    public long getId()
    {
        return id;
    }

    public ContactType getContactType()
    {
        return contactType;
    }

    public ContactType getType()
    {
        return contactType;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getName()
    {
        return displayName;
    }

    public String getNickname()
    {
        return nickName;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getMiddleName()
    {
        return middleName;
    }

    public String getCompanyName()
    {
        return companyName;
    }

    public String getCompany()
    {
        return companyName;
    }


    public String getTitle()
    {
        return title;
    }

    /** "First Middle Last" of the non-blank parts, or null. */
    public String getFullName()
    {
        // e.g. first " Ann ", middle null, last "Lee" gives "Ann Lee", since join trims each part
        // and drops blank ones.
        return join(firstName, middleName, lastName);
    }

    public String getFirstAndLastName()
    {
        return join(firstName, lastName);
    }

    /** The nickname, else the company. */
    public String getSecondaryName()
    {
        // A whitespace-only nickname counts as missing and falls back to the company, which may
        // itself be null.
        return !isBlank(nickName) ? nickName : companyName;
    }

    public String getRawName()
    {
        return displayName;
    }

    public String getPreferredName()
    {
        return displayName;
    }

    public String getAlternateName()
    {
        return getFullName();
    }

    public String getFallbackName()
    {
        return getSecondaryName();
    }


    public void setNameSimHash(long hash)
    {
        nameSimHash = hash;
    }

    /**
     * Delegates to the subclass's getContactUri.
     */
    public Uri getUri()
    {
        return getContactUri();
    }

    public abstract Uri getContactUri();

    /**
     * Defaults to false, so a kind that does not override it reports no numbers.
     */
    public boolean hasPhoneNumbers()
    {
        return false;
    }

    public boolean hasEmails()
    {
        return false;
    }

    public boolean isPhoneNumberContact()
    {
        return hasPhoneNumbers();
    }

    public boolean isEmailContact()
    {
        // A contact with both numbers and emails counts as a phone-number contact only.
        return !hasPhoneNumbers() && hasEmails();
    }

    /** Whether the contact is stored on the server. */
    public boolean isCloud()
    {
        // DEVICE and UNKNOW are not cloud types.
        return contactType == ContactType.CLOUD_COMPANY || contactType == ContactType.CLOUD_PERSONAL;
    }

    /**
     * Copies base fields only; subclasses with more state copy it after calling this, as
     * CompanyContact does.
     */
    public void copyFrom(Contact other)
    {
        contactType = other.contactType;
        id = other.id;
        displayName = other.displayName;
        nameSimHash = other.nameSimHash;
        firstName = other.firstName;
        lastName = other.lastName;
        middleName = other.middleName;
        nickName = other.nickName;
        companyName = other.companyName;
        department = other.department;
        title = other.title;
    }

    public static boolean isBlank(String s)
    {
        // Whitespace-only strings count as blank.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isBlankName(String s)
    {
        return isBlank(s);
    }

    /** Strict: equal ignoring case; else the value contains the key, ignoring case. */
    protected static boolean matchValue(String value, String key, boolean strict)
    {
        if (isBlank(value) || isBlank(key))
        {
            return false;
        }
        // Loose mode trims only the key: value "Ann Lee" contains key " lee " once both are
        // lowercased.
        return strict ? value.trim().equalsIgnoreCase(key.trim())
                : value.toLowerCase().contains(key.trim().toLowerCase());
    }

    protected static boolean matchEmail(String value, String key, boolean strict)
    {
        return matchValue(value, key, strict);
    }

    /** Strict: the same number after E.164 formatting; else the value's digits contain the key's. */
    protected static boolean matchPhone(String value, String key, boolean strict)
    {
        if (isBlank(value) || isBlank(key))
        {
            return false;
        }
        if (strict)
        {
            return ContactMatcher.isSameNumber(value, key);
        }
        // Loose mode drops every non-digit first: value "+1 (650) 555-0100" and key "555-01"
        // compare "16505550100" with "55501", a match; a key without digits never matches.
        String digits = digits(key);
        return digits.length() > 0 && digits(value).contains(digits);
    }

    /**
     * Compares the national parts: a leading "+" and calling code is dropped from either side.
     */
    protected static boolean matchNumberWithCountry(String value, String key, String countryName, String callingCode)
    {
        if (isBlank(value) || isBlank(key) || isBlank(callingCode))
        {
            return false;
        }
        // Example with callingCode "+1": value "+1 650 5550100" becomes "6505550100" after
        // dropping "1", key "650-555-0100" has no "+" and stays "6505550100", so they match.
        String a = national(digits(value), value.trim().startsWith("+"), digits(callingCode));
        String b = national(digits(key), key.trim().startsWith("+"), digits(callingCode));
        return a.length() > 0 && a.equals(b);
    }

    private static String national(String digits, boolean international, String code)
    {
        // The code is stripped only from a number written with "+", so a national number starting
        // with the same digits is kept whole.
        return international && digits.startsWith(code) ? digits.substring(code.length()) : digits;
    }

    private static String digits(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
        {
            if (Character.isDigit(c))
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A null list lets callers ask only whether something matches, without collecting results.
     */
    protected static void addMatchResult(List<MatchResult> list, MatchResult result)
    {
        if (list != null)
        {
            list.add(result);
        }
    }

    private static String join(String... parts)
    {
        StringBuilder sb = new StringBuilder();
        for (String p : parts)
        {
            if (!isBlank(p))
            {
                if (sb.length() > 0)
                {
                    sb.append(' ');
                }
                sb.append(p.trim());
            }
        }
        // Null rather than an empty string when every part is blank.
        return sb.length() == 0 ? null : sb.toString();
    }

    public abstract boolean matchContact(ContactField queryField, boolean last, boolean strict, List<MatchResult> list,
            String countryName, String callingCode);

    public abstract boolean findMatchingNumber(String phone, boolean strict, ContactField phoneNumberInfo);
}
