/*
 * Asks the phone manager to initialise its media engine and reports success once initME returns.
 * The command has no state, so writeToParcel writes nothing and the private Parcel constructor
 * reads nothing, which keeps both sides in step.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.ixlevan.wtl.internal.RcPhoneManager;

public class InitMediaEngineActionCommand extends LorsaTecCommand {

	public final static String TAG = "InitMediaEngineActionCommand";

	public static final Creator<InitMediaEngineActionCommand> CREATOR = new Creator<InitMediaEngineActionCommand>() {
		public InitMediaEngineActionCommand createFromParcel(Parcel in) {
			return new InitMediaEngineActionCommand(in);
		}

		public InitMediaEngineActionCommand[] newArray(int size) {
			return new InitMediaEngineActionCommand[size];
		}
	};
	
	@Override
	public void doExecute(Intent intent, Context context,
			ResultReceiver callback, RcPhoneManager rcPhoneManager) {
		final Bundle data = new Bundle();
		// No result is checked; success is sent whenever initME returns without throwing.
		rcPhoneManager.initME();
		this.notifySuccess(data);
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes nothing because there are no fields; the Parcel constructor below must stay empty to
	 * match.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	private InitMediaEngineActionCommand(final Parcel in) {

	}

	/**
	 * Constructor for callers; CREATOR uses the private Parcel one instead.
	 */
	public InitMediaEngineActionCommand() {
	}

}
