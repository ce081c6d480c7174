// Stand-in for the Box Java SDK's BoxOAuthToken: the OAuth 2.0 token fields.
package com.box.boxjavalibv2.dao;

import java.util.Map;

public class BoxOAuthToken {
    protected final Map<String, Object> fields;

    public BoxOAuthToken(Map<String, Object> fields) {
        this.fields = fields;
    }

    public String getAccessToken() {
        return (String) fields.get("access_token");
    }

    public String getRefreshToken() {
        return (String) fields.get("refresh_token");
    }

    public String getTokenType() {
        return (String) fields.get("token_type");
    }

    public Integer getExpiresIn() {
        Object value = fields.get("expires_in");
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? null : Integer.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
