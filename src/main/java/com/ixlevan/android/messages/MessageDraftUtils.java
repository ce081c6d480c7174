/*
 * Keeps message drafts as rows in a content provider: it finds or creates a draft row, fills it
 * with recipients, subject and attachment values, reads it back and moves its status along. The
 * class has no fields of its own, so all shared state lives in provider rows scoped to the mailbox
 * id that UserSettings reports as current. A caller first gets a draft URI from getNewMsgDraftUri
 * or getOrCreateConversationDraftUri, then saves through updateDraft, the saveDrafts methods or
 * saveDraftRecipients, and reads the row back with getMsgDraftData. The save methods build
 * ContentValues in private builders; in every batch the first value set updates the given draft
 * URI and any further sets become inserts, all sent in one applyBatch call. New drafts are
 * inserted with RCM_SEND_STATUS 1, which is the value the draft lookups match, while the builders
 * write 2.
 */
package com.ixlevan.android.messages;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.EditText;

import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.phone.PhoneFormatter;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.AppVersion;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Stateless singleton: every method reads or writes through the ContentResolver of the Context it
 * is passed, so one shared instance can serve all callers.
 */
public class MessageDraftUtils {

    /**
     * Log tag passed to every Logger3 and ReleaseLogger call in this class.
     */
    private static final String TAG = "[RC]MessageDraftUtils";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this same object.
     */
    private static final MessageDraftUtils instance = new MessageDraftUtils();

    private MessageDraftUtils() {
        // protect from outer initialization
    }

    public static MessageDraftUtils getInstance() {
        return instance;
    }

    /**
     * Gets the common new-message draft URI, creating the draft if needed.
     */
    public Uri getNewMsgDraftUri(Context context) {

        long mailboxId = 0L;

        // The stored draft URI is kept per mailbox under the message_draft / new_message_draft_uri
        // pair; it is empty when no draft has been recorded yet.
        String mailboxKey = RcmProviderHelper.getMailboxStringValue(context,
                "message_draft",
                "new_message_draft_uri");
        // Null when nothing is stored or the stored row no longer has RCM_SEND_STATUS 1, and in
        // either case a fresh row is inserted below.
        Uri draftUri = findValidDraftUri(context, mailboxKey);

        if (draftUri == null) {
            // mailboxId is read only on this path, since the stored URI is reused as it is.
            mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
            Uri uri = UriHelper.buildProviderUri("messages");
            ContentValues values = new ContentValues();
            values.put("mailboxId", mailboxId);
            values.put("RCM_REST_API", 1);
            values.put("RCM_SEND_STATUS", 1);
            // The row is inserted with RCM_SEND_STATUS 1, so findValidDraftUri accepts it on the
            // next call until something rewrites that status.
            uri = context.getContentResolver().insert(uri, values);

            // A failed insert stores an empty string; TextUtils.isEmpty then makes the next call
            // skip the lookup and try another insert.
            RcmProviderHelper.setValueForMailbox(context, "message_draft",
                    "new_message_draft_uri", uri != null ? uri.toString() : "");
            draftUri = uri;
        }

        if (SharedState.debugEnabled) {
            Logger3.info(TAG, "getNewMsgDraftUri(): "
                    + (draftUri != null ? draftUri.toString() : null));
        }

        return draftUri;
    }

