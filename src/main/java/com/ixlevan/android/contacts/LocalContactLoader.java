/*
 * Builds a display-ready snapshot of one contact in a shared ContactDetail, from either the device
 * contacts provider or a cloud personal contact. load picks the source by contact type. For device
 * contacts it lists the aggregate contact's raw contacts, then reads every data row of each one
 * into shared phone and per-kind lists. For cloud contacts it converts the PersonalContact's
 * fields into the same shapes and reuses the last good copy when a reload of the same id returns
 * null. Both paths call resetDetail first, so each load replaces the previous snapshot. Static and
 * instance helpers turn numeric type codes into localized labels.
 */
package com.ixlevan.android.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lorsatec.android.logging.LogWriter;
import com.lorsatec.android.logging.Logger;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactConverter;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.phone.PhoneParserProvider;

import java.util.ArrayList;
import java.util.List;

public class LocalContactLoader {
    private Context context;
    /**
     * Name the caller expects; device rows only contribute organization data and a display name
     * when their structured name equals this value.
     */
    private String displayName = "";
    /**
     * Number the caller is looking for; it marks matching phone entries, and the device path
     * strips spaces and hyphens from it in place.
     */
    private String phoneNumber;
    private Long contactId;
    public ContactDetail details = new ContactDetail();
    /**
     * Set only by collectRawContactIds: true when the contact id had no raw contacts.
     */
    private boolean empty = false;
    /**
     * Raw contact ids of the current device contact, walked in order by rebuildFromRawContacts;
     * load clears it before refilling it.
     */
    private ArrayList<Long> rawContactIds = new ArrayList();
    /**
     * Last personal contact loaded successfully, kept as a fallback for when a later cloud load
     * of the same id returns null.
     */
    Contact cachedContact = null;
    private Long cachedContactId = null;

    /**
     * One phone number prepared for display: its record, numeric type, the label shown, whether
     * that label came from the row's own custom text, and whether it equals the requested number.
     */
    public static class ContactEntry {
        public ContactProxyProvider.ContactMatchData.NumberRecord2 data;
        public int type;
        public String label;
        public boolean isCustom = false;
        public boolean isMatched = false;
    }

    /**
     * Mutable result of the last load, reused across loads and wiped by resetDetail; callers read
     * it through the public details field.
     */
    public static class ContactDetail {
        /**
         * Keyed by DataType ordinal, for example EMAIL_TYPE is key 0 and NOTE_TYPE key 5; each
         * value holds ContentValues with "type", "data" and, for most kinds, "label".
         */
        public SparseArray<ArrayList<ContentValues>> dataByType = new SparseArray<>();
        public ArrayList<ContactEntry> phones = new ArrayList<>();
        public String secondaryName = "";
        public String displayName = "";
        /**
         * Indexed by OrganizationField ordinal: COMPANY 0, TITLE 1, DEPARTMENT 2, NICKNAME 3.
         */
        public String[] organizationFields = new String[]{"", "", "", "", "", "", "", ""};
        public Long[] extraIds = new Long[]{0l, 0l, 0l, 0l, 0l};
        public long rawContactId;
        public Bitmap photo;
        public long version = 0;
    }

    public enum DataType {EMAIL_TYPE, IM_TYPE, WEBSITE_TYPE, ADDRESS_TYPE, EVENT_TYPE, NOTE_TYPE;}

    public enum OrganizationField {COMPANY, TITLE, DEPARTMENT, NICKNAME;};

    /**
     * The constructor loads immediately, so the detail is filled as soon as the object exists.
     */
    public LocalContactLoader(Context context, Contact.ContactType contactType, long contactId, String phoneNumber, String displayName) {
        this.context = context;
        load(contactType, contactId, phoneNumber, displayName);
    }

