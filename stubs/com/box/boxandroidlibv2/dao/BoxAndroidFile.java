// Stand-in for the Box Android SDK's BoxAndroidFile.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFile;

import java.util.Map;

public class BoxAndroidFile extends BoxFile {
    public BoxAndroidFile(Map<String, Object> fields) {
        super(fields);
    }
}
