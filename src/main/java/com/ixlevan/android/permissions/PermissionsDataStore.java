/*
 * Stores a list of permissions through RcmProviderHelper, using the application-wide context
 * rather than one supplied by the caller.
 */
package com.ixlevan.android.permissions;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.model.permission.Permissions;
import com.ixlevan.android.provider.RcmProviderHelper;

import java.util.List;

public class PermissionsDataStore {
    public static void savePermissions(List<Permissions> perPermissions) {
        RcmProviderHelper.savePermissions(IxleVanApp.getAppContext(), perPermissions);
    }
}
