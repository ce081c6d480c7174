/*
 * Issues a DELETE for one subscription id and reports the outcome through the command executer's
 * handler. It overrides onResponse to only log, so no response body is parsed into
 * mResponseStruct. The struct posted in onCompletion therefore carries only what it held before,
 * plus the tracing data set there: code 3, the result code and the connection id.
 */
package com.lorsatec.android.restapi.notification;

import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.ixlevan.android.notifications.CommandExecuter;
import com.ixlevan.android.notifications.PubNubLog;

import java.io.IOException;

/*!
 * Deletes Subscription Request SDK -> RC
 *  
 *         DELETE /restapi/v1.0/subscription/{subscriptionId}
 *          
 *         Cancels a subscription with given ID
 */

public class PlfDeletesSubscriptionReq extends PlfSubscribeBaseRequest {
    static final String TAG = "[RC]PlfDeletesSubscriptionReq";

    private int mCallbackId = -1;
    private String mSubscriptionId = null;

    public PlfDeletesSubscriptionReq(int callbackId, String subscriptionId) {
        super(HttpMethod.DELETE, "PlfDeletesSubscriptionReq", LogHttp.ALL, LogHttp.ALL);
        mCallbackId = callbackId;
        mSubscriptionId = subscriptionId;
    }

    @Override
    public String getPath() {
        // A null id is only logged; the returned path then ends in the text "null".
        if (mSubscriptionId == null) {
            Logger3.error(TAG, "getPath() mSubscriptionId =null");
        }

        return "/restapi/v1.0/subscription/" + mSubscriptionId;
    }

    @Override
    public void onResponse(java.io.Reader reader, java.io.InputStream is, String content,
            String contentType, long contentLength, org.apache.http.Header[] headers)
                    throws IOException {
        // Replacing the base onResponse skips its body reading and JSON parsing entirely.
        Logger3.info(TAG, "onResponse()");
    }

    @Override
    public void onCompletion() {
        int errorCode = getResult();
        PubNubLog.debug(TAG, "onCompletion(): result = " + RestApiErrorCodes.getMsg(errorCode));
        Handler handler = CommandExecuter.getInstance().getHandler();
        if (handler != null) {
            // Posts under mCallbackId; with no handler the result is dropped after logging.
            mResponseStruct.setTracing(3, errorCode, getConnectionId());
            Message m = handler.obtainMessage(mCallbackId, mResponseStruct);
            handler.sendMessage(m);
        }
        PubNubLog.debug(TAG, "onCompletion(): finish");
    }
}
