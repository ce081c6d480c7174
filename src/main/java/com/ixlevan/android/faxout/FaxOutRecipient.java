/*
 * Plain holder of a recipient's phone id, display name and phone number.
 */
package com.ixlevan.android.faxout;

public class FaxOutRecipient {
	
	public int phoneId;
	public String displayName;
	public String phoneNumber;
	
}
