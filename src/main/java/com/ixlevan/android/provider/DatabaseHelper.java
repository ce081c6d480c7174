/*
 * Opens settings.db at version 1 and, on first creation, makes the general_settings and
 * user_settings tables. Their names come from the DatabaseTables wrappers, so the names live in
 * one place.
 */
package com.ixlevan.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The global settings database (settings.db): general_settings (key, value) and user_settings
 * (mailboxId, key, value).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "settings.db";
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper opens the file only on the first getReadableDatabase or
        // getWritableDatabase call and runs onCreate only when the database does not exist yet;
        // the null factory means the default cursor factory.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DatabaseTables.GeneralSettingsTable.getInstance().getName()
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, value TEXT)");
        // Keys are unique per mailbox only. (5, "ringtone") and (6, "ringtone") may both exist,
        // but a second (5, "ringtone") row violates the UNIQUE constraint; general_settings allows
        // each key only once in all.
        db.execSQL("CREATE TABLE " + DatabaseTables.UserSettingsTable.getInstance().getName()
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, mailboxId INTEGER, key TEXT, value TEXT, UNIQUE (mailboxId, key))");
    }

    /**
     * Empty, so raising DB_VERSION changes no tables; existing files keep the schema made by
     * onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
