/*
 * Holds the list gson reads from "permissions"; the list is null, not empty, when the key is
 * absent.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.permission.Permissions;

import java.util.List;

/**
 * Body of the authorization profile: {"permissions":[..]}.
 */
public class PermissionResponse extends AbstractResponse {
    private List<Permissions> permissions;

    public List<Permissions> getPermissions() {
        return permissions;
    }
}
