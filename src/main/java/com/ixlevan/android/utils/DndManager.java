/*
 * Process-wide singleton that holds the extended Do Not Disturb status as one of four integer
 * codes. It caches the code in memory and persists its string form in the mailbox account_info
 * provider row. setExtendedDndStatus() sends a new status to the server through a presence REST
 * request and leaves the cache and the stored value alone. The save methods update the cache and
 * the store, and broadcast DND_STATUS_CHANGED, only when the value differs or the cache was never
 * filled. Reads use the cache once a save has filled it, and until then read the provider on every
 * call.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.presence.RestRequestUpdatePresence;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;

public class DndManager {

    /**
     * Created eagerly; with the constructor private, getInstance() is the only way to reach it.
     */
    private static final DndManager INSTANCE = new DndManager();

    private boolean initialized = false;
    /**
     * Stays false until the first save. While it is false, the status field is not used and reads
     * go to the provider.
     */
    private boolean cacheValid = false;
    private int status;

    private DndManager() {

    }

    public static DndManager getInstance() {
        return INSTANCE;
    }

    /**
     * Updates the Extended DND status through the presence API.
     *
     * @return true if the request was sent successfully
     */
    public boolean setExtendedDndStatus(Context context, String status) {
        boolean rv = false;
        Logger3.verbose("[RC]DndManager", "setExtendedDndStatus(): " + status + " (" + status + ")");

        RestRequestUpdatePresence request = new RestRequestUpdatePresence("", status);
        // The REST session is looked up by the current mailbox id. With no session the request is
        // never sent and false is returned.
        RestSession session = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (session == null) {
            Logger3.error("[RC]DndManager", "DND failed: error -202 Invalid Session State");
        } else {
            // On failure, the error code is read back from the request and logged with its
            // message. The return value only reports whether the request was sent.
            boolean sent = session.sendRequest(request);
            if (!sent) {
                int err = request.getResult();
                String msg = RestApiErrorCodes.getMsg(err);
                Logger3.error("[RC]DndManager", "DND failed: error " + err + ": " + msg);
            } else {
                rv = true;
            }
        }

        return rv;
    }

    public int getExtendedDndStatus(Context context) {
        return getExtendedDndStatus(context, true);
    }

    /**
     * Synchronized with the save methods, so the cached status and its validity flag are read as a
     * pair. With useCache false, or before any save, the provider string is parsed on every call,
     * and the parsed value is not written back into the cache.
     */
    public synchronized int getExtendedDndStatus(Context context, boolean useCache) {
        ReleaseLogger.info("[RC]DndManager", "getExtendedDNDStatus(useCache = " + useCache + ")...");
        // Check if the status is cached
        int status = 0;
        if (useCache && cacheValid) {
            status = this.status;
        } else {
            // Status is not cached; it must be read from Content Provider
            String statusString = RcmProviderHelper.getMailboxStringValue(context, "account_info", "DND_STATUS");
            status = statusFromString(statusString);
        }

        Logger3.verbose("[RC]DndManager", "getExtendedDndStatus(): return " + status);
        return status;
    }

    public synchronized void saveExtendedDndStatus(Context context, String statusString) {
        Logger3.verbose("[RC]DndManager", "saveExtendedDndStatus(status = " + statusString + ")...");
        // Example: with 3 cached, "DoNotAcceptAnyCalls" also parses to 3, so nothing is written or
        // broadcast. "TakeAllCalls" parses to 1, which triggers the store and the broadcast. The
        // raw string, not the code, is what gets persisted.
        int newStatus = statusFromString(statusString);

        // cache the status, persist it and notify listeners
        if (newStatus != status || !cacheValid) {
            status = newStatus;
            cacheValid = true;
            RcmProviderHelper.setValueForMailbox(context, "account_info", "DND_STATUS", statusString);
            context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.DND_STATUS_CHANGED"));
        }
    }

    /**
     * Integer form of saveExtendedDndStatus(). The code is turned into its string by
     * statusToString() before being persisted, and the same changed-or-invalid test gates the
     * write and the broadcast.
     */
    public synchronized void saveExtendedDndStatusInt(Context context, int newStatus) {
        String statusString = statusToString(newStatus);
        Logger3.verbose("[RC]DndManager", "saveExtendedDndStatus int (status = " + statusString + ")...");

        // cache the status, persist it and notify listeners
        if (newStatus != status || !cacheValid) {
            status = newStatus;
            cacheValid = true;
            RcmProviderHelper.setValueForMailbox(context, "account_info", "DND_STATUS", statusString);
            context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.DND_STATUS_CHANGED"));
        }
    }

    /*
     TakeAllCalls : 0x1
     DoNotAcceptDepartmentCalls : 0x2
     DoNotAcceptAnyCalls : 0x3
     TakeDepartmentCallsOnly : 0x4
      */
    private int statusFromString(String statusString) {
        // Any string not matched below, including null and "TakeAllCalls", maps to 1.
        int status = 1;
        if ("DoNotAcceptAnyCalls".equals(statusString)) {
            status = 3;
        } else if ("DoNotAcceptDepartmentCalls".equals(statusString)) {
            status = 2;
        } else if ("TakeDepartmentCallsOnly".equals(statusString)) {
            status = 4;
        }
        return status;
    }

    /**
     * Inverse of statusFromString() for codes 1 to 4. Any other code comes back as its decimal
     * text.
     */
    public static String statusToString(int status) {
        String statusString = null;
        switch (status) {
            case 1:
                statusString = "TakeAllCalls";
                break;
            case 2:
                statusString = "DoNotAcceptDepartmentCalls";
                break;
            case 3:
                statusString = "DoNotAcceptAnyCalls";
                break;
            case 4:
                statusString = "TakeDepartmentCallsOnly";
                break;

            default:
                statusString = String.valueOf(status);
                break;
        }
        return statusString;
    }

}
