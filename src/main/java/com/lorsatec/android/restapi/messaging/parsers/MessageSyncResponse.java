/*
 * Reads one JSON object from a streaming reader. Each element of its "records" array becomes a
 * MessageInfo, its "syncInfo" member becomes a RestSyncInfo, and every other member is skipped.
 * parse fills the public fields in place and returns the same instance, so a caller can write new
 * MessageSyncResponse().parse(reader).
 */
package com.lorsatec.android.restapi.messaging.parsers;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestSyncInfo;

import java.io.IOException;
import java.util.ArrayList;

public class MessageSyncResponse {
    private static final String TAG = "[RC]MessageSyncResponse";

    public ArrayList<MessageInfo> mMessageList = new ArrayList<MessageInfo>();
    /**
     * Stays null when the object has no "syncInfo" member.
     */
    public RestSyncInfo mSyncInfo = null;

    public MessageSyncResponse() {
    }

    public MessageSyncResponse parse(JsonReader reader) throws IOException {
        // Do the parsing
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("records")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each MessageInfo.parse must consume exactly one array element, or hasNext
                    // and endArray fall out of step with the stream.
                    mMessageList.add(new MessageInfo().parse(reader));
                }
                reader.endArray();
            }
            else if (name.equals("syncInfo")) {
                mSyncInfo = new RestSyncInfo().parse(reader);
            }
            else {
                reader.skipValue();
            }
        }

        reader.endObject();

        // The count covers every record parsed so far, including any from an earlier call on the
        // same instance, because the list is never cleared.
        Logger3.verbose(TAG, "parse(): " + mMessageList.size() + " messages parsed");

        return this;
    }
}
