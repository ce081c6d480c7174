package com.lorsatec.android.restapi;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One REST call that a RestSession sends. The session sends it to getURI(), or to the REST server
 * URL plus getPath(), hands a successful body to onResponse and then calls onCompletion on its
 * worker thread. getResult() is 0 on success, otherwise a RestApiErrorCodes code.
 */
public abstract class RestRequest {

    public enum HttpMethod {GET, POST, PUT, DELETE}

    public enum LogHttp {ALL, HEADER_ONLY}

    public enum HttpPriority {HIGH, NORMAL}

    private static final AtomicLong sNextId = new AtomicLong(1);

    protected String mLogTag;
    protected RestErrorResponse mRestErrorResponse;

    private final HttpMethod mMethod;
    private final LogHttp mLogRequest;
    private final LogHttp mLogResponse;
    private final long mId = sNextId.getAndIncrement();
    private volatile int mResult = 0;
    private volatile int mHttpCode = 0;
    private volatile long mMailboxId;
    private volatile long mFactoryId;

    protected RestRequest(HttpMethod method, String name, LogHttp logRequest, LogHttp logResponse) {
        mMethod = method;
        mLogRequest = logRequest;
        mLogResponse = logResponse;
        mLogTag = name + "#" + mId;
    }

    public HttpMethod getMethod() {
        return mMethod;
    }

    LogHttp getLogRequest() {
        return mLogRequest;
    }

    LogHttp getLogResponse() {
        return mLogResponse;
    }

    /** Path below the REST server URL, used when getURI() gives null. */
    public String getPath() {
        return null;
    }

    /** Absolute URL; overrides getPath() when not null. */
    public String getURI() {
        return null;
    }

    public void onHeaderForming(HttpMessage httpMessage) {
    }

    public String getBody() {
        return null;
    }

    public HttpPriority getHttpPriority() {
        return HttpPriority.NORMAL;
    }

    public boolean hasAttachment() {
        return false;
    }

    /** The whole body when hasAttachment() is true. */
    public ByteArrayOutputStream getAttachment() {
        return null;
    }

    public String getAcceptType() {
        return "application/json";
    }

    public void onResponse(Reader reader, InputStream stream, String contentType, String contentEncoding,
                           long contentLength, Header[] headers) throws IOException {
    }

    public void onCompletion() {
    }

    public long getId() {
        return mId;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public int getHttpCode() {
        return mHttpCode;
    }

    void setHttpCode(int httpCode) {
        mHttpCode = httpCode;
    }

    public long getMailboxId() {
        return mMailboxId;
    }

    void setMailboxId(long mailboxId) {
        mMailboxId = mailboxId;
    }

    /** Id of the session that sent this request. */
    public long getFactoryId() {
        return mFactoryId;
    }

    void setFactoryId(long factoryId) {
        mFactoryId = factoryId;
    }

    public RestErrorResponse getErrorResponse() {
        return mRestErrorResponse;
    }

    /** Takes over the outcome of a follow-up request. */
    public void setStatusFrom(RestRequest other) {
        mResult = other.getResult();
        mHttpCode = other.getHttpCode();
        mRestErrorResponse = other.getErrorResponse();
    }
}
