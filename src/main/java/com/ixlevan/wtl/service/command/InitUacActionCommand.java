/*
 * Passes account credentials to the phone manager to initialise its UAC, then reports success once
 * initUac returns. The account travels inside the parcel as a nested Parcelable. It is written
 * with writeParcelable and read back with the AccountAuthority class loader, so the nested type
 * can be resolved in the receiving process.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.internal.RcPhoneManager;

public final class InitUacActionCommand extends LorsaTecCommand {

	public static final Creator<InitUacActionCommand> CREATOR = new Creator<InitUacActionCommand>() {
		public InitUacActionCommand createFromParcel(Parcel in) {
			return new InitUacActionCommand(in);
		}

		public InitUacActionCommand[] newArray(int size) {
			return new InitUacActionCommand[size];
		}
	};

	private static final String TAG = "InitUacActionCommand";

	/**
	 * The only state, handed unchanged to initUac; a null account is written and read back as null
	 * by the Parcelable helpers.
	 */
	private AccountAuthority account;

	@Override
	public void doExecute(Intent intent, final Context context, ResultReceiver callback,
			RcPhoneManager rcPhoneManager) {
		final Bundle data = new Bundle();
		rcPhoneManager.initUac(this.account);
		// Success is sent whenever initUac returns; an exception from it skips the notification.
		this.notifySuccess(data);

		Logger.d(String.format("Init UAC"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.account, flags);
	}

	private InitUacActionCommand(final Parcel in) {
		// The class loader lets readParcelable find the AccountAuthority CREATOR named in the
		// parcel.
		this.account = in.readParcelable(AccountAuthority.class.getClassLoader());
	}

	public InitUacActionCommand(final AccountAuthority account) {
		this.account = account;
	}
}
