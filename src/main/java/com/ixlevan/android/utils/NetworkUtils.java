/*
 * Answers questions about connectivity, telephony and VoIP state for other classes, mostly as
 * static boolean checks. Most checks come down to getNetworkType, which maps the active
 * NetworkInfo to a NetworkType, so "available", "connected" and "offline" are all the same test.
 * Telephony checks build on one another: supported needs the system feature and a phone type, and
 * available also needs a ready SIM. The VoIP answers are read from RcmProviderHelper and
 * SpecialNumberCache.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.ringout.SpecialNumberCache;
import com.ixlevan.wtl.internal.RcRegistrationManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Network state of the device, read from the system's ConnectivityManager and TelephonyManager.
 * The calls without a context use the application context.
 */
public class NetworkUtils {

    /** NONE: no connection; FULL: connected over another transport (ethernet, VPN...). */
    public enum NetworkType { NONE, MOBILE, WIFI, FULL, SERVERREQUEST }

    /**
     * DUAL when the active link has both IPv4 and routable IPv6 addresses.
     */
    public enum IpAddressType { IPV4, DUAL, IPV6 }

    /**
     * Null when there is no connectivity service or no active network; callers treat that as NONE
     * or as an empty name.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static NetworkType getNetworkType() {
        return getNetworkType(IxleVanApp.getAppContext());
    }

    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is only connecting counts as NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            default:
                // For example ethernet, VPN or bluetooth; SERVERREQUEST is never returned by this
                // method.
                return NetworkType.FULL;
        }
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(IxleVanApp.getAppContext());
    }

    public static boolean isNetworkAvailable(Context context) {
        // True for any connected transport, not only Wi-Fi or mobile.
        return getNetworkType(context) != NetworkType.NONE;
    }

    public static boolean isConnected() {
        return isNetworkAvailable();
    }

    public static boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /** Reachability as reported to the server: the network type's name. */
    public static NetworkType getReachability() {
        return getNetworkType();
    }

    public static IpAddressType getIpAddressType() {
        boolean v4 = false;
        boolean v6 = false;
        Context context = IxleVanApp.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork is read twice; a null network or manager leaves link null, and the
        // result is then IPV4.
        LinkProperties link = cm == null || cm.getActiveNetwork() == null ? null : cm.getLinkProperties(cm.getActiveNetwork());
        if (link != null) {
            for (android.net.LinkAddress address : link.getLinkAddresses()) {
                InetAddress ip = address.getAddress();
                v4 |= ip instanceof Inet4Address;
                v6 |= ip instanceof Inet6Address && !ip.isLinkLocalAddress();
            }
        }
        if (v4 && v6) {
            return IpAddressType.DUAL;
        }
        // With no addresses at all, neither flag is set and the answer is IPV4.
        return v6 ? IpAddressType.IPV6 : IpAddressType.IPV4;
    }

    /** VoIP is restricted when the user's VoIP settings don't allow it on the current network. */
    public static boolean isVoipRestricted() {
        return !SpecialNumberCache.isVoipActiveOnCurrentNetwork();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, that is off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isCellularNetwork(Context context) {
        return getNetworkType(context) == NetworkType.MOBILE;
    }

    public static boolean isMobileDataAvailable(Context context) {
        TelephonyManager tm = telephony(context);
        // Reports the cellular data bearer even while Wi-Fi is the active network.
        return tm != null && tm.getDataState() == TelephonyManager.DATA_CONNECTED;
    }

    public static boolean isMobileNetworkSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isTelephonySupported(Context context) {
        TelephonyManager tm = telephony(context);
        // Needs both the telephony feature and a phone type other than NONE, so a device that
        // declares telephony but has no radio type is not supported.
        return isMobileNetworkSupported(context) && tm != null
                && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** A telephony device with a SIM that is ready. */
    public static boolean isTelephonyAvailable(Context context) {
        TelephonyManager tm = telephony(context);
        // tm cannot be null here: isTelephonySupported returns false first when it is.
        return isTelephonySupported(context) && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** Native calls need telephony unless VoIP can carry them. */
    public static boolean isTelephonyRequired(Context context) {
        return !RcmProviderHelper.isVoipFullyEnabled(context);
    }

    public static boolean isVoiceCapable(Context context) {
        TelephonyManager tm = telephony(context);
        return tm != null && tm.isVoiceCapable();
    }

    /** No network. (IxleVanApp.offlineMode is what the lists set during an edit session, whose delete asks this.) */
    public static boolean isOfflineMode(Context context) {
        // Derived only from connectivity, so it is true exactly when getNetworkType gives NONE.
        return !isNetworkAvailable(context);
    }

    /** The in-call extra keypad's features need VoIP. */
    public static boolean isFeatureEnabled(Context context) {
        return RcmProviderHelper.isVoipFullyEnabled(context);
    }

    public static String getNetworkName(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Empty when there is no active network; otherwise the system's type name, such as WIFI or
        // MOBILE.
        return info == null ? "" : info.getTypeName();
    }

    public static String getMobileNetworkName(Context context) {
        TelephonyManager tm = telephony(context);
        // Empty when there is no telephony service; the operator name can also be empty without a
        // SIM or network.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public static String getRegion(Context context) {
        return UserInfoUtils.getRegion(context);
    }

    public static String getVoipConfigDump(Context context) {
        // One "label:value" line per item, for diagnostics; the first line combines the enum and
        // the system type name.
        return "Network:" + getNetworkType(context) + " (" + getNetworkName(context) + ")"
                + "\nVoIP TOS:" + RcmProviderHelper.isVoipEnabledForTos(context)
                + "\nVoIP fully enabled:" + RcmProviderHelper.isVoipFullyEnabled(context)
                + "\nVoIP over WiFi:" + RcmProviderHelper.isUserWifiVoipEnabled(context)
                + "\nVoIP over 3G/4G:" + RcmProviderHelper.isUser3g4gVoipEnabled(context)
                + "\nVoIP restricted:" + isVoipRestricted();
    }

    public static String getRegisterExpiration(Context context) {
        return String.valueOf(RcRegistrationManager.getRegExpireInterval());
    }

    /** No SIP port is forced by this client: the account's own ports are used. */
    public static String getForcedSipPort(Context context) {
        // A fixed text; the context is not used.
        return "none";
    }

    private static TelephonyManager telephony(Context context) {
        // May be null on devices without a telephony service, which is why callers check tm.
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
