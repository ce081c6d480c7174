/*
 * Holds contact constants: the contacts content URI and a pattern that matches a leading ASCII
 * letter.
 */
package com.ixlevan.android.utils;

import android.net.Uri;

import java.util.regex.Pattern;

public class ContactConstants {
    public static final Uri contactsUri = Uri.parse("content://com.android.contacts/contacts");
    private static final Pattern alphaPattern = Pattern.compile("^[A-Za-z]");
}
