/*
 * Encrypts and decrypts bytes and Base64 strings with one SecretKey. Every public method goes
 * through crypt, which on each call gets a new "AES/ECB/PKCS7Padding" Cipher from the "BC"
 * provider, initialises it with the stored key and runs doFinal. Provider, algorithm, key and
 * block-size errors become RuntimeException. BadPaddingException reaches callers of decrypt as a
 * checked exception, and the other methods rethrow it unchecked.
 */
package com.ixlevan.wtl.encryption;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class RcAesCipher {
	
	private SecretKey mKey;
	
	public RcAesCipher(SecretKey secret) {
		// Rejecting null here keeps crypt from initialising a Cipher with no key.
		if (secret == null) throw new IllegalArgumentException("secret is null");
		mKey = secret;
	}
	
	public byte[] encrypt(byte[] input) {
		try {
			return crypt(input, Cipher.ENCRYPT_MODE);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public String encryptToBase64(String str) {
		try {
			// getBytes here and new String in decryptBase64String both use the platform default
			// charset, so the pair round-trips text only under the same charset.
			byte[] encrypredData  = crypt(str.getBytes(), Cipher.ENCRYPT_MODE);
			return Base64.encodeToString(encrypredData, Base64.DEFAULT);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public String decryptBase64String(String str) {
		try {
			byte[] encryptedData = Base64.decode(str, Base64.DEFAULT);
			byte[] decrypredData = decrypt(encryptedData);
			return new String(decrypredData);
		} catch (BadPaddingException e) {
			throw new RuntimeException("Error decrypting string: " + str, e);
		}
	}

	public byte[] decrypt(byte[] input) throws BadPaddingException {
		return crypt(input, Cipher.DECRYPT_MODE);
	}
	
	private byte[] crypt(byte[] input, int mode) throws BadPaddingException {
        Cipher c;
		
		try {
			// A new Cipher is made per call, so an instance keeps no cipher state between calls.
			c = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e);
		}
        try {
			c.init(mode, mKey);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
        try {
			// The whole input is processed in one step. With PKCS7 padding on 16-byte blocks, 20
			// input bytes encrypt to 32, and 16 bytes also give 32 because a full padding block is
			// added. Decrypt input whose length is not a multiple of 16 fails with
			// IllegalBlockSizeException.
			return c.doFinal(input);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		}
	}
}
