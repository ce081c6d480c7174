package com.ixlevan.android.model.clientInfo;

import com.ixlevan.android.model.AbstractModel;

/**
 * The client info reply: web pages and hints.
 */
public class Provisioning extends AbstractModel {
    private WebUris webUris;
    private Hints hints;

    public WebUris getWebUris() {
        return webUris;
    }

    public Hints getHints() {
        return hints;
    }
}
