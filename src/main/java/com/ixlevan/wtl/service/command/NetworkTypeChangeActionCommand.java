/*
 * Forwards a new network type code to the phone manager's networkTypeChange and reports success
 * once it returns, logging the raw number afterwards. The single int is all the parcelled state,
 * written by writeToParcel and read back by the private constructor.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.internal.RcPhoneManager;

public class NetworkTypeChangeActionCommand extends LorsaTecCommand {

	public static final Creator<NetworkTypeChangeActionCommand> CREATOR = new Creator<NetworkTypeChangeActionCommand>() {
		public NetworkTypeChangeActionCommand createFromParcel(Parcel in) {
			return new NetworkTypeChangeActionCommand(in);
		}

		public NetworkTypeChangeActionCommand[] newArray(int size) {
			return new NetworkTypeChangeActionCommand[size];
		}
	};

	private static final String TAG = "NetworkTypeChangeActionCommand";

	/**
	 * Raw type code, passed unchanged to networkTypeChange and logged as a plain number rather
	 * than a name.
	 */
	private int networkType;

	public NetworkTypeChangeActionCommand(int networkType) {
		this.networkType = networkType;
	}

	@Override
	protected void doExecute(Intent intent, final Context context, ResultReceiver callback,
			RcPhoneManager rcPhoneManager) {
		final Bundle data = new Bundle();
		rcPhoneManager.networkTypeChange(networkType);
		// Success is sent before the log line and does not depend on any outcome of
		// networkTypeChange.
		this.notifySuccess(data);
		Logger.d(String.format("Notify network change type: %d", this.networkType));
	}

	@Override
	public String getTag() {
		return TAG;
	}

	private NetworkTypeChangeActionCommand(final Parcel in) {
		// Reads the one int that writeToParcel writes, so both methods must change together if a
		// field is added.
		this.networkType = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.networkType);

	}

}
