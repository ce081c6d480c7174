/*
 * Defines the POST request that carries a collection report's JSON text to a fixed stats host. The
 * body is sent exactly as given, the response content is ignored, and on completion the request
 * only logs whether its result code was zero.
 */
package com.lorsatec.android.restapi.colleation;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

public class RestRequestNoAudioIssue extends RestRequest {
    private static final String TAG = "RestRequestNoAudioIssue";
    /**
     * JSON text built by CollectionAPIRest, returned unchanged by getBody.
     */
    private String mBody;
    private static final String URL_HOST = "https://media-stats.example";
    private static final boolean DEBUG = false;

    public RestRequestNoAudioIssue(String body) {
        super(HttpMethod.POST, TAG, LogHttp.ALL, LogHttp.ALL);
        mBody = body;
    }

    @Override
    public String getBody() {
        return mBody;
    }

    @Override
    public void onResponse(Reader stream, InputStream responseStream, String contentType, String contentEncoding, long contentLength, Header[] headers) throws IOException {
    }

    @Override
    public void onCompletion() {
        int errorCode = getResult();
        // A nonzero result counts as a failure and is logged with its mapped message; zero logs
        // plain completion.
        if (errorCode != 0) {
            String msg = RestApiErrorCodes.getMsg(errorCode);
            Logger3.error(TAG, "onCompletion(): error code = " + errorCode + " msg: " + msg);
            return;
        }
        Logger3.info(TAG, "onCompletion().");
    }

    @Override
    public HttpPriority getHttpPriority() {
        return HttpPriority.HIGH;
    }

    /**
     * The full target is the fixed host constant, and getPath returns null.
     */
    @Override
    public String getURI() {
        return URL_HOST;
    }

    @Override
    public String getPath() {
        return null;
    }
}
