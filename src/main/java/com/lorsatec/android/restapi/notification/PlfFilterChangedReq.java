/*
 * Sends a PUT to the subscription path, with no subscription id in it, and a body listing
 * replacement event filters built once in the constructor. The base class parses the reply into
 * mResponseStruct. onCompletion posts that struct, stamped with tracing code 4, the result code
 * and the connection id, to the command executer's handler under the caller's callback id, then
 * calls the base onCompletion.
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
 * Filter Changed Request   SDK -> RC
 * 
 *        PUT /restapi/v1.0/subscription
 *          
 *        Changes event filters for the subscription
 *          
 *        Request Body: { "eventFilters": [ ... ] }
 */

public class PlfFilterChangedReq extends PlfSubscribeBaseRequest {
    final static String TAG = "[RC]PlfFilterChangedReq";

    private StringBuilder mRequestBody = new StringBuilder();
    private int mCallbackId = -1;

    public PlfFilterChangedReq(int callbackId, ArrayList<ApiPath> filters) {
        super(HttpMethod.PUT, "PlfFilterChangedReq", LogHttp.ALL, LogHttp.ALL);
        mCallbackId = callbackId;
        // A fresh copy turns a null or empty argument into zero filters instead of a
        // NullPointerException.
        ArrayList<ApiPath> eventFilters = new ArrayList<ApiPath>();
        eventFilters.clear();
        if (filters != null && !filters.isEmpty()) {
            eventFilters.addAll(filters);
        }
        mRequestBody.append("{\"eventFilters\": [");
        // For one filter [A], count is 0, so no comma is written and the body is {"eventFilters":
        // ["A"]}. For no filters, count is -1 and the array stays empty.
        int count = eventFilters.size() - 1;
        for (int i = 0; i <= count; i++) {
            mRequestBody.append("\"").append(eventFilters.get(i).toString()).append("\"");
            if (i != count) {
                mRequestBody.append(",");
            }
        }
        // Unlike the create body, no delivery mode is sent, only the filter list.
        mRequestBody.append("]}");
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
            mResponseStruct.setTracing(4, errorCode, getConnectionId());
            // The callback id becomes the message's what; without a handler nothing is delivered.
            Message m = handler.obtainMessage(mCallbackId, mResponseStruct);
            handler.sendMessage(m);
        }
        PubNubLog.debug(TAG, "onCompletion(): finish");
        super.onCompletion();
    }
}
