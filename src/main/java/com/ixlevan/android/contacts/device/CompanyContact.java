/*
 * Holds one directory extension: its id and names, the extension number, and extra phone entries
 * whose usage type maps to a negative type code. Search goes through matchContact, which tries
 * names, then email, then numbers; caller lookup goes through findMatchingNumber, which fills the
 * caller's ContactField with the matched number and its code. setDetails and addPhoneEntry fill
 * the object, and copyFrom replaces all of it from another CompanyContact.
 */
package com.ixlevan.android.contacts.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.NumberType;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.model.extensioninfo.ProfileImage;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension of the company directory (table extensions), id = the extension's mailbox id.
 * Phone type codes of findMatchingNumber: -1 extension, -2 company main number, -3 direct number
 * or fax, -4 mobile, -5 contact phone.
 */
public class CompanyContact extends Contact
{
    /**
     * One directory number besides the extension; usageType decides the type code that
     * findMatchingNumber reports.
     */
    public static class PhoneEntry
    {
        private final String phoneNumber;
        private final String usageType;
        private final String type;

        public PhoneEntry(String phoneNumber, String usageType, String type)
        {
            this.phoneNumber = phoneNumber;
            this.usageType = usageType;
            this.type = type;
        }

        public String getPhoneNumber()
        {
            return phoneNumber;
        }

        /** VoiceFax, VoiceOnly or FaxOnly. */
        public String getType()
        {
            return type;
        }

        /**
         * Compared ignoring case with the NumberType constant names; e.g. usageType "mobilenumber"
         * gives -4, while a null or unrecognized usage type falls through to -3.
         */
        int getTypeCode()
        {
            if (NumberType.MobileNumber.name().equalsIgnoreCase(usageType))
            {
                return -4;
            }
            if (NumberType.ContactNumber.name().equalsIgnoreCase(usageType))
            {
                return -5;
            }
            if (NumberType.CompanyNumber.name().equalsIgnoreCase(usageType))
            {
                return -2;
            }
            return -3;
        }
    }

    private String extension;
    private String mainNumber;
    private String extensionType;
    private String federatedAccountId;
    private String email;
    private ProfileImage profileImage;
    /**
     * Final and filled by addPhoneEntry; order matters, as lookups return the first entry that
     * matches.
     */
    private final List<PhoneEntry> phoneEntries = new ArrayList<PhoneEntry>();

    public CompanyContact(long extensionId)
    {
        // The extension id doubles as the contact id, so getId, getExtensionId and getContactId
        // all return it.
        super(ContactType.CLOUD_COMPANY, extensionId);
    }

    /**
     * Replaces every scalar field at once and leaves phone entries untouched; first and last go
     * into the name fields inherited from Contact.
     */
    public void setDetails(String displayName, String first, String last, String extension, String email,
            String extensionType, String federatedAccountId, ProfileImage image, String mainNumber)
    {
        setDisplayName(displayName);
        firstName = first;
        lastName = last;
        this.extension = extension;
        this.email = email;
        this.extensionType = extensionType;
        this.federatedAccountId = federatedAccountId;
        this.profileImage = image;
        this.mainNumber = mainNumber;
    }

    public void addPhoneEntry(PhoneEntry entry)
    {
        phoneEntries.add(entry);
    }

    /**
     * getExtension, getExtensionNumber, getNumber and getPhoneNumber all return the extension, not
     * a directory number.
     */
    public String getExtension()
    {
        return extension;
    }

    public String getExtensionNumber()
    {
        return extension;
    }

    public String getNumber()
    {
        return extension;
    }

    public String getPhoneNumber()
    {
        return extension;
    }

    /**
     * getMainNumber and getSecondaryNumber return the same value.
     */
    public String getMainNumber()
    {
        return mainNumber;
    }

    public String getSecondaryNumber()
    {
        return mainNumber;
    }

    /** The server's extension type, e.g. "User", "Department", "PagingOnly". */
    public String getExtensionType()
    {
        return extensionType;
    }

    /**
     * Returns the extension type, not a number type.
     */
    public String getMainNumberType()
    {
        return extensionType;
    }

    /**
     * getFederatedAccountId, getAccountId and getUserId return one and the same value.
     */
    public String getFederatedAccountId()
    {
        return federatedAccountId;
    }

    public String getAccountId()
    {
        return federatedAccountId;
    }

    public String getUserId()
    {
        return federatedAccountId;
    }

    public long getExtensionId()
    {
        return getId();
    }

    public long getContactId()
    {
        return getId();
    }

    /** The profile image's etag keys the cached avatar file. */
    public String getPhotoKey()
    {
        // Null when there is no profile image, so there is then no cache key.
        return profileImage == null ? null : profileImage.getEtag();
    }

