// Stand-in for the Box Java SDK's BoxOAuthRequestObject: the form that revokes a token.
package com.box.boxjavalibv2.requests.requestobjects;

public class BoxOAuthRequestObject extends BoxDefaultRequestObject {
    public static BoxOAuthRequestObject revokeOAuthRequestObject(String token, String clientId, String clientSecret) {
        BoxOAuthRequestObject request = new BoxOAuthRequestObject();
        request.query.put("token", token);
        request.query.put("client_id", clientId);
        request.query.put("client_secret", clientSecret);
        return request;
    }
}
