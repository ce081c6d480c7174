/*
 * Maps a numeric command id to the sync status stored for its group, read through
 * RcmProviderHelper by a fixed key. A single shared instance serves all callers.
 */
package com.ixlevan.android.http;

import android.content.Context;

import com.ixlevan.android.provider.RcmProviderHelper;

public class StatusResolver {
    public static long lastChecked = 0;
    private static StatusResolver instance;

    private StatusResolver() {
    }

    /**
     * Synchronized so that two threads calling at once still create just one instance.
     */
    public static synchronized StatusResolver getInstance() {
        if (instance == null) {
            instance = new StatusResolver();
        }
        return instance;
    }

    // Returns the stored sync status of the group a command id belongs to, or 0 for other ids.
    public int getStoredStatus(Context context, int commandID) {
        int status = 0;
        // Several ids share a key: for example 31 falls through to account_info_status, just like
        // 30, 32 and 33. An id with no case, such as 20, leaves status at 0, so a 0 result looks
        // the same as a stored status of 0.
        switch (commandID) {
            case 10:
            case 11:
            case 12:
                status = RcmProviderHelper.getSyncStatus(context, "login_status");
                break;
            case 40:
            case 45:
                status = RcmProviderHelper.getSyncStatus(context, "dnd_status");
                break;
            case 30:
            case 31:
            case 32:
            case 33:
                status = RcmProviderHelper.getSyncStatus(context, "account_info_status");
                break;
            case 50:
                status = RcmProviderHelper.getSyncStatus(context, "caller_ids_status");
                break;
            case 90:
                status = RcmProviderHelper.getSyncStatus(context, "list_extensions_status");
                break;
            case 140:
                status = RcmProviderHelper.getSyncStatus(context, "all_call_logs_status");
                break;
            case 150:
                status = RcmProviderHelper.getSyncStatus(context, "misses_call_logs_status");
                break;
            case 170:
                status = RcmProviderHelper.getSyncStatus(context, "setup_wizard_state_status");
                break;
        }

        return status;
    }
}