    /**
     * Returns the stored URI only if a query on it finds at least one row whose RCM_SEND_STATUS is
     * 1. A row that updateDraft has saved carries status 2 and no longer matches, so the caller
     * creates a new draft. Null or empty input returns null without a query.
     */
    private Uri findValidDraftUri(Context context, String mailboxKey) {

        Uri validUri = null;
        if (!TextUtils.isEmpty(mailboxKey)) {
            Uri uri = Uri.parse(mailboxKey);
            if(uri != null) {
                // Only _id is projected; the row count is the sole thing checked.
                Cursor cursor = context.getContentResolver().query(uri,
                        new String[]{"_id"},
                        "RCM_SEND_STATUS = ?", new String[]{"1"},
                        null);
                // A null cursor, which the resolver returns when the provider cannot be reached,
                // is treated the same as no match.
                if (cursor != null && cursor.getCount() > 0) {
                    validUri = uri;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return validUri;
    }

    /**
     * Returns the one open draft for a conversation in the current mailbox, creating it on first
     * use. The match needs RCM_SEND_STATUS 1, the given REST_conversationId and REST_availability
     * 0. The result is always a mailbox-scoped messages URI ending in the row id, or null when the
     * insert fails.
     */
    public Uri getOrCreateConversationDraftUri(Context context, long conversationId) {

        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        long messageId = 0L;

        Uri uri = null;
        // conversationId is bound as a string argument, so a value of 42 becomes the selection
        // argument "42".
        Cursor cursor = context.getContentResolver().query(
                UriHelper.buildProviderUriForMailbox(
                        "messages", mailboxId),
                new String[]{"_id"},
                "RCM_SEND_STATUS = ? AND REST_conversationId = ? AND REST_availability = ?",
                new String[]{"1", conversationId + "", "0"}, null);

        // Only the first matching row is used; any further matching drafts are ignored.
        if (cursor != null && cursor.moveToFirst()) {
            messageId = cursor.getLong(0);
            uri = UriHelper.buildProviderUriForMailboxWithId("messages", mailboxId, messageId);
        } else {
            // The new row gets RCM_SEND_STATUS 1, which is the value the query above matches, so
            // repeated calls return this row and do not insert again.
            ContentValues values = new ContentValues();
            values.put("mailboxId", mailboxId);
            values.put("RCM_SEND_STATUS", 1);
            values.put("REST_conversationId", conversationId);
            values.put("Status", 1);

            uri = UriHelper.buildProviderUri("messages");
            // The insert goes to the plain messages URI, and the returned URI is then rebuilt in
            // mailbox form from its last path segment. Long.parseLong throws if that segment is
            // not numeric.
            uri = context.getContentResolver().insert(uri, values);
            if (uri != null) {
                uri = UriHelper.buildProviderUriForMailboxWithId("messages", mailboxId, Long.parseLong(uri.getLastPathSegment()));
            }
        }

        // The cursor is closed only after both branches, because the found branch still reads from
        // it.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return uri;
    }

    public void deleteConversationDrafts(Context context, long conversationId) {
        // conversationId is a long joined into the selection text, so it can only add digits and a
        // minus sign. Only rows with MsgType 20 or 10 and RCM_SEND_STATUS 1 are deleted.
        String where = "MsgType in (20,10)  AND RCM_SEND_STATUS=1 AND REST_conversationId=" + conversationId;

        long mid = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        // Scoped to the current mailbox; the count is logged and not returned.
        int deleted = context.getContentResolver().delete(UriHelper.buildProviderUriForMailbox("messages", mid), where, null);
        Logger3.info(TAG, "Delete draft count: " + deleted);
    }


    /**
     * Writes a single-recipient draft built from an already parsed number. It returns false
     * without writing when buildSingleDraftValues gives null, which happens for an extension
     * recipient when the account PIN is missing or invalid.
     */
    @Deprecated
    public Boolean updateDraftFromParser(Context context, Uri draftUri, String subject, PhoneParser to_number,
            String from_number, boolean groupFlag, long conversationID) {
        ContentValues values = buildSingleDraftValues(context, subject, to_number, from_number, groupFlag, conversationID);
        if (values == null) {
            return false;
        }

        int records = 0;
        // Any failure from the provider is logged and leaves records at 0, so the caller sees
        // false rather than an exception.
        try {
            records = context.getContentResolver().update(draftUri, values, null, null);
        } catch (Throwable th) {
            Logger3.errorWithStack(TAG, "saveMsgDraft() failed: " + th.toString(), th);
        }

        ReleaseLogger.info(TAG, "saveMsgDraft(): updated records: " + records);

        return records > 0;
    }

    /**
     * Saves a draft whose recipients come as one ';'-separated string. One number goes through the
     * single-recipient path and several through the group path. Returns false for empty input, for
     * a null from the builder, or when the update changes no rows.
     */
    public Boolean updateDraft(Context context, Uri draftUri, String subject, String to_numbers,
                               String to_names, String from_number, boolean groupFlag, long conversationID,
                               String attachPath) {

        // Guards the split below; an empty recipient string writes nothing.
        if (TextUtils.isEmpty(to_numbers)) {
            return false;
        }
        // String.split drops trailing empty parts, so "101;" yields one number and takes the
        // single-recipient path, while "101;102" yields two.
        ContentValues values = buildDraftValues(
                context, subject, to_numbers.split(";"), to_names, from_number, groupFlag, conversationID, attachPath);
        if (values == null) {
            return false;
        }

        int records = 0;
        try {
            records = context.getContentResolver().update(draftUri, values, null, null);
        } catch (Throwable th) {
            Logger3.errorWithStack(TAG, "saveMsgDraft() failed: " + th.toString(), th);
        }

        ReleaseLogger.info(TAG, "saveMsgDraft(): updated records: " + records);

        return records > 0;
    }

    /**
     * Builds the ContentValues that updateDraft writes. With one number, an extension gets MsgType
     * 20 and any other number gets 10 (SMS). With several numbers the result is always MsgType 20
     * with REST_group_type 1. Returns null whenever the PIN is needed but is missing or fails
     * AccountResetter.isValidNumber. The values always set RCM_SEND_STATUS to 2.
     */
    private ContentValues buildDraftValues(
            Context context, String subject, String[] to_numbers, String to_names,
            String from_number, boolean groupFlag, long conversationID, String attachPath) {

        StringBuilder bindOriNumber = new StringBuilder(20);

        int groupType = 0;
        String origNum = "";
        String ToExt = "";
        String FromPhone;
        int msgType = 20;
        String RCM_ToPhoneLocation = null;
        String internationalFormat;

        // The PIN serves as the sender for every extension and multi-recipient draft, and it is
        // also removed from group recipient sets.
        String pin = RcmProviderHelper.getPin(context);
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();

        // find phone number
        PhoneParser[] parsers = new PhoneParser[to_numbers.length];
        // Every number is parsed, but only parsers[0] is read, on the single-number path.
        for (int i = 0; i < parsers.length; i++) {
            parsers[i] = PhoneParserProvider.createParser(to_numbers[i]);
        }

        if (to_numbers.length == 1) {

            PhoneParser p = parsers[0];

            if (p.isRCExtension()) {
                // An extension draft cannot be built without a valid PIN, so the whole save is
                // refused.
                if (pin == null || TextUtils.isEmpty(pin) || !AccountResetter.isValidNumber(pin)) {
                    return null;
                }
                msgType = 20;
                ToExt = p.getOriginal();
                origNum = p.getOriginal();
                FromPhone = pin; // account number
                String fromNumber = pin;
                // fromNumber replaces the PIN only when it is non-empty and valid. It is used only
                // as the extra member added to group sets; FromPhone stays the PIN.
                if (from_number != null && !TextUtils.isEmpty(from_number)) {
                    if (AccountResetter.isValidNumber(from_number)) {
                        fromNumber = from_number;
                    }
                }

                // A single extension stores just that extension as the draft recipient string.
                if (!groupFlag) { // single ext
                    bindOriNumber.append(ToExt);
                } else { // group ext; we must consider the server version
                    String originalNumber = fromNumber;
                    HashSet<String> set = new HashSet<String>();
                    ContentResolver resolver = context.getContentResolver();

                    // Collects the distinct extension numbers already recorded as recipients of
                    // this conversation; the HashSet removes duplicates and keeps no order.
                    Cursor c = resolver
                            .query(UriHelper.buildProviderUriForMailbox("message_recipients", mailboxId),
                                    new String[]{"DISTINCT (REST_EXTENSIO_NNUMBER)"},
                                    "REST_CONVERSATION_ID =? ",
                                    new String[]{"" + conversationID}, null);

                    if (((c != null) && (c.moveToNext()))) {
                        do {
                            set.add(c.getString(0));
                        } while (c.moveToNext());
                    }

                    if (c != null && !c.isClosed()) {
                        c.close();
                    }

                    String serverVersion = RcmProviderHelper.getRestServerVersion(context);
                    // if NEW conversation OR version is lower than 6.2.0.0 ,
                    // we need add sender to
                    // recipients list.
                    if (set.isEmpty()
                            || AppVersion.parse(serverVersion).compareParts(new AppVersion(6, 2, 0, 0)) < 0) {
                        set.add(ToExt);
                        set.add(originalNumber);
                    }

                    // if the result is empty, at least add
                    // toext to recipients
                    if (set.isEmpty()) {
                        set.add(ToExt);
                    }

                    //remove from numbers
                    if(set.contains(pin)){
                        // The account's own PIN is taken out of the recipient list. If ToExt
                        // equals the PIN and nothing else remains, the set ends up empty and the
                        // recipient string stays "".
                        set.remove(pin);
                    }

                    // Joins with a leading ';' and then drops the first character, so
                    // {"101","102"} becomes ";101;102" and then "101;102"; the order follows
                    // HashSet iteration.
                    for (String number : set) {
                        bindOriNumber.append(";").append(number);
                    }
                    if (bindOriNumber.length() > 1) {
                        bindOriNumber = bindOriNumber.deleteCharAt(0);
                    }
                }
            } else {
                msgType = 10; // SMS

                // Recipient and account number are compared by country. A foreign number whose
                // original text is longer than 16 characters is kept as typed; every other number
                // is stored in E.164 form.
                if (PhoneFormatter.isDifferentCountry(p, PhoneParserProvider.createParser(RcmProviderHelper.getAccountNumber(context)))) {
                    if (p.getOriginal().length() > 16) {
                        internationalFormat = p.getOriginal();
                    } else {
                        internationalFormat = p.getE164();
                    }
                } else {
                    internationalFormat = p.getE164();
                }

                bindOriNumber.append(internationalFormat);
                origNum = internationalFormat;
                // The sender falls back to the account number when from_number is empty, and it is
                // formatted without its extended part.
                FromPhone = PhoneParserProvider
                        .formatE164WithoutExtended(TextUtils.isEmpty(from_number) ? RcmProviderHelper.getAccountNumber(context) : from_number);

                // Only SMS drafts take a location, copied from earlier messages in the same
                // conversation.
                RCM_ToPhoneLocation = getConversationLocation(context, conversationID);
            }
        } else {

            // The multi-recipient path does not look at the parsers and joins the raw numbers as
            // given.
            msgType = 20;

            if (pin == null || TextUtils.isEmpty(pin) || !AccountResetter.isValidNumber(pin)) {
                return null;
            }

            // ["101","102"] becomes "101;102", and that one string fills ToPhone,
            // REST_to_extensionNumber and RCM_DRAFT_TO_PHONE.
            for (String number : to_numbers) {
                bindOriNumber.append(";").append(number);
            }

            if (bindOriNumber.length() > 1) {
                bindOriNumber = bindOriNumber.deleteCharAt(0);
            }

            groupType = 1;

            origNum = bindOriNumber.toString();
            ToExt = bindOriNumber.toString();

            FromPhone = pin;
        }

        /* make ContentValues object */
        ContentValues values = new ContentValues();
        // The attachment column is set only when a path is given, so an update without one leaves
        // the stored path untouched.
        if (!TextUtils.isEmpty(attachPath)) {
            values.put("REST_draft_attach_path", attachPath);
        }
        values.put("REST_subject", subject);
        values.put("REST_pgToDepartment", (groupFlag) ? 1 : 0);
        values.put("REST_direction", 1);
        values.put("MsgType", msgType);
        values.put("ToPhone", origNum);
        values.put("REST_to_extensionNumber", ToExt);
        // FromPhone_normalizedNumber receives the recipient value origNum, not the sender.
        values.put("FromPhone_normalizedNumber", origNum);
        values.put("FromPhone_isValidNumber", 1);
        values.put("FromPhone", FromPhone);
        values.put("REST_from_extensionNumber", FromPhone);
        values.put("Status", 1);
        // getTimeInMillis gives epoch milliseconds, so the default time zone does not change the
        // stored value.
        values.put("CreateDate", Calendar
                .getInstance(TimeZone.getDefault()).getTimeInMillis());

        values.put("REST_availability", 0);
        values.put("sync_status", 2);
        // Status 2 here means a saved draft row no longer has the status 1 that findValidDraftUri
        // and getOrCreateConversationDraftUri look for.
        values.put("RCM_SEND_STATUS", 2);
        values.put("RCM_DRAFT_TO_PHONE", bindOriNumber.toString());

        values.put("RCM_DRAFT_FROM_PHONE", FromPhone);
        values.put("REST_conversationId", conversationID);
        values.put("REST_group_type", groupType);
        values.put("bind_display_name", to_names);

        // The location column is written only when a non-empty location was found.
        if (!TextUtils.isEmpty(RCM_ToPhoneLocation)) {
            values.put("REST_to_location", RCM_ToPhoneLocation);
        }

        return values;
    }

    /**
     * Single-recipient variant of buildDraftValues that takes an already built parser. It differs
     * in where it reads values: FromPhone_normalizedNumber is the parser's E.164 form, and the
     * display name is the parser's local canonical form. REST_group_type and the attachment path
     * are not written. ToExt stays null for SMS recipients.
     */
    private ContentValues buildSingleDraftValues(Context context, String subject, PhoneParser to_number, String from_number,
            boolean groupFlag, long conversationID) {

        StringBuilder bindOriNumber = new StringBuilder(20);

        String origNum = "";
        String FromPhone;
        String ToExt = null;
        int msgType;
        String RCM_ToPhoneLocation = null;

        String pin;
        PhoneParser p = to_number;

        if (p.isRCExtension()) {
            // The PIN is read only for extension recipients here, so an SMS draft can be built
            // without one.
            pin = RcmProviderHelper.getPin(context);
            if (pin == null || TextUtils.isEmpty(pin) || !AccountResetter.isValidNumber(pin)) {
                return null;
            }
            msgType = 20;
            ToExt = p.getOriginal();
            origNum = p.getOriginal();
            FromPhone = pin; // account number
            String fromNumber = pin;
            if (from_number != null && !TextUtils.isEmpty(from_number)) {
                if (AccountResetter.isValidNumber(from_number)) {
                    fromNumber = from_number;
                }
            }

            if (!groupFlag) { // single ext
                bindOriNumber.append(ToExt);
            } else { // group ext; we must consider the server version
                String originalNumber = fromNumber;
                HashSet<String> set = new HashSet<String>();
                ContentResolver resolver = context.getContentResolver();
                // The mailbox id is needed only to scope the recipients query for group
                // extensions.
                UserSettings userSettings = UserSettings.getInstanceFor(context);

                long mailboxId = userSettings.getCurrentMailboxId();

                Cursor c = resolver
                        .query(UriHelper.buildProviderUriForMailbox("message_recipients", mailboxId),
                                new String[]{"DISTINCT (REST_EXTENSIO_NNUMBER)"},
                                "REST_CONVERSATION_ID =? ",
                                new String[]{"" + conversationID}, null);

                if (((c != null) && (c.moveToNext()))) {
                    do {
                        set.add(c.getString(0));
                    } while (c.moveToNext());
                }

                if (c != null && !c.isClosed()) {
                    c.close();
                }

                String serverVersion = RcmProviderHelper.getRestServerVersion(context);
                // if NEW conversation OR version is lower than 6.2.0.0 , we
                // need add sender to
                // recipients list.
                if (set.isEmpty()
                        || AppVersion.parse(serverVersion).compareParts(new AppVersion(6, 2, 0, 0)) < 0) {
                    set.add(ToExt);
                    set.add(originalNumber);
                }

                // if the result is empty, at least add
                // toext to recipients
                if (set.isEmpty()) {
                    set.add(ToExt);
                }

                //remove from numbers
                if(set.contains(pin)){
                    set.remove(pin);
                }

                for (String number : set) {
                    bindOriNumber.append(";").append(number);
                }
                if (bindOriNumber.length() > 1) {
                    bindOriNumber = bindOriNumber.deleteCharAt(0);
                }
            }
        } else {
            msgType = 10; // SMS
            String internationalFormat;
            if (PhoneFormatter.isDifferentCountry(p, PhoneParserProvider.createParser(RcmProviderHelper.getAccountNumber(context)))) {
                if (p.getOriginal().length() > 16) {
                    internationalFormat = p.getOriginal();
                } else {
                    internationalFormat = p.getE164();
                }
            } else {
                internationalFormat = p.getE164();
            }

            bindOriNumber.append(internationalFormat);
            origNum = internationalFormat;
            FromPhone = PhoneParserProvider
                    .formatE164WithoutExtended(TextUtils.isEmpty(from_number) ? RcmProviderHelper.getAccountNumber(context) : from_number);

            RCM_ToPhoneLocation = getConversationLocation(context, conversationID);
        }

        /* make ContentValues object */
        ContentValues values = new ContentValues();
        values.put("REST_subject", subject);
        values.put("REST_pgToDepartment", (groupFlag) ? 1 : 0);
        values.put("REST_direction", 1);
        values.put("MsgType", msgType);
        values.put("ToPhone", origNum);
        values.put("REST_to_extensionNumber", ToExt);
        // Uses p.getE164() even for extensions, while ToPhone keeps the original text.
        values.put("FromPhone_normalizedNumber", p.getE164());
        values.put("FromPhone_isValidNumber", 1);
        values.put("FromPhone", FromPhone);
        values.put("REST_from_extensionNumber", FromPhone);
        values.put("Status", 1);
        values.put("CreateDate", Calendar
                .getInstance(TimeZone.getDefault()).getTimeInMillis());

        values.put("REST_availability", 0);
        values.put("sync_status", 2);
        values.put("RCM_SEND_STATUS", 2);
        values.put("RCM_DRAFT_TO_PHONE", bindOriNumber.toString());

        values.put("RCM_DRAFT_FROM_PHONE", FromPhone);
        // The display name is derived from the number itself, not from a contact.
        values.put("bind_display_name", p.getLocalCanonical());
        values.put("REST_conversationId", conversationID);

        if(!TextUtils.isEmpty(RCM_ToPhoneLocation)) {
            values.put("REST_to_location", RCM_ToPhoneLocation);
        }

        return values;
    }

    /**
     * Saves one draft row per recipient, or several per recipient when attachments are given, in a
     * single batch. It returns a map from each row's URI to its conversation id and attachment
     * path. The map is keyed by draftUri for the first row and by the inserted URIs for the rest.
     * Any failure is logged and the map comes back empty.
     */
    public HashMap<Uri, ConversationRef> saveDraftsBatch(Context context, Uri draftUri, String text,
                                                    ArrayList<ExpandableEditTextContact> toDataList, String fromNumber, List<String> attachPaths) {
        // parse from & to numbers, then existing conversation id if any
        HashMap<Uri, ConversationRef> draftsMap = new HashMap<Uri, ConversationRef>();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ContentValues[] draftsContent = null;

        List<ContentValues> valuesList = new ArrayList<ContentValues>();

        // With attachments, each recipient can give several rows, one for the text and one per
        // attachment; without them, each recipient gives exactly one row, and its attachment path
        // is "", which is not stored.
        if(attachPaths != null && attachPaths.size()>0) {
            appendContactDraftValues(context, text, toDataList, fromNumber, attachPaths, valuesList);
            draftsContent = new ContentValues[valuesList.size()];
            valuesList.toArray(draftsContent);
        }else{
            draftsContent = buildContactDraftValues(context, text, toDataList, fromNumber, "");
        }

        Uri uri = UriHelper.buildProviderUri("messages");

        // Row 0 reuses the existing draft; every later row is a new insert. With three value sets,
        // the batch is one update followed by two inserts.
        for (int i = 0; i < draftsContent.length; i++) {
            if (i == 0) {
                operations.add(ContentProviderOperation.newUpdate(draftUri)
                        .withValues(draftsContent[i])
                        .build());
            } else {
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(draftsContent[i])
                        .build());
            }
        }
        try {
            // applyBatch sends all the operations to the provider authority in one call; a failure
            // goes to the catch below before any map entry is added.
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", operations);
            // The update result carries no URI, so the first entry is keyed by draftUri itself.
            // With no value sets at all, reading element 0 throws and the catch returns the empty
            // map.
            draftsMap.put(draftUri,new ConversationRef(draftsContent[0].getAsLong("REST_conversationId"), draftsContent[0].getAsString("REST_draft_attach_path")));
            // results lines up with draftsContent by index because both follow the same operation
            // order.
            for (int i = 1; i < results.length; i++) {
                draftsMap.put(results[i].uri,new ConversationRef(draftsContent[i].getAsLong("REST_conversationId"),draftsContent[i].getAsString("REST_draft_attach_path")));
            }
        } catch (Throwable th) {
            Logger3.errorWithStack(TAG, "saveMsgDraft() failed: " + th.toString(), th);
        }

        return draftsMap;
    }


    //multi
    public void saveDrafts(Context context, Uri draftUri, String text,
                            ArrayList<ExpandableEditTextContact> toDataList, String fromNumber, String attachPath) {
        // parse from & to numbers, then existing conversation id if any
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Same layout as saveDraftsBatch, one row per recipient, but every row gets the same
        // attachPath and nothing is returned.
        ContentValues[] draftsContent = buildContactDraftValues(context, text, toDataList, fromNumber, attachPath);

        Uri uri = UriHelper.buildProviderUri("messages");

        // Row 0 updates draftUri and the other rows are inserted as new messages.
        for (int i = 0; i < draftsContent.length; i++) {
            if (i == 0) {
                operations.add(ContentProviderOperation.newUpdate(draftUri)
                        .withValues(draftsContent[i])
                        .build());
            } else {
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(draftsContent[i])
                        .build());
            }
        }
        try {
            // Failures are only logged; the caller cannot tell whether the batch was applied.
            context.getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", operations);
        } catch (Throwable th) {
            Logger3.errorWithStack(TAG, "saveMsgDraft() failed: " + th.toString(), th);
        }
    }


    //group
    public void saveDraftsForGroup(Context context, Uri draftUri, String text,
                                    ArrayList<ExpandableEditTextContact> toDataList, String fromNumber, long conversationID, String searchValue) {
        // Null when the PIN is invalid; otherwise it holds the message values, plus a
        // contact_group row when a new conversation id had to be made.
        ContentValues[] draftsContent = buildGroupDraftValues(context, text, toDataList, conversationID, searchValue);

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // With null values the batch is empty, so the draft is left as it was.
        if (draftsContent != null) {
            operations.add(ContentProviderOperation.newUpdate(draftUri)
                    .withValues(draftsContent[0])
                    .build());
        }

        // The second element exists only for a new conversation, which gets its contact_group row
        // in the same batch as the draft update.
        if (draftsContent != null && draftsContent.length > 1) {
            operations
                    .add(ContentProviderOperation.newInsert(UriHelper.buildProviderUri("contact_group"))
                            .withValues(draftsContent[1])
                            .build());
        }

        try {
            // The results are only logged, with a count for the update and a URI for the insert.
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", operations);

            for (ContentProviderResult result : results) {
                Logger3.error(TAG, "saveMsgDraft() : count: " + result.count);
                if (result.uri != null) {
                    Logger3.error(TAG, "saveMsgDraft() : uri: " + result.uri);
                }
            }

            Logger3.error(TAG, "saveMsgDraft() : draftUri: " + draftUri);
        } catch (Throwable th) {
            Logger3.errorWithStack(TAG, "saveMsgDraft() failed: " + th.toString(), th);
        }
    }

    //find conversation id
    private long findConversationId(Context context, String toNumber, String fromNumber, boolean isExt) {
        Cursor cursor = null;
        try {
            // The four arguments bind as (from, to, to, from), so the query matches messages in
            // either direction between the two numbers, for example 100→101 as well as 101→100.
            String condition = "";
            if (isExt) {
                condition = "MsgType=20 AND REST_pgToDepartment= 0 AND ((REST_from_extensionNumber=? AND REST_to_extensionNumber=?) OR (REST_from_extensionNumber=? AND REST_to_extensionNumber=?)) AND REST_availability=0";
            } else {
                condition = "MsgType=10 AND ((FromPhone=? AND ToPhone=?) OR (FromPhone=? AND ToPhone=?)) AND REST_availability=0";
            }
            Uri uri = UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstanceFor(context).getCurrentMailboxId());
            // Sorted newest first, so the most recent matching conversation wins.
            cursor = context.getContentResolver().query(uri,
                    new String[]{"REST_conversationId"},
                    condition,
                    new String[]{fromNumber, toNumber, toNumber, fromNumber}, "CreateDate DESC");
            // Only the first row's conversation id is read.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Throwable th) {
            Logger3.errorWithStack(TAG, "getConversationID() failed: " + th.toString(), th);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // -1 means no match or a failed query; callers then keep their temporary id.
        return -1;
    }

    /**
     * Builds one message value set per entry of toDataList, in the same order, so index 0 is the
     * set the callers apply to the existing draft. Each entry starts with a negative temporary
     * conversation id, which is replaced by the id of an existing conversation when
     * findConversationId finds one. Group entries (recipientType 1) that are extensions never take
     * an existing id.
     */
    private ContentValues[] buildContactDraftValues(Context context, String text,
                                                    ArrayList<ExpandableEditTextContact> toDataList, String fromNumber, String attachPath) {

        String internationalFormat;
        ContentValues[] values = new ContentValues[toDataList.size()];
        String extFromPhone = null;
        PhoneParser fromNumberParser = null;
        // The base is the negative current time in milliseconds and each index adds to it; a base
        // of -5000 gives -5000, -4999, -4998 for three recipients, so the ids stay distinct within
        // one call.
        long draftIdBase = Long.parseLong("-" + System.currentTimeMillis());

        for (int i = 0; i < toDataList.size(); i++) {

            ExpandableEditTextContact data = toDataList.get(i);
            // The group flag comes only from recipientType 1 and is passed on to
            // buildContactValues, where it also triggers a contact_group insert.
            final boolean groupFlag = (data.recipientType == 1);

            // temporary negative id, replaced by an existing conversation id if found
            long conversationId = draftIdBase + i;

            String toNumber;
            String fromPhone;
            int msgType;

            String EXT = null;
            PhoneParser toNumberParser = PhoneParserProvider.createParser(data.number);

            // extension
            if (toNumberParser.isRCExtension()) {
                // initialize from number
                if (TextUtils.isEmpty(extFromPhone)) {
                    // The PIN is read once, for the first extension recipient, and the later ones
                    // reuse it through extFromPhone. The fromNumber argument is not used for
                    // extension rows.
                    fromPhone = RcmProviderHelper.getPin(context);
                } else {
                    fromPhone = extFromPhone;
                }
                msgType = 20;
                toNumber = toNumberParser.getOriginal();
                EXT = toNumberParser.getOriginal();
                // get conversation id
                if (!groupFlag) {
                    // Only non-group extension recipients are matched to an earlier conversation.
                    long id = findConversationId(context, toNumber, fromPhone, true);
                    if (id != -1) {
                        conversationId = id;
                    }
                }
                // Caches the sender so the PIN lookup is not repeated for later extension
                // recipients.
                extFromPhone = fromPhone;
            } else {
                // initialize from number by caller id and create parser
                String accountNumber = RcmProviderHelper.getAccountNumber(context);

                // The SMS sender parser is built once, for the first non-extension recipient,
                // falling back to the account number when fromNumber is empty; every later SMS row
                // reuses it.
                if (fromNumberParser == null) {
                    if (TextUtils.isEmpty(fromNumber)) {
                        fromNumber = accountNumber;
                    }
                    fromNumberParser = PhoneParserProvider.createParser(fromNumber);
                }

                msgType = 10;
                EXT = toNumberParser.getOriginal();
                // The SMS sender is always stored in E.164 form.
                fromPhone = fromNumberParser.getE164();

                if (PhoneFormatter.isDifferentCountry(toNumberParser,
                        PhoneParserProvider.createParser(accountNumber))) {
                    // A foreign number longer than 16 characters is stored as typed; otherwise the
                    // E.164 form is used, and this becomes the number used in the conversation
                    // lookup.
                    if (toNumberParser.getOriginal().length() > 16) {
                        internationalFormat = toNumberParser.getOriginal();
                    } else {
                        internationalFormat = toNumberParser.getE164();
                    }
                } else {
                    internationalFormat = toNumberParser.getE164();
                }

                toNumber = internationalFormat;
                // get conversation id
                long id = findConversationId(context, toNumber, fromPhone, false);
                // An existing conversation id replaces the temporary negative one.
                if (id != -1) {
                    conversationId = id;
                }
            }

            // buildContactValues may write a contact_group row as a side effect, so this loop can
            // reach the provider even before the caller's batch runs.
            values[i] = buildContactValues(context, text, groupFlag, msgType, toNumber,
                    toNumberParser, EXT, fromPhone, conversationId, data, attachPath);
        }

        return values;
    }

    /**
     * Same recipient handling as buildContactDraftValues, but it appends rows to valuesList rather
     * than one per recipient. A recipient gets a text row when text is non-empty and then one row
     * with empty text for each attachment. For example, two recipients, text "hi" and two
     * attachments give 2 × (1 + 2) = 6 rows, and all of a recipient's rows share one conversation
     * id.
     */
    private void appendContactDraftValues(Context context, String text,
                                                    ArrayList<ExpandableEditTextContact> toDataList, String fromNumber, List<String> attachPaths, List<ContentValues> valuesList) {

        String internationalFormat;
        String extFromPhone = null;
        PhoneParser fromNumberParser = null;
        // Temporary ids work as in buildContactDraftValues: the negative time base plus the
        // recipient index.
        long draftIdBase = Long.parseLong("-" + System.currentTimeMillis());

        for (int i = 0; i < toDataList.size(); i++) {

            ExpandableEditTextContact data = toDataList.get(i);
            final boolean groupFlag = (data.recipientType == 1);

            // temporary negative id, replaced by an existing conversation id if found
            long conversationId = draftIdBase + i;

            String toNumber;
            String fromPhone;
            int msgType;

            String EXT = null;
            PhoneParser toNumberParser = PhoneParserProvider.createParser(data.number);

            // extension
            if (toNumberParser.isRCExtension()) {
                // initialize from number
                if (TextUtils.isEmpty(extFromPhone)) {
                    fromPhone = RcmProviderHelper.getPin(context);
                } else {
                    fromPhone = extFromPhone;
                }
                msgType = 20;
                toNumber = toNumberParser.getOriginal();
                EXT = toNumberParser.getOriginal();
                // get conversation id
                if (!groupFlag) {
                    long id = findConversationId(context, toNumber, fromPhone, true);
                    if (id != -1) {
                        conversationId = id;
                    }
                }
                extFromPhone = fromPhone;
            } else {
                // initialize from number by caller id and create parser
                String accountNumber = RcmProviderHelper.getAccountNumber(context);

                if (fromNumberParser == null) {
                    if (TextUtils.isEmpty(fromNumber)) {
                        fromNumber = accountNumber;
                    }
                    fromNumberParser = PhoneParserProvider.createParser(fromNumber);
                }

                msgType = 10;
                EXT = toNumberParser.getOriginal();
                fromPhone = fromNumberParser.getE164();

                if (PhoneFormatter.isDifferentCountry(toNumberParser,
                        PhoneParserProvider.createParser(accountNumber))) {
                    if (toNumberParser.getOriginal().length() > 16) {
                        internationalFormat = toNumberParser.getOriginal();
                    } else {
                        internationalFormat = toNumberParser.getE164();
                    }
                } else {
                    internationalFormat = toNumberParser.getE164();
                }

                toNumber = internationalFormat;
                // get conversation id
                long id = findConversationId(context, toNumber, fromPhone,  false);
                if (id != -1) {
                    conversationId = id;
                }
            }

            // The text row carries no attachment path, so saveDraftsBatch maps it to a null
            // attachPath.
            if(!TextUtils.isEmpty(text)) {
                valuesList.add(buildContactValues(context, text, groupFlag, msgType, toNumber,
                        toNumberParser, EXT, fromPhone, conversationId, data, ""));
            }

            // Each attachment gets its own row with empty text, so rows and attachments pair one
            // to one.
            if(attachPaths != null && attachPaths.size()>0) {
                for (String attach : attachPaths) {
                    valuesList.add(buildContactValues(context, "", groupFlag, msgType, toNumber,
                            toNumberParser, EXT, fromPhone, conversationId, data, attach));
                }
            }

        }
    }

    /**
     * Turns one recipient into a full message value set, including the contact binding fields and
     * the current mailbox id. When groupFlag is set, it also inserts a contact_group row straight
     * away through the resolver. That insert happens outside any caller batch and stays even if
     * that batch fails later.
     */
    private ContentValues buildContactValues(Context context, String text,
                                             boolean groupFlag, int msgType, String toNumber, PhoneParser toNumberParser,
                                             String EXT, String fromPhone, long conversationId, ExpandableEditTextContact data, String attachPath) {

        ContentValues cValues = new ContentValues();

        cValues.put("REST_subject", text);
        cValues.put("REST_pgToDepartment", groupFlag ? 1 : 0);
        cValues.put("REST_direction", 1);

        cValues.put("MsgType", msgType);
        cValues.put("ToPhone", toNumber);
        cValues.put("REST_to_extensionNumber", EXT);
        // The normalized column holds the recipient's E.164 number.
        cValues.put("FromPhone_normalizedNumber", toNumberParser.getE164());
        cValues.put("FromPhone_isValidNumber", 1);
        cValues.put("FromPhone", fromPhone);
        cValues.put("REST_from_extensionNumber", fromPhone);
        cValues.put("Status", 1);
        cValues.put("CreateDate", Calendar
                .getInstance(TimeZone.getDefault()).getTimeInMillis());

        cValues.put("REST_availability", 0);
        cValues.put("sync_status", 2);
        cValues.put("RCM_SEND_STATUS", 2);
        // The draft recipient string is the recipient's original text for both extension and SMS
        // rows, while ToPhone may hold the E.164 form.
        cValues.put("RCM_DRAFT_TO_PHONE", EXT);

        cValues.put("RCM_DRAFT_FROM_PHONE", fromPhone);

        cValues.put("REST_conversationId", conversationId);
        // A boolean is stored here, while buildDraftValues writes an int group type to the same
        // column.
        cValues.put("REST_group_type", groupFlag);

        long _id = 0;
        if (data.contactType != Contact.ContactType.DEVICE && !groupFlag) {
            _id = data.contactId;
        } else {
            _id = data.contactId;
        }

        cValues.put("bind_display_name", data.displayName);
        // A contact counts as bound only when its id is positive, so 0 or a negative id gives
        // false.
        cValues.put("bind_has_contact", _id > 0);
        cValues.put("bind_id", _id);
        cValues.put("bind_contact_type", data.contactType.ordinal());
        cValues.put("bind_original_number", data.number);
        cValues.put("mailboxId", UserSettings.getInstanceFor(context).getCurrentMailboxId());
        cValues.put("RCM_REST_API", 1);

        if(!TextUtils.isEmpty(attachPath)) {
            cValues.put("REST_draft_attach_path", attachPath);
        }

        // The group row shares the message's conversation id, which may still be the temporary
        // negative one, and lists this single contact as its only member.
        if (groupFlag) {
            /* insert into Group table, if group */
            ContentValues values = new ContentValues();
            values.put("mailboxId", UserSettings.getInstanceFor(context).getCurrentMailboxId());
            values.put("conversation_id", conversationId);
            values.put("group_name", data.displayName);
            values.put("group_create_time", System.currentTimeMillis());
            values.put("contact_member_ids", _id);
            values.put("contact_member_numbers", data.number);
            values.put("contact_member_display_names", data.displayName);
            values.put("search_value", ContactGroupHelper.joinSortedIds(new long[]{data.contactId}));

            try {

                Uri grp_uri = UriHelper.buildProviderUri("contact_group");
                // A failed group insert is logged and the message values are still returned.
                context.getContentResolver().insert(grp_uri, values);
            } catch (Throwable th) {
                Logger3.errorWithStack(TAG, "save group() failed: " + th.toString(), th);
            }
        }

        return cValues;
    }

    /**
     * Find messages in a certain conversation and return the first non-empty location
     */
    private String getConversationLocation(Context context, long conversationId) {
        // Only messages in the current mailbox are searched.
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        String location = null;
        Cursor cursor = context.getContentResolver()
                .query(UriHelper.buildProviderUriForMailbox(
                        "messages", mailboxId),
                        new String[]{"REST_direction", "REST_from_location", "REST_to_location"},
                        "REST_conversationId = ? ",
                        new String[]{conversationId + ""}, null);
        // Walks the rows until one gives a non-empty location, taking the from-location when
        // direction is 0 and the to-location otherwise. For example, a first row with direction 1
        // and no to-location is skipped, and a second row with direction 0 and from-location "X"
        // returns "X".
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast() && TextUtils.isEmpty(location)) {
                int direction = cursor.getInt(0);
                String fromLocation = cursor.getString(1);
                String toLocation = cursor.getString(2);
                location = (direction == 0) ? fromLocation : toLocation;
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return location;
    }


    /**
     * Reads one draft row into a DraftData. It returns null when the row is missing or any read
     * throws. A conversation id that cannot be read becomes -1 while the rest of the data is kept.
     * messagesId is not read from the row and stays 0.
     */
    public DraftData getMsgDraftData(Context context, Uri uri) {

        String[] projection = {"RCM_DRAFT_TO_PHONE",
                "RCM_DRAFT_FROM_PHONE", "REST_subject",
                "REST_conversationId", "MsgID",
                "RCM_REST_ERROR_CODE", "REST_draft_attach_path"};
        Cursor cursor = null;

        DraftData draftData = null;

        String to_number = "";

        try {
            // The uri is queried as given, with no selection, so it must point at a single message
            // row.
            cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                draftData = new DraftData();

                draftData.uri = uri;

                draftData.subject = cursor.getString(cursor
                        .getColumnIndex("REST_subject"));

                // get to number from cursor
                to_number = cursor
                        .getString(cursor.getColumnIndex("RCM_DRAFT_TO_PHONE"));
                // "101;102" gives two numbers, while an empty string gives one empty entry. A null
                // value makes split throw, and the outer catch then returns null.
                draftData.toNumbers = to_number.split(";");

                draftData.fromNumber = cursor.getString(cursor
                        .getColumnIndex("RCM_DRAFT_FROM_PHONE"));

                draftData.errorCode = cursor.getInt(cursor.getColumnIndex("RCM_REST_ERROR_CODE"));

                draftData.attachPath = cursor.getString(cursor.getColumnIndex("REST_draft_attach_path"));

                // The inner catch keeps the rest of the draft when only the conversation id column
                // fails to read.
                try {
                    draftData.conversationId = cursor.getLong(cursor
                            .getColumnIndex("REST_conversationId"));
                } catch (Throwable th) {
                    Logger3.errorWithStack(TAG,
                            "getMsgDraftData(): wrong conversationId: " + th, th);
                    draftData.conversationId = -1;
                }
            }
        } catch (Throwable th) {
            // Any other failure drops the partly filled object, so callers get either complete
            // data or null.
            Logger3.errorWithStack(TAG, "getMsgDraftData() failed; return null: " + th, th);
            draftData = null;
        }

        if (cursor != null) {
            cursor.close();
        }

        // The full contents are logged only in debug builds.
        if (draftData != null && SharedState.debugEnabled) {
            ReleaseLogger.verbose(TAG, "getMsgDraftData(): result:\n"
                    + "\tto_numbers = " + to_number + "\n"
                    + "\tfromNumber = " + draftData.fromNumber + "\n"
                    + "\ttext = " + draftData.subject + "\n"
                    + "\tconversationId = " + draftData.conversationId + "\n"
                    + "\tmessagesId = " + draftData.messagesId + "\n");
        }

        return draftData;
    }

