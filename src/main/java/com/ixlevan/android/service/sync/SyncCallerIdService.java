/*
 * Syncs the user's caller ID between the device and the server in both directions. uploadCallerId
 * requires the edit permission and a server version of at least VERSION_10_1, looks up the rest id
 * for the number, and on success records the value as the server's caller ID. downloadCallerId
 * fetches the server value and saves it locally; when the server has none, it saves a not-set
 * marker or calls uploadCallerId to push the local value. Both directions write the stored server
 * caller ID, which each download compares with the value it receives.
 */
package com.ixlevan.android.service.sync;

import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.DisplayConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.DownloadCallerIdResponse;
import com.ixlevan.android.service.response.UploadCallerIdResponse;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.utils.AppVersion;

public class SyncCallerIdService extends BaseRestService {
	
	public SyncCallerIdService(RestRequestFactory requestFactory) {
		super(requestFactory);
	}

	public void uploadCallerId(final String callerId) {
		final Context context = IxleVanApp.getAppContext();

        // Without the permission nothing is sent and nothing is saved.
        if (!PermissionControl.getInstance().isEditCallerIdSettingsEnabled(context)) {
            Logger3.info("SyncCallerIdService", "uploadCallerId(): no Edit Caller Id permission.");
            return;
        }

		AppVersion appVersion = AppVersion.parse(RcmProviderHelper.getRestServerVersion(IxleVanApp.getAppContext()));
		// A compareParts result below 0 means the server reports a version older than
		// VERSION_10_1, and then the upload is skipped.
		if (appVersion.compareParts(DisplayConfig.VERSION_10_1) < 0) {
			Logger3.info("SyncCallerIdService", "uploadCallerId(): service not support, version: " + appVersion);
			return;
		}

		// An anonymous caller ID is uploaded without a rest id
		String restId = "anonymous".equals(callerId) ? null : RcmProviderHelper.findExtensionIdByPhoneNumber(context, callerId);
        // Any caller ID other than "anonymous" must map to an extension id; when
        // findExtensionIdByPhoneNumber returns null or empty, the upload is dropped.
        if (!"anonymous".equals(callerId) && TextUtils.isEmpty(restId)) {
            Logger3.info("SyncCallerIdService", "uploadCallerId(): no rest id found, callerID:" + callerId);
            return;
        }

        final RcRestRequest<UploadCallerIdResponse> request = requestFactory.createUploadCallerIdRequest(restId);
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<UploadCallerIdResponse>() {
            @Override
            public void onSuccess(RcRestRequest<UploadCallerIdResponse> request, UploadCallerIdResponse response) {
                Logger3.info("SyncCallerIdService", "upload() onSuccess(): ");
                // Saves the uploaded callerId as the server value, so if the next download returns
                // the same value the local caller ID is not rewritten; for example, uploading
                // "anonymous" and then downloading "Blocked" gives "anonymous" on both sides of
                // the comparison.
                RcmProviderHelper.saveServiceWebCallerId(context, callerId);
            }

            @Override
            public void onFail(RcRestRequest request, int httpErrorCode) {
                Logger3.info("SyncCallerIdService", "upload() onFail(): ");
            }

            @Override
            public void onComplete(RcRestRequest request) {
                Logger3.info("SyncCallerIdService", "upload() onComplete(): ");
            }
        });

        Logger3.info("SyncCallerIdService", "uploadCallerId(): callerId: " + callerId + " restId:" + restId);
        request.executeRequest(context);
	}
	
    public void downloadCallerId() {
        final Context context = IxleVanApp.getAppContext();
        AppVersion appVersion = AppVersion.parse(RcmProviderHelper.getRestServerVersion(IxleVanApp.getAppContext()));
        // Skipped only when the server is older than VERSION_10_1 and the user can edit the caller
        // ID; without the permission, or on a newer server, the download still runs.
        if (appVersion.compareParts(DisplayConfig.VERSION_10_1) < 0
                && PermissionControl.getInstance().isEditCallerIdSettingsEnabled(context)) {
            Logger3.info("SyncCallerIdService", "downloadCallerId(): has edit caller id permission and SW version<10.0, SW version:" + appVersion);
            return;
        }

        final RcRestRequest<DownloadCallerIdResponse> request = requestFactory.createDownloadCallerIdRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<DownloadCallerIdResponse>() {
            @Override
            public void onSuccess(RcRestRequest<DownloadCallerIdResponse> request, DownloadCallerIdResponse response) {
                if (response == null) {
                    Logger3.error("SyncCallerIdService", "onSuccess: response is null");
                    return;
                }

                // The server has no caller ID. With no dialing plan, the "CALLER_ID_NOT_SET"
                // marker is saved. Otherwise the local caller ID is pushed up through
                // uploadCallerId, which runs its own permission and version checks.
                if (response.isCallerIdNotSet()) {
                    if (UserSettings.getInstance().getDialingPlan() == null) {
                        Logger3.info("SyncCallerIdService", "onSuccess(): both callerid and dialing plan not set.");
                        RcmProviderHelper.saveServiceWebCallerId(context, "CALLER_ID_NOT_SET");
                    } else {
                        Logger3.info("SyncCallerIdService", "onSuccess(): callerid not set, upload callerId to sw.");
                        uploadCallerId(RcmProviderHelper.getCallerId(context));
                    }
                    return;
                }

                String callerId = response.getCallerId();
                // An empty value is ignored, so the stored local and server caller IDs are left
                // unchanged.
                if (TextUtils.isEmpty(callerId)) {
                	Logger3.info("SyncCallerIdService", "onSuccess(): callerId is null, return;");
                	return;
                }

                Logger3.info("SyncCallerIdService", "download() onSuccess(): callerID: " + callerId);

                String serviceWebCallerId = RcmProviderHelper.getServiceWebCallerId(context);
                // "Blocked" from the server is kept locally as "anonymous", the value
                // uploadCallerId sends without a rest id.
                if ("Blocked".equals(callerId)) {
                    callerId = "anonymous";
                }

                // Only overwrite the local caller Id when it differs from the last one saved from the server
                if (TextUtils.isEmpty(serviceWebCallerId) || !serviceWebCallerId.equals(callerId)) {
                    RcmProviderHelper.saveCallerId(context, callerId, false);
                }
                // Saved on every non-empty download, after the comparison above, so the next
                // download compares with this value.
                RcmProviderHelper.saveServiceWebCallerId(context, callerId);
            }

            @Override
            public void onFail(RcRestRequest request, int httpErrorCode) {
                Logger3.info("SyncCallerIdService", "download() onFail(): ");
            }

            @Override
            public void onComplete(RcRestRequest request) {
                Logger3.info("SyncCallerIdService", "download() onComplete(): ");
            }
        });

        Logger3.info("SyncCallerIdService", "downloadCallerId(): ");
        // The last-sync time below is stamped once the request has been started, whether or not it
        // later succeeds; the early return above skips the stamp.
        request.executeRequest(context);

        //mark downloadCallerId Time
        GeneralSettings.getInstance().setDownloadCallerIdLastSyncTime(System.currentTimeMillis());
    }

}
