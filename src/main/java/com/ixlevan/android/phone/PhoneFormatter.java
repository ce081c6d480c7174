/*
 * Base for country-specific formatters, which implement format, plus static helpers shared by
 * callers. The helpers clean and check raw input, match '*' codes, and compare two PhoneParser
 * results by country or by displayed number. Validity checks and comparisons rely on parsers built
 * by PhoneParserProvider.
 */
package com.ixlevan.android.phone;

import android.text.TextUtils;

import com.ixlevan.phoneparser.PhoneParser;

import java.util.regex.Pattern;

public abstract class PhoneFormatter {

    /**
     * Pattern for a number that is a '*' followed by digits only
     */
    private static Pattern starCodePattern = Pattern.compile("^\\*\\d+$");

    /**
     * Cleaning up an input string to strip all characters not viable in a valid phone number.
     */
    public static String cleanNumber(String numberToClean) {
        // Keeps only '+', digits, '#', ',' and '*', in their original order, so "(650) 555-1234
        // x9" becomes "65055512349".
        StringBuilder bld = new StringBuilder();
        int N = numberToClean.length();
        for (int i = 0; i < N; i++) {
            char c = numberToClean.charAt(i);
            if ("+0123456789#,*".indexOf(c) != -1) {
                bld.append(c);
            }
        }
        return bld.toString();
    }

    public static boolean isValidPhoneNumber(String number) {
        if (number != null) {
            // Any exception from parsing, or a null parser, counts as invalid. To be valid, a
            // number must be valid for its country and must not be an extension, a special number
            // or a toll-free number.
            try {
                PhoneParser phoneParser = PhoneParserProvider.createParser(cleanNumber(number));
                if (phoneParser != null && phoneParser
                        .checkValidForCountry() && !phoneParser.isRCExtension() && !phoneParser.isSpecialNumber() && !phoneParser.isTollFree()) {
                    return true;
                }

            } catch (Exception ex) {
                // parser exception
            }
        }
        return false;
    }

    //is the string numerical only
    public static boolean isDigitsOnly(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        // Formatting characters are removed first, so "+1 (650) 555-1234" counts as digits only,
        // while "*123" or "555,1" do not because '*' and ',' are not stripped. Input made only of
        // formatting characters returns false.
        String strippedNumber = stripFormatting(number);
        if (TextUtils.isEmpty(strippedNumber)) {
            return false;
        }

        for (int i = 0; i < strippedNumber.length(); i++) {
            if (!(strippedNumber.charAt(i) >= '0' && strippedNumber.charAt(i) <= '9')) {
                return false;
            }
        }
        return true;
    }

    //removes brackets, '#', '+', spaces and dashes from the string
    private static String stripFormatting(String number) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            if (number.charAt(i) != '(' && number.charAt(i) != ')' && number.charAt(i) != '#' && number.charAt(i) != '+' && number.charAt(i) != ' ' && number.charAt(i) != '-') {
                sb.append("").append(number.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Check if the number is a '*' followed by digits only.
     */
    public static boolean matchesStarCode(String number) {
        // True for "*123", and false for "*" or "*12a", because the pattern needs at least one
        // digit and nothing else.
        return starCodePattern.matcher(number).find();
    }

    public abstract String format(String input);

    public static boolean isDifferentCountry(PhoneParser primary, PhoneParser secondary) {
        // Countries count as different only when both names are known and differ, the two country
        // IDs are not both accepted by isSpecialCountryId, and the primary number is not special.
        if (TextUtils.isEmpty(primary.getCountryName()) || TextUtils.isEmpty(secondary.getCountryName())) {
            return false;
        }
        if (isSpecialCountryId(primary.getCountryId()) && isSpecialCountryId(secondary.getCountryId())) {
            return false;
        }
        if (primary.getCountryName().equals(secondary.getCountryName())) {
            return false;
        }
        if (primary.isSpecialNumber()) {
            return false;
        }
        return true;
    }

    public static boolean isSpecialCountryId(long countryId) {
        if (179 == countryId || 1 == countryId || 39 == countryId) {
            return true;
        }
        return false;
    }

    public static boolean isSameNumber(PhoneParser primary, PhoneParser secondary) {
        if (primary == null || secondary == null) {
            return false;
        }
        // Compares the strings shown to the user: the bare number for extensions and the raw
        // number otherwise. Two empty results count as the same; one empty result counts as
        // different.
        String primaryCan = PhoneParserProvider.getDisplayNumber(primary);
        String secondaryCan = PhoneParserProvider.getDisplayNumber(secondary);
        if (TextUtils.isEmpty(primaryCan) && TextUtils.isEmpty(secondaryCan)) {
            return true;
        }
        if ((TextUtils.isEmpty(primaryCan) && !TextUtils.isEmpty(secondaryCan)) || (!TextUtils.isEmpty(primaryCan) && TextUtils.isEmpty(secondaryCan))) {
            return false;
        }
        if (primaryCan.compareTo(secondaryCan) == 0) {
            return true;
        }
        return false;
    }

    public static boolean hasStarVietnamPrefix(String number) {
        // PhoneParserProvider.createParser uses this check to send such input through parse with
        // the stored settings.
        return !TextUtils.isEmpty(number) && number.startsWith("*84");
    }
}
