/*
 * Reads and writes fax-out attachment and outbox records through the content resolver, and most
 * calls are scoped to the mailbox id from UserSettings. It also removes attachment files from
 * disk. A draft is saved as one bulk insert holding the outbox row, its recipient rows and its
 * attachment links, after any new attachments are inserted. Outbox rows carry numeric send
 * statuses that several methods share: saving sets 1, 2 or 8, 8 is later reset to 1, 2 and 3 count
 * as queued and become 4 on failure, and status 4 rows drive failure notifications. Query methods
 * return an open cursor already on its first row, or null when there are no rows or the query
 * throws, and the caller must close it.
 */
package com.ixlevan.android.faxout;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.locale.ExemptActivity;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * A stateless holder of static helpers. Each method takes the Context it needs and catches its own
 * errors, logging them and returning a fallback value instead of throwing.
 */
public class FaxOutDAO {
	private final static String TAG = "[RC]FaxOutDAO";
	/**
	 * Lists attachments in the current mailbox with SOURCES 0 and ATT_MAIN_PATH 1, newest CREATED
	 * first. An empty result is closed here and turned into null, so callers only need a null
	 * check before reading.
	 */
	public static Cursor getDocumentCursor(final Context context) {
		final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
		final Uri uri = UriHelper.buildProviderUriForMailbox("attachment", currentMailboxId);
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, FaxOutColumns.columns,
					"SOURCES = ? AND ATT_MAIN_PATH = ?",
					new String[]{String.valueOf(0), String.valueOf(1)},
					"CREATED DESC");
			// moveToFirst both tests for rows and leaves the cursor on row one, which callers rely
			// on.
			if (cursor != null && cursor.moveToFirst()) {
				// do nothing
			} else {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
				cursor = null;
			}
		} catch (Throwable error) {
			Logger3.error(TAG, "getDocumentCursor error: " + error.toString());
			cursor = null;
		}
		return cursor;
	}
	
	/**
	 * Returns true only when a COUNT over current-mailbox attachments with this FULL_NAME and
	 * ATT_MAIN_PATH 1 is above zero. A missing row, a zero count or any thrown error all give
	 * false, so an error reads the same as "no such file".
	 */
	public static boolean hasAttachmentByFileName(Context context, String fileFullName) {
		// Starts true, and every failing branch below clears it.
		boolean ret = true;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					UriHelper.buildProviderUriForMailbox("attachment", UserSettings.getInstanceFor(context).getCurrentMailboxId()), 
					new String[] { "COUNT(_id)" }, 
					"FULL_NAME = ? AND ATT_MAIN_PATH = ? ", new String[] { fileFullName, String.valueOf(1) }, null);
			if (null != cursor && cursor.moveToFirst()) {
				if (cursor.getInt(0) <= 0) {
					ret = false;
				}
			} else {
				ret = false;
			}
		} catch (Throwable error) {
			Logger3.error(TAG, "getDocumentCursorByFileExtensionNum error: " + error.toString());
			ret = false;
		} finally {
			try {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {}
			cursor = null;
		}
		return ret;
	}
	
	/**
	 * Builds a FaxOutDocumentInfo from the first row whose ATT_ID matches. A null attId, no
	 * matching row or an error all give null.
	 */
	public static FaxOutDocumentInfo getAttachmentByAttId(final Context context,String attId) {
		FaxOutDocumentInfo documentInfo = null;
		if (null == attId) {
			Logger2.error(TAG, "getDocumentCursorByAttId : attId is null");
			return null;
		}
		final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
		final Uri uri = UriHelper.buildProviderUriForMailbox("attachment", currentMailboxId);
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, FaxOutColumns.columns,
					"ATT_ID = ? ", new String[] { attId }, null);
			if (null != cursor && cursor.moveToFirst()) {
				documentInfo = new FaxOutDocumentInfo();
				// The column numbers are positions in FaxOutColumns.columns, so reordering that
				// array changes which field each value lands in.
				documentInfo.filePath = cursor.getString(1);
				documentInfo.mimeType = cursor.getString(5);
				documentInfo.fileName = cursor.getString(11);
				documentInfo.fileSize = cursor.getLong(4);
				documentInfo.fileKind = cursor.getInt(3);
				documentInfo.modifiedTime = cursor.getLong(10);
				documentInfo.source = cursor.getInt(12);
				if(!cursor.isClosed())
					cursor.close();
			} else {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} catch (Throwable error) {
			Logger3.error(TAG, "getDocumentByAttId error: " + error.toString());
			documentInfo = null;
		}
		return documentInfo;
	}
	
	// deletes the attachment record and its file
	public static void deleteAttachment(Context context, String attId, String attPath) {
		// TextUtils.isEmpty treats null and "" alike, so either id missing makes this a no-op. The
		// record is removed before the file, and the result of file.delete is not checked.
		if (TextUtils.isEmpty(attId) || TextUtils.isEmpty(attPath)) return;
		try {
			Uri uri = UriHelper.buildMessageUriWithEncodedId("delete_attachment_by_att_id", attId);
			context.getContentResolver().delete(uri, null, null);
			
			File file = new File(attPath);
			if (file.exists()) {
				file.delete();
			}
		} catch (Throwable error) {
			Logger3.error(TAG, "Delete attachment error: " + error.toString());
		}
	}
	
	// deletes the attachment unless an outbox item in status 2 or 3 still uses it
	public static int deleteRcDocument(final Context context, String attId, String filePath) {
		// An empty attId returns DELETE_FAILED_IN_DB (-1) without touching the database.
		if (TextUtils.isEmpty(attId)) return ResultCode.DELETE_FAILED_IN_DB.getCode();
		int ret = -1;
		Cursor cursor = null;
		// -100 is a sentinel. If the count query throws or returns no row, count stays non-zero,
		// so the method refuses with DELETE_FAILED_IN_QUEUE rather than remove an attachment it
		// could not check.
		int count = -100;
		final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
		final Uri outboxUri = UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId);
		final StringBuilder outboxSelection = new StringBuilder();
		// Counts outbox rows with SEND_STATUS 2 or 3 that link this attachment through FK_ATT_ID
		// in the outbox-attachment table. The three placeholders are bound in order to 2, 3 and
		// attId.
		outboxSelection.append("(SEND_STATUS =? OR SEND_STATUS =? ) AND ");
		outboxSelection.append("OUTBOX_ID IN (SELECT ");
		outboxSelection.append("FK_OUTBOX_ID"+" FROM ").append(DatabaseTables.OutboxAttachmentTable.getInstance().getTableName());
		outboxSelection.append(" WHERE ");
		outboxSelection.append("FK_ATT_ID = ?)");
		try {
			cursor = context.getContentResolver().query(outboxUri, new String[] {"COUNT(_id)" },
					outboxSelection.toString(),
					new String[]{String.valueOf(2), String.valueOf(3), attId},
					null);
			// On a freshly returned cursor, moveToNext lands on the first row, just as moveToFirst
			// would.
			if (null != cursor && cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (null != cursor && !cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
			} finally {
				cursor = null;
			}
		}
		// Example: one queued outbox row uses the attachment, so count is 1. The method returns -3
		// and touches neither the record nor the file.
		if (0 != count) {
			// in the sending queue
			return ResultCode.DELETE_FAILED_IN_QUEUE.getCode();
		}
		try {
			Uri uri = UriHelper.buildMessageUriWithEncodedId("delete_attachment_by_att_id", attId);
			// On success the result is the number of attachment rows deleted, so 0 means no record
			// matched.
			ret = context.getContentResolver().delete(uri, null, null);
			if (filePath != null) {
				File file = new File(filePath);
				// A file that exists but cannot be removed yields -2, even though its record is
				// already gone.
				if (file.exists()
						&& !file.delete()) {// Truly delete the file
					return ResultCode.DELETE_FAILED_IN_ATT.getCode();
				}
			}
		} catch (Throwable error) {
			Logger3.error(TAG, "Delete rc document in database error: " + error.toString());
		}
		return ret;
	}
	
	/**
	 * Walks the list and runs the same queued-outbox count as deleteRcDocument for each document.
	 * Each document with a count of zero has its record and file deleted, and documents still
	 * queued are skipped. Returns -2 at once when a file cannot be removed.
	 */
	public static int deleteAttachmentsByList(final Context context, ArrayList<FaxOutDocumentInfo> delDocs) {
		Cursor cursor = null;
		int ret = 0;
		Logger2.debug(TAG, "deleteRCDocumentsByList");
		int count = -100;
		final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
		final Uri outboxUri = UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId);
		final StringBuilder outboxSelection = new StringBuilder();
		outboxSelection.append("(SEND_STATUS =? OR SEND_STATUS =? ) AND ");
		outboxSelection.append("OUTBOX_ID IN (SELECT ");
		outboxSelection.append("FK_OUTBOX_ID"+" FROM ").append(DatabaseTables.OutboxAttachmentTable.getInstance().getTableName());
		outboxSelection.append(" WHERE ");
		outboxSelection.append("FK_ATT_ID = ?)");
		try {
			// Errors in each document's count query are caught inside the loop, so one failed
			// query does not stop the walk. The outer catch covers the delete and file steps.
			for (FaxOutDocumentInfo doc : delDocs) {
				try {
				cursor = context.getContentResolver().query(outboxUri, new String[] {"COUNT(_id)" },
						outboxSelection.toString(),
						new String[]{String.valueOf(2), String.valueOf(3), doc.filePath},
						null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						count = cursor.getInt(0);
					}
				}
				} catch (Exception e) {
				} finally {
					try {
						if (null != cursor && !cursor.isClosed())
							cursor.close();
					} catch (Exception e) {
					} finally {
						cursor = null;
					}
				}
				if (count != 0) {
					continue;
				} else {
					Uri uri = UriHelper.buildMessageUriWithEncodedId("delete_attachment_by_att_id", doc.filePath);
					ret = context.getContentResolver().delete(uri, null, null) + 1;
					// mimeType is used as the path on disk, the same field that saveAttachments
					// writes to FILE_PATH.
					File file = new File(doc.mimeType);
					if (file.exists()
							&& !file.delete()) {// Truly delete the file
						return ResultCode.DELETE_FAILED_IN_ATT.getCode();
					}
				}
			}
		} catch (Throwable error) {
			Logger3.error(TAG, " delete rc document in database error: " + error.toString());
		}
		return ret;
	}
	
	/**
	 * Points the record whose ATT_ID equals attId at a new file. Null attId, null file or a
	 * missing file return UPDATE_FAILED (-21); otherwise the number of rows updated is returned.
	 */
	public static int updateAttachment(final Context context, String attId, File file) {
		int ret = -1;
		if (attId == null || file == null || !file.exists()) return ResultCode.UPDATE_FAILED.getCode();
		final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
		final Uri uri = UriHelper.buildProviderUriForMailbox("attachment", currentMailboxId);

		try {
			ContentValues updateValues = new ContentValues();
			// ATT_ID, FILE_PATH and FILE_URI all become the file's path, so after this update the
			// record is found by that path, not by the old attId.
			updateValues.put("ATT_ID", file.getPath());
			updateValues.put("FILE_LAST_MODIFIED", file.lastModified());
			// FILE_NAME holds the name without its extension, while FULL_NAME keeps the extension.
			updateValues.put("FILE_NAME", FaxOutUtils.getFileNameWithoutExtension(file.getName()));
			updateValues.put("FILE_PATH", file.getPath());
			updateValues.put("FILE_URI", file.getPath());
			updateValues.put("FULL_NAME", file.getName());

			ret = context.getContentResolver().update(uri, updateValues, "ATT_ID = ? ",
					new String[]{attId});
			// Observers of the mailbox attachment URI are told to requery.
			context.getContentResolver().notifyChange(uri, null);
		} catch (Throwable error) {
			Logger3.error(TAG, " update rc document in database error: " + error.toString());
			ret = ResultCode.UPDATE_FAILED.getCode();
		}
		return ret;
	}

    /**
     * Saves a draft as one outbox row plus linked rows and returns the new outbox id, or null if
     * the bulk insert throws. Attachments are stored first so the link rows can point at them.
     */
    public static String saveDraft(final Context context, final FaxDraft faxDraft) {
        int recipientsSize = 0;
        int attSize = 0;
        if (faxDraft.contacts != null) {
            recipientsSize = faxDraft.contacts.size();
        }
        if (faxDraft.documents != null) {
            attSize = faxDraft.documents.size();
        }
        saveAttachments(context, faxDraft.documents);
        // Example: 2 contacts and 3 documents give size 6. Index 0 is the outbox row, 1 and 2 are
        // recipients, 3 to 5 are attachment links, and the URI id is "2|3" so the provider can
        // split the array.
        final int size = 1 + recipientsSize + attSize;
        Uri uri = UriHelper.buildMessageUriWithEncodedId("save_outbox_att_tophone", recipientsSize + "|" + attSize);
        // A random UUID becomes OUTBOX_ID and is repeated as FK_OUTBOX_ID on every linked row,
        // tying them together.
        UUID uuid = UUID.randomUUID();
        ContentValues[] contentValues = new ContentValues[size];
        contentValues[0] = new ContentValues();
        contentValues[0].put("OUTBOX_ID", uuid.toString());
        contentValues[0].put("mailboxId", UserSettings.getInstanceFor(context).getCurrentMailboxId());
        contentValues[0].put("CREATED", System.currentTimeMillis());
        contentValues[0].put("AVAILABILITY", 1);
        // Send-in-progress takes precedence over validity. Status 8 is the temporary state that
        // getTempDraftCursor finds and resetTempDraftToDraft turns back into 1. Valid drafts get 1
        // and all others get 2.
        if (faxDraft.isSendInProgress) {
            contentValues[0].put("SEND_STATUS", 8);
        } else if (faxDraft.isValid) {
            contentValues[0].put("SEND_STATUS", 1);
        } else {
            contentValues[0].put("SEND_STATUS", 2);
        }
        contentValues[0].put("COVER_PAGE_ID", faxDraft.resolution);
        contentValues[0].put("SUBJECT", faxDraft.coverPageText);
        contentValues[0].put("IS_SEND_NOTIFICATION", 0);
        final ExemptActivity locale = LocaleManager.getInstance().getCurrent();
        // The locale is stored as language_country, the same format that updateCoverPage writes.
        contentValues[0].put("COVER_PAGE_LOCALE", locale.getLocale().getLanguage() + "_" + locale.getLocale().getCountry());
        for (int i = 1; i <= recipientsSize; i++) {
            final ExpandableEditTextContact recipient = faxDraft.contacts.get(i - 1);
            contentValues[i] = new ContentValues();
            contentValues[i].put("FK_OUTBOX_ID", uuid.toString());
            contentValues[i].put("DISPLAY_NAME", recipient.displayName);
            contentValues[i].put("RCM_NUMBER_IS_VALID", recipient.isNumberValid ? 1 : 0);
            // A recipient whose number is null, empty or only spaces keeps just the outbox link,
            // display name and validity flag. No number, country or contact binding is written for
            // it.
            if (!TextUtils.isEmpty(recipient.number) && recipient.number.trim().length() > 0) {
                // PhoneParserProvider derives the country code from the number together with the
                // default country code.
                String country = PhoneParserProvider.getCountryCodeOf(PhoneParserProvider.getDefaultCountryCode(), recipient.number);
                contentValues[i].put("PHONE_NUMBER_COUNTRY", country);
                contentValues[i].put("NUMBER", recipient.number);
                contentValues[i].put("PHONE_DATA_ID", recipient.phoneDataId);
                contentValues[i].put("CONTACT_ID", recipient.contactId);
                contentValues[i].put("LOOKUP_KEY", recipient.lookupKey);
                // A positive phoneDataId or contactId marks the recipient as bound to a contact.
                if (recipient.phoneDataId > 0 || recipient.contactId > 0) {
                    contentValues[i].put("BIND_HAS_CONTACT", true);
                } else {
                    contentValues[i].put("BIND_HAS_CONTACT", false);
                }
                contentValues[i].put("BIND_CONTACT_TYPE", recipient.contactType.ordinal());
            }
        }
        for (int i = recipientsSize + 1; i < size; i++) {
            contentValues[i] = new ContentValues();
            // Offset example: with 2 recipients, index 3 maps to document 0 (3 - 2 - 1). FK_ATT_ID
            // gets the document's filePath, the same value saveAttachments stores as ATT_ID.
            contentValues[i].put("FK_ATT_ID", faxDraft.documents.get(i - recipientsSize - 1).filePath);
            contentValues[i].put("FK_OUTBOX_ID", uuid.toString());
            // Every attachment link gets sequence 0.
            contentValues[i].put("ATT_SEQUENCE", 0);
            contentValues[i].put("FILE_NAME", faxDraft.documents.get(i - recipientsSize - 1).fileName);
        }
        try {
            context.getContentResolver().bulkInsert(uri, contentValues);
        	return uuid.toString();            
		} catch (Throwable error) {
			Logger3.error(TAG, " save fax as draft error: " + error.toString());
		}
        return null;
    }

    /**
     * Inserts attachment rows, with ATT_MAIN_PATH 2, only for documents whose source is non-zero;
     * documents with source 0 are skipped. Errors are logged and the draft save carries on.
     */
    private static void saveAttachments(final Context context, ArrayList<FaxOutDocumentInfo> docs) {
        if (docs == null || docs.isEmpty()) {
            return;
        }

		ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();
        final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();

        for (int i = 0; i < docs.size(); i++) {
            FaxOutDocumentInfo doc = docs.get(i);
            if (doc.source != 0) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("ATT_ID", doc.filePath);
                // substringBeforeLast drops the last dot and everything after it, so "scan.v2.pdf"
                // becomes "scan.v2", and a name with no dot is kept whole.
                contentValues.put("FILE_NAME", StringUtils.substringBeforeLast(doc.fileName, "."));
                contentValues.put("FULL_NAME", doc.fileName);
                // FILE_PATH takes the document's mimeType field, and ATT_ID takes its filePath.
                contentValues.put("FILE_PATH", doc.mimeType);
                contentValues.put("FILE_SIZE", doc.fileSize);
                contentValues.put("FILE_KIND", doc.fileKind);
                contentValues.put("SOURCES", doc.source);
                contentValues.put("ATT_MAIN_PATH", 2);
                contentValues.put("mailboxId", currentMailboxId);
                contentValuesList.add(contentValues);
            }
        }
		try {
            Uri uri = UriHelper.buildProviderUri("attachment");
            // If every document had source 0, the array is empty and bulkInsert is called with no
            // rows.
            context.getContentResolver().bulkInsert(uri, contentValuesList.toArray(new ContentValues[0]));

		} catch (Throwable error) {
			Logger3.error(TAG, " saveAttachments error: " + error.toString());
		}
    }

    /**
     * Runs the "query_outbox" message URI with no projection or selection. Returns the cursor on
     * its first row, or null when it is empty or the query throws; the caller closes it.
     */
    public static Cursor getOutboxCursor(final Context context) {
    	Logger3.warn(TAG, "getOutBoxCursor()");
        final Uri uri = UriHelper.buildMessageUri("query_outbox");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if(cursor != null) {
                if (cursor.moveToFirst()) {
	                // do nothing
                } else {
	                if (null != cursor && !cursor.isClosed()) {
		                cursor.close();
	                }
                	cursor = null;
                }
            }
		} catch (Throwable error) {
			Logger3.error(TAG, " get outbox cursor error: " + error.toString());
			cursor = null;
		}
        return cursor;
    }

    /**
     * Follows the same contract as getOutboxCursor, but for the "query_outbox_draft" URI.
     */
    public static Cursor getDraftCursor(final Context context) {
        final Uri uri = UriHelper.buildMessageUri("query_outbox_draft");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    // do nothing
                } else {
	                if (null != cursor && !cursor.isClosed()) {
		                cursor.close();
	                }
                    cursor = null;
                }
            }
		} catch (Throwable error) {
			Logger3.error(TAG, " get faxout draft cursor error: " + error.toString());
			cursor = null;
		}
        return cursor;
    }

    /**
     * Finds outbox rows in the current mailbox with SEND_STATUS 8, the state saveDraft writes
     * while a send is in progress.
     */
    public static Cursor getTempDraftCursor(final Context context) {
        final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        final Uri uri = UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, FaxOutColumns.outboxStatusColumns,
                    "SEND_STATUS = ?", new String[]{String.valueOf(8)}, null);
            if (cursor != null && cursor.moveToFirst()) {
				// do nothing
			} else {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
				cursor = null;
			}
		} catch (Throwable error) {
			Logger3.error(TAG, " get temp draft cursor form draft error: " + error.toString());
			cursor = null;
		}
        return cursor;
    }

    /**
     * Returns the recipient rows linked to one outbox id, as saved by saveDraft, or null when the
     * outbox has none.
     */
    public static Cursor getOutboxToPhoneCursor(final Context context, String outboxId) {
        final Uri uri = UriHelper.buildProviderUri("outbox_to_phone");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, FaxOutColumns.contactColumns,
                    "FK_OUTBOX_ID = ?", new String[]{outboxId}, null);
            if (cursor != null && cursor.moveToFirst()) {
				// do nothing
			} else {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
				cursor = null;
			}
		} catch (Throwable error) {
			Logger3.error(TAG, " get faxout to phone cursor error: " + error.toString());
			cursor = null;
		}
        return cursor;
    }

    public static Cursor getAttachmentCursorByOutboxId(final Context context, String outboxId) {
        // The outbox id is encoded into the URI itself rather than passed as a selection argument.
        final Uri uri = UriHelper.buildMessageUriWithEncodedId("query_attachment_by_outbox_id",outboxId);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, FaxOutColumns.summaryColumns,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
				// do nothing
			} else {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
				cursor = null;
			}
		} catch (Throwable error) {
			Logger3.error(TAG, " get document cursor form draft error: " + error.toString());
			cursor = null;
		}
        return cursor;
    }

    /**
     * A soft delete: it sets AVAILABILITY to 0 rather than removing the row. Returns true only
     * when at least one row changed, and an empty id returns false with no query.
     */
    public static boolean deleteOutbox(Context context, String outboxId) {
        boolean ret = false;
        if (!TextUtils.isEmpty(outboxId)) {
            try {
                Uri uri = UriHelper.buildProviderUri("outbox");
                ContentValues values = new ContentValues();
                values.put("AVAILABILITY", 0);
                int row = context.getContentResolver().update(uri, values, "OUTBOX_ID = ? ", new String[] {outboxId});
				// Observers are notified even when no row matched.
				context.getContentResolver().notifyChange(uri, null);
				if (row <= 0) {
					Logger3.error(TAG, "deleteOutBoxByOutBoxId() rows : " + row);
				} else {
					ret = true;
				}
			} catch (Throwable error) {
				Logger3.error(TAG, " delete outbox by outbox id error: " + error.toString());
			}
		}
        return ret;
    }

    /**
     * Unlike deleteOutbox, this removes rows outright, under the plain outbox URI, for every row
     * whose SEND_STATUS equals the given string. An empty status returns false with no query.
     */
    public static boolean deleteOutboxBySendStatus(Context context, String status) {
        boolean ret = false;
        if (!TextUtils.isEmpty(status)) {
            try {
                Uri uri = UriHelper.buildProviderUri("outbox");
                int row = context.getContentResolver().delete(uri, "SEND_STATUS = ? ", new String[] {status});
                if (row <= 0) {
                    Logger3.error(TAG, "deleteOutBoxByOutBoxId() rows : " + row);
                } else {
                    ret = true;
                }
            } catch (Throwable error) {
                Logger3.error(TAG, " delete outbox by outbox id error: " + error.toString());
            }
        }
        return ret;
    }

    /**
     * Soft-deletes each draft through deleteOutbox and returns how many succeeded. A null or empty
     * list logs an error and returns 0.
     */
    public static int deleteDrafts(final Context context, ArrayList<OutBoxItem> delDraftBox) {
        int ret = 0;
        Logger2.debug(TAG, "deleteDraftsList");
        if (delDraftBox != null && !delDraftBox.isEmpty()) {
            try {
                for (OutBoxItem draft : delDraftBox) {
                    ret += deleteOutbox(context, draft.outboxId) ? 1 : 0;
                }
            } catch (Throwable error) {
                Logger3.error(TAG, " delete rc document in database error: " + error.toString());
            }
        } else {
            Logger2.error(TAG, "deleteDraftsList failed!");
        }
        return ret;
    }

    /**
     * Reads the cover page id, subject and locale of one outbox row, the same columns that
     * saveDraft and updateCoverPage write.
     */
    public static Cursor getCoverPageCursor(final Context context, String outboxId) {
        final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        final Uri uri = UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"COVER_PAGE_ID", "SUBJECT", "COVER_PAGE_LOCALE"},
                    "OUTBOX_ID = ?", new String[]{outboxId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // do nothing
                } else {
                    if (null != cursor && !cursor.isClosed()) {
                        cursor.close();
                    }
                    cursor = null;
                }
            }
		} catch (Throwable error) {
			Logger3.error(TAG, " get document cursor form draft error: " + error.toString());
			cursor = null;
		}
        return cursor;
    }

    /**
     * Returns the SEND_STATUS of the outbox row, or GET_SENDSTATUS_FAILED (-1) when no row matches
     * or the query throws.
     */
    public static int getSendStatus(final Context context, String outboxId) {
        int status = ResultCode.GET_SENDSTATUS_FAILED.getCode();
        final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        final Uri uri = UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"SEND_STATUS"}, "OUTBOX_ID = ?", new String[]{outboxId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(0);
				if(!cursor.isClosed())
					cursor.close();
			} else {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} catch (Throwable error) {
			Logger3.error(TAG, " get document cursor form draft error: " + error.toString());
			status = ResultCode.GET_SENDSTATUS_FAILED.getCode();
		}
        return status;
    }

    /**
     * Finds failed sends still waiting to be reported: status 4, not yet notified, still
     * available, newest first. updateOutboxNotification marks this set as reported.
     */
    public static Cursor getFailedNotificationCursor(final Context context) {
        final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        final Uri uri = UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId);
        StringBuilder builder = new StringBuilder();
        // The three placeholders are bound in order to 4, 0 and 1.
        builder.append("SEND_STATUS").append(" = ? AND ").append("IS_SEND_NOTIFICATION").append(" = ? AND ");
        builder.append("AVAILABILITY").append(" = ? ");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, FaxOutColumns.outboxStatusColumns,
                    builder.toString(), new String[]{String.valueOf(4), String.valueOf(0), String.valueOf(1)}, "CREATED DESC");
            if (cursor != null && cursor.moveToFirst()) {
				// do nothing
			} else {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
				cursor = null;
			}
		} catch (Throwable error) {
			Logger3.error(TAG, " get outbox failed notification cursor error: " + error.toString());
			cursor = null;
		}
        return cursor;
    }

    /**
     * Call this after reporting, so that rows found by getFailedNotificationCursor get
     * IS_SEND_NOTIFICATION 1 and are not reported twice. READ_STATUS is reset to 0 at the same
     * time. The update does not filter on AVAILABILITY.
     */
    public static void updateOutboxNotification(Context context) {
        final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        Uri uri = UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("IS_SEND_NOTIFICATION", 1);
        contentValues.put("READ_STATUS", 0);
        // mark the not yet notified items with send status 4 as notified
        try {
            context.getContentResolver().update(uri, contentValues, "SEND_STATUS = ?  AND "
                    + "IS_SEND_NOTIFICATION = ? ", new String[]{String.valueOf(4), String.valueOf(0)});
		} catch (Throwable error) {
			Logger3.error(TAG, " update outbox notification value error: " + error.toString());
		}
    }

    /**
     * Turns rows at status 2 or 3 into failed status 4, storing the error code and an unread flag,
     * and returns the number of rows changed. The id argument is used as the mailbox id in the
     * URI.
     */
    public static int markSendingFailed(final Context context, long id, int errCode) {
        int ret = 0;
        Uri uri = UriHelper.buildProviderUriForMailbox("outbox", id);
        ContentValues contentValues = new ContentValues();
        contentValues.put("SEND_STATUS", 4);
        contentValues.put("ERROR_CODE", errCode);
        contentValues.put("READ_STATUS", 0);
        try {
            // Statuses 2 and 3 are the same ones that deleteRcDocument treats as still in the
            // sending queue.
            ret = context.getContentResolver().update(uri, contentValues, "SEND_STATUS = ? OR SEND_STATUS = ? ",
                    new String[]{String.valueOf(2), String.valueOf(3)});
		} catch (Throwable error) {
            Logger3.error(TAG, " update sending fax to failed error: " + error.toString());
        }
        return ret;
    }

    /**
     * Sets READ_STATUS 1 with no selection, so it applies to all rows the provider maps to this
     * mailbox URI. A null context returns 0 without any query.
     */
    public static int markOutboxRead(final Context context, long id) {
        int ret = 0;
        if (context != null) {
            Uri uri = UriHelper.buildProviderUriForMailbox("outbox", id);
            ContentValues contentValues = new ContentValues();
            contentValues.put("READ_STATUS", 1);
            try {
				ret = context.getContentResolver().update(uri, contentValues, null, null);
			} catch (Throwable error) {
				Logger3.error(TAG, " update sending fax to failed error: " + error.toString());
			}
		}
		return ret;
	}
	
	/**
	 * Turns temporary status 8 rows back into ordinary drafts with status 1, undoing the
	 * in-progress state that saveDraft can write.
	 */
	public static void resetTempDraftToDraft(final Context context) {
		final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
		final Uri uri = UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId);
		final ContentValues contentValues = new ContentValues();
		contentValues.put("SEND_STATUS", 1);
		try {
			context.getContentResolver().update(uri, contentValues, "SEND_STATUS = ? ",
					new String[]{String.valueOf(8)});
		} catch (Throwable error) {
			Logger3.error(TAG, " updateTempDraftToDraft error: " + error.toString());
		}
    }

    /**
     * Changes the cover page id and locale of one outbox row and returns the number of rows
     * updated, or 0 on error.
     */
    public static int updateCoverPage(Context context, int coverPageId, ExemptActivity exemptActivity, String outboxId) {
        int ret = 0;
        final long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        Uri uri = UriHelper.buildProviderUriForMailbox("outbox", currentMailboxId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("COVER_PAGE_ID", coverPageId);
        // Uses the same language_country format as saveDraft.
        contentValues.put("COVER_PAGE_LOCALE", exemptActivity.getLocale().getLanguage() + "_" + exemptActivity.getLocale().getCountry());
        try {
            ret = context.getContentResolver().update(uri, contentValues, "OUTBOX_ID = ?",
                    new String[]{outboxId});
        } catch (Throwable error) {
            Logger3.error(TAG, " update sending fax to failed error: " + error.toString());
        }
        return ret;
    }

    public static int deleteSentFaxItems(Context context, long boxId) {
        // Deletes through the "delete_outbox_no_alive" message URI with no selection and returns
        // the deleted count, or 0 on error.
        Uri uri = UriHelper.buildMessageUri("delete_outbox_no_alive");
        int deletedItem = 0;
        try {
            deletedItem = context.getContentResolver().delete(uri, null, null);
        } catch (Throwable error) {
            Logger3.error(TAG, " delete sent fax items: " + error.toString());
        }
        return deletedItem;
    }
    
    /**
     * Negative result codes returned by the delete, rename, update and status helpers. Results of
     * zero or more from deleteRcDocument and updateAttachment are row counts. The codes are
     * grouped: -1 to -3 for delete, -11 to -14 for rename, and -21 for update.
     */
    public static enum ResultCode {
    	DELETE_FAILED_IN_DB(-1, "delete failed in database"),
    	DELETE_FAILED_IN_ATT(-2, "delete failed in attachment"),
    	DELETE_FAILED_IN_QUEUE(-3, "delete failed in queue"),
    	
    	RENAME_FAILED_EMPTY(-11, "rename failed, the new name you input is empty"),
    	RENAME_FAILED_EXIST(-12, "rename failed, the new name you input is exist"),
    	RENAME_FAILED_INVALID(-13, "rename failed, the new name is invalid"),
    	RENAME_FAILED_UNKNOWN(-14, "rename failed"),
    	
    	UPDATE_FAILED(-21, "update failed"),
    	
    	/**
    	 * This shares -1 with DELETE_FAILED_IN_DB, so a code alone does not tell the two apart; it
    	 * is read in the context of the method that returned it.
    	 */
    	GET_SENDSTATUS_FAILED(-1, "get sendstatus failed");
    	
    	private int code;
    	private String message;
    	
    	private ResultCode(int code, String message) {
    		this.code = code;
    		this.message = message;
    	}
    	
    	public int getCode() {
    		return code;
    	}
    }
}
