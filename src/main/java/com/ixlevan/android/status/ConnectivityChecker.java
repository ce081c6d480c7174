/*
 * Reports connectivity by asking PermissionControl whether SMS or pager features are enabled,
 * through one eagerly created shared instance.
 */
package com.ixlevan.android.status;

import android.content.Context;

public class ConnectivityChecker {

    private static final ConnectivityChecker instance = new ConnectivityChecker();

    public static ConnectivityChecker getInstance() {
        return instance;
    }

    public boolean isConnected(Context context) {
        // Short-circuits: when inbound SMS is enabled, the pager check is never made.
        return PermissionControl.getInstance().isInboundSmsEnabled(context)
                || PermissionControl.getInstance().isPagerReceivingEnabled(context);
    }

    // Both checks always run; the result is true if either is enabled.
    public boolean hasNetworkConnection(Context baseContext) {
        boolean isLocalSmsEnabled = PermissionControl.getInstance().isLocalSmsEnabled(baseContext);
        boolean isPagerEnabled = PermissionControl.getInstance().isPagerEnabled(baseContext);
        return isLocalSmsEnabled || isPagerEnabled;
    }


    /**
     * Gives the same answer as hasNetworkConnection.
     */
    public boolean isNetworkReady(Context baseContext) {
        return hasNetworkConnection(baseContext);
    }
}
