/*
 * Media kinds of a stored number; FaxOnly selects the direct-fax label when phone lists are built.
 */
package com.ixlevan.android.contacts;

public enum CallMediaType {
	VoiceFax,
	VoiceOnly,
	FaxOnly;
}
