/*
 * Scans free text one character at a time and collects runs that look like phone numbers, each
 * with its offsets in the text. extractNumbers drives the scan as a small state machine.
 * isNumberStart opens a candidate, isNumberChar decides whether the next character extends it, and
 * isValidCandidate checks each finished run by length and digit count before a Match is recorded.
 */
package com.ixlevan.android.messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PhoneNumberParser {

    /**
     * Extract the numbers inside the provided text string.
     *
     * @param text full text
     * @return The list of Match object, with the numbers found in the text and their position.
     */
    public static List<Match> extractNumbers(String text) {
        // A null or empty input gives an empty list, never null.
        List<Match> candidateNumbers = new ArrayList<Match>();
        if (StringUtils.isEmpty(text)) {
            return candidateNumbers;
        }

        StringBuffer candidate = new StringBuffer();
        // Last character examined; isNumberChar uses it to refuse doubled separators such as two
        // dashes.
        char prevC = 0;
        // -1 means no candidate is open; otherwise this is the offset of the candidate's first
        // character.
        int startIndex = -1;
        boolean hasCountryCode = false;
        char c;

        for (int index = 0; index < text.length(); index++) {
            c = text.charAt(index);

            if (startIndex == -1) {
                // we didn't start a number, but detected that a number starts
                if (isNumberStart(c)) {
                    candidate.append(c);
                    // A leading plus raises the length and digit minimum in isValidCandidate from
                    // 3 to 10.
                    hasCountryCode = (c == '+') ? true : false;
                    startIndex = index;
                    prevC = c;
                }
            }
            else {
                if (isNumberChar(c, prevC)) {
                    candidate.append(c);
                }
                else {
                    // A character that cannot continue the run but can start one closes the
                    // current candidate and opens the next at this index. Example: "555+1" gives
                    // "555" at 0..3, then opens "+1" at 3.
                    if (isNumberStart(c)) {
                        if (isValidCandidate(candidate, hasCountryCode)) {
                            // end is exclusive: the offset of the first character that is not part
                            // of the number.
                            Match match = new Match(startIndex, index, candidate.toString());
                            candidateNumbers.add(match);
                        }
                        candidate.setLength(0);
                        candidate.append(c);
                        hasCountryCode = (c == '+') ? true : false;
                        startIndex = index;
                    }
                    else {
                        // we don't append the char because it is not part of the number
                        if (isValidCandidate(candidate, hasCountryCode)) {
                            Match match = new Match(startIndex, index, candidate.toString());
                            candidateNumbers.add(match);
                        }
                        // Back to the idle state, so the next start character opens a fresh
                        // candidate.
                        candidate.setLength(0);
                        hasCountryCode = false;
                        startIndex = -1;
                    }
                }
                prevC = c;
            }
        }

        // in the case when we reached the end of the candidate but didn't detect a valid character yet
        if (isValidCandidate(candidate, hasCountryCode)) {
            // The open candidate runs to the end of the text, so its end is text.length(). If no
            // candidate is open, the buffer is empty and fails validation.
            Match match = new Match(startIndex, text.length(), candidate.toString());
            candidateNumbers.add(match);
        }

        return candidateNumbers;
    }

    /**
     * Accepts a run only if both its total length and its digit count reach 3, or 10 when it began
     * with '+'. Separators count toward length but not toward digits, so "1-2" has length 3 but
     * only 2 digits and is rejected.
     */
    private static boolean isValidCandidate(StringBuffer candidate, boolean hasCountryCode) {
        String candidateString = candidate.toString();
        if (candidateString.length() >= (hasCountryCode ? 10 : 3)) {
            int digitCount = 0;
            for (int index = 0; index < candidateString.length(); index++) {
                char c = candidateString.charAt(index);
                if (Character.isDigit(c)) {
                    digitCount++;
                }
            }

            if (digitCount >= (hasCountryCode ? 10 : 3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Digits always continue a number. '(', ')', '-' and a space continue it unless the previous
     * character was the same symbol. Example: in "555  1" the second space ends the candidate "555
     * ".
     */
    private static boolean isNumberChar(char c, char previous) {
        boolean valid = false;
        if (Character.isDigit(c)) {
            valid = true;
        }
        else if ((c == '(') && previous != '(') {
            valid = true;
        }
        else if ((c == ')') && previous != ')') {
            valid = true;
        }
        else if ((c == ' ') && (previous != ' ') && (previous != ',')) {
            valid = true;
        }
        else if ((c == '-') && (previous != '-')) {
            valid = true;
        }

        return valid;
    }

    /**
     * ')', '-' and a space can only continue a candidate, never open one.
     */
    private static boolean isNumberStart(char c) {
        return Character.isDigit(c) || c == '+' || c == '(';
    }

    /**
     * start is inclusive and end exclusive, both offsets into the scanned text; text is the raw
     * run including any separators.
     */
    static class Match {

        public int start;
        public int end;
        public String text;

        Match(int start, int end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }
}
