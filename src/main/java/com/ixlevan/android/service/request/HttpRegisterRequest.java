package com.ixlevan.android.service.request;

import java.lang.reflect.Type;

public class HttpRegisterRequest<T> extends RcRestRequest<T> {

    public HttpRegisterRequest(int pathResId, Type type, HttpMethod method, String logTag) {
        super(pathResId, type, method, logTag);
    }
}
