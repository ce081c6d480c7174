/*
 * Gson fills uri and status; CallService hands this object to its listeners, or null when the
 * request failed.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.ringout.Status;

/**
 * Body of a ring-out: {"uri":..,"status":{..}}.
 */
public class RingoutResponse extends AbstractResponse {
    private String uri;
    private Status status;

    public String getUri() {
        return uri;
    }

    public Status getStatus() {
        return status;
    }
}
