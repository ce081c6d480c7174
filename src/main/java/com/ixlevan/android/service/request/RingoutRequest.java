/*
 * Builds the REST request that starts a ring-out call. The long constructor serializes a JSON body
 * once, and `getBody` returns that stored string. The stored request type also sets the HTTP
 * priority and whether a JSON Content-Type header is added. The short constructor leaves the body
 * null and the type 0, so such a request gets HIGH priority and no JSON header.
 */
package com.ixlevan.android.service.request;

import android.text.TextUtils;

import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.DisplayConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.AppVersion;

import java.lang.reflect.Type;

import org.apache.http.HttpMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class RingoutRequest<T> extends RcRestRequest<T> {
	/**
	 * Chosen once in the constructor. It steers the body shape, the priority and the header, so
	 * all three stay consistent for the same type.
	 */
	private int mRequestType;
	/**
	 * Null when the short constructor is used. Otherwise it is the JSON text built for type 110 or
	 * 160, or an empty string for any other type.
	 */
	private String mRequestBody;
	public RingoutRequest(int requestId, Type typeOfResult,
			RestRequest.HttpMethod httpMethod, String requestUri) {
		super(requestId, typeOfResult, httpMethod, requestUri);
	}
	
	public RingoutRequest(int requestId, Type typeOfResult, RestRequest.HttpMethod httpMethod, String requestUri, 
	        String fromNumber, String toNumber, String callerIdNumber, int requestType ,
			boolean playPrompt) {
		super(requestId, typeOfResult, httpMethod, requestUri);
		mRequestType = requestType;
		String countryId = "";
		// The REST server version is read from the provider helper and parsed. compareParts
		// returning 0 or more means the server is at or above the constant, and only then is a
		// country id sent.
		AppVersion curServerVer = AppVersion.parse(RcmProviderHelper.getRestServerVersion(IxleVanApp.getAppContext()));
		if (curServerVer.compareParts(DisplayConfig.VERSION_7_5_ALT) >= 0) {
			countryId = PhoneParserProvider.getCountryIdString();
		}
		// For example, type 160 gives {"from":{"phoneNumber":...},"to":{...},"callerId":{...}}
		// with no playPrompt, while type 110 adds "playPrompt":true or false.
		mRequestBody = constructRingOutRequestBody(fromNumber, toNumber, callerIdNumber, requestType
				, playPrompt, countryId);
	}
	
	private String constructRingOutRequestBody(String fromNumber, String toNumber, String callerIdNumber,
			int requestType, boolean playPrompt, String countryId) {
		String requestBody = "";
		// Only request types 110 and 160 carry a JSON body; any other type sends an empty one
		switch(requestType) {
		case 110:
		case 160:
			JSONObject json  = null;
			try {
				json = new JSONObject();
				JSONObject from = new JSONObject();
				from.put("phoneNumber", fromNumber);
				json.put("from", from);
				
				JSONObject to = new JSONObject();
				to.put("phoneNumber", toNumber);
				json.put("to", to);
				
				JSONObject callerId = new JSONObject();
				callerId.put("phoneNumber", callerIdNumber);
				json.put("callerId", callerId);
				
				if (requestType == 110) {
					json.put("playPrompt", playPrompt);
				}
				// When the server is older, countryId stays empty, so no "country" object is
				// written.
				if (!TextUtils.isEmpty(countryId)) {
					JSONObject country = new JSONObject();
					country.put("id", countryId);
					json.put("country", country);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			requestBody = json.toString();
			break;
		}
		return requestBody;
	}
	@Override 
	public String getBody() {
		return mRequestBody;
	}

	@Override
	public RestRequest.HttpPriority getHttpPriority() {
		// Only type 160 drops to NORMAL. Type 110, other types and the default 0 all get HIGH.
		if(mRequestType == 160) {
			return RestRequest.HttpPriority.NORMAL;
		} else {
			return RestRequest.HttpPriority.HIGH;
		}
	}
	
	@Override
	public void onHeaderForming(HttpMessage httpRequest) {
		super.onHeaderForming(httpRequest);
		// This matches the switch that builds the body, so the JSON header is sent only when a
		// JSON body exists.
		if(mRequestType == 110 || mRequestType == 160) {
			httpRequest.addHeader("Content-Type", "application/json");
		}
	}
}
