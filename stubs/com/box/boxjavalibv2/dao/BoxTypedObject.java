// Stand-in for the Box Java SDK's BoxTypedObject: an object of the Box API, kept as its JSON
// fields.
package com.box.boxjavalibv2.dao;

import java.util.Map;

public class BoxTypedObject {
    protected final Map<String, Object> fields;

    public BoxTypedObject(Map<String, Object> fields) {
        this.fields = fields;
    }

    public String getId() {
        return fields.get("id") == null ? null : String.valueOf(fields.get("id"));
    }

    public String getName() {
        return (String) fields.get("name");
    }

    public Double getSize() {
        Object size = fields.get("size");
        return size instanceof Number ? ((Number) size).doubleValue() : null;
    }

    public String getModifiedAt() {
        return (String) fields.get("modified_at");
    }
}
