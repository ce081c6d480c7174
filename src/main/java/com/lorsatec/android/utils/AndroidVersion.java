package com.lorsatec.android.utils;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;

import com.lorsatec.android.logging.Logger3;

/**
 * Platform version checks, and the list view set-up that old platforms need.
 */
public final class AndroidVersion {
    /** Below this level a list drew its scroll cache in black over custom backgrounds. */
    private static final int LIST_CACHE_FIX_LEVEL = 14;

    private AndroidVersion() {
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean supportsApiLevel(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    /** Makes the list's scroll cache transparent on platforms older than level 14. */
    public static void setupListView(View listView, String tag) {
        if (listView instanceof AbsListView && getSdkInt() < LIST_CACHE_FIX_LEVEL) {
            ((AbsListView) listView).setCacheColorHint(Color.TRANSPARENT);
            Logger3.verbose(tag, "list scroll cache set transparent");
        }
    }

    public static void configureListView(View listView, String tag) {
        setupListView(listView, tag);
    }

    public static void attachTo(View listView, String tag) {
        setupListView(listView, tag);
    }

    public static void attachLogTag(View listView, String tag) {
        setupListView(listView, tag);
    }

    public static void applyLogTag(View listView, String tag) {
        setupListView(listView, tag);
    }

    public static void applyListViewWorkaround(View listView, String tag) {
        setupListView(listView, tag);
    }
}
