package com.ixlevan.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;

/**
 * This receiver handles scenarios related to media storage availability
 * 
 *
 */
public class StorageStateReceiver extends BroadcastReceiver {
	/**
	 * Static and shared by all instances. It holds the last storage action seen, or "unknown"
	 * before any arrives.
	 */
	private static String lastAction = "unknown";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger3.verbose("[RC] StorageStateReceiver", "Storage state changed to " + intent.getAction() + ", was " + lastAction);
		lastAction = intent.getAction();
	}

	/**
	 * Returns error string related to rcm storage state
	 * 
	 * @param context rcm context
	 * @return error string related to storage
	 */
	public static String getErrorMessage(Context context) {
		// Unmounted and removed get their own messages; any other action, including "unknown",
		// gets the generic one.
		return lastAction.equals( Intent.ACTION_MEDIA_UNMOUNTED ) ?
			context.getString(R.string.messages_storage_error_unmounted) :
			lastAction.equals( Intent.ACTION_MEDIA_REMOVED ) ?
				context.getString(R.string.messages_storage_error_removed) :
				context.getString(R.string.messages_storage_error);
	}
}
