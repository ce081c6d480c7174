package com.ixlevan.android.encryption.base;

import android.content.Context;

/**
 * A store whose values are encrypted with the device key of BasePreferences.
 */
public class EncryptedStore extends BasePreferences {

    public EncryptedStore(Context context) {
        super(context);
    }
}
