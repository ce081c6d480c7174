/*
 * Maps the first path segment of each Uri to a fixed SQL operation on the messages,
 * mms_attachment, outbox, attachment and extensions tables, and scopes most of them to the current
 * mailbox id from UserSettings. Each operation builds its own where clause, ANDs the caller's
 * selection onto it, and puts its own arguments ahead of the caller's so the placeholders line up.
 * Queries retry after addColumnFrom adds a column named in a SQLiteException, and writes call
 * addMissingColumns first. insert goes through bulkInsert, which runs in one transaction, and a
 * write that returns normally notifies observers of its Uri.
 */
package com.ixlevan.android.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.ixlevan.android.encryption.UserSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Operations on messages, MMS attachments and the fax outbox
 * (content://com.ixlevan.android.provider.rcmmessageprovider/OPERATION[/ARG]), on the current
 * mailbox's rows of the per-user database.
 */
public class RCMMessageProvider extends RCMProvider {

    public static final String AUTHORITY = "com.ixlevan.android.provider.rcmmessageprovider";

    /**
     * Keeps rows that are not locally deleted when RCM_REST_API is 0, or rows whose
     * REST_availability is 0 when RCM_REST_API is nonzero.
     */
    private static final String VISIBLE = "((locally_deleted=0 AND RCM_REST_API=0) OR (REST_availability=0 AND RCM_REST_API<>0))";
    /** The newest text message of each conversation. */
    private static final String LATEST_TEXT = "_id IN (SELECT _id FROM (SELECT _id, MAX(CreateDate) FROM messages"
            + " WHERE mailboxId = ? AND MsgType IN (10,20) AND REST_availability=0 GROUP BY REST_conversationId))";

    /**
     * A Uri with no path segments makes get(0) throw IndexOutOfBoundsException before any
     * operation is chosen.
     */
    private static String op(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The id segment; UriHelper.buildMessageUriWithEncodedId URL-encodes it before the Uri's own encoding. */
    private static String arg(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Returns null when there is only one segment, so operations that split the argument need
        // the second segment.
        return segments.size() > 1 ? java.net.URLDecoder.decode(segments.get(1)) : null;
    }

    /**
     * The id is read again on every call, so a mailbox switch takes effect on the next operation.
     */
    private String mailbox() {
        return String.valueOf(UserSettings.getInstanceFor(getContext()).getCurrentMailboxId());
    }

    /**
     * For example, and("mailboxId = ?", "a=1 OR b=2") gives "mailboxId = ? AND (a=1 OR b=2)". The
     * parentheses keep an OR in the caller's selection from escaping the base filter.
     */
    private static String and(String where, String selection) {
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    /**
     * The operation's own arguments come first because its placeholders come before those of the
     * appended selection: args({"5"}, "12") gives {"12", "5"}.
     */
    private static String[] args(String[] selectionArgs, String... own) {
        List<String> all = new ArrayList<String>(Arrays.asList(own));
        if (selectionArgs != null) {
            all.addAll(Arrays.asList(selectionArgs));
        }
        return all.toArray(new String[all.size()]);
    }

    /**
     * placeholders(3) gives "?,?,?", and 0 gives an empty string.
     */
    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String op = op(uri);
        String mailbox = mailbox();
        String table = "messages";
        String where;
        String[] whereArgs;
        String order = sortOrder;
        String limit = null;
        // Returns every non-text message plus only the newest text of each conversation, so each
        // conversation appears once.
        if ("query_all_message".equals(op)) {
            where = and("mailboxId = ? AND " + VISIBLE + " AND (MsgType NOT IN (10,20) OR " + LATEST_TEXT + ")", selection);
            // The mailbox id is passed twice because LATEST_TEXT carries its own mailboxId
            // placeholder after the outer one.
            whereArgs = args(selectionArgs, mailbox, mailbox);
            order = sortOrder == null ? "CreateDate DESC" : sortOrder;
        } else if ("query_text_messages".equals(op)) {
            where = and("mailboxId = ? AND " + VISIBLE + " AND " + LATEST_TEXT, selection);
            whereArgs = args(selectionArgs, mailbox, mailbox);
            order = sortOrder == null ? "CreateDate DESC" : sortOrder;
        } else if ("query_text_message_thread_by_conversationid".equals(op)) {
            where = and("mailboxId = ?", selection);
            whereArgs = args(selectionArgs, mailbox);
            // A sortOrder that starts with LIMIT is read as a row limit. For example, "limit 20"
            // gives order CreateDate ASC and limit "20", since substring(5) drops the keyword. Any
            // other non-null sortOrder is used as given.
            if (sortOrder != null && sortOrder.trim().toUpperCase().startsWith("LIMIT")) {
                order = "CreateDate ASC";
                limit = sortOrder.trim().substring(5).trim();
            } else if (sortOrder == null) {
                order = "CreateDate ASC";
            }
        } else if ("query_text_message_thread_by_id".equals(op)) {
            where = and("mailboxId = ? AND REST_conversationId = (SELECT REST_conversationId FROM messages WHERE _id = ?)", selection);
            // The conversation is found through the message id in the Uri. Only the outer query is
            // limited to the mailbox.
            whereArgs = args(selectionArgs, mailbox, arg(uri));
            order = sortOrder == null ? "CreateDate ASC" : sortOrder;
        } else if ("query_mms_attachments_by_message_id".equals(op)) {
            table = "mms_attachment";
            where = and("MESSAGE_ID = ?", selection);
            whereArgs = args(selectionArgs, arg(uri));
        } else if ("query_mms_attachments_by_att_ids".equals(op)) {
            table = "mms_attachment";
            // Ids are separated by semicolons: "a;b;c" yields three placeholders with a, b and c
            // bound ahead of the caller's arguments.
            String[] ids = arg(uri).split(";");
            where = and("ATT_ID IN (" + placeholders(ids.length) + ")", selection);
            whereArgs = args(selectionArgs, ids);
        } else if ("query_mms_attachments_by_status_not_loaded".equals(op)) {
            table = "mms_attachment";
            where = and("mailboxId = ? AND (STATUS IS NULL OR STATUS <> 2)", selection);
            whereArgs = args(selectionArgs, mailbox);
        } else if (op.startsWith("query_outbox")) {
            // query_outbox, its unread (not yet seen) rows, or query_outbox_draft
            table = "outbox";
            where = and("mailboxId = ? AND AVAILABILITY = 1 AND SEND_STATUS " + ("query_outbox".equals(op) ? "NOT IN (1,8)"
                    : "query_outbox_unread".equals(op) ? "NOT IN (1,8) AND READ_STATUS = 0" : "= 1"), selection);
            whereArgs = args(selectionArgs, mailbox);
            order = sortOrder == null ? "CREATED DESC" : sortOrder;
            // The outbox lists read 1 OUTBOX_ID, 3 SEND_STATUS and 4 CREATED by position.
            projection = projection != null ? projection : new String[]{"_id", "OUTBOX_ID", "mailboxId", "SEND_STATUS", "CREATED"};
        } else if ("query_attachment_by_outbox_id".equals(op)) {
            // one row per link, so a document attached twice goes twice; each link takes the first attachment row of its
            // ATT_ID, as FaxOutDAO.saveAttachments writes a photo's or cloud file's row again when its draft is saved again
            table = "attachment JOIN (SELECT rowid AS link, FK_ATT_ID AS linked, FK_OUTBOX_ID AS linked_outbox FROM outbox_attachment)"
                    + " ON ATT_ID = linked AND attachment._id = (SELECT MIN(_id) FROM attachment WHERE ATT_ID = linked)";
            where = and("linked_outbox = ?", selection);
            whereArgs = args(selectionArgs, arg(uri));
            // the composer's order: FaxOutDAO.saveDraft writes the fax's links in it
            order = sortOrder == null ? "link" : sortOrder;
        } else if ("extensions".equals(op)) {
            table = "extensions";
            where = and("mailboxId = ?", selection);
            whereArgs = args(selectionArgs, arg(uri));
        } else {
            throw new IllegalArgumentException("Unknown operation: " + uri);
        }
        Cursor cursor;
        // Each SQLiteException that addColumnFrom can resolve adds a column through the writable
        // database and retries, so several missing columns are added one per pass. Once
        // addColumnFrom returns false, the exception propagates.
        while (true) {
            try {
                cursor = readable().query(table, projection, where, whereArgs, null, null, order, limit);
                break;
            } catch (android.database.sqlite.SQLiteException e) {
                if (!addColumnFrom(writable(), table, e)) {
                    throw e;
                }
            }
        }
        // Write operations call notifyChange on their own Uri, which reaches cursors registered
        // here under the same Uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the given Uri, not a row Uri, when bulkInsert counted at least one row, and null
        // otherwise.
        return bulkInsert(uri, new ContentValues[]{values}) > 0 ? uri : null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String op = op(uri);
        SQLiteDatabase db = writable();
        int count = 0;
        // When anything throws (an unknown operation, an id that fails to parse),
        // setTransactionSuccessful is skipped and endTransaction rolls back every row of the
        // batch.
        db.beginTransaction();
        try {
            if ("batch_update_message".equals(op)) {
                for (ContentValues v : values) {
                    ContentValues row = new ContentValues(v);
                    // msg_info_id only picks the row, matched against MsgID in the current
                    // mailbox. It is removed so it is not written as a column.
                    String msgId = row.getAsString("msg_info_id");
                    row.remove("msg_info_id");
                    addMissingColumns(db, "messages", row);
                    count += db.update("messages", row, "mailboxId = ? AND MsgID = ?", new String[]{mailbox(), msgId});
                }
                // The base provider's messages Uri is notified as well, so observers of that Uri
                // also refresh.
                notifyChange(Uri.withAppendedPath(Uri.parse("content://" + RCMProvider.AUTHORITY), "messages"));
            } else if ("batch_delete_message".equals(op)) {
                for (ContentValues v : values) {
                    count += db.delete("messages", "mailboxId = ? AND MsgID = ?", new String[]{mailbox(), v.getAsString("MsgID")});
                }
                notifyChange(Uri.withAppendedPath(Uri.parse("content://" + RCMProvider.AUTHORITY), "messages"));
            } else if ("insert_mms_attachment_to_db".equals(op) || "insert_mms_attachments".equals(op)) {
                for (ContentValues v : values) {
                    ContentValues row = new ContentValues(v);
                    if (!row.containsKey("mailboxId")) {
                        row.put("mailboxId", Long.parseLong(mailbox()));
                    }
                    addMissingColumns(db, "mms_attachment", row);
                    String attId = row.getAsString("ATT_ID");
                    // Updates by ATT_ID first and inserts only when the row has no ATT_ID or no
                    // row matched. count grows once per value, whichever path ran.
                    if (attId == null || db.update("mms_attachment", row, "ATT_ID = ?", new String[]{attId}) == 0) {
                        db.insert("mms_attachment", null, row);
                    }
                    count++;
                }
            } else if ("save_outbox_att_tophone".equals(op)) {
                // The argument is split on "|", and only its first number, the recipient count, is
                // used. Value 0 is the outbox row, the next recipients values go to
                // outbox_to_phone, and the rest go to outbox_attachment. For example, "2|3" with
                // six values gives outbox, two phones and three attachments.
                String[] sizes = arg(uri).split("\\|");
                int recipients = Integer.parseInt(sizes[0]);
                for (int i = 0; i < values.length; i++) {
                    String table = i == 0 ? "outbox" : i <= recipients ? "outbox_to_phone" : "outbox_attachment";
                    ContentValues row = new ContentValues(values[i]);
                    if (!row.containsKey("mailboxId")) {
                        row.put("mailboxId", Long.parseLong(mailbox()));
                    }
                    addMissingColumns(db, table, row);
                    // db.insert returns -1 on failure, so only rows that were stored are counted.
                    if (db.insert(table, null, row) >= 0) {
                        count++;
                    }
                }
            } else {
                throw new IllegalArgumentException("Unknown operation: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // This is reached only when no exception left the transaction block, so observers are not
        // told about a rolled-back batch.
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!"update_mms_attachment_by_att_id".equals(op(uri))) {
            throw new IllegalArgumentException("Unknown operation: " + uri);
        }
        SQLiteDatabase db = writable();
        // Columns named in values but missing from the table are added first, so the update does
        // not fail on them.
        addMissingColumns(db, "mms_attachment", values);
        int count = db.update("mms_attachment", values, and("ATT_ID = ?", selection), args(selectionArgs, arg(uri)));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String op = op(uri);
        SQLiteDatabase db = writable();
        int count;
        if ("delete_mms_attachment_by_att_id".equals(op)) {
            count = db.delete("mms_attachment", and("ATT_ID = ?", selection), args(selectionArgs, arg(uri)));
        } else if ("delete_attachment_by_att_id".equals(op)) {
            count = db.delete("attachment", and("ATT_ID = ?", selection), args(selectionArgs, arg(uri)));
            // The attachment's outbox links are removed too. This second delete ignores the
            // caller's selection and is not counted.
            db.delete("outbox_attachment", "FK_ATT_ID = ?", new String[]{arg(uri)});
        } else if ("delete_outbox_no_alive".equals(op)) {
            // The subquery string is reused for three deletes. The child tables are cleared before
            // the outbox rows, because once the outbox rows are gone the subquery finds no ids and
            // their links would stay.
            String dead = and("SELECT OUTBOX_ID FROM outbox WHERE mailboxId = ? AND AVAILABILITY = 0", selection);
            db.delete("outbox_to_phone", "FK_OUTBOX_ID IN (" + dead + ")", args(selectionArgs, mailbox()));
            db.delete("outbox_attachment", "FK_OUTBOX_ID IN (" + dead + ")", args(selectionArgs, mailbox()));
            count = db.delete("outbox", and("mailboxId = ? AND AVAILABILITY = 0", selection), args(selectionArgs, mailbox()));
        } else {
            throw new IllegalArgumentException("Unknown operation: " + uri);
        }
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        // Passing null as the observer means every registered observer of the Uri is told,
        // including any in this process.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
