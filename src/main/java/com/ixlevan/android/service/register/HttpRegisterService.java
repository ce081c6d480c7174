/*
 * Sends an HTTP registration request carrying a push id and reports the outcome to an optional
 * Callback. The session is checked synchronously first. If it is invalid, no request is made and
 * false is returned. Otherwise the request is started and true is returned, which means only that
 * it was sent. On success the parsed response goes to Callback.onResponse. On failure the
 * request's error response goes to Callback.onError. With no callback set, outcomes are only
 * logged.
 */
package com.ixlevan.android.service.register;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.lorsatec.android.restapi.common.RestUtils;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.RestHttpRegisterResponse;

public class HttpRegisterService extends BaseRestService {

    /**
     * Read when the reply arrives, not when the request is sent, so a callback set or replaced in
     * between is the one notified.
     */
    private Callback callback;

    public void setListener(Callback listener) {
        this.callback = listener;
    }

    public HttpRegisterService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    /**
     * A true result means the request was started, not that registration succeeded; the outcome
     * arrives later through the callback.
     */
    public boolean register(Context context, String pushId) {
        return sendRegisterRequest(context, pushId);
    }

    private boolean sendRegisterRequest(final Context context, String pushId) {
        boolean sendStatus = false;
        // The session is checked before building the request, so an invalid session never reaches
        // the factory.
        if (RestUtils.validateSession(context)) {
            RcRestRequest<RestHttpRegisterResponse> httpRegisterRequest = requestFactory.createHttpRegisterRequest(pushId);
            httpRegisterRequest.registerOnRequestListener(new RcRestRequest.OnRequestListener<RestHttpRegisterResponse>() {
                @Override
                public void onSuccess(RcRestRequest<RestHttpRegisterResponse> request, RestHttpRegisterResponse result) {
                    handleRegisterResponse(request, result);
                }

                @Override
                public void onFail(RcRestRequest<RestHttpRegisterResponse> request, int errorCode) {
                    Logger3.error("[RC]httpRegisterService", "onFail errorCode="+errorCode);

                    if (callback != null) {
                        // onError receives whatever error response the failed request holds.
                        callback.onError(request.getErrorResponse());
                    }
                }

                @Override
                public void onComplete(RcRestRequest<RestHttpRegisterResponse> request) {
                    Logger3.verbose("[RC]httpRegisterService", "on onComplete");
                }
            });
            Logger3.verbose(tag, "HttpRegisterResponse service request");
            httpRegisterRequest.executeRequest(context);
            sendStatus = true;
        }else {
            Logger3.error(tag, "HttpRegisterResponse session is not valid");
        }

        return sendStatus;
    }

    private void handleRegisterResponse(RcRestRequest<RestHttpRegisterResponse> request, RestHttpRegisterResponse result) {
        if (callback != null) {
            callback.onResponse(result);
        }
    }

    /**
     * Exactly one of these methods is called per sent request: onResponse on success, onError on
     * failure.
     */
    public static interface Callback {
        void onResponse(RestHttpRegisterResponse response);

        void onError(RestErrorResponse restErrorResponse);
    }
}
