/*
 * Adds nothing to RcRestRequest: the constructor passes its four arguments straight through.
 */
package com.ixlevan.android.service.request;

import java.lang.reflect.Type;

public class DownloadCallerIdRequest<T> extends RcRestRequest<T> {

    public DownloadCallerIdRequest(int pathResId, Type type, HttpMethod method, String logTag) {
        super(pathResId, type, method, logTag);
    }
}
