/*
 * Declares the JNI bridge to the native SIP library. Every method is a static native call, and the
 * library is loaded when the class is first initialized, before any of them can run. The calls
 * cover user-agent setup and disposal, registration, call control, network change reporting,
 * network quality detection, SIP messages and statistics, and each one declares the checked
 * WtlException.
 */
package com.ixlevan.wtl.internal;

import com.ixlevan.wtl.service.command.AsyncCommandResult;

class RcSipWrapper {
	static {
		System.loadLibrary("siplib");
	}
	
	private static RcSipWrapper instance;
	
	/**
	 * Private, so no other class can create an instance and callers use the static methods.
	 */
	private RcSipWrapper() {}

	static final native int initUac(String domain, String proxy, String login, String password,
			String companyId, String appName, String appVersion, String deviceInfo,
			String authRealm, int sip_port, int tls_port, int min_port, int max_port,
			int max_calls, boolean useBasicWayForAuth) throws WtlException;

	static final native void disposeUac() throws WtlException;

	static final native int register(boolean reregister) throws WtlException;

	static final native void unregister() throws WtlException;

	/**
	 * Along with the callee and caller data, the call object, callId, refer target, extra headers
	 * and a message body with its content type are handed to native code.
	 */
	static final native void invite(String callee, String from, String callerId, final int inviteCount,
		 RcTelephonyCall callNative, final long callId, final String referTo, final String addHeaders, final String contentType, final String body) throws WtlException;

	static final native void hangup(long phoneCallId) throws WtlException;
	/**
	 * flip, park, record, hold and sendSipMessage each take an AsyncCommandResult together with
	 * productCallId, alongside the native phoneCallId.
	 */
	static final native void flip(long phoneCallId, String phone, AsyncCommandResult callInfo,
			 final long productCallId ) throws WtlException;
	static final native void park(long phoneCallId, AsyncCommandResult callInfo,  final long productCallId) throws WtlException;
	static final native void parkToParkLocation(long phoneCallId, String parkLocation,
			AsyncCommandResult callInfo,  final long productCallId) throws WtlException;
	
	static final native void record(long phoneCallId, boolean isRecord,
			AsyncCommandResult callInfo, final long productCallId) throws WtlException;
	static final native void hold(long phoneCallId, boolean isHold, AsyncCommandResult callInfo, final long productCallId) throws WtlException;
	static final native void transfer(long phoneCallId, String phone) throws WtlException;
	static final native void answer(long phoneCallId, int connectToCpu) throws WtlException;

	static final native void networkChange(boolean is_available, int connection_type) throws WtlException;	
	static final native void setMediaRecovered(boolean state) throws WtlException;
	
	static final native void networkTypeChange(final int connection_type) throws WtlException;
	
	static final native void startNetworkQualityDetection(int interval) throws WtlException;
	/**
	 * Used with getNetworkQualityReportByIndex to walk the stored reports, while
	 * getLatestNetworkQualityReport returns one report without an index.
	 */
	static final native int getNetworkQualityReportListSize() throws WtlException;
	static final native NetworkQualityReport getNetworkQualityReportByIndex(int reportIndex) throws WtlException;
	static final native NetworkQualityReport getLatestNetworkQualityReport() throws WtlException;
	static final native boolean isNetworkQualityDetectionInProgress() throws WtlException;
	
	static final native boolean isUsingIpv6() throws WtlException;
	
	static final native void sendSipMessage(String text, String destination, AsyncCommandResult callInfo, final long productCallId) throws WtlException;
	
	static final native void sendStatistics(String level, String message) throws WtlException;	
	
	static final native void runThreadHookedFun(int fun) throws WtlException;
}
