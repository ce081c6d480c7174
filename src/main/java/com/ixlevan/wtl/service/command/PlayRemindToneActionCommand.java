/*
 * Turns the reminder tone on or off through the phone manager and always sends success. A
 * WtlException from playRemindTone is logged and swallowed. The enabled flag is the only state and
 * is parcelled as an int.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.internal.WtlException;

public class PlayRemindToneActionCommand extends LorsaTecCommand {

	private static final String TAG = "PlayRemindToneActionCommand";

	private boolean enabled;

	public static final Creator<PlayRemindToneActionCommand> CREATOR = new Creator<PlayRemindToneActionCommand>() {
		public PlayRemindToneActionCommand createFromParcel(Parcel in) {
			return new PlayRemindToneActionCommand(in);
		}

		public PlayRemindToneActionCommand[] newArray(int size) {
			return new PlayRemindToneActionCommand[size];
		}
	};

	public PlayRemindToneActionCommand(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void doExecute(Intent intent, final Context context, ResultReceiver callback,
			final RcPhoneManager rcPhoneManager) {
		final Bundle data = new Bundle();
		// Only WtlException is caught; any other exception propagates, and no notification is
		// sent.
		try {
			rcPhoneManager.playRemindTone(this.enabled);
		} catch (final WtlException e) {
			Logger.e(TAG, "error executing", e);
		}
		// Reached after a caught WtlException too, so the receiver cannot tell a failed tone
		// change from a successful one.
		this.notifySuccess(data);
	}

	private PlayRemindToneActionCommand(final Parcel in) {
		// Mirrors writeToParcel's 1 or 0 encoding; any non-zero int means enabled.
		this.enabled = in.readInt() != 0;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.enabled ? 1 : 0);
	}

}
