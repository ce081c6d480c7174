/*
 * Reads the paging object of a list response from a streaming JsonReader into integer fields,
 * skipping unknown names and non-number values; fields that are not present stay 0. The reader
 * must sit on the object's opening brace.
 */
package com.lorsatec.android.restapi;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

/**
 * The "paging" element of a list response.
 */
public class RestRequestPaging {
    public int page;
    public int totalPages;
    public int perPage;
    public int totalElements;
    public int pageStart;
    public int pageEnd;

    public static RestRequestPaging onPagingElementResponse(JsonReader reader) throws IOException {
        RestRequestPaging paging = new RestRequestPaging();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Checking the token type first lets strings or nulls be skipped instead of failing
            // nextInt. A number that is not a whole int, such as 2.5, still makes nextInt throw.
            if (reader.peek() != JsonToken.NUMBER) {
                reader.skipValue();
            } else if ("page".equals(name)) {
                paging.page = reader.nextInt();
            } else if ("totalPages".equals(name)) {
                paging.totalPages = reader.nextInt();
            } else if ("perPage".equals(name)) {
                paging.perPage = reader.nextInt();
            } else if ("totalElements".equals(name)) {
                paging.totalElements = reader.nextInt();
            } else if ("pageStart".equals(name)) {
                paging.pageStart = reader.nextInt();
            } else if ("pageEnd".equals(name)) {
                paging.pageEnd = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return paging;
    }
}
