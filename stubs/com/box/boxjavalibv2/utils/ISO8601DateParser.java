// Stand-in for the Box Java SDK's ISO8601DateParser: reads dates such as 2012-12-12T10:53:43-08:00.
package com.box.boxjavalibv2.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ISO8601DateParser {
    public static Date parse(String input) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(input);
    }
}
