/*
 * Receives the custom tabs client once a service binds, and its disconnection.
 */
package com.ixlevan.android.utils.customtabs;

import android.support.customtabs.CustomTabsClient;

public interface CustomTabsConnectionListener {
    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}
