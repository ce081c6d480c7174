/*
 * Adds no behavior to RcRestRequest; the constructor only passes its arguments through.
 */
package com.ixlevan.android.service.request;

import java.lang.reflect.Type;

public class RestAccountInfoRequest<T> extends RcRestRequest<T> {

    public RestAccountInfoRequest(int pathResId, Type type, HttpMethod method, String logTag) {
        super(pathResId, type, method, logTag);
    }
}
