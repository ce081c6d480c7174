/*
 * Each request resolves its path from a string resource and hands itself to the current mailbox's
 * RestSession, then supplies the path, body, headers and priority when the session asks for them.
 * The session feeds the response to onResponse, which subclasses may override, and then calls
 * onCompletion. onCompletion turns the result code into onSuccess or onFail, followed by
 * onComplete. A request that cannot be sent completes at once on the calling thread, so its
 * listener still hears the failure.
 */
package com.ixlevan.android.service.request;

import android.content.Context;

import com.google.gson.Gson;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.encryption.UserSettings;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.message.BasicHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A REST request whose path is a string resource below "/restapi/v1.0/" and whose JSON response is
 * read into T; the registered listener hears the outcome on the session's worker thread.
 */
public class RcRestRequest<T> extends RestRequest {

    public interface OnRequestListener<T> {
        void onSuccess(RcRestRequest<T> request, T response);

        /** errorCode: the HTTP status, or the RestApiErrorCodes code when there is none. */
        void onFail(RcRestRequest<T> request, int errorCode);

        void onComplete(RcRestRequest<T> request);
    }

    public static final String API_PREFIX = "/restapi/v1.0/";

    protected final int mRequestId;
    protected final Type mType;
    protected final String mApiNameLogTag;
    protected T mResponseData;
    protected String mRequestBody;
    private final HttpPriority mPriority;
    private final List<Header> mHeaders = new ArrayList<Header>();
    private String mPath;
    /**
     * Holds a single listener: registering again replaces the previous one.
     */
    protected OnRequestListener<T> mListener;

    public RcRestRequest(int pathResId, Type type, HttpMethod method, String logTag) {
        this(pathResId, type, method, logTag, HttpPriority.NORMAL);
    }

    public RcRestRequest(int pathResId, Type type, HttpMethod method, String logTag, HttpPriority priority) {
        super(method, logTag, LogHttp.ALL, LogHttp.ALL);
        mRequestId = pathResId;
        mType = type;
        mApiNameLogTag = logTag;
        mPriority = priority;
    }

    public void registerOnRequestListener(OnRequestListener<T> listener) {
        mListener = listener;
    }

    public void executeRequest(Context context) {
        // Example: a resource value of "account/~/ringout" gives the path
        // "/restapi/v1.0/account/~/ringout".
        executeRequestWithGivenPath(context, API_PREFIX + context.getString(mRequestId));
    }

    /** The path resource is a format that takes arg. */
    public void executeRequest(Context context, String arg) {
        // For instance, a format "account/~/extension/%s" with "12" gives
        // "/restapi/v1.0/account/~/extension/12"; the int overload below does the same with a
        // format such as %d.
        executeRequestWithGivenPath(context, API_PREFIX + String.format(context.getString(mRequestId), arg));
    }

    public void executeRequest(Context context, int arg) {
        executeRequestWithGivenPath(context, API_PREFIX + String.format(context.getString(mRequestId), arg));
    }

    /** Sends to the given path below the REST server URL through the current mailbox's session. */
    public void executeRequestWithGivenPath(Context context, String path) {
        // Stored before sending because getPath hands it to the session.
        mPath = path;
        RestSession session = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (session == null) {
            // When there is no session for the mailbox, the error code is set so that onCompletion
            // reports it through onFail.
            setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        }
        // When sendRequest refuses, the result is whatever the base request holds. In either case
        // onCompletion runs here, on the caller's thread.
        if (session == null || !session.sendRequest(this)) {
            Logger3.warn(mApiNameLogTag, "request not sent: " + getResult());
            onCompletion();
        }
    }

    public void addHeader(String name, String value) {
        mHeaders.add(new BasicHeader(name, value));
    }

    /** The body is the object in JSON. */
    public void setRequestBody(Object body) {
        // Shares mRequestBody with setStrBody, so the later call wins.
        mRequestBody = new Gson().toJson(body);
    }

    public void setStrBody(String body) {
        mRequestBody = body;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public String getBody() {
        return mRequestBody;
    }

    @Override
    public HttpPriority getHttpPriority() {
        return mPriority;
    }

    @Override
    public void onHeaderForming(HttpMessage httpMessage) {
        // Headers go out in the order they were added; subclasses that override this method call
        // it first.
        for (Header header : mHeaders) {
            httpMessage.addHeader(header);
        }
    }

    @Override
    public void onResponse(Reader reader, InputStream stream, String contentType, String contentEncoding,
                           long contentLength, Header[] headers) throws IOException {
        // Only the reader is used here; subclasses that need the raw bytes override this method.
        onParse(reader);
    }

    protected void onParse(Reader reader) {
        // A null type skips parsing, so onSuccess receives null.
        if (mType != null) {
            mResponseData = new Gson().fromJson(reader, mType);
        }
    }

    public T getResponseData() {
        return mResponseData;
    }

    @Override
    public void onCompletion() {
        // Read once, so the result callback and onComplete go to the same listener; when there is
        // no listener, nothing is reported.
        OnRequestListener<T> listener = mListener;
        if (listener == null) {
            return;
        }
        if (getResult() == 0) {
            listener.onSuccess(this, mResponseData);
        } else {
            // The HTTP status wins when there is one: a 404 reports 404, while an unsent request
            // with no HTTP code reports its result code, such as INVALID_SESSION_STATE.
            listener.onFail(this, getHttpCode() != 0 ? getHttpCode() : getResult());
        }
        listener.onComplete(this);
    }
}
