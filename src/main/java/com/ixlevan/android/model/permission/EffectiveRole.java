package com.ixlevan.android.model.permission;

/**
 * The role the user's permissions come from.
 */
public class EffectiveRole {
    private String id;
    private String uri;

    public String getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }
}
