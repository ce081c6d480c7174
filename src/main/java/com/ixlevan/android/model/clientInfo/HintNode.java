package com.ixlevan.android.model.clientInfo;

import com.ixlevan.android.model.AbstractModel;

/**
 * One hint of the client info: whether the user must act, and in how many seconds it expires.
 */
public class HintNode extends AbstractModel {
    private boolean actionRequired;
    private long expiresIn;

    public boolean isActionRequired() {
        return actionRequired;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
