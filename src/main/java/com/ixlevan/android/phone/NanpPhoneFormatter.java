/*
 * Formats dialed numbers as an optional leading 1, a bracketed area code, and an
 * exchange-subscriber pair joined by a dash, with group sizes and prefixes fixed by the
 * constructor. format cleans the input and sets aside everything from the first '*', ',' or '#'.
 * It then chooses a layout by prefix and length through formatInternational, formatAreaAndLocal
 * and formatLocalNumber, and re-appends the set-aside part.
 */
package com.ixlevan.android.phone;

public class NanpPhoneFormatter extends PhoneFormatter {

    private String plusPrefix;          // Optional plus prefix
    private String internationalPrefix; // International prefix, e.g. "011"
    private int maxNationalDigits;      // Maximum number of digits allowed in national format, not including any prefix
    private int areaCodeLength;
    private int exchangeLength;
    private int subscriberLength;

    /**
     * Basic NANP formatting with the "+" and "011" prefixes.
     */
    public NanpPhoneFormatter() {
        // The defaults give 3-3-4 groups, so "6505551234" becomes "(650) 555-1234".
        this("+", "011", 10, 3, 3, 4);
    }

    public NanpPhoneFormatter(String plusPrefix, String internationalPrefix, int maxNationalDigits, int areaCodeLength, int exchangeLength,
                              int subscriberLength) {
        this.plusPrefix = plusPrefix;
        this.internationalPrefix = internationalPrefix;
        this.maxNationalDigits = maxNationalDigits;
        this.areaCodeLength = areaCodeLength;
        this.exchangeLength = exchangeLength;
        this.subscriberLength = subscriberLength;
    }

    @Override
    public String format(String inputNumber) {
        String number = cleanNumber(inputNumber);
        // The earliest of the three characters wins, so "5551234,22" formats as "555-1234,22".
        int specialIndex = -1;
        String special = "*,#";
        for (int i = 0, len = special.length(); i < len; i++) {
            int index = number.indexOf(special.charAt(i));
            if (index != -1 && (specialIndex == -1 || index < specialIndex)) {
                specialIndex = index;
            }
        }

        String remainder = null;
        if (specialIndex != -1) {
            remainder = number.substring(specialIndex);
            number = number.substring(0, specialIndex);
        }
        if (number.length() <= 5) {
        }

        if (number.startsWith(internationalPrefix) || number.startsWith("+")) {
            number = formatInternational(number);
        }
        else if (number.length() <= 11 && number.startsWith("1")) {
            // This branch is tested before the length branches, so short input starting with 1
            // lands here too: "1234" becomes "1 (234)" and "16505551234" becomes "1 (650)
            // 555-1234". Numbers over 11 digits with no prefix match no branch and stay
            // unformatted.
            String restraint = substringFrom(number, 1);
            number = "1 " + formatAreaAndLocal(restraint);
        }
        else if (number.length() <= 7) {
            number = formatLocalNumber(number);
        }
        else if (number.length() <= 10) {
            number = formatAreaAndLocal(number);
        }

        if (remainder != null && remainder.length() > 0) {
            number += remainder;
        }
        return number.trim();
    }

    //formats a number that starts with the international or plus prefix
    private String formatInternational(String input) {
        String restraint;
        String prefix;
        // Only the international prefix gets a trailing space, so "+16505551234" yields "+1 (650)
        // 555-1234"; a rest that does not start with 1 is appended as is.
        if (input.startsWith(internationalPrefix)) {
            prefix = internationalPrefix + " ";
            restraint = substringFrom(input, internationalPrefix.length());
        }
        else if (input.startsWith(plusPrefix)) {
            prefix = plusPrefix;
            restraint = substringFrom(input, plusPrefix.length());
        }
        else {
            return input;
        }

        String output;
        if (restraint.startsWith("1") && restraint.length() > 1) {
            // Past maxNationalDigits after the 1, only "1 " is inserted and the digits stay
            // ungrouped.
            if (restraint.length() <= maxNationalDigits + 1) {
                restraint = formatAreaAndLocal(substringFrom(restraint, 1));
                output = prefix + "1 " + restraint;
            }
            else {
                restraint = substringFrom(restraint, 1);
                output = prefix + "1 " + restraint;
            }
        }
        else {
            output = prefix + restraint;
        }

        return output;
    }

    //format area and local-assumes input starts with area
    private String formatAreaAndLocal(String number) {
        String local = null;
        String area = substringRange(number, 0, areaCodeLength);
        // A shorter area part keeps a space before the bracket, so "65" becomes "(65 )".
        if (3 == area.length()) {
            area = "(" + area + ")";
        }
        else if (area.length() > 0) {
            area = "(" + area + " )";
        }

        // Local digits are added only if any remain, so "650" yields just "(650)".
        if (number.length() > areaCodeLength) {
            local = formatLocalNumber(substringFrom(number, areaCodeLength));
        }

        if (null != local) {
            area += " " + local;
        }
        return area;
    }

    //format local-assumes input starts with local
    private String formatLocalNumber(String number) {
        // A dash appears only when there are subscriber digits: "555" stays "555" and "5551"
        // becomes "555-1". Digits past both group lengths are left out.
        String exchange = substringRange(number, 0, exchangeLength);
        String subscriber = substringRange(number, exchangeLength, subscriberLength);
        if (subscriber.length() > 0) {
            subscriber = "-" + subscriber;
        }
        return exchange + subscriber;
    }

    /**
     * The third argument is a length counted from index, not an end position. The range is clipped
     * to the string, and an index at or past the end gives an empty string.
     */
    private static String substringRange(String str, int index, int end) {
        int len = str.length();
        String result;
        if (index < len) {
            end = index + end;
            if (end < len) {
                result = str.substring(index, end);
            }
            else {
                result = str.substring(index);
            }
        }
        else {
            result = "";
        }
        return result;
    }

    /**
     * Gives an empty string rather than throwing when index is at or past the end.
     */
    private static String substringFrom(String str, int index) {
        return index < str.length() ? str.substring(index) : "";
    }
}
