/*
 * Calls the listener's onTaskFinished when a received broadcast's integer type extra equals the
 * request type given at construction; a missing extra reads as -1.
 */
package com.ixlevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateRequestReceiver extends BroadcastReceiver {
	private TaskListener callback;
	private int requestType;

	public UpdateRequestReceiver(TaskListener callback, int requestType) {
		this.callback = callback;
		this.requestType = requestType;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int requestCode = intent.getIntExtra("type", -1);
		if (requestCode == requestType) {
			callback.onTaskFinished();
		}

	}
}
