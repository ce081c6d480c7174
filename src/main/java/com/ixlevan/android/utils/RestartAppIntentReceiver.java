package com.ixlevan.android.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorsatec.android.logging.Logger3;

/**
 * This class finishes the given activity when a restart of the application is requested
 */
public class RestartAppIntentReceiver extends BroadcastReceiver {

	private Activity activity;

	/**
	 * Private: instances come only from register, which also registers them with the activity.
	 */
	private RestartAppIntentReceiver(Activity activity){
		this.activity = activity;
	}

	/**
	 * Register RestartAppIntentReceiver for needed activity
	 * @param activity in which RestartAppIntentReceiver is being created
	 * @return RestartAppIntentReceiver 
	 */
	public static RestartAppIntentReceiver register(Activity activity) {
		RestartAppIntentReceiver restartAppIntentReceiver = new RestartAppIntentReceiver(activity);
		activity.registerReceiver(restartAppIntentReceiver, new IntentFilter("com.ixlevan.android.intent.action.RESTART_APP"));
		return restartAppIntentReceiver;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (null == activity) {
			Logger3.warn("[RC]RestartAppIntentReceiver", "Restart notification received for activity : activity is null ");
		} else {
			Logger3.warn("[RC]RestartAppIntentReceiver", "Restart notification received for activity " + activity.getLocalClassName());
			// Handles a single restart: the receiver unregisters right after finishing the
			// activity.
			activity.finish();
			unregister();
		}
	}

	/**
	 * Unregister receiver
	 */
	public void unregister() {
		// Clearing the activity makes a second call a no-op rather than a second unregister.
		if (null != activity) {
			activity.unregisterReceiver(this);
			activity = null;
		}
	}
	
}
