/*
 * Turns one call-log cursor row into a CallLogEntry for display. parseCallLog reads the row by
 * column position and matches the stored number against contacts through ContactMatcher. It picks
 * the display name from the matched contact, then the stored caller name, then a parsed form of
 * the number, and last the no-caller-id string. The matched contact fills the entry's contact
 * fields, and the remaining columns are copied across. The class holds no state, and the positions
 * in COLUMN_NAMES match the numeric indices that parseCallLog reads.
 */
package com.ixlevan.android.calllog;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchResult;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchedContact;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.phoneparser.PhoneParser;

/**
 * Parser for global calllog
 *
 */
public class CallLogParser {

    /**
     * Positions line up with the indices read in parseCallLog: 0 _id, 1 start, 2 direction, 3
     * action, 4 result, 5 and 6 the from and to names, 8 the normalized number, 9 duration, 11
     * location, 12 the REST API flag, 13 the call log id, 14 the intercom flag.
     */
    public static final String[] COLUMN_NAMES = {
            "_id",
            "REST_CSYNC_START",
            "REST_CSYNC_DIRECTION",
            "REST_CSYNC_ACTION",
            "REST_CSYNC_RESULT",
            "REST_CSYNC_FROM_NAME",
            "REST_CSYNC_TO_NAME",
            "HAS_MORE_RECORD_ITEM",
            "NORMALIZED_NUMBER",
            "REST_CSYNC_DURATION",
            "mailboxId",
            "CSYNC_LOCATION",
            "RCM_REST_API",
            "REST_CALL_LOG_ID",
            "RCM_IS_INTERCOM",
            "CSYNC_RECORD_ID"
    };

