/*
 * Sends a DELETE to the call-log collection itself, with no ids or filter parameters in the path,
 * then broadcasts the result code and a success flag. A 404 counts as success.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

public class RestRequestDeleteCallLogByFilter extends RestRequest {
    private static final String TAG = "[RC]RestRequestDeleteCallLogByFilter";

    private static final String REQUEST_PERSONAL_URL_PATH_TEMPLATE = "/restapi/v1.0/account/~/extension/~/call-log";
    private static final String REQUEST_ADMIN_URL_PATH_TEMPLATE = "/restapi/v1.0/account/~/call-log";
    private static final HttpMethod HTTP_METHOD = HttpMethod.DELETE;

    private String mRequestUrlPath;

    /**
     * Scope 1 selects the account-level path. Any other value, such as 0, selects the current
     * extension's path.
     */
    RestRequestDeleteCallLogByFilter(int callLogScope) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);

        if (callLogScope == 1) {
            mRequestUrlPath = REQUEST_ADMIN_URL_PATH_TEMPLATE;
        } else {
            mRequestUrlPath = REQUEST_PERSONAL_URL_PATH_TEMPLATE;
        }
    }

    @Override
    public String getPath() {
        return mRequestUrlPath;
    }

    @Override
    public void onResponse(Reader response, InputStream rawResponse, String contentType, String contentEncoding, long contentLength, Header[] headers) throws IOException {
        Logger3.info(TAG, "onResponse()...");
    }

    /**
     * Maps HTTP 404 to 0 so onCompletion reports success. Other statuses use the base class
     * result.
     */
    @Override
    public int getResult() {
        int result;
        if (getHttpCode() == 404) {
            Logger3.warn(TAG, "getResult(): error code = 404 File not found: treat as success");
            result = 0;
        } else {
            result = super.getResult();
        }
        return result;
    }

    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion()...");
        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_DELETE_CALL_LOG_FILTER_DONE");
        // Set request parameters
        int code = getResult();
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", code);

        if (code != 0) { // error
            Logger3.error(TAG, "onCompletion(): error code: " + code);
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
        } else { // successful
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", true);
        }

        Context context = IxleVanApp.getAppContext();
        context.sendBroadcast(intent);

        Logger3.info(TAG, "onCompletion(): finish");
    }

}
