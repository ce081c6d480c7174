/*
 * Reads the navigation object of a list response from a streaming JsonReader, keeping the uri
 * strings of the next and previous page entries and skipping everything else. The reader must sit
 * on the object's opening brace, and it is left just after the closing brace.
 */
package com.lorsatec.android.restapi;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

/**
 * The "navigation" element of a list response: the absolute URIs of the neighbour pages.
 */
public class RestRequestNavigation {
    public String nextPage;
    public String previousPage;

    public static RestRequestNavigation onNavigationElementResponse(JsonReader reader) throws IOException {
        RestRequestNavigation navigation = new RestRequestNavigation();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A page entry that is not an object, such as null, is skipped and its field stays
            // null, as does the field of any page that is not present.
            if (("nextPage".equals(name) || "previousPage".equals(name)) && reader.peek() == JsonToken.BEGIN_OBJECT) {
                String uri = readUri(reader);
                if ("nextPage".equals(name)) {
                    navigation.nextPage = uri;
                } else {
                    navigation.previousPage = uri;
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return navigation;
    }

    private static String readUri(JsonReader reader) throws IOException {
        String uri = null;
        reader.beginObject();
        while (reader.hasNext()) {
            // A uri of any other JSON type is skipped, so readUri returns null.
            if ("uri".equals(reader.nextName()) && reader.peek() == JsonToken.STRING) {
                uri = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return uri;
    }
}
