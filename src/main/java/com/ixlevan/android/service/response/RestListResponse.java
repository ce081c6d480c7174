/*
 * A generic holder; getRecords returns null when the body has no records key.
 */
package com.ixlevan.android.service.response;

import java.util.List;

/**
 * A whole list: {"records":[..]}.
 */
public class RestListResponse<T> extends AbstractResponse {

    private List<T> records;

    public List<T> getRecords() {
        return records;
    }
}
