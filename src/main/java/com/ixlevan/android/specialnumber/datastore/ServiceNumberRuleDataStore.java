/*
 * Syncs a table of special service numbers, scoped to the current mailbox, with a page of rules
 * from a REST response. buildRuleMap turns the response records into ServiceNumberRule objects
 * keyed by phone number. processPage reads the stored rows through queryRules and readRule, then
 * processPageContent sorts each server rule into unchanged, changed or new and collects the stored
 * numbers missing from the page. processPage then marks unchanged rows with one IN-clause update,
 * rewrites changed rows one at a time with updateRecord, bulk inserts new rows and deletes the
 * leftover numbers in one batch. The processed flag on each ServiceNumberRule marks a server rule
 * as consumed, so it is matched once and never added twice. markForProcessing resets
 * REST_processed to 0 for the mailbox and is called separately from processPage.
 */
package com.ixlevan.android.specialnumber.datastore;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.specialnumber.Features;
import com.ixlevan.android.model.specialnumber.ServiceNumberRuleRecord;
import com.ixlevan.android.model.specialnumber.SpecialNumberFeature;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.response.RestPageResponse;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes service number rule data from the database.
 * Also builds the rules map from RestPageResponse<ServiceNumberRuleRecord>.
 */
public class ServiceNumberRuleDataStore {

	/**
	 * Log tag passed as the first argument to every Logger3 call in this class; the messages
	 * themselves also repeat the same prefix.
	 */
	private static final String TAG = "[RC]ServiceNumberRuleDataStore";

	/**
	 * builds HashMap<String, ServiceNumberRule> based on loaded period content
	 */
	public static HashMap<String, ServiceNumberRule> buildRuleMap(RestPageResponse<ServiceNumberRuleRecord> period) {
		// The map is keyed by phone number, so if the response holds two records with the same
		// number, the later one replaces the earlier. An empty records array yields an empty map,
		// which markAllForAdding later rejects.
		HashMap<String, ServiceNumberRule> result = new HashMap<>();
		ServiceNumberRuleRecord[] content = period.getRecords();
		for (int i = 0; i < content.length; i++) {
			// Each rule starts with processed false, and processPageContent relies on that to
			// treat it as not yet matched.
			ServiceNumberRule record = new ServiceNumberRule();

			ServiceNumberRuleRecord responseRecord = content[i];
			String phoneNumber = responseRecord.getPhoneNumber();
			record.phoneNumber = responseRecord.getPhoneNumber();
			record.description = responseRecord.getDescription();
			// Sets all four FeatureStatus fields, so equals and featureEquals, which read them
			// without null checks, can compare every rule built here.
			fillFeatures(record, responseRecord.getFeatures());

			result.put(phoneNumber, record);
		}
		return result;
	}

	/**
	 * Copies each of the four response features into its own new FeatureStatus. A feature without
	 * a reason leaves reasonId and reasonMessage null. TextUtils.equals treats two nulls as equal,
	 * so a disabled feature with no reason on either side compares as unchanged.
	 */
	private static void fillFeatures(ServiceNumberRule record, Features features) {

		SpecialNumberFeature voipFeature = features.getVoip();
		FeatureStatus voipStatus = new FeatureStatus();
		voipStatus.enabled = voipFeature.enabled;
		if (voipFeature.reason != null) {
			voipStatus.reasonId = voipFeature.reason.id;
			voipStatus.reasonMessage = voipFeature.reason.message;
		}
		record.voipStatus = voipStatus;

		// getFaxOut goes to faxOutStatus and getRingOut to ringOutStatus. The order here differs
		// from readRule, but each value lands in its matching field.
		SpecialNumberFeature faxFeature = features.getFaxOut();
		FeatureStatus faxStatus = new FeatureStatus();
		faxStatus.enabled = faxFeature.enabled;
		if (faxFeature.reason != null) {
			faxStatus.reasonId = faxFeature.reason.id;
			faxStatus.reasonMessage = faxFeature.reason.message;
		}
		record.faxOutStatus = faxStatus;

		SpecialNumberFeature ringFeature = features.getRingOut();
		FeatureStatus ringStatus = new FeatureStatus();
		ringStatus.enabled = ringFeature.enabled;
		if (ringFeature.reason != null) {
			ringStatus.reasonId = ringFeature.reason.id;
			ringStatus.reasonMessage = ringFeature.reason.message;
		}
		record.ringOutStatus = ringStatus;

		SpecialNumberFeature smsOutFeature = features.getSms();
		FeatureStatus smsStatus = new FeatureStatus();
		smsStatus.enabled = smsOutFeature.enabled;
		if (smsOutFeature.reason != null) {
			smsStatus.reasonId = smsOutFeature.reason.id;
			smsStatus.reasonMessage = smsOutFeature.reason.message;
		}
		record.smsStatus = smsStatus;

	}

