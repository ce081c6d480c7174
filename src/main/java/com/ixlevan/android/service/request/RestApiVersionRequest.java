/*
 * A pass-through subclass of RcRestRequest whose constructor forwards all four arguments
 * unchanged.
 */
package com.ixlevan.android.service.request;

import java.lang.reflect.Type;

public class RestApiVersionRequest<T> extends RcRestRequest<T> {

    public RestApiVersionRequest(int pathResId, Type type, HttpMethod method, String logTag) {
        super(pathResId, type, method, logTag);
    }
}
