/*
 * Fetches the REST API version information and passes it to ApiVersionDataStore. The request is
 * sent with executeRequestWithGivenPath and the fixed path "/restapi/", instead of the plain
 * executeRequest that the other services here use. On success the current time is saved as the
 * API-version poll time and the inherited listener gets onFinished. On failure 0 is saved instead
 * and the listener gets onProgress with the HTTP error code.
 */
package com.ixlevan.android.service.apiversion;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.apiversion.store.ApiVersionDataStore;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.GetApiVersionResponse;

public class GetApiVersionService extends BaseRestService {

	public GetApiVersionService(RestRequestFactory requestFactory) {
		super(requestFactory);
	}

	public void fetch() {
		requestApiVersion();
	}

    private void requestApiVersion() {

        final Context context = IxleVanApp.getAppContext();
        final RcRestRequest<GetApiVersionResponse> request = requestFactory.createGetApiVersionRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<GetApiVersionResponse>() {
            @Override
            public void onSuccess(RcRestRequest<GetApiVersionResponse> request, GetApiVersionResponse response) {
                Logger3.verbose("[RC]GetApiVersionService", "on  get apiversion success ");

                ApiVersionDataStore.handleApiVersionResponse(response);

                // Saved after handleApiVersionResponse returns, so the poll time moves to now only
                // once the response has been handled.
                RcmProviderHelper.saveRcmLastApiVersionPollTime(context, System.currentTimeMillis());

                if (null != listener) {
                    listener.onFinished();
                }
            }

            @Override
            public void onFail(RcRestRequest request, int httpErrorCode) {
                Logger3.error("[RC]GetApiVersionService", "onFail get apiversion errorCode=" + httpErrorCode);

                // Replaces any earlier success time with 0, the same way the account and
                // service-info fetches handle a failure.
                RcmProviderHelper.saveRcmLastApiVersionPollTime(context, 0);

                if (null != listener)
                    listener.onProgress(httpErrorCode);
            }

            @Override
            public void onComplete(RcRestRequest request) {
                Logger3.verbose("[RC]GetApiVersionService", "on get apiversion onComplete send broadcast");
            }
        });

        Logger3.verbose("[RC]GetApiVersionService", "api version service request");
        // The path is given here rather than taken from the request, so changing the endpoint
        // means changing this string.
        request.executeRequestWithGivenPath(context, "/restapi/");
	}
}
