/*
 * Parses a call-log sync response. Each element of the "records" array becomes a CallLogInfo
 * appended to mCallLogList, the "syncInfo" object is handed to RestSyncInfo, and any other key is
 * skipped.
 */
package com.lorsatec.android.restapi.calllog.parses;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.restapi.RestSyncInfo;

import java.io.IOException;
import java.util.ArrayList;

public class CallLogSyncResponse
{
    private static final String TAG = "[RC]CallLogSyncResponse";

    public ArrayList<CallLogInfo> mCallLogList = new ArrayList();
    /**
     * Stays null when the response has no "syncInfo" key.
     */
    public RestSyncInfo mSyncInfo = null;

    public CallLogSyncResponse parse(JsonReader reader) throws IOException
    {
        reader.beginObject();

        while (reader.hasNext())
        {
            String name = reader.nextName();

            // Key names are matched case-sensitively here, while CallLogInfo matches its own keys
            // in any case.
            if (name.equals("records"))
            {
                reader.beginArray();
                while (reader.hasNext())
                {
                    CallLogInfo callLog = new CallLogInfo().parse(reader);
                    mCallLogList.add(callLog);
                }
                reader.endArray();
            }
            else if (name.equals("syncInfo"))
            {
                mSyncInfo = new RestSyncInfo().parse(reader);
            }
            else
            {
                reader.skipValue();
            }
        }

        reader.endObject();

        return this;
    }

}
