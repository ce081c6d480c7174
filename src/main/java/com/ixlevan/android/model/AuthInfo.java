package com.ixlevan.android.model;

/**
 * The token reply of the authorization server.
 */
public class AuthInfo {
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
