/*
 * Keeps Wi-Fi awake while the device is on a Wi-Fi network by driving a WifiSleepPolicyObserver.
 * startWatching applies the override only when Wi-Fi is enabled and the active network is Wi-Fi,
 * and stopWatching restores the saved policy. The watching flag makes repeated calls of either
 * method harmless.
 */
package com.lorsatec.android.utils.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lorsatec.android.logging.Logger;

public class WifiWatcher {

    private static final String TAG = "[RC]WiFiWatcher";
    /**
     * True between a successful startWatching and the next stopWatching; it is guarded by this
     * object's lock.
     */
    private boolean watching = false;

    private Context context;
    private WifiSleepPolicyObserver sleepPolicyObserver;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    public WifiWatcher(Context context) {
        this.context = context;
        // The observer is created here, so the Handler inside it binds to the thread running this
        // constructor.
        this.sleepPolicyObserver = new WifiSleepPolicyObserver();
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public synchronized void startWatching() {
        boolean wifiEnabled = isWifiEnabled();
        boolean wifiConnected = isNetworkConnected();
        Logger.info(TAG, "startWatching(), isWatching : "+isWatching()+", wifiEnabled : "+wifiEnabled+", wifiConnected : "+wifiConnected);
        // If Wi-Fi is off or another network type is active, nothing happens, and a later call may
        // try again.
        if (!isWatching() && wifiEnabled && wifiConnected) {
            watching = true;
            sleepPolicyObserver.keepWifiAwake();
        }
    }

    public synchronized void stopWatching() {
        Logger.info(TAG, "stopWatching(), isWatching : "+isWatching());
        if (isWatching()) {
            watching = false;
            sleepPolicyObserver.restoreSleepPolicy();
        }
    }

    private synchronized boolean isWatching() {
        return watching;
    }

    private boolean isWifiEnabled() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    private boolean isNetworkConnected() {
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A connection that is still being set up counts, so the override can start before
            // Wi-Fi is fully connected.
            return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting();
        }
        return false;
    }
}
