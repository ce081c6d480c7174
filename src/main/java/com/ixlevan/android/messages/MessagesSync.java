/*
 * Rebinds the message rows of a mailbox to matched contacts, rebuilds the member lists of group
 * conversations, and writes every change back through the content provider in one batch.
 * syncMessages walks all messages newest first. For message types 10 and 20 it builds one entry
 * per conversation: buildConversationEntry for non-group conversations, or buildGroupEntry plus a
 * mirrored conversation entry for groups. Every other message is matched row by row.
 * syncConversation repeats the conversation part for a single conversation. Matching goes through
 * ContactMatcher and pickContact, which always returns a contact; the collected SyncEntry objects
 * go to updateDatabase, which turns them into ContentProviderOperations applied together.
 */
package com.ixlevan.android.messages;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.contacts.ContactGroupHelper.ContactGroupInfo;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchResult;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchedContact;
import com.ixlevan.android.contacts.ExtensionQuery;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.ArrayList;
import java.util.List;

/**
 * MessagesSync keeps no fields of its own; each call builds its own local collections and passes
 * them down to updateDatabase.
 */
public class MessagesSync {

    private static final String TAG = "[RC]MessagesSync";

    /**
     * Returns false when the job is cancelled or the message query throws, and true otherwise.
     * That includes a null cursor, where nothing is gathered and updateDatabase finds no
     * operations.
     */
    public static boolean syncMessages(LocalSyncService.SyncJob job) {

        // The flag is cleared before the group sync, so ContactGroupHelper.syncGroups runs once
        // per setting of the flag rather than on every job.
        if (IxleVanApp.debugMode) {
            IxleVanApp.debugMode = false;
            ContactGroupHelper.syncGroups(job.getContext());
        }

        Uri uri = UriHelper.buildProviderUriForMailbox("messages", job.getMailboxId());
        Cursor c = null;
        ArrayList<SyncEntry> updates = new ArrayList<>();
        LongSparseArray<SyncEntry> groupUpdates = new LongSparseArray<>();
        LongSparseArray<SyncEntry> conversationUpdates = new LongSparseArray<>();
        ArrayList<Long> msgConvsList = new ArrayList<>();
        try {
            // Newest-first order matters: the first row seen for a conversation is its latest
            // message, and only that row feeds the conversation and group entries.
            c = job.getContext().getContentResolver().query(uri, MessageProjection.COLUMNS, null, null, "CreateDate DESC");
            if (c != null) {
                // Rewinding to before the first row lets the while loop's moveToNext start at row
                // 0.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    try {
                        // Checked per row. Returning here skips updateDatabase, so nothing
                        // gathered so far is written, and the finally block still closes the
                        // cursor.
                        if (job.isCancelled()) {
                            return false;
                        }

                        // Save group conversation sync entry
                        int messageType = c.getInt(3);
                        // Types 10 and 20 are handled per conversation, not per row. Every such
                        // row ends in a continue, so none of them reaches the per-message matching
                        // below.
                        if (messageType == 20 || messageType == 10) {
                            if (c.getInt(24) == 0) {
                                long conversationId = c.getLong(29);
                                // Only the first, newest row of each conversation is used; later
                                // rows of the same conversation fall through to the continue
                                // below.
                                if (!msgConvsList.contains(conversationId)) {
                                    msgConvsList.add(conversationId);
                                    boolean isGroup = c.getInt(42) != 0;
                                    // Column 42 picks the path: zero builds a conversation entry
                                    // matched from this row, non-zero a group entry.
                                    if (!isGroup) {
                                        SyncEntry syncEntry = buildConversationEntry(job.getContext(), conversationId, c);
                                        if (syncEntry != null) {
                                            conversationUpdates.put(conversationId, syncEntry);
                                        }
                                        continue;
                                    } else {
                                        SyncEntry syncEntry = buildGroupEntry(job.getContext(), conversationId, c);
                                        if (syncEntry != null) {
                                            groupUpdates.put(conversationId, syncEntry);
                                            // The group entry's values are mirrored into a
                                            // conversation entry so all messages of the
                                            // conversation bind to the group. photoUri carries the
                                            // joined member ids, which toMessageValues writes as
                                            // bind_id with REST_group_type 1. fullName carries the
                                            // display list and subtitle the joined numbers.
                                            MatchedContact tempContact = new MatchedContact();
                                            tempContact.photoUri = syncEntry.contact.photoUri;
                                            tempContact.fullName = syncEntry.contact.title;
                                            tempContact.isPrimary = true;
                                            tempContact.sourceType = Contact.ContactType.CLOUD_COMPANY;
                                            tempContact.subtitle = syncEntry.contact.email;
                                            syncEntry = new SyncEntry();
                                            // The mirrored entry is keyed and addressed by
                                            // conversation id, whereas the group entry's rowId is
                                            // the contact_group id taken from ContactGroupHelper.
                                            syncEntry.rowId = conversationId;
                                            syncEntry.contact = tempContact;
                                            conversationUpdates.put(conversationId, syncEntry);
                                        }
                                        continue;
                                    }
                                }
                            }
                            // Reached for type 10 or 20 rows whose column 24 is non-zero or whose
                            // conversation was already handled.
                            continue;
                        }

                        // Save normal message sync entry
                        SyncEntry update = new SyncEntry();
                        // Per-message updates address the row by its own id from column 0, unlike
                        // conversation updates, which select by conversation id.
                        update.rowId = c.getLong(0);

                        String companyDisplayName;
                        // A value of 1 in column 25 takes the expected name from column 11; any
                        // other value uses column 9. buildConversationEntry makes the same choice.
                        if (1 == c.getInt(25)) {
                            companyDisplayName = c.getString(11);
                        } else {
                            companyDisplayName = c.getString(9);
                        }

                        MatchedContact contact = MessagesQuery.buildContact(job.getContext(), c);
                        MatchResult result = ContactMatcher.matchContact(job.getContext(), contact.displayName);
                        // pickContact never returns null; with no usable candidate it returns a
                        // non-primary fallback named from companyDisplayName.
                        MatchedContact matchedContact = pickContact(result.contacts, companyDisplayName, contact.displayName);

                        // An update is queued only when the pick differs from the contact built
                        // from the row. See isSameContact, which also treats two non-primary
                        // contacts as the same.
                        if (!isSameContact(contact, matchedContact)) {
                            update.contact = matchedContact;
                            // typeCode and flags come from the row, while company is always taken
                            // from column 9 here, whatever flag chose the expected name.
                            update.contact.typeCode = c.getInt(3);
                            update.contact.flags = c.getInt(25);
                            update.contact.company = c.getString(9);
                            updates.add(update);
                        }

                    } catch (Exception e) {
                        // A failure on one row is logged and the loop moves on to the next row, so
                        // one bad message does not stop the sync.
                        Logger3.errorWithStack(TAG, "sync (read): ", e);
                    }
                }
                Logger3.info(TAG, "sync, updates=" + updates.size() + ", groupUpdates=" + groupUpdates.size() + ", conversationUpdates=" + conversationUpdates.size());
            }
        } catch (Exception e) {
            // A failure outside a single row, such as the query itself, ends the sync with false
            // before anything is written.
            Logger3.errorWithStack(TAG, "sync: ", e);
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // A cancellation that arrives after the loop has finished still prevents the write.
        if (job.isCancelled()) {
            return false;
        }

        // Write failures are logged inside updateDatabase and not rethrown, so this still returns
        // true.
        updateDatabase(job.getContext(), updates, groupUpdates, conversationUpdates);
        return true;
    }


    /**
     * 构建 SyncEntry. 查不到就返回 null, 由调用方判断.
     */
    private static SyncEntry buildGroupEntry(Context context, long conversationId, Cursor c) {
        // Besides the missing-group case, null is also returned when the extension query fails or
        // when neither the members nor the stored names differ.
        ContactGroupInfo group = ContactGroupHelper.getRelatedGroup(context, conversationId);
        if (group == null) return null;

        // Ids and numbers drop trailing empty items when split. Names keep them because of the -1
        // limit, so an empty last display name still lines up with its id. All three arrays are
        // read by the same index i below.
        String[] ids = group.memberIds.split(";");
        String[] numbers = group.memberNumbers.split(";");
        String[] names = group.memberDisplayNames.split(";", -1);

        LongSparseArray<MatchedContact> contacts = new LongSparseArray<>();
        Cursor cursor = null;
        try {
            // One placeholder per member id: for 3 ids the builder holds ",?,?,?", and dropping
            // the first character gives "?,?,?" to match the three selection arguments.
            StringBuilder placeHolders = new StringBuilder();

            for (int i = 0; i < ids.length; i++) {
                placeHolders.append(",?");
            }

            if (placeHolders.length() > 1) {
                placeHolders.deleteCharAt(0);
            }

            // Looks up all member ids in one query against the current mailbox's extensions, using
            // the raw id strings as the arguments.
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox(
                            "extensions", UserSettings
                                    .getInstanceFor(context).getCurrentMailboxId()),
                    ExtensionQuery.ExtensionColumns.COLUMNS,
                    "ext_mailboxId IN ( " + placeHolders.toString() + " ) ",
                    ids, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MatchedContact contact = new MatchedContact();
                    // Each found extension is keyed by its column 8 value, which is compared below
                    // with each member id. Its email from column 4 is later compared with the
                    // stored member number.
                    contact.recordId = cursor.getLong(8);
                    contact.fullName = cursor.getString(2);
                    contact.email = cursor.getString(4);
                    // The shown company falls back from column 6 to column 7, then to the full
                    // name in column 2.
                    contact.company = ContactGroupHelper.firstNonEmpty(cursor.getString(6),
                            cursor.getString(7),
                            cursor.getString(2));
                    contacts.put(contact.recordId, contact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "syncGroupInfo query message table failed : ", e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // changed records whether any member's id, number or name differs from the stored lists.
        // The builders rebuild those lists in member order: ids, numbers and names joined by ';',
        // display texts by ', '.
        boolean changed = false;
        StringBuilder outNumbers = new StringBuilder();
        StringBuilder outNames = new StringBuilder();
        StringBuilder outDisplays = new StringBuilder();
        StringBuilder outIds = new StringBuilder();
        // memIds holds each member's final id and becomes the sorted search_value via
        // joinSortedIds.
        long[] memIds = new long[ids.length];

        for (int i = 0; i < ids.length; i++) {
            long id = Long.parseLong(ids[i]);
            if (id <= 0) {
                // id小于等于0时, 需要走查询逻辑, 然后再判断是否匹配
                MatchedContact contact = findCompanyContact(context, numbers[i],names[i]);
                // With no extension found for the number, the member is kept as it was. Only its
                // display text gains the inactive suffix, and changed is left as it is.
                if (contact == null) {
                    outIds.append(id).append(";");
                    outNumbers.append(numbers[i]).append(";");
                    outNames.append(names[i]).append(";");
                    outDisplays.append(withInactiveSuffix(context, names[i], numbers[i])).append(", ");
                    memIds[i] = id;
                } else {
                    // A lookup that yields a contact replaces the member's id and name with that
                    // contact's and keeps the original number. The display shows the company if
                    // set, otherwise the name.
                    changed = true;
                    outIds.append(contact.recordId).append(";");
                    outNumbers.append(numbers[i]).append(";");
                    outNames.append(contact.fullName).append(";");
                    outDisplays.append(TextUtils.isEmpty(contact.company) ? contact.fullName : contact.company).append(", ");
                    memIds[i] = contact.recordId;
                }
            } else {
                int index = contacts.indexOfKey(id);
                // A positive id missing from the extension results is reset to 0 and shown with
                // the inactive suffix, which counts as a change.
                if (index < 0) {
                    changed = true;
                    outIds.append(0).append(";");
                    outNumbers.append(numbers[i]).append(";");
                    outNames.append(names[i]).append(";");
                    outDisplays.append(withInactiveSuffix(context, names[i], numbers[i])).append(", ");
                    memIds[i] = 0;
                } else {
                    MatchedContact contact = contacts.get(id);
                    // A found member counts as changed when its stored number differs from the
                    // extension's email or its stored name from the extension's name. Either way,
                    // the extension's values are what gets written.
                    if (!TextUtils.equals(numbers[i], contact.email) || !TextUtils.equals(names[i], contact.fullName)) {
                        changed = true;
                    }
                    outIds.append(id).append(";");
                    outNumbers.append(contact.email).append(";");
                    outNames.append(contact.fullName).append(";");
                    outDisplays.append(contact.company).append(", ");
                    memIds[i] = id;
                }
            }
        }

        // Strips the last ';' from the three id-style lists and the trailing ', ' from the display
        // text, so "1;2;" becomes "1;2" and "A, B, " becomes "A, B".
        if (ids.length > 0) {
            outIds.deleteCharAt(outIds.length() - 1);
            outNumbers.deleteCharAt(outNumbers.length() - 1);
            outNames.deleteCharAt(outNames.length() - 1);
            outDisplays.delete(outDisplays.length() - (", ".length()), outDisplays.length());
        }

        // Even with unchanged members, an entry is produced in three cases. The stored member
        // numbers differ from column 23 of the row, the group name differs from column 22, or the
        // group name no longer equals the rebuilt display list.
        if (!changed) {
            String currentNumber = c.getString(23);
            String currentName = c.getString(22);
            if (!TextUtils.equals(group.memberNumbers, currentNumber) ||
                    !TextUtils.equals(group.groupName, currentName) ||
                    !TextUtils.equals(group.groupName, outDisplays.toString())) {
                changed = true;
            }
        }

        if (changed) {
            SyncEntry entry = new SyncEntry();
            entry.rowId = group.id;
            // MatchedContact is only a carrier here. photoUri holds member ids, title the display
            // list, email the numbers, fullName the names and department the sorted ids, matching
            // the columns toGroupValues writes.
            MatchedContact tempContact = new MatchedContact();
            tempContact.photoUri = outIds.toString();
            tempContact.title = outDisplays.toString();
            tempContact.email = outNumbers.toString();
            tempContact.fullName = outNames.toString();
            tempContact.department = ContactGroupHelper.joinSortedIds(memIds);
            entry.contact = tempContact;
            return entry;
        } else {
            return null;
        }
    }

    /**
     * Appends the localized inactive suffix at most once, and a name already containing it is
     * returned unchanged. An empty name is replaced by the number plus the suffix, so number "101"
     * with no name gives "101" followed by the suffix.
     */
    private static String withInactiveSuffix(Context context, String displayName, String number) {
        String INACTIVE_SUFFIX = context.getString(R.string.message_extension_inactive);
        if (!TextUtils.isEmpty(displayName)) {
            if (!displayName.contains(INACTIVE_SUFFIX)) {
                displayName = displayName + INACTIVE_SUFFIX;
            }
        } else {
            displayName = number + INACTIVE_SUFFIX;
        }

        return displayName;
    }

    /**
     * Finds extensions of the current mailbox whose pin equals the member number and picks one by
     * expectedName. It returns null when the cursor is null or finds no row, and logs errors
     * without a stack trace.
     */
    private static MatchedContact findCompanyContact(Context context, String extNumber, String expectedName) {
        Cursor cursor = null;
        MatchedContact targetContact = null;
        try {
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox(
                            "extensions", UserSettings
                                    .getInstanceFor(context).getCurrentMailboxId()),
                    ExtensionQuery.ExtensionColumns.COLUMNS,
                    "pin = ? ",
                    new String[]{extNumber}, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                List<MatchedContact> contacts = new ArrayList<>();
                do {
                    targetContact = new MatchedContact();
                    targetContact.fullName = cursor.getString(2);
                    targetContact.sourceType = Contact.ContactType.CLOUD_COMPANY;
                    targetContact.isPrimary = true;
                    targetContact.createdAt = cursor.getLong(8);
                    // The extension's column 8 value serves as both createdAt and recordId, so the
                    // picked contact's recordId is what buildGroupEntry stores as the member id.
                    targetContact.recordId = targetContact.createdAt;
                    targetContact.company = ContactGroupHelper.firstNonEmpty(cursor.getString(6),
                            cursor.getString(7),
                            cursor.getString(2));
                    contacts.add(targetContact);
                } while (cursor.moveToNext());
                // With several rows but none named expectedName, pickContact returns its fallback,
                // so the result is non-null without being one of the rows.
                targetContact = pickContact(contacts, expectedName, extNumber);
            }
        } catch (Exception e) {
            Logger3.error(TAG, "findCompanyContact error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return targetContact;
    }

    /**
     * Refreshes the bindings of one conversation from its newest message row. Unlike syncMessages,
     * it skips the message type and column 24 checks and never updates single message rows.
     */
    public static void syncConversation(Context context, long convId) {
        Uri uri = UriHelper.buildProviderUriForMailbox("messages",
                UserSettings.getInstanceFor(context).getCurrentMailboxId());
        String selection = "REST_conversationId=" + convId;

        Cursor c = null;
        LongSparseArray<SyncEntry> groupUpdates = new LongSparseArray<>();
        LongSparseArray<SyncEntry> conversationUpdates = new LongSparseArray<>();
        try {
            c = context.getContentResolver().query(uri, MessageProjection.COLUMNS, selection, null, "CreateDate DESC");
            // An empty result leaves nothing to update, and the method returns before
            // updateDatabase.
            if (c == null || !c.moveToFirst()) {
                return;
            }

            boolean isGroup = c.getInt(42) != 0;
            if (!isGroup) {
                SyncEntry syncEntry = buildConversationEntry(context, convId, c);
                if (syncEntry != null) {
                    conversationUpdates.put(convId, syncEntry);
                }
            } else {
                // Mirrors the group entry into a conversation entry exactly as syncMessages does,
                // so both paths write the same values.
                SyncEntry syncEntry = buildGroupEntry(context, convId, c);
                if (syncEntry != null) {
                    groupUpdates.put(convId, syncEntry);
                    MatchedContact tempContact = new MatchedContact();
                    tempContact.photoUri = syncEntry.contact.photoUri;
                    tempContact.fullName = syncEntry.contact.title;
                    tempContact.isPrimary = true;
                    tempContact.sourceType = Contact.ContactType.CLOUD_COMPANY;
                    tempContact.subtitle = syncEntry.contact.email;
                    syncEntry = new SyncEntry();
                    syncEntry.rowId = convId;
                    syncEntry.contact = tempContact;
                    conversationUpdates.put(convId, syncEntry);
                }
            }
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "sync: ", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        // Also reached after a logged failure; with both maps empty, no batch is applied. updates
        // is null because no per-message rows are collected here.
        updateDatabase(context, null, groupUpdates, conversationUpdates);
    }

    /**
     * Returns null when the pick counts as the same as the row's current contact, or on any error.
     * Otherwise the entry is addressed by conversation id and later updates every message in it.
     */
    private static SyncEntry buildConversationEntry(Context context, long conversationId, Cursor c) {
        SyncEntry update = null;
        try {
            update = new SyncEntry();
            update.rowId = conversationId;

            // Column 22 holds the stored display name, which is reused below when no primary
            // contact was picked.
            String displayNameFromDb = c.getString(22);
            int type = c.getInt(3);
            int flags = c.getInt(25);
            String inactive = context.getString(R.string.message_extension_inactive);

            MatchedContact sourceContact = MessagesQuery.buildContact(context, c);
            MatchResult result = ContactMatcher.matchContact(context, sourceContact.displayName);
            // Flag 1 takes the expected name from column 11, otherwise from column 9. The flag
            // branches below pick their company and email columns the same way.
            String fromName = 1 == flags ? c.getString(11) : c.getString(9);
            MatchedContact contact = pickContact(result.contacts, fromName, sourceContact.displayName);

            // isSameContact is symmetric, so reversing the argument order from syncMessages makes
            // no difference.
            if (isSameContact(contact, sourceContact)) {
                return null;
            }

            update.contact = contact;
            update.contact.typeCode = type;
            update.contact.flags = flags;

            // For type 10 only the company is overwritten. Type 20 also sets the email, from
            // column 27 when the flag is 1 and from column 26 otherwise. Other types keep the
            // picked contact's fields.
            if (1 == update.contact.flags) {
                if (10 == update.contact.typeCode) {
                    update.contact.company = c.getString(11);
                } else if (20 == update.contact.typeCode) {
                    update.contact.email = c.getString(27);
                    update.contact.company = c.getString(11);
                    // A non-primary pick can only pass isSameContact when the row's current
                    // contact is primary. In that case the stored name is kept and given the
                    // inactive suffix, added only once.
                    if (!update.contact.isPrimary) {
                        if (displayNameFromDb != null && !displayNameFromDb.contains(inactive)) {
                            displayNameFromDb += inactive;
                        }
                        update.contact.fullName = displayNameFromDb;
                    }
                }
            } else {
                if (10 == update.contact.typeCode) {
                    update.contact.company = c.getString(9);
                } else if (20 == update.contact.typeCode) {
                    update.contact.email = c.getString(26);
                    update.contact.company = c.getString(9);
                    if (!update.contact.isPrimary) {
                        if (displayNameFromDb != null && !displayNameFromDb.contains(inactive)) {
                            displayNameFromDb += inactive;
                        }
                        update.contact.fullName = displayNameFromDb;
                    }
                }
            }
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "sync: ", e);
            update = null;
        }

        return update;
    }

    /**
     * Uses the first non-blank of full name and company. Failing both, a matched contact shows the
     * parser's local canonical form, an unmatched one its raw number, and one with no number the
     * localized no-caller-id text.
     */
    private static String getDisplayName(MatchedContact msgContact) {
        String displayName = msgContact.fullName;
        if (displayName == null || displayName.trim().length() == 0) {
            displayName = msgContact.company;
            if (displayName == null || displayName.trim().length() == 0) {
                if (msgContact.isMatched) {
                    displayName = msgContact.parser.getLocalCanonical();
                } else {
                    if (msgContact.parser != null && msgContact.parser.getAsNumRaw() != null && msgContact.parser.getAsNumRaw().trim().length() > 0) {
                        displayName = msgContact.parser.getAsNumRaw();
                    } else {
                        displayName = IxleVanApp.getAppContext().getString(R.string.call_no_caller_id);
                    }
                }
            }
        }
        return displayName;
    }

    /**
     * Maps a contact onto the message bind columns; the same mapping serves single message rows
     * and whole conversations.
     */
    private static ContentValues toMessageValues(MatchedContact msgContact) {
        ContentValues values = new ContentValues();

        values.put("bind_has_contact", msgContact.isPrimary ? 1 : 0);
        // Any non-empty photoUri is written as bind_id with REST_group_type 1. Group conversation
        // entries rely on this, since their photoUri holds the joined member ids. Otherwise
        // bind_id is recordId with type 0.
        if (TextUtils.isEmpty(msgContact.photoUri)) {
            values.put("bind_id", msgContact.recordId);
            values.put("REST_group_type", 0);
        } else {
            values.put("bind_id", msgContact.photoUri);
            values.put("REST_group_type", 1);
        }
        // Stored as the enum ordinal, so reordering the Contact.ContactType constants would change
        // what rows already written mean.
        values.put("bind_contact_type", msgContact.sourceType.ordinal());
        // subtitle is set for group conversation entries to the joined member numbers. Other
        // contacts fall back to displayName, which pickContact's fallback sets to the expected
        // number.
        if (!TextUtils.isEmpty(msgContact.subtitle)) {
            values.put("bind_original_number", msgContact.subtitle);
        } else {
            values.put("bind_original_number", msgContact.displayName);
        }

        // Company directory contacts put no bind_phone_type into the values, so that column keeps
        // whatever the row already held.
        if (msgContact.sourceType != Contact.ContactType.CLOUD_COMPANY) {
            values.put("bind_phone_type", msgContact.phoneLabel);
        }

        final String displayName = getDisplayName(msgContact);
        values.put("bind_display_name", displayName);

        values.put("bind_calling_code", PhoneParserProvider.getDefaultCountryCode());
        // display_name receives the normalized form of the chosen display name rather than the
        // name itself.
        values.put("display_name", PhoneNumberUtils2.normalizeNumber(displayName));

        return values;
    }

    /**
     * Reads the carrier fields filled by buildGroupEntry back into the contact_group columns.
     */
    private static ContentValues toGroupValues(MatchedContact groupContact) {
        ContentValues values = new ContentValues();
        values.put("group_name", groupContact.title);
        values.put("contact_member_ids", groupContact.photoUri);
        values.put("contact_member_numbers", groupContact.email);
        values.put("contact_member_display_names", groupContact.fullName);
        values.put("search_value", groupContact.department);
        return values;
    }

    /**
     * 更新 Message, Message Bind, Contact Group 表
     */
    private static void updateDatabase(Context context, ArrayList<SyncEntry> updates, LongSparseArray<SyncEntry> groupUpdates, LongSparseArray<SyncEntry> conversationUpdates) {
        Logger3.error(TAG, "updateDatabase() start");

        // All changes go into one list applied as a single batch: group rows first, then single
        // message rows by id, then conversation-wide updates. Operations run in list order, so a
        // conversation update overrides earlier per-message values for rows of that conversation.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        long currMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        // Each group entry is addressed by its own rowId, the contact_group id, not by the
        // conversation id it was stored under.
        if (groupUpdates != null && groupUpdates.size() > 0) {
            int size = groupUpdates.size();
            for (int i = 0; i < size; i++) {
                SyncEntry entry = groupUpdates.valueAt(i);
                operations.add(ContentProviderOperation.newUpdate(
                        UriHelper.buildProviderUriForMailboxWithId("contact_group", currMailboxId, entry.rowId))
                        .withValues(toGroupValues(entry.contact)).build());
            }
        }

        // updates may be null, as it is when called from syncConversation.
        if (updates != null && updates.size() > 0) {
            for (SyncEntry update : updates) {
                operations.add(ContentProviderOperation.newUpdate(
                        UriHelper.buildProviderUriForMailboxWithId("messages", currMailboxId, update.rowId))
                        .withValues(toMessageValues(update.contact)).build());
            }
        }

        if (conversationUpdates != null && conversationUpdates.size() > 0) {
            Uri uri = UriHelper.buildProviderUriForMailbox("messages", currMailboxId);
            int size = conversationUpdates.size();
            for (int i = 0; i < size; i++) {
                SyncEntry entry = conversationUpdates.valueAt(i);
                // One update per conversation rewrites the bind columns of all its message rows at
                // once, selected by REST_conversationId.
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withSelection("REST_conversationId=?", new String[]{String.valueOf(entry.rowId)})
                        .withValues(toMessageValues(entry.contact)).build());
            }
        }

        try {
            // An empty list skips the provider call entirely.
            if (!operations.isEmpty()) {
                context.getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", operations);
            }
            Logger3.error(TAG, "updateDatabase() end");
        } catch (Exception e) {
            String errorDetail = "updateDatabase() failed: " + e.toString();
            Logger3.errorWithStack(TAG, errorDetail, e);
        }
    }

    /**
     * Chooses one contact and never returns null. A single candidate is taken as is. With several,
     * only those whose trimmed full name equals expectedName stay, and among those the one whose
     * directory entry matches the account's user id wins, else the first. Example: candidates Ann,
     * Ann, Bob with expectedName "Ann" keep both Anns; if neither belongs to the account user, the
     * first Ann is returned.
     */
    public static MatchedContact pickContact(List<MatchedContact> contacts, String expectedName, String expectedNumber) {
        MatchedContact target = null;

        if (contacts != null) {
            if (contacts.size() == 1) {
                target = contacts.get(0);
            } else if (contacts.size() > 1) {
                List<MatchedContact> namedContacts = new ArrayList<>();
                for (MatchedContact contact : contacts) {
                    // Only the candidate's name is trimmed; expectedName is compared as given, so
                    // a padded or null expectedName matches nobody.
                    if (contact.fullName != null && TextUtils.equals(contact.fullName.trim(), expectedName)) {
                        namedContacts.add(contact);
                    }
                }

                if (namedContacts.size() == 1) {
                    target = namedContacts.get(0);
                } else if (namedContacts.size() > 1) {
                    // The account user id is read once, then compared with each named candidate's
                    // company directory record, found by recordId.
                    String accountUserId = UserInfoUtils.getAccountUserId(IxleVanApp.getAppContext());
                    for (MatchedContact contact : namedContacts) {
                        Contact pluginContact = ContactManager.getManager().findContact(Contact.ContactType.CLOUD_COMPANY, contact.recordId, false);
                        if (pluginContact != null && TextUtils.equals(accountUserId, ((CompanyContact) pluginContact).getUserId())) {
                            target = contact;
                            break;
                        }
                    }
                    if (target == null) {
                        target = namedContacts.get(0);
                    }
                }
            }
        }

        // No candidates, or several with no name match, lead to a new non-primary contact built
        // from the expected values.
        if (target == null) {
            target = new MatchedContact();
            target.isPrimary = false;
            if (!TextUtils.isEmpty(expectedNumber)) {
                target.parser = PhoneParserProvider.createParser(expectedNumber);
            }
            // A normal expected name is kept. A special caller name is replaced by the number's
            // local canonical form, else its raw digits, else the localized no-caller-id text.
            if (!UserInfoUtils.isSpecialCallerName(expectedName)) {
                target.fullName = expectedName;
            } else {
                PhoneParser parser = target.parser;
                if (parser != null && !parser.isEmpty()) {
                    target.fullName = parser.getLocalCanonical();
                } else {
                    if (parser != null && parser.getAsNumRaw() != null && parser.getAsNumRaw().trim().length() > 0) {
                        target.fullName = parser.getAsNumRaw();
                    } else {
                        target.fullName = IxleVanApp.getAppContext().getString(R.string.call_no_caller_id);
                    }
                }
            }
            // isMatched is true only with a non-empty parser; getDisplayName uses this flag to
            // decide whether to call getLocalCanonical.
            target.isMatched = (target.parser != null && !target.parser.isEmpty()) ? true : false;
            // displayName holds the expected number, which toMessageValues writes as
            // bind_original_number when no subtitle is set.
            target.displayName = expectedNumber;
        }

        return target;
    }

    /**
     * Since && binds tighter than ||, two contacts count as the same when type, record id and full
     * name all match, or when neither is primary whatever the other fields hold. For example, two
     * non-primary contacts with different names still count as the same, so no update is queued.
     */
    private static boolean isSameContact(MatchedContact sourceContact, MatchedContact matchedContact) {
        boolean notChanged = (sourceContact.sourceType == matchedContact.sourceType
                && sourceContact.recordId == matchedContact.recordId && TextUtils.equals(matchedContact.fullName, sourceContact.fullName)
                || (!sourceContact.isPrimary && !matchedContact.isPrimary));
        return notChanged;
    }

    /**
     * Pairs a row to update with the values to write. rowId is a message row id, a conversation id
     * or a contact_group id, depending on which collection holds the entry. For group entries,
     * contact's fields carry the member lists rather than contact data.
     */
    static class SyncEntry {
        long rowId;
        MatchedContact contact;
    }


}
