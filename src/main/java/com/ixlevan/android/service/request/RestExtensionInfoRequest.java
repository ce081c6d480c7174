/*
 * Adds no behavior; the constructor forwards its four arguments to RcRestRequest unchanged.
 */
package com.ixlevan.android.service.request;

import java.lang.reflect.Type;

public class RestExtensionInfoRequest<T> extends RcRestRequest<T> {

    public RestExtensionInfoRequest(int pathResId, Type type, HttpMethod method, String logTag) {
        super(pathResId, type, method, logTag);
    }
}
