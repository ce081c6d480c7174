/*
 * Turns a passphrase into a 256-bit AES key with PBKDF2, using a fixed salt and a caller-chosen
 * iteration count, so repeated calls with the same passphrase and count reproduce the same key. It
 * first asks the platform SecretKeyFactory for the algorithm. If that name is not available, it
 * derives the key with Bouncy Castle's PKCS5S2 generator instead.
 */
package com.ixlevan.android.encryption.base;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public class KeyDeriver {

    /**
     * The salt is the bytes of a constant string in the platform default charset. Changing it
     * changes every derived key, and data encrypted under the old key can no longer be decrypted.
     */
    private static final byte[] salt ="private static SecretKey generateKey(char[] passphraseOrPin, byte[] salt) throws InvalidKeySpecException {".getBytes();

    public static SecretKey deriveKey(String passphrase, int iterations) {
        SecretKey key;
        try {
            // Only NoSuchAlgorithmException triggers the fallback, while an
            // InvalidKeySpecException from the factory is rethrown unchecked. A null passphrase
            // fails here with NullPointerException.
            key = deriveWithPbkdf2(passphrase.toCharArray(), salt, iterations);
        } catch (NoSuchAlgorithmException e) {
            key = deriveWithBouncyCastle(passphrase.toCharArray(), salt, iterations);
        }
        return key;
    }

    private static SecretKey deriveWithPbkdf2(char[] passphraseOrPin, byte[] salt, int iterations) throws NoSuchAlgorithmException {

        SecretKeyFactory factory = getKeyFactory();

        // The key length is given in bits, so 256 yields a 32-byte key.
        PBEKeySpec keySpec = new PBEKeySpec(passphraseOrPin, salt, iterations, 256);

        try {
            return factory.generateSecret(keySpec);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException("unable to generate secret key", e);
        }
    }

    private static SecretKey deriveWithBouncyCastle(char[] passphraseOrPin, byte[] salt, int iterations) {
        PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
        // The passphrase is encoded as UTF-8, and this generator uses HMAC-SHA1 by default.
        generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(passphraseOrPin), salt, iterations);
        KeyParameter keyParam = (KeyParameter) generator.generateDerivedParameters(256);
        // Labelled AES so it can be passed straight to AesCipher.
        return new SecretKeySpec(keyParam.getKey(), "AES");
    }

    private static SecretKeyFactory getKeyFactory() throws NoSuchAlgorithmException {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit");
    }
}
