/*
 * Reads and writes transient conference and call-flip values through the "in_memory_settings"
 * provider URI, using BasePreferences' typed accessors. The getString override asks the provider
 * for a single key and takes the answer from the cursor's extras Bundle rather than from its rows.
 */
package com.ixlevan.android.encryption;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ixlevan.android.provider.UriHelper;

public class InMemoryPreferences extends BasePreferences {
    private Context context;

    /**
     * Constructs InMemoryPreferences.
     *
     * @param context Non-null context.
     */
    public InMemoryPreferences(Context context) {
        // Checked up front because getString reads through context.getContentResolver().
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        this.context = context;
    }

    /*****************************************
     * Conferences
     *****************************************/

    public boolean isConference() {
        return getBoolean("conference", false);
    }

    public void setConference(boolean val) {
        setBoolean("conference", val);
    }

    public boolean isConferenceKey() {
        return getBoolean("conference_key", false);
    }

    public void setConferenceKey(boolean val) {
        setBoolean("conference_key", val);
    }

    public int getConferenceFromFlag() {
        return getInt("conference_from_flag", 0);
    }

    public void setConferenceFromFlag(int val) {
        setInt("conference_from_flag", val);
    }

    public String getConferenceNumber() {
        return getString("conference_number", null);
    }

    public String getConferenceCode() {
        return getString("conference_code", null);
    }

    public String getCallFlipNumber() {
        // The call-flip values default to a single space rather than null or "".
        return getString("call_flip_number", " ");
    }

    public void setCallFlipNumber(String number) {
        setString("call_flip_number", number);
    }

    public String getCallFlipName() {
        return getString("call_flip_name", " ");
    }

    public void setCallFlipName(String name) {
        setString("call_flip_name", name);
    }

    public String getRestFlipNumber() {
        return getString("rest_flip_number", " ");
    }

    public void setRestFlipNumber(String number) {
        setString("rest_flip_number", number);
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected Uri getSettingsUri() {
        return UriHelper.buildSettingsUri("in_memory_settings");
    }

    /**
     * Reads the value from the extras of the cursor returned by the settings content provider.
     */
    @Override
    public String getString(String key, String defaultValue) {
        // The projection carries the key being asked for; no selection or sort order is passed.
        Cursor cursor = context.getContentResolver().query(getSettingsUri(),
                new String[]{key}, null, null, null);
        if (cursor == null) {
            // A null cursor yields the default without an error.
            return defaultValue;
        }
        // The extras are taken before the cursor is closed; the answer comes only from this
        // Bundle.
        Bundle bundle = cursor.getExtras();
        if (!cursor.isClosed()) {
            cursor.close();
        }
        if (bundle == null) {
            // A cursor without extras is treated as a provider failure and throws, unlike a null
            // cursor.
            throw new IllegalArgumentException("null ret from settings content provider");
        }
        if (bundle.containsKey(key)) {
            // A key present with a null value returns null, not the default.
            return bundle.getString(key);
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        // Each line calls a getter, so building the string reads the current values again.
        String s = "InMemoryPreferences \n";
        s += "getConference: " + isConference() + "\n";
        s += "getConferenceKey: " + isConferenceKey() + "\n";
        s += "getConferenceFromFlag: " + getConferenceFromFlag() + "\n";
        s += "getConferenceNumber: " + getConferenceNumber() + "\n";
        s += "getConferenceCode: " + getConferenceCode() + "\n";
        s += "getCallFlipNumber: " + getCallFlipNumber() + "\n";
        s += "getCallFlipName: " + getCallFlipName() + "\n";
        s += "getRestFlipNumber: " + getRestFlipNumber() + "\n";
        return s;
    }

}
