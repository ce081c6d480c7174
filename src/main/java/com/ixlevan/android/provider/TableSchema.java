package com.ixlevan.android.provider;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One table: an "_id" key, "mailboxId" and the named columns, of TEXT affinity so that a number
 * written as a long matches the string that a selection argument binds; the fax flag and status
 * columns, written as numbers and selected by string arguments, are INTEGER.
 */
public class TableSchema {

    private static final java.util.Set<String> INTEGER_COLUMNS = new java.util.HashSet<String>(
            java.util.Arrays.asList("SOURCES", "ATT_MAIN_PATH", "SEND_STATUS", "IS_SEND_NOTIFICATION", "AVAILABILITY"));

    private final String name;
    private final String[] columns;

    public TableSchema(String name, String... columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public String[] getColumns() {
        return columns;
    }

    public void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
                .append("\" (_id INTEGER PRIMARY KEY AUTOINCREMENT, mailboxId INTEGER");
        for (String column : columns) {
            sql.append(", \"").append(column).append(INTEGER_COLUMNS.contains(column) ? "\" INTEGER" : "\" TEXT");
            if (DatabaseTables.zeroDefaults.contains(column)) {
                sql.append(" DEFAULT 0");
            } else if ("VOIP_SETTINGS".equals(column)) {
                // the VoIP flags start as the app's defaults, which the setters then change bit by bit
                sql.append(" DEFAULT ").append(com.ixlevan.android.EnvConfig.voipCallingFlags);
            }
        }
        db.execSQL(sql.append(')').toString());
    }

    /** Rebuilds the table under this schema, keeping the rows of the columns both versions have. */
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion, String tempName) {
        Collection<String> old = SchemaUtils.getColumnNames(db, name);
        db.execSQL("ALTER TABLE \"" + name + "\" RENAME TO \"" + tempName + "\"");
        createTable(db);
        Collection<String> current = SchemaUtils.getColumnNames(db, name);
        List<String> common = new ArrayList<String>();
        for (String column : old) {
            if (current.contains(column)) {
                common.add('"' + column + '"');
            }
        }
        String list = android.text.TextUtils.join(", ", common);
        db.execSQL("INSERT INTO \"" + name + "\" (" + list + ") SELECT " + list + " FROM \"" + tempName + "\"");
        SchemaUtils.dropTable(db, tempName);
    }
}
