/*
 * Keeps a per-mailbox table of group conversations in sync with the message store, using only the
 * content resolver and the current mailbox id from UserSettings. Group rows are looked up by
 * conversation id, added from incoming "Pager" message info or rebuilt from stored messages of
 * type 20, and removed once a conversation has no message rows with REST_availability=0.
 * syncGroups rebuilds rows by passing each conversation's newest message through buildGroupInfo,
 * which reads its recipients, drops the current user, refreshes names from the extensions table
 * and joins member strings. It then bulk inserts the rows and batch-updates the group fields on
 * the conversation's messages. Most methods catch Throwable, log it, and return null, false or
 * nothing.
 */
package com.ixlevan.android.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CallerInfo;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchedContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MessageProjection;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Group Chat contacts management and repository
 */
public class ContactGroupHelper {
    /**
     * getRelatedGroup reads these columns by position 0 to 6, so reordering or inserting a column
     * here shifts every value it copies; index 1 is queried but not read.
     */
    private static final String[] GROUP_PROJECTION = { "_id", "mailboxId", "conversation_id", "group_name", "contact_member_ids",
            "contact_member_numbers", "contact_member_display_names" };

    /**
     * Sorts the ids ascending with an insertion sort and joins them with commas, returning null
     * for a null or empty array. Example: {5, 2, 9} gives "2,5,9"; duplicates are kept, so {3, 3}
     * gives "3,3" because the second 3 is not less than the first and is appended at the end.
     */
    public static String joinSortedIds(long[] idList) {
        if (idList == null || idList.length == 0) {
            return null;
        }

        ArrayList<Long> result = new ArrayList<Long>();
        for (int i = 0; i < idList.length; i++) {
            long id2 = idList[i];
            if (result.size() != 0) {
                int size2 = result.size();
                // Inserts before the first larger element, or appends after the last one is
                // checked; the break is required because either add grows the list the loop is
                // walking.
                for (int j = 0; j < size2; j++) {
                    long id1 = result.get(j);
                    // find the position to insert id2
                    if (id2 < id1) {
                        result.add(j, id2);
                        break;
                    }
                    if (j == size2 - 1) {
                        result.add(id2);
                        break;
                    }
                }
            }
            else {
                result.add(id2);
            }
        }

        // size is the index of the last element, which exists because empty input returned early;
        // all earlier elements get a trailing comma and the last one does not.
        int size = result.size() - 1;
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < size; j++) {
            sb.append(result.get(j)).append(",");
        }
        sb.append(result.get(size));

