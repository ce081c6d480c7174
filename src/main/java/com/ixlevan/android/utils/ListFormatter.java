package com.ixlevan.android.utils;

import android.text.TextUtils;

import java.util.List;

/**
 * Lists as text, for labels and spoken descriptions.
 */
public class ListFormatter {

    /** "a, b, c" */
    public static String join(List<String> items) {
        return TextUtils.join(", ", items);
    }
}
