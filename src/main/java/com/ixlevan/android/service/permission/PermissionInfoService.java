/*
 * Fetches the account's permissions, stores them, and reacts if three permission flags changed. A
 * PermissionSnapshot is taken before saving and another after saving and clearing the cached user
 * info. Comparing the two decides whether a new push subscription id is requested when Google
 * services are available. Without those services, two notification commands are sent on every
 * non-null response. Success records the current poll time. Failure resets it to 0. Both paths
 * notify the listener.
 */
package com.ixlevan.android.service.permission;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.permissions.PermissionsDataStore;
import com.ixlevan.android.gcm.GcmLog;
import com.ixlevan.android.gcm.GcmService;
import com.ixlevan.android.notifications.NotificationService;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.gcm.GcmSubscribeService;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.PermissionResponse;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.utils.UserInfoUtils;

public class PermissionInfoService extends BaseRestService {

    public PermissionInfoService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    public void refresh() {
        fetchPermissions();
    }

    private void fetchPermissions() {
        final Context context = IxleVanApp.getAppContext();
        RcRestRequest<PermissionResponse> getPermissionsRequest = requestFactory.createGetPermissionRequest();
        getPermissionsRequest.registerOnRequestListener(new RcRestRequest.OnRequestListener<PermissionResponse>() {
            @Override
            public void onSuccess(RcRestRequest<PermissionResponse> request, PermissionResponse result) {
                onPermissionResponse(request, result);
            }

            @Override
            public void onFail(RcRestRequest<PermissionResponse> request, int errorCode) {
                Logger3.error("[RC]PermissionInfoService", "onFail errorCode=" + errorCode);
                // The listener hears onFinished on failure too, so it cannot tell the two cases
                // apart from this call alone.
                if (listener != null) {
                    listener.onFinished();
                }

                // Failure stores 0 as the last poll time, in place of the current time stored on
                // success.
                RcmProviderHelper.saveRcmLastRestPermissionsPollTime(IxleVanApp.getAppContext(), 0);
            }

            // Nothing runs here; all handling happens in onSuccess and onFail.
            @Override
            public void onComplete(RcRestRequest<PermissionResponse> request) {

            }

            public void onPermissionResponse(RcRestRequest<PermissionResponse> request, PermissionResponse response) {
                // Taken before the new permissions are saved, so it holds the flags as they were
                // before this response.
                PermissionSnapshot snapshot = new PermissionSnapshot();
                // A null response skips the save, yet the listener is still notified and the poll
                // time is still recorded below.
                if (response != null) {
                    PermissionsDataStore.savePermissions(response.getPermissions());
                }

                if (listener != null) {
                    listener.onFinished();
                }

                RcmProviderHelper.saveRcmLastRestPermissionsPollTime(IxleVanApp.getAppContext(), System.currentTimeMillis());

                Logger3.verbose("[RC]PermissionInfoService", "Clear user's cache info before permission info request");
                UserInfoUtils.clearCachedUserInfo();

                // Built after the save and the cache clear, so it reflects the newly stored
                // permissions.
                PermissionSnapshot newSnapshot = new PermissionSnapshot();

                boolean isPermissionChanged = !newSnapshot.equals(snapshot);
                GcmLog.logDebug("[RC]PermissionInfoService", "request permission success. gcm permission changed:" + isPermissionChanged);
                if(response != null) {
                    // The subscription fetch is queued only when the flags changed; otherwise
                    // nothing is sent on this branch.
                    if (GcmSubscribeService.isGoogleServiceAvailable()) {
                        if (isPermissionChanged) {
                            GcmService.enqueueCommand(IxleVanApp.getAppContext(),"fetch new subscription id");
                        }
                    } else {
                        // These two commands are sent whenever Google services are unavailable,
                        // whether or not any permission changed.
                        NotificationService.sendCommand(IxleVanApp.getAppContext(), "NS.LogoutCmd");
                        NotificationService.sendCommand(IxleVanApp.getAppContext(), "NS.DeviceReboot");
                    }
                }
            }
        });
        getPermissionsRequest.executeRequest(context);
    }

    /**
     * Each field is read once, when the object is constructed: voipEnabled holds
     * isReadMessagesEnabled, smsEnabled holds isHudEnabled and faxEnabled holds
     * isReadPresenceStatusEnabled.
     */
    private static class PermissionSnapshot {
        boolean voipEnabled = PermissionControl.getInstance().isReadMessagesEnabled(IxleVanApp.getAppContext());
        boolean smsEnabled = PermissionControl.getInstance().isHudEnabled(IxleVanApp.getAppContext());
        boolean faxEnabled = PermissionControl.getInstance().isReadPresenceStatusEnabled(IxleVanApp.getAppContext());

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o != null && o instanceof PermissionSnapshot) {
                PermissionSnapshot other = (PermissionSnapshot) o;
                // Equal only when all three flags match; a difference in any one of them counts as
                // a change.
                result = other.voipEnabled == voipEnabled &&
                        (other.smsEnabled == smsEnabled && other.faxEnabled == faxEnabled);
            }
            return result;
        }

    }

}
