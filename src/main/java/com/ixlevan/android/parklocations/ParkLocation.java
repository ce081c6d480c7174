/*
 * Mutable holder for one park location. It carries the extension identity and display name, the
 * presence and telephony status, and details of the parked call: caller name, caller number, SIP
 * from and to tags, and call id. ParkLocationStore fills it field by field and updates the same
 * object in place as new data arrives.
 */
package com.ixlevan.android.parklocations;

public class ParkLocation {

	private String name;
	private String extensionNumber;
	private String extensionId;
	private String callerName;
	private String fromTag;
	private String toTag;
	private String callId;
	private String telephonyStatus;
	private String presenceStatus;
	private String fromNumber;

	/**
	 * Leaves every field null. The store builds entries this way and sets only the fields it has.
	 */
	public ParkLocation() {
	}

	/**
	 * Assigns all ten fields in parameter order. Callers must keep the argument order, because
	 * every parameter is a String and a swap would not be caught at compile time.
	 */
	public ParkLocation(String name, String extensionNumber, String extensionId, String callerName, String fromTag,
	String toTag, String callId, String telephonyStatus, String presenceStatus, String fromNumber) {
		this.name = name;
		this.extensionNumber = extensionNumber;
		this.extensionId = extensionId;
		this.callerName = callerName;
		this.fromTag = fromTag;
		this.toTag = toTag;
		this.callId = callId;
		this.telephonyStatus = telephonyStatus;
		this.presenceStatus = presenceStatus;
		this.fromNumber = fromNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtensionNumber() {
		return extensionNumber;
	}

	public void setExtensionNumber(String extensionNumber) {
		this.extensionNumber = extensionNumber;
	}

	public String getExtensionId() {
		return extensionId;
	}

	public void setExtensionId(String extensionId) {
		this.extensionId = extensionId;
	}

	public String getCallerName() {
		return callerName;
	}

	public void setCallerName(String callerName) {
		this.callerName = callerName;
	}

	public String getFromTag() {
		return fromTag;
	}

	public void setFromTag(String fromTag) {
		this.fromTag = fromTag;
	}

	public String getToTag() {
		return toTag;
	}

	public void setToTag(String toTag) {
		this.toTag = toTag;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getPresenceStatus() {
		return presenceStatus;
	}

	public void setTelephonyStatus(String telephonyStatus) {
		this.telephonyStatus = telephonyStatus;
	}

	public String getFromNumber() {
		return fromNumber;
	}

	public void setPresenceStatus(String presenceStatus) {
		this.presenceStatus = presenceStatus;
	}

	public void setFromNumber(String fromNumber) {
		this.fromNumber = fromNumber;
	}
}
