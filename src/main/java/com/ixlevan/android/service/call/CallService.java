/*
 * Both public entry points turn their arguments into a single RcRestRequest from the factory and
 * hand it to send. send attaches a listener and executes the request. That listener turns success
 * or failure into a fresh Bundle and passes it, together with the response or null, to each
 * registered CallServiceListener in turn. The listener list is the only state kept across calls,
 * and nothing here removes entries from it.
 */
package com.ixlevan.android.service.call;

import android.content.Context;
import android.os.Bundle;

import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.RingoutResponse;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ring-out calls: starts a two-leg (request type 110) or direct (160) ring-out, polls its status
 * (120) or cancels it (130). Each answer reaches the listeners with a Bundle holding "object_type"
 * (the request type) and "error_code" (0, the HTTP status or a RestApiErrorCodes code).
 */
public class CallService extends BaseRestService {

    public interface CallServiceListener {
        void onServiceResponse(Bundle bundle, RingoutResponse response);
    }

    /**
     * Copy-on-write, so notify can iterate on a request's callback thread while addListener runs
     * elsewhere, without a ConcurrentModificationException.
     */
    private final List<CallServiceListener> listeners = new CopyOnWriteArrayList<CallServiceListener>();

    public CallService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    public void addListener(CallServiceListener listener) {
        listeners.add(listener);
    }

    public void startCall(Context context, String from, String to, String callerId, int requestType, String countryId, boolean playPrompt) {
        // Any type other than 160, including 110, builds the two-leg request, and playPrompt only
        // reaches that request.
        RcRestRequest<RingoutResponse> request = requestType == 160
                ? requestFactory.createDirectRingoutRequest(from, to, callerId)
                : requestFactory.createRingoutRequest(from, to, callerId, playPrompt);
        send(context, request, requestType, null);
    }

    /** Status (120) or cancel (130) of the ring-out at statusUri. */
    public void requestCall(Context context, int requestType, String statusUri) {
        // Any type other than 130 builds a status request.
        RcRestRequest<RingoutResponse> request = requestType == 130
                ? requestFactory.createCancelRingoutRequest()
                : requestFactory.createRingoutStatusRequest();
        send(context, request, requestType, statusUri == null ? null : URI.create(statusUri).getRawPath());
    }

    private void send(Context context, RcRestRequest<RingoutResponse> request, final int requestType, String path) {
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<RingoutResponse>() {
            @Override
            public void onSuccess(RcRestRequest<RingoutResponse> request, RingoutResponse response) {
                notify(0, response);
            }

            @Override
            public void onFail(RcRestRequest<RingoutResponse> request, int errorCode) {
                notify(errorCode, null);
            }

            @Override
            public void onComplete(RcRestRequest<RingoutResponse> request) {
            }

            // One Bundle is made per answer and shared by all listeners of that answer.
            private void notify(int errorCode, RingoutResponse response) {
                Bundle bundle = new Bundle();
                bundle.putInt("object_type", requestType);
                bundle.putInt("error_code", errorCode);
                for (CallServiceListener listener : listeners) {
                    listener.onServiceResponse(bundle, response);
                }
            }
        });
        if (path == null) {
            request.executeRequest(context);
        } else {
            request.executeRequestWithGivenPath(context, path);
        }
    }
}
