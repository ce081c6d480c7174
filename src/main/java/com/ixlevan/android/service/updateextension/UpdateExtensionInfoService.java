/*
 * Builds one update request from the factory inherited from BaseRestService and attaches a
 * listener before executing it with the caller's context. The listener is local to each call, and
 * no result is returned or stored. On failure the error code goes to onProgress of a listener,
 * when one is set.
 */
package com.ixlevan.android.service.updateextension;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.UpdateExtensionResponse;

/**
 * Sends one extension update carrying the given setup wizard state. Success and completion are only
 * logged. Failures are logged and passed on as an error code.
 */
public class UpdateExtensionInfoService extends BaseRestService {
    private static final String TAG = "[RC]UpdateExtensionInfoService";

    public UpdateExtensionInfoService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    /**
     * Public entry point; it passes its arguments straight to the request builder.
     */
    public void updateExtensionInfo(Context context, String setupWizardState) {
        sendUpdateRequest(context, setupWizardState);
    }

    private void sendUpdateRequest(Context context, String setupWizardState) {
        RcRestRequest<UpdateExtensionResponse> request = requestFactory.createUpdateExtensionRequest(setupWizardState);
        // Registered before executeRequest, so the callbacks are attached when the request runs.
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<UpdateExtensionResponse>() {
            @Override
            public void onSuccess(RcRestRequest request, UpdateExtensionResponse result) {
                onUpdateResponse(request, result);
            }

            // Not part of the listener interface; only onSuccess calls it, and it ignores the
            // result.
            public void onUpdateResponse(RcRestRequest<UpdateExtensionResponse> request, UpdateExtensionResponse result) {
                Logger3.verbose(TAG, "UpdateExtensionInfoService");
            }

            @Override
            public void onFail(RcRestRequest request, int errorCode) {
                Logger3.error(TAG, "onFail UpdateExtension errorCode=" + errorCode);
                // With no listener set, a failure is only logged.
                if (listener != null) {
                    listener.onProgress(errorCode);
                }
            }

            @Override
            public void onComplete(RcRestRequest request) {
                Logger3.verbose(TAG, "on UpdateExtensionResponse onComplete send broadcast");
            }
        });
        Logger3.verbose(TAG, "UpdateExtensionResponse request");
        request.executeRequest(context);
    }
}
