/*
 * Gives subclasses byte-level AES encryption and decryption under one key. The key is derived once
 * from a passphrase built on the device's Settings.Secure.ANDROID_ID and cached in a static field
 * that every instance shares. encryptBytes and decryptBytes each build a fresh RcAesCipher around
 * that key, and decryptBytes turns empty input or a padding failure into null.
 */
package com.ixlevan.wtl.encryption;

import android.content.Context;
import android.provider.Settings;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;

public abstract class BaseEncryptedLocalStorage {
	
	/**
	 * The first Context that reaches getKeyToEncrypt decides this key for every later instance,
	 * and it is never reset.
	 */
	private static SecretKey staticKey = null;
	protected Context mContext;

	public BaseEncryptedLocalStorage(Context context){
		if (context == null) throw new IllegalArgumentException("context");
		mContext = context;
	}
	
	protected byte[] decryptBytes(byte[] data) {
		byte[] decryptedData = null;
		
		// Empty input returns null without building a cipher.
		if (data.length == 0) {
			return decryptedData;
		}
		
		try {
			decryptedData = new RcAesCipher(getKeyToEncrypt(mContext)).decrypt(data);
		} catch (BadPaddingException ex) {
			return decryptedData;
		}
		return decryptedData;
	}
	
	protected byte[] encryptBytes(byte[] data){
		RcAesCipher aesCipher = new RcAesCipher(getKeyToEncrypt(mContext));
		return aesCipher.encrypt(data);
	}
	
	private static SecretKey getKeyToEncrypt(Context context) {
		if (staticKey == null) {
			// The 10 is the PBKDF2 iteration count. If generateKey returns null, staticKey stays
			// null, the next call tries again, and RcAesCipher's constructor throws
			// IllegalArgumentException.
			staticKey = StringsHasher.generateKey(getAndroidId(context), 10);
		}
		
		return staticKey;
	}
	
	private static String getAndroidId(Context context) {
		return "static_word" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
