/*
 * Puts a call on hold or takes it off hold, chosen by id, and sends success as soon as the request
 * is handed to the phone manager. The async result object is not written into the parcel. Instead,
 * writeToParcel stores it in the shared CommandHandlerSrore.handlers map under its hash code and
 * writes only that key. The Parcel constructor removes the entry by the same key, so a second read
 * of the same parcel finds the entry already gone.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.internal.RcPhoneManager;

public final class HoldActionCommand extends LorsaTecCommand {

	public static final Creator<HoldActionCommand> CREATOR = new Creator<HoldActionCommand>() {
		public HoldActionCommand createFromParcel(Parcel in) {
			return new HoldActionCommand(in);
		}

		public HoldActionCommand[] newArray(int size) {
			return new HoldActionCommand[size];
		}
	};

	private static final String TAG = "HoldActionCommand";

	private long callId;

	private boolean hold;

	/**
	 * Given to hold so the manager can report the eventual outcome; it survives parcelling through
	 * the handlers map rather than the parcel itself.
	 */
	private AsyncCommandResult asyncResult;

	public HoldActionCommand(long callId, boolean hold, AsyncCommandResult asyncResult) {
		this.callId = callId;
		this.hold = hold;

		this.asyncResult = asyncResult;
	}

	@Override
	public void doExecute(Intent intent, final Context context, ResultReceiver callback,
			RcPhoneManager rcPhoneManager) {
		final Bundle data = new Bundle();
		rcPhoneManager.hold(this.callId, this.hold, asyncResult);
		// Success here only means the request was passed on; the real outcome goes to asyncResult.
		this.notifySuccess(data);

		Logger.d(String.format("%s: hold call, #id=%d hold=%b",TAG, this.callId, this.hold));
	}

	private HoldActionCommand(final Parcel in) {
		this.callId = in.readLong();
		// The flag is stored as 1 or 0, and any non-zero int reads back as true.
		this.hold = in.readInt() != 0;
		// Reads in the same order writeToParcel writes: long id, int flag, then int map key.
		this.asyncResult = (AsyncCommandResult) CommandHandlerSrore.handlers.remove(in.readInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(callId);
		dest.writeInt(this.hold ? 1 : 0);
		dest.writeInt(asyncResult.hashCode());
		// The map key and the int written just above are the same hash code, so the reader can
		// find the entry with the value it reads.
		CommandHandlerSrore.handlers.put(asyncResult.hashCode(), asyncResult);
	}

	@Override
	public String getTag() {
		return TAG;
	}
}
