// Stand-in for the Box Android SDK's BoxAndroidFolder.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxTypedObject;

import java.util.Map;

public class BoxAndroidFolder extends BoxTypedObject {
    public BoxAndroidFolder(Map<String, Object> fields) {
        super(fields);
    }
}
