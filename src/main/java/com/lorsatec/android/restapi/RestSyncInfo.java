/*
 * Reads a sync response's sync info from a streaming JSON reader into public fields, then turns
 * the token and time into a row of values keyed to the current mailbox.
 */
package com.lorsatec.android.restapi;

import android.content.ContentValues;

import com.google.gson.stream.JsonReader;
import com.ixlevan.android.encryption.UserSettings;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

/**
 * The "syncInfo" element of a sync response.
 */
public class RestSyncInfo {
    public String syncType;
    public String syncToken;
    public String syncTime;

    public RestSyncInfo parse(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Only string values are taken: a key whose value is a number, null or object is
            // skipped and its field keeps its earlier value, e.g. "syncTime": 123 leaves syncTime
            // unchanged.
            if (reader.peek() != JsonToken.STRING) {
                reader.skipValue();
            } else if ("syncType".equals(name)) {
                syncType = reader.nextString();
            } else if ("syncToken".equals(name)) {
                syncToken = reader.nextString();
            } else if ("syncTime".equals(name)) {
                syncTime = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }

    public ContentValues fillContentValues() {
        ContentValues cv = new ContentValues();
        // The mailbox id comes from the global user settings at call time, not from the parsed
        // JSON, and syncType is not written.
        cv.put("mailboxId", UserSettings.getInstance().getCurrentMailboxId());
        cv.put("REST_syncToken", syncToken);
        cv.put("REST_syncTime", syncTime);
        return cv;
    }
}
