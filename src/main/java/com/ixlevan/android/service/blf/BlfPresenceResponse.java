/*
 * Converts a presence response body into a list of presence entries. The body is either one JSON
 * object or a multipart body. The whole reader is read into a string and split on "Content-Type".
 * When that yields more than one chunk, each chunk from index 2 on is cut down to its outermost
 * braces and decoded with Gson. Otherwise the whole body is decoded as one object. parse appends
 * to presenceInfos and returns this, so it can be chained after the constructor.
 */
package com.ixlevan.android.service.blf;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.model.parklocation.BasicPresenceInfo;
import com.ixlevan.android.model.parklocation.PresenceInfoForGetRequest;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlfPresenceResponse {
    public ArrayList<BasicPresenceInfo> presenceInfos = new ArrayList<BasicPresenceInfo>();

    public BlfPresenceResponse parse(Reader reader) throws IOException {
        String response = org.apache.commons.io.IOUtils.toString(reader);

        List<String> split = Arrays.asList(response.split("Content-Type"));

        Gson gson = new Gson();
        Type notifyBody = new TypeToken<PresenceInfoForGetRequest>() {
        }.getType();
        PresenceInfoForGetRequest presence;

        // A body containing "Content-Type" exactly once splits into two chunks, and the loop
        // starting at index 2 adds nothing, leaving the list empty.
        if (split.size() > 1) {
            // Multipart body: the presence JSON parts start from the third chunk
            for (int j = 2; j < split.size(); j++) {
                String item = split.get(j);

                // Keeps the text from the first "{" to the last "}" inclusive: "x {\"a\":1} --b"
                // becomes "{\"a\":1}". A chunk without braces gives index -1 and throws
                // StringIndexOutOfBoundsException.
                String result = item.substring(item.indexOf("{"), item.lastIndexOf("}") + 1);

                presence = gson.fromJson(new StringReader(result), notifyBody);
                presenceInfos.add(presence);
            }
        } else {
            presence = gson.fromJson(new StringReader(response), notifyBody);
            presenceInfos.add(presence);
        }

        Logger3.verbose("BLFListPresenceResponse", "The amount of blf presence is " + presenceInfos.size());

        return this;
    }
}