    /**
     * Resets empty, stores the expected name and number, then dispatches on type; a type other
     * than DEVICE or CLOUD_PERSONAL stores only those two values and leaves details as it was.
     */
    public void load(Contact.ContactType contactType, long contactId, String phoneNumber, String displayName) {
        empty = false;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        if (contactType == Contact.ContactType.DEVICE) {
            // Clearing first keeps raw contact ids from an earlier load out of this one, because
            // collectRawContactIds only appends.
            rawContactIds.clear();
            collectRawContactIds(contactId);
            // The aggregate contact id is stored here, not one of the raw ids collected above.
            details.rawContactId = contactId;
            this.contactId = contactId;
            rebuildFromRawContacts();
        } else if (contactType == Contact.ContactType.CLOUD_PERSONAL) {
            this.contactId = contactId;
            loadCloudContact();
        }
    }

    /**
     * Maps 4 to mobile, 3 to other, 2 to work and 1 to home; for 0 it returns the caller's custom
     * label, or the generic custom string when that is empty. Any other code, such as 7, keeps the
     * home label set as the default.
     */
    public static String getPhoneLabel(Context context, int type, String customLabel) {
        Resources res = context.getResources();
        String label = res.getString(R.string.phone_tag_home);
        switch (type) {
            case 4: {
                label = res.getString(R.string.phone_tag_mobile);
                break;
            }
            case 3: {
                label = res.getString(R.string.phone_tag_other);
                break;
            }
            case 2: {
                label = res.getString(R.string.phone_tag_work);
                break;
            }
            case 1: {
                label = res.getString(R.string.phone_tag_home);
                break;
            }
            case 0: {
                if(TextUtils.isEmpty(customLabel)) {
                    label = res.getString(R.string.phone_tag_custom);
                    break;
                }

                label = customLabel;
            }
        }

        return label;
    }

    /**
     * Same scheme as getPhoneLabel without the mobile case: 3 other, 2 work, 1 home, 0 custom text
     * or the generic custom string, and anything else home.
     */
    public static String getPostalLabel(Context context, int type, String customLabel) {
        Resources res = context.getResources();
        String mLabel = res.getString(R.string.phone_tag_home);
        switch(type) {
            case 3: {
                mLabel = res.getString(R.string.phone_tag_other);
                break;
            }
            case 2: {
                mLabel = res.getString(R.string.phone_tag_work);
                break;
            }
            case 1: {
                mLabel = res.getString(R.string.phone_tag_home);
                break;
            }
            case 0: {
                if(TextUtils.isEmpty(customLabel)) {
                    mLabel = res.getString(R.string.phone_tag_custom);
                }
                else {
                    mLabel = customLabel;
                }
            }
        }

        return mLabel;
    }

    /**
     * Codes 1 to 8 pick a named messaging service. Code 0 and any unlisted code keep the default
     * set below; -1 returns the custom text, or the generic custom string when that is empty.
     */
    public String getImLabel(int type, String customLabel) {
        Resources res = context.getResources();
        String mLabel = res.getString(R.string.contact_im_type_menu_aim);
        switch(type) {
            case 8: {
                mLabel = res.getString(R.string.contact_im_type_menu_netmeeting);
                break;
            }
            case 7: {
                mLabel = res.getString(R.string.contact_im_type_menu_jabber);
                break;
            }
            case 6: {
                mLabel = res.getString(R.string.contact_im_type_menu_icq);
                break;
            }
            case 5: {
                mLabel = res.getString(R.string.contact_im_type_menu_google_talk);
                break;
            }
            case 4: {
                mLabel = res.getString(R.string.contact_im_type_menu_qq);
                break;
            }
            case 3: {
                mLabel = res.getString(R.string.contact_im_type_menu_skype);
                break;
            }
            case 2: {
                mLabel = res.getString(R.string.contact_im_type_menu_yahoo);
                break;
            }
            case 1: {
                mLabel = res.getString(R.string.contact_im_type_menu_windows_live);
                break;
            }
            case 0: {
                break;
            }
            case -1: {
                if(TextUtils.isEmpty(customLabel)) {
                    mLabel = res.getString(R.string.phone_tag_custom);
                }
                else {
                    mLabel = customLabel;
                }
            }
        }

        return mLabel;
    }

