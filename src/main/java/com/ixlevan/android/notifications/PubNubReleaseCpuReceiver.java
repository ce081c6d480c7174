/*
 * Calls NotificationManager2.releaseCpu on each broadcast, and any Throwable it raises is caught
 * and discarded, so onReceive never throws.
 */
package com.ixlevan.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PubNubReleaseCpuReceiver extends BroadcastReceiver {

	public PubNubReleaseCpuReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {			
			NotificationManager2.releaseCpu(context);
		} catch (Throwable th) {
		}
	}
}
