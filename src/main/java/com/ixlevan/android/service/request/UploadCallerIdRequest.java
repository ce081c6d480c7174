/*
 * Uploads the caller ID for the "MobileApp" feature. The constructor picks one of two bodies and
 * stores it with setStrBody, and a JSON Content-Type header is added when headers are formed. Both
 * bodies share the shape {"byFeature":[{"feature":"MobileApp","callerId":{...}}]}. Only the
 * callerId contents differ.
 */
package com.ixlevan.android.service.request;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorsatec.android.restapi.RestRequest;

import java.lang.reflect.Type;

import org.apache.http.HttpMessage;

public class UploadCallerIdRequest <T> extends RcRestRequest<T> {
	
	public UploadCallerIdRequest(int requestId, Type typeOfResult,RestRequest.HttpMethod httpMethod, String requestUri, String phoneInfoId){
        super(requestId, typeOfResult, httpMethod, requestUri);
        // A null or empty phoneInfoId selects the blocked caller ID. Any other value is sent as
        // the id of a phone info entry.
        if(TextUtils.isEmpty(phoneInfoId)){
        	generateBlockedRequestBody();
        }else{
        	generateRequestBody(phoneInfoId);
        }
    }

	@Override
    public void onHeaderForming(HttpMessage httpRequest) {
        super.onHeaderForming(httpRequest);
        httpRequest.addHeader("Content-Type", "application/json");
    }
	
	/**
	 * The callerId becomes {"type":"Blocked"}, with no phoneInfo.
	 */
	private void generateBlockedRequestBody(){

        JsonObject callerIdData = new JsonObject();
        callerIdData.addProperty("type", "Blocked");

        JsonObject callerIdArrayItem = new JsonObject();
        callerIdArrayItem.addProperty("feature", "MobileApp");
        callerIdArrayItem.add("callerId", callerIdData);


        JsonArray byFeatureArray = new JsonArray();
        byFeatureArray.add(callerIdArrayItem);

        JsonObject body = new JsonObject();
        body.add("byFeature", byFeatureArray);

        setStrBody(body.toString());
	}
	
    /**
     * The callerId becomes {"phoneInfo":{"id":phoneInfoId}}, with no type. The id string is sent
     * as given.
     */
    private void generateRequestBody(String phoneInfoId){

        JsonObject phoneInfo = new JsonObject();
        phoneInfo.addProperty("id", phoneInfoId);

        JsonObject callerIdData = new JsonObject();
        callerIdData.add("phoneInfo", phoneInfo);

        JsonObject callerIdArrayItem = new JsonObject();
        callerIdArrayItem.addProperty("feature", "MobileApp");
        callerIdArrayItem.add("callerId", callerIdData);


        JsonArray byFeatureArray = new JsonArray();
        byFeatureArray.add(callerIdArrayItem);

        JsonObject body = new JsonObject();
        body.add("byFeature", byFeatureArray);

        setStrBody(body.toString());
    }
}
