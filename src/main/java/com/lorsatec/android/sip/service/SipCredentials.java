package com.lorsatec.android.sip.service;

/**
 * Read-only view of the URI, user name, password and server of a SIP login.
 */
public interface SipCredentials {

	String getUri();

	String getUserName();

	String getPassword();

	String getServer();

}
