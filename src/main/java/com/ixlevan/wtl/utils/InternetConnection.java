/*
 * Static helpers that query the Android connectivity and telephony services through the shared
 * WtlInstance context. They answer whether a network is up and which NetUtils network-type
 * constant describes it.
 */
package com.ixlevan.wtl.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ixlevan.wtl.WtlInstance;

public class InternetConnection {
    /**
     * True while the active network is connected or connecting. False when there is no active
     * network.
     */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) WtlInstance.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Returns NETWORK_TYPE_UNKNOWN when either system service is unavailable. Otherwise combines
     * the active network's transport with the radio type reported by TelephonyManager.
     */
    public static int getCurrentNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) WtlInstance.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager)WtlInstance.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if( cm == null || tm == null )
            return NetUtils.NETWORK_TYPE_UNKNOWN;
        else
            return getNetworkTypeByNetworkInfoAndRadioType(cm.getActiveNetworkInfo(), tm.getNetworkType());
    }

    /**
     * The radio type matters only for mobile transport, and Wi-Fi ignores it. Example: TYPE_MOBILE
     * with NETWORK_TYPE_HSPAP gives NETWORK_TYPE_WWAN3G. A null info, or any other transport,
     * stays NETWORK_TYPE_UNKNOWN.
     */
    private static int getNetworkTypeByNetworkInfoAndRadioType(NetworkInfo info, int radioType)
    {
        int networkType = NetUtils.NETWORK_TYPE_UNKNOWN;
        if( info != null ) {
            if( info.getType() == ConnectivityManager.TYPE_WIFI)
                networkType = NetUtils.NETWORK_TYPE_WIFI;
            else if( info.getType() == ConnectivityManager.TYPE_MOBILE ) {
                switch( radioType ) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = NetUtils.NETWORK_TYPE_WWAN4G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkType = NetUtils.NETWORK_TYPE_WWAN3G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = NetUtils.NETWORK_TYPE_WWAN2G;
                        break;
                    // Mobile radio types not listed above, including TelephonyManager's unknown
                    // type, fall back to generic NETWORK_TYPE_WWAN rather than UNKNOWN.
                    default:
                        networkType = NetUtils.NETWORK_TYPE_WWAN;
                        break;
                }
            }
        }
        return networkType;
    }

}
