/*
 * Base for preference stores that keep their values encrypted with a key derived from a fixed
 * prefix plus the device's Android ID. Subclasses call encrypt and decrypt. Both build an
 * AesCipher around a key that is derived once and then held in a static field shared by every
 * instance. Encrypt also records the current passphrase in GeneralSettings, so a later decryption
 * failure can report whether it has changed.
 */
package com.ixlevan.android.encryption.base;

import android.content.Context;
import android.provider.Settings;

import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.utils.reporting.TraceLogger;
import com.ixlevan.android.utils.reporting.WrappedRuntimeException;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;

public abstract class BasePreferences {

    /**
     * Filled by the first deriveKey call and reused for the rest of the process, so later changes
     * to the Android ID do not change the key.
     */
    private static SecretKey cachedKey = null;

    protected Context context;

    protected BasePreferences(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context");

        this.context = context;
    }

    protected byte[] decrypt(byte[] data) {
        byte[] decrypted = null;
        // Empty input returns null rather than an empty array, and no key is derived.
        if (data.length != 0) {
            AesCipher cipher = new AesCipher(deriveKey(this.context));
            try {
                decrypted = cipher.decrypt(data);
            } catch (BadPaddingException e) {
                // the passphrase is key material, so only report whether it changed
                TraceLogger.trace("l: " + data.length + " Id changed: "
                    + !buildPassphrase(this.context).equals(GeneralSettings.getInstance().getAndroidId()));
                throw new WrappedRuntimeException("unable to decrypt value", e);
            }
        }
        return decrypted;
    }

    protected byte[] encrypt(byte[] data) {
        // Recorded before encrypting, so that decrypt's failure report compares against the
        // passphrase in use when data was last written.
        GeneralSettings.getInstance().setAndroidId(buildPassphrase(this.context));
        AesCipher cipher = new AesCipher(deriveKey(this.context));
        return cipher.encrypt(data);
    }

    private static SecretKey deriveKey(Context context) {
        // Ten iterations are used. The context passed on the first call fixes the key for the
        // process.
        if (cachedKey == null) {
            cachedKey = KeyDeriver.deriveKey(buildPassphrase(context), 10);
        }

        return cachedKey;
    }

    private static String buildPassphrase(Context context) {
        return "static_word" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
