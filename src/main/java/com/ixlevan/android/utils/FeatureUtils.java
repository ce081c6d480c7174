package com.ixlevan.android.utils;

import android.content.Context;

import com.ixlevan.android.encryption.GeneralSettings;

/**
 * Device features: the network checks of NetworkUtils (inherited) and the feature checks below.
 */
public class FeatureUtils extends NetworkUtils {

    public static boolean isInOfflineMode(Context context) {
        return isOfflineMode(context);
    }

    public static boolean isKeypadExtraEnabled(Context context) {
        return isFeatureEnabled(context);
    }

    /** VoIP emergency calls are restricted where the device has no network to place them on. */
    public static boolean isEmergencyCallingRestricted(Context context) {
        return isAirplaneModeOn(context) || !isNetworkConnected(context);
    }

    public static boolean isSmsCapable(Context context) {
        return isTelephonySupported(context);
    }

    /** Checking for other apps that intercept calls needs the setting and native telephony. */
    public static boolean isInterceptCheckingAllowed(Context context) {
        return GeneralSettings.getInstance().isNeedCheckCallIntercept() && isTelephonySupported(context);
    }
}