	/**
	 * queries rules which are currently stored
	 */
	public static Cursor queryRules(Context context) {
		// The URI limits rows to the current mailbox, so no selection is passed and every row of
		// that mailbox is returned.
		long currentProfileId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
		ContentResolver resolver = context.getContentResolver();
		String[] projection = {
				"_id",
				"mailboxId",
				"PHONE_NUMBER",
				"DESCRIPTION",
				"IS_VOIP_ENABLED",
				"VOIP_DISABLED_REASON_ID",
				"VOIP_DISABLED_REASON_MESSAGE",
				"IS_RINGOUT_ENABLED",
				"RINGOUT_DISABLED_REASON_ID",
				"RINGOUT_DISABLED_REASON_MESSAGE",
				"IS_FAXOUT_ENABLED",
				"FAXOUT_DISABLED_REASON_ID",
				"FAXOUT_DISABLED_REASON_MESSAGE",
				"IS_SMS_ENABLED",
				"SMS_DISABLED_REASON_ID",
				"SMS_DISABLED_REASON_MESSAGE",
				"REST_processed"
		};
		// The caller owns the returned cursor and must close it. The resolver may return null,
		// which processPageContent treats as an empty table.
		return resolver.query(UriHelper.buildProviderUriForMailbox("special_number", currentProfileId), projection,
				null, null, null);
	}

	/**
	 * marks all sync results as for adding
	 */
	public static void markAllForAdding(HashMap<String, ServiceNumberRule> referenceRules, List<ServiceNumberRule> recordsToAdd) throws IOException {
		// A null or empty server map raises an IOException instead of doing nothing, so a sync
		// with no server records against an empty table fails.
		if (referenceRules == null || referenceRules.isEmpty()) {
			Logger3.error(TAG, "[RC]ServiceNumberRuleDataStore.markAllForAdding - nothing to be added");
			throw new IOException("[RC]ServiceNumberRuleDataStore.markAllForAdding - nothing to be added");
		} else {
			// Adds the same rule objects held in the map, not copies, and their processed flags
			// stay false here.
			recordsToAdd.addAll(referenceRules.values());
		}
	}

	/**
	 * marks all rules as unprocessed - the table before loading from REST
	 */
	public static void markForProcessing(Context context) {
		// Every failure, runtime errors included, is only logged, so the caller cannot tell
		// whether the reset happened.
		try {
			long currentProfileId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
			ContentValues conValues = new ContentValues();
			// Resets REST_processed to 0 for every row of the current mailbox, because both the
			// where clause and its arguments are null.
			conValues.put("REST_processed", 0);
			ContentResolver cr = context.getContentResolver();
			int count = cr.update(UriHelper.buildProviderUriForMailbox(
					"special_number",
					currentProfileId), conValues, null, null);
			Logger3.info(TAG, "[RC]ServiceNumberRuleDataStore.markForProcessing: current records number in the data-base is " + count);
		} catch (Throwable e) {
			Logger3.debugWithException(TAG, "[RC]ServiceNumberRuleDataStore.markForProcessing: error: " + e.getMessage(), e);
		}
	}

