/*
 * Supplies SIP credentials by reading every value fresh from RcmProviderHelper on each call. The
 * server value is the HTTP registration instance id, and the URI is the PIN.
 */
package com.ixlevan.android.voip;

import android.content.Context;

import com.lorsatec.android.sip.service.SipCredentials;
import com.ixlevan.android.provider.RcmProviderHelper;

public class SipCredentialsSource implements SipCredentials {
	
	private Context context = null;
	
	public SipCredentialsSource( Context context ) {
		this.context = context;
	}
	
	@Override
	public String getServer() {
        return RcmProviderHelper.getHttpRegInstanceId(context);
	}

	@Override
	public String getUserName() {
        return RcmProviderHelper.getSipUsername(context);
	}

	@Override
	public String getPassword() {
        return RcmProviderHelper.getSipPassword(context);
    }
	
	@Override
	public String getUri() {
		// Only this value has surrounding whitespace trimmed.
		return RcmProviderHelper.getPin(context).trim();
	}

}
