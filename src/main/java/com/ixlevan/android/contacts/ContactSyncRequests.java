/*
 * Static shortcuts to one shared request factory for the full and incremental personal contacts
 * sync requests.
 */
package com.ixlevan.android.contacts;

import com.ixlevan.android.service.DefaultRestRequestFactory;
import com.ixlevan.android.service.RestRequestFactory;

/**
 * The personal contacts sync requests of the app's request factory.
 */
public class ContactSyncRequests {
    /**
     * Created once, when the class is loaded, and shared by both methods.
     */
    private static final RestRequestFactory factory = new DefaultRestRequestFactory();

    public static ContactSyncRequest fullRequest(int perPage) {
        return factory.createPersonalContactsFSyncRequest(perPage);
    }

    public static ContactSyncRequest incrementalRequest(int perPage, String syncToken) {
        return factory.createPersonalContactsISyncRequest(perPage, syncToken);
    }
}
