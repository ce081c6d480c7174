/*
 * Holds the result of a token request: the response state and the token string, both set and read
 * through plain accessors with no checks.
 */
package com.lorsatec.android.restapi;

public class AccessTokenResult {

    private CommonHttpRequest.ResponseState responseState;

    private String accessToken;

    public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public CommonHttpRequest.ResponseState getResponseState() {
        return responseState;
    }

    public void setResponseState(CommonHttpRequest.ResponseState responseState) {
        this.responseState = responseState;
    }

}
