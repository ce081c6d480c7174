/*
 * Parks a call at the location named by to, through parkToParkLocation, and sends success as soon
 * as the request is handed over; the eventual outcome goes to the async result object. It uses the
 * same scheme as ParkActionCommand. The parcel holds the call id, the destination string, and the
 * hash-code key of the async result, which is kept in CommandHandlerSrore.handlers. Reading
 * removes that entry and resolves the id against the live calls, keeping the raw id as well in
 * case no call matches.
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

public final class ParkLocationActionCommand extends LorsaTecCommand {

	private static final String TAG = "ParkLocationActionCommand";

	private RcTelephonyCall call;
	private long callId;

	/**
	 * Destination passed unchanged to parkToParkLocation; writeString and readString carry a null
	 * value through as null.
	 */
	private String to;

	private AsyncCommandResult asyncResult;

	public static final Creator<ParkLocationActionCommand> CREATOR = new Creator<ParkLocationActionCommand>() {
		public ParkLocationActionCommand createFromParcel(Parcel in) {
			return new ParkLocationActionCommand(in);
		}

		public ParkLocationActionCommand[] newArray(int size) {
			return new ParkLocationActionCommand[size];
		}
	};

	public ParkLocationActionCommand(RcTelephonyCall call, String to, AsyncCommandResult asyncResult) {
		this.to = to;
		this.call = call;
		this.asyncResult = asyncResult;
	}

	@Override
	public void doExecute(Intent intent, Context context, final ResultReceiver callback,
			final RcPhoneManager rcPhoneManager) {
		final Bundle data = new Bundle();
		// Uses the live call's id when one was found, otherwise the id read from the parcel; a
		// directly built instance has callId 0, so it needs call.
		rcPhoneManager.parkToParkLocation(this.call != null ? this.call.getId() : this.callId, to, this.asyncResult);
		Logger.d(String.format("%s: send parkToParkLocation command", TAG));

		this.notifySuccess(data);
	}

	private ParkLocationActionCommand(final Parcel in) {
		long id = in.readLong();
		this.callId = id;
		// Read right after the id because writeToParcel writes the string second. The lookup loop
		// reads nothing, so it can sit between this read and the key.
		this.to = in.readString();
		for (TelephonyCall c : PhoneManager.calls()) {
			if (id == c.getId()) {
				RcTelephonyCall call = (RcTelephonyCall) c;
				this.call = call;
			}
		}
		// The map key is the last field written, so it is read last; removing it means the handler
		// is handed out once.
		this.asyncResult = (AsyncCommandResult) CommandHandlerSrore.handlers.remove(in.readInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Requires a non-null call, since the id is taken from it rather than from callId.
		dest.writeLong(this.call.getId());
		dest.writeString(to);

		dest.writeInt(asyncResult.hashCode());
		CommandHandlerSrore.handlers.put(asyncResult.hashCode(), asyncResult);
	}

	@Override
	public String getTag() {
		return TAG;
	}

}
