package com.ixlevan.android.utils;

import android.text.format.DateFormat;

import com.ixlevan.android.IxleVanApp;

/**
 * Clock-time pattern following the device's 12/24-hour setting.
 */
public class TimePatternUtils {

    public static String getTimePattern() {
        return DateFormat.is24HourFormat(IxleVanApp.getAppContext()) ? "HH:mm" : "h:mm a";
    }
}
