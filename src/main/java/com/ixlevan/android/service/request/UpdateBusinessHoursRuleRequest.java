/*
 * Sends a fixed JSON body, {"forwarding":{"mobileTimeout":true}}, with a JSON Content-Type header.
 * The constructor stores the body through setStrBody, so it is ready before the headers are
 * formed. The empty onResponse override means this class never reads the response content.
 */
package com.ixlevan.android.service.request;

import com.google.gson.JsonObject;
import com.lorsatec.android.restapi.RestRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

public class UpdateBusinessHoursRuleRequest<T> extends RcRestRequest<T> {
	
	public UpdateBusinessHoursRuleRequest(int requestId, Type typeOfResult, RestRequest.HttpMethod httpMethod, String requestUri) {
        super(requestId, typeOfResult, httpMethod, requestUri);
        setRequestBody();
    }

    /**
     * Empty override: the reader, the stream and the headers are ignored, and nothing from the
     * response is parsed here.
     */
    @Override
    public void onResponse(Reader reader, InputStream inputStream, String requestUri, String header, long priority, Header[] headers) throws IOException {}
    
    @Override
    public void onHeaderForming(HttpMessage httpRequest) {
        super.onHeaderForming(httpRequest);
        httpRequest.addHeader("Content-Type", "application/json");
    }

    /**
     * The body never depends on constructor input. Every instance sends the same forwarding
     * update.
     */
    private void setRequestBody() {
        JsonObject forwardingData = new JsonObject();
        forwardingData.addProperty("mobileTimeout", true);

        JsonObject body = new JsonObject();
        body.add("forwarding", forwardingData);

        setStrBody(body.toString());
    }
}