        return sb.toString();
    }

    /**
     * Returns the contact_group row for this conversation in the current mailbox, or null when
     * there is none or the query throws.
     */
    public static ContactGroupInfo getRelatedGroup(Context context, long convId) {
        ContactGroupInfo info = null;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("contact_group",
                            UserSettings.getInstanceFor(context).getCurrentMailboxId()), GROUP_PROJECTION, "conversation_id=?",
                    new String[] { String.valueOf(convId) }, null);
            // Only the first row is used if several rows share the conversation id.
            if (cursor != null && cursor.moveToFirst()) {
                info = new ContactGroupInfo();
                info.id = cursor.getInt(0);
                info.conversationId = cursor.getLong(2);
                info.groupName = cursor.getString(3);
                info.memberIds = cursor.getString(4);
                info.memberNumbers = cursor.getString(5);
                info.memberDisplayNames = cursor.getString(6);
            }
        } catch (Throwable t) {
            Logger3.error("ContactGroupHelper", "getRelatedGroup failed : ", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return info;
    }

    /**
     * Deletes every contact_group row under the current mailbox's URI, with no selection; a
     * failure is logged and not rethrown.
     */
    public static void clearGroups(Context context) {
        try {
            int delete = context.getContentResolver().delete(
                    UriHelper.buildProviderUriForMailbox("contact_group",
                            UserSettings.getInstanceFor(context).getCurrentMailboxId()), null, null);

            Logger3.info("ContactGroupHelper", "clearGroups():delete count : " + delete);
        } catch (Throwable t) {
            Logger3.error("ContactGroupHelper", "clearGroups failed : ", t);
        }
    }
    /**
     * The ids are matched against the MsgID column of messages, not against conversation ids. For
     * each matching message of type 20, its conversation (column 29) is checked once, and every
     * conversation with no rows at REST_availability=0 has its group rows removed in a single
     * deleteGroups call.
     */
    public static void deleteRelatedGroups(Context context, long[] conversationIds) {
        if (conversationIds == null || conversationIds.length == 0) {
            return;
        }
        ArrayList<Long> processedIds = new ArrayList<Long>();
        String[] msgIds = new String[conversationIds.length];
        StringBuilder sbMsgIds = new StringBuilder();

        // Builds one placeholder per id, so three ids give ",?,?,?", and dropping the first
        // character below leaves "?,?,?".
        for (int k = 0; k < conversationIds.length; k++) {
            msgIds[k] = String.valueOf(conversationIds[k]);
            sbMsgIds.append(",?");
        }

        if (sbMsgIds.length() > 1) {
            sbMsgIds.deleteCharAt(0);
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(UriHelper.buildProviderUriForMailbox("messages",
                            UserSettings.getInstanceFor(context).getCurrentMailboxId()), MessageProjection.COLUMNS,
                            "MsgID IN ( " + sbMsgIds.toString() + " ) ", msgIds, null);
            if (cursor != null && cursor.moveToFirst()) {
                List<String> deleteGroupIds = null;
                do {
                    int messageType = cursor.getInt(3);
                    if (messageType == 20) {
                        long conversationId = cursor.getLong(29);

                        // Several messages can share a conversation; recording it here runs
                        // hasNoActiveMessages at most once per conversation and keeps duplicate
                        // ids out of the delete.
                        if (!processedIds.contains(conversationId)) {
                            processedIds.add(conversationId);
                            if (hasNoActiveMessages(context, conversationId)) {
                                if (deleteGroupIds == null) {
                                    deleteGroupIds = new ArrayList<String>();
                                }
                                deleteGroupIds.add(String.valueOf(conversationId));
                            }
                        }
                    }
                } while (cursor.moveToNext());

                // Deletion happens only after the whole cursor is read, so one delete covers every
                // qualifying conversation.
                if (deleteGroupIds != null && !deleteGroupIds.isEmpty()) {
                    String[] ids = deleteGroupIds.toArray(new String[deleteGroupIds.size()]);
                    deleteGroups(context, ids);
                }
            }
        } catch (Throwable t) {
            Logger3.error("ContactGroupHelper", "deleteRelatedGroup query message table failed : ", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Removes contact_group rows whose conversation_id is in the array, using one bound
     * placeholder per id. A null array throws NullPointerException before the try; provider
     * failures are logged.
     */
    public static void deleteGroups(Context context, String[] conversationIds) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < conversationIds.length; i++) {
            sb.append(",?");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(0);
        }

        try {
            int delete = context.getContentResolver().delete(
                    UriHelper.buildProviderUriForMailbox("contact_group",
                            UserSettings.getInstanceFor(context).getCurrentMailboxId()), "conversation_id IN (" + sb.toString() + ")",
                    conversationIds);

            Logger3.error("ContactGroupHelper", "deleteGroup():delete count : " + delete);
        } catch (Throwable t) {
            Logger3.error("ContactGroupHelper", "deleteRelatedGroup query message table failed : ", t);
        }
    }

    /**
     * For each group "Pager" message that has processedTo, a row is built for insert when none is
     * stored and availability is "Alive". The stored row is queued for deletion when availability
     * is anything else and hasNoActiveMessages is true. getRelatedGroup sees only stored rows, so
     * two messages in one batch for the same new conversation each add a set of values.
     */
    public static void updateGroups(Context context, ArrayList<MessageInfo> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        ArrayList<String> groupDeletingIds = new ArrayList<String>();
        ArrayList<ContentValues> insertContentValues = new ArrayList<ContentValues>();
        ContactGroupHelper.ContactGroupInfo groupInfo = null;
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();

        for (MessageInfo info : messages) {
            if (!"Pager".equalsIgnoreCase(info.type) || info.processedTo == null || !info.isGroup) {
                continue;
            }
            // The comparison ignores case, and a null availability counts as not alive because
            // equalsIgnoreCase(null) returns false.
            boolean availability = "Alive".equalsIgnoreCase(info.availability);
            groupInfo = ContactGroupHelper.getRelatedGroup(context, info.conversationId);
            if (groupInfo == null && availability) {
                insertContentValues.add(composeGroupValuesFromMessage(context, mailboxId, info));
            }
            else if (groupInfo != null && !availability) {
                if (ContactGroupHelper.hasNoActiveMessages(context, info.conversationId)) {
                    groupDeletingIds.add(String.valueOf(info.conversationId));
                }
            }
        }

        int insertedCount = 0;
        if (insertContentValues.size() > 0) {
            ContentValues[] values = insertContentValues.toArray(new ContentValues[insertContentValues.size()]);

            // The insert URI has no mailbox id; the mailbox is carried in each row's mailboxId
            // value. This call is outside any try, so its exceptions reach the caller and the
            // deletions below are skipped.
            insertedCount = context.getContentResolver().bulkInsert(UriHelper.buildProviderUri("contact_group"), values);

            Logger3.error("ContactGroupHelper", "updateGroups for Isync insertedCount : " + insertedCount);
        }

        if (groupDeletingIds.size() > 0) {
            ContactGroupHelper.deleteGroups(context,
                    groupDeletingIds.toArray(new String[groupDeletingIds.size()]));
        }

    }

    /**
     * Flattens processedTo into one contact_group row. Names are joined with ";" for member
     * display names and with ", " for the group name, extension numbers are joined with ";", and
     * each member id is written as "0". Example: Ann (101) and Bob (102) give group_name "Ann,
     * Bob", numbers "101;102", display names "Ann;Bob" and ids "0;0". processedTo must be
     * non-empty, or get(-1) throws.
     */
    public static ContentValues composeGroupValuesFromMessage(Context context,
            long mailboxId, MessageInfo messageInfo) {
        StringBuilder sbExtExtensionNumbers = new StringBuilder(20);
        StringBuilder sbExtNames = new StringBuilder(20);
        StringBuilder sbExtDisplayNames = new StringBuilder(20);
        StringBuilder sbExtMailboxIds = new StringBuilder(20);

        // The loop stops one short so the last member is appended below without a trailing
        // separator.
        for (int i = 0; i < messageInfo.processedTo.size() - 1; i++) {
            sbExtNames.append(messageInfo.processedTo.get(i).name).append(";");
            sbExtExtensionNumbers.append(messageInfo.processedTo.get(i).extensionNumber).append(";");
            sbExtDisplayNames.append(messageInfo.processedTo.get(i).name).append(", ");
            sbExtMailboxIds.append("0").append(";");
        }

        sbExtNames.append(messageInfo.processedTo.get(messageInfo.processedTo.size() - 1).name);
        sbExtExtensionNumbers.append(messageInfo.processedTo.get(messageInfo.processedTo.size() - 1).extensionNumber);
        sbExtDisplayNames.append(messageInfo.processedTo.get(messageInfo.processedTo.size() - 1).name);
        sbExtMailboxIds.append("0");

        // These logs are written only when debugging is switched on.
        if (SharedState.debugEnabled) {
            Logger3.error("ContactGroupHelper", "composeGroupValuesFromMessage conversationId:" + messageInfo.conversationId);
            Logger3.error("ContactGroupHelper", "composeGroupValuesFromMessage sbExtMailboxIds:" + sbExtMailboxIds.toString());
        }

        ContentValues values = new ContentValues();
        values.put("mailboxId", mailboxId);
        values.put("conversation_id", messageInfo.conversationId);
        values.put("group_name", sbExtDisplayNames.toString());
        values.put("contact_member_ids", sbExtMailboxIds.toString());

        values.put("contact_member_numbers", sbExtExtensionNumbers.toString());
        values.put("contact_member_display_names", sbExtNames.toString());

        return values;
    }

    /**
     * Builds a ", "-separated name list in the order of callerInfoList. For a caller whose picked
     * contact is primary, the cloud company contact's first non-empty preferred, alternate or
     * fallback name replaces the caller's own name. Example: callers Ann (101, primary match named
     * "Ann Lee") and Bob (102, no primary match) give "Ann Lee, Bob". An empty list gives "".
     */
    public static String getDisplayNames (Context context, List<CallerInfo> callerInfoList) {
        HashMap<String, String> map = new HashMap<String, String>();

        for(CallerInfo callerInfo : callerInfoList) {

            MatchedContact info = MessagesSync.pickContact(
                    ContactMatcher.bindCompanyContacts(context, callerInfo.extensionNumber), callerInfo.name,
                    callerInfo.extensionNumber);

            if(info.isPrimary) {
                Contact contact = ContactManager.getInstance().findContact(Contact.ContactType.CLOUD_COMPANY,
                        info.recordId, false);
                String displayName = firstNonEmpty(contact.getPreferredName(), contact.getAlternateName(),
                        contact.getFallbackName());
                // The map is keyed by extension number, so callers sharing an extension all show
                // the name stored last for it.
                map.put(callerInfo.extensionNumber, displayName);
            }
        }

        StringBuilder displayName = new StringBuilder(20);

        for(int i = 0 ;i < callerInfoList.size(); i++ ) {
            CallerInfo callerInfo = callerInfoList.get(i);

            if(map.containsKey(callerInfo.extensionNumber)) {
                displayName.append(", ").append(map.get(callerInfo.extensionNumber));
            }
            else {
                displayName.append(", ").append(callerInfo.name);
            }
        }

        // Each entry was prefixed with ", ", so removing the first two characters leaves a clean
        // list.
        if (displayName.length() > 0)
            displayName.delete(0, ", ".length());

        return displayName.toString();
    }

    /**
     * Returns true only when the query succeeds and finds no message in the conversation with
     * REST_availability=0. A null cursor or a thrown error leaves false, so callers skip deletion
     * when the check cannot be made.
     */
    private static boolean hasNoActiveMessages(Context context, long convId) {
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("messages",
                            UserSettings.getInstanceFor(context).getCurrentMailboxId()), MessageProjection.COLUMNS,
                    "REST_conversationId = ? AND REST_availability=0",
                    new String[] { String.valueOf(convId) }, null);

            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() == 0) {
                    result = true;
                }
            }
        } catch (Throwable t) {
            Logger3.error("ContactGroupHelper", "deleteRelatedGroup query message table failed : ", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns column 4 of the first extensions row whose ext_mailboxId equals the mailboxId
     * argument, or null if none matches or the query throws. The URI is still built from the
     * current mailbox id, not from the argument.
     */
    public static String getExtensionNumber(Context context, long mailboxId) {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("extensions",
                            UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                    ExtensionQuery.ExtensionColumns.COLUMNS, "ext_mailboxId =? ",
                    new String[] { String.valueOf(mailboxId) }, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(4);
            }
        } catch (Throwable t) {
            Logger3.error("ContactGroupHelper", "getExtensionNumber query message table failed : ", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }



    /** A recipient of a group message: an extension number and name, and its company contact. */
    public static final class RecipientInfo {
        /**
         * Set from extensions column 8 by refreshRecipients, or 0 when no extension row matches.
         */
        public long recordId;
        /**
         * Compared against the "pin" column in refreshRecipients and against the user's pin in
         * buildGroupInfo.
         */
        public String extensionNumber;
        public String name;
    }

    /**
     * In-memory form of a contact_group row; id is filled only by getRelatedGroup.
     */
    public static final class ContactGroupInfo {
        public int id;
        public long conversationId;
        public String groupName;
        /**
         * ";"-separated, holding record ids when built by buildGroupInfo.
         */
        public String memberIds;
        /**
         * ";"-separated extension numbers, in the same order as memberIds and memberDisplayNames.
         */
        public String memberNumbers;
        public String memberDisplayNames;
    }

    /**
     * Rebuilds group rows from every message in the current mailbox, newest first. Rows are bulk
     * inserted without checking for existing contact_group rows. Then each conversation's messages
     * get REST_group_type 1, the group name as bind_display_name and the member numbers as
     * REST_to_extensionNumber.
     */
    public static void syncGroups(Context context) {
        final long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("messages", mailboxId),
                    MessageProjection.COLUMNS, null, null, "CreateDate DESC");
            if (cursor != null && cursor.moveToFirst()) {
                ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
                HashMap<Long, ContentValues> msgs = new HashMap<Long, ContentValues>();

                ArrayList<Long> processedIds = new ArrayList<Long>();
                // moveToFirst above only tests for rows; the cursor is rewound to -1 so the while
                // loop's first moveToNext lands on row 0.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    try {
                        final int messageType = cursor.getInt(3);
                        final int replyMessage = cursor.getInt(42);
                        // Only type 20 messages whose column 42 is not 1 can define a group.
                        if (messageType == 20 && replyMessage != 1) {
                            long cursorId = cursor.getLong(29);
                            // Because rows are newest first, the first message seen in a
                            // conversation decides its members; older ones are skipped.
                            if (processedIds.contains(cursorId)) {
                                continue;
                            }

                            processedIds.add(cursorId);

                            // Column 2 is passed as the message id that buildGroupInfo matches
                            // against RCM_REST_MSG_ID.
                            final long msgId = cursor.getLong(2);
                            final ContactGroupInfo info = buildGroupInfo(context, msgId);
                            // The conversation is already marked processed, so a null result here
                            // leaves it without a group row for this run instead of trying an
                            // older message.
                            if (info == null) {
                                continue;
                            }
                            ContentValues values = new ContentValues();
                            values.put("mailboxId", mailboxId);
                            values.put("group_name", info.groupName);
                            values.put("conversation_id", cursorId);
                            values.put("contact_member_ids", info.memberIds);
                            values.put("contact_member_numbers", info.memberNumbers);
                            values.put("contact_member_display_names", info.memberDisplayNames);
                            cvList.add(values);

                            ContentValues cv = new ContentValues();
                            cv.put("REST_group_type", 1);
                            cv.put("bind_display_name", info.groupName);
                            cv.put("REST_to_extensionNumber", info.memberNumbers);
                            msgs.put(cursorId, cv);
                        }
                    } catch (Throwable t) {
                        Logger3.error("ContactGroupHelper", "sync: ", t);
                        // Returning here discards every row and update collected so far; the
                        // finally block still closes the cursor.
                        return; // stop processing on the first failure
                    }
                }
                // Inserts go before the update batch, so if bulkInsert throws, the outer catch
                // logs it and no messages are updated.
                if (cvList.size() > 0) {
                    context.getContentResolver().bulkInsert(UriHelper.buildProviderUri("contact_group"),
                            cvList.toArray(new ContentValues[cvList.size()]));
                }

                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                if (msgs.size() > 0) {
                    for (long conversationId : msgs.keySet()) {
                        final ContentProviderOperation operation = ContentProviderOperation
                                .newUpdate(UriHelper.buildProviderUriForMailbox("messages", mailboxId))
                                .withValues(msgs.get(conversationId))
                                .withSelection("REST_conversationId=?", new String[] { String.valueOf(conversationId) })
                                .build();
                        operations.add(operation);
                    }
                    // All message updates go to the provider in one applyBatch call, one operation
                    // per conversation.
                    context.getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", operations);
                }
            }
        } catch (Throwable t) {
            Logger3.error("ContactGroupHelper", "sync: ", t);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds member strings from the recipients of one message, or returns null when it has fewer
     * than two recipients, when the query fails, or when no recipient remains after filtering.
     */
    private static ContactGroupInfo buildGroupInfo(Context context, long id) {
        Cursor cursor = null;
        ContactGroupInfo result = null;
        try {
            final String[] PROJECTIONS_RECIPIENT = { "REST_EXTENSIO_NNUMBER", "REST_NAME" };
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("message_recipients",
                            UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                    PROJECTIONS_RECIPIENT, "RCM_REST_MSG_ID=?", new String[] { String.valueOf(id) }, null);
            if (cursor == null) {
                return result;
            } else if (cursor.moveToFirst() && cursor.getCount() > 1) {
                ArrayList<RecipientInfo> recipientInfos = new ArrayList<RecipientInfo>();
                // The last row is read first and the rest follow in order, so rows A, B, C become
                // the list C, A, B.
                cursor.moveToLast();
                recipientInfos.add(readRecipient(cursor));
                cursor.moveToPosition(-1);

                // Reads every row but the last, which was already added above.
                for (int i = 0; i < cursor.getCount() - 1; i++) {
                    cursor.moveToNext();
                    recipientInfos.add(readRecipient(cursor));
                }

                // remove the current user's own record from the recipient list
                String myPin = RcmProviderHelper.getPin(IxleVanApp.getAppContext());
                // Scans from the end and removes only one entry whose extension number equals the
                // user's pin; further matches stay.
                for (int i = recipientInfos.size() - 1; i >= 0; i--) {
                    RecipientInfo info = recipientInfos.get(i);
                    if (!TextUtils.isEmpty(info.extensionNumber) && TextUtils.equals(info.extensionNumber, myPin)) {
                        recipientInfos.remove(i);
                        break;
                    }
                }

                // refresh display name
                recipientInfos = refreshRecipients(context, recipientInfos);

                HashMap<String, String> recipients = new HashMap<String, String>();
                StringBuilder sbExtExtensionNumbers = new StringBuilder(20);
                StringBuilder sbExtNames = new StringBuilder(20);
                StringBuilder sbExtPins = new StringBuilder(20);
                StringBuilder sbExtDisplayNames = new StringBuilder(20);
                // The first entry for each extension number wins, so repeats are skipped.
                // recordIds go into memberIds, extension numbers into memberNumbers, and names
                // into both memberDisplayNames and groupName. Example: (7, "101", Ann) and (0,
                // "102", Bob) give ids "7;0", numbers "101;102", names "Ann;Bob" and group "Ann,
                // Bob".
                for (int i = 0; i < recipientInfos.size(); i++) {
                    RecipientInfo recipientInfo = recipientInfos.get(i);
                    if (!recipients.containsKey(recipientInfo.extensionNumber)) {
                        sbExtExtensionNumbers.append(";").append(recipientInfo.recordId);
                        sbExtNames.append(";").append(recipientInfo.name);
                        sbExtPins.append(";").append(recipientInfo.extensionNumber);
                        sbExtDisplayNames.append(", ").append(recipientInfo.name);

                        recipients.put(recipientInfo.extensionNumber, recipientInfo.extensionNumber);
                    }
                }

                // Every builder got a leading separator per entry, so these deletions strip
                // exactly one ";" or ", " from each.
                if (sbExtNames.length() > 0) {
                    result = new ContactGroupInfo();
                    sbExtExtensionNumbers.deleteCharAt(0);
                    sbExtNames.deleteCharAt(0);
                    sbExtPins.deleteCharAt(0);
                    sbExtDisplayNames.delete(0, ", ".length());

                    result.groupName = sbExtDisplayNames.toString();
                    result.memberIds = sbExtExtensionNumbers.toString();
                    result.memberNumbers = sbExtPins.toString();
                    result.memberDisplayNames = sbExtNames.toString();
                }
            }
        } catch (Throwable t) {
            Logger3.error("ContactGroupHelper", "sync: ", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Runs one extensions query per recipient, matching its extension number against pin. On a
     * match, it takes the record id (column 8), the extension number (column 4) and the first
     * non-empty of columns 6, 7 and 2 as the name. Otherwise it keeps the input values with record
     * id 0.
     */
    private static ArrayList<RecipientInfo> refreshRecipients(Context context,
            ArrayList<RecipientInfo> recipientInfos) {
        ArrayList<RecipientInfo> list = new ArrayList<RecipientInfo>();
        for (int i = 0; i < recipientInfos.size(); i++) {
            RecipientInfo info = recipientInfos.get(i);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        UriHelper.buildProviderUriForMailbox("extensions",
                                UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                        ExtensionQuery.ExtensionColumns.COLUMNS, "pin = ?", new String[] { info.extensionNumber }, null);
                RecipientInfo recipient = new RecipientInfo();
                if (cursor != null && cursor.moveToFirst()) {
                    recipient.recordId = cursor.getLong(8);
                    recipient.extensionNumber = cursor.getString(4);
                    recipient.name = firstNonEmpty(cursor.getString(6), cursor.getString(7), cursor.getString(2));
                } else {
                    recipient.recordId = 0;
                    recipient.extensionNumber = info.extensionNumber;
                    recipient.name = info.name;
                }

                list.add(recipient);
            } catch (Throwable t) {
                Logger3.error("ContactGroupHelper", "refreshRecipientsData: ", t);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return list;
    }

    /**
     * Column 0 is the extension number and column 1 the name, following PROJECTIONS_RECIPIENT. If
     * a read throws, the partly filled object is still returned.
     */
    private static RecipientInfo readRecipient(Cursor cursor) {
        RecipientInfo contact = new RecipientInfo();
        try {
            contact.extensionNumber = cursor.getString(0);
            contact.name = cursor.getString(1);
        } catch (Throwable t) {
            Logger3.error("ContactGroupHelper", "getContact from cursor: ", t);
        }

        return contact;
    }

    /**
     * Returns first if non-empty, otherwise second if non-empty, otherwise third unchecked.
     * Example: ("", null, "Ann") returns "Ann", and ("", "", null) returns null.
     */
    public static String firstNonEmpty(String first, String second, String third) {
        if (TextUtils.isEmpty(first)) {
            if (!TextUtils.isEmpty(second)) {
                first = second;
            } else {
                first = third;
            }
        }
        return first;
    }
}
