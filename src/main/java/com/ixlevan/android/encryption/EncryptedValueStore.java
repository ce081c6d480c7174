/*
 * Keeps one string value encrypted in the provider's password slot. setValue encrypts the bytes
 * with the inherited cipher, Base64-encodes them and saves them, and getValue reverses those
 * steps. Before reading, getValue upgrades a value still stored in plain form by passing it
 * through setValue. It returns "" when no user is logged in or nothing is stored.
 */
package com.ixlevan.android.encryption;

import android.content.Context;
import android.util.Base64;

import com.ixlevan.android.encryption.base.EncryptedStore;
import com.ixlevan.android.provider.RcmProviderHelper;

import org.apache.commons.lang.StringUtils;

// Encrypted value store, migrates legacy unencrypted values
public class EncryptedValueStore extends EncryptedStore {
    public EncryptedValueStore(Context context) {
        super(context);
    }

    public String getValue() {
        String value;
        if (!GeneralSettings.getInstance().hasCurrentUser()) {
            value = "";
        } else {
            // Only setValue sets this flag, and only for a non-empty value, so an empty legacy
            // value leaves it unset and this upgrade runs again on the next read.
            if (!UserSettings.getInstance().isPasswordEncrypted()) {
                migrateLegacyValue();
            }
            String encValue = RcmProviderHelper.getPassword(context);
            if (StringUtils.isEmpty(encValue)) {
                value = "";
            } else {
                // value.getBytes() in setValue and new String here both use the platform default
                // charset, so the pair round-trips only while that charset stays the same.
                value = new String(decrypt(Base64.decode(encValue, Base64.DEFAULT)));
            }
        }
        return value;
    }

    public void setValue(String value) {
        if (StringUtils.isEmpty(value)) {
            RcmProviderHelper.savePassword(context, "");
        } else {
            byte[] enc = encrypt(value.getBytes());
            String encString = Base64.encodeToString(enc, Base64.DEFAULT);
            RcmProviderHelper.savePassword(context, encString);
            UserSettings.getInstance().setPasswordEncrypted();
        }
    }

    private void migrateLegacyValue() {
        // The plain value is read before setValue replaces the stored entry with its encrypted
        // form.
        String value = RcmProviderHelper.getPassword(context);
        setValue(value);
        RcmProviderHelper.clearPassword(context);
    }

}
