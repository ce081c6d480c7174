/*
 * Adds nothing to RcRestRequest; its constructor hands all four arguments straight to the base.
 */
package com.ixlevan.android.service.request;

import java.lang.reflect.Type;

public class DownloadDigitalLineRequest<T> extends RcRestRequest<T> {

    public DownloadDigitalLineRequest(int pathResId, Type type, HttpMethod method, String logTag) {
        super(pathResId, type, method, logTag);
    }
}
