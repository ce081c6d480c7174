/*
 * Scrambles a string with three random padding values. The padding values are formatted, scrambled
 * with the caller's key triple, and placed in a header with a fixed prefix ahead of the scrambled
 * payload. keyedCharTransform performs both scrambles using a rolling 12-bit key.
 */
package com.lorsatec.android.utils;

import java.security.SecureRandom;

class PayloadEncoder {
    static String encodePayload(String payload, int key0, int key1, int key2) {
        String result = null;

        // A null payload returns null right away.
        if (payload == null) {
            return result;
        }

        int padding0 = randomPadding();
        int padding1 = randomPadding();
        int padding2 = randomPadding();

        String payLoadArea = keyedCharTransform(payload, padding0, padding1, padding2);

        String paddingArea = String.format("", padding0)
                + String.format("", padding1)
                + String.format("", padding2);

        paddingArea = keyedCharTransform(paddingArea, key0, key1, key2);
        if (paddingArea == null) {
            return result;
        }

        paddingArea = "CDEP"
                + "" + "1"
                + paddingArea;

        String response = paddingArea + payLoadArea;

        result = response;

        return result;

    }


    static String keyedCharTransform(String input, int key0, int key1, int key2) {
        int curKey = key0;
        StringBuffer out = new StringBuffer();
        if (input != null) {
            int len = input.length();
            char[] rawChars = input.toCharArray();
            if (len > 0) {
                for (int index = 0; index < len; ++index) {
                    int result = 0;
                    // Each char is XORed with bits 8 and up of the current key. After the first
                    // char the key is masked to 12 bits, so this value is 0 to 15; for example,
                    // key 0x123 gives 1. The key then advances from the scrambled char.
                    result = 0x00FF & (curKey >> 8);
                    result = (char) (rawChars[index] ^ (result));

                    curKey = (curKey + result) * key1 + key2;
                    curKey = curKey & 0xFFF;

                    out.append(String.format("" + "", (char) result));
                }
            }
        }
        return out.toString();
    }

    static int randomPadding() {
        SecureRandom random = new SecureRandom();
        byte[] rawRandomBytes = new byte[20];
        random.nextBytes(rawRandomBytes);
        double d = random.nextDouble();
        // nextDouble is in [0,1), so pad runs from 4 to 4095 and fits the 12-bit key range.
        int pad = 4 + (int)(d * 4092);
        return pad;
    }

}
