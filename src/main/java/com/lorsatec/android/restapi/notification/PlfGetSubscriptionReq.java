/*
 * Fetches one subscription by id with a GET and no body. The base class parses the JSON reply into
 * mResponseStruct. onCompletion then posts that struct, stamped with tracing code 2, the result
 * code and the connection id, to the command executer's handler under the caller's callback id.
 */
package com.lorsatec.android.restapi.notification;

import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.ixlevan.android.notifications.CommandExecuter;
import com.ixlevan.android.notifications.PubNubLog;

/*
 * Get Subscription Request SDK -> RC
 *   
 *         GET /restapi/v1.0/subscription/{subscriptionId} 
 */

public class PlfGetSubscriptionReq extends PlfSubscribeBaseRequest {
    static final String TAG = "[RC]PlfGetSubscriptionReq";

    private int mCallbackId = -1;
    private String mSubscriptionId = null;

    public PlfGetSubscriptionReq(int callbackId, String subscriptionId) {
        super(HttpMethod.GET, "PlfGetSubscriptionReq", LogHttp.ALL, LogHttp.ALL);
        mCallbackId = callbackId;
        mSubscriptionId = subscriptionId;
    }

    @Override
    public void onCompletion() {
        int errorCode = getResult();
        PubNubLog.debug(TAG, "onCompletion(): result = " + RestApiErrorCodes.getMsg(errorCode));
        Handler handler = CommandExecuter.getInstance().getHandler();
        if (handler != null) {
            // Posting only happens when a handler exists; otherwise the result is just logged.
            mResponseStruct.setTracing(2, errorCode, getConnectionId());
            Message m = handler.obtainMessage(mCallbackId, mResponseStruct);
            handler.sendMessage(m);
        }
        PubNubLog.debug(TAG, "onCompletion(): finish");
    }

    @Override
    public String getPath() {
        // A null id is logged but not rejected, so the path ends in the text "null".
        if (mSubscriptionId == null) {
            PubNubLog.error(TAG, "getPath() mSubscriptionId =null");
        }
        return "/restapi/v1.0/subscription/" + mSubscriptionId;
    }
}
