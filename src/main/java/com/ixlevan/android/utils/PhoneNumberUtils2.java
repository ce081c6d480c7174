/*
 * Static phone helpers: regex-based number normalization, call-state checks through
 * TelephonyManager, parked-call text detection, DTMF dial strings, and digit and duration text
 * shaping. The only shared state is the two Pattern fields; Pattern objects are immutable and
 * shareable across threads, and each call creates its own Matcher.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util class containing helper methods for phone numbers/dialing
 */
public class PhoneNumberUtils2 {
    /**
     * Matches a run of digits, '+', '-', parentheses and whitespace up to the end; with matches()
     * it accepts only strings made entirely of these.
     */
    private static Pattern trailingFormatPattern = Pattern.compile("[\\d\\+\\-\\(\\)\\s]*$");
    /**
     * Matches a leading '+' followed by any number of '1's and optional whitespace, so '+', '+1'
     * and '+11 ' all match.
     */
    private static Pattern leadingCountryPattern = Pattern.compile("^\\+[1]*\\s*");

    /**
     * Remove country prefix (+1), spaces and various non-numeric
     * formatting characters from given number.
     *
     * @param phoneNumber phone number
     * @return normalized number
     */
    public static String normalizeNumber(String phoneNumber) {
        // A null number throws NullPointerException here.
        Matcher leadingCountryMatcher = leadingCountryPattern.matcher(phoneNumber);

        // 1. remove leading country code (+1), ignore multiple
        int leadingCountryPos = 0;
        // The pattern is anchored at ^ and needs a '+', so find() succeeds at most once and this
        // records the end of that single prefix.
        while (leadingCountryMatcher.find()) {
            leadingCountryPos = leadingCountryMatcher.end();
        }
        // Example: '+1 (650) 555-1234' drops '+1 ' leaving '(650) 555-1234'; '+44 20' drops only
        // '+' leaving '44 20', and '+15551234' gives '5551234'.
        String normalized = phoneNumber.substring(leadingCountryPos, phoneNumber.length());

        Matcher trailingFormatMatcher = trailingFormatPattern.matcher(normalized);
        // Cleaning runs only when every remaining character is a format character; '555-CALL'
        // keeps its dash. Continuing the example, '(650) 555-1234' becomes '6505551234'; a tab
        // passes the check but is not removed.
        if (trailingFormatMatcher.matches()) {
            // 1. remove spaces
            normalized = normalized.replaceAll(" ", "");
            // 2. remove '-'
            normalized = normalized.replaceAll("-", "");
            // 3. remove '('
            normalized = normalized.replaceAll("\\(", "");
            // 4. remove ')'
            normalized = normalized.replaceAll("\\)", "");
            // 5. remove '+'
            normalized = normalized.replaceAll("\\+", "");
        }

        return normalized;
    }

    public static boolean isInCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // True only while ringing, not during an off-hook call; isCallActive covers both.
        return tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    public static boolean isParkedCallText(String callerNameOrNumber) {
        // Null returns false; three prefixes are accepted: quoted with a space inside, quoted
        // without one, or unquoted.
        return callerNameOrNumber != null &&
                (callerNameOrNumber.startsWith("\"Return parked \"") ||
                        callerNameOrNumber.startsWith("\"Return parked\"") ||
                        callerNameOrNumber.startsWith("Return parked"));
    }

    public static boolean isCallActive(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // True for both ringing and off-hook states.
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public static String toDtmfSequence(String dtmf) {
        // Wraps the digits between two leading commas and a trailing '#', e.g. '1234' becomes
        // ',,1234#'.
        return String.format(",,%s#", dtmf);
    }

    public static String spaceOutDigits(String text) {
        // Null or empty input is returned as is.
        if (!TextUtils.isEmpty(text)) {
            char[] chars = text.toCharArray();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < chars.length; i++) {
                if (Character.isDigit(chars[i])) {
                    // Each digit gets a space before it, e.g. 'Ext 12' becomes 'Ext  1 2'.
                    sb.append(" " + chars[i]);
                } else {
                    sb.append(chars[i]);
                }
            }
            text = sb.toString();
        }
        return text;
    }

    /**
     * Builds a spoken-style duration from 'hh:mm:ss' or 'mm:ss' using string resources for the
     * unit words; empty or null input gives an empty string.
     */
    public static String toAccessibleDuration(String duration) {
        StringBuilder sb = new StringBuilder();
        Context context = IxleVanApp.getAppContext();
        if (!TextUtils.isEmpty(duration)) {
            // Any other part count, e.g. '45' or '1:2:3:4', leaves all values at zero.
            String[] elements = duration.split(":");
            int sec = 0, min = 0, hour = 0;
            //format -- "hh:mm:ss" or "mm:ss"
            switch (elements.length) {
                case 3:
                    // Non-numeric parts throw NumberFormatException.
                    hour = Integer.parseInt(elements[0]);
                    min = Integer.parseInt(elements[1]);
                    sec = Integer.parseInt(elements[2]);
                    break;
                case 2:
                    min = Integer.parseInt(elements[0]);
                    sec = Integer.parseInt(elements[1]);
                    break;
            }
            // Zero hours and minutes are left out, while seconds are always appended. Example:
            // '1:02:05' gives 1 with the hour string, 2 with the minutes string and 5 with the
            // seconds string; only counts above one choose the plural, so 0 seconds uses the
            // singular.
            if (hour > 0) {
                sb.append(hour).append(hour > 1 ? context.getResources().getString(R.string.accessibility_time_hours) : context.getResources().getString(R.string.accessibility_time_hour));
            }
            if (min > 0) {
                sb.append(min).append(min > 1 ? context.getResources().getString(R.string.accessibility_time_minutes) : context.getResources().getString(R.string.accessibility_time_minute));
            }
            sb.append(sec).append(sec > 1 ? context.getResources().getString(R.string.accessibility_time_seconds) : context.getResources().getString(R.string.accessibility_time_second));
        }
        return sb.toString();
    }
}
