package com.ixlevan.android.contacts.device.model;

/**
 * Sort order of names: texts starting with a letter come before the others, then alphabetical
 * order; null and empty texts come last.
 */
public class TextComparator
{
    public static int compare(String a, String b, boolean ignoreCase)
    {
        boolean emptyA = a == null || a.trim().isEmpty();
        boolean emptyB = b == null || b.trim().isEmpty();
        if (emptyA || emptyB)
        {
            return emptyA == emptyB ? 0 : emptyA ? 1 : -1;
        }
        a = a.trim();
        b = b.trim();
        boolean letterA = Character.isLetter(a.charAt(0));
        boolean letterB = Character.isLetter(b.charAt(0));
        if (letterA != letterB)
        {
            return letterA ? -1 : 1;
        }
        return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
    }
}
