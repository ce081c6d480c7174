package com.ixlevan.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorsatec.android.logging.Logger3;

/**
 * Starts other apps, or their store pages so that the user can install them.
 */
public class InstallUtils {
    private static final String TAG = "[RC]InstallUtils";

    /** @return false when no app handles the intent (logged, nothing thrown) */
    public static boolean startActivitySafely(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger3.warn(TAG, "No activity for " + intent + ": " + e.getMessage());
            return false;
        }
    }

    /** The store app's page of the package, or the web store when no store app is installed. */
    public static void openStorePage(Context context, String packageName) {
        if (!startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            startActivitySafely(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
