/*
 * Builds its JSON body once in the constructor, so the transport is fixed for each request, and
 * sends that body with a JSON Content-Type.
 */
package com.ixlevan.android.service.request;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.http.HttpMessage;

import java.lang.reflect.Type;

/**
 * SIP provisioning: posts {"sipInfo":[{"transport":TRANSPORT}]}.
 */
public class HttpRegisterRequest<T> extends RcRestRequest<T> {

    public HttpRegisterRequest(int pathResId, Type type, HttpMethod method, String logTag, String transport) {
        super(pathResId, type, method, logTag);
        JsonObject sipInfo = new JsonObject();
        sipInfo.addProperty("transport", transport);
        JsonArray list = new JsonArray();
        list.add(sipInfo);
        JsonObject body = new JsonObject();
        body.add("sipInfo", list);
        setStrBody(body.toString());
    }

    @Override
    public void onHeaderForming(HttpMessage httpMessage) {
        // Calling super first keeps any headers added through addHeader, and Content-Type follows
        // them.
        super.onHeaderForming(httpMessage);
        httpMessage.addHeader("Content-Type", "application/json");
    }
}
