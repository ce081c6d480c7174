/*
 * Adds nothing to RcRestRequest: its one constructor forwards the path, type, method and tag.
 */
package com.ixlevan.android.service.request;

import java.lang.reflect.Type;

public class RestClientInfoRequest<T> extends RcRestRequest<T> {

    public RestClientInfoRequest(int pathResId, Type type, HttpMethod method, String logTag) {
        super(pathResId, type, method, logTag);
    }
}
