package com.ixlevan.android.contacts;

import com.lorsatec.android.restapi.RestRequest;

import java.lang.reflect.Type;

/**
 * A JSON request of the cloud address book carrying the given body (none when it is null).
 */
public class UpdateContactRequest<T> extends JsonRestRequest<T> {

    public UpdateContactRequest(int pathRes, Type type, RestRequest.HttpMethod method, String logTag, String body) {
        super(pathRes, type, method, logTag);
        if (body != null) {
            setStrBody(body);
        }
    }
}
