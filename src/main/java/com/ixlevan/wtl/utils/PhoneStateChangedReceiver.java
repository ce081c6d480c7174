/*
 * Broadcast receiver that tracks the device call state. When the state changes to off-hook while
 * the app has calls, it collects statistics for each connected call not on hold, then holds and
 * deactivates it. Every change of state is also forwarded to listeners kept in a static list
 * shared by all instances. The previous state is captured at construction and updated on each
 * broadcast, so only real transitions trigger any action.
 */
package com.ixlevan.wtl.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.service.command.AsyncCommandResult;

import java.util.ArrayList;
import java.util.List;

public class PhoneStateChangedReceiver extends BroadcastReceiver {
	public interface OnPhoneStateListener {
		void onPhoneStateChanged(int state);
	}

	private TelephonyManager m_telefMng;
	/**
	 * Starts at -1 when telephony is unavailable. Each broadcast then also reads -1, so no change
	 * is ever detected.
	 */
	int m_prevState;
	/**
	 * Static, so a listener registered once receives changes from every receiver instance.
	 */
	private static List<OnPhoneStateListener> stateListeners = new ArrayList<OnPhoneStateListener>();

	private static final String sf_CALL_STATE_IDLE = "Idle";
	private static final String sf_CALL_STATE_OFFHOOK = "OffHook";
	private static final String sf_CALL_STATE_RINGING = "Ringing";

	public PhoneStateChangedReceiver() {

		m_prevState = -1;
		m_telefMng = (TelephonyManager) (WtlInstance.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE));
		if (m_telefMng != null) {
			m_prevState = m_telefMng.getCallState();
		}
	}

	/**
	 * Codes 0, 1 and 2 match TelephonyManager's idle, ringing and off-hook constants. The -1
	 * sentinel and any other value log as "Unknown".
	 */
	private String getPhoneState(int state) {
		String stateAsStr = "Unknown";
		switch (state) {
		case 0:
			stateAsStr = sf_CALL_STATE_IDLE;
			break;
		case 1:
			stateAsStr = sf_CALL_STATE_RINGING;
			break;
		case 2:
			stateAsStr = sf_CALL_STATE_OFFHOOK;
			break;
		default:
			stateAsStr = "Unknown";
			break;
		}
		return stateAsStr;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The intent is not read. The state is queried from TelephonyManager directly.
		int state = -1;
		if (m_telefMng != null) {
			state = m_telefMng.getCallState();
		}

		boolean callsListIsNotEmpty = PhoneManager.calls().size() > 0;
		Logger.d("PhoneStateChangedReceiver: State: "
				+ getPhoneState(state)
				+ ", have active calls : "
				+ callsListIsNotEmpty);

		if (state != m_prevState && callsListIsNotEmpty) {
			// hold and deactivate connected calls when the phone goes off-hook
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				Logger.i("PhoneStateChanged(OFFHOOK|RINGING) call");
				for (TelephonyCall call : PhoneManager.calls()) {
					// Statistics are updated and read before the hold, and RTCP XR statistics are
					// sent before deactiveCall runs.
					if (call.getMedia().isHold() == false && call.isConnected()) {
						call.updateMediaStatistics();
						call.getRTCPStatistics();
						call.getMedia().setHold(true, new AsyncCommandResult());
						call.sendRTCPXRStatistics();
						call.deactiveCall();
					}
				}
			}
			Logger.i("PhoneStateChangedReceiver: State changed from: "
					+ getPhoneState(m_prevState) + " to: " + getPhoneState(state));
		}

		// Listeners are notified of any change, even when there are no calls, unlike the hold
		// handling above.
		if (state != m_prevState) {
			for (OnPhoneStateListener stateListener : stateListeners) {
				stateListener.onPhoneStateChanged(state);
			}
		}
		// Updated on every broadcast, so the next broadcast compares against the latest state.
		m_prevState = state;
	}

	/**
	 * Ignores null and duplicate registrations, so each listener is notified at most once per
	 * change.
	 */
	public static void addListener(OnPhoneStateListener stateListener) {
		if (stateListener != null
				&& !stateListeners.contains(stateListener)) {
			stateListeners.add(stateListener);
		}
	}

	public static void removeListener(OnPhoneStateListener stateListener) {
		stateListeners.remove(stateListener);
	}
}
