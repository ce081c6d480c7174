/*
 * Listens for provider-changed broadcasts and queues a calendar sync through CalendarSyncService
 * for each one; null intents and other actions are ignored.
 */
package com.ixlevan.android.calendar;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lorsatec.android.logging.Logger3;

public class CalendarChangeReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) return;
		if (Intent.ACTION_PROVIDER_CHANGED.equals(intent.getAction())) {
			CalendarSyncService.enqueueSync(context);

			Logger3.error("CalendarChangeReceiver", "onReceiver()");
		}
	}

}
