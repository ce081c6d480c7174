/*
 * Formatting helpers for display strings: unicode and hex escaping of text and bytes, durations as
 * minutes and seconds, and relative or elapsed labels for times. Relative labels are measured
 * against local midnight from startOfDayMillis() and fall back to the locale date format through
 * formatDate(). Clock text comes from FastDateFormat with the pattern from TimePatternUtils.
 * Localized words are read through IxleVanApp's application context, which must be set before
 * these run.
 */
package com.ixlevan.android.utils;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class TimeFormatUtils {
    /**
     * Writes each char as a backslash, the letter u, then the high byte and low byte, each padded
     * to two hex digits. For example, "A" (0x41) gives digits 0041. Null or empty input yields an
     * empty string.
     */
    public static String escapeUnicode(String s) {
        if (TextUtils.isEmpty(s)) {
            s = "";
        }
        char[] chars = s.toCharArray();
        StringBuffer sb = new StringBuffer(1000);
        sb.setLength(0);
        for (int i = 0; i < chars.length; i++) {
            sb.append("\\u");
            String strHex = Integer.toHexString(chars[i] >>> 8);
            if (strHex.length() == 1) {
                sb.append("0");
            }
            sb.append(strHex);
            strHex = Integer.toHexString(chars[i] & 255);
            if (strHex.length() == 1) {
                sb.append("0");
            }
            sb.append(strHex);
        }
        return new String(sb);
    }

    /**
     * Returns null, not an empty string, for null or zero-length input. Masking with 255 stops
     * sign extension, so byte -1 becomes "ff" and 10 becomes "0a".
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        if (b == null || b.length <= 0) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 255);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Negative input clamps to 0 and any fraction is dropped. Minutes are never folded into hours:
     * 3725.9 floors to 3725, which gives "62:05".
     */
    public static String formatDuration(float duration) {
        String sec;
        if (duration < 0.0f) {
            duration = 0.0f;
        }
        int dur = (int) Math.floor((double) duration);
        if (dur % 60 < 10) {
            sec = "0";
        } else {
            sec = "";
        }

        return String.valueOf(dur / 60) + ":" + sec + String.valueOf(dur % 60);
    }

    /**
     * Indexed by Date.getDay(), which runs from 0 for Sunday to 6 for Saturday, matching this
     * order.
     */
    private static int[] WEEKDAY_NAMES = {
            R.string.Sunday, R.string.Monday, R.string.Tuesday, R.string.Wednesday,
            R.string.Thursday, R.string.Friday, R.string.Saturday};
    /**
     * Fallback pattern, used only when the locale date format throws.
     */
    private static String DATE_PATTERN = "MM/dd/yyyy";

    /**
     * Checks run in order against local midnight M. A future time shows its date and a time after
     * M shows its clock time. Up to 24 hours before M shows "yesterday", up to six days before M
     * shows the weekday name, and anything older shows the date. Example: 30 hours before M fails
     * the 24-hour test but passes the six-day one (518400000 ms, which still fits in an int), so
     * it shows a weekday.
     */
    public static String formatRelativeTime(long time) {
        long milliNow = System.currentTimeMillis();
        long startOfToday = startOfDayMillis(milliNow);
        long timeDiffFromNow = Math.abs(startOfToday - time);
        Date dateTime = new Date(time);

        if (time > milliNow) {
            return formatDate(dateTime);
        }

        if (time > startOfToday) {
            return formatDateTimeMillis(time);
        }

        if (timeDiffFromNow <= 1 * 24 * 3600 * 1000) {
            return IxleVanApp.getAppContext().getResources()
                                 .getString(R.string.yesterday);
        }

        if (timeDiffFromNow <= 1 * 24 * 3600 * 1000 * 6) {
            return IxleVanApp.getAppContext().getResources()
                                 .getString(WEEKDAY_NAMES[dateTime.getDay()]);
        }

        return formatDate(dateTime);
    }

    /**
     * Copies only the year, month and day into a fresh Time, whose hour, minute and second default
     * to zero. toMillis then gives local midnight of that day in the default time zone.
     */
    private static long startOfDayMillis(long timeMillis) {
        Time time = new Time();
        time.set(timeMillis);
        Time pre = new Time();
        pre.year = time.year;
        pre.month = time.month;
        pre.monthDay = time.monthDay;
        return pre.toMillis(true);
    }

    /**
     * A time from today, or one within 24 hours in the past, shows elapsed text. Other times show
     * the date, two spaces and the clock time. The difference is absolute, so a later time today
     * also shows as elapsed.
     */
    public static String formatTimestamp(long time) {
        long milliNow = System.currentTimeMillis();
        long timeDiffFromNow = Math.abs(milliNow - time);
        String timeString;
        if (DateUtils.isToday(time)) {
            timeString = formatElapsed(timeDiffFromNow);
        } else {
            Date dateTime = new Date(time);
            if (time > milliNow) {
                timeString = formatDate(dateTime) + "  " + formatDateTime(dateTime);
            } else {
                if (timeDiffFromNow <= 1 * 24 * 3600 * 1000) {
                    timeString = formatElapsed(timeDiffFromNow);
                } else {
                    timeString = formatDate(dateTime) + "  " + formatDateTime(dateTime);
                }
            }
        }
        return timeString;
    }

    /**
     * Thresholds are inclusive and counts are floored. 60000 ms is "just now", 150000 ms is 2
     * minutes, 3600000 ms is still 60 minutes, and 7200000 ms is 2 hours. A count of exactly 1
     * picks the singular string.
     */
    private static String formatElapsed(long timeDiff) {
        String timeString;
        if (timeDiff <= 1 * 60 * 1000) {
            timeString = IxleVanApp.getAppContext().getResources()
                                       .getString(R.string.just_now);
        } else if (timeDiff <= 60 * 60 * 1000) {
            long mins = timeDiff / (1 * 60 * 1000);
            if (mins == 1) {
                timeString = String.format(IxleVanApp.getAppContext()
                                                         .getResources()
                                                         .getString(R.string.time_label_min_ago), mins);
            } else {
                timeString = String.format(IxleVanApp.getAppContext()
                                                         .getResources()
                                                         .getString(R.string.time_label_mins_ago), mins);
            }
        } else {
            long hours = timeDiff / (60 * 60 * 1000);
            if (hours == 1) {
                timeString = String.format(IxleVanApp.getAppContext()
                                                         .getResources()
                                                         .getString(R.string.time_label_hour_ago), hours);
            } else {
                timeString = String.format(IxleVanApp.getAppContext()
                                                         .getResources()
                                                         .getString(R.string.time_label_hours_ago), hours);
            }
        }
        return timeString;
    }

    /**
     * FastDateFormat.getInstance caches formatters per pattern, so repeated calls reuse the same
     * formatter.
     */
    public static String formatDateTimeMillis(long millis) {
        return FastDateFormat.getInstance(TimePatternUtils.getTimePattern()).format(millis);
    }

    public static String formatDateTime(Date date) {
        return FastDateFormat.getInstance(TimePatternUtils.getTimePattern()).format(date);
    }

    /**
     * Uses the date format from the user's system settings and locale. If that throws
     * IllegalArgumentException, the fixed month/day/year pattern is used instead.
     */
    public static String formatDate(long dateMillis) {
        String timeStr;
        try {
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(IxleVanApp.getAppContext());
            timeStr = dateFormat.format(new Date(dateMillis));
        } catch (IllegalArgumentException e) {
            timeStr = FastDateFormat.getInstance(DATE_PATTERN).format(dateMillis);
        }
        return timeStr;
    }

    public static String formatDate(Date date) {
        return formatDate(date.getTime());
    }

    /**
     * An invalid pattern makes FastDateFormat throw IllegalArgumentException to the caller.
     */
    public static String formatWithPattern(long dateMillis, String pattern) {
        return FastDateFormat.getInstance(pattern).format(dateMillis);
    }
}
