/*
 * Maps content Uris onto the SQLite tables that DatabaseTables lists. target() turns the first
 * path segment (or one of its aliases) into a table name and joins the Uri's mailboxId and _id
 * limits with the caller's selection into one WHERE clause. Its argument array follows the same
 * order as the placeholders. query, update and delete retry when SQLite reports a column the table
 * lacks, adding that column first. insert and update also add columns for keys the table lacks.
 * Writes that change rows notify observers of the Uri that query registers, and bulkInsert and
 * applyBatch run their work inside one transaction on the writable database.
 */
package com.ixlevan.android.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The per-user data (content://com.ixlevan.android.provider.rcmprovider/TABLE[/ID][?mailboxId=N]):
 * each path is a table of DatabaseTables; a mailboxId parameter limits rows to that mailbox and
 * is written into inserted rows, an ID limits rows to that _id.
 */
public class RCMProvider extends RCMProviderBase {

    public static final String AUTHORITY = "com.ixlevan.android.provider.rcmprovider";

    /** A table, and the selection that the Uri adds to the caller's. */
    static final class Target {
        /**
         * The resolved table name, after aliases such as phone_numbers_process_opt have been
         * mapped to phone_numbers.
         */
        final String table;
        /**
         * The parsed mailboxId query parameter, or -1 when the Uri has none; insert copies it into
         * new rows only when it is 0 or more.
         */
        final long mailboxId;
        /**
         * The combined WHERE clause, or null when neither the Uri nor the caller limits the rows,
         * so the statement runs without a WHERE.
         */
        final String selection;
        /**
         * Bound in placeholder order: mailbox first, then the id, then the caller's own arguments.
         */
        final String[] args;

        Target(String table, long mailboxId, String selection, String[] args) {
            this.table = table;
            this.mailboxId = mailboxId;
            this.selection = selection;
            this.args = args;
        }
    }

    /**
     * Example: .../phone_numbers_process_opt/7?mailboxId=3 with selection "read = ?" and args
     * ["1"] gives table phone_numbers, selection "mailboxId = ? AND _id = ? AND (read = ?)" and
     * args ["3","7","1"].
     */
    static Target target(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        String table = segments.isEmpty() ? "" : segments.get(0);
        // Several paths are aliases that read and write the same table as their base name.
        if ("phone_numbers_without_mailbox_id".equals(table) || "phone_numbers_process_opt".equals(table)) {
            table = "phone_numbers";
        } else if ("extensions_refresh_opt".equals(table)) {
            table = "extensions";
        } else if ("load_messages_body".equals(table)) {
            table = "messages";
        }
        // Only names present in DatabaseTables.tables pass, so no other table can be reached
        // through a path; an empty path gives "" and is rejected unless that key exists.
        if (!DatabaseTables.tables.containsKey(table)) {
            throw new IllegalArgumentException("Unknown table: " + uri);
        }
        List<String> where = new ArrayList<String>();
        List<String> args = new ArrayList<String>();
        String mailbox = uri.getQueryParameter("mailboxId");
        if (mailbox != null) {
            where.add("mailboxId = ?");
            args.add(mailbox);
        }
        // Only the second path segment is taken as the row id; any further segments are ignored.
        if (segments.size() > 1) {
            where.add("_id = ?");
            args.add(segments.get(1));
        }
        // A selection that is blank after trimming is dropped. The caller's selection is wrapped
        // in parentheses so that an OR inside it stays under the Uri's AND limits.
        if (selection != null && selection.trim().length() > 0) {
            where.add("(" + selection + ")");
        }
        // The caller's arguments are appended last, which matches the caller's clause being added
        // last.
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        // A mailboxId that is not a number makes Long.parseLong throw NumberFormatException before
        // any database work.
        return new Target(table, mailbox == null ? -1 : Long.parseLong(mailbox),
                where.isEmpty() ? null : android.text.TextUtils.join(" AND ", where), args.toArray(new String[args.size()]));
    }

    SQLiteDatabase readable() {
        return getDatabaseHelper().getReadableDatabase();
    }

    SQLiteDatabase writable() {
        return getDatabaseHelper().getWritableDatabase();
    }

    /** Columns the values name that the table lacks are added, so every written value is kept. */
    static void addMissingColumns(SQLiteDatabase db, String table, ContentValues values) {
        // SQLite treats column names without regard to case, so the existing names and the keys
        // are compared in lower case.
        java.util.Collection<String> columns = SchemaUtils.getColumnNames(db, table);
        java.util.Set<String> lower = new java.util.HashSet<String>();
        for (String c : columns) {
            lower.add(c.toLowerCase());
        }
        for (String key : values.keySet()) {
            if (!lower.contains(key.toLowerCase())) {
                try {
                    // Added columns have TEXT affinity and no default, so existing rows read null
                    // for them.
                    db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + key + "\" TEXT");
                } catch (android.database.sqlite.SQLiteException e) {
                    // another thread added it since the columns were read
                    if (!String.valueOf(e.getMessage()).contains("duplicate column name")) {
                        // Any other SQLite failure is passed on to the caller.
                        throw e;
                    }
                }
                // Recording the key prevents a second key that differs only in case from trying to
                // add the same column again.
                lower.add(key.toLowerCase());
            }
        }
    }

    /**
     * A column named by a query or selection that the table lacks is added once (empty), so that
     * reading a value never written gives null as for any unset column.
     */
    static boolean addColumnFrom(SQLiteDatabase db, String table, android.database.sqlite.SQLiteException e) {
        // The column name comes from SQLite's error message; only an unquoted identifier is
        // matched.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("no such column: ([A-Za-z_][A-Za-z0-9_]*)")
                .matcher(String.valueOf(e.getMessage()));
        // Returning false when the message doesn't match, or when the column already exists, lets
        // the callers' retry loops rethrow instead of looping forever.
        if (!m.find() || SchemaUtils.getColumnNames(db, table).contains(m.group(1))) {
            return false;
        }
        db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + m.group(1) + "\" TEXT");
        // True means a column was added, so the failed statement may succeed on the next attempt.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri, selection, selectionArgs);
        Cursor cursor;
        // Each pass either returns a cursor or adds one missing column; an error that names no new
        // column is rethrown.
        while (true) {
            try {
                cursor = readable().query(t.table, projection, t.selection, t.args, null, null, sortOrder);
                break;
            } catch (android.database.sqlite.SQLiteException e) {
                // The column is added on the writable database, and the next pass reads through
                // the readable one again.
                if (!addColumnFrom(writable(), t.table, e)) {
                    throw e;
                }
            }
        }
        // Observers of this exact Uri are told to requery when insert, update or delete later
        // notify it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri, null, null);
        // The values are copied so that adding mailboxId doesn't change the caller's
        // ContentValues.
        ContentValues row = new ContentValues(values);
        // An explicit mailboxId in the values wins over the one in the Uri.
        if (t.mailboxId >= 0 && !row.containsKey("mailboxId")) {
            row.put("mailboxId", t.mailboxId);
        }
        SQLiteDatabase db = writable();
        addMissingColumns(db, t.table, row);
        long id = db.insert(t.table, null, row);
        // SQLiteDatabase.insert returns -1 on failure; then no change is notified.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The query part is dropped and the new id is appended: inserting into
        // .../messages?mailboxId=3 can return .../messages/42.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = writable();
        int count = 0;
        // Any exception from an insert skips setTransactionSuccessful, so endTransaction rolls the
        // batch back.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                // A row whose insert fails returns null and is only left out of the count; the
                // other rows are still committed.
                if (insert(uri, v) != null) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs);
        SQLiteDatabase db = writable();
        // Missing value columns are added before the update; columns named only in the selection
        // are handled by the retry loop below.
        addMissingColumns(db, t.table, values);
        int count;
        while (true) {
            try {
                count = db.update(t.table, values, t.selection, t.args);
                break;
            } catch (android.database.sqlite.SQLiteException e) {
                if (!addColumnFrom(db, t.table, e)) {
                    throw e;
                }
            }
        }
        // Observers are notified only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs);
        int count;
        while (true) {
            try {
                count = writable().delete(t.table, t.selection, t.args);
                break;
            } catch (android.database.sqlite.SQLiteException e) {
                if (!addColumnFrom(writable(), t.table, e)) {
                    throw e;
                }
            }
        }
        // A delete that matches nothing sends no notification.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = writable();
        db.beginTransaction();
        try {
            // If the base class's applyBatch throws, the transaction is left unsuccessful and the
            // finally block rolls back every operation.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any Uri.
        return null;
    }
}
