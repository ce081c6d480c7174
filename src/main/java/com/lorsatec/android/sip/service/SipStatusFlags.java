package com.lorsatec.android.sip.service;

/**
 * Read-only view of whether a SIP session is registered, muted and secure.
 */
public interface SipStatusFlags {

	boolean isRegistered();

	boolean isMuted();

	boolean isSecure();

}
