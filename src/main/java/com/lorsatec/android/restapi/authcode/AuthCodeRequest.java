/*
 * Builds and sends a POST that asks the server for an auth code for a given client id, and reports
 * the outcome through a required ResultCallback. The JSON body is built once in the constructor
 * and handed out by getBody. onResponse parses the reply into mResponeAuthCode, and onCompletion
 * then reads that field to choose which callback method to call. A successful result whose reply
 * has no code, or an empty one, is reported as a plain error rather than a success.
 */
package com.lorsatec.android.restapi.authcode;

import android.text.TextUtils;
import android.util.JsonReader;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class send the request to server to generate an auth code.
 */
public class AuthCodeRequest extends RestRequest {

    private static final String TAG = "[RC] " + AuthCodeRequest.class.getSimpleName();
    private static final String PATH = "/restapi/v1.0/interop/generate-code";
    private static final String JSON_REQUEST_KEY_CLIENT_ID = "clientId";
    private static final String JSON_REQUEST_KEY_TTL = "ttl";
    private static final String JSON_REQUEST_KEY_REDIRECT_URI = "redirectUri";
    /**
     * Sent as the ttl value, 5 * 60 = 300; the constructor offers no way to send another value.
     */
    private static final int DEFAULT_TTL = 5 * 60;
    private static final String JSON_RESPONSE_KEY_CODE = "code";
    /**
     * Callback for getting the result of send auth code request.
     */
    private final ResultCallback mCallback;
    /**
     * Set only by parseResponse; it stays null when the reply has no code key, and onCompletion
     * turns that into onError.
     */
    private String mResponeAuthCode;
    private final String mRequestBody;

    public AuthCodeRequest(ResultCallback callback, String clientId, String redirectUrl) {
        super(HttpMethod.POST, TAG, LogHttp.ALL, LogHttp.ALL);
        // Rejecting a null callback here lets onCompletion call it in every branch without checks.
        if (callback == null) {
            throw new IllegalArgumentException("resultCallback is null");
        }
        this.mCallback = callback;
        // If building the JSON fails, the body is an empty string and construction still succeeds.
        this.mRequestBody = constructBody(clientId, redirectUrl);
    }

    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion()");
        int result = getResult();
        Logger3.info(TAG, "Result code: " + result);
        // Exactly one callback method runs per completion: onSuccess for OK with a non-empty code,
        // onNetworkError for the three connectivity codes, and onError for everything else.
        switch (result) {
            case RestApiErrorCodes.OK:
                if (TextUtils.isEmpty(mResponeAuthCode)) {
                    mCallback.onError();
                } else {
                    mCallback.onSuccess(getId(), mResponeAuthCode);
                }
                break;
            case RestApiErrorCodes.NETWORK_ERROR:
            case RestApiErrorCodes.NETWORK_TIMEOUT:
            case RestApiErrorCodes.NO_CONNECTION:
                Logger3.warn(TAG, "network error");
                mCallback.onNetworkError();
                break;
            default:
                Logger3.warn(TAG, "invalid response error");
                mCallback.onError();
                break;

        }
    }

    @Override
    public void onResponse(Reader reader, InputStream inputStream, String contentType, String contentEncoding, long contentLength, Header[] headers) throws IOException {
        Logger3.info(TAG, "onResponse()");
        parseResponse(reader);
    }

    @Override
    public void onHeaderForming(HttpMessage httpMessage) {
        // The base headers go on first, then the JSON content type that matches the body from
        // getBody.
        super.onHeaderForming(httpMessage);
        httpMessage.addHeader("Content-Type", "application/json");
    }

    @Override
    public String getPath() {
        return PATH;
    }

    @Override
    public String getBody() {
        return mRequestBody;
    }

    public interface ResultCallback {
        public void onNetworkError();

        public void onError();

        public void onSuccess(long requestId, String code);
    }

    /**
     * Expects one top-level JSON object. A field named code in any letter case is stored and every
     * other value is skipped; if code appears twice, the last one wins. The reader passed in is
     * closed at the end.
     */
    private void parseResponse(Reader reader) throws IOException {
        JsonReader jsonReader = new JsonReader(reader);
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (JSON_RESPONSE_KEY_CODE.equalsIgnoreCase(name)) {
                mResponeAuthCode = jsonReader.nextString();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        jsonReader.close();
    }

    private static String constructBody(String clientId, String redirectUrl) {
        String result = "";
        try {
            JSONObject json = new JSONObject();
            json.put(JSON_REQUEST_KEY_CLIENT_ID, clientId);
            json.put(JSON_REQUEST_KEY_TTL, DEFAULT_TTL);
            // A null or empty redirect is left out, so the body then carries only the clientId and
            // ttl fields.
            if (!TextUtils.isEmpty(redirectUrl)) {
                json.put(JSON_REQUEST_KEY_REDIRECT_URI, redirectUrl);
            }
            result = json.toString();
        } catch (JSONException e) {
            Logger3.errorWithStack(TAG, "Can't construct body.", e);
        }
        return result;
    }
}
