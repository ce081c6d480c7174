/*
 * Wraps a Context and exposes SIP account settings. Most accessors read or write one provider
 * value through RcmProviderHelper, so nothing is cached except four plain fields, which live only
 * as long as the instance. Go by the helper each accessor calls, not by its name: setPassword
 * stores what getSipProvider returns, and setRegistrar stores what getDomain returns.
 */
package com.ixlevan.android.voip;

import android.content.Context;

import com.lorsatec.android.sip.service.SipStatusFlags;
import com.ixlevan.android.encryption.EncryptionUtils;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.wtl.utils.AccountManagment;

public class SipAccountConfig implements SipStatusFlags {

	private String sipProxy;
	private String sipRealm;
	private String port;
	private String userId;
	private Context context = null;

	public SipAccountConfig(Context context) {
		this.context = context;
	}

	@Override
	public boolean isRegistered() {
		// Reports true when the user's incoming-calls setting is off.
		return !RcmProviderHelper.isUserIncomingCallsEnabled(context);
	}

	public String getSipProvider() {
		return RcmProviderHelper.getSipProvider(context);
	}

	public void setPassword(String aPassword) {
		RcmProviderHelper.setSipProvider(context, aPassword);
	}

	public String getAuthName() {
		return RcmProviderHelper.getSipOutboundProxy(context);
	}

	public void setAuthName(String aAuthName) {
		RcmProviderHelper.setSipOutboundProxy(context, aAuthName);
	}

	public String getDomain() {
		return RcmProviderHelper.getSipOutboundProxyBackup(context);
	}

	public void setRegistrar(String aRegistrar) {
		RcmProviderHelper.setSipOutboundProxyBackup(context, aRegistrar);
	}

	public String getProxy() {
		return RcmProviderHelper.getSipOutboundProxyIpv6(context);
	}

	public void setDomain(String aDomain) {
		RcmProviderHelper.setSipOutboundProxyIpv6(context, aDomain);
	}

	public String getOutboundProxy() {
		return RcmProviderHelper.getSipOutboundProxyIpv6Backup(context);
	}

	public void setOutboundProxy(String aProxy) {
		RcmProviderHelper.setSipOutboundProxyIpv6Backup(context, aProxy);
	}

	public String getTransport() {
		return RcmProviderHelper.getPreCallOptionsProxy(context);
	}

	public void setTransport(String transport) {
		RcmProviderHelper.setPreCallOptionsProxy(context, transport);
	}

	@Override
	public boolean isMuted() {
		// Chooses which terms-of-service flag to read depending on whether AccountManagment has an
		// account. The result is always false while encryption is required.
		boolean flag;
		if(AccountManagment.getAccount(context)!=null)
			flag = RcmProviderHelper.isVoipEnabledForTos(context);
		else
			flag = RcmProviderHelper.isVoipAccountEnabledForTos(context);
		return !EncryptionUtils.isEncryptionRequired(context) && flag;
	}

	@Override
	public boolean isSecure() {
		// Backed by the user's 3G/4G VoIP setting.
		return RcmProviderHelper.isUser3g4gVoipEnabled(context);
	}

	public String getAuthRealm() {
		return RcmProviderHelper.getTransportType(context);
	}

	public void setProxy(String proxy) {
		RcmProviderHelper.setTransportType(context, proxy);
	}

	public String getSipProxy() {
		return sipProxy;
	}

	public void setSipProxy(String aProxy) {
		sipProxy = aProxy;
	}

	/**
	 * The outbound proxy with its transport, e.g. "host:5091;transport=tls"; in memory only.
	 */
	public void setPort(String proxy) {
		port = proxy;
	}

	public String getPort() {
		return port;
	}

	/**
	 * The outbound IPv6 proxy; in memory only.
	 */
	public void setUserId(String proxyIpv6) {
		userId = proxyIpv6;
	}

	public String getUserId() {
		return userId;
	}

	public void setSipRealm(String realm) {
		sipRealm = realm;
	}

	public void setTransportType(int port) {
		// The int is stored as the switch-back interval.
		RcmProviderHelper.setSwitchBackInterval(context, port);
	}

}