	/**
	 * marks additional records as processed, shall be used for the records not changed, so on the next iteration they will not be deleted
	 */
	public static void markNotChangedRecords(Context context, String where) throws IOException {
		// Unlike markForProcessing, failures here are rethrown as IOException, so processPage
		// stops before any updates, inserts or deletes.
		try {
			long currentProfileId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
			ContentValues conValues = new ContentValues();
			conValues.put("REST_processed", 1);
			ContentResolver cr = context.getContentResolver();
			// The where string is used as raw SQL with no arguments, so it must arrive already
			// escaped; processPage builds it with DatabaseUtils.appendEscapedSQLString. A null
			// where would mark every row of the mailbox.
			int count = cr.update(UriHelper.buildProviderUriForMailbox(
					"special_number",
					currentProfileId), conValues, where, null);
			Logger3.info(TAG, "[RC]ServiceNumberRuleDataStore" + "There are " + count + " records process updated");
		} catch (Throwable e) {
			String message = "[RC]ServiceNumberRuleDataStore.markUnProcessedForNotChangedRecords: error: " + e.getMessage();
			Logger3.debugWithException(TAG, message, e);
			throw new IOException(message);
		}
	}

	/**
	 * Compares the stored rows of the current mailbox with the server rules and fills the four
	 * collections the caller passes in; nothing is written to the database here. Server rules
	 * leave with processed set to true once matched or added, so the map should not be fed into a
	 * second pass. Example: server {A, B, C} and stored rows A (equal), B (different), D. A goes
	 * to recordsNotChanged, B to recordsToUpdate and C to recordsToAdd, and the delete set ends as
	 * {D}.
	 */
	public static void processPageContent(Context context, HashMap<String, ServiceNumberRule> referenceRules, List<ServiceNumberRule> recordsNotChanged,
	                               List<ServiceNumberRule> recordsToUpdate, List<ServiceNumberRule> recordsToAdd, Set<String> needToDeleteRecordsSet) throws IOException {
		Cursor recordsCursor = queryRules(context);
		if (recordsCursor == null) {
			markAllForAdding(referenceRules, recordsToAdd);
		} else {
			if (!recordsCursor.moveToFirst()) {
				// in case if there is no such records - all server content is new ,all records shall be added
				recordsCursor.close();
				markAllForAdding(referenceRules, recordsToAdd);
			} else {
				// Counts the server rules not yet matched. Once it reaches 0 the inner search is
				// skipped, but rows are still read so their numbers reach the delete set.
				int afterServerRecordsNumber = referenceRules.size();
				Set<String> processedNumbers = new HashSet<String>();
				do {
					// the iteration is not stopped when afterServerRecordsNumber reaches 0,
					// because all db numbers still have to be collected
					ServiceNumberRule dbRecord = readRule(recordsCursor);
					// Every stored number is first assumed to need deletion; removeAll at the end
					// takes back the ones matched or added from the page.
					needToDeleteRecordsSet.add(dbRecord.phoneNumber);
					if (afterServerRecordsNumber > 0) {
						for (ServiceNumberRule serverRecord : referenceRules.values()) {
							// A matched server rule is skipped. If the table holds two rows with
							// the same number, only the first is compared. The number is still in
							// processedNumbers, so it leaves the delete set and the second row is
							// kept.
							if (serverRecord.processed) {
								//already processed
								continue;
							}
							if (serverRecord.phoneNumber.equals(dbRecord.phoneNumber)) {
								// dbRecord.processed comes from the REST_processed column, so this
								// warning fires only when the row already held 1 before this pass.
								if (dbRecord.processed) {
									Logger3.warn(TAG, "[RC]ServiceNumberRuleDataStore.processPageContent : a record in db already marked as processed (duplication in response), num: " + TextFormatUtils.maskLetters(dbRecord
											.phoneNumber));
								}
								serverRecord.processed = true;
								afterServerRecordsNumber--;
								//check for a difference, save for update if shall be updated
								if (serverRecord.equals(dbRecord)) {
									processedNumbers.add(serverRecord.phoneNumber);
									recordsNotChanged.add(serverRecord);
								} else {
									processedNumbers.add(serverRecord.phoneNumber);
									recordsToUpdate.add(serverRecord);
								}
								// Stops at the first match because the map is keyed by phone
								// number and holds at most one rule per number.
								break;
							}
						}
					}
				} while (recordsCursor.moveToNext());
				recordsCursor.close();
				// Any rule still unprocessed had no row in the table, so it is flagged processed
				// and queued for insert.
				if (afterServerRecordsNumber > 0) {
					// means that some records from server response should be added, because such record was not found in db
					for (ServiceNumberRule rule : referenceRules.values()) {
						if (!rule.processed) {
							rule.processed = true;
							processedNumbers.add(rule.phoneNumber);
							recordsToAdd.add(rule);
						}
					}
				}
				Logger3.verbose(TAG, "before needToDeleteRecordsSet size=" + needToDeleteRecordsSet.size());
				// Leaves only the stored numbers that are absent from this page of server rules.
				needToDeleteRecordsSet.removeAll(processedNumbers);
				Logger3.verbose(TAG, "after needToDeleteRecordsSet=" + needToDeleteRecordsSet.size());
			}
		}
	}

