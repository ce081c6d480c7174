/*
 * Reads and writes single settings through a content provider: every getter goes through
 * getString, which queries with the key as the only projected column, and every setter goes
 * through putString, which stores the value as text. Typed values are written with String.valueOf
 * and parsed back on read, and the set* methods are plain aliases of the put* ones.
 */
package com.ixlevan.android.encryption;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Key/value settings kept by the settings content provider (RCMSettingsProvider) under
 * getSettingsUri(). A query with the keys as projection gives one row of their values (null when
 * unset); an update with ContentValues stores each key.
 */
abstract class BasePreferences {

    protected final String logTag = getClass().getSimpleName();

    protected abstract Context getContext();

    protected abstract Uri getSettingsUri();

    public String getString(String key, String defaultValue) {
        Cursor cursor = getContext().getContentResolver().query(getSettingsUri(), new String[]{key}, null, null, null);
        // A null cursor from the resolver counts as an unset key.
        if (cursor == null) {
            return defaultValue;
        }
        try {
            // No row or a null column gives the default; the cursor is closed either way.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    public boolean containsKey(String key) {
        return getString(key, null) != null;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        // Only "true" in any case or "1" read as true; any other stored text reads as false, not
        // as the default.
        return value == null ? defaultValue : "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        try {
            // Text that is not a whole number gives the default, as an unset key does.
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        // A stored number outside int range is narrowed by the cast to its low 32 bits.
        return (int) getLong(key, defaultValue);
    }

    public void putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        getContext().getContentResolver().update(getSettingsUri(), values, null, null);
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public void setString(String key, String value) {
        putString(key, value);
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public void setLong(String key, long value) {
        putLong(key, value);
    }

    public void setInt(String key, int value) {
        putInt(key, value);
    }
}
