// Stand-in for the Box Java SDK's BoxDefaultRequestObject: the query of a request.
package com.box.boxjavalibv2.requests.requestobjects;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BoxDefaultRequestObject {
    final Map<String, String> query = new LinkedHashMap<>();

    public BoxDefaultRequestObject addFields(List<String> fields) {
        query.put("fields", android.text.TextUtils.join(",", fields));
        return this;
    }

    public String toQueryString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            builder.append(builder.length() == 0 ? "?" : "&").append(entry.getKey()).append('=')
                    .append(Uri.encode(entry.getValue()));
        }
        return builder.toString();
    }
}
