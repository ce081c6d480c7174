/*
 * Adds a string layer on top of the base class. It encrypts a string's default-charset bytes and
 * Base64-encodes the result, and it reverses both steps, returning null whenever decryptBytes
 * yields null.
 */
package com.ixlevan.wtl.encryption;

import android.content.Context;
import android.util.Base64;

public class EncryptedOperator extends BaseEncryptedLocalStorage{
	
	public EncryptedOperator(Context con){
		super(con);
	}
	
	public String encrptedStr(String src){
		return Base64.encodeToString(encryptBytes(src.getBytes()), Base64.DEFAULT);
	}
	
	public String getDecryptStr(String encryptedStr){
		byte[] dencryptedData = decryptBytes(Base64.decode(encryptedStr, Base64.DEFAULT));
		if (dencryptedData == null) {
			return null;
		}
		return new String(dencryptedData);
	}

}
