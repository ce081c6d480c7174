/*
 * Holds the per-call media state for one call id and turns mute and hold changes into service
 * commands. setMute and setHold first store the new flag, then take a fresh request id from the
 * service helper, build an intent with it and run it. The getters therefore report the requested
 * state rather than a confirmed one. Recording only changes the local flag, and DTMF goes through
 * its own helper.
 */
package com.ixlevan.wtl.internal;

import android.content.Intent;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.media.MediaControls;
import com.ixlevan.wtl.service.RcTelephonyServiceHelper;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.service.command.HoldActionCommand;
import com.ixlevan.wtl.service.command.MediaControlsActionCommand;

class RcCallMediaControls implements MediaControls {

	private long callId;
	private boolean isHold;
	private boolean isMute;
	private boolean isRecording;
	private boolean isMediaRouteInitialized = false;
	
	private RcTelephonyServiceHelper serviceHelper;
	private DtmfHelper dtmfHelper;
	
	/**
	 * The service helper is fetched once here, so WtlInstance must already hold one when this
	 * object is built.
	 */
	RcCallMediaControls(long callId) {
		this.callId = callId;
		this.serviceHelper = WtlInstance.getServiceHelper();
		this.dtmfHelper = new DtmfHelper();
	}
	
	@Override
	public boolean isHold() {
		return isHold;
	}

	@Override
	public boolean isMute() {
		return isMute;
	}

	@Override
	public void setMute(boolean newState) {
		this.isMute = newState;
		int requestId = serviceHelper.createId();
		Intent intent = serviceHelper.createIntent(WtlInstance.getContext(), new MediaControlsActionCommand(isMute), requestId);          
		serviceHelper.runRequest(requestId,intent);
	}

	@Override
	public void sendDtmf(String dtmf) {
		dtmfHelper.sendDtmf(dtmf);
	}

	@Override
	public boolean isRecording() {
		return isRecording;
	}

	@Override
	public void setRecording(boolean newState) {
		this.isRecording = newState;
	}

	@Override
	public void setHold(boolean newState, AsyncCommandResult listener) {
		this.isHold = newState;
		int requestId = serviceHelper.createId();
		// The listener travels inside the command, and the active-call counter is refreshed right
		// after the request is dispatched.
		Intent intent = serviceHelper.createIntent(WtlInstance.getContext(), new HoldActionCommand(callId, isHold, listener), requestId);          
		serviceHelper.runRequest(requestId,intent);
		RcPhoneManager.updateActiveCallsCounter();
	}

	@Override
	public synchronized boolean isMediaRouteInitialized() {
		return isMediaRouteInitialized;
	}

	@Override
	public synchronized void setMediaRouteInitialized(boolean isMediaRouteInitialized) {
		this.isMediaRouteInitialized = isMediaRouteInitialized;
	}

}
