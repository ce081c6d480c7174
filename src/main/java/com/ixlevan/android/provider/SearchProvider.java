/*
 * Builds an in-memory MatrixCursor of contacts that match the text passed as the selection. The
 * first pass reads the current mailbox's extensions through the app's own provider and adds, for
 * each one, an "Ext" row and rows for its phone numbers. The second pass adds the phone numbers of
 * ContactManager's personal and device contacts. The path's prefix selects exact or fuzzy
 * matching, and its suffix decides whether extension rows are included. Each query reads the
 * providers again; nothing is cached.
 */
package com.ixlevan.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.NumberType;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.DeviceContact;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.encryption.UserSettings;

import java.util.List;

/**
 * Contact search (content://com.ixlevan.android.search.searchprovider/PATH, the typed text as
 * selection) over the company directory of the current mailbox, then the personal and phone
 * contacts: exact_search_* match a name, extension or number whole, fuzzy_search_* match a part;
 * *_no_ext leave extension numbers out. Rows: _id, name, number, type, phone id, contact id (the
 * extension's or contact's id), lookup key, contact type (its ordinal), the order in which the
 * compose screens read them.
 */
public class SearchProvider extends ContentProvider {

    public static final String AUTHORITY = "com.ixlevan.android.search.searchprovider";
    /**
     * Each row is built in this column order; type is a display label, not a code.
     */
    private static final String[] COLUMNS = {"_id", "name", "number", "type", "phone_id", "contact_id", "lookup_key", "contact_type"};
    /**
     * Used as contact_type for every company row, extension or number.
     */
    private static final int COMPANY = Contact.ContactType.CLOUD_COMPANY.ordinal();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String text, String[] selectionArgs, String sortOrder) {
        String path = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        // Any path not starting with "exact" uses fuzzy, part-of-text matching.
        boolean exact = path.startsWith("exact");
        // This affects only the "Ext" row; an extension's phone numbers are still listed under the
        // *_no_ext paths.
        boolean withExtensions = !path.endsWith("no_ext");
        MatrixCursor result = new MatrixCursor(COLUMNS);
        // Empty or null text returns an empty cursor that still has the columns.
        if (TextUtils.isEmpty(text)) {
            return result;
        }
        // Text made only of spaces trims to "", which every name contains under fuzzy matching,
        // while matchesNumber rejects it.
        String term = text.trim();
        long mailboxId = UserSettings.getInstanceFor(getContext()).getCurrentMailboxId();
        Cursor extensions = getContext().getContentResolver().query(UriHelper.buildProviderUriForMailbox("extensions", mailboxId),
                new String[]{"_id", "display_name", "pin", "ext_mailboxId"}, null, null, "display_name");
        // A failed extensions query ends the search early, so personal and device contacts are not
        // searched either.
        if (extensions == null) {
            return result;
        }
        try {
            while (extensions.moveToNext()) {
                String name = extensions.getString(1);
                String pin = extensions.getString(2);
                // ext_mailboxId identifies the extension and selects its phone numbers below.
                long extensionId = extensions.getLong(3);
                boolean nameMatches = name != null && matches(name, term, exact);
                // An extension without a pin gets no "Ext" row even when its name matches.
                if (withExtensions && pin != null && (nameMatches || matches(pin, term, exact))) {
                    result.addRow(new Object[]{extensions.getLong(0), name, pin, "Ext", 0, extensionId, "", COMPANY});
                }
                // The extension's numbers are chosen by an explicit mailboxId selection, not by a
                // mailbox parameter on the Uri.
                Cursor numbers = getContext().getContentResolver().query(UriHelper.buildProviderUri("phone_numbers"),
                        new String[]{"_id", "REST_phoneNumber", "REST_usageType"}, "mailboxId = ?",
                        new String[]{String.valueOf(extensionId)}, null);
                if (numbers != null) {
                    while (numbers.moveToNext()) {
                        String type = numbers.getString(2);
                        // A matching name lists every number of the extension; otherwise each
                        // number must match the typed digits.
                        if (nameMatches || matchesNumber(numbers.getString(1), term, exact)) {
                            // The number row's own _id fills both the _id and phone_id columns; a
                            // DirectNumber usage type is shown with the app's localized label.
                            result.addRow(new Object[]{numbers.getLong(0), name, numbers.getString(1),
                                    NumberType.DirectNumber.name().equalsIgnoreCase(type) ? getContext().getString(R.string.direct_number) : type,
                                    numbers.getLong(0), extensionId, "", COMPANY});
                        }
                    }
                    numbers.close();
                }
            }
        } finally {
            extensions.close();
        }
        // personal (server) and phone contacts: their numbers, when the name or the number matches
        for (Contact contact : ContactManager.getInstance().search(false, null)) {
            boolean personal = contact instanceof PersonalContact;
            List<Contact.ContactField> phones = personal ? ((PersonalContact) contact).getPhones()
                    : contact instanceof DeviceContact ? ((DeviceContact) contact).getPhoneNumbers() : null;
            boolean nameMatches = contact.getDisplayName() != null && matches(contact.getDisplayName(), term, exact);
            for (int i = 0; phones != null && i < phones.size(); i++) {
                String number = phones.get(i).getValue();
                // A missing phone type is treated as 0.
                int type = phones.get(i).getType() == null ? 0 : phones.get(i).getType();
                if (number != null && (nameMatches || matchesNumber(number, term, exact))) {
                    // The contact's id fills _id, phone_id and contact_id. Personal contacts take
                    // their label from ContactManager, and device contacts from Android's standard
                    // phone type labels with no custom label.
                    result.addRow(new Object[]{contact.getId(), contact.getDisplayName(), number,
                            personal ? ContactManager.getInstance().getPhoneTypeLabel(type)
                                    : ContactsContract.CommonDataKinds.Phone.getTypeLabel(getContext().getResources(), type, "").toString(),
                            contact.getId(), contact.getId(), "", contact.getContactType().ordinal()});
                }
            }
        }
        return result;
    }

    private static boolean matches(String value, String term, boolean exact) {
        // Exact mode compares whole values without regard to case; fuzzy mode looks for the term
        // anywhere in the value, also without regard to case.
        return exact ? value.equalsIgnoreCase(term) : value.toLowerCase().contains(term.toLowerCase());
    }

    /** Numbers by their digits, when the typed text is a number: exact, the same number (ContactMatcher); else the number's digits hold the typed ones. */
    private static boolean matchesNumber(String number, String term, boolean exact) {
        // Only digits are compared, so spacing and punctuation in either string are ignored.
        String digits = term.replaceAll("\\D", "");
        // The text must look like a number and hold at least one digit. Example: "(650) 55" gives
        // 65055, which fuzzy mode finds in "+1 650-555-0100" (16505550100); a term like "Ann"
        // never matches by number.
        return !digits.isEmpty() && term.matches("[+*#0-9 ().-]+") && (exact ? ContactMatcher.isSameNumber(number, term) : number.replaceAll("\\D", "").contains(digits));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Read-only: every write throws UnsupportedOperationException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
