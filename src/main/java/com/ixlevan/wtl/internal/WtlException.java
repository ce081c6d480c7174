/*
 * Checked exception declared by the native SIP calls; its constructors are package-private.
 */
package com.ixlevan.wtl.internal;

public class WtlException extends Exception {

	private static final long serialVersionUID = -8814156628676112252L;

	WtlException(){}
	
	WtlException(final String message) {
		super(message);
	}

}
