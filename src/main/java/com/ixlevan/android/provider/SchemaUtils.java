/*
 * Helpers that read table and column names from an SQLite database's schema and drop tables by
 * name.
 */
package com.ixlevan.android.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;

public class SchemaUtils {

    /** The names of the user tables of the database. */
    public static Collection<String> getTableNames(SQLiteDatabase db) {
        Collection<String> names = new ArrayList<String>();
        // Skips SQLite's internal tables and Android's android_metadata table, so only the app's
        // own tables are listed.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name <> ?",
                new String[]{"table", "sqlite_%", "android_metadata"});
        try {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return names;
    }

    public static Collection<String> getColumnNames(SQLiteDatabase db, String table) {
        Collection<String> names = new ArrayList<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            while (c.moveToNext()) {
                // Names are returned as they were declared; callers that need a case-blind check
                // lower them first.
                names.add(c.getString(c.getColumnIndex("name")));
            }
        } finally {
            c.close();
        }
        return names;
    }

    public static void dropTable(SQLiteDatabase db, String table) {
        // IF EXISTS means dropping a table that is absent does nothing.
        db.execSQL("DROP TABLE IF EXISTS \"" + table + "\"");
    }
}
