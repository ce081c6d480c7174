/*
 * Keeps the "phone_numbers" content-provider table in step with the account's phone numbers from
 * the REST service, and reads those numbers back. A sync calls markForProcessing to load the
 * account state and clear the REST_processed flags. Each response page then goes through
 * toRecordMap and processPage: processPage sorts the page against the database with
 * compareWithDatabase, deletes numbers found only locally, batch-updates changed ones,
 * bulk-inserts new ones and notifies ContactManager. The static mailboxId and accountNumber, set
 * by loadAccount, are shared state that scopes every query and write.
 */
package com.ixlevan.android.phonenumbers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.contacts.NumberType;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.phonenumber.NumberRecord;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.response.RestPageResponse;
import com.ixlevan.android.status.AccountPhoneNumbers;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhoneNumberDataStore {
    /**
     * Mailbox whose rows are read and written here and in BlfListDataStore; it stays 0 until
     * loadAccount runs.
     */
    public static long mailboxId;
    /**
     * Raw account number without a forced "+" prefix; loadAccount turns null into "" so later
     * string calls do not fail.
     */
    public static String accountNumber;

    /**
     * Must run before any method that reads the static fields; markForProcessing calls it first.
     */
    public static void loadAccount(final Context context) {
        PhoneNumberDataStore.mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        PhoneNumberDataStore.accountNumber = RcmProviderHelper.getAccountNumber(context);
        if (PhoneNumberDataStore.accountNumber == null) {
            PhoneNumberDataStore.accountNumber = "";
        }
    }

    /**
     * Inserts one row for the account's main number as a caller-ID-capable company number, but
     * only when AccountPhoneNumbers reports the caller ID for this mailbox and account as expired.
     * The row has no REST_id, blank type, location and payment type, and is already marked
     * processed.
     */
    public static void insertAccountPhoneNumber(final Context context) {
        if (AccountPhoneNumbers.isExpiredCallerIdForAccount(context,
                PhoneNumberDataStore.mailboxId, PhoneNumberDataStore.accountNumber)) {
            final ContentValues values = new ContentValues();
            values.put("mailboxId", PhoneNumberDataStore.mailboxId);
            String accountNumber = PhoneNumberDataStore.accountNumber;
            // Adds a leading plus, so "12345" becomes "+12345"; an empty string stays empty. The
            // account_number column below keeps the original value without the added plus.
            if (!TextUtils.isEmpty(accountNumber) && !accountNumber
                    .startsWith("+")) {
                accountNumber = '+' + accountNumber;
            }
            values.put("REST_phoneNumber", accountNumber);
            values.put("REST_type", "");
            values.put("REST_location", "");
            values.put("REST_paymentType", "");
            values.put("REST_usageType", NumberType.CompanyNumber.name());
            values.put("REST_features_CallerId", 1);
            values.put("REST_features_SmsSender", 0);
            values.put("REST_features_MmsSender", 0);
            values.put("REST_features_InternationalSmsSender", 0);
            values.put("REST_processed", 1);
            values.put("account_number", PhoneNumberDataStore.accountNumber);
            values.put("country_id", UserSettings.getInstance().getHomeCountryId());
            context.getContentResolver().insert(UriHelper.buildProviderUri("phone_numbers"), values);
        }
    }

    /**
     * Builds a map from a REST page, keyed by "+"-prefixed phone number. If a page repeats a
     * number, the later record replaces the earlier one. Non-numeric record or country ids make
     * Long.parseLong or Integer.parseInt throw NumberFormatException, which propagates to the
     * caller. countryId stays 0 when the record has no country.
     */
    public static HashMap<String, PhoneNumberRecord> toRecordMap(
            final RestPageResponse<NumberRecord> records) {
        final HashMap<String, PhoneNumberRecord> result =
                new HashMap<String, PhoneNumberRecord>();
        final NumberRecord[] values = records.getRecords();
        for (int i = 0; i < values.length; ++i) {
            final NumberRecord record = values[i];
            final PhoneNumberRecord prec = new PhoneNumberRecord();
            prec.id = Long.parseLong(record.getId());
            prec.phoneNumber = record.getPhoneNumber();
            // Normalizes so that the map key and the value match the "+"-prefixed form stored in
            // the database, e.g. "123" becomes "+123".
            if (!TextUtils.isEmpty(prec.phoneNumber) && !prec.phoneNumber
                    .startsWith("+")) {
                PhoneNumberRecord phoneNumberRecord = prec;
                phoneNumberRecord.phoneNumber = "+" + phoneNumberRecord.phoneNumber;
            }
            prec.paymentType = record.getPaymentType();
            prec.type = record.getType();
            prec.usageType = record.getUsageType();
            prec.location = record.getLocation();
            prec.label = record.getLabel();
            if (record.getCountry() != null) {
                prec.countryId = Integer.parseInt(record.getCountry().getId());
            }
            // The features array must be non-null, because parseFeatures indexes it directly.
            parseFeatures(record.getFeatures(), prec);
            result.put(prec.phoneNumber, prec);
        }
        return result;
    }

    /**
     * Sets a flag for each of the four known feature names, matched exactly and case-sensitively.
     * Empty or unknown names are logged and skipped. Flags are only ever set to true here, so a
     * fresh record starts with all of them false.
     */
    private static void parseFeatures(final String[] features, final PhoneNumberRecord prec) {
        for (int i = 0; i < features.length; ++i) {
            final String feature = features[i];
            if (TextUtils.isEmpty(feature)) {
                Logger3.warn("[RC]PhoneNumberDataStore",
                        "[RC]PhoneNumberDataStore.response: records : invalid value of a feature");
            } else if ("CallerId".equals(feature)) {
                prec.callerId = true;
            } else if ("SmsSender".equals(feature)) {
                prec.smsSender = true;
            } else if ("MmsSender".equals(feature)) {
                prec.mmsSender = true;
            } else if ("InternationalSmsSender".equals(feature)) {
                prec.internationalSmsSender = true;
            } else {
                Logger3.warn("[RC]PhoneNumberDataStore",
                        "[RC]PhoneNumberDataStore.response: records : unknown feature :" + feature);
            }
        }
    }

    /**
     * Resets REST_processed to 0 on every row of the current mailbox through the
     * "phone_numbers_process_opt" URI. After this, a row that compareWithDatabase finds already
     * processed must have been matched by an earlier page in the same sync. Any failure is logged
     * with its exception and rethrown as an IOException that carries only the message.
     */
    public static void markForProcessing(final Context context) throws IOException {
        loadAccount(context);
        try {
            final ContentValues values = new ContentValues();
            values.put("REST_processed", 0);
            final int count = context.getContentResolver()
                    .update(UriHelper.buildProviderUriForMailbox("phone_numbers_process_opt", PhoneNumberDataStore.mailboxId), 
                            values, null, null);
            Logger3.verbose("[RC]PhoneNumberDataStore",
                    "[RC]PhoneNumberDataStore.markForProcessing: current records number in the data-base is " +
                            count);
        } catch (final Throwable e) {
            final String message = "[RC]PhoneNumberDataStore.markForProcessing: error: " + e.getMessage();
            Logger3.debugWithException("[RC]PhoneNumberDataStore", message, e);
            throw new IOException(message);
        }
    }

    /**
     * Applies one page in three writes: deletes and updates in a single applyBatch, then a bulk
     * insert of new numbers. Unchanged records are collected but not written. Errors from the
     * batch or the insert are logged and not rethrown, so an IOException comes only from
     * compareWithDatabase. That happens when the table has no rows for the mailbox and the page is
     * empty.
     */
    public static void processPage(final Context context, final HashMap<String, PhoneNumberRecord> content)
            throws IOException {
        final ArrayList<PhoneNumberRecord> not_changed_records = new ArrayList<PhoneNumberRecord>();
        final ArrayList<PhoneNumberRecord> modified_records = new ArrayList<PhoneNumberRecord>();
        final ArrayList<PhoneNumberRecord> new_records = new ArrayList<PhoneNumberRecord>();
        final Set<String> extra_records = new HashSet<String>();
        compareWithDatabase(context, content, not_changed_records, modified_records, new_records,
                extra_records);
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Deletes are queued before updates, so the batch removes stale numbers before it rewrites
        // changed ones.
        if (!extra_records.isEmpty()) {
            Logger3.debug("[RC]PhoneNumberDataStore",
                    "[RC]PhoneNumberDataStore.processPage: delete content ");
            addDeleteOperations(extra_records, operations);
        }
        if (!modified_records.isEmpty()) {
            addUpdateOperations(modified_records, operations);
        }
        try {
            if (!operations.isEmpty()) {
                context.getContentResolver()
                        .applyBatch("com.ixlevan.android.provider.rcmprovider", operations);
            }
        } catch (final Throwable e) {
            Logger3.error("[RC]PhoneNumberDataStore", "processPage: error=" + e.toString());
        }
        if (!new_records.isEmpty()) {
            final List<ContentValues> valuesToInsert = new ArrayList<ContentValues>();
            for (PhoneNumberRecord record : new_records) {
                final ContentValues values = new ContentValues();
                values.put("mailboxId", PhoneNumberDataStore.mailboxId);
                // Numbers coming from toRecordMap already have a "+"; this check covers maps built
                // by other code.
                String accountNumber = record.phoneNumber;
                if (!TextUtils.isEmpty(accountNumber) && !accountNumber
                        .startsWith("+")) {
                    accountNumber = '+' + accountNumber;
                }
                values.put("REST_phoneNumber", accountNumber);
                values.put("REST_id", record.id);
                values.put("REST_type", record.type);
                values.put("REST_location", record.location);
                values.put("REST_paymentType", record.paymentType);
                values.put("REST_usageType", record.usageType);
                values.put("REST_features_CallerId", record.callerId ? 1 : 0);
                values.put("REST_features_SmsSender", record.smsSender ? 1 : 0);
                values.put("REST_features_MmsSender", record.mmsSender ? 1 : 0);
                values.put("REST_features_InternationalSmsSender",
                        record.internationalSmsSender ? 1 : 0);
                // Marked processed so that a later page in the same sync that repeats this number
                // hits the duplicate warning in compareWithDatabase.
                values.put("REST_processed", 1);
                values.put("account_number", PhoneNumberDataStore.accountNumber);
                values.put("country_id", record.countryId);
                values.put("label", record.label);

                valuesToInsert.add(values);
            }
            try {
                context.getContentResolver().bulkInsert(UriHelper.buildProviderUri("phone_numbers"),
                        valuesToInsert.toArray(new ContentValues[]{}));
            } catch (final Throwable e) {
                Logger3.error("[RC]PhoneNumberDataStore", "processPage() bulkInsert error=" + e);
            }
        }

        // ContactManager is notified whenever inserts or operations were attempted, even if the
        // write itself failed and was only logged.
        if (!new_records.isEmpty() || !operations.isEmpty()) {
            ContactManager.onPhoneNumbersChanged();
        }
    }

    // Sorts the server records into unchanged, modified and new ones; numbers left in
    // extra_records exist only in the database.
    public static void compareWithDatabase(final Context context,
                                           final HashMap<String, PhoneNumberRecord> content,
                                           final List<PhoneNumberRecord> not_changed_records,
                                           final List<PhoneNumberRecord> modified_records,
                                           final List<PhoneNumberRecord> new_records,
                                           final Set<String> extra_records) throws IOException {
        // Loads every column of the rows belonging to the current mailbox, selected by the
        // mailboxId argument.
        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(
                UriHelper.buildProviderUri("phone_numbers_without_mailbox_id"), 
                null, 
                "mailboxId" + " = ?", 
                new String[]{"" + PhoneNumberDataStore.mailboxId}, 
                        null);
        // With no cursor or no rows, every server record counts as new; markAllForAdding throws if
        // there are none.
        if (cursor == null) {
            markAllForAdding(content, new_records);
            return;
        }
        if (!cursor.moveToFirst()) {
            markAllForAdding(content, new_records);
            cursor.close();
            return;
        }
        // Becomes true once every server record has been matched. After that, the remaining rows
        // are only collected as deletion candidates, without building records.
        boolean same_db_count = false;
        final Set<String> processed_set = new HashSet<String>();
        do {
            // Every stored number starts as a deletion candidate; the numbers that match are
            // removed from this set at the end through processed_set.
            final String num = cursor.getString(cursor.getColumnIndex("REST_phoneNumber"));
            extra_records.add(num);
            if (same_db_count) {
                continue;
            }
            final PhoneNumberRecord record = new PhoneNumberRecord();
            record.id = cursor.getLong(cursor.getColumnIndex("REST_id"));
            record.phoneNumber = num;
            record.location = cursor.getString(cursor.getColumnIndex("REST_location"));
            record.paymentType = cursor
                    .getString(cursor.getColumnIndex("REST_paymentType"));
            record.type = cursor.getString(cursor.getColumnIndex("REST_type"));
            record.usageType = cursor.getString(cursor.getColumnIndex("REST_usageType"));
            record.callerId = (cursor.getInt(cursor.getColumnIndex("REST_features_CallerId")) != 0);
            record.smsSender = (cursor.getInt(cursor.getColumnIndex("REST_features_SmsSender")) != 0);
            record.mmsSender = (cursor.getInt(cursor.getColumnIndex("REST_features_MmsSender")) != 0);
            record.internationalSmsSender = (cursor
                    .getInt(cursor.getColumnIndex("REST_features_InternationalSmsSender")) != 0);
            record.processed = (cursor.getInt(cursor.getColumnIndex("REST_processed")) != 0);
            record.countryId = cursor.getInt(cursor.getColumnIndex("country_id"));
            record.label = cursor.getString(cursor.getColumnIndex("label"));
            // Each row scans all server records still unmatched, so the cost grows with rows times
            // records. A record's processed flag keeps it from being matched twice.
            for (final PhoneNumberRecord prec : content.values()) {
                if (prec.processed) {
                    continue;
                }
                // Normalizes in place, so the record in the caller's map is changed, but its map
                // key is not.
                if (!TextUtils.isEmpty(prec.phoneNumber) && !prec.phoneNumber
                        .startsWith("+")) {
                    prec.phoneNumber = '+' + prec.phoneNumber;
                }
                if (!prec.phoneNumber.equals(record.phoneNumber)) {
                    continue;
                }
                // Only a warning: the record is still sorted as unchanged or modified below.
                if (record.processed) {
                    Logger3.warn(
                            "[RC]PhoneNumberDataStore",
                            "[RC]PhoneNumberDataStore.processPageContent : a record in db already marked as processed (duplication in response), num: " +
                                    TextFormatUtils.maskLetters(record.phoneNumber));
                }
                prec.processed = true;
                // equals covers the number, id, type strings, label and the four feature flags,
                // but not countryId or processed. A record with the same fields but a different
                // REST_id, such as 7 against 8, goes to modified.
                if (prec.equals(record)) {
                    not_changed_records.add(prec);
                    processed_set.add(prec.phoneNumber);
                    continue;
                }
                modified_records.add(prec);
                processed_set.add(prec.phoneNumber);
            }
            // Recomputed after each row; the loop keeps running to collect the remaining deletion
            // candidates.
            same_db_count = true;
            for (final PhoneNumberRecord prec : content.values()) {
                if (!prec.processed) {
                    same_db_count = false;
                    break;
                }
            }
        } while (cursor.moveToNext());
        cursor.close();
        // Records still unmatched after every row are new. When all were matched, nothing is
        // added.
        if (!same_db_count) {
            for (final PhoneNumberRecord prec : content.values()) {
                if (!prec.processed) {
                    prec.processed = true;
                    new_records.add(prec);
                    processed_set.add(prec.phoneNumber);
                }
            }
        }
        // What remains are numbers present only in the database, which processPage deletes.
        extra_records.removeAll(processed_set);
        Logger3.info("[RC]PhoneNumberDataStore", "numSet size" + extra_records.size());
    }

    /**
     * Used when the mailbox has no stored rows. A null or empty map throws an IOException, so an
     * empty page against an empty table reaches the caller as an error.
     */
    public static void markAllForAdding(final HashMap<String, PhoneNumberRecord> content,
                                        final List<PhoneNumberRecord> new_records) throws IOException {
        if (content == null || content.isEmpty()) {
            final String message = "[RC]PhoneNumberDataStore.markAllForAdding - nothing to be added";
            Logger3.error("[RC]PhoneNumberDataStore", message);
            throw new IOException(message);
        }
        new_records.addAll(content.values());
    }

    /**
     * Uses the mailboxId argument rather than the static field. A null cursor counts as zero rows,
     * so the method returns false.
     */
    public static boolean hasPhoneNumbers(final Context context, final long mailboxId) {
        int count = 0;
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = UriHelper.buildProviderUriForMailbox("phone_numbers", mailboxId);
        final String[] projection = new String[]{"_id", "mailboxId"};
        final Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            Logger3.debug("[RC]PhoneNumberDataStore",
                    ".hasPhoneNumbers: mailboxId:" + mailboxId + "; count:" + count);
            cursor.close();
        }
        return count > 0;
    }

    /**
     * Builds the selection "mailboxId = ? AND hidden = 0 ", so rows that are hidden are left out.
     * It returns rows in provider order, or an empty list when the cursor is null or has no rows.
     * The mailbox comes from the argument, not the static field.
     */
    public static List<PhoneNumberRecord> loadPhoneNumbers(final Context context,
                                                           final long mailbox_id) {
        final ContentResolver resolver = context.getContentResolver();
        final StringBuilder selection = new StringBuilder("mailboxId");
        selection.append(" = ? AND ").append("hidden").append(" = ").append(0).append(" ");
        final String[] templateValues = new String[1];
        templateValues[0] = "" + mailbox_id;
        final Cursor cursor = resolver.query(UriHelper.buildProviderUri("phone_numbers_without_mailbox_id"), 
                null, 
                selection.toString(), 
                templateValues, 
                null);
        final List<PhoneNumberRecord> result = new ArrayList<PhoneNumberRecord>();
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                do {
                    final PhoneNumberRecord record = new PhoneNumberRecord();
                    record.id = cursor.getLong(cursor.getColumnIndex("REST_id"));
                    record.phoneNumber = cursor
                            .getString(cursor.getColumnIndex("REST_phoneNumber"));
                    record.location = cursor
                            .getString(cursor.getColumnIndex("REST_location"));
                    record.paymentType = cursor
                            .getString(cursor.getColumnIndex("REST_paymentType"));
                    record.type = cursor
                            .getString(cursor.getColumnIndex("REST_type"));
                    record.usageType = cursor
                            .getString(cursor.getColumnIndex("REST_usageType"));
                    record.callerId = (cursor.getInt(cursor
                            .getColumnIndex("REST_features_CallerId")) != 0);
                    record.smsSender = (cursor.getInt(cursor
                            .getColumnIndex("REST_features_SmsSender")) != 0);
                    record.mmsSender = (cursor.getInt(cursor
                            .getColumnIndex("REST_features_MmsSender")) != 0);
                    record.internationalSmsSender = (cursor
                            .getInt(cursor
                                    .getColumnIndex("REST_features_InternationalSmsSender")) != 0);
                    record.processed = (cursor.getInt(cursor
                            .getColumnIndex("REST_processed")) != 0);
                    record.countryId = (cursor.getInt(cursor
                            .getColumnIndex("country_id")));
                    record.label = cursor
                            .getString(cursor.getColumnIndex("label"));
                    result.add(record);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Adds one delete per number, each limited to the current mailbox's URI and to an exact
     * REST_phoneNumber match. An empty set adds nothing.
     */
    public static void addDeleteOperations(final Set<String> extra_records,
                               final ArrayList<ContentProviderOperation> operations) {
        final int size = extra_records.size();
        final String[] values = new String[size];
        extra_records.toArray(values);
        for (int i = 0; i < size; ++i) {
            operations.add(ContentProviderOperation
                    .newDelete(UriHelper.buildProviderUriForMailbox("phone_numbers", PhoneNumberDataStore.mailboxId))
                    .withSelection("REST_phoneNumber" + " = ?", new String[]{values[i]})
                    .build());
        }
    }

    /**
     * Adds one update per record, matching on the phone number within the current mailbox. The
     * number itself is the key, so it is not rewritten. Each row is marked processed, and
     * account_number is rewritten from the static field.
     */
    public static void addUpdateOperations(final List<PhoneNumberRecord> modified_records,
                                           final ArrayList<ContentProviderOperation> operations) throws IOException {
        for (final PhoneNumberRecord ext_rec : modified_records) {
            final String[] selection_args = new String[]{ext_rec.phoneNumber};
            final ContentValues values = new ContentValues();
            values.put("REST_type", ext_rec.type);
            values.put("REST_id", ext_rec.id);
            values.put("REST_location", ext_rec.location);
            values.put("REST_paymentType", ext_rec.paymentType);
            values.put("REST_usageType", ext_rec.usageType);
            values.put("REST_features_CallerId", ext_rec.callerId ? 1 : 0);
            values.put("REST_features_SmsSender", ext_rec.smsSender ? 1 : 0);
            values.put("REST_features_MmsSender", ext_rec.mmsSender ? 1 : 0);
            values.put("REST_features_InternationalSmsSender",
                    ext_rec.internationalSmsSender ? 1 : 0);
            values.put("REST_processed", 1);
            values.put("account_number", PhoneNumberDataStore.accountNumber);
            values.put("country_id", ext_rec.countryId);
            values.put("label", ext_rec.label);
            operations.add(ContentProviderOperation
                    .newUpdate(UriHelper.buildProviderUriForMailbox("phone_numbers", PhoneNumberDataStore.mailboxId))
                    .withSelection("REST_phoneNumber" + " = ?", selection_args)
                    .withValues(values).build());
        }
    }

    /**
     * Turns a value into log text: null becomes "NULL" and whitespace-only becomes "EMPTY". Any
     * other value is returned untrimmed, so "  " gives "EMPTY" and " a " stays " a ".
     */
    public static String describeValue(String s) {
        if (s == null) {
            s = "NULL";
        } else if (s.trim().length() == 0) {
            s = "EMPTY";
        }
        return s;
    }

    /**
     * Mutable holder for both server records and database rows; compareWithDatabase compares the
     * two with equals.
     */
    public static class PhoneNumberRecord {
        public long id;
        public String phoneNumber;
        public String paymentType;
        public String type;
        public String usageType;
        public String location;
        public boolean callerId;
        public boolean smsSender;
        public boolean mmsSender;
        public boolean internationalSmsSender;
        /**
         * On server records it is set once the record is matched or queued for insert. On database
         * rows it holds the REST_processed column.
         */
        public boolean processed;
        public int countryId;
        public String label;

        /**
         * Null or a different type returns false before the identity check.
         */
        @Override
        public boolean equals(final Object other) {
            if (other == null || !(other instanceof PhoneNumberRecord)) {
                return false;
            }
            if (other == this) {
                return true;
            }
            final PhoneNumberRecord record = (PhoneNumberRecord) other;
            return TextUtils.equals(this.phoneNumber,
                    record.phoneNumber) &&
                    TextUtils.equals(this.paymentType,
                            record.paymentType) &&
                    TextUtils.equals(this.type,
                            record.type) &&
                    TextUtils.equals(this.usageType,
                            record.usageType) &&
                    TextUtils.equals(this.location,
                            record.location) &&
                    this.callerId == record.callerId &&
                    this.smsSender == record.smsSender &&
                    this.mmsSender == record.mmsSender &&
                    this.internationalSmsSender == record.internationalSmsSender &&
                    this.id == record.id &&
                    TextUtils.equals(this.label,
                            record.label);
        }

        /**
         * Every instance returns the same constant, which keeps equal records at equal hash codes
         * whatever fields equals compares.
         */
        @Override
        public int hashCode() {
            return 12787;
        }

        /**
         * Text strings pass through describeValue, but label is appended raw, so null prints as
         * "null". The last three fields share one line with no newline between them.
         */
        @Override
        public String toString() {
            return new StringBuffer("Number: ").
                    append("  phoneNumber:").
                    append(describeValue(this.phoneNumber)).append('\n').
                    append("  paymentType:").
                    append(describeValue(this.paymentType)).append('\n').
                    append("  type:").
                    append(describeValue(this.type)).append('\n').
                    append("  usageType:").
                    append(describeValue(this.usageType)).append('\n').
                    append("  location:").
                    append(describeValue(this.location)).append('\n').
                    append("  CallerId:").append(this.callerId).append('\n').
                    append("  SmsSender:").append(this.smsSender).append('\n').
                    append("  MmsSender:").append(this.mmsSender).append('\n').
                    append("  InternationalSmsSender:").append(this.internationalSmsSender).
                    append('\n').
                    append("  processed:").append(this.processed).
                    append("  countryId:").append(this.countryId).
                    append("  label:").append(this.label).
                    toString();
        }
    }
}
