// Stand-in for the Box Java SDK's BoxFile.
package com.box.boxjavalibv2.dao;

import java.util.Map;

public class BoxFile extends BoxTypedObject {
    public BoxFile(Map<String, Object> fields) {
        super(fields);
    }
}
