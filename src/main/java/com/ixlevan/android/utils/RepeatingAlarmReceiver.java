/*
 * Alarm receiver that starts a new, uniquely numbered background thread per broadcast; that thread
 * opens the database and passes event code 5 to the UpdatePolicy singleton.
 */
package com.ixlevan.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.provider.RCMProviderBase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This receiver handles periodic account state polling
 * 
 *
 */
public class RepeatingAlarmReceiver extends BroadcastReceiver {
	/**
	 * Static, so thread names are numbered across all instances, starting at 1.
	 */
	private final static AtomicInteger threadCounter = new AtomicInteger();

	@Override
	public void onReceive(final Context context, Intent intent) {
		Logger3.info("[RC]RepeatingAlarmReceiver", "onReceive(). Get account state polling timer expired");
		
		// Work runs off the main thread, so onReceive returns right after starting it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// open database
				RCMProviderBase.openDatabase();

				// handle expiration
				UpdatePolicy.getInstance().handleEvent(context, 5);
			}
		}, "[RC]RepeatingAlarmReceiver-thread-" + threadCounter.incrementAndGet()).start();
	}
}
