/*
 * Builds the POST that creates a subscription. The constructor renders the given event filters and
 * a fixed delivery mode into a JSON body once, and getPath and getBody supply the request line and
 * payload. The base class parses the reply into mResponseStruct. onCompletion then posts that
 * struct, stamped with tracing code 0, the result code and the connection id, to the command
 * executer's handler under the caller's callback id, and finally calls the base onCompletion.
 */
package com.lorsatec.android.restapi.notification;

import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.ixlevan.android.notifications.ApiPath;
import com.ixlevan.android.notifications.CommandExecuter;
import com.ixlevan.android.notifications.PubNubLog;

import java.util.ArrayList;

/*!
 * Create Subscription Request  SDK -> RC
 *  
 * POST /restapi/v1.0/subscription
 * 
 * Request Body:
 * {
 * "eventFilters": [
 * "<event filter>",
 * ...
 * ],
 * "deliveryMode": {
 * "transportType":"PubNub", 
 * "encryption":true
 * }
 * }
 * 
 */
public class PlfCreateSubscriptionReq extends PlfSubscribeBaseRequest {
    final static String TAG = "[RC]PlfCreateSubscriptionReq";

    private StringBuilder mRequestBody = new StringBuilder();
    private int mCallbackId = -1;

    public PlfCreateSubscriptionReq(int callbackId, ArrayList<ApiPath> eventFilters) {
        super( HttpMethod.POST, "PlfCreateSubscriptionReq", LogHttp.ALL, LogHttp.ALL);
        mCallbackId = callbackId;
        // Copying into a fresh list lets a null or empty argument fall through as zero filters.
        ArrayList<ApiPath> filters = new ArrayList<ApiPath>();
        filters.clear();
        if (eventFilters != null && !eventFilters.isEmpty()) {
            filters.addAll(eventFilters);
        }
        mRequestBody.append("{\"eventFilters\": [");
        // count is the last index. For filters [A, B] it is 1, so A gets a trailing comma and B
        // does not, giving ["A","B"]. With no filters it is -1, the loop is skipped and the array
        // is [].
        int count = filters.size() - 1;
        for (int i = 0; i <= count; i++) {
            mRequestBody.append("\"").append(filters.get(i).toString()).append("\"");
            if (i != count) {
                mRequestBody.append(",");
            }
        }
        // Every create request gets the same delivery mode: the transport type string shown here,
        // with encryption set to true.
        mRequestBody.append("]," + "\"deliveryMode\":{" + "\"transportType\": \"PubNub\"," + "\"encryption\":true}}");
    }

    @Override
    public String getPath() {
        return "/restapi/v1.0/subscription";
    }

    @Override
    public String getBody() {
        return mRequestBody.toString();
    }

    @Override
    public void onCompletion() {
        int errorCode = getResult();
        PubNubLog.debug(TAG, "onCompletion(): result = " + RestApiErrorCodes.getMsg(errorCode));
        Handler handler = CommandExecuter.getInstance().getHandler();
        if (handler != null) {
            mResponseStruct.setTracing(0, errorCode, getConnectionId());
            // The message's what field is the callback id and its obj is the shared response
            // struct. When there is no handler, nothing is sent and the outcome only reaches the
            // log.
            Message m = handler.obtainMessage(mCallbackId, mResponseStruct);
            handler.sendMessage(m);
        }
        PubNubLog.debug(TAG, "onCompletion(): finish");
        super.onCompletion();
    }
}
