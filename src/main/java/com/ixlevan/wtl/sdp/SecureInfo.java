/*
 * Holds the crypto settings for a media stream (master key bytes, tag and suite) and can print and
 * compare them.
 */
package com.ixlevan.wtl.sdp;

import java.util.Arrays;

public class SecureInfo {
	/**
	 * contains master key
	 */
	private byte[] masterKey;
	/**
	 * contains tag
	 */
	private int tag;
	/**
	 * contains crypto suite, which would be used for mediastream encoding / decoding
	 */
	private String suite;

	public SecureInfo(final byte[] masterKey, final int tag, final String suite) {
		this.masterKey = masterKey;
		this.tag = tag;
		this.suite = suite;
	}		
	
	public String getSuite() {
		return this.suite;
	}
	
	public void setSuite(final String suite) {
		this.suite = suite;
	}
	
	public int getTag() {
		return tag;
	}
	
	public void setTag(final int tag) {
		this.tag = tag;
	}
	
	public byte[] getMasterKey() {
		return masterKey;
	}
	
	public void setMasterKey(final byte[] masterKey) {
		this.masterKey = masterKey;
	}
	
    public static int test() {
        return 3;
    }

	@Override
	public String toString(){
		StringBuffer sbuf = new StringBuffer("secure_info<");
		sbuf.append(" masterkey:");
		// Each byte is masked to 0–255 and printed as two uppercase hex digits, so byte -1 gives
		// FF, and byte 5 gives 05 after the zero pad.
		for (int i = 0; i < masterKey.length; ++i) {
			int num = (int) masterKey[i] & 0xFF;
            if (num < 0x10) {
            	sbuf.append('0');
            }
            sbuf.append(Integer.toHexString(num).toUpperCase());
		}
		sbuf.append(" tag:"+tag+" suite:" + suite + ">");
		return sbuf.toString();
	}
	
	public boolean equalWith(final SecureInfo secure) {
		// Null gives false; the suite and the key bytes must match, while the tag is not compared.
		boolean result = (secure != null) &&
		suite.equals(secure.suite) &&
		Arrays.equals(masterKey, secure.masterKey);
		return result;
	}
}
