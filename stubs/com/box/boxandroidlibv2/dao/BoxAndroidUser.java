// Stand-in for the Box Android SDK's BoxAndroidUser.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxTypedObject;

import java.util.Map;

public class BoxAndroidUser extends BoxTypedObject {
    public BoxAndroidUser(Map<String, Object> fields) {
        super(fields);
    }

    public String getLogin() {
        return (String) fields.get("login");
    }

    public String getStatus() {
        return (String) fields.get("status");
    }
}