    public ProfileImage getProfileImage()
    {
        return profileImage;
    }

    public String getEmail()
    {
        return email;
    }

    public String getEmailAddress(Context context)
    {
        return email;
    }


    /**
     * Uses the same number comparison as findMatchingNumber and returns the first matching entry,
     * or null; the extension itself is not searched.
     */
    public PhoneEntry getPhoneEntry(String number)
    {
        for (PhoneEntry entry : phoneEntries)
        {
            if (ContactMatcher.isSameNumber(entry.getPhoneNumber(), number))
            {
                return entry;
            }
        }
        return null;
    }

    public Intent buildDetailIntent(Activity activity)
    {
        Intent intent = new Intent(activity, CommonEventDetailActivity.class);
        // The contact type travels as its ordinal, so reordering ContactType changes what a
        // receiver of this intent reads.
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TYPE_FROM", ContactType.CLOUD_COMPANY.ordinal());
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", getId());
        intent.putExtra("display_name", getDisplayName());
        return intent;
    }

    @Override
    public Uri getContactUri()
    {
        // Points at the extensions table of the app's provider, with the extension id as the row.
        return Uri.parse("content://com.ixlevan.android.provider.rcmprovider/extensions/" + getId());
    }

    @Override
    public boolean hasPhoneNumbers()
    {
        // True with a non-blank extension and no entries, or with any entry even when the
        // extension is blank.
        return !isBlank(extension) || !phoneEntries.isEmpty();
    }

    @Override
    public boolean hasEmails()
    {
        return !isBlank(email);
    }

    @Override
    public void copyFrom(Contact other)
    {
        super.copyFrom(other);
        // The cast throws ClassCastException unless other is a CompanyContact; the base copy
        // before it already set type and id.
        CompanyContact o = (CompanyContact) other;
        extension = o.extension;
        mainNumber = o.mainNumber;
        extensionType = o.extensionType;
        federatedAccountId = o.federatedAccountId;
        email = o.email;
        profileImage = o.profileImage;
        // The list is final, so it is cleared and refilled; the entries are the same PhoneEntry
        // objects as other's, whose fields are final.
        phoneEntries.clear();
        phoneEntries.addAll(o.phoneEntries);
    }

    @Override
    public boolean matchContact(ContactField queryField, boolean last, boolean strict, List<MatchResult> list,
            String countryName, String callingCode)
    {
        String key = queryField.getValue();
        // Names are tried before email and numbers, and the first hit returns, so at most one
        // MatchResult is added per call.
        if (matchValue(getDisplayName(), key, strict) || matchValue(firstName, key, strict) || matchValue(lastName, key, strict))
        {
            addMatchResult(list, new MatchResult(MatchType.NAME, key));
            return true;
        }
        if (matchEmail(email, key, strict))
        {
            addMatchResult(list, new MatchResult(MatchType.EMAIL, key));
            return true;
        }
        // Numbers are searched only for a query field of type 1; other query types stop after
        // names and email.
        if (queryField.getType() == 1)
        {
            // Strict compares the extension as plain text, so "101" matches only "101"; loose uses
            // digit containment, so key "10" matches extension "1010". Entries then use matchPhone
            // with the given strictness.
            boolean found = strict ? key.equals(extension) : matchPhone(extension, key, false);
            // The !found test stops the scan at the first matching entry.
            for (int i = 0; !found && i < phoneEntries.size(); i++)
            {
                found = matchPhone(phoneEntries.get(i).getPhoneNumber(), key, strict);
            }
            if (found)
            {
                addMatchResult(list, new MatchResult(MatchType.NUMBER, key));
                return true;
            }
        }
        return false;
    }

    /** The extension is compared as written; other numbers after E.164 formatting. */
    @Override
    public boolean findMatchingNumber(String phone, boolean strict, ContactField info)
    {
        // A blank number never matches anything.
        if (isBlank(phone))
        {
            return false;
        }
        // The extension is tried first, as plain text or through isSameNumber, and a hit reports
        // type -1.
        if (phone.equals(extension) || ContactMatcher.isSameNumber(phone, extension))
        {
            return fill(info, -1, extension);
        }
        for (PhoneEntry entry : phoneEntries)
        {
            if (ContactMatcher.isSameNumber(phone, entry.getPhoneNumber()))
            {
                // The first matching entry wins and reports its usage type code.
                return fill(info, entry.getTypeCode(), entry.getPhoneNumber());
            }
        }
        return false;
    }

    /**
     * Always returns true so callers can return it directly; a null info still counts as a match
     * and just receives nothing.
     */
    private static boolean fill(ContactField info, int type, String value)
    {
        if (info != null)
        {
            info.setType(type);
            info.setValue(value);
        }
        return true;
    }
}
