/*
 * Usage kinds of stored numbers, matched by name ignoring case when phone lists are built.
 */
package com.ixlevan.android.contacts;

public enum NumberType {
	DirectNumber,
	CompanyNumber,
	ContactNumber,
	MobileNumber;
}
