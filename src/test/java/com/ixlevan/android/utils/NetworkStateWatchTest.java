/*
 * Tests how connectivity changes reach the app. connect() makes the shadow ConnectivityManager
 * report a connected network of the given type. The first test delivers CONNECTIVITY_ACTION to
 * NetworkStateObserver and checks both the broadcast it sends on and what NetworkUtils then
 * reports. The second switches between mobile, disconnected and absent network info and checks
 * NetworkUtils after each change.
 */
package com.ixlevan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateWatchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's ConnectivityManager; setting its active network info is how each
     * test changes the network.
     */
    private final ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

    private void connect(int type) {
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void aConnectivityChangeIsPassedOnAndTheNewNetworkIsRead() {
        connect(ConnectivityManager.TYPE_WIFI);
        // The observer is created and called directly with the system action, without being
        // registered.
        new NetworkStateObserver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast sent is checked, so any earlier entries in the list don't
        // matter.
        assertEquals("com.ixlevan.android.intent.action.NETWORK_STATE_CHANGED", sent.get(sent.size() - 1).getAction());
        assertEquals(NetworkUtils.NetworkType.WIFI, NetworkUtils.getNetworkType());
        assertTrue(NetworkUtils.isNetworkAvailable());
        assertFalse(NetworkUtils.isCellularNetwork(app));
    }

    @Test
    public void mobileAndLostConnectionsAreTold() {
        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(NetworkUtils.NetworkType.MOBILE, NetworkUtils.getNetworkType());
        assertTrue(NetworkUtils.isCellularNetwork(app));

        // A Wi-Fi info that is disconnected and not available must read as NONE, and a missing
        // (null) info as not connected.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertEquals(NetworkUtils.NetworkType.NONE, NetworkUtils.getNetworkType());
        assertFalse(NetworkUtils.isNetworkAvailable());
        connectivity.setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkConnected(app));
    }
}
