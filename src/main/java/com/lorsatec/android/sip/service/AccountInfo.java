/*
 * Carries the settings of one SIP account, such as server, user, proxy, transport, credentials,
 * timers, priority and codec list, across Android process or component boundaries as a Parcelable.
 * Callers fill it through setters. writeToParcel flattens the fields, and CREATOR rebuilds a copy
 * through the private constructor and readFromParcel. Those two methods must read and write the
 * same fields in the same order and with the same types, because a Parcel has no field names. The
 * password and token are written into the parcel like every other string.
 */
package com.lorsatec.android.sip.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AccountInfo implements Parcelable {

	/**
	 * Android uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays of
	 * them.
	 */
	public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
		@Override
		public AccountInfo createFromParcel(final Parcel source) {
			return new AccountInfo(source);
		}

		@Override
		public AccountInfo[] newArray(final int size) {
			return new AccountInfo[size];
		}
	};

	private boolean enabled = false;
	private int priority;
	private int expires;
	private int retryCount;
	/**
	 * Has no setter here, so it keeps -1 unless it is restored from a parcel.
	 */
	private int accountType = -1;
	private String displayName;
	private String authName;
	private String outboundProxy;
	private String domain;
	private String sipServer;
	private String sipUser;
	private String authId;
	private String transport;
	private String ownerId;
	private String password;
	private String token;
	private String extra;
	private ArrayList<String> codecs;
	private String callerId;
	/**
	 * Used as the prefix for getSipUserUri and getSipServerUri, and carried through the parcel.
	 */
	private String scheme = "sip";

	public AccountInfo() {
	}

	/**
	 * Used only by CREATOR. It fills every field from the parcel in the order that writeToParcel
	 * wrote them.
	 */
	private AccountInfo(final Parcel source) {
		readFromParcel(source);
	}

	public void setExpires(final int value) {
		this.expires = value;
	}

	public int getExpires() {
		return this.expires;
	}

	public void setRetryCount(final int value) {
		retryCount = value;
	}

	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Joins scheme and user with a colon. For example, sipUser "1001" with the default scheme
	 * gives "sip:1001", and a null sipUser gives "sip:null".
	 */
	public String getSipUserUri() {
		return scheme + ":" + sipUser;
	}

	public String getSipUser() {
		return sipUser;
	}

	public void setSipUser(final String value) {
		sipUser = value;
	}

	public void setTransport(final String value) {
		transport = value;
	}

	public String getTransport() {
		return transport;
	}

	public String getAuthId() {
		return authId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getCallerId() {
		return callerId;
	}

	public void setCallerId(final String value) {
		callerId = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(final String value) {
		displayName = value;
	}

	public void setAuthName(final String value) {
		authName = value;
	}

	public String getOutboundProxy() {
		return outboundProxy;
	}

	public void setOutboundProxy(final String value) {
		outboundProxy = value;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(final String value) {
		domain = value;
	}

	/**
	 * Built the same way as getSipUserUri. For example, sipServer "host" gives "sip:host".
	 */
	public String getSipServerUri() {
		return scheme + ":" + sipServer;
	}

	public String getSipServer() {
		return sipServer;
	}

	public void setSipServer(final String value) {
		sipServer = value;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String value) {
		password = value;
	}

	public String getToken() {
		return token;
	}

	public void setToken(final String value) {
		token = value;
	}

	public void setAuthId(final String value) {
		authId = value;
	}

	public void setOwnerId(final String value) {
		ownerId = value;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(final int value) {
		priority = value;
	}

	public ArrayList<String> getCodecs() {
		return codecs;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up here and in any later
	 * parcel.
	 */
	public void setCodecs(final ArrayList<String> value) {
		codecs = value;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(accountType);
		dest.writeString(displayName);
		dest.writeString(authName);
		dest.writeString(outboundProxy);
		dest.writeString(domain);
		dest.writeString(sipServer);
		dest.writeString(sipUser);
		dest.writeString(authId);
		dest.writeString(transport);
		dest.writeString(ownerId);
		dest.writeString(callerId);
		dest.writeString(scheme);
		dest.writeString(password);
		dest.writeString(token);
		dest.writeString(extra);
		dest.writeInt(expires);
		dest.writeInt(retryCount);
		dest.writeInt(priority);
		dest.writeStringList(codecs);
	}

	/**
	 * If one read is out of order, every later field gets the wrong value, or a read fails on a
	 * type mismatch.
	 */
	private void readFromParcel(final Parcel source) {
		accountType = source.readInt();
		displayName = source.readString();
		authName = source.readString();
		outboundProxy = source.readString();
		domain = source.readString();
		sipServer = source.readString();
		sipUser = source.readString();
		authId = source.readString();
		transport = source.readString();
		ownerId = source.readString();
		callerId = source.readString();
		scheme = source.readString();
		password = source.readString();
		token = source.readString();
		extra = source.readString();
		expires = source.readInt();
		retryCount = source.readInt();
		priority = source.readInt();
		// Reads back the list written by writeStringList.
		codecs = source.createStringArrayList();
	}
}