    /**
     * Empties the subject as "" rather than null and leaves the recipients and status unchanged.
     */
    public void clearDraftSubject(Context context, Uri draftUri) {
        // clear subject data
        ContentValues contentValues = new ContentValues();
        contentValues.put("REST_subject", "");
        context.getContentResolver().update(draftUri, contentValues, null, null);
    }

    /**
     * Sets RCM_REST_ERROR_CODE back to 0 and RCM_SEND_STATUS to 2, the same status the draft
     * builders write.
     */
    public void resetDraftStatus(Context context, Uri draftUri) {
        ContentValues values = new ContentValues();
        values.put("RCM_REST_ERROR_CODE", 0);
        values.put("RCM_SEND_STATUS", 2);
        context.getContentResolver().update(draftUri, values, null, null);
    }

    /**
     * Sets the error code to -400 and the send status to 4; a null URI makes this a no-op.
     */
    public void markDraftFailed(Context context, Uri draftUri) {
        if (draftUri != null) {
            ContentValues values = new ContentValues();
            values.put("RCM_REST_ERROR_CODE", -400);
            values.put("RCM_SEND_STATUS", 4);
            context.getContentResolver().update(draftUri, values, null, null);
        }
    }

    /**
     * Moves every message in the current mailbox from one conversation id to another, for example
     * all rows with -5000 to 42. It touches every matching row, not only drafts.
     */
    public void updateConversationId(Context context, long fromId, long toId) {
        ContentValues values = new ContentValues();
        values.put("REST_conversationId", toId);
        Uri uri = UriHelper.buildProviderUriForMailbox(
                "messages", UserSettings.getInstanceFor(context).getCurrentMailboxId());

        context.getContentResolver().update(uri, values, "REST_conversationId = ?", new String[]{String.valueOf(fromId)});
    }