	/**
	 * Reads only the cursor's current row and does not move the cursor; the caller positions it.
	 * Boolean columns are stored as integers, and any nonzero value reads as true. processed is
	 * taken from REST_processed, unlike rules from buildRuleMap, which start false.
	 */
	public static ServiceNumberRule readRule(Cursor serviceNumbersCursor) {
		ServiceNumberRule record = new ServiceNumberRule();
		record.phoneNumber = serviceNumbersCursor.getString(serviceNumbersCursor.getColumnIndex("PHONE_NUMBER"));
		record.description = serviceNumbersCursor.getString(serviceNumbersCursor.getColumnIndex("DESCRIPTION"));
		boolean enabled = serviceNumbersCursor.getInt(serviceNumbersCursor.getColumnIndex("IS_VOIP_ENABLED")) != 0;
		String reason = serviceNumbersCursor.getString(serviceNumbersCursor.getColumnIndex("VOIP_DISABLED_REASON_ID"));
		String message = serviceNumbersCursor.getString(serviceNumbersCursor.getColumnIndex("VOIP_DISABLED_REASON_MESSAGE"));

		record.voipStatus = new FeatureStatus(enabled, reason, message);

		enabled = serviceNumbersCursor.getInt(serviceNumbersCursor.getColumnIndex("IS_RINGOUT_ENABLED")) != 0;
		reason = serviceNumbersCursor.getString(serviceNumbersCursor.getColumnIndex("RINGOUT_DISABLED_REASON_ID"));
		message = serviceNumbersCursor.getString(serviceNumbersCursor.getColumnIndex("RINGOUT_DISABLED_REASON_MESSAGE"));

		record.ringOutStatus = new FeatureStatus(enabled, reason, message);

		enabled = serviceNumbersCursor.getInt(serviceNumbersCursor.getColumnIndex("IS_SMS_ENABLED")) != 0;
		reason = serviceNumbersCursor.getString(serviceNumbersCursor.getColumnIndex("SMS_DISABLED_REASON_ID"));
		message = serviceNumbersCursor.getString(serviceNumbersCursor.getColumnIndex("SMS_DISABLED_REASON_MESSAGE"));

		record.smsStatus = new FeatureStatus(enabled, reason, message);

		enabled = serviceNumbersCursor.getInt(serviceNumbersCursor.getColumnIndex("IS_FAXOUT_ENABLED")) != 0;
		reason = serviceNumbersCursor.getString(serviceNumbersCursor.getColumnIndex("FAXOUT_DISABLED_REASON_ID"));
		message = serviceNumbersCursor.getString(serviceNumbersCursor.getColumnIndex("FAXOUT_DISABLED_REASON_MESSAGE"));

		record.faxOutStatus = new FeatureStatus(enabled, reason, message);

		record.processed = serviceNumbersCursor.getInt(serviceNumbersCursor.getColumnIndex("REST_processed")) != 0;
		return record;
	}

