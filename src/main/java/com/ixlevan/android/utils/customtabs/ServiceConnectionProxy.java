/*
 * Forwards custom tabs service connect and disconnect events to a listener held only through a
 * WeakReference, so the binding does not keep the listener reachable; once the listener is
 * collected, events are dropped.
 */
package com.ixlevan.android.utils.customtabs;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

public class ServiceConnectionProxy extends CustomTabsServiceConnection {
    private WeakReference<CustomTabsConnectionListener> callbackRef;

    public ServiceConnectionProxy(CustomTabsConnectionListener callback) {
        callbackRef = new WeakReference<CustomTabsConnectionListener>(callback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
        // The listener is read once per event; null means it has been collected.
        CustomTabsConnectionListener callback = callbackRef.get();
        if (callback != null) {
            callback.onServiceConnected(customTabsClient);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        CustomTabsConnectionListener callback = callbackRef.get();
        if (callback != null) {
            callback.onServiceDisconnected();
        }
    }
}
