/*
 * Renews one subscription by id with a PUT carrying an empty JSON object. The base class parses
 * the returned subscription into mResponseStruct. onCompletion posts that struct, stamped with
 * tracing code 1, the result code and the connection id, to the command executer's handler under
 * the caller's callback id.
 */
package com.lorsatec.android.restapi.notification;

import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.ixlevan.android.notifications.CommandExecuter;
import com.ixlevan.android.notifications.PubNubLog;

/*!
 * Renews Subscription Request  SDK -> RC
 *  
 * PUT /restapi/v1.0/subscription/{subscriptionId}
 *  
 * Renews a subscription with given ID 
 * 
 * Request Body:
 * 
 *  {
 *  }
 * 
 */
public class PlfRenewSubscriptionReq extends PlfSubscribeBaseRequest {
    final static String TAG = "[RC]PlfRenewSubscriptionReq";

    private int mCallbackId = 0;
    private String mSubscriptionId = null;

    public PlfRenewSubscriptionReq(int callbackId, String subscriptionId) {
        super(HttpMethod.PUT, "PlfRenewSubscriptionReq", LogHttp.ALL, LogHttp.ALL);
        mCallbackId = callbackId;
        mSubscriptionId = subscriptionId;
    }

    @Override
    public String getPath() {
        // A null id is only logged; string concatenation then yields a path ending in "null".
        if (mSubscriptionId == null) {
            PubNubLog.error(TAG, "getPath() mSubscriptionId =null");
        }
        return "/restapi/v1.0/subscription/" + mSubscriptionId;
    }

    @Override
    public String getBody() {
        // An empty object is still sent as the body, alongside the JSON Content-Type header the
        // base class adds.
        return "{}";
    }

    @Override
    public void onCompletion() {
        int errorCode = getResult();
        PubNubLog.debug(TAG, "onCompletion(): result = " + RestApiErrorCodes.getMsg(errorCode));
        Handler handler = CommandExecuter.getInstance().getHandler();
        if (handler != null) {
            // Without a handler the struct is never delivered to the caller.
            mResponseStruct.setTracing(1, errorCode, getConnectionId());
            Message m = handler.obtainMessage(mCallbackId, mResponseStruct);
            handler.sendMessage(m);
        }
        PubNubLog.debug(TAG, "onCompletion(): finish");
    }

}
