/*
 * Static helpers shared by activities: portrait locking on phones, display-cutout modes, telecom
 * package checks, and logging out. Logout clears stored user state through clearUserData, then
 * restarts the app, either directly on the calling thread or on a one-off background thread that
 * first sends the UI to password reset.
 */
package com.ixlevan.android.utils.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.http.StatusResolver;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.wtl.utils.AccountManagment;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityUtils {

    public static void lockPortraitIfPhone(Activity activity) {
        // Tablet status comes from a boolean resource, which can differ by device configuration;
        // only phones are locked to portrait.
        if (!isTablet()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static boolean isTablet() {
        return IxleVanApp.getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isTelecomPackage(String packageName) {
        // Comparison ignores case; a null name matches none of the three and returns false.
        return "com.android.phone".equalsIgnoreCase(packageName) || "com.android.telecomm".equalsIgnoreCase(packageName) ||
                "com.android.server.telecom".equalsIgnoreCase(packageName);
    }

    /**
     * Load preferred telecommunication activities.
     *
     * @param filters     - inner
     * @param activities  - to load data in
     * @param ctx         - context
     */
    public static void loadPreferredTelecomActivities(List<IntentFilter> filters,
                                                      List<ComponentName> activities,
                                                      Context ctx) {
        // Tries the three telecom packages in order and stops at the first that adds entries. The
        // platform appends to activities, so a list that already holds entries ends the fallback
        // after the first query; filters receives the matching intent filters.
        PackageManager pm = ctx.getPackageManager();
        pm.getPreferredActivities(filters, activities, "com.android.phone");

        if (activities.size() == 0) {
            pm.getPreferredActivities(filters, activities, "com.android.telecomm");
        }

        if (activities.size() == 0) {
            pm.getPreferredActivities(filters, activities, "com.android.server.telecom");
        }
    }

    public static void logout(Context context) {
        // Runs on the caller's thread; the login number and extension are read after clearing,
        // just before the restart.
        clearUserData(context);

        IxleVanApp.restartApplication(RcmProviderHelper.getLoginNumber(context),
                RcmProviderHelper.getLoginExt(context), "", false, true, true, context);
    }

    public static void logoutAsync(final Context context) {
        // A fresh single-thread executor runs the one task; shutdown right after lets that queued
        // task finish and then ends the thread, so each call creates and discards its own thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The UI moves to password reset before data is cleared and the session is logged
                // out.
                IxleVanApp.restartApplicationUiGoToResetPassword(context);
                clearUserData(context);

                IxleVanApp.logout(true, context);
            }
        });
        executor.shutdown();
    }

    /**
     * Resets the phone number, SSO and setup flags, marks logout as started, then resets the
     * account, empties presence data and finally removes the device account.
     */
    private static void clearUserData(Context context) {
        StatusResolver.lastChecked = 0L;
        GeneralSettings.getInstance().setPhoneNumber("");
        GeneralSettings.getInstance().setSsoLogin(false);
        UserSettings.getInstanceFor(context).setExpressSetupKey(false);

        UserSettings.getInstance().setSsoTrialUpgradeNow(false);
        UserSettings.getInstance().setSsoExpressSetupNow(false);
        Logger3.verbose("[RC]ActivityUtils", "user logout");
        GeneralSettings.getInstance().setLogoutStart(true);

        AccountResetter.reset(context);
        PresenceDataStore.getInstance().clear();
        // remove RC account from setting on device
        AccountManagment.removeAccount(context);
    }

    @TargetApi(28)
    public static void useShortEdgesCutout(Window window) {
        // Both cutout methods change the window only on API 28 and later; earlier levels keep
        // their layout. Short-edges mode lets content extend into the cutout on the short edges,
        // while NEVER keeps content out of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

    @TargetApi(28)
    public static void avoidDisplayCutout(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            window.setAttributes(lp);
        }
    }

    public static boolean isOreoOrNewer() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
    }

}
