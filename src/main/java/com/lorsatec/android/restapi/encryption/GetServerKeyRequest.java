/*
 * Fetches a stored AES key for one instance id with a GET to a custom-data path, then reports the
 * outcome through a callback. onResponse parses the JSON body into a private holder whose "value"
 * field carries the Base64 key. onCompletion later reads that holder together with the inherited
 * result code, so on success it relies on onResponse having run first. A missing holder is
 * reported as a server error, and a value becomes a key only when it decodes to exactly 32 bytes.
 */
package com.lorsatec.android.restapi.encryption;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.lorsatec.android.restapi.RestRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpMessage;

public class GetServerKeyRequest extends RestRequest {

    private static String TAG = "GetServerKeyRequest";

    private String mInstId;

    private final GetServerKeyCallback mCallback;

    /**
     * Set by onResponse and read by onCompletion; it stays null when no body was parsed.
     */
    private ServerKeyContainer mContainer;

    /**
     * An empty or null instId, or a null callback, fails at once with IllegalArgumentException, so
     * later methods use both without checks.
     */
    public GetServerKeyRequest(String accessToken, String instId, GetServerKeyCallback callback) {
        super(HttpMethod.GET, "GetServerKeyRequest(" + instId + ")",
                LogHttp.ALL, LogHttp.ALL);
        if(StringUtils.isEmpty(instId)) {
            throw new IllegalArgumentException("mInstId");
        }
        if(callback == null) {
            throw new IllegalArgumentException("callback");
        }
        this.mInstId = instId;
        this.mCallback = callback;
    }

    @Override
    public void onHeaderForming(HttpMessage request) {
        request.addHeader("Content-Type", "application/json");
    }

    @Override
    public void onCompletion() {
        int result = getResult();
        // Each listed result code maps to one callback method; any code not listed reaches the
        // default branch and throws.
        switch (result) {
            case RestApiErrorCodes.OK:
                if(mContainer == null) {
                    Log.e(TAG, "Server key didnt red from server");
                    mCallback.onServerError();
                } else {
                    // success can still receive null here, when getServerKey rejects the value as
                    // empty or as the wrong size.
                    mCallback.success(getServerKey(mContainer.serverKey));
                }
                break;

            case RestApiErrorCodes.NETWORK_ERROR:
            case RestApiErrorCodes.NETWORK_TIMEOUT:
            case RestApiErrorCodes.NO_CONNECTION:
                mCallback.onNetError();
                break;

            case RestApiErrorCodes.AUTHORIZATION_ERROR:
                // authentication error
                mCallback.onAuthError();
                break;

            case RestApiErrorCodes.HTTP_ERROR:
                // server error; "ACT-308" means no key is stored
                RestErrorResponse restErrorResponse = mRestErrorResponse;
                if(restErrorResponse != null && "ACT-308".equals(restErrorResponse.errorCode)) {
                    // Callers of success must therefore handle a null key, which arrives both here
                    // and from a rejected value in the OK branch.
                    mCallback.success(null);
                } else {
                    mCallback.onServerError();
                }
                break;

            default:
                Logger3.error(TAG, "unhandled error " + result);
                throw new RuntimeException("handle all errors get ServerKey");
        }
    }

    @Override
    public void onResponse(Reader body, InputStream content, String mime, String charset,
                           long contentLength, Header[] headers) throws IOException {
        Logger3.info(TAG, "onResponse");
        try {
            // Gson reads the whole body into the holder; an empty body yields null, which
            // onCompletion reports as a server error.
            mContainer = new Gson().fromJson(body, ServerKeyContainer.class);
        } catch (JsonIOException ex) {
            Logger3.errorWithStack(TAG, "error get server key", ex);
            // Both kinds of parse failure are logged and rethrown unchecked, which leaves the
            // holder unset.
            throw new RuntimeException(ex);
        } catch (JsonSyntaxException ex) {
            Logger3.errorWithStack(TAG, "error parse server key", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getPath() {
        return "/restapi/v1.0/client-info/custom-data/" + mInstId;
    }

    @Override
    public HttpPriority getHttpPriority() {
        return HttpPriority.HIGH;
    }

    private class ServerKeyContainer {
        @SerializedName("value")
        public String serverKey;
    }

    /**
     * Returns null, after logging, for an empty string or for a decoded length other than 32. For
     * example, a 44-character Base64 string ending in one '=' decodes to 32 bytes and becomes a
     * 256-bit AES key, while a 16-byte value is rejected. Malformed Base64 makes Base64.decode
     * throw IllegalArgumentException, which is not caught here.
     */
    public SecretKey getServerKey(String serverKey) {
        SecretKey result = null;
        byte[] rawKey;

        if(!StringUtils.isEmpty(serverKey)) {
            rawKey = Base64.decode(serverKey, Base64.DEFAULT);
            if (rawKey.length != 32) {
                Logger3.error(TAG, "invalid server key bytes length from server. " + rawKey.length);
            } else {
                result = new SecretKeySpec(rawKey, "AES");
            }
        } else {
            Logger3.error(TAG, "Server returns empty server key");
        }

        return result;
    }

    public static interface GetServerKeyCallback {
        public void onNetError();
        public void onAuthError();
        public void onServerError();

        public void onInitAuthError();

        public void success(SecretKey serverKey);
    }



}