	/**
	 * processes a page of records, writes records into database
	 */
	public static void processPage(Context context, HashMap<String, ServiceNumberRule> referenceRules) throws IOException {
		// Read once, so inserted rows carry the same mailbox id that scopes the update and delete
		// URIs.
		long currentProfileId = UserSettings.getInstanceFor(context).getCurrentMailboxId();

		// those are not changed records loaded from REST
		List<ServiceNumberRule> notChangedRecords = new ArrayList<ServiceNumberRule>();
		// changed records, for them we shall update the data-base content
		List<ServiceNumberRule> recordsToUpdate = new ArrayList<ServiceNumberRule>();

		List<ServiceNumberRule> recordsToAdd = new ArrayList<ServiceNumberRule>();
		Set<String> needToDeleteRecords = new HashSet<String>();

		// Fills the four collections by comparing against the stored rows. It may throw
		// IOException from markAllForAdding before anything is written.
		processPageContent(context, referenceRules, notChangedRecords, recordsToUpdate, recordsToAdd, needToDeleteRecords);
		Logger3.verbose(TAG, "specialnumber processPage delete count=" + needToDeleteRecords.size() + "add count=" + recordsToAdd.size() + "updateSize=" +
				recordsToUpdate.size() +
				"notChangedRecords=" + notChangedRecords.size());
		// not changed records are only marked as processed
		if (!notChangedRecords.isEmpty()) {
			// Builds one where clause so all unchanged rows are marked by a single update.
			// Example: numbers 100 and 200 give PHONE_NUMBER IN ('100', '200', ), which becomes
			// PHONE_NUMBER IN ('100', '200' ) after the comma is removed.
			StringBuilder sb = new StringBuilder();
			sb.append("PHONE_NUMBER");
			sb.append(" IN (");
			for (ServiceNumberRule rule : notChangedRecords) {
				Logger3.debug(TAG, "[RC]ServiceNumberRuleDataStore.processPage: mark as processed (not changed) " + TextFormatUtils.maskLetters(
						rule.phoneNumber));
				DatabaseUtils.appendEscapedSQLString(sb, rule.phoneNumber);
				sb.append(", ");
			}
			// removes the trailing comma
			sb.deleteCharAt(sb.length() - 2);
			sb.append(")");
			markNotChangedRecords(context, sb.toString());
		}
		// changed records, which shall be updated
		if (!recordsToUpdate.isEmpty()) {
			for (ServiceNumberRule rule : recordsToUpdate) {
				Logger3.debug(TAG, "[RC]ServiceNumberRuleDataStore.processPage: update content " + TextFormatUtils.maskLetters(
						rule.phoneNumber));
				// Each changed rule is written separately. The first failing update throws, and
				// the remaining updates, the inserts and the deletes are skipped.
				updateRecord(context, rule, true);
			}
		}
		// those are new results to be added
		if (!recordsToAdd.isEmpty()) {
			// Uses the same columns as updateRecord plus mailboxId, because the insert URI is not
			// mailbox-scoped and the id must be written explicitly. REST_processed is set to 1 so
			// new rows count as processed.
			ArrayList<ContentValues> contentValuesToAdd = new ArrayList<ContentValues>();
			for (ServiceNumberRule rule : recordsToAdd) {
				ContentValues values = new ContentValues();
				values.put("mailboxId", currentProfileId);
				values.put("PHONE_NUMBER", rule.phoneNumber);
				values.put("DESCRIPTION", rule.description);
				values.put("IS_VOIP_ENABLED", rule.voipStatus.enabled ? 1 : 0);
				values.put("VOIP_DISABLED_REASON_ID", rule.voipStatus.reasonId);
				values.put("VOIP_DISABLED_REASON_MESSAGE", rule.voipStatus.reasonMessage);
				values.put("IS_RINGOUT_ENABLED", rule.ringOutStatus.enabled ? 1 : 0);
				values.put("RINGOUT_DISABLED_REASON_ID", rule.ringOutStatus.reasonId);
				values.put("RINGOUT_DISABLED_REASON_MESSAGE", rule.ringOutStatus.reasonMessage);
				values.put("IS_SMS_ENABLED", rule.smsStatus.enabled ? 1 : 0);
				values.put("SMS_DISABLED_REASON_ID", rule.smsStatus.reasonId);
				values.put("SMS_DISABLED_REASON_MESSAGE", rule.smsStatus.reasonMessage);
				values.put("IS_FAXOUT_ENABLED", rule.faxOutStatus.enabled ? 1 : 0);
				values.put("FAXOUT_DISABLED_REASON_ID", rule.faxOutStatus.reasonId);
				values.put("FAXOUT_DISABLED_REASON_MESSAGE", rule.faxOutStatus.reasonMessage);
				values.put("REST_processed", 1);

				contentValuesToAdd.add(values);
			}
			if (!contentValuesToAdd.isEmpty()) {
				try {
					ContentResolver contentResolver = context.getContentResolver();
					int addedNumber = contentResolver.bulkInsert(
							UriHelper.buildProviderUri("special_number"),
							contentValuesToAdd.toArray(new ContentValues[0]));
					// A short count is only logged, and processing goes on to the deletes.
					if (addedNumber != contentValuesToAdd.size()) {
						Logger3.error(TAG, "[RC]ServiceNumberRuleDataStore.processPage: adding incorrect, shall be added  " + contentValuesToAdd.size() + ", but added " + addedNumber);
					}
					if (addedNumber > 0) {
						Logger3.debug(TAG, "[RC]ServiceNumberRuleDataStore.processPage: added number : " + addedNumber);
					}
				} catch (Throwable e) {
					String message = "[RC]ServiceNumberRuleDataStore.processPage: (add) error: " + e.getMessage();
					Logger3.errorWithStack(TAG, message, e);
					// Any insert failure ends the page before deletions run.
					throw new IOException(message);
				}
			}
		}
		// Runs last, after updates and inserts. The delete set never holds numbers from this page,
		// so the rows just written are not touched.
		deleteRecords(context, needToDeleteRecords);
	}

