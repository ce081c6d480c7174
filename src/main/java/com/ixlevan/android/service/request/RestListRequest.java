/*
 * Adds no behavior: both constructors pass through to RcRestRequest, and the shorter one leaves
 * the priority at NORMAL.
 */
package com.ixlevan.android.service.request;

import java.lang.reflect.Type;

/**
 * A request for a whole (unpaged) list.
 */
public class RestListRequest<T> extends RcRestRequest<T> {

    public RestListRequest(int pathResId, Type type, HttpMethod method, String logTag) {
        super(pathResId, type, method, logTag);
    }

    public RestListRequest(int pathResId, Type type, HttpMethod method, String logTag, HttpPriority priority) {
        super(pathResId, type, method, logTag, priority);
    }
}
