package com.ixlevan.android.contacts;

import com.lorsatec.android.restapi.RestRequest;

import java.lang.reflect.Type;

/**
 * A JSON request of the cloud address book carrying the given body (none when it is null).
 */
public class CreateContactRequest<T> extends JsonRestRequest<T> {

    public CreateContactRequest(int pathRes, Type type, RestRequest.HttpMethod method, String logTag, String body) {
        super(pathRes, type, method, logTag);
        if (body != null) {
            setStrBody(body);
        }
    }
}
