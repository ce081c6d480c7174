/*
 * Holds the registration result: the device, SIP info, flags, error codes and polling interval.
 * Unlike its sibling classes, it does not extend AbstractResponse.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.httpRegister.Device;
import com.ixlevan.android.model.httpRegister.SipFlags;
import com.ixlevan.android.model.httpRegister.SipInfo;

public class RestHttpRegisterResponse {
	public Device device;
	public SipInfo[] sipInfo;
	public String uri;
	public SipFlags sipFlags;
	public String[] sipErrorCodes;
	public int pollingInterval;
}
