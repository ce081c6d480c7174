package com.ixlevan.android.utils;

import android.content.Context;

import com.ixlevan.android.encryption.UserSettings;

import org.apache.commons.lang.time.FastDateFormat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts for logs and analytics: durations, log timestamps and the day buckets of a session.
 */
public class BucketUtils {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyyMMdd", "MM/dd/yyyy"};

    /** A duration in milliseconds as "1h 2m 3s" (units that are zero are left out). */
    public static String formatDuration(long millis) {
        long seconds = Math.abs(millis) / 1000;
        StringBuilder sb = new StringBuilder(millis < 0 ? "-" : "");
        if (seconds >= 3600) {
            sb.append(seconds / 3600).append("h ");
        }
        if (seconds % 3600 >= 60) {
            sb.append(seconds % 3600 / 60).append("m ");
        }
        if (seconds % 60 != 0 || sb.length() <= 1) {
            sb.append(seconds % 60).append("s");
        }
        return sb.toString().trim();
    }

    /** A point in time for the logs. */
    public static String formatTimestamp(long millis) {
        return FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS").format(millis);
    }

    /** The day of the time in the given DateFormat style (e.g. DateFormat.LONG). */
    public static String formatDate(long millis, int style, Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return DateFormat.getDateInstance(style, locale).format(new Date(millis));
    }

    /** A date such as "2020-01-31"; null when the text is no date. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    /** Whole days since the session's refresh token was created; 0 when unknown. */
    public static long getSessionDuration() {
        long created = UserSettings.getInstance().getRefreshTokenCreateTime();
        if (created <= 0L) {
            return 0L;
        }
        return Math.max(0L, (System.currentTimeMillis() - created) / (24L * 3600L * 1000L));
    }

    public static long getRefreshTokenDuration() {
        return getSessionDuration();
    }
}
