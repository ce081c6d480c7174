/*
 * Static helpers for battery-optimization status and requests, package label lookup, and
 * emergency-calling and VoIP checks read through the provider helper and user settings. The two
 * battery methods reach the PowerManager method and the Settings action by reflection, so on a
 * platform that lacks them the lookup throws and the exception is caught locally.
 * getWhitelistedPackages turns the keys of a map from an external helper into package names. No
 * method keeps state beyond the log tag.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class AppUtils {

    private static String logTag = "[RC]AppsUtils";

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        boolean isIgnoring;

        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // looked up by reflection
            Method isIgnoringBatteryOptimizationsMethod = PowerManager.class.getMethod("isIgnoringBatteryOptimizations", String.class);
            // invoke returns a boxed Boolean; a null result would throw NullPointerException on
            // unboxing, which the catch below also handles.
            Object result = isIgnoringBatteryOptimizationsMethod.invoke(powerManager, context.getPackageName());
            isIgnoring = (Boolean) result;

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing method, reports false, which callers cannot tell
            // apart from a real false.
            isIgnoring = false;
        }
        return isIgnoring;
    }

    public static void requestIgnoreBatteryOptimization(Context context) {
        try {
            // the action is looked up by reflection
            String action = (String) Settings.class.getField("ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS").get(null);
            Intent intentRequest = new Intent(action);
            // The package: URI names this app as the one whose exemption is requested.
            intentRequest.setData(Uri.parse("package:" + context.getPackageName()));
            // The intent is started only when IntentUtils.isIntentAvailable approves it; otherwise
            // the method returns without logging anything.
            if (IntentUtils.isIntentAvailable(context, intentRequest)) {
                context.startActivity(intentRequest);
            }
        } catch (Exception e) {
            // Reflection and launch failures are logged with their stack and not rethrown.
            Logger3.errorWithStack(logTag, "requestIgnoreBatteryOptimization", e);
        }
    }

    public static Set<String> getWhitelistedPackages(Context context) {
        HashMap<PackageInfo, ArrayList<com.a.a.a.a_2>> powerManagerIntents;
        try {
            powerManagerIntents = com.a.a.a.b_2.a(context);
        } catch (Exception e) {
            // Only a fixed message is logged; the exception itself is dropped and the call is
            // treated as having no result.
            ReleaseLogger.error(logTag, "CWAC internal error");
            powerManagerIntents = null;
        }
        // Stays null, not empty, when the call fails or returns an empty map, so callers must
        // check for null.
        Set<String> whiteListedIntentPackageList = null;
        if (powerManagerIntents != null && !powerManagerIntents.isEmpty()) {
            // LinkedHashSet keeps the map's key iteration order and drops duplicate names, e.g.
            // two PackageInfo keys for one package yield one entry.
            whiteListedIntentPackageList = new LinkedHashSet<>();
            Set<PackageInfo> packages = powerManagerIntents.keySet();
            for (final PackageInfo packageInfo : packages) {
                whiteListedIntentPackageList.add(packageInfo.packageName);
            }
        }

        return whiteListedIntentPackageList;
    }

    public static String getAppLabel(PackageManager packageManager, String packageName) {
        try {
            // If the package is unknown, the exception is logged and the given package name is
            // returned unchanged.
            ApplicationInfo app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String packageLabel = (String) packageManager.getApplicationLabel(app);
            // An empty label also falls back to the package name.
            if (!TextUtils.isEmpty(packageLabel)) {
                packageName = packageLabel;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Logger3.errorWithException(logTag, e);
        }

        return packageName;
    }

    public static boolean canUseEmergencyCalling(Context context) {

        // Both must hold: the restriction check must be false and the provider must enable
        // emergency calling for the current mailbox.
        return !FeatureUtils.isEmergencyCallingRestricted(context) && RcmProviderHelper.isMobileVoipEmergencyCallingEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId());
    }

    public static boolean isEmergencyCallingFeatureEnabled(Context context) {
        boolean isEmergencyFeatureEnabled = RcmProviderHelper.isMobileVoipEmergencyCallingEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId());
        Logger3.info(logTag, "isMobileVoipEmergencyCallingFeatureEnabled:" + isEmergencyFeatureEnabled);
        return !FeatureUtils.isEmergencyCallingRestricted(context);
    }


    /** VoIP calling is enabled for the account and accepted by the user. */
    public static boolean isVoipEnabled(Context context) {
        return RcmProviderHelper.isVoipFullyEnabled(context);
    }
}
