/*
 * Keeps string settings in one of three stores chosen by the first path segment.
 * in_memory_settings uses a static map, user_settings uses rows keyed by mailboxId and key, and
 * general_settings, or any other path, uses rows keyed by key alone. query reads each projected
 * key separately through read(). update writes each ContentValues entry through write(), which
 * updates a row first and inserts one only when no row matched. insert is the same operation as
 * update.
 */
package com.ixlevan.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key/value settings: "general_settings", "user_settings?mailboxId=N" (in DatabaseHelper's
 * database) and "in_memory_settings" (kept for the life of the process). A query with the keys as
 * projection returns one row of their values, also given as the cursor's extras; an update or
 * insert stores each key of the ContentValues (a null value removes it).
 */
public class RCMSettingsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.ixlevan.android.provider.settingsprovider";

    /**
     * Static, so every instance of this provider in the process shares it. ConcurrentHashMap
     * accepts concurrent calls but not null values, which is why write() removes a key instead of
     * storing null.
     */
    private static final Map<String, String> inMemory = new ConcurrentHashMap<String, String>();
    /**
     * Created in onCreate; read() and write() need it for both database-backed stores.
     */
    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * An empty path gives "", which read() and write() treat as general_settings.
     */
    private static String path(Uri uri) {
        return uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
    }

    private static long mailboxId(Uri uri) {
        String id = uri.getQueryParameter("mailboxId");
        // Without the parameter -1 is used, so user settings are then read and written under
        // mailbox -1.
        return id == null ? -1 : Long.parseLong(id);
    }

    private String read(Uri uri, String key) {
        String path = path(uri);
        if ("in_memory_settings".equals(path)) {
            return inMemory.get(key);
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        // Every path other than user_settings and in_memory_settings reads general_settings.
        Cursor c = "user_settings".equals(path)
                ? db.query("user_settings", new String[]{"value"}, "mailboxId = ? AND key = ?",
                new String[]{String.valueOf(mailboxId(uri)), key}, null, null, null)
                : db.query("general_settings", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
        try {
            // Only the first matching row is used; a key that has no row reads as null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void write(Uri uri, String key, String value) {
        String path = path(uri);
        if ("in_memory_settings".equals(path)) {
            // A null value removes the key; the in-memory store never touches the database.
            if (value == null) {
                inMemory.remove(key);
            } else {
                inMemory.put(key, value);
            }
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean user = "user_settings".equals(path);
        String table = user ? "user_settings" : "general_settings";
        String where = user ? "mailboxId = ? AND key = ?" : "key = ?";
        String[] args = user ? new String[]{String.valueOf(mailboxId(uri)), key} : new String[]{key};
        // Removal is the only form of delete for database settings; the provider's delete()
        // removes nothing.
        if (value == null) {
            db.delete(table, where, args);
            return;
        }
        ContentValues row = new ContentValues();
        row.put("value", value);
        // Upsert: a row is inserted only when the update matched none, so the key and mailboxId
        // are added only to the insert's values.
        if (db.update(table, row, where, args) == 0) {
            row.put("key", key);
            if (user) {
                row.put("mailboxId", mailboxId(uri));
            }
            db.insert(table, null, row);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection gives a cursor with one row and no columns.
        String[] keys = projection == null ? new String[0] : projection;
        MatrixCursor cursor = new MatrixCursor(keys, 1);
        Object[] row = new Object[keys.length];
        Bundle extras = new Bundle();
        for (int i = 0; i < keys.length; i++) {
            String value = read(uri, keys[i]);
            row[i] = value;
            // A key with no value stays null in the row but is left out of the extras.
            if (value != null) {
                extras.putString(keys[i], value);
            }
        }
        cursor.addRow(row);
        cursor.setExtras(extras);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        for (String key : values.keySet()) {
            Object value = values.get(key);
            // Values of any type are stored as their toString(); a Boolean true becomes "true".
            write(uri, key, value == null ? null : value.toString());
        }
        // Observers are notified even when nothing was stored or changed.
        getContext().getContentResolver().notifyChange(uri, null);
        // This is the number of keys given, removals included, not the number of rows changed.
        return values.size();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the request Uri, not a row Uri, because settings have no row ids.
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted here; callers remove a setting by writing a null value.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
