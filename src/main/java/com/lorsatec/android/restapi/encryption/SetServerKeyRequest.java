/*
 * Uploads an AES key for one instance id with a PUT to the custom-data path that the GET request
 * reads. getBody writes the key as Base64 in a JSON "value" field, and onResponse parses the reply
 * into a private holder. onCompletion counts the store as done only when the holder's value equals
 * that same Base64 string. Every other outcome is folded into one of the three ErrorCode values
 * passed to onError.
 */
package com.lorsatec.android.restapi.encryption;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.crypto.SecretKey;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpMessage;

public class SetServerKeyRequest extends RestRequest {

    private static String TAG = "SetServerKeyRequest";

    /**
     * HTTP errors and unconfirmed stores both map to SERVER, so callers cannot tell them apart.
     */
    public static enum ErrorCode {
        SERVER, NETWORK, AUTHORIZATION;
    }

    private String mInsId;

    private SetServerKeyCallback mCallback;

    private SecretKey mServerKey;

    private ServerKeyContainer mContainer;

    /**
     * All three object arguments are required and checked here; accountId appears only in the
     * string handed to the base constructor.
     */
    public SetServerKeyRequest(long accountId, String instanceId, SetServerKeyCallback callback,
                               SecretKey serverKey) {
        super(HttpMethod.PUT, "SetServerKeyRequest(" + accountId + ")",
                LogHttp.ALL, LogHttp.ALL);
        if(StringUtils.isEmpty(instanceId)) {
            throw new IllegalArgumentException("mInsId");
        }
        if(callback == null) {
            throw new IllegalArgumentException("callback");
        }
        if(serverKey == null) {
            throw new IllegalArgumentException("serverKey");
        }
        this.mInsId = instanceId;
        this.mCallback = callback;
        this.mServerKey = serverKey;
    }

    @Override
    public void onHeaderForming(HttpMessage request) {
        request.addHeader("Content-Type", "application/json");
    }

    @Override
    public String getBody() {
        // The JSON is built by hand. Base64 output holds only letters, digits, '+', '/' and '=',
        // so no escaping is needed once secretKeyToString has removed the line breaks.
        StringBuffer buffer = new StringBuffer("{\"value\": \"");

        buffer.append(secretKeyToString(mServerKey)).append("\"");

        buffer.append("}");

        return buffer.toString();
    }

    @Override
    public void onCompletion() {
        int result = getResult();
        switch (result) {
            case RestApiErrorCodes.OK:
                // The reply must echo the exact value sent; a missing or different value is
                // reported as SERVER.
                if (mContainer != null && secretKeyToString(mServerKey).equals(mContainer.serverKey)) {
                    mCallback.success();
                } else {
                    mCallback.onError(ErrorCode.SERVER);
                }
                break;
            case RestApiErrorCodes.NETWORK_ERROR:
            case RestApiErrorCodes.NETWORK_TIMEOUT:
            case RestApiErrorCodes.NO_CONNECTION:
                mCallback.onError(ErrorCode.NETWORK);
                break;
            case RestApiErrorCodes.AUTHORIZATION_ERROR:
                // authentication error
                mCallback.onError(ErrorCode.AUTHORIZATION);
                break;

            case RestApiErrorCodes.HTTP_ERROR:
                // server error
                mCallback.onError(ErrorCode.SERVER);
                break;

            // Handled like OK, using the same echo check.
            case RestApiErrorCodes.INVALID_SESSION_STATE:
                if (mContainer != null && secretKeyToString(mServerKey).equals(mContainer.serverKey)) {
                    // the returned value matches the key sent, so it is stored
                    mCallback.success();
                } else {
                    mCallback.onError(ErrorCode.SERVER);
                }
                break;

            default:
                Logger3.error(TAG, "unhandled error " + result);
                throw new RuntimeException("handle all errors set ServerKey "+result);
        }
    }

    @Override
    public void onResponse(Reader body, InputStream content, String mime, String charset,
                           long contentLength, Header[] headers) throws IOException {
        // Gson exceptions from a malformed body are not caught here; an empty body leaves
        // mContainer null, which onCompletion turns into SERVER.
        mContainer = new Gson().fromJson(body, ServerKeyContainer.class);
    }

    /**
     * Base64.DEFAULT breaks long lines and ends its output with a newline. Stripping them keeps
     * the JSON string on one line and lets it match the server's echo; a 32-byte key gives 44
     * characters.
     */
    private static String secretKeyToString(SecretKey serverKey) {
        return Base64.encodeToString(serverKey.getEncoded(), Base64.DEFAULT).replace("\n", "");
    }

    @Override
    public String getPath() {
        return "/restapi/v1.0/client-info/custom-data/" + mInsId;
    }

    private class ServerKeyContainer {
        @SerializedName("value")
        public String serverKey;
    }


    public static interface SetServerKeyCallback {
        public void success();
        public void onError(SetServerKeyRequest.ErrorCode errorCode);
    }


}