    /**
     * Codes 1 to 7 map to homepage, blog, profile, home, work, ftp and other; 0 returns the custom
     * text or the generic custom string, and unlisted codes fall back to homepage.
     */
    public String getWebsiteLabel(int type, String customLabel) {
        Resources res = context.getResources();
        String phoneTagResultString = res.getString(R.string.contact_website_type_menu_homepage);
        switch(type) {
            case 7: {
                phoneTagResultString = res.getString(R.string.contact_website_type_menu_other);
                break;
            }
            case 6: {
                phoneTagResultString = res.getString(R.string.contact_website_type_menu_ftp);
                break;
            }
            case 5: {
                phoneTagResultString = res.getString(R.string.contact_website_type_menu_work);
                break;
            }
            case 4: {
                phoneTagResultString = res.getString(R.string.contact_website_type_menu_home);
                break;
            }
            case 3: {
                phoneTagResultString = res.getString(R.string.contact_website_type_menu_profile);
                break;
            }
            case 2: {
                phoneTagResultString = res.getString(R.string.contact_website_type_menu_blog);
                break;
            }
            case 1: {
                phoneTagResultString = res.getString(R.string.contact_website_type_menu_homepage);
                break;
            }
            case 0: {
                if(TextUtils.isEmpty(customLabel)) {
                    phoneTagResultString = res.getString(R.string.phone_tag_custom);
                }
                else {
                    phoneTagResultString = customLabel;
                }
            }
        }

        return phoneTagResultString;
    }

    /**
     * 3 is birthday, 2 other and 1 anniversary; 0 uses the custom text or the generic custom
     * string, and any other code stays anniversary.
     */
    public String getEventLabel(int type, String customLabel) {
        Resources res = context.getResources();
        String phoneTagResultString = res.getString(R.string.contact_events_type_menu_anniversary);
        switch(type) {
            case 3: {
                phoneTagResultString = res.getString(R.string.contact_events_type_menu_birthday);
                break;
            }
            case 2: {
                phoneTagResultString = res.getString(R.string.contact_events_type_menu_other);
                break;
            }
            case 1: {
                phoneTagResultString = res.getString(R.string.contact_events_type_menu_anniversary);
                break;
            }
            case 0: {
                if(TextUtils.isEmpty(customLabel)) {
                    phoneTagResultString = res.getString(R.string.phone_tag_custom);
                }
                else {
                    phoneTagResultString = customLabel;
                }
            }
        }

        return phoneTagResultString;
    }

    /**
     * Pairs a raw contact id with the aggregate contact id it belongs to, as read from one
     * RawContacts row.
     */
    static class RawContactRef {
        public long contactId;
        public long rawContactId;

        public RawContactRef(long rawId, long contactId) {
            this.rawContactId = rawId;
            this.contactId = contactId;
        }
    }

    /**
     * With queryByRawId the id is matched against RawContacts._ID, otherwise against CONTACT_ID,
     * so one call lists all raw contacts of an aggregate contact. A query failure is logged and
     * the rows read so far are returned, so callers always get a list, possibly empty.
     */
    public List<RawContactRef> queryRawContacts(long id, boolean queryByRawId) {
        Cursor cursor = null;
        List<RawContactRef> li = new ArrayList<>();
        try {
            empty = false;
            // Column 0 is the raw contact id and column 1 the contact id, matching the
            // RawContactRef constructor argument order used below.
            cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID}, "" + (queryByRawId ? "" + ContactsContract.RawContacts._ID + " = ? " : "" + ContactsContract.RawContacts.CONTACT_ID + " = ? "), new String[]{String.valueOf(id)}, null);
            if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
                do {
                    li.add(new RawContactRef(cursor.getLong(0), cursor.getLong(1)));
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            Logger.error("[RC]GetLocalContactData", " error failed: " + error.getMessage());
        } finally {
            // The finally block closes the cursor whether reading succeeded or threw.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return li;
    }

