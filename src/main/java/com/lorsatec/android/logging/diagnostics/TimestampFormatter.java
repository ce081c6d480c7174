/*
 * Formats the current time in the device's default time zone and locale, making a new
 * SimpleDateFormat on each call so concurrent callers never share one.
 */
package com.lorsatec.android.logging.diagnostics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampFormatter {

    /**
     * Returns current timestamp in format "MM-dd-yy.HH.mm.ss.SSS"
     *
     * @return current timestamp
     */
    public static String currentTimestamp() {
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdFormat = new SimpleDateFormat("MM-dd-yy.HH.mm.ss.SSS");
        return sdFormat.format(nowTime);
    }
}
