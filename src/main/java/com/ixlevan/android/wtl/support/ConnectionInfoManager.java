/*
 * Decides whether the current network can carry the app's calls and reports network details.
 * isConnected takes the active network and applies isNetworkUsable. That check requires a
 * connection, extra conditions for mobile network types, and at least one non-loopback interface
 * address. For mobile, the secure SIP setting or the incoming-calls setting must be on, and the
 * radio type must pass isMobileNetworkValid, which rejects GPRS and accepts EDGE only when a
 * setting includes it. The other public methods report Wi-Fi, mobile availability, the mobile data
 * switch, and a numeric network class.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.sip.service.SipStatusFlags;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.voip.SipAccountConfig;
import com.ixlevan.wtl.utils.NetUtils;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class ConnectionInfoManager {

	private static final String TAG = "[RC]ConnectionInfoManager";

	/**
	 * May be null if the service is unavailable. isConnected then returns true, isWifiConnected
	 * false and getNetworkClass 5.
	 */
	private ConnectivityManager connectivityManager = null;

	private TelephonyManager telephonyManager = null;
	private SipStatusFlags voipService;

	public ConnectionInfoManager(Context context) {
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
        voipService = new SipAccountConfig(IxleVanApp.getAppContext());
    }

	/**
	 * Only GPRS and EDGE are inspected; any other radio type, or a missing telephony manager,
	 * counts as valid.
	 */
	private boolean isMobileNetworkValid() {
		if (telephonyManager != null) {
			int netType = telephonyManager.getNetworkType();
			switch (netType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				Logger3.verbose(TAG, "isValidMobileNetwork:No:GPRS");
				return false;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				if (RcmProviderHelper.isEdgeIncludedInMobVoip(IxleVanApp
						.getAppContext())) {
					Logger3.verbose(TAG,
							"isValidMobileNetwork:Yes:EDGE included");
					return true;
				} else {
					Logger3.verbose(TAG, "isValidMobileNetwork:No:EDGE");
					return false;
				}
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Treats the DUN, HIPRI, MMS and SUPL mobile variants the same as plain mobile.
	 */
	private boolean isAllowedNetworkType(NetworkInfo info) {
		int type = info.getType();
		return (type == ConnectivityManager.TYPE_MOBILE
				|| type == ConnectivityManager.TYPE_MOBILE_DUN
				|| type == ConnectivityManager.TYPE_MOBILE_HIPRI
				|| type == ConnectivityManager.TYPE_MOBILE_MMS || type == ConnectivityManager.TYPE_MOBILE_SUPL);
	}

	/**
	 * Because && binds tighter than ||, this reads as (no info, or connected and (not mobile, or
	 * (secure or incoming enabled) and valid radio)), and then also requires an address. With no
	 * active network, only the address check decides. A connected LTE link with both settings off
	 * gives false.
	 */
	private boolean isNetworkUsable(NetworkInfo info) {
		return (info == null || info.isConnected()
                                        && (isAllowedNetworkType(info) == false
                                           || (voipService.isSecure() || RcmProviderHelper.isUserIncomingCallsEnabled(IxleVanApp.getAppContext())) && isMobileNetworkValid()))
                && hasNonLoopbackAddress();
	}

	boolean isConnected() {
		if (connectivityManager != null) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			return isNetworkUsable(info);
		} else {
			return true;
		}
	}

	/**
	 * Any non-loopback address on any interface is enough. Errors while enumerating interfaces are
	 * logged and give false.
	 */
	private boolean hasNonLoopbackAddress() {
		try {
			final Enumeration<NetworkInterface> ifList = NetworkInterface
					.getNetworkInterfaces();
			while (ifList.hasMoreElements()) {
				final NetworkInterface iface = ifList.nextElement();
				final Enumeration<InetAddress> addrList = iface
						.getInetAddresses();
				while (addrList.hasMoreElements()) {
					final InetAddress addr = addrList.nextElement();
					if (!addr.isLoopbackAddress()) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			Logger3.error(TAG, ex.toString());
		}

		return false;
	}

	/**
	 * Calls the non-public getMobileDataEnabled by reflection on the manager's runtime class. Any
	 * failure, such as a missing method or access error, is logged and reported as disabled.
	 */
	public boolean isMobileDataEnabled() {
		boolean mobileDataEnabled = false; // Assume disabled
		try {
			Class<?> cmClass = Class.forName(connectivityManager.getClass()
					.getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the method callable
			// get the setting for "mobile data"
			mobileDataEnabled = (Boolean) method.invoke(connectivityManager);
		} catch (Exception e) {
			Logger3.errorWithStack(TAG, "isMobileDataEnable error", e);
		}
		return mobileDataEnabled;
	}

	public boolean isMobileAvailable() {
        NetworkInfo mobile = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.isAvailable();
	}

	/**
	 * True when NetUtils maps the current radio type to class 3.
	 */
	public boolean isNetwork3G() {
		return telephonyManager != null
				&& NetUtils.getRadioNetworkClass(telephonyManager
						.getNetworkType()) == 3;
	}

    public boolean isWifiConnected() {
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager
                    .getActiveNetworkInfo();
            return info != null
                    && info.getType() == ConnectivityManager.TYPE_WIFI;
        } else {
            return false;
        }
    }

	// 0 = Wi-Fi, 1 = other mobile, 2 = 2G, 3 = 3G, 4 = LTE, 5 = none or other
	private int classifyNetwork(NetworkInfo info, int radioNetworkType) {
        // Worked cases: Wi-Fi gives 0 and an ethernet or other non-mobile type gives 5.
        // TYPE_MOBILE on HSPA gives 3, on LTE gives 4, and on an unlisted radio type gives 1. Only
        // plain TYPE_MOBILE is classified by radio; the other mobile variants fall into 5.
        return info == null ? 5 :
                (info.getType() == ConnectivityManager.TYPE_WIFI ? 0 : (info
                        .getType() != ConnectivityManager.TYPE_MOBILE ? 5 : (radioNetworkType == TelephonyManager.NETWORK_TYPE_GPRS
                        || radioNetworkType == TelephonyManager.NETWORK_TYPE_EDGE
                        || radioNetworkType == TelephonyManager.NETWORK_TYPE_CDMA
                        || radioNetworkType == TelephonyManager.NETWORK_TYPE_1xRTT
                        || radioNetworkType == TelephonyManager.NETWORK_TYPE_IDEN ? 2
                        : (radioNetworkType == TelephonyManager.NETWORK_TYPE_UMTS
                        || radioNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || radioNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_A
                        || radioNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA
                        || radioNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA
                        || radioNetworkType == TelephonyManager.NETWORK_TYPE_HSPA
                        || radioNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_B
                        || radioNetworkType == TelephonyManager.NETWORK_TYPE_EHRPD
                        || radioNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP ? 3
                        : (radioNetworkType == TelephonyManager.NETWORK_TYPE_LTE ? 4
                        : 1)))));
	}

	/**
	 * Returns 5 when either system manager is unavailable.
	 */
	public int getNetworkClass() {
		return (connectivityManager == null || telephonyManager == null) ? 5
				: classifyNetwork(connectivityManager.getActiveNetworkInfo(),
						telephonyManager.getNetworkType());
	}

}
