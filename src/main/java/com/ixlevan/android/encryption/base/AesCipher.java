/*
 * Encrypts and decrypts byte arrays with AES in ECB mode and PKCS7 padding through the "BC"
 * provider, using the key given at construction. A new Cipher is created and initialized on every
 * call, so no cipher state is shared between calls. Setup failures become unchecked
 * RuntimeExceptions, and only decryption passes BadPaddingException to its caller.
 */
package com.ixlevan.android.encryption.base;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AesCipher {

    private SecretKey secret;

    public AesCipher(SecretKey secret) {
        // A null key is rejected here, so the failure shows at construction instead of later
        // inside Cipher.init.
        if (secret == null)
            throw new IllegalArgumentException("secret is null");

        this.secret = secret;
    }

    public byte[] encrypt(byte[] data) {
        try {
            // Padding errors belong to decryption, so the checked exception is wrapped here rather
            // than declared. Output is padded up to the next multiple of 16 bytes: 5 bytes give
            // 16, and 16 bytes give 32.
            return doCipher(data, Cipher.ENCRYPT_MODE);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] decrypt(byte[] data) throws BadPaddingException {
        // BadPaddingException stays checked so callers can tell a wrong key or corrupted data from
        // other errors. Input whose length is not a multiple of 16 fails with
        // IllegalBlockSizeException wrapped in RuntimeException instead.
        return doCipher(data, Cipher.DECRYPT_MODE);
    }

    private byte[] doCipher(byte[] data, int mode) throws BadPaddingException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e);
        }

        try {
            cipher.init(mode, secret);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        try {
            return cipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }
    }
}
