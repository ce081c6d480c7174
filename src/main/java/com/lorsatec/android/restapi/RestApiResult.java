package com.lorsatec.android.restapi;

/**
 * Outcome of an API call: the id of the sent request, or an error code.
 */
public class RestApiResult {
    public boolean success;
    public int errorCode;
    public long requestId;
    public boolean listAllTypes;

    public RestApiResult(int errorCode) {
        this.success = errorCode == 0;
        this.errorCode = errorCode;
    }

    public RestApiResult(long requestId) {
        this.success = true;
        this.requestId = requestId;
    }
}