	/**
	 * Builds one delete per number, each limited by the mailbox URI and an exact PHONE_NUMBER
	 * match, and applies them as one batch against the provider authority. An empty set produces
	 * an empty batch.
	 */
	private static void deleteRecords(Context context, Set<String> needTodeleteNumbers) throws IOException {
		final String delWhere = "PHONE_NUMBER = ?";
		ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

		String[] numbers = new String[needTodeleteNumbers.size()];
		needTodeleteNumbers.toArray(numbers);
		int normalLen = numbers.length;
		Logger3.verbose(TAG, "delete specialnumber normalLen=" + normalLen);
		for (int i = 0; i < normalLen; i++) {
			// The mailbox id is looked up again for each operation instead of once before the
			// loop.
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(UriHelper.buildProviderUriForMailbox(
					"special_number", UserSettings.getInstanceFor(context).getCurrentMailboxId()
			)).withSelection(delWhere, new String[]{numbers[i]});
			operationList.add(builder.build());
		}
		// Batch failures are logged and rethrown as IOException, so the sync reports the failure.
		try {
			context.getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", operationList);
		} catch (Exception e) {
			Logger3.error(TAG, "delete specialnumber error, " + e.getMessage());
			throw new IOException("delete specialnumber error, " + e.getMessage());
		}
	}