    /**
     * Refreshes only the timestamp, using the same epoch-millisecond value as the builders.
     */
    public void updateCreateDate(Context context, Uri draftUri) {
        ContentValues values = new ContentValues();
        values.put("CreateDate", Calendar
                .getInstance(TimeZone.getDefault()).getTimeInMillis());
        context.getContentResolver().update(draftUri, values, null, null);
    }

    /**
     * Stores the recipients picked in the UI together with the draft. Zero or one recipient is
     * written straight onto the draft row with MsgType 0. Two or more replace the stored recipient
     * list in one batch and set the draft's MsgType to 6. Provider errors in the batch path are
     * thrown to the caller.
     */
    public void saveDraftRecipients(Context context, ArrayList<ExpandableEditTextContact> toDataList,
                                    String fromNumber, EditText verifyText, Uri draftUri, boolean isGroup)
            throws RemoteException, OperationApplicationException {

        // An empty list still updates the draft, with an empty number and name.
        if (toDataList.size() < 2) {

            String toNumber = "";
            String toName = "";

            if (toDataList.size() > 0) {
                ExpandableEditTextContact contact = toDataList.get(0);
                if (contact != null) {
                    toNumber = contact.number;
                    toName = contact.displayName;
                }
            }

            ContentValues values = new ContentValues();
            values.put("bind_display_name", toName);
            // A group draft gets an empty subject here, whereas the multi-recipient path below
            // always copies the text field.
            values.put("REST_subject", isGroup ? "" : verifyText.getText().toString());
            values.put("RCM_DRAFT_TO_PHONE", toNumber);

            values.put("RCM_DRAFT_FROM_PHONE", fromNumber);
            values.put("MsgType", 0);

            context.getContentResolver().update(draftUri, values, null, null);
        } else {

            // delete old draft recipients, if exist
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            // The old list is deleted first so the inserts below replace it. The delete removes
            // every RCM_REST_MSG_TYPE 6 recipient row in the current mailbox, not just those of
            // this draft.
            operations.add(ContentProviderOperation.newDelete(UriHelper.buildProviderUri("message_recipients"))
                    .withSelection("mailboxId=? AND RCM_REST_MSG_TYPE=?", new String[]{"" + UserSettings.getInstanceFor(context).getCurrentMailboxId(), "6"})
                    .build());


            // One recipient row is inserted per contact, in list order; a null contact is stored
            // with empty number and name and as not valid.
            for (int i = 0; i < toDataList.size(); i++) {
                ExpandableEditTextContact contact = toDataList.get(i);
                String toNumber = "";
                String toName = "";
                boolean isValidNumber = false;
                if (contact != null) {
                    toNumber = contact.number;
                    toName = contact.displayName;
                    isValidNumber = contact.isNumberValid;
                }

                // insert recipients into recipients table

                operations.add(ContentProviderOperation.newInsert(UriHelper.buildProviderUri("message_recipients"))
                        .withValue("mailboxId", UserSettings.getInstanceFor(context).getCurrentMailboxId())
                        .withValue("RCM_REST_MSG_TYPE", 6)
                        .withValue("REST_PHONE_NUMBER", toNumber)
                        .withValue("REST_NAME", toName)
                        .withValue("RCM_NUMBER_IS_VALID", isValidNumber ? 1 : 0)
                        .build());
            }

            // update Draft message
            operations.add(ContentProviderOperation.newUpdate(draftUri)
                    .withValue("MsgType", 6)
                    .withValue("REST_subject", verifyText.getText().toString())
                    .withValue("RCM_DRAFT_FROM_PHONE", fromNumber)
                    .build());

            // The delete, the inserts and the draft update go to the provider as one batch, with
            // the delete applied first.
            context.getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", operations);
        }

    }

