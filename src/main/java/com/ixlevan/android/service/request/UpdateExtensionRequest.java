/*
 * Sends an extension update that sets the setup wizard state to the string given to the
 * constructor. getBody returns it as a one-field JSON object, and a JSON Content-Type header is
 * added when headers are formed.
 */
package com.ixlevan.android.service.request;

import com.lorsatec.android.restapi.RestRequest;

import java.lang.reflect.Type;

import org.apache.http.HttpMessage;

public class UpdateExtensionRequest<T> extends RcRestRequest<T> {
    
    private String mRequestBody;
    /**
     * %s is replaced verbatim by requestState. For example, a state X becomes
     * {"setupWizardState":"X"}.
     */
    private static final String REQUEST_SET_WIZARD_STATE_COMPLETED = "{\"setupWizardState\":\"%s\"}";
    
    public UpdateExtensionRequest(int requestId, Type typeOfResult, RestRequest.HttpMethod httpMethod, String requestUri, String requestState) {
        super(requestId, typeOfResult, httpMethod, requestUri);
        mRequestBody = String.format(REQUEST_SET_WIZARD_STATE_COMPLETED, requestState);
    }
    

    @Override
    public String getBody() {
        return mRequestBody;
    }

    @Override
    public void onHeaderForming(HttpMessage httpRequest) {
        super.onHeaderForming(httpRequest);
        httpRequest.addHeader("Content-Type", "application/json");
    }
}
