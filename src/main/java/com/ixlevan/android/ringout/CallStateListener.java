/*
 * Wraps the system telephony service so that a subclass receives call-state changes only between
 * startListening and stopListening. A helper turns a call-state code into its name.
 */
package com.ixlevan.android.ringout;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

abstract class CallStateListener extends PhoneStateListener {
	private TelephonyManager telephonyManager;

	CallStateListener(Context context) {
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Registering with LISTEN_NONE at construction leaves the listener subscribed to nothing
		// until startListening is called.
		telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
	}

	void startListening() {
		this.telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
	}

	void stopListening() {
		this.telephonyManager.listen(this, LISTEN_NONE);
	}

	final String callStateToString(int state) {
		String result;

		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: {
				result = "CALL_STATE_IDLE";
				break;
			}
			case TelephonyManager.CALL_STATE_RINGING: {
				result = "CALL_STATE_RINGING";
				break;
			}
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				result = "CALL_STATE_OFFHOOK";
				break;
			}
			default: {
				// Any other code is shown with its value, e.g. 7 gives "UNKNOWN (7)".
				result = "UNKNOWN (" + state + ")";
				break;
			}
		}

		return result;
	}
}
