/*
 * Adds nothing to RcRestRequest; its constructor forwards the path, type, method and tag.
 */
package com.ixlevan.android.service.request;

import java.lang.reflect.Type;

public class RestServiceInfoRequest<T> extends RcRestRequest<T> {

    public RestServiceInfoRequest(int pathResId, Type type, HttpMethod method, String logTag) {
        super(pathResId, type, method, logTag);
    }
}
