/*
 * Formats German national numbers into up to three space-separated digit groups, chosen by their
 * leading digits. format removes spaces, picks a regex from an ordered prefix table (or, for 08
 * numbers, by length), rewrites the match as "$1 $2 $3" and trims. Empty or "+"-prefixed input is
 * returned untouched. Input that is too short or fits no pattern comes back with only its spaces
 * removed.
 */
package com.ixlevan.android.phone;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GermanPhoneFormatter extends PhoneFormatter {
    /**
     * Every pattern has three groups so that one replacement serves all of them; a ([0-9]{0})
     * group matches empty and leaves a trailing space that format trims.
     */
    private final Pattern mobilePattern = Pattern.compile("^(09[0-9]{2})([0-9]{0,3})([0-9]{0,4})$");
    private final Pattern premium08Pattern = Pattern.compile("^(08[0-9]{2})([0-9]{0,3})([0-9]{0,4})$");
    private final Pattern otherPattern08 = Pattern.compile("^(08[0-9]{2})([0-9]{0,6})([0-9]{0})$");
    private final Pattern pager07Pattern = Pattern.compile("^(07[0-9]{3})([0-9]{0,6})([0-9]{0})$");
    private final Pattern pattern0500 = Pattern.compile("^(0500)([0-9]{0,6})([0-9]{0})$");
    private final Pattern pattern05 = Pattern.compile("^(05[0-9]{3})([0-9]{0,6})([0-9]{0})$");
    private final Pattern pattern03 = Pattern.compile("^(03[0-9]{2})([0-9]{0,3})([0-9]{0,4})$");
    private final Pattern pattern02 = Pattern.compile("^(02[0-9])([0-9]{0,4})([0-9]{0,4})$");
    private final Pattern specialPattern019 = Pattern.compile("^(019467|017687|017684|017683|016977|016974|016973|015396|015395|015394|015242|013873)([0-9]{0,5})([0-9]{0})$");
    private final Pattern pattern011 = Pattern.compile("^(01[0-9]1|011[0-9])([0-9]{0,3})([0-9]{0,4})$");
    private final Pattern pattern01 = Pattern.compile("^(01[0-9]{3})([0-9]{0,6})([0-9]{0})$");
    private final Pattern pattern00 = Pattern.compile("^(00)([0-9]*)([0-9]{0})$");
    private final String[] specialPrefixes = { "019467", "017687", "017684", "017683", "016977", "016974", "016973", "015396", "015395", "015394", "015242", "013873" };
    /**
     * The first key that prefixes the number wins, in insertion order. So "0500" comes before
     * "05", and the six-digit codes and the "01x1"/"011" keys come before "01"; there is no plain
     * "08" key.
     */
    private LinkedHashMap<String, Pattern> prefixPatterns = new LinkedHashMap<String, Pattern>() {
        {
            put("09", mobilePattern);
            put("07", pager07Pattern);
            put("0500", pattern0500);
            put("05", pattern05);
            put("03", pattern03);
            put("02", pattern02);
            for (String spPre : specialPrefixes) {
                put(spPre, specialPattern019);
            }
            // Adds the keys "0101" to "0191"; the "011" key then covers the rest of 011x, such as
            // "0112".
            for (int i = 0; i < 10; i++) {
                put("01" + i + "1", pattern011);
            }
            put("011", pattern011);
            put("01", pattern01);
            put("00", pattern00);
            put("08454647", Pattern.compile("^(0845)(46)(47)$"));
        }
    };

    /**
     * Formats a national number by its prefix
     *
     * @param number parameter to format
     */
    @Override
    public String format(String number) {
        if (TextUtils.isEmpty(number) || number.startsWith("+")) {
            return number;
        }

        String formatted = number.replaceAll(" ", "");
        // "02" numbers need at least four digits and other "0" numbers at least five, so "021" or
        // "0301" are returned as they are; "001" still passes through the next check.
        boolean hasLeadingZero = (formatted.startsWith("02") && formatted.length() > 3) || (formatted.startsWith("0") && formatted.length() > 4);
        boolean hasDoubleLeadingZero = formatted.startsWith("00") && formatted.length() > 2;
        if (hasLeadingZero || hasDoubleLeadingZero) {
            Pattern format = null;
            for (Map.Entry<String, Pattern> prefixPatternEntry : prefixPatterns.entrySet()) {
                if (formatted.startsWith(prefixPatternEntry.getKey())) {
                    format = prefixPatternEntry.getValue();
                    break;
                }
            }

            // An 11-digit 08 number gets 4+3+4 groups, so "08001234567" becomes "0800 123 4567";
            // any other length gets two groups, so "0800123" becomes "0800 123".
            if (formatted.startsWith("08") && !"08454647".equals(formatted)) {
                if (formatted.length() == 11) {
                    format = premium08Pattern;
                } else {
                    format = otherPattern08;
                }
            }

            if (format != null) {
                Matcher m = format.matcher(formatted);
                // Digits that exceed the pattern stay ungrouped, for example a 12-digit 0151
                // number against its 4+3+4 limit.
                if (m.find()) {
                    formatted = m.replaceAll("$1 $2 $3");
                }
            }
            // Drops the space left by an empty group: "05001234" becomes "0500 1234 " and then
            // "0500 1234".
            formatted = formatted.trim();
        }
        return formatted;
    }
}
