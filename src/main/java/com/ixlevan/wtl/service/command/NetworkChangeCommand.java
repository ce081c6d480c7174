/*
 * Tells the phone manager that network reachability or type has changed, logs a readable type name
 * first, and then reports success. Both values are parcelled as ints in a fixed order, the
 * reachability flag first and the type second, and the private constructor reads them back in that
 * order.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.utils.NetUtils;

public class NetworkChangeCommand extends LorsaTecCommand {

	/**
	 * Numeric network type code; it is turned into a name only for the log line, through NetUtils.
	 */
	private int networkType;

	/**
	 * Shown as active or inactive in the log, and passed to networkChage together with the type.
	 */
	private boolean isReachable;

	private static final String TAG = "NetworkChangeCommand";

	public static final Creator<NetworkChangeCommand> CREATOR = new Creator<NetworkChangeCommand>() {
		public NetworkChangeCommand createFromParcel(Parcel in) {
			return new NetworkChangeCommand(in);
		}

		public NetworkChangeCommand[] newArray(int size) {
			return new NetworkChangeCommand[size];
		}
	};

	public NetworkChangeCommand(final boolean isReachable, final int networkType) {
		this.isReachable = isReachable;
		this.networkType = networkType;
	}

	@Override
	protected void doExecute(Intent intent, Context context, final ResultReceiver callback,
			final RcPhoneManager rcPhoneManager) {
		final Bundle data = new Bundle();

		// Logged before the manager call, so the entry appears even when networkChage throws and
		// no success is sent.
		Logger.d(String.format("Notify network change, [%s] connection: %s", NetUtils.getNetworkTypeName(networkType),
				this.isReachable ? "active" : "inactive"));
		rcPhoneManager.networkChage(this.isReachable, this.networkType);

		this.notifySuccess(data);
	}

	@Override
	public String getTag() {
		return TAG;
	}

	private NetworkChangeCommand(final Parcel in) {
		// Must read in the order writeToParcel writes; swapping the reads would turn the type code
		// into the flag and the flag into the type.
		this.isReachable = in.readInt() != 0;
		this.networkType = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.isReachable ? 1 : 0);
		dest.writeInt(this.networkType);
	}

}
