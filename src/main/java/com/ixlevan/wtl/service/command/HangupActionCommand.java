/*
 * Hangs up one call through the phone manager and reports the outcome to the result receiver. The
 * command crosses processes as a Parcelable that carries only the call id. On the receiving side
 * the private Parcel constructor looks that id up among PhoneManager.calls() to recover the call
 * object. doExecute then passes that call to hangup and turns the integer result into the base
 * class's success or failure notification.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.internal.RcTelephonyCall;

public final class HangupActionCommand extends LorsaTecCommand {

	private static final String TAG = "HangupActionCommand";

	public static final Creator<HangupActionCommand> CREATOR = new Creator<HangupActionCommand>() {
		public HangupActionCommand createFromParcel(Parcel in) {
			return new HangupActionCommand(in);
		}

		public HangupActionCommand[] newArray(int size) {
			return new HangupActionCommand[size];
		}
	};

	/**
	 * Set directly by the public constructor, or after unparcelling by matching the id against the
	 * current calls; if no call matches, it stays null.
	 */
	private RcTelephonyCall call;

	public HangupActionCommand(final RcTelephonyCall call) {
		this.call = call;
	}

	@Override
	public void doExecute(Intent intent, final Context context, ResultReceiver callback,
			RcPhoneManager rcPhoneManager) {
		final Bundle data = new Bundle();
		// 0 means the call was hung up, 1 means the operation failed
		int result = rcPhoneManager.hangup(this.call);
		// A result other than 0 or 1 sends neither notification, so only the log line follows.
		if (result == 0) {
			this.notifySuccess(data);
		} else if (result == 1) {
			this.notifyFailure(data);
		}
		// Logged after the notification has been sent, using the id of the same call that was
		// passed to hangup.
		Logger.d(String.format("%s: Hangup call, #id: %d",TAG, this.call.getId()));
	}

	/**
	 * Reads the single long written by writeToParcel. If several calls share the id, the last
	 * match in iteration order wins. The cast throws if that call is not an RcTelephonyCall.
	 */
	private HangupActionCommand(final Parcel in) {
		long id = in.readLong();
		for (TelephonyCall c : PhoneManager.calls()) {
			if (id == c.getId()) {
				RcTelephonyCall call = (RcTelephonyCall) c;
				this.call = call;
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the id is written; the reader rebuilds the call object from the live call list, so
		// the call must be non-null here.
		dest.writeLong(this.call.getId());
	}

	@Override
	public String getTag() {
		return TAG;
	}
}
