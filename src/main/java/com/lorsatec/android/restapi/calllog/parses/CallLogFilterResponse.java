/*
 * Parses a filtered call-log JSON response into CallLogInfo records plus paging and navigation
 * data. It also checks whether a parsed response is a full first page that has a next page to
 * fetch. parse is called on an instance with the reader positioned at the response object.
 * validation is then given a response, normally the one parse returned.
 */
package com.lorsatec.android.restapi.calllog.parses;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestRequestNavigation;
import com.lorsatec.android.restapi.RestRequestPaging;

import java.io.IOException;
import java.util.ArrayList;

public class CallLogFilterResponse
{
    private static final String LOG_TAG = "[RC]CallLogFilterResponse";

    private static final int MAX_REQUESTS_PER_ACCOUNT = 1000;

    private static final int MAX_RECORDS_PER_ACCOUNT = 100000;

    /**
     * parse appends to this list and never clears it, so parsing twice into one instance joins
     * both record lists.
     */
    public ArrayList<CallLogInfo> mCallLogList = new ArrayList();
    public RestRequestPaging paging;
    public RestRequestNavigation navigation;

    public CallLogFilterResponse parse(JsonReader reader) throws IOException
    {
        reader.beginObject();

        String name;
        // Keys are compared case-sensitively. An absent "paging" or "navigation" key leaves that
        // field null, which validation then rejects.
        while (reader.hasNext())
        {
            name = reader.nextName();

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
            else if ("paging".equals(name))
            {
                paging = RestRequestPaging.onPagingElementResponse(reader);
            }
            else if ("navigation".equals(name))
            {
                navigation = RestRequestNavigation.onNavigationElementResponse(reader);
            }
            else
            {
                // skipValue consumes the whole value, nested objects included, so the reader stays
                // on the next key.
                reader.skipValue();
                Logger3.verbose(LOG_TAG, "Unknown/unprocessed item " + name);
            }
        }

        reader.endObject();

        return this;
    }


    /**
     * Checks the argument, not this instance. It stops at the first failed check and logs it with
     * source as a prefix. It returns true only when every check passes.
     */
    public boolean validation(CallLogFilterResponse response, String source)
    {
        if (response == null)
        {
            Logger3.error(LOG_TAG, source + ".validation: page info is null");
        }
        else if (response.paging == null)
        {
            Logger3.error(LOG_TAG, source + ".validation: paging info is null");
        }
        else if (response.paging.page != 1)
        {
            Logger3.error(LOG_TAG, source + ".validation: invalid page " + response.paging.page);
        }
        else if (response.paging.perPage <= 0)
        {
            Logger3.error(LOG_TAG, source + ".validation: perPage is negative or zero ");
        }
        else if (response.paging.pageEnd - response.paging.pageStart + 1 < response.paging.perPage)
        {
            Logger3.error(LOG_TAG, source + ".validation: total elements less than " + response.paging.perPage);
        }
        else if (response.navigation == null || TextUtils.isEmpty(response.navigation.nextPage))
        {
            Logger3.error(LOG_TAG, source + ".onCompletion: navigation is null or nextPage is null/empty.");
        }
        else
        {
            return true;
        }

        return false;
    }
}