    /**
     * Copies a conversation's sender, recipient and id from msg onto the draft so that the draft
     * opens in that thread with the given text.
     */
    public void saveDraftFromTextThread(Context context, Uri draftUri, MessageRecord msg, String text) {

        ContentValues values = new ContentValues();
        values.put("bind_display_name", msg.toName);
        values.put("RCM_DRAFT_FROM_PHONE", msg.fromPhone);
        values.put("RCM_DRAFT_TO_PHONE", msg.toPhone);
        values.put("FromPhone", msg.fromPhone);
        values.put("ToPhone", msg.toPhone);
        values.put("REST_conversationId", msg.conversationId);
        // The sender's extension is always the account PIN, not a value from msg.
        values.put("REST_from_extensionNumber", RcmProviderHelper.getPin(context));
        values.put("REST_to_extensionNumber", msg.toExtPhone);
        values.put("REST_subject", text);
        values.put("REST_group_type", msg.attachmentCount);
        if (SharedState.debugEnabled) {
            Logger3.error(TAG, "saveDraftFromTextThreadScreen() item.oriNumber: " + msg.oriNumber);
        }
        values.put("bind_original_number", msg.oriNumber);

        context.getContentResolver().update(draftUri, values, null, null);
    }

    /**
     * Returns the stored subject, or null when the query finds no row or returns no cursor.
     */
    public String getDraftSubject(Context context, Uri draftUri) {

        Cursor cur = context.getContentResolver().query(
                draftUri,
                new String[]{"REST_subject"},
                null, null, null);

        String text = null;

        // Both branches close the cursor; only a cursor with a first row has its value read.
        if (cur != null && cur.moveToFirst()) {

            text = cur.getString(0);

            if (!cur.isClosed()) {
                cur.close();
            }
        } else {
            if (cur != null) {
                cur.close();
            }
        }

        return text;
    }

