/*
 * Starts a companion app by package name, using its launch intent with any extras merged in when
 * the package manager has one. Otherwise it opens a market URI for the store page, and if nothing
 * handles that, the same page in the browser. Each start adds FLAG_ACTIVITY_NEW_TASK, so a
 * non-activity context can start it.
 */
package com.ixlevan.android.communicate.thirdpartyapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lorsatec.android.logging.Logger3;

/**
 * Opens a companion app when it is installed, else its store page.
 */
public class ThirdPartyAppLauncher {
    private static final String TAG = "[RC]ThirdPartyAppLauncher";
    /** The companion app offered by the force-upgrade dialog. */
    public static final String UPGRADE_PACKAGE = "com.ixlevan.android.upgrade";

    protected final Context context;
    protected final String packageName;

    public ThirdPartyAppLauncher(Context context) {
        this(context, UPGRADE_PACKAGE);
    }

    protected ThirdPartyAppLauncher(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public boolean isInstalled() {
        return isInstalled(context, packageName);
    }

    /**
     * Installed means the package manager knows the package, whether or not it has a launch
     * activity.
     */
    static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void launch() {
        launch(null);
    }

    /**
     * Starts the app with the given extras, or opens the store page when it can't be started.
     */
    void launch(Intent extras) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // There is no launch intent when the package is absent or has no launcher activity; any
        // extras are dropped then.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        } else if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger3.warn(TAG, "no store app, opening the store page in the browser");
            // If no browser handles this either, the ActivityNotFoundException reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
