/*
 * Forwards a mute flag to the phone manager's mediaControls and reports success when that call
 * returns. The boolean is the only state: it is written to the parcel as an int and read back by
 * the private constructor.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.internal.RcPhoneManager;

public final class MediaControlsActionCommand extends LorsaTecCommand {

	public static final Creator<MediaControlsActionCommand> CREATOR = new Creator<MediaControlsActionCommand>() {
		public MediaControlsActionCommand createFromParcel(Parcel in) {
			return new MediaControlsActionCommand(in);
		}

		public MediaControlsActionCommand[] newArray(int size) {
			return new MediaControlsActionCommand[size];
		}
	};

	private static final String TAG = "MediaControlsActionCommand";

	/**
	 * Passed unchanged to mediaControls and included in the log line.
	 */
	private boolean isMute;

	public MediaControlsActionCommand(boolean isMute) {
		this.isMute = isMute;
	}

	@Override
	public void doExecute(Intent intent, final Context context, ResultReceiver callback,
			RcPhoneManager rcPhoneManager) {
		final Bundle data = new Bundle();
		rcPhoneManager.mediaControls(this.isMute);
		// Success is sent before the log line and does not depend on anything mediaControls
		// reports.
		this.notifySuccess(data);
		Logger.d(String.format("%s: mute=%b", TAG, this.isMute));
	}

	private MediaControlsActionCommand(final Parcel in) {
		// Mirrors writeToParcel's 1 or 0 encoding; any non-zero int reads back as true.
		this.isMute = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.isMute ? 1 : 0);
	}

	@Override
	public String getTag() {
		return TAG;
	}
}
