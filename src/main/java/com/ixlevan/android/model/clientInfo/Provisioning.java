package com.ixlevan.android.model.clientInfo;

import com.ixlevan.android.model.AbstractModel;

/**
 * The client info reply: web pages, hints and the client ids of the web services.
 */
public class Provisioning extends AbstractModel {
    private WebUris webUris;
    private Hints hints;
    private IntropClientIds interopClientIds;

    public WebUris getWebUris() {
        return webUris;
    }

    public Hints getHints() {
        return hints;
    }

    public IntropClientIds getInteropClientIds() {
        return interopClientIds;
    }
}