    /**
     * Reads the cursor's current row, so the caller must have moved the cursor to a valid position
     * first. It never returns null. Fields with no source keep the defaults set below, such as
     * contactId 0 and ContactType.UNKNOW.
     */
    public static CallLogEntry parseCallLog(Context context, Cursor data) {
        CallLogEntry entry = new CallLogEntry();

        entry.rowId = data.getLong(0);
        entry.direction = data.getInt(2);
        entry.isBlocked = false;

        String callLabel = null;

        String phoneNumber = data.getString(8);
        String fromName = null;
        String matchedName = null;
        boolean isPrimary = false;
        String subTitle = null;
        String phoneLabel = null;
        ContactType contactType = ContactType.UNKNOW;
        long contactId = 0;
        boolean isIxleVanNumber = false;

        // Direction 0 takes the stored name from column 6 (REST_CSYNC_TO_NAME), and any other
        // direction takes column 5 (REST_CSYNC_FROM_NAME). The extension loop compares against
        // this name, and the fallback below shows it.
        if (entry.direction == 0) {
            fromName = data.getString(6);
        } else {
            fromName = data.getString(5);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            // A non-empty parse marks the number as IxleVan. A matched contact later
            // overwrites this with its own isMatched.
            PhoneParser currentParser = PhoneParserProvider.createParser(phoneNumber);
            if (currentParser != null && !currentParser.isEmpty())
                isIxleVanNumber = true;
            MatchResult result = ContactMatcher.matchContact(context, phoneNumber);
            MatchedContact matchedContact = null;
            // Exactly one match is taken outright, whether or not the number is an extension. A
            // null or empty contacts list leaves matchedContact null, and the block below is
            // skipped.
            if (result.contacts != null && !result.contacts.isEmpty()) {
                if (result.contacts.size() == 1) {
                    matchedContact = result.contacts.get(0);
                } else {
                    // The isIxleVanNumber check comes first, so currentParser is never
                    // dereferenced when it is null. Several matches take the first, unless the
                    // number is an RC extension. In that case only a single contact whose full
                    // name equals the stored name is taken; zero or several such contacts leave no
                    // match.
                    if (!isIxleVanNumber || !currentParser.isRCExtension()) {
                        matchedContact = result.contacts.get(0);
                    } else {
                        int cnt = 0;
                        for (MatchedContact match : result.contacts) {
                            if (match.fullName != null && match.fullName.equals(fromName)) {
                                matchedContact = match;
                                cnt++;
                            }
                        }
                        if (cnt > 1) {
                            // several contacts share this name, so the match is ambiguous
                            matchedContact = null;
                        }
                    }
                }
            }

            // The matched contact supplies the name, type, id, subtitle, phone label, primary flag
            // and account id. isBlocked comes from the paging-only check on the contact's note.
            if (matchedContact != null) {
                matchedName = matchedContact.fullName;
                contactType = matchedContact.sourceType;
                contactId = matchedContact.recordId;
                subTitle = matchedContact.subtitle;
                phoneLabel = matchedContact.phoneLabel;
                isIxleVanNumber = matchedContact.isMatched;
                isPrimary = matchedContact.isPrimary;
                entry.isBlocked = ContactUtils.isPagingOnly(matchedContact.note);
                entry.accountId = matchedContact.department;

                // The company name needs a second lookup of the cloud company record; if
                // ContactManager returns null, companyName stays null.
                if (contactType == ContactType.CLOUD_COMPANY) {
                    Contact cc = ContactManager.getInstance().getContact(ContactType.CLOUD_COMPANY, contactId, false);
                    if (cc != null) {
                        entry.companyName = ((CompanyContact) cc).getCompanyName();
                    }
                }
            }

            // Name precedence is: the matched full name, then the stored name unless it is empty
            // or a special caller name, then the parser's local canonical form, then the raw
            // number if it has non-blank characters, and last the no-caller-id string.
            if (TextUtils.isEmpty(matchedName)) {
                if (TextUtils.isEmpty(fromName) || UserInfoUtils.isSpecialCallerName(fromName)) {
                    PhoneParser parser = PhoneParserProvider.createParser(phoneNumber);
                    if (parser != null && !parser.isEmpty()) {
                        fromName = parser.getLocalCanonical();
                    } else if (parser != null && parser.getAsNumRaw() != null && parser.getAsNumRaw().trim().length() > 0) {
                        fromName = parser.getAsNumRaw();
                    } else
                        fromName = IxleVanApp.getAppContext().getString(R.string.call_no_caller_id);
                }
            } else {
                fromName = matchedName;
            }
        } else {
            // With no number, column 6 is read whatever the direction. It is kept only when it
            // starts with "*84"; otherwise the no-caller-id string is shown.
            fromName = data.getString(6);
            if (TextUtils.isEmpty(fromName) || !fromName.startsWith("*84")) {
                fromName = IxleVanApp.getAppContext().getString(R.string.call_no_caller_id);
            }
        }

        callLabel = fromName;
        entry.displayName = callLabel;
        entry.contactType = contactType;
        entry.contactId = contactId;
        entry.isRcNumber = isIxleVanNumber;
        entry.phoneNumber = phoneNumber;
        entry.organization = subTitle;
        entry.secondaryName = phoneLabel;

        String location = data.getString(11);
        if (!TextUtils.isEmpty(location)) {
            entry.location = location;
        } else {
            // An empty or null location falls back to the localized unknown-name string.
            entry.location = context.getString(R.string.calllog_display_name_unknown);
        }
        entry.result = data.getInt(4);
        entry.action = data.getInt(3);
        entry.startTime = data.getLong(1);
        // Column 9 is read twice. It is always read as a float into duration, but as an int into
        // durationSeconds only when column 12 equals 1; other rows keep durationSeconds at 0.
        entry.duration = data.getFloat(9);
        if (data.getInt(12) == 1) entry.isRestApi = true;
        if (entry.isRestApi) entry.durationSeconds = data.getInt(9);
        entry.isFavorite = isPrimary;
        entry.callLogId = data.getString(13);
        entry.isIntercom = data.getInt(14) == 1;

        return entry;
    }

    /**
     * Flat holder for one parsed row with public fields. isRcNumber carries the IxleVan-number
     * result, organization the contact subtitle, secondaryName the phone label and isFavorite the
     * contact's primary flag.
     */
    public final static class CallLogEntry {
        public String displayName;
        public boolean isRcNumber;
        public int result;
        public int action;
        public int direction;
        public long startTime;
        public long rowId;
        public float duration;
        public int durationSeconds;
        public boolean isRestApi;
        public boolean isBlocked;

        // contact info
        public String location;
        public String organization;
        public String secondaryName;
        public String phoneNumber;
        public String accountId;
        public ContactType contactType;
        public long contactId;
        public String companyName;
        public boolean isFavorite;
        public String callLogId;
        public boolean isIntercom;
    }
}
