/*
 * REST request that keeps the parent's header setup and then adds a JSON UTF-8 Content-Type header
 * to every outgoing message.
 */
package com.ixlevan.android.contacts;

import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.service.request.RcRestRequest;

import java.lang.reflect.Type;

import org.apache.http.HttpMessage;

public class JsonRestRequest<T> extends RcRestRequest<T> {

    public JsonRestRequest(int priority, Type type, RestRequest.HttpMethod method, String url) {
        super(priority, type, method, url);
    }

    @Override
    public void onHeaderForming(HttpMessage message) {
        super.onHeaderForming(message);

        message.addHeader("Content-Type", "application/json;charset=UTF-8");
    }
}