    /**
     * Appends to rawContactIds and records in empty whether the lookup found nothing; for a
     * missing contact the list stays empty, so the rebuild that follows produces empty lists.
     */
    public void collectRawContactIds(long contactId) {
        List<RawContactRef> links = queryRawContacts(contactId, false);
        if ((empty = links.isEmpty())) {
            return;
        }

        for (RawContactRef ref : links) {
            rawContactIds.add(ref.rawContactId);
        }
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * Wipes the four organization slots, phones, per-kind data and names, and frees the photo's
     * pixel memory before dropping it, so each load starts from a blank snapshot. A failure while
     * recycling is logged and the reference is kept.
     */
    private void resetDetail() {
        details.organizationFields[OrganizationField.COMPANY.ordinal()] = "";
        details.organizationFields[OrganizationField.TITLE.ordinal()] = "";
        details.organizationFields[OrganizationField.NICKNAME.ordinal()] = "";
        details.organizationFields[OrganizationField.DEPARTMENT.ordinal()] = "";
        if (details != null && details.phones != null && !details.phones.isEmpty()) {
            details.phones.clear();
        }
        if (details != null && details.dataByType != null) {
            details.dataByType.clear();
        }
        details.secondaryName = "";
        details.displayName = "";
        if (details.photo != null) {
            try {
                details.photo.recycle();
                details.photo = null;
            } catch (Exception e) {
                LogWriter.error("[RC]GetLocalContactData", "mDetailData.mPhotoBitmap recycle : exception : " + e);
            }
        }
    }

    /**
     * The cache lookup runs before resetDetail so a fallback contact is available even though the
     * snapshot is about to be cleared.
     */
    private void loadCloudContact() {
        // When this load returns null, the last personal contact loaded successfully for the same
        // id is reused. A successful load replaces that cache.
        PersonalContact personalContact = (PersonalContact) ContactManager.getInstance().loadContact(Contact.ContactType.CLOUD_PERSONAL, contactId, true);
        if (personalContact == null) {
            if (cachedContact instanceof PersonalContact && contactId.equals(cachedContactId)) {
                personalContact = (PersonalContact) cachedContact;
            }
        } else {
            cachedContact = personalContact;
            cachedContactId = contactId;
        }
        // If both the load and the cache give nothing, details stays reset: no phones and no keys
        // in dataByType.
        resetDetail();
        ArrayList<ContactEntry> allPhones = new ArrayList<>();
        ArrayList<ContentValues> postalAddress = new ArrayList<>();
        ArrayList<ContentValues> allEmails = new ArrayList<>();
        ArrayList<ContentValues> allWebsites = new ArrayList<>();
        ArrayList<ContentValues> allIms = new ArrayList<>();
        ArrayList<ContentValues> allEvents = new ArrayList<>();
        ArrayList<ContentValues> allNotes = new ArrayList<>();
        if (personalContact != null) {
            // The IM list is filled by nothing in this path, so IM_TYPE always maps to an empty
            // list for cloud contacts.
            addPhoneEntries(ContactConverter.convertPhones(personalContact.getPhones()), allPhones);
            addEmails(personalContact.getEmails(), allEmails);
            addPostalAddresses(personalContact, postalAddress);
            applyOrganization(personalContact);
            addWebsites(personalContact, allWebsites);
            addEvents(personalContact, allEvents);
            addNotes(personalContact, allNotes);
            // Department is not filled from a cloud contact, so its slot stays empty after
            // resetDetail.
            details.phones = allPhones;
            details.dataByType.put(DataType.EMAIL_TYPE.ordinal(), allEmails);
            details.dataByType.put(DataType.EVENT_TYPE.ordinal(), allEvents);
            details.dataByType.put(DataType.IM_TYPE.ordinal(), allIms);
            details.dataByType.put(DataType.WEBSITE_TYPE.ordinal(), allWebsites);
            details.dataByType.put(DataType.ADDRESS_TYPE.ordinal(), postalAddress);
            details.dataByType.put(DataType.NOTE_TYPE.ordinal(), allNotes);
        }
    }

    /**
     * Returns null when the parser finds no number in data, so callers must skip nulls. The cloud
     * contact id serves as both the phone id and the raw contact id, because a cloud contact has
     * no provider rows.
     */
    private ContactEntry createPhoneEntry(String data, int phoneType, boolean isCustom) {
        ContactEntry pair;
        ContactProxyProvider.ContactMatchData.NumberRecord2 phone = new ContactProxyProvider.ContactMatchData.NumberRecord2();
        phone.parser = PhoneParserProvider.createParser(data);
        if (phone.parser.isEmpty()) {
            pair = null;
        } else {
            String phoneLabel = ContactManager.getInstance().getPhoneTypeLabel(phoneType);
            phone.label = phoneLabel;
            phone.phoneId = contactId;
            phone.rawContactId = contactId;
            pair = new ContactEntry();
            pair.label = phoneLabel;
            pair.type = phoneType;
            pair.isCustom = isCustom;
            pair.data = phone;
            // Matching only happens when a requested number was given; an empty phoneNumber leaves
            // every entry unmatched.
            if (!TextUtils.isEmpty(phoneNumber) && ContactMatcher.isSameNumber(phoneNumber, data)) {
                pair.isMatched = true;
            }
        }
        return pair;
    }

    /**
     * The cloud path passes false for isCustom, so its labels always come from the type table,
     * never from custom text.
     */
    private void addPhoneEntries(List<Contact.ContactField> phoneFields, ArrayList<ContactEntry> result) {
        for (Contact.ContactField field : phoneFields) {
            ContactEntry pair = createPhoneEntry(field.getData(), field.getType(), false);
            if (pair != null) {
                result.add(pair);
            }
        }
    }

    /**
     * The label is the name of the PersonalContact.PhoneType constant at the field's type index;
     * if that lookup throws, for example when the index is out of range, the generic email string
     * is used instead.
     */
    private void addEmails(List<Contact.ContactField> emailFields, ArrayList<ContentValues> result) {
        String emailFallback = context.getString(R.string.phone_tag_email);
        for (Contact.ContactField field : emailFields) {
            ContentValues values = new ContentValues();
            values.put("type", field.getType());
            values.put("data", field.getData());
            String label;
            try {
                label = PersonalContact.PhoneType.values()[((Integer) field.getType()).intValue()].toString();
            } catch (Throwable t) {
                label = emailFallback;
            }
            values.put("label", label);
            result.add(values);
        }
    }

    /**
     * Every address gets type 0; the label is the AddressType constant name at the entry's type
     * index, or null when that lookup throws.
     */
    private void addPostalAddresses(PersonalContact contact, ArrayList<ContentValues> result) {
        for (Contact.AddressEntry addressEntry : ContactConverter.convertAddresses(contact.getAddresses())) {
            ContentValues values = new ContentValues();
            values.put("type", 0);
            // The address object is flattened to one string for display through value(true).
            values.put("data", addressEntry.getAddress().value(true));
            String label = null;
            try {
                label = PersonalContact.AddressType.values()[addressEntry.getType()].toString();
            } catch (Throwable t) {
            }
            values.put("label", label);
            result.add(values);
        }
    }

    /**
     * Only the website at index 0 is read, so at most one entry is added.
     */
    private void addWebsites(PersonalContact contact, ArrayList<ContentValues> result) {
        if (!TextUtils.isEmpty(contact.getWebsite(0))) {
            ContentValues values = new ContentValues();
            values.put("type", 0);
            values.put("data", contact.getWebsite(0));
            values.put("label", PersonalContact.WebsiteType.WEB_PAGE.toString());
            result.add(values);
        }
    }

    /**
     * Only the birthday is carried over, giving at most one event entry.
     */
    private void addEvents(PersonalContact contact, ArrayList<ContentValues> result) {
        if (!TextUtils.isEmpty(contact.getBirthday())) {
            ContentValues values = new ContentValues();
            values.put("type", 0);
            values.put("data", contact.getBirthday());
            values.put("label", PersonalContact.DateType.BIRTHDAY_DAY.toString());
            result.add(values);
        }
    }

    /**
     * Note entries hold only "data", with no type or label, in both load paths.
     */
    private void addNotes(PersonalContact contact, ArrayList<ContentValues> result) {
        if (!TextUtils.isEmpty(contact.getNotes())) {
            ContentValues values = new ContentValues();
            values.put("data", contact.getNotes());
            result.add(values);
        }
    }

    /**
     * Blank values leave the slot as resetDetail set it, so a blank title stays "" and is never
     * overwritten with an empty value.
     */
    private void applyOrganization(PersonalContact contact) {
        if (!TextUtils.isEmpty(contact.getCompany())) {
            details.organizationFields[OrganizationField.COMPANY.ordinal()] = contact.getCompany();
        }
        if (!TextUtils.isEmpty(contact.getTitle())) {
            details.organizationFields[OrganizationField.TITLE.ordinal()] = contact.getTitle();
        }
        if (!TextUtils.isEmpty(contact.getNickname())) {
            details.organizationFields[OrganizationField.NICKNAME.ordinal()] = contact.getNickname();
        }
        if (!TextUtils.isEmpty(contact.getDisplayName())) {
            details.displayName = contact.getDisplayName();
        }
    }

    /**
     * All raw contacts write into the same lists, so numbers, emails and other entries from linked
     * accounts merge into one set, in raw-contact order.
     */
    private void rebuildFromRawContacts() {
        resetDetail();
        ArrayList<ContactEntry> allPhones = new ArrayList();
        ArrayList<ContentValues> postalAddress = new ArrayList();
        ArrayList<ContentValues> allEmails = new ArrayList();
        ArrayList<ContentValues> allWebsites = new ArrayList();
        ArrayList<ContentValues> allIms = new ArrayList();
        ArrayList<ContentValues> allEvents = new ArrayList();
        ArrayList<ContentValues> allNotes = new ArrayList();
        // Matched phones are inserted at the front, so with rows A unmatched, B matched and C
        // matched the final order is C, B, A.
        for (int i = 0; i < rawContactIds.size(); i++) {
            loadDataRows(rawContactIds.get(i), allPhones, postalAddress, allEmails, allWebsites, allIms, allEvents, allNotes);
        }
        details.phones = allPhones;
        details.dataByType.put(DataType.EMAIL_TYPE.ordinal(), allEmails);
        details.dataByType.put(DataType.EVENT_TYPE.ordinal(), allEvents);
        details.dataByType.put(DataType.IM_TYPE.ordinal(), allIms);
        details.dataByType.put(DataType.WEBSITE_TYPE.ordinal(), allWebsites);
        details.dataByType.put(DataType.ADDRESS_TYPE.ordinal(), postalAddress);
        details.dataByType.put(DataType.NOTE_TYPE.ordinal(), allNotes);
    }

    /**
     * Reads every data row of one raw contact and sorts each row by MIME type into the output
     * lists. Organization, nickname and name are kept locally and applied to details only after
     * the rows are read.
     */
    private void loadDataRows(long rawContactId, ArrayList<ContactEntry> outEntries, ArrayList<ContentValues> outAddresses, ArrayList<ContentValues> outEmails, ArrayList<ContentValues> outWebsites, ArrayList<ContentValues> outIms, ArrayList<ContentValues> outEvents, ArrayList<ContentValues> outNotes) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        String department = "";
        String position = "";
        String organization = "";
        String nickname = "";
        // This local shadows the field: it holds the raw contact's structured name, while
        // this.displayName is the name the caller expects.
        String displayName = "";
        try {
            // Projection positions used below: 0 to 3 are data1 to data4, 4 the MIME type, 5 the
            // row _id, 6 data5, 7 data6 and 8 data15, which holds photo bytes.
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{"data1", "data2", "data3", "data4", "mimetype", "_id", "data5", "data6", "data15"}, "raw_contact_id = ?", new String[]{String.valueOf(rawContactId)}, null);
            if (cursor == null || cursor.getCount() <= 0) {
            } else {
                // Positioning before the first row lets the moveToNext loop below visit every row,
                // including the first.
                cursor.moveToPosition(-1);
                while (true) {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    String data1 = cursor.getString(0);
                    String data2 = cursor.getString(1);
                    String data3 = cursor.getString(2);
                    String data4 = cursor.getString(3);
                    String mimeType = cursor.getString(4);
                    Long dataId = cursor.getLong(5);
                    String data5 = cursor.getString(6);
                    String data6 = cursor.getString(7);
                    if ("vnd.android.cursor.item/organization".equals(mimeType)) {
                        // company in data1, title in data4, department in data5
                        organization = data1;
                        // When a raw contact has several organization rows, the last one read
                        // wins.
                        position = data4;
                        department = data5;
                    }
                    else if ("vnd.android.cursor.item/name".equals(mimeType)) {
                        displayName = data1;
                    }
                    else if ("vnd.android.cursor.item/email_v2".equals(mimeType)) {
                        // Email type defaults to 3 when data2 is empty. A non-numeric data2 throws
                        // out of the loop to the outer catch, which ends reading for this raw
                        // contact.
                        int n = 3;
                        if (!TextUtils.isEmpty(data2)) {
                            n = Integer.parseInt(data2);
                        }

                        if (!TextUtils.isEmpty(data1)) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("type", n);
                            contentValues.put("data", data1);
                            contentValues.put("label", data3);
                            outEmails.add(contentValues);
                        }
                    }
                    else if ("vnd.android.cursor.item/im".equals(mimeType)) {
                        // The protocol code in data5 becomes the entry type and the custom
                        // protocol text in data6 its label.
                        if (!TextUtils.isEmpty(data1) && !TextUtils.isEmpty(data5)) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("type", data5);
                            contentValues.put("data", data1);
                            contentValues.put("label", data6);
                            // skip entries whose protocol is not numeric
                            try {
                                // ContentValues.getAsInteger returns null when the stored string
                                // is not a whole number, and continue then moves on to the next
                                // row.
                                if (contentValues.getAsInteger("type") == null) {
                                    continue;
                                }
                            } catch (Throwable t) {
                                continue;
                            }
                            outIms.add(contentValues);
                        }
                    }
                    else if ("vnd.android.cursor.item/website".equals(mimeType)) {
                        // Website type defaults to 7 when data2 is empty; parsing follows the
                        // email rule.
                        int n = 7;
                        if (!TextUtils.isEmpty(data2)) {
                            n = Integer.parseInt(data2);
                        }

                        if (!TextUtils.isEmpty(data1)) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("type", n);
                            contentValues.put("data", data1);
                            contentValues.put("label", data3);
                            outWebsites.add(contentValues);
                        }
                    }
                    else if ("vnd.android.cursor.item/contact_event".equals(mimeType)) {
                        // Event type defaults to 2 when data2 is empty.
                        int type = 2;
                        if (!TextUtils.isEmpty(data2)) {
                            type = Integer.valueOf(data2);
                        }

                        if (!TextUtils.isEmpty(data1)) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("type", type);
                            contentValues.put("data", data1);
                            contentValues.put("label", data3);
                            outEvents.add(contentValues);
                        }
                    }
                    else if ("vnd.android.cursor.item/note".equals(mimeType)) {
                        if (!TextUtils.isEmpty(data1)) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("data", data1);
                            outNotes.add(contentValues);
                        }
                    }
                    else if ("vnd.android.cursor.item/postal-address_v2".equals(mimeType)) {
                        // Postal type defaults to 3 when data2 is empty; data1 holds the formatted
                        // address.
                        int type = 3;
                        if (!TextUtils.isEmpty(data2)) {
                            type = Integer.valueOf(data2);
                        }

                        if (!TextUtils.isEmpty(data1)) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("type", type);
                            contentValues.put("data", data1);
                            contentValues.put("label", data3);
                            outAddresses.add(contentValues);
                        }
                    }
                    else if ("vnd.android.cursor.item/nickname".equals(mimeType)) {
                        nickname = data1;
                    }
                    else if ("vnd.android.cursor.item/photo".equals(mimeType)) {
                        // The photo bytes come from data15; rows without bytes are ignored.
                        byte[] photoBlob = cursor.getBlob(8);
                        if (photoBlob != null) {
                            try {
                                BitmapFactory.Options opt = null;
                                if (opt == null) {
                                    opt = new BitmapFactory.Options();
                                }

                                // A 16 KB scratch buffer is given to the decoder, and a sample
                                // size of 1 decodes at full resolution.
                                opt.inTempStorage = new byte[16384];
                                opt.inSampleSize = 1;
                                // A later photo row, including one from another raw contact,
                                // replaces this bitmap.
                                details.photo = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length, opt);
                            } catch (Throwable ex) {
                                // On a decode failure any photo already set is left in place.
                                Logger.warn("[RC]GetLocalContactData", "Photo retrieving failed" + ex);
                            }
                        }
                    }
                    else if ("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
                        try {
                            ContactProxyProvider.ContactMatchData.NumberRecord2 phone = new ContactProxyProvider.ContactMatchData.NumberRecord2();
                            // Phone type defaults to 7 when data2 is empty; this branch has its
                            // own catch, so a bad value skips only this row.
                            int type = 7;
                            if (!TextUtils.isEmpty(data2)) {
                                type = Integer.valueOf(data2);
                            }

                            String label = ContactProxyProvider.getProxy().getPhoneNumber(context, type);
                            phone.parser = PhoneParserProvider.createParser(data1);
                            // Rows with no parseable number are dropped, and continue moves on to
                            // the next row.
                            if (phone.parser.isEmpty()) {
                                continue;
                            }

                            // phoneId holds the data row _id, unlike the cloud path, which uses
                            // the contact id.
                            phone.phoneId = dataId;
                            ContactEntry pair = new ContactEntry();
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                // Rewrites the field, so for example "555-12 34" becomes "5551234"
                                // and stays that way for later rows and later loads.
                                phoneNumber = phoneNumber.replaceAll("[ -]", "");
                            }
                            // numbers matching the requested one are put first
                            if ((!TextUtils.isEmpty(phoneNumber)) && ContactMatcher.isSameNumber(phoneNumber, data1)) {
                                pair.isMatched = true;
                                // Type 0 is a custom type: the row's data3 text becomes the label
                                // and isCustom is set; other types use the label looked up from
                                // the type above.
                                if (type == 0) {
                                    pair.label = data3;
                                    pair.type = type;
                                    pair.isCustom = true;
                                    phone.label = data3;
                                    phone.rawContactId = rawContactId;
                                    pair.data = phone;
                                    outEntries.add(0, pair);
                                } else {
                                    pair.label = label;
                                    pair.type = type;
                                    pair.isCustom = false;
                                    phone.label = label;
                                    phone.rawContactId = rawContactId;
                                    pair.data = phone;
                                    outEntries.add(0, pair);
                                }
                            } else {
                                if (type == 0) {
                                    pair.label = data3;
                                    pair.type = type;
                                    pair.isCustom = true;
                                    phone.label = data3;
                                    phone.rawContactId = rawContactId;
                                    pair.data = phone;
                                    outEntries.add(pair);
                                } else {
                                    pair.label = label;
                                    pair.type = type;
                                    pair.isCustom = false;
                                    phone.label = label;
                                    phone.rawContactId = rawContactId;
                                    pair.data = phone;
                                    outEntries.add(pair);
                                }
                            }
                        } catch (Throwable ex) {
                            Logger.error("[RC]GetLocalContactData", " read error: " + ex.getMessage());
                        }
                    }
                }
            }
        } catch (Throwable error) {
            Logger.error("[RC]GetLocalContactData", " error failed: " + error.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // organization data is applied only when this raw contact carries the expected name
        if (!TextUtils.isEmpty(this.displayName) && this.displayName.equals(displayName)) {
            // Blank values do not clear slots an earlier matching raw contact filled, so non-blank
            // data from several matching raw contacts combines, with later ones winning.
            if (!TextUtils.isEmpty(organization)) {
                details.organizationFields[OrganizationField.COMPANY.ordinal()] = organization;
            }

            if (!TextUtils.isEmpty(position)) {
                details.organizationFields[OrganizationField.TITLE.ordinal()] = position;
            }

            if (!TextUtils.isEmpty(department)) {
                details.organizationFields[OrganizationField.DEPARTMENT.ordinal()] = department;
            }

            if (!TextUtils.isEmpty(nickname)) {
                details.organizationFields[OrganizationField.NICKNAME.ordinal()] = nickname;
            }

            // Only set for a matching raw contact, so when none matches, details.displayName stays
            // "" from resetDetail.
            details.displayName = displayName;
        }
    }
}
