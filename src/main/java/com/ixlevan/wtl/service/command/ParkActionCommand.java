/*
 * Parks a call through the phone manager and sends success as soon as the request is handed over;
 * the real outcome arrives later on an async result object. Parcelling writes the call id and the
 * hash-code key under which the async result is kept in CommandHandlerSrore.handlers. Reading
 * removes that entry and tries to resolve the id to a live call from PhoneManager.calls(). Both
 * the resolved call and the raw id are kept, so execution still has an id when no live call
 * matches.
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

public final class ParkActionCommand extends LorsaTecCommand {

	private static final String TAG = "ParkActionCommand";

	/**
	 * After unparcelling, this is null if no current call has the id. callId is set only by the
	 * Parcel constructor, so a directly built instance relies on call.
	 */
	private RcTelephonyCall call;
	private long callId;

	private AsyncCommandResult asyncResult;

	public static final Creator<ParkActionCommand> CREATOR = new Creator<ParkActionCommand>() {
		public ParkActionCommand createFromParcel(Parcel in) {
			return new ParkActionCommand(in);
		}

		public ParkActionCommand[] newArray(int size) {
			return new ParkActionCommand[size];
		}
	};

	public ParkActionCommand(RcTelephonyCall call, AsyncCommandResult asyncResult) {
		this.call = call;
		this.asyncResult = asyncResult;
	}

	@Override
	public void doExecute(Intent intent, Context context, final ResultReceiver callback,
			final RcPhoneManager rcPhoneManager) {
		final Bundle data = new Bundle();
		// For example, an unparcelled id 42 with no matching live call leaves call null, so callId
		// 42 is the one parked.
		long callId = this.call != null ? this.call.getId() : this.callId;
		rcPhoneManager.park(callId, this.asyncResult);
		Logger.d(String.format("%s: park call: %d", TAG, callId));

		this.notifySuccess(data);
	}

	private ParkActionCommand(final Parcel in) {
		long id = in.readLong();
		// Stored before the search so that the id survives even when no call matches.
		this.callId = id;
		for (TelephonyCall c : PhoneManager.calls()) {
			if (id == c.getId()) {
				RcTelephonyCall call = (RcTelephonyCall) c;
				this.call = call;
			}
		}
		// Read last because writeToParcel writes the key after the id; removing the entry means
		// each parcel yields its handler once.
		this.asyncResult = (AsyncCommandResult) CommandHandlerSrore.handlers.remove(in.readInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The id comes from the call object, so call must be non-null when writing.
		dest.writeLong(this.call.getId());

		dest.writeInt(asyncResult.hashCode());
		CommandHandlerSrore.handlers.put(asyncResult.hashCode(), asyncResult);
	}

	@Override
	public String getTag() {
		return TAG;
	}

}
