/*
 * Builds a fresh random AES key from KEY_SIZE_BIT bits: 256 / 8 = 32 bytes filled by SecureRandom
 * and wrapped in a SecretKeySpec.
 */
package com.ixlevan.wtl.encryption;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RandomKeyGenerator {
	public static final int KEY_SIZE_BIT = 256;

	public static SecretKey generateSecretKey() {
		return generateFromRandom(KEY_SIZE_BIT);
	}

	private static SecretKey generateFromRandom(int keySize) {
		byte[] keyBytes = new byte[keySize / 8];
		SecureRandom secureRandom = new SecureRandom();
		secureRandom.nextBytes(keyBytes);
		return new SecretKeySpec(keyBytes, "AES");
	}
}
