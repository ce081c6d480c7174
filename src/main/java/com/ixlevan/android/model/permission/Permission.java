package com.ixlevan.android.model.permission;

/**
 * A permission of the user's role.
 */
public class Permission {
    private String id;
    private String uri;

    public String getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }
}
