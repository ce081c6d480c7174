/*
 * Turns a string of hex digit pairs into text by XORing each character with bits of a running key,
 * which is updated from each input character. The one-argument form supplies a fixed seed and
 * multipliers.
 */
package com.ixlevan.android.utils;

public class StringDecryptor
{
    public static String decrypt(String str)
    {
        return decrypt(str, 234, 34, 902);
    }

    public static String decrypt(String str, int r, int c1, int c2)
    {
        long c = r;
        // The input needs an even number of hex digits; each pair becomes one char in the range
        // 0-255.
        String string = hexToString(str);
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < string.length(); i++)
        {
            // The key is masked to 0xFFF, so (c >> 8) & 0xFF is 0-15 and only the low four bits
            // change. With seed 234, the first char passes unchanged.
            result.append((char) (((string.charAt(i)) ^ ((c >> 8) & 0xFF))));
            c = (((string.charAt(i)) + c) * c1 + c2) & 0xFFF;
        }
        return result.toString();
    }

    private static String hexToString(String str)
    {
        StringBuffer sb = new StringBuffer();
        byte[] bytes = str.getBytes();
        for (int i = 0; i < str.length(); i += 2)
        {
            String hex = new String(bytes, i, 2);
            sb.append((char) Integer.valueOf(hex, 16).intValue());
        }
        return sb.toString();
    }
}
