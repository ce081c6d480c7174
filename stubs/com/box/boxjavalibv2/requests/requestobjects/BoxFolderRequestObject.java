// Stand-in for the Box Java SDK's BoxFolderRequestObject: one page of a folder's items.
package com.box.boxjavalibv2.requests.requestobjects;

public class BoxFolderRequestObject extends BoxDefaultRequestObject {
    public static BoxFolderRequestObject getFolderItemsRequestObject(int limit, int offset) {
        BoxFolderRequestObject request = new BoxFolderRequestObject();
        request.query.put("limit", String.valueOf(limit));
        request.query.put("offset", String.valueOf(offset));
        return request;
    }
}