	/**
	 * updates single record in a db and marks it as processed
	 */
	public static void updateRecord(Context context, ServiceNumberRule rule, boolean overwriteFlags) throws IOException {
		int count;
		try {
			long currentProfileId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
			ContentValues values = new ContentValues();
			// Writes every column, including PHONE_NUMBER, which the selection already fixes.
			// REST_processed is set to 1 so the row counts as processed.
			values.put("PHONE_NUMBER", rule.phoneNumber);
			values.put("DESCRIPTION", rule.description);
			values.put("IS_VOIP_ENABLED", rule.voipStatus.enabled ? 1 : 0);
			values.put("VOIP_DISABLED_REASON_ID", rule.voipStatus.reasonId);
			values.put("VOIP_DISABLED_REASON_MESSAGE", rule.voipStatus.reasonMessage);
			values.put("IS_RINGOUT_ENABLED", rule.ringOutStatus.enabled ? 1 : 0);
			values.put("RINGOUT_DISABLED_REASON_ID", rule.ringOutStatus.reasonId);
			values.put("RINGOUT_DISABLED_REASON_MESSAGE", rule.ringOutStatus.reasonMessage);
			values.put("IS_SMS_ENABLED", rule.smsStatus.enabled ? 1 : 0);
			values.put("SMS_DISABLED_REASON_ID", rule.smsStatus.reasonId);
			values.put("SMS_DISABLED_REASON_MESSAGE", rule.smsStatus.reasonMessage);
			values.put("IS_FAXOUT_ENABLED", rule.faxOutStatus.enabled ? 1 : 0);
			values.put("FAXOUT_DISABLED_REASON_ID", rule.faxOutStatus.reasonId);
			values.put("FAXOUT_DISABLED_REASON_MESSAGE", rule.faxOutStatus.reasonMessage);
			values.put("REST_processed", 1);

			String where = "PHONE_NUMBER = ?";
			String selectionArgs[] = new String[]{rule.phoneNumber};

			ContentResolver cr = context.getContentResolver();
			count = cr.update(UriHelper.buildProviderUriForMailbox(
					"special_number",
					currentProfileId), values, where, selectionArgs);

			// More than one matching row only triggers a warning, and every match is overwritten
			// with the same values.
			if (count != 1) {
				Logger3.warn(TAG, "[RC]ServiceNumberRuleDataStore.updateRecordInDataBase: update for " + TextFormatUtils.maskLetters(
						rule.phoneNumber) + " returned " + count);
			}

		} catch (Throwable e) {
			String message = "[RC]ServiceNumberRuleDataStore.updateRecordInDataBase: error: " + e.getMessage();
			Logger3.errorWithStack(TAG, message, e);
			throw new IOException(message);
		}
		// Checked after the try so the catch does not wrap this IOException again. A row that
		// disappeared between the query and the update makes the page fail.
		if (count == 0) {
			Logger3.error(TAG, "[RC]ServiceNumberRuleDataStore.updateRecordInDataBase: update returned 0 for " + TextFormatUtils.maskLetters(
					rule.phoneNumber));
			String message = "[RC]ServiceNumberRuleDataStore.updateRecordInDataBase: update returned 0 for " + TextFormatUtils.maskLetters(
					rule.phoneNumber);
			Logger3.error(TAG, message);
			throw new IOException(message);
		}
	}

	/**
	 * A rule built either from the server response or from a table row. The processed field is
	 * left out of equals and tracks matching during one pass of processPageContent.
	 */
	public static class ServiceNumberRule {
		public String phoneNumber;
		public String description;
		public FeatureStatus voipStatus;
		public FeatureStatus ringOutStatus;
		public FeatureStatus smsStatus;
		public FeatureStatus faxOutStatus;

		private boolean processed;

		public ServiceNumberRule() {
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof ServiceNumberRule)) {
				return false;
			}
			if (o == this) {
				return true;
			}
			// Compares number, description and all four feature statuses. processed is not
			// compared, so a stored row and a fresh server rule with different flags can still be
			// equal.
			ServiceNumberRule another = (ServiceNumberRule) o;
			return TextUtils.equals(this.phoneNumber, another.phoneNumber) &&
					TextUtils.equals(this.description, another.description) &&
					featureEquals(this.voipStatus, another.voipStatus) &&
					featureEquals(this.ringOutStatus, another.ringOutStatus) &&
					featureEquals(this.smsStatus, another.smsStatus) &&
					featureEquals(this.faxOutStatus, another.faxOutStatus);

		}

		/**
		 * Both arguments must be non-null. Example: two disabled features with reason ids 1 and 2
		 * differ, while two enabled features with those same reasons are equal.
		 */
		private boolean featureEquals(FeatureStatus one, FeatureStatus another) {

			if (one.enabled != another.enabled) {
				return false;
			}
			// disable reasons are compared only for disabled features
			if (!one.enabled) {
				if (!TextUtils.equals(one.reasonId, another.reasonId) || !TextUtils.equals(one.reasonMessage, another.reasonMessage)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * constant hash, equality is decided by equals
		 */
		@Override
		public int hashCode() {
			return 12787;
		}

	}


	/**
	 * Enabled flag plus an optional disable reason for one feature. The reason fields may be null.
	 */
	private static class FeatureStatus {
		public boolean enabled;
		public String reasonId;
		public String reasonMessage;

		public FeatureStatus() {
		}

		/**
		 * Takes a boxed Boolean, which is unboxed on assignment, so a null argument throws
		 * NullPointerException; readRule always passes a primitive value.
		 */
		public FeatureStatus(Boolean enabled, String reasonId, String reasonMessage) {
			this.enabled = enabled;
			this.reasonId = reasonId;
			this.reasonMessage = reasonMessage;
		}
	}

}
