/*
 * Sends a DELETE for one or more call-log records by appending their comma-joined ids to the
 * call-log path, then broadcasts the outcome with the ids, the result code and a success flag. A
 * 404 counts as success, so records already gone are reported as deleted.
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

public class RestRequestDeleteCallLog extends RestRequest {
    private static final String TAG = "[RC]RestRequestDeleteCallLog";
    private static final String REQUEST_URL_PATH_TEMPLATE = "/restapi/v1.0/account/~/extension/~/call-log/";
    private static final HttpMethod HTTP_METHOD = HttpMethod.DELETE;

    private String[] mCallLogIds;
    private String mRequestUrlPath;

    /**
     * Example: ("a","b","c") gives ".../call-log/a,b,c". The loop stops before the last id, so no
     * comma trails. A null or empty argument leaves the path null.
     */
    RestRequestDeleteCallLog(String... callLogIds) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);

        if ((callLogIds != null) && (callLogIds.length > 0)) {
            this.mCallLogIds = callLogIds;

            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (i = 0; i < mCallLogIds.length - 1; i++) {
                sb.append(mCallLogIds[i]);
                sb.append(',');
            }

            this.mRequestUrlPath = REQUEST_URL_PATH_TEMPLATE + sb.append(mCallLogIds[i]).toString();
        } else {
            this.mRequestUrlPath = null;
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
     * Maps HTTP 404 to result 0 and defers every other status to the base class. onCompletion
     * reads its result through this method.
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
        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_DELETE_CALL_LOG_DONE");
        // Set request parameters
        int code = getResult();
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", code);
        // Carries the array the constructor got, which stays null when no ids were given.
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_DELETE_MSG", mCallLogIds);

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