    /**
     * @param conversation_id
     * @return the content values for new draft
     */
    private ContentValues[] buildGroupDraftValues(Context context, String text,
                                                  ArrayList<ExpandableEditTextContact> toDataList, long conversation_id, String searchValue) {

        StringBuilder wholde_number = new StringBuilder(20);
        StringBuilder wholde_name = new StringBuilder(20);
        StringBuilder whole_name = new StringBuilder(20);
        StringBuilder mailboxIds = new StringBuilder(20);

        // A group draft is always sent from the PIN, so without a valid PIN the method returns
        // null and the caller writes nothing.
        String fromPhone = RcmProviderHelper.getPin(context);

        if ((fromPhone == null) || TextUtils.isEmpty(fromPhone) || !AccountResetter.isValidNumber(fromPhone)) {
            return null;
        }

        boolean newConversation = false;
        // A conversation id of zero or below is replaced by the negative current time in
        // milliseconds, and only then is a contact_group row built.
        if (conversation_id <= 0) {
            conversation_id = Long.parseLong("-"
                    + System.currentTimeMillis());
            newConversation = true;
        }

        // All but the last contact are joined with separators, and the last is appended without
        // one. toDataList must not be empty, or get(i) throws. Contacts "101"/"Ann"/7 and
        // "102"/"Bob"/9 give wholde_number "101;102", wholde_name "Ann;Bob", whole_name "Ann, Bob"
        // and mailboxIds "7;9".
        int i = 0;
        for (; i < toDataList.size() - 1; i++) {
            ExpandableEditTextContact contact = toDataList.get(i);
            wholde_number.append(contact.number).append(";");
            wholde_name.append(contact.displayName).append(";");
            whole_name.append(contact.displayName).append(", ");

            mailboxIds.append(contact.contactId).append(";");
        }

        // After the loop, i is the last index, so this contact is appended without a trailing
        // separator.
        ExpandableEditTextContact contact = toDataList.get(i);
        wholde_name.append(contact.displayName);
        whole_name.append(contact.displayName);
        wholde_number.append(contact.number);
        mailboxIds.append(contact.contactId);

        int msgType = 20;
        int direction = 1;
        int groupType = 1;
        // REST_availability is written as 0, the value getOrCreateConversationDraftUri and
        // findConversationId match on.
        int location = 0;

        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();

        ContentValues values = new ContentValues();
        values.put("REST_subject", text);
        values.put("REST_pgToDepartment", 0);
        values.put("REST_group_type", groupType);
        values.put("REST_direction", direction);
        values.put("MsgType", msgType);
        values.put("ToPhone", wholde_number.toString());
        values.put("REST_to_extensionNumber", wholde_number.toString());
        values.put("FromPhone", fromPhone);
        values.put("REST_from_extensionNumber", fromPhone);
        values.put("Status", 1);
        values.put("CreateDate", Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis());
        values.put("REST_availability", location);
        values.put("sync_status", 2);
        values.put("RCM_SEND_STATUS", 2);
        values.put("RCM_DRAFT_TO_PHONE", wholde_number.toString());
        values.put("RCM_DRAFT_FROM_PHONE", fromPhone);
        values.put("REST_conversationId", conversation_id);
        // The joined numbers fill every recipient column, so all of them read the same, for
        // example "101;102".
        values.put("bind_original_number", wholde_number.toString());
        values.put("FromPhone_normalizedNumber", wholde_number.toString());
        values.put("bind_display_name", whole_name.toString());
        if (SharedState.debugEnabled) {
            Logger3.error(TAG, "BIND_DISPLAY_NAME: " + whole_name.toString());
        }
        values.put("mailboxId", mailboxId);
        values.put("RCM_REST_API", 1);

        // Only a new conversation gets a contact_group row, keyed by the negative id made above;
        // an existing conversation is assumed to have its group already.
        if (newConversation) {
            ContentValues group_values = new ContentValues();
            group_values.put("mailboxId", mailboxId);
            group_values.put("conversation_id", conversation_id);
            group_values.put("group_name", whole_name.toString());
            group_values.put("group_create_time", System.currentTimeMillis());
            group_values.put("contact_member_ids", mailboxIds.toString());
            group_values.put("contact_member_numbers", wholde_number.toString());
            group_values.put("contact_member_display_names", wholde_name.toString());
            group_values.put("search_value", searchValue);

            if (SharedState.debugEnabled) {
                Logger3.error(TAG, "BIND contact mailbox ids: " + mailboxIds.toString());
            }
            // saveDraftsForGroup applies element 0 as the draft update and element 1 as the group
            // insert.
            return new ContentValues[]{values, group_values};
        }
        return new ContentValues[]{values};
    }

    /**
     * Filled by getMsgDraftData; conversationId is -1 when it cannot be read. As a non-static
     * inner class, each instance holds a reference to the singleton.
     */
    public class DraftData {
        public Uri uri;
        public String subject;
        public String[] toNumbers;
        public String fromNumber;
        /**
         * Set to the stored conversation id, which may be a negative temporary id created when the
         * draft was built.
         */
        public long conversationId;
        public long messagesId;
        public int errorCode;

        public String attachPath;
    }

    /**
     * Pairs a saved row's conversation id with its attachment path for saveDraftsBatch. attachPath
     * is null for text rows, since those rows store no path. Being a non-static inner class, it
     * can only be built through the outer instance.
     */
    public class ConversationRef {
        public long conversationId;
        /**
         * One path per row, because appendContactDraftValues gives each attachment a row of its
         * own.
         */
        public String attachPath;

        public ConversationRef(long conversationId, String attachPath) {
            this.conversationId = conversationId;
            this.attachPath = attachPath;
        }
    }
}
