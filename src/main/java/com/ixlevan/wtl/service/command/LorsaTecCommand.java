/*
 * Base class for the parcelable commands. A caller builds a subclass, which may cross processes as
 * a Parcelable, and the receiving side calls execute with a ResultReceiver and the phone manager.
 * execute stores the receiver before it runs doExecute, so the notify helpers inside a subclass
 * can reach it. Each helper sends code 0, 1 or 2 with a Bundle, and sends nothing when the
 * receiver is null.
 */
package com.ixlevan.wtl.service.command;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.internal.RcPhoneManager;

/**
 * The lint check for a missing CREATOR is suppressed because this abstract class has none; each
 * concrete subclass declares its own.
 */
@SuppressLint("ParcelCreator")
public abstract class LorsaTecCommand implements Parcelable {

	/**
	 * Result codes passed to ResultReceiver.send, which the receiver uses to tell success, failure
	 * and progress apart.
	 */
	public final static int RESPONSE_SUCCESS = 0;
	public final static int RESPONSE_FAILURE = 1;
	public final static int RESPONSE_PROGRESS = 2;

	/**
	 * Bundle key for the int that sendProgress attaches to a RESPONSE_PROGRESS update.
	 */
	public static String EXTRA_PROGRESS = WtlInstance.PACKAGE + ".EXTRA_PROGRESS";

	protected static final String TAG = "LorsaTecCommand";

	/**
	 * volatile so that a cancel made on another thread is visible to a thread running doExecute.
	 */
	protected volatile boolean cancelled = false;

	private ResultReceiver rcCallback;

	/**
	 * Because this is final, a subclass cannot skip storing the callback. Storing it after
	 * doExecute would make every notification sent during doExecute drop silently.
	 */
	public final void execute(Intent i, Context c, ResultReceiver callback, RcPhoneManager client) {
		this.rcCallback = callback;
		doExecute(i, c, callback, client);
	}

	protected abstract void doExecute(Intent i, Context context, ResultReceiver callback, RcPhoneManager rcPhoneManager);

	protected void notifySuccess(final Bundle data) {
		sendUpdate(RESPONSE_SUCCESS, data);
	}

	protected void notifyFailure(final Bundle data) {
		sendUpdate(RESPONSE_FAILURE, data);
	}

	/**
	 * For example, sendProgress(50) sends code 2 with a bundle mapping EXTRA_PROGRESS to 50.
	 */
	protected void sendProgress(int progress) {
		final Bundle data = new Bundle();
		data.putInt(EXTRA_PROGRESS, progress);
		sendUpdate(RESPONSE_PROGRESS, data);
	}

	private void sendUpdate(int responseCode, Bundle data) {
		if (this.rcCallback != null) {
			this.rcCallback.send(responseCode, data);
		}
	}

	public synchronized void cancel() {
		this.cancelled = true;
	}

	public abstract String getTag();
}
