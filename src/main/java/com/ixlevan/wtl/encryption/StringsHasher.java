/*
 * Derives a 256-bit SecretKey from a passphrase with PBKDF2-HMAC-SHA1, using the fixed SALT bytes
 * and an iteration count chosen by the caller. The public generateKey returns null when the
 * algorithm is missing, while an invalid key spec becomes a RuntimeException.
 */
package com.ixlevan.wtl.encryption;

import android.os.Build;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class StringsHasher {
	
	/**
	 * The salt is this literal's default-charset bytes. Changing the text changes every derived
	 * key, so data encrypted earlier can no longer be decrypted.
	 */
	private static final byte[] SALT = "private static SecretKey generateKey(char[] passphraseOrPin, byte[] salt) throws InvalidKeySpecException {".getBytes();
	
	/**
	 * shaveNumber is passed through unchanged as the PBKDF2 iteration count.
	 */
	public static SecretKey generateKey(String passphraseOrPin, int shaveNumber) {
		SecretKey key = null;
		try {
			key = generateKey(passphraseOrPin.toCharArray(), SALT, shaveNumber);
		} catch (NoSuchAlgorithmException e) {
		}
		return key;
	}	

	private static SecretKey generateKey(char[] passphraseOrPin, byte[] salt, int keyNum) throws NoSuchAlgorithmException {
		
		SecretKeyFactory secretFactory = getSecretFactory();
		int keySize = 256;
		PBEKeySpec spec = new PBEKeySpec(passphraseOrPin, salt, keyNum, keySize);
		
		try {
			return secretFactory.generateSecret(spec);
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException("unable to generate secret key", e);
		}
	
	}
	
	private static SecretKeyFactory getSecretFactory() throws NoSuchAlgorithmException {
		SecretKeyFactory secretFactory;
		// From KitKat on, the And8bit variant is requested, which feeds only the low 8 bits of
		// each passphrase char into HMAC, as the plain algorithm does on older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			secretFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit");
		} else {
			secretFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		}
		return secretFactory;
	}
}
